/*
 * Checks each bill's entries on submit and collects 1-based row numbers into one list per rule. A
 * row is listed if it is flagged rework. It is also listed if its material's master has no
 * bd_materialmftinfo record under the bill org's base-data filter with status C and enable 1.
 * Other rules list rows that leave required fields empty: the aux property, the configured code
 * when configproperties is "2", and the material version when version management is on. Each
 * non-empty list then becomes one error message on the bill that names those rows.
 */
package kd.scmc.im.opplugin.mdc.applybill.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.lang.StringUtils;

public class MdcApplyBillSubmitOnAddVal extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject reqBill = rowDataEntity.getDataEntity();
			// The org filter is built once per bill and reused for every entry's lookup.
			QFilter qfilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo",
					reqBill.getDynamicObject("org").getLong("id"));
			// Status C and enable 1 are added to that filter, so only records meeting both count
			// as usable.
			qfilter.and(new QFilter("status", "=", "C"));
			qfilter.and(new QFilter("enable", "=", "1"));
			DynamicObjectCollection entrys = reqBill.getDynamicObjectCollection("billentry");
			List<Integer> auxList = new ArrayList<Integer>(16);
			List<Integer> configList = new ArrayList<Integer>(16);
			List<Integer> versionList = new ArrayList<Integer>(16);
			List<Integer> reworkList = new ArrayList<Integer>(16);
			List<Integer> mftList = new ArrayList<Integer>(16);
			List<Integer> noStockList = new ArrayList<Integer>(16);
			List<Integer> qtyList = new ArrayList<Integer>(16);
			try (AlgoContext algoContext = Algo.newContext()) {
				// Row numbers are the index plus one, so the first entry is reported as row 1.
				for (int i = 0; i < entrys.size(); i++) {
					DynamicObject entry = entrys.get(i);
					// The rework check does not need a material, so a rework row with no material
					// is still listed.
					if(entry.getBoolean("rework")) {
						reworkList.add(i + 1);
					}
					DynamicObject material = entry.getDynamicObject("material");
					
					// An entry without a material skips every material-based check below.
					if (material != null) {
						QFilter qf =new QFilter("masterid", "=", (material.getDynamicObject("masterid").getLong("id")));
						// The lookup combines the org filter with the material's master id. A row
						// is listed only when no record matches both.
						if(!QueryServiceHelper.exists("bd_materialmftinfo", new QFilter[] {qfilter,qf})) {
							mftList.add(i + 1);
						}
					}
					
					if (material != null && material.getDynamicObject("masterid").getBoolean("isuseauxpty")) {
						DynamicObject auxpro = entry.getDynamicObject("auxpty");
						// An aux property whose primary key prints as "0" counts as missing, just
						// like null.
						if (auxpro == null || "0".equals(String.valueOf(auxpro.getPkValue()))) {
							auxList.add(i + 1);
						}
					}
					if (material != null
							&& "2".equals(material.getDynamicObject("masterid").getString("configproperties"))) {
						DynamicObject configuredcode = entry.getDynamicObject("configuredcode");
						if (configuredcode == null) {
							configList.add(i + 1);
						}
					}
					if (material != null && material.getDynamicObject("masterid").getBoolean("isenablematerialversion")) {
						DynamicObject mversion = entry.getDynamicObject("mversion");
						if (mversion == null) {
							versionList.add(i + 1);
						}
					}
				}
			}
			// The lists are checked in a fixed order, and each one adds at most one message per
			// bill. StringUtils.strip removes the brackets, so rows [1, 3] appear as "1, 3" in the
			// %s.
			if (!mftList.isEmpty()) {
				this.addErrorMessage(rowDataEntity, String.format(
						ResManager.loadKDString("第%s行分录为物料不存在可用的物料生产信息。", "MdcApplyBillSubmitOnAddVal_0",
								"scmc-mm-mdc"),
						StringUtils.strip(mftList.toString(), "[]")));
			}
			if (!reworkList.isEmpty()) {
				this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("第%s行分录为返工物料明细，不允许组件外领料申请。", "MdcApplyBillSubmitOnAddVal_1",
						"scmc-mm-mdc"), StringUtils.strip(reworkList.toString(), "[]")));
			}
			if (!auxList.isEmpty()) {
				this.addErrorMessage(rowDataEntity, String.format(
						ResManager.loadKDString("第%s行分录物料启用辅助属性，辅助属性必填。", "MdcApplyBillSubmitOnAddVal_2",
								"scmc-mm-mdc"),
						StringUtils.strip(auxList.toString(), "[]")));
			}
			if (!configList.isEmpty()) {
				this.addErrorMessage(rowDataEntity, String.format(
						ResManager.loadKDString("第%s行分录物料为配置件，配置号必填。", "MdcApplyBillSubmitOnAddVal_3",
								"scmc-mm-mdc"),
						StringUtils.strip(configList.toString(), "[]")));
			}
			if (!versionList.isEmpty()) {
				this.addErrorMessage(rowDataEntity, String.format(
						ResManager.loadKDString("第%s行分录物料启用版本管理，物料版本必填。", "MdcApplyBillSubmitOnAddVal_4",
								"scmc-mm-mdc"),
						StringUtils.strip(versionList.toString(), "[]")));
			}
			if (!noStockList.isEmpty()) {
				this.addErrorMessage(rowDataEntity, String.format(
						ResManager.loadKDString("第%s行分录无对应组件清单或组件清单在制数量等于0。", "MdcApplyBillSubmitOnAddVal_5",
								"scmc-mm-mdc"),
						StringUtils.strip(noStockList.toString(), "[]")));
			}
			if (!qtyList.isEmpty()) {
				this.addErrorMessage(rowDataEntity, String.format(
						ResManager.loadKDString("第%s行分录核准数量超过组件清单在制数量，不允许提交。", "MdcApplyBillSubmitOnAddVal_6",
								"scmc-mm-mdc"),
						StringUtils.strip(qtyList.toString(), "[]")));
			}
		}
	}
}
