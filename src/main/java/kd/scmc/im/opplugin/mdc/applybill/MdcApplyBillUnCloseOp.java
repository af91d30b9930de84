/*
 * Reopens closed apply bills inside the operation transaction after MdcApplyBillUnCloseOnAddVal
 * has checked them. It uses the same entryids option as the close operation. In whole mode the
 * header and every row become "C". In row mode only the listed rows become "C", but the header is
 * reopened in both modes. Either way the closer and close date are cleared, and the bills are
 * saved in the same transaction.
 */
package kd.scmc.im.opplugin.mdc.applybill;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.opplugin.mdc.applybill.validate.MdcApplyBillUnCloseOnAddVal;

/**
 * 反关闭领料申请
 * <p>
 *
 */
public class MdcApplyBillUnCloseOp extends AbstractOperationServicePlugIn {
	
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("billentry");
        keys.add("material");
        keys.add("baseqty");
        keys.add("qty");
        keys.add("auditqty");
        keys.add("rowstatus");
        keys.add("billstatus");
        keys.add("closer");
        keys.add("closedate");
        keys.add("materialtype");
        keys.add("orderentryid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new MdcApplyBillUnCloseOnAddVal());
    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // 清空关闭人，关闭日期
        DynamicObject[] bills = e.getDataEntities();
        // The format matches the close operation: the default "1" reopens the whole bill, and any
        // other value holds entry ids joined by "@".
        String entryids= getOption().getVariableValue("entryids", "1");
        if ("1".equals(entryids)){
            for(DynamicObject bill:bills){
                // This undoes what close wrote: the header status goes from "D" back to "C", and
                // the closer and close date are cleared.
                bill.set("billstatus", "C");
                bill.set("closer", null);
                bill.set("closedate",null);
                DynamicObjectCollection entrys=bill.getDynamicObjectCollection("billentry");
                for(DynamicObject entry:entrys){
                    entry.set("rowstatus", "C");
                }
            }    
        } else {
            Set<Long> ids = new HashSet<Long>(10);
            String[] split=entryids.split("@");
            for(String s : split) {
                ids.add(Long.parseLong(s));
            }
            for(DynamicObject bill:bills){
                // In row mode the header is reopened even when only some rows are listed. For
                // example, with entryids "101" on a bill whose rows 101 and 102 are closed, the
                // bill and row 101 become "C" while row 102 stays "D".
                bill.set("billstatus", "C");
                bill.set("closer", null);
                bill.set("closedate",null);
                DynamicObjectCollection entrys=bill.getDynamicObjectCollection("billentry");
                for(DynamicObject entry:entrys){
                    if(ids.contains(entry.getPkValue())) {
                        entry.set("rowstatus", "C");
                    }
                }
            }
            
        }
        // One save writes the header changes and the row changes for all bills.
        SaveServiceHelper.save(bills);
    }

}
