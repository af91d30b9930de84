/*
 * Stops a reopen when a selected entry's linked work-order line is already in bizstatus C or D.
 * First it collects the non-zero orderentryid of each selected entry, and each distinct
 * materialtype, across all bills. An entry is selected when "entryids" is the default "1", or when
 * the entry's id is in the "@"-separated list. For each type it queries the entity from
 * MdcApplyBillUtils.getEntityName(type, 0) for those order lines in status C or D. A second pass
 * over the bills then reports, per bill, the rows whose order line was found.
 */
package kd.scmc.im.opplugin.mdc.applybill.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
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
import kd.scmc.im.formplugin.mdc.mftreqbill.MdcApplyBillUtils;

/**
 * 组件外领料申请单反关闭是否有修改工单关闭的状态。
 */
public class MdcApplyBillUnCloseOnAddVal extends AbstractValidator {

	@Override
	public void validate() {
		String entryids = this.getOption().getVariableValue("entryids", "1");
		Set<Long> orderEntryIdSet = new HashSet<Long>(16);
		// Types are gathered across all bills, so each distinct type is queried once rather than
		// once per bill.
		Set<String> types = new HashSet<String>(2);
		Set<Long> ids = new HashSet<Long>(16);
		if (!"1".equals(entryids)) {
			String[] split = entryids.split("@");
			for (String s : split) {
				ids.add(Long.parseLong(s));
			}
		}
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject reqBill = rowDataEntity.getDataEntity();
			types.add(reqBill.getString("materialtype"));
			DynamicObjectCollection entrys = reqBill.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : entrys) {
				// An empty id set means no filter, which is the case for the default "1".
				// Otherwise, entries not in the list are skipped.
				if (!ids.isEmpty()) {
					if (!ids.contains(entry.getPkValue())) {
						continue;
					}
				}
				Long oentryid = entry.getLong("orderentryid");
				// Entries whose orderentryid is 0 are left out, both here and in the second pass.
				if (!"0".equals(oentryid.toString()))
					orderEntryIdSet.add(oentryid);
			}

		}

		if (!orderEntryIdSet.isEmpty()) {
			Set<Long> closeOrderEntryIdSet = new HashSet<Long>(16);
			// The same filter over every collected order-entry id is used for each type's query.
			QFilter q = new QFilter("treeentryentity.id", "in", (orderEntryIdSet))
					.and(new QFilter("treeentryentity.bizstatus", "in", new String[] { "C", "D" }));
			for (String type : types) {
				try (DataSet ds = QueryServiceHelper.queryDataSet("scmc-mdc-MdcReqBillUnCloseOnAddVal",
						MdcApplyBillUtils.getEntityName(type, 0), "billno,treeentryentity.id", new QFilter[] { q }, "")) {
					while (ds.hasNext()) {
						Row arow = ds.next();
						closeOrderEntryIdSet.add(arow.getLong("treeentryentity.id"));
					}
				}
			}
			// The second pass repeats the same entry selection, so the reported index plus one
			// matches the entry's position in its bill.
			if (!closeOrderEntryIdSet.isEmpty()) {
				for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
					DynamicObject reqBill = rowDataEntity.getDataEntity();
					List<Integer> seqList = new ArrayList<Integer>(16);
					DynamicObjectCollection entrys = reqBill.getDynamicObjectCollection("billentry");
					for (int i = 0; i < entrys.size(); i++) {
						DynamicObject entry = entrys.get(i);
						if (!ids.isEmpty()) {
							if (!ids.contains(entry.getPkValue())) {
								continue;
							}
						}
						Long oentryid = entry.getLong("orderentryid");
						if (!"0".equals(oentryid.toString())) {
							if (closeOrderEntryIdSet.contains(oentryid)) {
								seqList.add(i + 1);
							}
						}
					}
					if (!seqList.isEmpty()) {
						// The list itself is passed to %s, so rows appear with brackets, for
						// example "[2, 5]".
						this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString(
										"第%s行分录对应的工单行已关闭。", "MdcApplyBillUnCloseOnAddVal_0", "scmc-mm-mdc"), seqList));
					}
				}
			}
		}
	}
}
