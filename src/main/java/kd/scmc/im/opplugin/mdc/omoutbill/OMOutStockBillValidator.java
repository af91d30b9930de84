/*
 * Checks outsourcing stock-out bill rows before an operation and attaches error messages to
 * failing bills instead of throwing. validate() first gathers every row's mainbillid and
 * manuentryid so that three batch lookups (component lists, component list change bills, work
 * order change bills) run once for all bills. It then calls doValidate for the checks on warehouse
 * permission, location and production material. After that it walks the rows again and matches
 * each one against those lookups. getWarehouse and setWareHouseIsolate work out which warehouse
 * ids the current user may pick in the bill's org.
 */
package kd.scmc.im.opplugin.mdc.omoutbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.AppParameterHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;
import kd.scmc.im.common.mdc.enums.OperateEnum;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

import org.apache.commons.lang3.StringUtils;

public class OMOutStockBillValidator extends AbstractValidator {

	@Override
	public void validate() {

		String operate = getOperateKey();

		// Sets collapse duplicate ids across rows and bills, so each source bill or work order
		// entry is queried once.
		Set<Long> set = new HashSet<Long>(10);
		Set<String> manuEntryIds = new HashSet<String>(10);

		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject obj = dataEntities[i].getDataEntity();
			for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
				DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);

				// 出入库单委外组件多此处都存着原单id
				set.add(entryObj.getLong("mainbillid"));

