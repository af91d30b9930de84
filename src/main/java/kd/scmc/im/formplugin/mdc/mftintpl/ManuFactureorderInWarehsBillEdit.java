/*
 * A bill-editing form plugin that fills header defaults on new data, lets the user pick a
 * production order or work center for entry rows, and keeps entry fields and cell editability
 * consistent. Clicks on the manubill and workcenter fields open filtered list forms.
 * closedCallBack copies the chosen record into the selected grid row and into rows sharing its
 * order entry id. A page-cache key "flag" is set to "1" around every programmatic write so
 * propertyChanged returns at once and does not treat those writes as user input. setCellEnable,
 * setQualityStatusEnable and setEnableByMaterialMDC recompute which cells are editable after load,
 * bind and row operations. beforeDoOperation guards copy, row delete and new row, and
 * afterDoOperation does the row-level follow-up.
 */
package kd.scmc.im.formplugin.mdc.mftintpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.common.mdc.utils.ManuFactureTraceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 完工入库单-单据编辑插件
 */
public class ManuFactureorderInWarehsBillEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

	/**
	 * Field keys read and written through getModel()/getControl(), along with the entity ids used
	 * to open list forms and run queries; the *ID keys hold the primary key beside each display
	 * field.
	 */
	public static final String KEY_WORKSHOP = "workshop";// 所属车间
	public static final String KEY_WORKSHOPID = "workshopid";
	public static final String KEY_MANUBILL = "manubill";// 生产订单单号
	public static final String KEY_MANUBILLID = "manubillid";
	public static final String KEY_MANUENTRY = "manuentry";// 生产订单分录
	public static final String KEY_MANUENTRYID = "manuentryid";
	public static final String KEY_WORKCENTER = "workcenter";// 工作中心
	public static final String KEY_WORKCENTERID = "workcenterid";
	public static final String ENTITYID_WORKSHOPSETUP = "mpdm_workshopsetup";//生产车间
	public static final String ENTITYID_MANUFACTUREBILL = "pom_mftorder";// 生产订单
	public static final String ENTITYID_WORKPROCEDURE = "mpdm_workprocedure";//工艺路线
	public static final String ENTITYID_WORKCENTRE = "mpdm_workcentre";//工作中心
	public static final String ENTITYID_PRODUCTTYPE = "producttype";//产品类型
	public static final String HEADER_PRODUCTIONORG = "productionorg";//生产组织
	public static final String KEY_PRODUCEDEPT = "producedept";//生产部门
	// 选择生产订单时排除的分录业务状态
	private static String[] arr = { "B", "C", "D" };
	private static final String KEY_BOS_ORG = "bos_org";// 组织

	@Override
	public void registerListener(EventObject e) {
		// Only producedept is null-checked. Click listeners on manubill and workcenter send clicks
		// to beforeClick, and F7 listeners on productionorg and material send lookups to
		// beforeF7Select.
		super.registerListener(e);
		BasedataEdit producedept = this.getView().getControl(KEY_PRODUCEDEPT);
		if (producedept != null) {
			producedept.addBeforeF7SelectListener(this);
		}
		TextEdit manuBill = this.getView().getControl(KEY_MANUBILL);
		// 生产订单单号监听
		manuBill.addClickListener(this);

		TextEdit workcenter = this.getView().getControl(KEY_WORKCENTER);
		// 工作中心监听
		workcenter.addClickListener(this);

		BasedataEdit edit = this.getView().getControl(HEADER_PRODUCTIONORG);
		edit.addBeforeF7SelectListener(this);

		BasedataEdit material = this.getView().getControl("material");//物料
		material.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		IDataModel bill = this.getModel();
		// setProduceOrg runs first because it only needs the header org. Currency and shipper are
		// set only when an org exists, since both are derived from its primary key.
		setProduceOrg();
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		BillModel source = (BillModel) e.getSource();
		String name = source.getDataEntityType().getName();
		if ("im_mdc_mftmanuinbill".equals(name)) {
		}
		if (!this.isNull(org)) {
			// The org primary key is cast to a primitive long and then boxed again for
			// initCurrency's Long parameter.
			long orgId = (long) org.getPkValue();
			this.initCurrency(orgId);

			this.setShipper();
		}

		DynamicObjectCollection InvBillEntryList = (DynamicObjectCollection) bill.getValue("billentry");
		int entrySize = InvBillEntryList.size();
		for (int i = 0; i < entrySize; i++) {
			if (bill.getValue("material", i) != null) {
			}
		}
	}
	//设置货主
	private void setShipper() {
		// Fills the shipper only when org is set and shipper is still empty, so a shipper already
		// on the bill is never overwritten.
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		DynamicObject shipper = (DynamicObject) this.getModel().getValue("shipper");
		if (this.isNull(org) || !(this.isNull(shipper))) {
			return;
		}
		// getAccountByOrg returns null when no related org is found, and in that case shipper is
		// set to null.
		shipper = getAccountByOrg(org.getLong("id"), "05");
		this.getModel().setValue("shipper", shipper);
	}
	//默认生产组织为本组织
	private void setProduceOrg() {
		// productionorg is defaulted only when the header org's fisproduce flag is true; otherwise
		// it is left as it is.
		if (this.isNull(this.getModel().getValue("org"))) {
			return;
		}
		DynamicObject obj = (DynamicObject) this.getModel().getValue("org");
		if (obj.getBoolean("fisproduce")) {
			this.getModel().setValue("productionorg", obj);
		}
	}
		
	//默认设置 库存事务
	public void setDefaultInvscheme() {
		// 取库存事务
		FormShowParameter param = this.getView().getFormShowParameter();
		// The invscheme custom parameter is put into the page cache and read back. That one number
		// is then used to load both an im_invscheme record and a bd_biztype record. Nothing is set
		// when the parameter is absent.
		IPageCache pagecache = this.getPageCache();
		//invschme号码存在缓存里面 
		Object invschemeObj = param.getCustomParam("invscheme");
		if (invschemeObj != null) {
			pagecache.put("invscheme", (String) param.getCustomParam("invscheme"));
			String invscheme = getPageCache().get("invscheme");// 库存事务类型号码
			QFilter qFilternum = new QFilter("number", "=", invscheme);
			DynamicObject invschme = BusinessDataServiceHelper.loadSingleFromCache("im_invscheme", "id,name,number,isoutupdate,outownertype", new QFilter[] { qFilternum });
			DynamicObject biztype = BusinessDataServiceHelper.loadSingleFromCache("bd_biztype", "id,name,number", new QFilter[] { qFilternum });
			this.getModel().setValue("invscheme", invschme);
			this.getModel().setValue("biztype", biztype);
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
	}

	@Override
	public void afterLoadData(EventObject e) {
		// After loading an existing bill, editability is recomputed from each row's stored isadd,
		// material and warehouse.
		setCellEnable();
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Cell editability is set first; quality status locking then applies on top of it for rows
		// that came from report bills.
		setCellEnable();
		setQualityStatusEnable();
	}
	//生产订单或生产汇报单完工入库时 质量状态不可修改
	private void setQualityStatusEnable() {
		// Disables qualitystatus only on rows whose srcbillentity is one of the two report
		// entities. Other rows are left unchanged, not re-enabled.
		IDataModel model = this.getModel();
		DynamicObjectCollection billentry = model.getEntryEntity("billentry");
		IFormView view = this.getView();
		for(int i = 0;i<billentry.size();i++){
			if("pom_mftorderreport".equals(billentry.get(i).getString("srcbillentity")) || "sfc_processreportbill".equals(billentry.get(i).getString("srcbillentity"))){
				//质量状态不可编辑
				view.setEnable(Boolean.FALSE, i, "qualitystatus");
			}
		}
	}

	private void initCurrency(Long bizOrg) {
		// When the helper returns null, settlecurrency keeps whatever value it already had.
		Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(bizOrg);
		if (map == null) {
			return;
		}
		this.getModel().setValue("settlecurrency", map.get("baseCurrencyID"));
	}

	/**
	 * Returns null for a null orgId or an empty relation list. Otherwise it loads the first id
	 * from getFromOrgs as a bos_org record from the cache.
	 */
	private static DynamicObject getAccountByOrg(Long orgId, String orgType) {
		if (orgId == null) {
			return null;
		}
		List<Long> idList = OrgUnitServiceHelper.getFromOrgs(orgType, orgId, "10");
		Object settleOrgId = null;
		DynamicObject account = null; 
		if (idList != null && idList.size() > 0) {
			settleOrgId = idList.get(0);
			account = BusinessDataServiceHelper.loadSingleFromCache(settleOrgId, "bos_org");
		}
		return account;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		ChangeData[] changeArr = e.getChangeSet();
		// A flag of "1" means the change was made by this plugin (callbacks, row operations, link
		// clearing). All handling is skipped so those writes do not cascade.
		if ("1".equals(this.getPageCache().get("flag"))) {
			return;
		}
		String key = e.getProperty().getName();
		// Changing the production org deletes every entry row. This runs before the grid-selection
		// check, so it happens even with no row selected.
		if (HEADER_PRODUCTIONORG.equals(key)) {
			// 清空分录
			this.getModel().deleteEntryData("billentry");
		}

		EntryGrid entryGrid = this.getView().getControl("billentry");
		// Every handler below needs a selected grid row. With none, the manubill, workcenter,
		// qualitystatus, qty and material handling is skipped as well.
		if (entryGrid.getSelectRows().length == 0)
			return;

		int rowIndex = entryGrid.getSelectRows()[0];
		int rowCount = this.getModel().getEntryRowCount("billentry");

		if (KEY_MANUBILL.equals(key)) {
			// The flag is raised while the link fields are cleared or rejected, so these setValue
			// calls do not re-enter this method. It is lowered again below.
			this.getPageCache().put("flag", "1");
			ChangeData changedata = changeArr[0];
			int changedRow = changedata.getRowIndex();
			String manubillno = (String) changedata.getNewValue();
			// The entry id is read from the first selected row, while the clearing and rejecting
			// below write to the row that actually changed.
			Long manuentryid = (Long) this.getModel().getValue(KEY_MANUENTRYID, rowIndex);
	
			if (manubillno.isEmpty()) {
				// 清空数据
				this.getModel().setValue(KEY_MANUBILLID, 0, changedRow);
				this.getModel().setValue(KEY_MANUENTRY, null, changedRow);
				this.getModel().setValue(KEY_MANUENTRYID, 0, changedRow);
				this.getModel().setValue(ENTITYID_PRODUCTTYPE, "", changedRow);
				this.getModel().setValue("mainbillentryseq", 0, changedRow);
				this.getModel().setValue("mainbillentity", "", changedRow);
				this.getModel().setValue("mainbillid", 0, changedRow);
				this.getModel().setValue("mainbillentryid", 0, changedRow);
				this.getModel().setValue("mainbillnumber", "", changedRow);
				this.getModel().setValue("srcbillentity", "", changedRow);
				this.getModel().setValue("srcbillid", 0, changedRow);
				this.getModel().setValue("srcbillnumber", "", changedRow);
			} else {
				// A number with entry id 0 must have been typed, because only the F7 callback
				// stores an entry id. The value is cleared and the user is told to pick through
				// F7.
				if (manuentryid == 0l) {
					// 输入订单号则给出提示
					this.getModel().setValue(KEY_MANUBILL, null, changedRow);
					this.getView().showErrorNotification(ResManager.loadKDString("生产工单编号请使用f7选择。",
							"ManuFactureorderInWarehsBillEdit_18", "scmc-mm-mdc"));
				}
			}
			this.getPageCache().put("flag", "0");
		}
		
		if (KEY_WORKCENTER.equals(key)) {
			// Clears the work center on every row sharing the selected row's order entry id. For
			// example, if rows 0 and 2 both hold entry id 501 and row 0 is selected, both rows
			// lose their work center.
			for (int i = 0; i < rowCount; i++) {
				Long manuentryid = (Long) this.getModel().getValue(KEY_MANUENTRYID, rowIndex);
				if(manuentryid.equals(this.getModel().getValue(KEY_MANUENTRYID, i))){
					this.getModel().setValue(KEY_WORKCENTER, null, i);
					this.getModel().setValue(KEY_WORKCENTERID, 0, i);
				}
			}
		}
		
		//质量状态变化后，相应改变库存状态
		if ("qualitystatus".equals(key)) {
			// Each changed row is handled separately. A null new value is skipped, and values
			// other than A to D leave invstatus unchanged.
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
				if(changedata.getNewValue() == null){
					continue;
				}
				switch (changedata.getNewValue().toString()) {
				case "A":
					DynamicObject objA = BusinessDataServiceHelper.loadSingleFromCache("bd_invstatus", "id", new QFilter[] { new QFilter("number", "=", "110") });
					this.getModel().setValue("invstatus", objA, changedata.getRowIndex());
					break;
				case "B":
					DynamicObject objB = BusinessDataServiceHelper.loadSingleFromCache("bd_invstatus", "id", new QFilter[] { new QFilter("number", "=", "115") });
					this.getModel().setValue("invstatus", objB, changedata.getRowIndex());
					break;
				case "C":
					DynamicObject objC = BusinessDataServiceHelper.loadSingleFromCache("bd_invstatus", "id", new QFilter[] { new QFilter("number", "=", "111") });
					this.getModel().setValue("invstatus", objC, changedata.getRowIndex());
					break;
				case "D":
					DynamicObject objD = BusinessDataServiceHelper.loadSingleFromCache("bd_invstatus", "id", new QFilter[] { new QFilter("number", "=", "113") });
					this.getModel().setValue("invstatus", objD, changedata.getRowIndex());
					break;
				}
			}
		}

		if ("qty".equals(key)) {
			ChangeData changedata = changeArr[0];
			int changedRow = changedata.getRowIndex();
			DynamicObject unit = (DynamicObject) this.getModel().getValue("unit", changedRow);
			BigDecimal qty = (BigDecimal) changedata.getNewValue();
			// 基本单位
			DynamicObject baseunit = (DynamicObject) this.getModel().getValue("baseunit", changedRow);
			// 物料
			DynamicObject material = (DynamicObject) this.getModel().getValue("material", changedRow);
			// If the unit, base unit or material is missing, the method returns without computing
			// baseqty, so the material handler below also does not run for this event.
			if (null == unit || null == baseunit || null == material) {
				return;
			}
			DynamicObject masterid = material.getDynamicObject("masterid");
			StringBuilder errMsg = new StringBuilder();
			// The entered qty is converted from the row unit to the base unit through the material
			// master's conversion data.
			BigDecimal baseqty = UnitConvertHelper.calculateNewQty(qty, (Long) baseunit.getPkValue(), (Long) unit.getPkValue(), (Long) masterid.getPkValue(), errMsg);
			// 联动回填基本数量
			boolean isadd = (boolean) this.getModel().getValue("isadd", changedRow);
			this.getModel().setValue("baseqty", baseqty, changedRow);
			// Only rows created through newentry (isadd true) also copy the base quantity into
			// receivalqty. Rows from source bills keep their receivable quantity.
			if (isadd) {
				this.getModel().setValue("receivalqty", baseqty, changedRow);
			}
	 	}

		//物料变化时需要设置物料主键字段值为物料档案id
		if ("material".equals(key)) {
			ChangeData changedata = changeArr[0];
			int changedRow = changedata.getRowIndex();
			// 物料
			DynamicObject material = (DynamicObject) changedata.getNewValue();
			if (null == material) {
				 return;
			}
			DynamicObject masterid = material.getDynamicObject("masterid");
			// 联动回填物料主键字段
			this.getModel().setValue("materialmasterid", masterid == null? 0l :masterid.getPkValue(), changedRow);
		}
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control con = (Control) evt.getSource();
		String key = con.getKey();
		
		// Both the inbound org and the production org must be set before either list form opens,
		// because the filters below depend on the production org.
		if (this.isNull(this.getModel().getValue("org"))) {
			this.getView().showTipNotification(ResManager.loadKDString("请先填写入库组织！",
					"ManuFactureorderInWarehsBillEdit_0", "scmc-mm-mdc"));
			evt.setCancel(true);
			return;
		}

		if (this.isNull(this.getModel().getValue(HEADER_PRODUCTIONORG))) {
			this.getView().showTipNotification(ResManager.loadKDString("请先填写生产组织！",
					"ManuFactureorderInWarehsBillEdit_1", "scmc-mm-mdc"));
			evt.setCancel(true);
			return;
		}

		// 生产订单单号：库存事务为空则给出提示
		if (key.equals("manubill")) {
			// A production order can only be picked after the inventory scheme and material are
			// filled. Otherwise the click is cancelled with a tip.
			if (this.isNull(this.getModel().getValue("invscheme"))) {
				this.getView().showTipNotification(ResManager.loadKDString("请先填写库存事务！",
						"ManuFactureorderInWarehsBillEdit_14", "scmc-mm-mdc"));
				evt.setCancel(true);
				return;
			}
			// 物料为空则给出提示
			if (this.isNull(this.getModel().getValue("material"))) {
				this.getView().showTipNotification(ResManager.loadKDString("请先填写物料编码！",
						"ManuFactureorderInWarehsBillEdit_15", "scmc-mm-mdc"));
				evt.setCancel(true);
				return;
			}
			
			// Single-select list of production orders in the chosen production org, limited by
			// bill status, entry product type, plan status, allowed task statuses, and business
			// statuses outside arr.
			ListShowParameter showParameter = ShowFormHelper.createShowListForm(ENTITYID_MANUFACTUREBILL, false);
			List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
			DynamicObject orgInfo = (DynamicObject) this.getModel().getValue(HEADER_PRODUCTIONORG);
			filters.add(new QFilter("org.id", "=", orgInfo.get("id")));
			filters.add(new QFilter("billstatus", "=", "C"));
			filters.add(new QFilter("treeentryentity.producttype", "=", "C"));
			filters.add(new QFilter("treeentryentity.bizstatus", "not in", arr));
			filters.add(new QFilter("treeentryentity.planstatus", "=", "C"));
			Set<String> taskStatusSet = new HashSet<>(16);
			taskStatusSet.add("B");
			taskStatusSet.add("C");
			taskStatusSet.add("D");
			filters.add(new QFilter("treeentryentity.taskstatus", "in", taskStatusSet));
			// The action id KEY_MANUBILL routes the selection back to the first branch of
			// closedCallBack.
			CloseCallBack closeCallBack = new CloseCallBack(this, KEY_MANUBILL);
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		}
		//工作中心
		if (key.equals(KEY_WORKCENTER)) {
			// Lists only work centers created by the production org that have status C and are
			// enabled. The result returns under the action id KEY_WORKCENTER.
			ListShowParameter showParameter = ShowFormHelper.createShowListForm(ENTITYID_WORKCENTRE, false);
			DynamicObject orgInfo = (DynamicObject) this.getModel().getValue(HEADER_PRODUCTIONORG);
			List<QFilter> filters =showParameter.getListFilterParameter().getQFilters();
			filters.add(new QFilter("createorg.id", "=", orgInfo.get("id")));
			filters.add(new QFilter("status","=", "C"));
			filters.add(new QFilter("enable","=", "1"));
			CloseCallBack closeCallBack = new CloseCallBack(this, KEY_WORKCENTER);
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// The flag stays "1" for the whole callback and is reset before every early return. If it
		// stayed set, later user edits would be ignored by propertyChanged.
		this.getPageCache().put("flag", "1");

		// 生产订单弹层回调
		if (KEY_MANUBILL.equals(closedCallBackEvent.getActionId())) {

			ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			// Nothing is copied if the list closed without a selection or no grid row is selected.
			if (rows == null || rows.isEmpty()) {
				this.getPageCache().put("flag", "0");
				return;
			}
			EntryGrid entryGrid = this.getView().getControl("billentry");
			if (entryGrid.getSelectRows().length == 0) {
				this.getPageCache().put("flag", "0");
				return;
			}
			int rowIndex = entryGrid.getSelectRows()[0];

			Object pkValue = rows.get(0).getPrimaryKeyValue();
			String selectProperties = "id,billno,treeentryentity,treeentryentity.material,treeentryentity.producedept,treeentryentity.warehouse,treeentryentity.location,treeentryentity.seq";
			// Only the first selected list row is used. The full order is loaded with its tree
			// entries so the matching entry can be found by primary key.
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkValue, ENTITYID_MANUFACTUREBILL, selectProperties);
			if (null == obj) {
				this.getPageCache().put("flag", "0");
				return;
			}
			// The row's previous entry id is saved before it is overwritten, so the comparison
			// near the end can tell whether the row switched to a different order entry.
			Long manuentryid = (Long) this.getModel().getValue(KEY_MANUENTRYID, rowIndex);
			// 拿到生产订单分录的id
			Object entryPkValue = rows.get(0).getEntryPrimaryKeyValue();

			// 批量赋值
			for (int i = 0; i < obj.getDynamicObjectCollection("treeentryentity").size(); i++) {

				DynamicObject entry = obj.getDynamicObjectCollection("treeentryentity").get(i);
				// Only the order entry picked in the list is copied. Every other tree entry of the
				// order is ignored.
				if (entry.getPkValue().equals(entryPkValue)) {

					// 设置完工入库--物料特征--=生产订单--物料特征
					DynamicObject mftmaterial = entry.getDynamicObject("material");
					DynamicObject invmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
					DynamicObject material = invmaterial.getDynamicObject("masterid");
					// Assumes the row's material and its masterid are already set, which
					// beforeClick ensures by requiring a material before the list opens.
					this.getModel().setValue("materialattr", mftmaterial.getString("materialattr"), rowIndex);
					
					// 设置辅助单位
					new QFilter("masterid", "=", material.getPkValue());
					DynamicObject org = (DynamicObject) this.getModel().getValue("org");
					DynamicObject masterId = invmaterial.getDynamicObject("masterid");
					DynamicObject inventoryunit = invmaterial.getDynamicObject("inventoryunit");
					// unit2nd is set only when the material master has an auxiliary unit;
					// otherwise the row keeps its current value.
					if(masterId.getDynamicObject("auxptyunit")!=null) {
						this.getModel().setValue("unit2nd", masterId.getDynamicObject("auxptyunit"), rowIndex);
					}
					
					//生产部门
					if(entry.get("producedept") == null){
						// An order entry without a production department clears the row's
						// producedept by writing 0.
						this.getModel().setValue("producedept",0L,rowIndex);
					}else{
						Object workshop = entry.getDynamicObject("producedept").getPkValue();
						this.getModel().setValue("producedept",workshop,rowIndex);
					}
					//生产仓库
					if (entry.get("warehouse") != null){
						// warehouse is copied only when the order entry has one. location is
						// always written, and null clears it when the entry has none.
						this.getModel().setValue("warehouse", entry.getDynamicObject("warehouse").getPkValue(), rowIndex);
					}
					//生产仓位
					this.getModel().setValue("location", entry.get("location") == null ? null : entry.getDynamicObject("location").getPkValue(), rowIndex);
					//来源单据行号
					this.getModel().setValue("mainbillentryseq", entry.get("seq"), rowIndex);
					//来源单据类型
					this.getModel().setValue("mainbillentity", obj.getDynamicObjectType().getName(), rowIndex);
					//来源单据id
					this.getModel().setValue("mainbillid", obj.getPkValue(), rowIndex);					
					//来源单据编号
					this.getModel().setValue("mainbillnumber", obj.get("billno"), rowIndex);

					//源单据类型
					this.getModel().setValue("srcbillentity", obj.getDynamicObjectType().getName(), rowIndex);
					//源单据id
					this.getModel().setValue("srcbillid", obj.getPkValue(), rowIndex);	
					//源单据编号
					this.getModel().setValue("srcbillnumber", obj.get("billno"), rowIndex);
				}
			}

			// manubill is written before manuentryid. This is safe only because the flag is "1";
			// otherwise propertyChanged would see entry id 0, clear the number and show an error.
			this.getModel().setValue(KEY_MANUBILL, obj.getString("billno"), rowIndex);
			this.getModel().setValue(KEY_MANUBILLID, obj.getPkValue(), rowIndex);
			this.getModel().setValue(KEY_MANUENTRYID, entryPkValue, rowIndex);
			
			// Editability is recomputed only when the row was already linked to a different,
			// nonzero entry. A first-time link skips it.
			if (manuentryid != 0 && !manuentryid.equals(entryPkValue)) {
				this.setCellEnable();
			}
		}

		if (KEY_WORKCENTER.equals(closedCallBackEvent.getActionId())) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if (rows == null || rows.isEmpty()) {
				this.getPageCache().put("flag", "0");
				return;
			}
			EntryGrid entryGrid = this.getView().getControl("billentry");
			if (entryGrid.getSelectRows().length == 0) {
				this.getPageCache().put("flag", "0");
				return;
			}
			int rowIndex = entryGrid.getSelectRows()[0];

			Object pkValue = rows.get(0).getPrimaryKeyValue();
			String selectProperties = "id,number,name";
			// The work center is loaded from the cache with only id, number and name, which is all
			// the rows need.
			DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(pkValue, ENTITYID_WORKCENTRE, selectProperties);

			if (null == obj) {
				this.getPageCache().put("flag", "0");
				return;
			}
			int rowCount = this.getModel().getEntryRowCount("billentry");
			// 批量赋值
			for (int i = 0; i < rowCount; i++) {
				// Every row sharing the selected row's entry id gets the name and id. When the
				// entry id is 0, all unlinked rows match and get the work center too.
				Long manuentryid = (Long) this.getModel().getValue(KEY_MANUENTRYID, rowIndex);
				if(manuentryid.equals(this.getModel().getValue(KEY_MANUENTRYID, i))){
					this.getModel().setValue(KEY_WORKCENTER, obj.getString("name"), i);
					this.getModel().setValue(KEY_WORKCENTERID, obj.getPkValue(),i);
				}
			}
		}
		this.getPageCache().put("flag", "0");
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		// Raised so the value changes and row inserts or deletes below do not trigger
		// propertyChanged handlers.
		this.getPageCache().put("flag", "1");
		IDataModel model = this.getModel();
		int row = 0;
		int selectRow = 0;
		EntryGrid entryGrid = this.getView().getControl("billentry");
		String operateKey = e.getOperateKey();
		if ("newentry".equals(operateKey)) {
			// The new row is expected to be the selected one. Its defaults from setEntryRowData
			// mark it as user-added before editability is recomputed.
			selectRow = entryGrid.getSelectRows()[0];
			setEntryRowData(selectRow);
			setCellEnable();
		} else if ("addproduct".equals(operateKey)) {
			selectRow = entryGrid.getSelectRows()[0];
			// Inserts a blank row directly below the first selected row.
			row = model.insertEntryRow("billentry", selectRow + 1);
			
			setCellEnable();
		} else if ("deleterow".equals(operateKey)) {
			// beforeDoOperation has already cancelled deleterow when nothing is selected, so index
			// 0 of the selection exists here.
			selectRow = entryGrid.getSelectRows()[0];
			// 删除时先判断当前行是否拷贝行，不是则先删除当前行，在根据当前行的生产订单分录的id来匹配行，相同则都删除
			if ((boolean) model.getValue("iscopy", selectRow) || isNull(model.getValue("srcbillentryid", selectRow))
					|| !"C".equals(model.getValue(ENTITYID_PRODUCTTYPE, selectRow))) {
				if ((boolean) model.getValue("iscopy", selectRow)) {
					model.deleteEntryRow("billentry", selectRow);
				} else {
					Long manuentryid = (Long) model.getValue(KEY_MANUENTRYID, selectRow);
					if (0 == manuentryid) {
						model.deleteEntryRow("billentry", selectRow);
					} else {
						int rowCount = model.getEntryRowCount("billentry");
						// The loop runs from the last row down, so deleting a match does not shift
						// the rows still to be checked. For example, with matches at 1 and 3,
						// deleting 3 first leaves row 1 at index 1.
						for (int i = rowCount - 1; i >= 0; i--) {
							if (manuentryid.equals(model.getValue(KEY_MANUENTRYID, i))) {
								model.deleteEntryRow("billentry", i);
							}
						}
					}
				}
			} else {
				Long manuentryid = (Long) model.getValue(KEY_MANUENTRYID, selectRow);
				int rowCount = model.getEntryRowCount("billentry");
				// Deletes only the copied rows sharing the selected row's entry id, then deletes
				// the row at selectRow.
				for (int i = rowCount - 1; i >= 0; i--) {
					if (manuentryid.equals(model.getValue(KEY_MANUENTRYID, i))
							&& (boolean) model.getValue("iscopy", i)) {
						model.deleteEntryRow("billentry", i);
					}
				}
				model.deleteEntryRow("billentry", selectRow);
			}
			setCellEnable();
		} else if ("copyentryrow".equals(operateKey)) {
			int[] selectRows = entryGrid.getSelectRows();
			int rowCount = model.getEntryRowCount("billentry");
			IFormView view = this.getView();
			//set物料启用字段
			for (int i = rowCount - selectRows.length; i < rowCount; i++) {
				DynamicObject entryRowEntity = model.getEntryRowEntity("billentry", i);
				setEnableByMaterialMDC(entryRowEntity, i, view);
			}
			setCellEnable();
			setQualityStatusEnable();
		}
		
		// The flag is lowered before the audit and refresh handling, so a refresh reloads with
		// propertyChanged active.
		this.getPageCache().put("flag", "0");
		
		if ("audit".equals(e.getOperateKey()) || "unaudit".equals(e.getOperateKey()) || "unbackflush".equals(e.getOperateKey())) {
			
			if("audit".equals(e.getOperateKey())) {
				FormOperate formOperate = (FormOperate) e.getSource();
				// After audit, a non-empty backflushInfo operation variable is shown as a tip.
				// unaudit and unbackflush refresh the view instead.
				String backflushInfo = formOperate.getOption().getVariableValue("backflushInfo", "");
				if (StringUtils.isNotEmpty(backflushInfo)) {
					this.getView().showTipNotification(backflushInfo);
				}
			}else {
				this.getView().invokeOperation("refresh");
			}
			
			
		}
		if("updatebfstatus".equals(e.getOperateKey())) {
			this.getView().invokeOperation("refresh");
		}
	}

	/**
	 * 设置单元格状态,控制辅助属性、批号、生产日期、失效日期和仓位是否可用
	 */
	private void setCellEnable() {
		IDataModel model = this.getModel();
		int rowCount = model.getEntryRowCount("billentry");
		IFormView view = this.getView();
		// hasSrc becomes true when any row's srcbillnumber is not the empty string, including a
		// null value. Then the header productionorg is disabled.
		Boolean hasSrc = Boolean.FALSE;
 
		for (int i = 0; i < rowCount; i++) {
			if (!"".equals(model.getValue("srcbillnumber", i))) {
				hasSrc = Boolean.TRUE;
			}
			// 新增行按物料和仓库控制字段是否可用
			if ((boolean) model.getValue("isadd", i)) {
				DynamicObject materialInv = (DynamicObject) model.getValue("material", i);
				//默认不能编辑车间字段
				getView().setEnable(Boolean.FALSE, i, "producedept");
				if (materialInv != null) {
					DynamicObject material = materialInv.getDynamicObject("masterid");
					Boolean isuseauxpty = material.getBoolean("isuseauxpty");
					if (!isuseauxpty) {
						getView().setEnable(Boolean.FALSE, i, "auxpty");
					}
					Boolean enablelot = materialInv.getBoolean("enablelot");
					if (!enablelot) {
						getView().setEnable(Boolean.FALSE, i, "lotnumber");
					}
					Boolean enableshelflifemgr = materialInv.getBoolean("enableshelflifemgr");
					if (!enableshelflifemgr) {
						getView().setEnable(Boolean.FALSE, i, "producedate");
						getView().setEnable(Boolean.FALSE, i, "expirydate");
					}
				} else {
					// Without a material, all material-dependent cells stay disabled until one is
					// chosen.
					getView().setEnable(Boolean.FALSE, i, "auxpty");
					getView().setEnable(Boolean.FALSE, i, "lotnumber");
					getView().setEnable(Boolean.FALSE, i, "producedate");
					getView().setEnable(Boolean.FALSE, i, "expirydate");
				}

				DynamicObject warehouse = (DynamicObject) model.getValue("warehouse", i);
				if (warehouse != null) {
					Boolean isopenlocation = warehouse.getBoolean("isopenlocation");
					if (!isopenlocation) {
						getView().setEnable(Boolean.FALSE, i, "location");
					}
				} else {
					getView().setEnable(Boolean.FALSE, i, "location");
				}
			} else {
				// Rows not added through newentry lock material, product type, order number, track
				// number and configured code.
				setControlState(Boolean.FALSE, i);
			}
		}
		view.setEnable(!hasSrc, HEADER_PRODUCTIONORG);
 
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		FormOperate operate = (FormOperate) e.getSource();
		String operateKey = operate.getOperateKey();
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		// 分录控件
		EntryGrid entryGrid = this.getView().getControl("billentry");

		if ("copy".equals(operateKey)) {
			// Copying is refused when any row has a source bill number, as allowCopy reports.
			if (!this.allowCopy()) {
				view.showTipNotification(ResManager.loadKDString("关联单据生成的完工入库单不允许复制",
						"ManuFactureorderInWarehsBillEdit_11", "scmc-mm-mdc"));
				e.setCancel(true);
				return;
			}
		} else if ("deleterow".equals(operateKey)) {
			// deleterow needs a selected row, because afterDoOperation reads index 0 of the
			// selection.
			if (entryGrid.getSelectRows().length == 0) {
				view.showTipNotification(ResManager.loadKDString("请选中需要删除的分录。",
						"ManuFactureorderInWarehsBillEdit_16", "scmc-mm-mdc"));
				e.setCancel(true);
				return;
			}
		} else if ("newentry".equals(operateKey) && this.isNull(model.getValue(HEADER_PRODUCTIONORG))) {
			view.showTipNotification(ResManager.loadKDString("生产组织为空，不能新增行。",
					"ManuFactureorderInWarehsBillEdit_17", "scmc-mm-mdc"));
			e.setCancel(true);
			return;
		}
		
		// backflushout opens a new bill built from this bill's number and production org. The
		// operation itself is not cancelled.
		if ("backflushout".equals(operateKey)) {
			List<String> billnos = new ArrayList<>(1);
			billnos.add(getModel().getValue("billno").toString());
			BillShowParameter showParameter = ManuFactureTraceUtils.createAddNewBillShowParam(billnos,((DynamicObject) getModel().getValue(HEADER_PRODUCTIONORG)).getPkValue());
			this.getView().showForm(showParameter);
		}
		
	}

	private boolean isNull(Object obj) {
		// Strings count as null when blank after trimming; for example "  " is null. Any other
		// object counts as null only when it is null.
		if (obj instanceof String) {
			return obj == null || obj.toString().trim().length() == 0;
		}
		return obj == null;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// 生产组织过滤
		String fieldName = evt.getProperty().getName();
		
		// The production org lookup requires an inbound org. It then builds the allowed org id set
		// from the inbound org and its related org structure.
		if (HEADER_PRODUCTIONORG.equals(fieldName)) {
			// 判断是否为空
			if (this.isNull(this.getModel().getValue("org"))) {
				this.getView().showTipNotification(ResManager.loadKDString("请先录入入库组织!",
						"ManuFactureorderInWarehsBillEdit_9", "scmc-mm-mdc"));
				evt.setCancel(true);
				return;
			}

			// 入库组织ID
			DynamicObject obj = (DynamicObject) this.getModel().getValue("org");
			// Related orgs come from getFromOrgs. Org structure rows under them, in view 15 and in
			// the default view, give the candidate org ids.
			List<Long> idList = OrgUnitServiceHelper.getFromOrgs("05", (Long) obj.getPkValue(), "10");
			long bizID = 15L;
			ORM orm = ORM.create();
			QFilter filter = new QFilter("parent.id", "in", idList);
			QFilter filter2 = null;
			filter2 = new QFilter("view", "=", bizID);
			QFilter filter3 = new QFilter("view.isdefault", "=", "1");
			DynamicObjectCollection collection = orm.query("bos_org_structure", "id,org.id",
					new QFilter[] { filter, filter2, filter3 });
			HashSet<Long> set = new HashSet<>();
			// 判断当前入库组织是否为生产组织
			if (obj.getBoolean("fisproduce")) {
				//如果为生产组织则也是生产组织
				set.add((Long) obj.getPkValue());
			}
			// 在受托组织下找生产组织
			for (int i = 0; i < collection.size(); i++) {
				set.add((Long) collection.get(i).get("org.id"));
			}

			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			// The lookup is limited to ids in the set, so only the inbound org and orgs found
			// through the structure query can be picked.
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", set));
		}
		// 物料过滤-联副产品

		if ("material".equals(fieldName)) {
			ORM orm = ORM.create();
			// Limits material picks to masters whose bd_materialmftinfo record is flagged
			// isjointproduct, has status C and is enabled.
			QFilter filter = new QFilter("isjointproduct", "=", Boolean.TRUE);
			QFilter filter2 = new QFilter("status", "=", "C");
			QFilter filter3 = new QFilter("enable", "=", Boolean.TRUE);
			DynamicObjectCollection collection = orm.query("bd_materialmftinfo", "id,masterid",
					new QFilter[] { filter, filter2, filter3 });
			HashSet<Long> set = new HashSet<>();
			for (int i = 0; i < collection.size(); i++) {
				set.add((Long) collection.get(i).get("masterid"));
			}
			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("masterid", "in", set));
		}
		//生产部门过滤
		
		if (KEY_PRODUCEDEPT.equals(fieldName)) {
			DynamicObject org = (DynamicObject) this.getModel().getValue(HEADER_PRODUCTIONORG);
			// With no production org the id stays 0, and the base-data filter is built for org id
			// 0.
			Long orgId = 0L;
			if (org != null) {
				orgId = (Long) org.getPkValue();
			}
			QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workshopsetup", orgId);
			qFilter.and(new QFilter("status", "=", "C"));
			qFilter.and(new QFilter("enable", "=", "1"));
			// 动态过滤字段
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			DynamicObjectCollection col = QueryServiceHelper.query(ENTITYID_WORKSHOPSETUP, "workshoporg", new QFilter[] { qFilter });
			//查询到生产车间
			if (!col.isEmpty()){
				// 有维护车间行，取该生产组织的车间
				Set<Long> idSet = new HashSet<>(col.size());
				for (int i = 0; i < col.size(); i++) {
					DynamicObject obj =  col.get(i);
	                idSet.add(Long.valueOf(obj.getString("workshoporg")));
	            }
				// 添加过滤条件
				listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
			}else{
				//查询生产组织的受托关系
				List<Long> toOrg = OrgUnitServiceHelper.getAllToOrg("15", "01", orgId);
				if (!toOrg.isEmpty()) {
					// 添加过滤条件
					listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", toOrg));
				}
			}
			// Asks the list to include all sub-orgs and allows only one department to be picked.
			listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
			//生产部门 设置单选
			listShowParameter.setMultiSelect(false);
		}
	}

	private void setEntryRowData(int row) {
		IDataModel model = this.getModel();
		// isadd true makes setCellEnable treat the row as user-added, and it makes qty changes
		// copy baseqty into receivalqty. Both quantity fields start at 0.
		model.setValue("qualitystatus", "A", row);
		model.setValue("receivalqty", 0, row);//应收数量
		model.setValue("receivedqty", 0, row);//实收数量
		model.setValue("isadd", Boolean.TRUE, row);
	}
	
	private boolean allowCopy() {
		int count=this.getModel().getEntryRowCount("billentry");
		// Returns false at the first row with a non-empty source bill number. It returns true only
		// when every row has an empty one.
		for(int i=0;i<count;i++) {
			String srcBillNumber = (String) this.getModel().getValue("srcbillnumber",i);
			if(!srcBillNumber.isEmpty()){
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	// 按物料和仓库设置复制行的字段可用性
	private void setEnableByMaterialMDC(DynamicObject entry, int index, IFormView view) {
		DynamicObject stockMaterial = entry.getDynamicObject("material");
		if (stockMaterial == null) {
			return;
		}
		DynamicObject material = null;
		// A material whose entity is bd_material itself leaves material null, so the exception
		// below is thrown. Other material entities use their masterid.
		if (!"bd_material".equals(stockMaterial.getDataEntityType().getName())) {
			material = stockMaterial.getDynamicObject("masterid");
		}
		if (material == null) {
			throw new KDBizException(ResManager.loadKDString("元数据配置有误：物料策略需引用物料【启用辅助属性 /isuseauxpty】属性",
					"ManuFactureorderInWarehsBillEdit_12", "scmc-im-formplugin"));
		}
		boolean isUseAuxpty = material.getBoolean("isuseauxpty");
		// Unlike setCellEnable, this both enables and disables. For example, a master without
		// auxptyunit disables qtyunit2nd, and a warehouse with location management on enables
		// location.
		view.setEnable(isUseAuxpty, index, "auxpty");
		DynamicObject unit2nd = material.getDynamicObject("auxptyunit");
		view.setEnable(unit2nd != null, index, "qtyunit2nd");
		boolean enableLot = stockMaterial.getBoolean("enablelot");
		view.setEnable(enableLot, index, "lotnumber");
		DynamicObject warehouse = entry.getDynamicObject("warehouse");
		// A missing warehouse disables location, the same as one without location management.
		boolean isopenlocation = warehouse != null && warehouse.getBoolean("isopenlocation");
		view.setEnable(isopenlocation, index, "location");
		boolean isEnableShelfLife = stockMaterial.getBoolean("enableshelflifemgr");
		view.setEnable(isEnableShelfLife, index, "producedate");
		view.setEnable(isEnableShelfLife, index, "expirydate");
	}

	private void setControlState(Boolean flag, int index) {
		// Every listed field on the row gets the same enabled state. This plugin only passes
		// FALSE, to lock them.
		this.getView().setEnable(flag, index, new String[] { "material", ENTITYID_PRODUCTTYPE, KEY_MANUBILL,
				"tracknumber", "configuredcode" });
	}
	
}
