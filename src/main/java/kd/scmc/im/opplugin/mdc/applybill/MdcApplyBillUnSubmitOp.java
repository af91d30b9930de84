/*
 * Before the unsubmit operation commits, it makes sure the entry fields are loaded and then sets
 * the row status of every entry on every bill back to "A" inside the operation transaction.
 */
package kd.scmc.im.opplugin.mdc.applybill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class MdcApplyBillUnSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// These keys are added to the fields the platform loads, so the entries handled in
		// beginOperationTransaction carry "billentry" and "rowstatus".
		List<String> keys = e.getFieldKeys();
		keys.add("billentry");
		keys.add("material");
		keys.add("baseqty");
		keys.add("qty");
		keys.add("auditqty");
		keys.add("rowstatus"); // 行状态
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] bills = e.getDataEntities();
		for (DynamicObject bill : bills) {
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : entrys) {
				// Each entry is overwritten, whatever status it held before.
				entry.set("rowstatus", "A");
			}
		}
	}
}
