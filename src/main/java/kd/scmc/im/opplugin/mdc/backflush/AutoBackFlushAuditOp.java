/*
 * After the audit transaction of a completion receipt, builds one parameter map per bill and
 * passes the whole batch to AutoBackFlushUtils.backFlushbatchTX. The fields added in
 * onPreparePropertys are the ones afterExecuteOperationTransaction reads. The returned messages
 * are joined and left on the operation option as backflushInfo for the caller.
 */
package kd.scmc.im.opplugin.mdc.backflush;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.scmc.im.common.mdc.utils.AutoBackFlushUtils;

/**
 * 完工入库单审核后自动倒冲：对组件清单含倒冲组件的行生成倒冲领料单，结果放入操作选项 backflushInfo
 */
public class AutoBackFlushAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are read after the transaction, so they are added to the set loaded for the
        // operation.
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("billno");
        keys.add("biztime");
        keys.add("billentry.seq");
        keys.add("billentry.baseqty");
        keys.add("billentry.mainbillid");
        keys.add("billentry.mainbillentryid");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        List<Map<String, Object>> bfParam = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject bill : e.getDataEntities()) {
            Map<String, Object> objInfo = new HashMap<>(16);
            objInfo.put("id", bill.getPkValue());
            objInfo.put("billno", bill.getString("billno"));
            objInfo.put("billentity", bill.getDataEntityType().getName());
            objInfo.put("operationkey", e.getOperationKey());
            objInfo.put("biztime", bill.getDate("biztime"));
            // The order, stock and target entity keys and the conversion rule id are fixed values,
            // the same for every bill in the batch.
            objInfo.put("ordername", "pom_mftorder");
            objInfo.put("stockname", "pom_mftstock");
            objInfo.put("targetname", "im_mdc_mftproorder");
            objInfo.put("botpid", "1219565474166452224");
            // Entries are keyed by their own primary key. Each holds seq, the work order id and
            // row id from mainbillid and mainbillentryid, and the base quantity.
            Map<Object, Map<String, Object>> entries = new HashMap<>(16);
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                Map<String, Object> entryInfo = new HashMap<>(8);
                entryInfo.put("seq", entry.getInt("seq"));
                entryInfo.put("orderid", entry.getLong("mainbillid"));
                entryInfo.put("orderentryid", entry.getLong("mainbillentryid"));
                entryInfo.put("baseqty", entry.getBigDecimal("baseqty"));
                entries.put(entry.getPkValue(), entryInfo);
            }
            objInfo.put("billentry", entries);
            bfParam.add(objInfo);
        }
        StringBuilder info = new StringBuilder();
        // Only the values of the returned map are used, appended in its iteration order with no
        // separator.
        for (String msg : AutoBackFlushUtils.backFlushbatchTX(bfParam, true).values()) {
            info.append(msg);
        }
        getOption().setVariableValue("backflushInfo", info.toString());
    }
}
