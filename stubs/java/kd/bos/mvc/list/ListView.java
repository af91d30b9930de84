// Stand-in for the Cosmic list view (kd.bos.mvc.list.ListView): the rows of an entity that the list plug-ins' and the parameter's filters select.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.FormCommands;
import kd.bos.stub.FormView;
import kd.bos.stub.Meta;

public class ListView extends FormView {

    private static final List<String> TYPES = java.util.Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "delete");

    private final String billFormId;
    private final String entity;
    /** on a bill entity with an entry, the list shows one line per entry row and picks entry ids */
    private final String entry;
    private final List<String> shown = new ArrayList<>();
    private List<QFilter> filters = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private final List<Integer> selected = new ArrayList<>();
    private String lookupField;
    private int lookupRow;

    public ListView(FormShowParameter parameter, FormView parent) throws ReflectiveOperationException {
        super(parameter, parent);
        billFormId = parameter.getFormId();
        entity = Meta.dataEntity(billFormId);
        JSONObject meta = Meta.get(billFormId);
        JSONArray names = meta == null ? null : meta.getJSONArray("listplugins");
        if (names == null && Meta.get(entity) != null) {
            names = Meta.get(entity).getJSONArray("listplugins");
        }
        createPlugins(names == null ? new ArrayList<>() : names.toJavaList(String.class));
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        String first = null;
        for (String key : new String[] {"number", "billno", "name", "billstatus"}) {
            if (type.getAllFields().containsKey(key) && type.getAllFields().get(key).getParent() == type) {
                shown.add(key);
            }
        }
        if (shown.contains("billno")) {
            for (String key : type.getAllEntities().keySet()) {
                if (first == null && type.getProperties().containsKey(key) && type.getProperty(key) instanceof EntryProp) {
                    first = key;
                }
            }
        }
        entry = first;
    }

    /** the field of the parent form that a lookup (F7) list fills */
    public void setLookup(String field, int row) {
        lookupField = field;
        lookupRow = row;
    }

    public String getBillFormId() {
        return billFormId;
    }

    @Override
    public IDataModel getModel() {
        return null;
    }

    @Override
    protected void load() {
        SetFilterEvent e = new SetFilterEvent(this);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        });
        filters = new ArrayList<>(e.getBasedataCoreQFilters());
        if (parameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) parameter).getListFilterParameter().all());
        }
        query();
    }

    @Override
    protected void bind() {
        print("filters: " + filters);
        show();
    }

    private void query() {
        StringBuilder select = new StringBuilder("id");
        for (String key : shown) {
            select.append(',').append(key);
        }
        if (entry != null) {
            select.append(',').append(entry).append(".id entryid");
        }
        rows = QueryServiceHelper.query(entity, select.toString(), filters.toArray(new QFilter[0]));
        selected.clear();
    }

    /** prints the rows: index, id (and entry id), the bill number or number, name and status */
    public void show() {
        print(rows.size() + " rows of " + entity + (entry == null ? "" : " (" + entry + " rows)"));
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            StringBuilder line = new StringBuilder("  [" + i + "] id=" + row.get("id"));
            if (entry != null) {
                line.append(" entryid=").append(row.get("entryid"));
            }
            for (String key : shown) {
                line.append(' ').append(key).append('=').append(row.get(key));
            }
            print(line.toString());
        }
    }

    public void select(int[] indexes) {
        selected.clear();
        for (int i : indexes) {
            selected.add(i);
        }
    }

    private ListSelectedRow selectedRow(DynamicObject row) {
        ListSelectedRow r = new ListSelectedRow(row.get("id"));
        if (entry != null) {
            r.setEntryEntityKey(entry);
            r.setEntryPrimaryKeyValue(row.get("entryid"));
        }
        if (shown.contains("billno")) {
            r.setBillNo(row.getString("billno"));
        }
        return r;
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        ListSelectedRowCollection result = new ListSelectedRowCollection();
        for (int i : selected) {
            result.add(selectedRow(rows.get(i)));
        }
        return result;
    }

    /** picks rows by id (entry id on entry lists) and closes: a lookup fills its field, a list returns the rows */
    public void pick(String[] ids) {
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        for (String id : ids) {
            DynamicObject found = null;
            for (DynamicObject row : rows) {
                if (found == null && id.equals(String.valueOf(row.get(entry == null ? "id" : "entryid")))) {
                    found = row;
                }
            }
            if (found == null) {
                throw new IllegalArgumentException("no row " + id + " in the list");
            }
            picked.add(selectedRow(found));
        }
        print("picked: " + picked);
        if (lookupField != null) {
            close();
            if (isClosed()) {
                parent.getModel().setValue(lookupField, picked.isEmpty() ? null : picked.get(0).getPrimaryKeyValue(), lookupRow);
            }
            return;
        }
        returnDataToParent(picked);
        close();
    }

    /** an operation of the entity with no row selected doesn't run: the list asks for one */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        if (selected.isEmpty() && (operationOwner(billFormId, operateKey) != null || TYPES.contains(operateKey))) {
            showTipNotification("请选择要执行的数据。");
            return new OperationResult();
        } else {
            return super.invokeOperation(operateKey);
        }
    }

    @Override
    protected OperationResult execute(String operateKey, OperateOption option) {
        String owner = operationOwner(billFormId, operateKey);
        if (owner == null && !TYPES.contains(operateKey)) {
            if ("refresh".equals(operateKey)) {
                query();
                show();
            } else if ("copy".equals(operateKey) && !selected.isEmpty()) {
                FormCommands.openBill(billFormId, BillView.copy(BusinessDataServiceHelper.loadSingle(
                        rows.get(selected.get(0)).get("id"), entity)), true);
            }
            return done();
        }
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, owner == null ? entity : owner,
                selectedRows().getPrimaryKeyValues(), option);
        query();
        return result;
    }

}
