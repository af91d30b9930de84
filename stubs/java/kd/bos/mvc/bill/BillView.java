// Stand-in for the Cosmic bill view (kd.bos.mvc.bill.BillView): a bill or dynamic form over one object of its entity.
package kd.bos.mvc.bill;

import kd.bos.entity.property.EntryProp;

import kd.bos.dataentity.metadata.IDataEntityProperty;

import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.FormCommands;
import kd.bos.stub.FormView;
import kd.bos.stub.Meta;

public class BillView extends FormView {

    private static final List<String> TYPES = java.util.Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "delete");

    private final String formId;
    private final String entity;
    private final BillModel model;
    private final DynamicObject given;
    private boolean copied;

    /** a bill form; data: the object to show (possibly unsaved), or null to create or load one from the parameter */
    public BillView(FormShowParameter parameter, FormView parent, DynamicObject data) throws ReflectiveOperationException {
        super(parameter, parent);
        formId = parameter.getFormId();
        entity = Meta.dataEntity(formId);
        model = new BillModel(this, EntityMetadataCache.getDataEntityType(formId));
        given = data;
        JSONObject meta = Meta.get(formId);
        JSONArray names = meta == null ? null : meta.getJSONArray("plugins");
        createPlugins(names == null ? new java.util.ArrayList<>() : names.toJavaList(String.class));
    }

    @Override
    protected void load() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        EventObject e = new EventObject(model);
        if (given != null) {
            model.setDataEntity(given);
            fire(copied ? p -> p.afterCopyData(e) : p -> p.afterLoadData(e));
        } else if (pk != null) {
            model.setDataEntity(BusinessDataServiceHelper.loadSingle(pk, entity));
            fire(p -> p.afterLoadData(e));
        } else {
            model.setDataEntity(newData());
            fire(p -> p.afterCreateNewData(e));
        }
    }

    /** a new object with the platform's defaults: saved status, the current org, the header fields' "default" values */
    private DynamicObject newData() {
        DynamicObject data = new DynamicObject(model.getDataEntityType());
        JSONObject fields = Meta.get(entity) == null ? null : Meta.get(entity).getJSONObject("fields");
        for (String key : fields == null ? new java.util.HashSet<String>() : fields.keySet()) {
            if (fields.get(key) instanceof JSONObject && fields.getJSONObject(key).containsKey("default")) {
                data.set(key, fields.getJSONObject(key).get("default"));
            }
        }
        if (data.containsProperty("billstatus")) {
            data.set("billstatus", "A");
        }
        if (data.containsProperty("org") && RequestContext.get().getOrgId() != 0) {
            data.set("org", RequestContext.get().getOrgId());
        }
        return data;
    }

    /** a copy of a bill: no ids, saved status, no bill number; the plug-ins get afterCopyData */
    public static DynamicObject copy(DynamicObject bill) {
        DynamicObject copy = (DynamicObject) OrmUtils.clone(bill, true, true);
        if (copy.containsProperty("billstatus")) {
            copy.set("billstatus", "A");
        }
        if (copy.containsProperty("billno")) {
            copy.set("billno", "");
        }
        return copy;
    }

    public void setCopied(boolean copied) {
        this.copied = copied;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public Control getRootControl() {
        return getControl(formId);
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(model.getDataEntity().getPkValue()));
        return rows;
    }

    /** reloads the stored object (an unsaved one stays), then binds it again */
    public void refresh() {
        reload(model.getDataEntity().getPkValue());
        EventObject e = new EventObject(model);
        fire(p -> p.afterLoadData(e));
        bind();
    }

    @Override
    protected OperationResult execute(String operateKey, OperateOption option) {
        String owner = operationOwner(formId, operateKey);
        if (owner == null && !TYPES.contains(operateKey)) {
            if ("refresh".equals(operateKey)) {
                refresh();
            } else if ("newentry".equals(operateKey)) {
                // In this stub these entry operations always act on the billentry entry; in Cosmic
                // they act on the entry named in the operation's settings.
                int row = model.createNewEntryRow("billentry");
                ((EntryGrid) getControl("billentry")).selectRows(new int[] {row}, row);
            } else if ("copyentryrow".equals(operateKey)) {
                for (int selected : ((EntryGrid) getControl("billentry")).getSelectRows()) {
                    DynamicObject source = model.getEntryRowEntity("billentry", selected);
                    DynamicObject copy = model.getEntryRowEntity("billentry", model.createNewEntryRow("billentry"));
                    for (IDataEntityProperty p : source.getDataEntityType().getProperties()) {
                        if (!"id".equals(p.getName()) && !"seq".equals(p.getName()) && !(p instanceof EntryProp)) {
                            copy.set(p.getName(), source.get(p.getName()));
                        }
                    }
                }
            } else if ("copy".equals(operateKey)) {
                FormCommands.openBill(formId, copy(model.getDataEntity()), true);
            } else if ("deleteentry".equals(operateKey)) {
                EntryGrid grid = getControl("billentry");
                model.deleteEntryRows("billentry", grid.getSelectRows());
                grid.clearEntryState();
            }
            return done();
        }
        DynamicObject bill = (DynamicObject) OrmUtils.clone(model.getDataEntity(), false, false);
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, owner == null ? entity : owner,
                new DynamicObject[] {bill}, option);
        String type = owner == null ? operateKey
                : Meta.get(owner).getJSONObject("operations").getJSONObject(operateKey).getString("type");
        if (!"delete".equals(operateKey) && !"donothing".equals(type) && result.isSuccess()) {
            reload(bill.getPkValue());
        }
        return result;
    }

    private void reload(Object pk) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, entity);
        if (stored != null) {
            model.setDataEntity(stored);
        }
    }
}
