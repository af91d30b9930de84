/*
 * Reverses an audit: inside the transaction it sets every billentry row back to status "A". After
 * the transaction it calls the serial number service with "unaudit" for the same bills.
 * onPreparePropertys also loads the quantity and reference fields of each row's subentry rows.
 */
package kd.scmc.im.opplugin.mdc.applybill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scmc.im.business.helper.SerialNumberHelper;

/**
 * 反审核领料申请
 * <p>
 *
 */
public class MdcApplyBillUnAuditOp extends AbstractOperationServicePlugIn {
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The subentry keys load refauditbaseqty and refstockentryid for each sub-row, together
        // with the entry row status.
        List<String> keys = e.getFieldKeys();
        keys.add("billentry");
        keys.add("material");
        keys.add("baseqty");
        keys.add("qty");
        keys.add("auditqty");
        keys.add("rowstatus");
        keys.add("subentry");
        keys.add("refauditbaseqty");
        keys.add("refstockentryid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // 设置分录行状态
        DynamicObject[] bills = e.getDataEntities();
        List<Object[]> params = new ArrayList<>(bills.length * 3);
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entrys) {
                // Rows go back to "A", the status that the submit operation replaces with "B".
                entry.set("rowstatus", "A");
                DynamicObjectCollection subentrys = entry.getDynamicObjectCollection("subentry");
                for (DynamicObject subentry : subentrys) {
                    Object[] param = new Object[3];
                    param[0] = subentry.get("refauditbaseqty");
                    param[1] = subentry.get("refauditbaseqty");
                    param[2] = subentry.get("refstockentryid");
                    params.add(param);
                }
            }
        }

        if (params.size() > 0) {
        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // 反审核时调用序列号的反审核接口，修改序列号的状态
        SerialNumberHelper.operateCallSNSerivce(e.getDataEntities(), "unaudit");

    }
}
