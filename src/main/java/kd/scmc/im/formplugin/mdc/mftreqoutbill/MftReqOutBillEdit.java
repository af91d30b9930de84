/*
 * Provides the edit-form behaviour for a manufacturing requisition issue bill whose entry rows can
 * be tied to a production order (pom_mftorder) and its component list (pom_mftstock).
 * beforeF7Select narrows lookups for warehouse, production org, unit and material, while clicks on
 * the workshop and manubill fields open filtered lists whose picks come back through
 * closedCallBack. Typed or picked order numbers and entry sequences are checked against the
 * order's status and its component list by setOrderInfo, which then copies the linked ids into the
 * row, and setIsRework recomputes the rework flag. Page-cache flags (isIgnoreChangeListener,
 * isIgnoreEntrySeqChange, isIgnoreChangeEntryIsAdd) are switched on around programmatic writes so
 * propertyChanged and afterAddRow skip them. The page cache also keeps the last list-picked text
 * for workshop, operation and work centre so that propertyChanged can undo free typing in those
 * fields.
 */
package kd.scmc.im.formplugin.mdc.mftreqoutbill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.UnitEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.common.mdc.helper.AccountOrgHelper;
import kd.scmc.im.common.mdc.utils.MeasureUnitUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * The same instance is registered in registerListener as the F7, hyperlink and click listener, so
 * beforeF7Select, hyperLinkClick and click below receive those events for the controls wired
 * there.
 */
