// Stand-in for the platform's operation service: runs an operation of an entity or form (plug-ins, validators, its effect).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

public class OperationServiceHelper {

    private static final List<String> TYPES =
            Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "delete", "donothing");

    private static final Map<String, AtomicInteger> BILLNO_SEQ = new ConcurrentHashMap<>();

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
            OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, Meta.dataEntity(entityNumber));
            if (bill != null) {
                bills.add(bill);
            }
        }
        return executeOperate(operationKey, entityNumber, bills.toArray(new DynamicObject[0]), option);
    }

    /** Runs the operation of the entity or form entityNumber, as its metadata's "operations" entry registers it. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] bills,
            OperateOption option) {
        OperationResult result = new OperationResult();
        ValidateResultCollection validateResult = result.getValidateResult();
        DynamicObject[] data = bills;
        try {
            JSONObject op = operation(entityNumber, operationKey);
            String type = op != null ? op.getString("type") : TYPES.contains(operationKey) ? operationKey : "donothing";
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            List<AbstractOperationServicePlugIn> plugins = create(op, "plugins");
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.setContext(entityType, option);
                plugin.onPreparePropertys(new PreparePropertysEventArgs(operationKey));
            }
            List<AbstractValidator> validators = create(op, "validators");
            AddValidatorsEventArgs addArgs = new AddValidatorsEventArgs(operationKey, validators);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onAddValidators(addArgs);
            }
            ExtendedDataEntity[] extended = extend(bills);
            for (AbstractValidator validator : validators) {
                validator.setContext(entityType.getName(), operationKey, option, extended, validateResult);
                validator.validate();
            }
            List<DynamicObject> passed = new ArrayList<>();
            for (DynamicObject bill : bills) {
                if (!validateResult.isFailed(bill)) {
                    passed.add(bill);
                }
            }
            data = passed.toArray(new DynamicObject[0]);
            if (data.length > 0) {
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.beforeExecuteOperationTransaction(new BeforeOperationArgs(operationKey, data));
                }
                Store.begin();
                try {
                    for (AbstractOperationServicePlugIn plugin : plugins) {
                        plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, data));
                    }
                    effect(type, entityType.getName(), data);
                    Store.commit();
                } catch (RuntimeException e) {
                    Store.rollback();
                    throw e;
                }
                List<ExtendedDataEntity> rows = Arrays.asList(extend(data));
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, data, rows));
                }
            }
            for (DynamicObject bill : data) {
                result.getSuccessPkIds().add(bill.getPkValue());
                if (bill.containsProperty("billno")) {
                    result.getBillNos().put(bill.getPkValue(), bill.getString("billno"));
                }
            }
            result.setSuccess(validateResult.isSuccess());
            if (!validateResult.isSuccess()) {
                result.setMessage(String.format("%d张单据校验不通过。", bills.length - data.length));
            }
        } catch (Exception e) {
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            result.setSuccess(false);
            result.setMessage(message);
            result.getSuccessPkIds().clear();
            result.getBillNos().clear();
            for (DynamicObject bill : data) {
                result.addError(bill.getPkValue(), message);
            }
        }
        return result;
    }

    private static JSONObject operation(String number, String operationKey) {
        for (String n : Arrays.asList(number, Meta.dataEntity(number))) {
            JSONObject meta = Meta.get(n);
            JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
            if (ops != null && ops.containsKey(operationKey)) {
                return ops.getJSONObject(operationKey);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> create(JSONObject op, String key) throws ReflectiveOperationException {
        List<T> list = new ArrayList<>();
        JSONArray names = op == null ? null : op.getJSONArray(key);
        for (int i = 0; names != null && i < names.size(); i++) {
            list.add((T) Class.forName(names.getString(i)).getDeclaredConstructor().newInstance());
        }
        return list;
    }

    private static ExtendedDataEntity[] extend(DynamicObject[] bills) {
        ExtendedDataEntity[] extended = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            extended[i] = new ExtendedDataEntity(bills[i]);
        }
        return extended;
    }

    /** The operation type's own effect on the bills. */
    private static void effect(String type, String entity, DynamicObject[] data) {
        if ("donothing".equals(type)) {
            return;
        }
        if ("delete".equals(type)) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject bill : data) {
                ids.add(bill.getPkValue());
            }
            Store.delete(EntityMetadataCache.getDataEntityType(entity), ids);
            return;
        }
        for (DynamicObject bill : data) {
            if (bill.containsProperty("billno") && blank(bill.getString("billno"))) {
                // A blank bill number becomes the entity number's text after its last underscore,
                // upper-cased, plus a six-digit count per entity held only in this JVM's memory,
                // so the third such bill of demo_order gets ORDER000003 and the count starts again
                // at 1 on each run; the platform instead takes bill numbers from the form's coding
                // rules.
                String prefix = entity.substring(entity.lastIndexOf('_') + 1).toUpperCase();
                int seq = BILLNO_SEQ.computeIfAbsent(entity, k -> new AtomicInteger()).incrementAndGet();
                bill.set("billno", prefix + String.format("%06d", seq));
            }
            if (bill.containsProperty("billstatus")) {
                if ("save".equals(type) && blank(bill.getString("billstatus"))) {
                    bill.set("billstatus", "A");
                } else if ("submit".equals(type)) {
                    bill.set("billstatus", "B");
                } else if ("unsubmit".equals(type) || "unaudit".equals(type)) {
                    bill.set("billstatus", "A");
                } else if ("audit".equals(type)) {
                    bill.set("billstatus", "C");
                }
            }
            if ("audit".equals(type) && bill.containsProperty("auditor")) {
                bill.set("auditor", RequestContext.get().getCurrUserId());
            }
            if ("audit".equals(type) && bill.containsProperty("auditdate")) {
                bill.set("auditdate", TimeServiceHelper.now());
            }
        }
        Store.save(data);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
