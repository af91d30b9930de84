/*
 * On audit, sets the row status of every billentry row to "C" and saves the bills inside the
 * operation transaction. onPreparePropertys requests the fields that this change reads and writes.
 */
package kd.scmc.im.opplugin.mdc.applybill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 审核领料申请
 *
 */
public class MdcApplyBillAuditOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// The entities passed to beginOperationTransaction carry the fields requested here, so
		// billentry and rowstatus have to be listed for the loop below.
		List<String> keys = e.getFieldKeys();
		keys.add("billentry");
		keys.add("material");
		keys.add("mainbillid");
		keys.add("mainbillentryid");
		keys.add("baseqty");
		keys.add("qty");
		keys.add("auditqty");
		keys.add("rowstatus");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

		// 设置分录行状态
		DynamicObject[] bills = e.getDataEntities();
		for(DynamicObject bill:bills){
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            for(DynamicObject entry:entrys){
            	entry.set("rowstatus","C");
            }
		}
		// The bills are saved explicitly so that the row status change is written within the same
		// transaction.
		SaveServiceHelper.save(bills);
		
	}

}