public class MftReqOutBillEdit extends AbstractBillPlugIn implements BeforeF7SelectListener,
		HyperLinkClickListener, ClickListener {

	private static Log logger = LogFactory.getLog(MftReqOutBillEdit.class);

	public static final String KEY_QTY = "qty";
	public static final String KEY_BIZTYPR = "biztype";
	// 车间
	public static final String KEY_WORKSHOP = "workshop";
	/**
	 * Pairs with KEY_WORKSHOP: the text field shows the workshop org name and this field holds the
	 * primary key of the chosen workshop setup record, which is written only from closedCallBack
	 * and cleared by propertyChanged.
	 */
	public static final String KEY_WORKSHOPID = "workshopid";
	// 生产工单
	public static final String KEY_MANUBILL = "manubill";
	/**
	 * Holds the production order primary key; hyperLinkClick reads it to open the order, and every
	 * path that clears or fills the order number sets it together with the number.
	 */
	public static final String KEY_MANUBILLID = "manubillid";
	// 生产工单分录
	public static final String KEY_MANUENTRY = "manuentry";
	/**
	 * Holds the primary key of the order entry, while KEY_MANUENTRY holds that entry's sequence
	 * number, which propertyChanged reads as a string.
	 */
	public static final String KEY_MANUENTRYID = "manuentryid";
	// 工序
	public static final String KEY_OPERATION = "operation";
	public static final String KEY_OPERATIONID = "operationid";
	// 工作中心
	public static final String KEY_WORKCENTER = "workcenter";
	public static final String KEY_WORKCENTERID = "workcenterid";

	public static final String ENTITYID_WORKSHOPSETUP = "mpdm_workshopsetup";
	public static final String ENTITYID_MANUFACTUREBILL = "pom_mftorder";
	public static final String ENTITYID_WORKPROCEDURE = "mpdm_workprocedure";
	public static final String ENTITYID_WORKCENTRE = "mpdm_workcentre";
	public static final String KEY_WAREHOUSE = "warehouse";
	public static final String KEY_ORG = "org";
	public static final String KEY_BIZORG = "bizorg";
	public static final String KEY_ENTRY = "billentry";
	/**
	 * Name of the entry collection on the production order, used to build the field list loaded in
	 * closedCallBack.
	 */
	public static final String KEY_MANUFACTUREBILLENTRY = "treeentryentity";
	private static final String KEY_BOS_ORG = "bos_org";
	public String isinital = "false";

	@Override
	public void initialize() {
		super.initialize();
		getPageCache().get("isinital");
	}

	@Override
	public void registerListener(EventObject e) {
		// The workshop is a plain text field, so a click, not an F7, opens the workshop list;
		// beforeClick builds that list.
		TextEdit workshop = getView().getControl(KEY_WORKSHOP);
		workshop.addClickListener(this);
		UnitEdit unitEdit = getView().getControl("unit");
		unitEdit.addBeforeF7SelectListener(this);
		BasedataEdit orgEdit = getView().getControl("bizorg");
		orgEdit.addBeforeF7SelectListener(this);
		BasedataEdit materialEdit = getView().getControl("material");
		materialEdit.addBeforeF7SelectListener(this);
		// Hyperlink clicks on the bill entry grid go to hyperLinkClick, which reacts only to the
		// manubill column.
		EntryGrid entryGrid = getView().getControl("billentry");
		entryGrid.addHyperClickListener(this);
		entryGrid.addHyperClickListener(this);
		// Routes clicks on the manubill field to click(), which opens the production order list
		// through showBillList.
		addClickListeners(KEY_MANUBILL);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Each branch below either cancels the lookup with a tip when a prerequisite is missing or
		// adds a filter to the list that is about to open.
		String fieldKey = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		if(StringUtils.equals(KEY_WAREHOUSE, fieldKey)) {
			DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue(KEY_ORG);
			if(supplyOrg == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先录入库存组织","MftReqOutBillEdit_0","scmc-mm-mdc"));
				e.setCancel(true);
				return;
			}
			// Warehouses are limited to the ids WarehouseHelper returns for the stock org; the
			// cast assumes the org primary key is a Long.
			Long[] warehouseids = WarehouseHelper.getAllWarehouseIDs((Long) supplyOrg.getPkValue());
			QFilter qfilter = new QFilter("id", "in", warehouseids);
			showParameter.getListFilterParameter().getQFilters().add(qfilter);
		} else if(StringUtils.equals(KEY_BIZORG, fieldKey)) {
			DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue(KEY_ORG);
			if(supplyOrg == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先录入库存组织!","MftReqOutBillEdit_1","scmc-mm-mdc"));
				e.setCancel(true);
				return;
			}
			// Same org lookup afterBindData uses to default bizorg, so the production orgs offered
			// here match the one that can be defaulted.
			List<Long> idList = OrgUnitServiceHelper.getFromOrgs("05", (Long) supplyOrg.getPkValue(),
					"04", true);
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idList));
		} else if(StringUtils.equals("unit", fieldKey)){
			//获取选中分录
			EntryGrid entryGrid = getView().getControl(KEY_ENTRY);
			// The unit lookup uses the first selected grid row, not the row the F7 was opened
			// from, so with no selection it is cancelled.
			if(entryGrid.getSelectRows().length == 0) {
				getView().showMessage(ResManager.loadKDString("未选中分录。","MftReqOutBillEdit_2","scmc-mm-mdc"));
				e.setCancel(true);
				return;
			}
			int rowIndex = entryGrid.getSelectRows()[0];
			
			DynamicObject material = (DynamicObject) getModel().getValue("material",rowIndex);
			//未拿到物料直接取消操作
			if(null == material) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择物料。","MftReqOutBillEdit_4","scmc-mm-mdc"));
				e.setCancel(true);
				return;
			}
			// Each measure unit record is read through measureunitid to collect the unit ids
			// allowed for the material.
			DynamicObject[] measureUnits = MeasureUnitUtils.getMeasureUnit(material.getLong("id"));
			ArrayList<Long> idList = new ArrayList<>();
			if(measureUnits!=null && measureUnits.length>0) {
				for (int i = 0; i < measureUnits.length; i++) {
					idList.add(measureUnits[i].getDynamicObject("measureunitid").getLong("id"));
				}
			}
			// The ids are only appended to "id in" filters already on the list; if none is present
			// nothing is added here. Example: an existing filter id in [10] and material units
			// [20, 30] becomes id in [10, 20, 30]. The cast requires the filter value to be a
			// modifiable list of Long.
			if(CollectionUtils.isNotEmpty(idList)){
				List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
				List<QFilter> collect = qFilters.stream().filter(qf -> "in".equals(qf.getCP())
						&& "id".equals(qf.getProperty()))
						.collect(Collectors.toList());
				for (QFilter qf : collect) {
					((List<Long>) qf.getValue()).addAll(idList);
				}
			}

		}
		else if (StringUtils.equals("material", fieldKey)) {
			// Material filtering applies only on the im_mdc_mftfeedorder form; with no selected
			// row the lookup opens unfiltered rather than cancelled.
			String formId = this.getModel().getDataEntityType().getName();
			boolean isMftReqOut = "im_mdc_mftfeedorder".equals(formId);
			if(isMftReqOut){
				EntryGrid entryGrid = getView().getControl(KEY_ENTRY);
				if(entryGrid.getSelectRows().length == 0) {
					return;
				}
				int rowIndex = entryGrid.getSelectRows()[0];
				boolean isadd = (boolean)this.getModel().getValue("isadd", rowIndex);//投料工单上的逻辑
				//手工录入的物料，标记isadd，只过滤生产组织有的物料
				if (isadd){
					DynamicObject bizOrg = (DynamicObject) this.getModel().getValue("bizorg");
					if(null == bizOrg) {
						this.getView().showTipNotification(ResManager.loadKDString("请先选择生产组织。","MftReqOutBillEdit_5","scmc-mm-mdc"));
						e.setCancel(true);
						return;
					}
					// Limits materials to those that have manufacturing info for the production
					// org; rows without isadd keep the unfiltered list.
					QFilter mftmaterialFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo",Long.parseLong(bizOrg.getPkValue().toString()));
					ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
					listShowParameter.getListFilterParameter().getQFilters().add(mftmaterialFilter);
				}
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// afterCreateNewData sets this flag around its own writes so the whole handler returns
		// early for them.
		if("true".equals(this.getPageCache().get("isIgnoreChangeListener"))) {
			return;
		}
		// Only the first change in the change set is used, both for the new value here and for the
		// row index below.
		Object newValue = e.getChangeSet()[0].getNewValue();
		// The workshop text is kept equal to the name cached by the last list pick. Example:
		// cached "Assembly" and the user types "Paint", so the value is set back to "Assembly";
		// clearing the text nulls workshopid. With nothing cached, any edit nulls workshopid.
		if (KEY_WORKSHOP.equals(key)) {
			if ("".equals(newValue) || newValue == null) {
				this.getModel().setValue(KEY_WORKSHOPID, null);
			}
			if (this.getPageCache().get(KEY_WORKSHOP) == null) {
				this.getModel().setValue(KEY_WORKSHOPID, null);
			} else {
				String str = this.getPageCache().get(KEY_WORKSHOP);
				if (newValue != null && !"".equals(newValue) && !newValue.toString().equals(str)) {
					this.getModel().setValue(KEY_WORKSHOP, str);
				}
			}
		}
		
		//获取选中分录
		EntryGrid entryGrid = getView().getControl(KEY_ENTRY);
		// The entry-level branches below run only while a grid row is selected; with no selection,
		// order, operation, work centre and material changes are not processed.
		if(entryGrid.getSelectRows().length == 0) {
			return;
		}
		ChangeData cd = e.getChangeSet()[0];
		// The row comes from the change data, not from the grid selection, so the branches act on
		// the row that actually changed.
		int rowIndex = cd.getRowIndex();
		DynamicObject entryDyn = getModel().getEntryRowEntity(KEY_ENTRY, rowIndex);
		//若改变的是生产工单   若将生产工单置空 则要清除 生产工单ID、生产工单分录ID、源单编号、相对应组件清单信息
		if(KEY_MANUBILL.equals(key)) {
			String orderno = (String) this.getModel().getValue(KEY_MANUBILL,rowIndex);
			// A blank order number clears every linked field in the row, including the component
			// list fields filled by setOrderInfo and closedCallBack.
			if(StringUtils.isBlank(orderno)) {
				this.getModel().setValue(KEY_MANUBILL, null,rowIndex);
				this.getModel().setValue(KEY_MANUBILLID, null,rowIndex);
				this.getModel().setValue("manuentryid", null,rowIndex);
				this.getModel().setValue("srcbillnumber", null,rowIndex);
				this.getModel().setValue("mainbillnumber", null,rowIndex);
				this.getModel().setValue("mainbillid", null,rowIndex);
				this.getModel().setValue("mainbillentity", null,rowIndex);
				this.getModel().setValue(KEY_MANUENTRY, null,rowIndex);
			}else {
				String manuentry = (String) this.getModel().getValue(KEY_MANUENTRY,rowIndex);
				// A non-empty message from setOrderInfo means validation failed; the field is then
				// set back to its old value and no link fields are written.
				String setOrderInfo = setOrderInfo(rowIndex, orderno, manuentry);
				if(!StringUtils.isBlank(setOrderInfo)) {
					getView().showTipNotification(setOrderInfo);
					this.getModel().setValue(key, cd.getOldValue(), rowIndex);
				}else {
					// On success the row is reloaded via entryDyn, which refers to the same row,
					// so setIsRework sees the material and order entry id just written.
					setIsRework(entryDyn);
				}
			}
			getPageCache().put("isIgnoreChangeListener","false");
		}
		
		if(KEY_MANUENTRY.equals(key)) {
			// closedCallBack sets this flag while it writes the sequence chosen in the list, so
			// that write does not run setOrderInfo a second time.
			String isIgnoreEntrySeqChange = getPageCache().get("isIgnoreEntrySeqChange");
			if(!"true".equals(isIgnoreEntrySeqChange)) {
				String orderno = (String)this.getModel().getValue(KEY_MANUBILL,rowIndex);
				String manuentry = (String)this.getModel().getValue(KEY_MANUENTRY,rowIndex);
				// The order number and sequence are read together, so changing only the sequence
				// re-validates the same order against the new entry.
				String setOrderInfo = setOrderInfo(rowIndex, orderno, manuentry);
				if(!StringUtils.isBlank(setOrderInfo)) {
					getView().showTipNotification(setOrderInfo);
					this.getModel().setValue(key, cd.getOldValue(), rowIndex);
				}else {
					setIsRework(entryDyn);
				}
			}
			getPageCache().put("isIgnoreChangeListener","false");
		}
		
		// Same revert rule as the workshop, applied per row: the operation must equal the number
		// cached by the last list pick, and clearing it nulls operationid.
		if (KEY_OPERATION.equals(key)) {
			if ("".equals(newValue) || newValue == null) {
				this.getModel().setValue(KEY_OPERATIONID, null,rowIndex);
			}
			if (this.getPageCache().get(KEY_OPERATION) == null) {
				this.getModel().setValue(KEY_OPERATIONID, null,rowIndex);
			} else {
				String str = this.getPageCache().get(KEY_OPERATION);
				if (newValue != null && !"".equals(newValue) && !newValue.toString().equals(str)) {
					this.getModel().setValue(KEY_OPERATION, str,rowIndex);
				}
			}
		}

		// Same per-row revert rule for the work centre, using the name cached from the last list
		// pick.
		if (KEY_WORKCENTER.equals(key)) {
			if ("".equals(newValue) || newValue == null) {
				this.getModel().setValue(KEY_WORKCENTERID, null,rowIndex);
			}
			if (this.getPageCache().get(KEY_WORKCENTER) == null) {
				this.getModel().setValue(KEY_WORKCENTERID, null,rowIndex);
			} else {
				String str = this.getPageCache().get(KEY_WORKCENTER);
				if (newValue != null && !"".equals(newValue) && !newValue.toString().equals(str)) {
					this.getModel().setValue(KEY_WORKCENTER, str,rowIndex);
				}
			}
		}
		
		if("material".equals(key)) {
			// A new material can match or stop matching the order entry's material, so the rework
			// flag is recomputed.
			setIsRework(entryDyn);
		}
	}

	/**
	 * Validates an order number and optional entry sequence and, on success, fills the row's link
	 * fields; it returns an empty string on success or when orderno is blank, otherwise a
	 * localized message for the caller to show.
	 */
	private String setOrderInfo(int rowIndex, String orderno, String manuentryStr) {
		String result = "";
		if(StringUtils.isNotBlank(orderno)) {
			QFilter filter = new QFilter("billno", "=", orderno);
			String seqInfo = ResManager.loadKDString("分录","MftReqOutBillEdit_10","scmc-mm-mdc");
			if(StringUtils.isNotBlank(manuentryStr)) {
				// NumberUtils.toInt gives 0 for non-numeric text, so a non-numeric sequence
				// matches no entry and the "not meet" message is returned.
				int manuentry = NumberUtils.toInt(manuentryStr);
				filter.and(new QFilter("treeentryentity.seq", "=", manuentry));
				seqInfo = String.format(ResManager.loadKDString("第%1$s","MftReqOutBillEdit_13","scmc-mm-mdc"),manuentryStr);
			}
			// These conditions match those in showBillList, so a typed order number has to meet
			// the same criteria as one picked from the list.
			filter.and(new QFilter("billstatus", "=", "C"));
			filter.and(new QFilter("transactiontype.isoffreqallowed", "=", true));
			filter.and(new QFilter("treeentryentity.planstatus", "in", new Object[] { "C" }));
			filter.and(new QFilter("treeentryentity.bizstatus", "=", "A"));
			filter.and(new QFilter("treeentryentity.producttype", "=", "C"));
			
			DynamicObject bizOrg = (DynamicObject) getModel().getValue(KEY_BIZORG);
			QFilter orgFilter;
			// The order must belong to the bill's production org; the org filter is added whether
			// or not bizorg is set.
			if(bizOrg != null) {
				orgFilter = new QFilter("org", "=", bizOrg.getPkValue());
			} else {
				orgFilter = new QFilter("org", "=", 0L);
			}
			filter.and(orgFilter);
			DynamicObject orderBill = BusinessDataServiceHelper.loadSingleFromCache(ENTITYID_MANUFACTUREBILL,
					"billno,treeentryentity.seq,treeentryentity.id,treeentryentity.producttype,treeentryentity.tracknumber,treeentryentity.bdproject",
					filter.toArray());
			DynamicObject orderEntry = null;
			// The labelled block stops at the first match. With no sequence given the first entry
			// whose producttype is C is taken; with sequence "2" the entry whose seq is 2 is
			// taken.
			searchEntries: if (null != orderBill) {
					DynamicObjectCollection orderEntrys = orderBill.getDynamicObjectCollection("treeentryentity");
					for (DynamicObject temp : orderEntrys) {
						long seq = temp.getInt("seq");
						String producttype = temp.getString("producttype");
						// 未传入分录行号时取第一个主产品分录，否则取行号匹配的分录
						if ((StringUtils.isBlank(manuentryStr) && StringUtils.equals("C", producttype))
							|| (StringUtils.isNotBlank(manuentryStr) && Integer.parseInt(manuentryStr) == seq)) {
							orderEntry = temp;
							break searchEntries;
						}
					}
				}
			if (null != orderEntry) {
				long orderentryid = orderEntry.getLong("id");
				// The component list is found through its link to the chosen order entry id.
				QFilter qf = new QFilter("orderentryid.id", "=", orderentryid);
				DynamicObject stockObj = BusinessDataServiceHelper.loadSingle("pom_mftstock",
						"billno,billstatus,stockentry,stockentry.id", qf.toArray());
				if(stockObj != null) {
					// A component list that exists but is not in status C produces a message with
					// its bill number, and the row is left unchanged.
					if(!"C".equals(stockObj.getString("billstatus"))) {
						result = String.format(ResManager.loadKDString("组件清单%s未审核。","MftReqOutBillEdit_6","scmc-mm-mdc"),stockObj.getString("billno"));
					}else {
						// Writes the actual entry seq back to manuentry, so a row with only an
						// order number gets the sequence of the main-product entry found above.
						this.getModel().setValue(KEY_MANUBILL, orderBill.getString("billno"),rowIndex);
						this.getModel().setValue(KEY_MANUBILLID, orderBill.getPkValue(),rowIndex);
						this.getModel().setValue("manuentryid", orderEntry.getPkValue(),rowIndex);
						this.getModel().setValue("srcbillnumber", stockObj.getString("billno"),rowIndex);
						this.getModel().setValue("mainbillnumber", stockObj.getString("billno"),rowIndex);
						this.getModel().setValue("mainbillid", stockObj.getString("id"),rowIndex);
						this.getModel().setValue("mainbillentity", "pom_mftstock",rowIndex);
						this.getModel().setValue(KEY_MANUENTRY, orderEntry.get("seq"),rowIndex);
						//自带跟踪号
						this.getModel().setValue("tracknumber", orderEntry.get("tracknumber"),rowIndex);
						//自带项目
						this.getModel().setValue("project", orderEntry.get("bdproject"),rowIndex);
					}
				}else {
					// The order entry matched but has no component list, so the message names the
					// order and the entry seq.
					result = String.format(ResManager.loadKDString("生产工单%1$s第%2$s行无对应组件清单。","MftReqOutBillEdit_7","scmc-mm-mdc"),orderno,orderEntry.getInt("seq"));
				}
			} else {
				// No entry matched, either because the order failed a filter or because no entry
				// fits; seqInfo names the requested entry or a generic word when none was given.
				result = String.format(
						ResManager.loadKDString("生产工单[%1$s]%2$s行不满足[生产工单单据已审核，分录产品类型为主产品，计划状态已下达，业务状态正常，生产事务类型.允许组件清单外领料=是]或者无分录数据。","MftReqOutBillEdit_12","scmc-mm-mdc"),
						orderno, seqInfo);
			}
		}
		return result;
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control con = (Control) evt.getSource();
		String key = con.getKey();
		// Without a production org the workshop list cannot be scoped, so the click is cancelled
		// with a tip.
		if (key.equals(KEY_WORKSHOP)) {
			DynamicObject bizOrg = (DynamicObject) this.getModel().getValue(KEY_BIZORG);
			if(bizOrg == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先录入生产组织!","MftReqOutBillEdit_3","scmc-mm-mdc"));
				evt.setCancel(true);
				return;
			}
			List<QFilter> qfList = new ArrayList<>();
			QFilter auditFilter = new QFilter("status", "=", "C");
			QFilter enableFilter = new QFilter("enable", "=", "1");
			// Workshops created by the production org, or with control strategy "5", are offered;
			// status C and enable "1" are required as well.
			QFilter orgFilter = new QFilter("createorg", "=", bizOrg.get("id"))
					.or("ctrlstrategy", "=", "5");
			qfList.add(auditFilter);
			qfList.add(enableFilter);
			qfList.add(orgFilter);
			ListShowParameter showParameter = ShowFormHelper
					.createShowListForm(ENTITYID_WORKSHOPSETUP, false);
			// The action id KEY_WORKSHOP routes the chosen row back to the workshop branch of
			// closedCallBack.
			CloseCallBack closeCallBack = new CloseCallBack(this, KEY_WORKSHOP);
			showParameter.setCloseCallBack(closeCallBack);
			showParameter.getListFilterParameter().setQFilters(qfList);
			this.getView().showForm(showParameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Each branch is keyed by the action id given to the CloseCallBack that opened the list;
		// an empty selection leaves the form untouched.
		if (KEY_WORKSHOP.equals(closedCallBackEvent.getActionId())) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if (rows == null || rows.isEmpty()) {
				return;
			}
			Object pkValue = rows.get(0).getPrimaryKeyValue();
			DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(pkValue, ENTITYID_WORKSHOPSETUP);
			if (obj == null)
				return;
			// The name is cached before it is written, so propertyChanged finds the cached text
			// equal to the new value and does not revert it.
			this.getPageCache().put(KEY_WORKSHOP, obj.getString("workshoporg.name"));
			this.getModel().setValue(KEY_WORKSHOP, obj.getString("workshoporg.name"));
			this.getModel().setValue(KEY_WORKSHOPID, obj.getPkValue());
		}
		if (KEY_MANUBILL.equals(closedCallBackEvent.getActionId())) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if (rows == null || rows.isEmpty()) {
				return;
			}
			StringBuilder errMessage = new StringBuilder();
			EntryGrid entryGrid = getView().getControl(KEY_ENTRY);
			// Order data is written to the first selected grid row; without a selection the pick
			// is dropped.
			if(entryGrid.getSelectRows().length == 0) {
				return;
			}
			int rowIndex = entryGrid.getSelectRows()[0];
			Object pkValue = rows.get(0).getPrimaryKeyValue();
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkValue, ENTITYID_MANUFACTUREBILL,
					"id,billno,"+KEY_MANUFACTUREBILLENTRY+","+KEY_MANUFACTUREBILLENTRY+".seq,"+KEY_MANUFACTUREBILLENTRY+".material");
			if (obj == null) {
				return;
			}
			// 最终想要拿到的数据为 seq、源单编号、组件清单表头ID 等
			Object entryPkValue = rows.get(0).getEntryPrimaryKeyValue();
			int entrySeq = 0;
			for (int i = 0; i < obj.getDynamicObjectCollection("treeentryentity").size(); i++) {
				DynamicObject entry = obj.getDynamicObjectCollection("treeentryentity").get(i);
				if(entry.getPkValue().equals(entryPkValue)) {
					entrySeq = entry.getInt("seq");
					// The flag is raised before the sequence is written so propertyChanged skips
					// setOrderInfo; both branches below lower it again.
					getPageCache().put("isIgnoreEntrySeqChange","true");
			    	this.getModel().setValue(KEY_MANUENTRY, entrySeq,rowIndex);
				}
			}
			
			DynamicObject stockObj = null;
			// 获取关联的组件清单
			if(null != entryPkValue) {
				QFilter qf = new QFilter("orderentryid.id", "=", entryPkValue);
				stockObj = BusinessDataServiceHelper.loadSingle("pom_mftstock",
						"billno,billstatus,stockentry,stockentry.id", qf.toArray());
				if(stockObj != null) {
					String stockBillstatus = stockObj.getString("billstatus");
					if(!"C".equals(stockBillstatus)) {
						errMessage.append(String.format(ResManager.loadKDString("组件清单%s未审核。","MftReqOutBillEdit_6","scmc-mm-mdc"),stockObj.getString("billno")));
					}
				}else {
					errMessage.append(ResManager.loadKDString("工单行无相应组件清单。","MftReqOutBillEdit_9","scmc-mm-mdc"));
				}
			}
			// Link fields are written only when a component list was found and its status is C.
			if(StringUtils.isBlank(errMessage) && null != stockObj) {
				getPageCache().put("isIgnoreEntrySeqChange","false");
				this.getPageCache().put(KEY_MANUBILL, obj.getString("billno"));
				this.getModel().setValue(KEY_MANUBILL, obj.getString("billno"),rowIndex);
				this.getModel().setValue(KEY_MANUBILLID, obj.getPkValue(),rowIndex);
				this.getModel().setValue("manuentryid", entryPkValue,rowIndex);
				this.getModel().setValue(KEY_MANUENTRY, entrySeq,rowIndex);
				this.getModel().setValue("srcbillnumber", stockObj.getString("billno"),rowIndex);
				this.getModel().setValue("mainbillnumber", stockObj.getString("billno"),rowIndex);
				this.getModel().setValue("mainbillid", stockObj.getString("id"),rowIndex);
				this.getModel().setValue("mainbillentity", "pom_mftstock",rowIndex);
			}else {
				getPageCache().put("isIgnoreEntrySeqChange","false");
				getView().showTipNotification(errMessage.toString());
			}
		}
		if (KEY_OPERATION.equals(closedCallBackEvent.getActionId())) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if (rows == null || rows.isEmpty()) {
				return;
			}
			EntryGrid entryGrid = getView().getControl(KEY_ENTRY);
			if(entryGrid.getSelectRows().length == 0) {
				return;
			}
			int rowIndex = entryGrid.getSelectRows()[0];
			Object pkValue = rows.get(0).getPrimaryKeyValue();
			DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(pkValue, ENTITYID_WORKPROCEDURE);
			if (obj == null)
				return;
			this.getPageCache().put(KEY_OPERATION, obj.getString("number"));
			// Same pattern as the workshop: the operation number is cached first so
			// propertyChanged keeps it, then written with its id to the selected row.
			this.getModel().setValue(KEY_OPERATION, obj.getString("number"),rowIndex);
			this.getModel().setValue(KEY_OPERATIONID, obj.getPkValue(),rowIndex);
		}
		if (KEY_WORKCENTER.equals(closedCallBackEvent.getActionId())) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if (rows == null || rows.isEmpty()) {
				return;
			}
			EntryGrid entryGrid = getView().getControl(KEY_ENTRY);
			if(entryGrid.getSelectRows().length == 0) {
				return;
			}
			int rowIndex = entryGrid.getSelectRows()[0];
			Object pkValue = rows.get(0).getPrimaryKeyValue();
			DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(pkValue, ENTITYID_WORKCENTRE);
			if (obj == null)
				return;
			this.getPageCache().put(KEY_WORKCENTER, obj.getString("name"));
			// Work centre name is cached before the write for the same reason, and the id goes
			// into workcenterid of the selected row.
			this.getModel().setValue(KEY_WORKCENTER, obj.getString("name"),rowIndex);
			this.getModel().setValue(KEY_WORKCENTERID, obj.getPkValue(),rowIndex);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The flag makes propertyChanged ignore the supply owner write below.
		this.getPageCache().put("isIgnoreChangeListener","true");
		setSupplyOwner();
		this.getPageCache().put("isIgnoreChangeListener","false");
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		this.getPageCache().put("isIgnoreChangeListener","true");
		getPageCache().put("isIgnoreChangeListener","false");
		String formId = this.getModel().getDataEntityType().getName();
		boolean isMftReqOut = "im_mdc_mftfeedorder".equals(formId);
		IFormView view = getView();
		// Only the im_mdc_mftfeedorder form gets the add-row button enabled and a defaulted
		// production org.
		if (isMftReqOut){
			view.setEnable(true, new String[]{"addrow"});
			DynamicObject bizorg = (DynamicObject)getModel().getValue("bizorg");
			if (null == bizorg){
				DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue(KEY_ORG);
				if (supplyOrg != null){
					//取出此库存组织对应的所有生产组织
					List<Long> idList = OrgUnitServiceHelper.getFromOrgs("05", (Long) supplyOrg.getPkValue(),
							"04", true);
					if (null != idList && idList.size()>0){
						Long supplyOrgId = supplyOrg.getLong("id");
						//库存组织本身是生产组织则取它，否则取第一个
						if(idList.contains(supplyOrgId)){
							getModel().setValue("bizorg", supplyOrgId);
						}else{
							getModel().setValue("bizorg", idList.get(0));
						}
					}else{
						//无对应生产组织则取第一个生产组织
						List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewNumber("04", false);
						if (orgIds.size() > 0){
							getModel().setValue("bizorg", orgIds.get(0));
						}
					}
				}
			}
		}
		String[] fields = new String[] {"material"};
		//暂存状态下分录物料可编辑
		if (isMftReqOut && "A".equals(getModel().getValue("billstatus"))){
			DynamicObjectCollection billentrys = this.getModel().getEntryEntity("billentry");
			for (DynamicObject billentry : billentrys) {
				// The grid index is derived as seq minus 1, which assumes entry sequences run 1,
				// 2, 3 with no gaps.
				int index = billentry.getInt("seq") - 1;
				for(String field : fields){
					view.setEnable(true, index, new String[]{field});
				}
			}
		}
	}

	/**
	 * Fills supplyowner from the stock org's account org only when an org is set and the owner is
	 * still empty, so an existing owner is kept.
	 */
	private void setSupplyOwner() {
		DynamicObject org = (DynamicObject) this.getModel().getValue(KEY_ORG);
		DynamicObject supplyowner = (DynamicObject) this.getModel().getValue("supplyowner");
		if(!isNull(org) && isNull(supplyowner)) {
			supplyowner = AccountOrgHelper.getAccountByOrg(org.getLong("id"), "05");
			this.getModel().setValue("supplyowner", supplyowner);
		}
	}
	
	/**
	 * Strings that are empty or whitespace count as null; any other object counts as null only
	 * when it is null.
	 */
	private boolean isNull(Object obj) {
		if(obj instanceof String) {
			return (obj == null || obj.toString().trim().length() == 0);
		}else {
			return (obj == null);
		}
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// Records in the page cache that data was loaded for this form.
		getPageCache().put("isinital", Boolean.TRUE.toString());
	}

	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate source = (FormOperate) e.getSource();
		String operateKey = source.getOperateKey();
		// Sets the ismanual option variable on the unaudit operation before it runs.
		if ("unaudit".equals(operateKey)) {
			source.getOption().setVariableValue("ismanual", "true");
		}
		if("copyentryrow".equals(operateKey)) {
			// Stops afterAddRow from marking copied rows as manually added; afterDoOperation
			// clears the flag.
			getPageCache().put("isIgnoreChangeEntryIsAdd","true");
		}
		if("batchfillorderinfo".equals(operateKey)) {
			//获取选中分录
			EntryGrid entryGrid = getView().getControl(KEY_ENTRY);
			// Batch fill copies from one source row, so exactly one selected row is required;
			// afterDoOperation reads that row's index.
			if(entryGrid.getSelectRows().length != 1) {
				getView().showTipNotification(ResManager.loadKDString("请先选择一行分录。","MftReqOutBillEdit_14","scmc-mm-mdc"));
				e.setCancel(true);
			}
		}
	}
	
	@Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if("newentry".equals(e.getOperateKey())){
        	EntryGrid entryGrid = getView().getControl(KEY_ENTRY);
			if(entryGrid.getSelectRows().length == 0) {
				return;
			}
			int rowIndex = entryGrid.getSelectRows()[0];
        	// A row created by the newentry operation is marked as manually added, which enables
        	// the material filter in beforeF7Select.
        	getModel().setValue("isadd", "1",rowIndex);
        }
		if("audit".equals(e.getOperateKey())||"unaudit".equals(e.getOperateKey())||"unsubmit".equals(e.getOperateKey())){
			// Reloads the bill after a status change so the form shows the new state.
			getView().invokeOperation("refresh");
		};
        String formId = this.getModel().getDataEntityType().getName();
		boolean isMftReqOut = "im_mdc_mftfeedorder".equals(formId);
		IFormView view = getView();
		String[] fields = new String[] {"material"};
		// Re-enables the material column after each operation while the bill is in status A, as in
		// afterBindData.
		if(isMftReqOut && "A".equals(getModel().getValue("billstatus"))){
			DynamicObjectCollection billentrys = this.getModel().getEntryEntity("billentry");
			for (DynamicObject billentry : billentrys) {
				int index = billentry.getInt("seq") - 1;
				for(String field : fields){
					view.setEnable(true, index, new String[]{field});
				}
			}
		}
		if("copyentryrow".equals(e.getOperateKey())) {
			getPageCache().put("isIgnoreChangeEntryIsAdd","false");
		}
		// Copies the selected row's order link fields into every row whose order number is blank;
		// rows that already have an order keep it. Example: row 1 linked to order A, rows 2 and 3
		// blank, row 1 selected, so rows 2 and 3 get A's fields.
		if("batchfillorderinfo".equals(e.getOperateKey())) {
			EntryGrid entryGrid = getView().getControl(KEY_ENTRY);
			int index = entryGrid.getSelectRows()[0];
			DynamicObject orderEntryDym = getModel().getEntryRowEntity(KEY_ENTRY, index);
			if(null != orderEntryDym) {
				DynamicObjectCollection billEntrys = this.getModel().getEntryEntity(KEY_ENTRY);
				for (DynamicObject billEntry : billEntrys) {
					String orderBillNo = billEntry.getString(MftReqOutBillEdit.KEY_MANUBILL);
					if(StringUtils.isBlank(orderBillNo)) {
							int entryIndex = billEntry.getInt("seq") - 1;
							this.getModel().setValue(KEY_MANUBILL, orderEntryDym.get(KEY_MANUBILL),entryIndex);
							this.getModel().setValue(KEY_MANUBILLID, orderEntryDym.get(KEY_MANUBILLID),entryIndex);
							this.getModel().setValue("manuentryid", orderEntryDym.get("manuentryid"),entryIndex);
							this.getModel().setValue("srcbillnumber", orderEntryDym.get("srcbillnumber"),entryIndex);
							this.getModel().setValue("mainbillnumber", orderEntryDym.get("mainbillnumber"),entryIndex);
							this.getModel().setValue("mainbillid", orderEntryDym.get("mainbillid"),entryIndex);
							this.getModel().setValue("mainbillentity", orderEntryDym.get("mainbillentity"),entryIndex);
							this.getModel().setValue(KEY_MANUENTRY, orderEntryDym.get(KEY_MANUENTRY),entryIndex);
							this.getModel().setValue("tracknumber", orderEntryDym.get("tracknumber"),entryIndex);
							this.getModel().setValue("project", orderEntryDym.get("project"),entryIndex);
					}
				}
			}
		}
    }

	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		// Opens the linked production order in view mode in a new main tab; nothing happens if the
		// row has no order id.
		if (StringUtils.equals(KEY_MANUBILL, event.getFieldName())){
			Object manubillid = getModel().getValue(KEY_MANUBILLID, event.getRowIndex());
			if (manubillid != null){
				BillShowParameter showParameter = new BillShowParameter();
				showParameter.setFormId("pom_mftorder");
				showParameter.setPkId(manubillid);
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setStatus(OperationStatus.VIEW);
				this.getView().showForm(showParameter);
			}
		}
    }

	@Override
    public void click(EventObject evt) {
		Control sourceField = (Control) evt.getSource();
		// Only the manubill field was registered with addClickListeners, so this is the only click
		// handled.
		if ( StringUtils.equals(sourceField.getKey(), KEY_MANUBILL) ){
			showBillList( sourceField.getKey() );
		}
    }
	
	private void showBillList(String sourcekey) {
		String entityNumber = "pom_mftorder";
		// The key becomes the close-callback action id, so without one the list is not shown.
		if ( StringUtils.isEmpty(sourcekey) ){
			return;
		}
		List<QFilter> qFilters = new ArrayList<>();
			// Offers orders in status C whose transaction type allows issues outside the component
			// list, with entries of plan status C, business status A and product type C.
			qFilters.add(new QFilter("billstatus", "=", "C"));
			qFilters.add(new QFilter("transactiontype.isoffreqallowed", "=", true));
			qFilters.add(new QFilter("treeentryentity.planstatus", "in", new Object[] { "C" }));
			qFilters.add(new QFilter("treeentryentity.bizstatus", "=", "A"));
			qFilters.add(new QFilter("treeentryentity.producttype", "=", "C"));

			DynamicObject bizOrg = (DynamicObject) getModel().getValue(KEY_BIZORG);
			QFilter orgFilter;
			if(bizOrg != null) {
				orgFilter = new QFilter("org", "=", bizOrg.getPkValue());
			} else {
				orgFilter = new QFilter("org", "=", 0L);
			}

			qFilters.add(orgFilter);

			DynamicObject bizdept = (DynamicObject) getModel().getValue("bizdept");
			if( null != bizdept ){
				// The department set holds both 0 and the bill's department id, so entries are
				// matched on either value of producedept.
				Set<Long> bizdeptIds = new HashSet<Long>(16);
				bizdeptIds.add(0L);
				bizdeptIds.add(bizdept.getLong("id"));
				QFilter bizdeptFilter =  new QFilter("treeentryentity.producedept", "in", bizdeptIds);

				qFilters.add(bizdeptFilter);
			}

		ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityNumber, false);		


		showParameter.getListFilterParameter().setQFilters(qFilters);
		// The action id is the source key (manubill), which sends the chosen row to the manubill
		// branch of closedCallBack.
		CloseCallBack closeCallBack = new CloseCallBack(this, sourcekey);
		showParameter.setCloseCallBack( closeCallBack );
		this.getView().showForm(showParameter);
    }
	
	
	/**
	 * Sets isrework to true only when both the material master id and the order entry id are
	 * non-zero and the order has that entry with that material. Example: master 100 and entry 200
	 * run an exists query on entry id 200 with material master 100. Any other case writes false,
	 * so clearing either field resets the flag.
	 */
	private void setIsRework(DynamicObject billEntry) {
		if(null != billEntry) {
			boolean existsFlag = false;
			DynamicObject invMaterial = billEntry.getDynamicObject("material");
			if(null != invMaterial) {
				DynamicObject master = invMaterial.getDynamicObject("masterid");
				// The master object is read without a null check, so the material must carry
				// masterid.
				long masterid = master.getLong("id");
				long orderEntryId = billEntry.getLong("manuentryid");
				if(masterid!=0 && orderEntryId!=0) {
					QFilter qFilter = new QFilter("treeentryentity.material.masterid","=",masterid);
					qFilter.and("treeentryentity.id","=",orderEntryId);
					existsFlag = QueryServiceHelper.exists(ENTITYID_MANUFACTUREBILL, qFilter.toArray());
				}
			}
			// The grid index is seq minus 1, which relies on contiguous sequences starting at 1.
			getModel().setValue("isrework", existsFlag, billEntry.getInt("seq")-1);
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		// Rows added by copyentryrow keep their original isadd value because beforeDoOperation
		// raised this flag.
		if("true".equals(getPageCache().get("isIgnoreChangeEntryIsAdd"))) {
			return;
		}
		if (KEY_ENTRY.equals(entryName)) {
			RowDataEntity[] rows = e.getRowDataEntities();
			for (RowDataEntity row : rows) {
				int rowIndex = row.getRowIndex();
				DynamicObject entry = this.getModel().getEntryEntity(KEY_ENTRY)
						.get(rowIndex);
				DynamicObjectCollection linkColl = entry.getDynamicObjectCollection("billentry_lk");
				// Only rows with no link records (billentry_lk) are marked as manually added; rows
				// that carry a link keep isadd unchanged.
				if(linkColl == null || linkColl.size() == 0) {
					getModel().setValue("isadd", "1",rowIndex);
				}
			}
			return;
		}
	}
}
