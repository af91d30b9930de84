// Stand-in for the platform's bill import: a JSON file of bills through the form's import plug-ins, afterImportData and the save operation.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.FormCommands;
import kd.bos.stub.FormView;
import kd.bos.stub.Meta;

public class BillImport {

    /** Imports the bills into the form of the app (or none); returns the ids of the saved bills. */
    public static List<Object> run(String formId, String appId, JSONArray bills, Consumer<String> out) throws ReflectiveOperationException {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(formId);
        List<ImportBillData> datas = new ArrayList<>();
        int index = 1;
        for (Object bill : bills) {
            JSONObject data = (JSONObject) bill;
            ImportEntityMapping mapping = mapping(type, data);
            int rows = 1;
            for (String entry : mapping.getEntries().keySet()) {
                rows = Math.max(rows, data.getJSONArray(entry).size());
            }
            datas.add(new ImportBillData(data, index, index + rows - 1, mapping));
            index += rows;
        }
        ImportLogger logger = new ImportLogger();
        for (Object name : list(formId, "importplugins")) {
            BatchImportPlugin plugin = (BatchImportPlugin) Class.forName((String) name).newInstance();
            out.accept("import type: " + plugin.getDefaultImportType() + ", locked: " + plugin.getDefaultLockUIs());
            plugin.beforeSave(datas, logger);
        }
        logger.getMessages().forEach(out);
        if (logger.getFailed() > 0) {
            out.accept("import: " + logger.getFailed() + " bills failed (" + logger.getTotalRows() + " rows)");
        }
        List<Object> saved = new ArrayList<>();
        for (ImportBillData data : datas) {
            DynamicObject bill = new DynamicObject(type);
            if (bill.containsProperty("billstatus")) {
                bill.set("billstatus", "A");
            }
            fill(bill, data.getData());
            IFormView view = FormCommands.openBill(formId, bill);
            view.getFormShowParameter().setAppId(appId);
            ImportDataEventArgs e = new ImportDataEventArgs(view.getModel(), data.getData());
            try {
                for (AbstractFormPlugin p : ((FormView) view).getPlugins()) {
                    p.afterImportData(e);
                }
            } finally {
                view.close();
            }
            if (e.isCancel()) {
                e.getCancelMessages().forEach(m -> out.accept("row " + data.getStartIndex() + ": " + m));
                continue;
            }
            OperationResult result = OperationServiceHelper.executeOperate("save", Meta.dataEntity(formId),
                    new DynamicObject[] {bill}, OperateOption.create());
            out.accept("row " + data.getStartIndex() + ": " + (result.isSuccess() ? "saved " + bill.getPkValue() : result.getMessage()));
            if (result.isSuccess()) {
                saved.add(bill.getPkValue());
            }
        }
        return saved;
    }

    /** The plug-in class names a key lists on the form, or else on its entity. */
    public static JSONArray list(String formId, String key) {
        JSONArray names = Meta.get(formId).getJSONArray(key);
        if (names == null) {
            names = Meta.get(Meta.dataEntity(formId)).getJSONArray(key);
        }
        return names == null ? new JSONArray() : names;
    }

    /** The imported columns: the bill's keys that are fields, and per entry the keys of its rows. */
    private static ImportEntityMapping mapping(DynamicObjectType type, JSONObject data) {
        ImportEntityMapping mapping = new ImportEntityMapping();
        for (String key : data.keySet()) {
            DynamicProperty p = type.getProperty(key);
            if (p instanceof EntryProp) {
                ImportEntityMapping entry = new ImportEntityMapping();
                for (Object row : data.getJSONArray(key)) {
                    for (String col : ((JSONObject) row).keySet()) {
                        entry.getCols().put(col, new ImportEntityMapping.ColInfo(((EntryProp) p).getItemType().getProperty(col)));
                    }
                }
                mapping.getEntries().put(key, entry);
            } else if (p != null) {
                mapping.getCols().put(key, new ImportEntityMapping.ColInfo(p));
            }
        }
        return mapping;
    }

    /** Sets the fields from the data: entries as arrays, references by id, number or {"number": ...} (item-class references last). */
    private static void fill(DynamicObject obj, JSONObject data) {
        List<String> later = new ArrayList<>();
        for (String key : data.keySet()) {
            DynamicProperty p = obj.getDataEntityType().getProperty(key);
            if (p instanceof EntryProp) {
                for (Object row : data.getJSONArray(key)) {
                    fill(obj.getDynamicObjectCollection(key).addNew(), (JSONObject) row);
                }
            } else if (p != null && p.getKind() == DynamicProperty.Kind.ITEMREF) {
                later.add(key);
            } else if (p != null) {
                set(obj, p, data.get(key));
            }
        }
        for (String key : later) {
            set(obj, obj.getDataEntityType().getProperty(key), data.get(key));
        }
    }

    private static void set(DynamicObject obj, DynamicProperty p, Object value) {
        boolean byNumber = p.isReference() && value instanceof Map;
        value = byNumber ? ((Map<?, ?>) value).get("number") : value;
        if (p.isReference() && value instanceof String && (byNumber || !((String) value).matches("\\d+"))) {
            String base = p.getKind() == DynamicProperty.Kind.ITEMREF ? obj.getString(p.getTarget()) : p.getTarget();
            DynamicObject found = QueryServiceHelper.queryOne(base, "id", new QFilter[] {new QFilter("number", "=", value)});
            if (found == null) {
                throw new IllegalArgumentException("no " + base + " numbered " + value);
            }
            value = found.get("id");
        }
        obj.set(p.getName(), value);
    }
}
