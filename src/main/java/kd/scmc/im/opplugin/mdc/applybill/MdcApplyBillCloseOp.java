/*
 * Closes apply bills, either whole or row by row, inside the operation transaction after
 * MdcApplyBillCloseOnAddVal has checked them. The option entryids chooses the mode. In whole mode
 * every row becomes "D" and the header becomes "D" with a closer and a close date. In row mode
 * only the listed rows become "D", and the header is closed only when no row is left in any other
 * status. The changes are saved in the same transaction.
 */
package kd.scmc.im.opplugin.mdc.applybill;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.opplugin.mdc.applybill.validate.MdcApplyBillCloseOnAddVal;

/**
 * 关闭领料申请
 * <p>
 *
 */
public class MdcApplyBillCloseOp extends AbstractOperationServicePlugIn {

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
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new MdcApplyBillCloseOnAddVal());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // 设置关闭人，关闭日期
        DynamicObject[] bills = e.getDataEntities();
        // entryids defaults to "1", which means close the whole bill; otherwise it holds entry ids
        // joined by "@".
        String entryids = getOption().getVariableValue("entryids", "1");
        // The user and the time are read once, so every bill closed in this batch gets the same
        // closer and close date.
        DynamicObject currentUser = UserServiceHelper.getCurrentUser("id");
        Date now = TimeServiceHelper.now();
        if ("1".equals(entryids)) {
            for(DynamicObject bill:bills){
                bill.set("billstatus", "D");
                bill.set("closer", currentUser);
                bill.set("closedate", now);
                DynamicObjectCollection entrys=bill.getDynamicObjectCollection("billentry");
                for(DynamicObject entry:entrys){
                	entry.set("rowstatus", "D");
                }
            }
        } else {
            Set<Long> ids = new HashSet<>(16);
            String[] split = entryids.split("@");
            for (String s : split) {
                // A part that is not numeric makes Long.parseLong throw NumberFormatException,
                // which fails the operation before any bill is changed.
                ids.add(Long.parseLong(s));
            }
            for(DynamicObject bill:bills){
            	// label stays 1 only if every row ends this pass in status "D", whether it was
            	// closed earlier or in this call.
            	int label=1;
            	DynamicObjectCollection entrys=bill.getDynamicObjectCollection("billentry");
            	for(DynamicObject entry:entrys) {
            		if (ids.contains(entry.getPkValue())) {
            			entry.set("rowstatus", "D");
            		}
            		if(!entry.getString("rowstatus").equals("D")) {
            			label=2;
            		}
            	}
            	// For example, with entryids "101@102" and a bill holding rows 101, 102 and 103
            	// where 103 is still open, row 103 sets label to 2. Rows 101 and 102 close, but
            	// the header stays open.
            	if(label==1) {
                    bill.set("billstatus", "D");
                    bill.set("closer", currentUser);
                    bill.set("closedate", now);
            	}
            }
        }
        // One save writes the header changes and the row changes for every bill in the batch.
        SaveServiceHelper.save(bills);

    }

}
