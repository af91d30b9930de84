/*
 * Blocks an operation on an application bill while a production record still points back to it. It
 * first picks the target bills: all bills passed in, or only bills owning an entry whose id is
 * listed in the "entryids" option. It then queries im_mdc_mftproorder for records in billstatus A
 * or B whose entry srcbillid is one of those bill ids. For each hit it adds a single error to the
 * matching bill.
 */
package kd.scmc.im.opplugin.mdc.applybill.validate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.consts.InvBillEntryConst;

public class MdcApplyBillCloseOnAddVal extends AbstractValidator {

	@Override
	public void validate() {
		// With the default "1", whole bills are checked. Otherwise the value is a list of entry
		// ids split on "@", so "101@102" becomes {101, 102}. A part that is not numeric makes
		// Long.parseLong throw.
		String entryids = this.getOption().getVariableValue("entryids", "1");
		Map<Long, ExtendedDataEntity> reqBillMap = new HashMap<Long, ExtendedDataEntity>(16);
		Set<Long> reqBillIdSet = new HashSet<Long>(16);
		if ("1".equals(entryids)) {
			for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
				DynamicObject reqBill = rowDataEntity.getDataEntity();
				reqBillMap.put((Long) reqBill.getPkValue(), rowDataEntity);
				reqBillIdSet.add((Long) reqBill.getPkValue());
			}
		} else {
			Set<Long> ids = new HashSet<Long>(16);
			String[] split = entryids.split("@");
			for (String s : split) {
				ids.add(Long.parseLong(s));
			}
			for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
				DynamicObject bill = rowDataEntity.getDataEntity();
				DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
				for (DynamicObject entry : entrys) {
					// When a bill has several listed entries, it is put more than once. The map
					// and the set keep only one copy.
					if (ids.contains(entry.getPkValue())) {
						DynamicObject reqBill = rowDataEntity.getDataEntity();
						reqBillMap.put((Long) reqBill.getPkValue(), rowDataEntity);
						reqBillIdSet.add((Long) reqBill.getPkValue());
					}
				}
			}
		}
		
		QFilter q = new QFilter("billstatus", "in", new String[]{"A","B"}).and(new QFilter(InvBillEntryConst.getEntryField("srcbillid"),"in",reqBillIdSet));
		
		
		try(DataSet ds=QueryServiceHelper.queryDataSet("scmc-mdc-MdcReqBillCloseOnAddVal", "im_mdc_mftproorder",InvBillEntryConst.getEntryField("srcbillid") , new QFilter[] { q },""))
		{
			while (ds.hasNext()) {
				 Row arow = ds.next();
				 // The row's srcbillid value is used as the key to find the bill it refers to.
				 ExtendedDataEntity rowDataEntity = reqBillMap.get(arow.get(InvBillEntryConst.getEntryField("srcbillid")));
				 if(rowDataEntity !=null) {
					 this.addErrorMessage(rowDataEntity,
								ResManager.loadKDString("存在未审核的生产领料单。", "MdcApplyBillCloseOnAddVal_0",
										"scmc-mm-mdc"));
					 // The bill is removed after its first error, so a bill with several open
					 // records gets only one message.
					 reqBillMap.remove(rowDataEntity.getDataEntity().getPkValue());
				 }
			}
		}		
	}
}