				manuEntryIds.add(entryObj.getString("manuentryid"));
			}
		}

		// 委外组件清单
		Map<String, Map<String, String>> mftStock = MftReqOutBillUtil.getMftStockByIds(set, "om_mftstock");
		// 委外组件清单变更单
		Map<String, Map<String, String>> xmftStock = MftReqOutBillUtil.getXmftStockByStockId(set, "om_xmftstock");
		// 委外工单变更单
		Map<String, Map<String, String>> xmftOrder = MftReqOutBillUtil.getXmftOrderByManuEntryId(manuEntryIds, "om_xmftorder");

		// Runs before the status checks below, so one bill can collect errors from both passes.
		doValidate(operate, mftStock);

		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject obj = dataEntities[i].getDataEntity();

			for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
				DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
				String mainBillId = entryObj.getString("mainbillid");
				String manuEntryId = entryObj.getString("manuentryid");

				Map<String, String> map = mftStock.get(mainBillId);

				// A row whose mainbillid has no component list gets this error, and its
				// change-bill checks are skipped.
				if (map == null) {
					String format = String.format(ResManager.loadKDString("%s：没有对应的委外组件清单。", "OMOutStockBillValidator_11", "scmc-mm-mdc"),
							BillTypeEnum.getValue(entityKey));
					addErrorMessage(dataEntities[i], format);
				} else if (StringUtils.equals(mainBillId, map.get("id")) && !StringUtils.equals("C", map.get("billstatus"))) {
					String format = String.format(ResManager.loadKDString("%1$s：对应的委外组件清单%2$s未审核，%3$s失败。", "OMOutStockBillValidator_9", "scmc-mm-mdc"),
							BillTypeEnum.getValue(entityKey), map.get("billno"), OperateEnum.getValue(operate));
					addErrorMessage(dataEntities[i], format);
				} else {

					Map<String, String> stringMap = xmftStock.get(mainBillId);

					// Virtual bills skip both change-bill checks. For other bills, any looked-up
					// change bill whose stockentry.stockid equals the row's mainbillid triggers
					// the error.
					if (!obj.getBoolean("isvirtualbill") && stringMap != null && StringUtils.equals(mainBillId, stringMap.get("stockentry.stockid"))) {
						String format = String.format(ResManager.loadKDString("%1$s：对应的委外组件清单变更单%2$s未审核，%3$s失败。", "OMOutStockBillValidator_2", "scmc-mm-mdc"),
								BillTypeEnum.getValue(entityKey), stringMap.get("billno"), OperateEnum.getValue(operate));
						addErrorMessage(dataEntities[i], format);
					} else {

						Map<String, String> xmftOrderMap = xmftOrder.get(manuEntryId);

						// Same rule, keyed by manuentryid against the work order change bill's
						// srcbillentryid.
						if (!obj.getBoolean("isvirtualbill") && xmftOrderMap != null
								&& StringUtils.equals(manuEntryId, xmftOrderMap.get("treeentryentity.srcbillentryid"))) {
							String format = String.format(ResManager.loadKDString("%1$s：对应的委外工单变更单%2$s未审核，%3$s失败。", "OMOutStockBillValidator_3", "scmc-mm-mdc"),
									BillTypeEnum.getValue(entityKey), xmftOrderMap.get("billno"), OperateEnum.getValue(operate));
							addErrorMessage(dataEntities[i], format);
						}
					}
				}
			}
		}

	}

	/**
	 * Per-row checks: source id presence, then warehouse permission and location (skipped on
	 * delete), then production material info on submit or audit. A failing warehouse or source
	 * check uses continue, so the later checks are not reached for that row.
	 */
	private void doValidate(String operate, Map<String, Map<String, String>> mftStock) {
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = dataEntities[i].getDataEntity();

			// Computed once per bill. A null result (bill has no org) makes every row with a
			// warehouse fail the permission check.
			Long[] warehouseIds = getWarehouse(obj);

			Set<Long> seqSet = new HashSet<>(16);
			String billEntityName = obj.getDataEntityType().getName();

			for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
				DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
				Object mainbillid = entryObj.get("mainbillid");

				// 删除时遇到没有核心单据的行，直接结束校验
				if ("delete".equals(operate) && (mainbillid == null || 0 == entryObj.getLong("mainbillid"))) {
					// This returns from the whole method, so no remaining row of this bill and no
					// later bill gets checked by doValidate.
					return;
				}

				// Only rows not added by hand that point at a source entry (mainbillentryid > 0)
				// need a mainbillid. Added rows and rows with no source entry pass here.
				if (!entryObj.getBoolean("isadd") && entryObj.getLong("mainbillentryid") > 0
						&& (null == mainbillid || 0 == entryObj.getLong("mainbillid"))) {
					String format = String.format(ResManager.loadKDString("%s：没有对应的核心单据id。", "OMOutStockBillValidator_4", "scmc-mm-mdc"),
							BillTypeEnum.getValue(entityKey));
					this.addErrorMessage(dataEntities[i], format);
					continue;
				}

				if (!"delete".equals(operate)) {
					DynamicObject warehouse = entryObj.getDynamicObject("warehouse");
					DynamicObject location = entryObj.getDynamicObject("location");
					if (null != warehouse) {
						if (null == warehouseIds || warehouseIds.length == 0) {
							String format = String.format(ResManager.loadKDString("第%1$d行分录所选的仓库没有权限，%2$s失败。", "OMOutStockBillValidator_5", "scmc-mm-mdc"),
									j + 1, OperateEnum.getValue(operate));
							this.addErrorMessage(dataEntities[i], format);
							continue;
						}

						List<Long> list = Arrays.asList(warehouseIds);
						// A warehouse outside the permitted ids fails. Rows with no warehouse skip
						// the whole warehouse and location block.
						if (!list.contains(warehouse.getPkValue())) {
							String format = String.format(ResManager.loadKDString("第%1$d行分录所选的仓库没有权限，%2$s失败。", "OMOutStockBillValidator_5", "scmc-mm-mdc"),
									j + 1, OperateEnum.getValue(operate));
							this.addErrorMessage(dataEntities[i], format);
							continue;
						}

						if (warehouse.getBoolean("isopenlocation")) {
							DynamicObjectCollection entryEntity = warehouse.getDynamicObjectCollection("entryentity");

							// Allowed locations come from the warehouse's own entryentity rows. A
							// row with an empty location passes the check below.
							List<Long> collect = entryEntity.stream().map(row -> row.getDynamicObject("location").getLong("id")).collect(Collectors.toList());
							if (null != location && !(collect.contains(location.getLong("id")))) {
								String format = String.format(ResManager.loadKDString("%1$s：第%2$d行分录的仓库启用仓位但是仓位与仓库不符，%3$s失败。", "OMOutStockBillValidator_10", "scmc-mm-mdc"),
										BillTypeEnum.getValue(entityKey), j + 1, OperateEnum.getValue(operate));
								this.addErrorMessage(dataEntities[i], format);
								continue;
							}
						} else if (null != location) {
							String format = String.format(ResManager.loadKDString("%1$s：第%2$d行分录的仓库未启用仓位但是仓位有值，%3$s失败。", "OMOutStockBillValidator_7", "scmc-mm-mdc"),
									BillTypeEnum.getValue(entityKey), j + 1, OperateEnum.getValue(operate));
							this.addErrorMessage(dataEntities[i], format);
							continue;
						}
					}
				}

				// A null mainbillid is looked up under "0".
				Map<String, String> map = mftStock.get(null == mainbillid ? "0" : mainbillid.toString());
				// Stock update is false when there is no component list entry or no flag.
				// parseBoolean gives true only for "true", ignoring case.
				boolean isUpdateStock = map != null && map.get("transactiontypeisupdatestock") != null
						? Boolean.parseBoolean(map.get("transactiontypeisupdatestock")) : false;

				DynamicObject bdmaterial = entryObj.getDynamicObject("material");
				// 审核或提交的时候校验物料生产组织维度的信息是否存在
				if (("submit".equals(operate) || "audit".equals(operate)) && isUpdateStock) {
					if (entryObj.getBoolean("isadd")) {
						// The production-org material check applies only to added rows that have a
						// material and no source entry.
						if (null != bdmaterial && entryObj.getLong("mainbillentryid") == 0) {
							// 生产组织维度的物料
							DynamicObject bizorg = obj.getDynamicObject("bizorg");
							// Uses the bill's bizorg to limit bd_materialmftinfo to data visible
							// to that org. The record must match the material's masterid and be
							// enabled with status "C".
							QFilter mftmaterialFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", Long.parseLong(bizorg.getPkValue().toString()));
							mftmaterialFilter.and(new QFilter("masterid", "=", bdmaterial.getDynamicObject("masterid").get("id")));
							mftmaterialFilter.and(new QFilter("enable", "=", "1"));
							mftmaterialFilter.and(new QFilter("status", "=", "C"));
							DynamicObject mftmaterial = BusinessDataServiceHelper.loadSingleFromCache("bd_materialmftinfo", new QFilter[] {mftmaterialFilter });

							if (null == mftmaterial) {
								String format = String.format(ResManager.loadKDString("生产组织未创建第%1$s行物料明细%2$s的物料生产信息。", "OMOutStockBillValidator_12", "scmc-mm-mdc"),
										entryObj.getInt("seq"), entryObj.getString("materialname"));
								this.addErrorMessage(dataEntities[i], format);
							}
						}

						// Reached for every added row on submit or audit with stock update,
						// whether or not it has a source entry.
						String reqtype = obj.getString("reqtype");
						if (StringUtils.equals("im_mdc_omfeedbill", billEntityName) && StringUtils.equals("A", reqtype)) {
							seqSet.add(entryObj.getLong("seq"));
						}

					}
				}
			}

			// Only one message per bill, however many rows were collected into seqSet.
			if (!CollectionUtils.isEmpty(seqSet)) {
				String info = ResManager.loadKDString("领料类型为定额领料，不允许组件外领料。", "OMOutStockBillValidator_13", "scmc-mm-mdc");
				this.addErrorMessage(this.dataEntities[i], info);
			}
		}
	}

	/**
	 * Returns the warehouse ids allowed for the bill's org, or null when the bill has no org.
	 */
	private Long[] getWarehouse(DynamicObject obj) {
		String formId = obj.getDataEntityType().getName();
		DynamicObject org = obj.getDynamicObject("org");

		if (org == null) {
			return null;
		}

		List<Long> result = setWareHouseIsolate(formId, org.getLong("id"));
		if (result == null) {
			// A null isolation result means no per-user restriction applies, so every warehouse of
			// the org is allowed.
			return WarehouseHelper.getAllWarehouseIDs(Long.valueOf(org.getPkValue().toString()));
		}

		return result.toArray(new Long[result.size()]);
	}


	/**
	 * Returns null when the fwarehouseisolate parameter is Boolean false. Otherwise it returns the
	 * current user's warehouses in the org. If the user has none, it returns an empty list when
	 * the parameter is TRUE, which blocks every warehouse, and null otherwise. Example: the
	 * parameter is not a Boolean and the user has no warehouses, so null is returned and
	 * getWarehouse falls back to all the org's warehouses.
	 */
	private List<Long> setWareHouseIsolate(String formId, Long id) {
		long userId = UserServiceHelper.getCurrentUserId();
		Object wareHouseIsolate = AppParameterHelper.getAppParameterByFormId(formId, id, "fwarehouseisolate");
		if (wareHouseIsolate instanceof Boolean && !(Boolean) wareHouseIsolate) {
			return null;
		}

		List<DynamicObject> wareHouses = WareHouseIsolateHelper.getWarehouseByUserIdAndOrgId(userId, Collections.singletonList(id));
		if (org.apache.commons.collections4.CollectionUtils.isEmpty(wareHouses)) {
			return Boolean.TRUE.equals(wareHouseIsolate) ? Collections.emptyList() : null;
		}

		List<Long> wareHouseIds = new ArrayList<>(16);
		for (DynamicObject wareHouse : wareHouses) {
			// The primary key is cast to Long so the list can be compared against row warehouse
			// keys.
			Long wareHousePkValue = (Long) wareHouse.getPkValue();
			wareHouseIds.add(wareHousePkValue);
		}
		return wareHouseIds;
	}

}
