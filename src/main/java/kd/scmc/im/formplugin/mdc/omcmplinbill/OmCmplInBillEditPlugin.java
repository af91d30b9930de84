/*
 * Drives the editing form of an inbound bill that has a header (supplier, business org,
 * currencies, tax flag) and a "billentry" grid of priced rows. F7 selection hooks narrow or cancel
 * lookups based on values already on the bill. propertyChanged sends each field edit to a handler
 * that fills dependent fields (supplier to row suppliers, business org to department and
 * settlement org, currencies to exchange rate) or rejects bad prices and discounts by restoring
 * the old value. It then runs the tax algorithm, unless changeExchangeRate has stored a false
 * "calByChange" flag on the form's show parameter. Lifecycle hooks fill defaults on create, copy,
 * row add and WebApi import, lock fields on pushed bills, and open a backflush form.
 */
package kd.scmc.im.formplugin.mdc.omcmplinbill;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.consts.BizTypeConsts;
import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.algorithm.TaxAlgorithmForForm;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.ErrorCodeHelper;
import kd.scmc.im.business.helper.SetValueForBotpWBHelper;
import kd.scmc.im.business.helper.SupplierHelper;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.consts.Constants;
import kd.scmc.im.enums.DiscountTypeEnum;
import kd.scmc.im.enums.InvalidEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.formplugin.ImBillEditPlugin;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.F7Utils;
import kd.scmc.im.utils.FormUtils;

import org.apache.commons.lang3.StringUtils;

public class OmCmplInBillEditPlugin extends ImBillEditPlugin implements BeforeF7SelectListener, RowClickEventListener {
	/**
	 * Tax calculator for this form, created on first use by getAlgorithm and then reused for the
	 * life of this plugin instance.
	 */
	private TaxAlgorithmForForm algo = null;

	// 税算法实例
	protected TaxAlgorithmForForm getAlgorithm() {
		// Lazy creation binds the calculator to the view that exists at first use, so it is only
		// built once the view is available.
		if (null == algo) {
			algo = new TaxAlgorithmForForm(this.getView());
		}
		return algo;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers F7 hooks for these fields. Only some of them have a case in beforeF7Select
		// here; the settlement org, the keepers and "outowner" fall to the default branch and get
		// only what the superclass does.
		FormUtils.addF7Listener(this, new String[] { "providersupplier", "receivesupplier", "invoicesupplier",
				"providerlinkman", "bizoperatorgroup", "bizoperator", "bizdept", "entrysettleorg", "owner", "outowner",
				"keeper", "outkeeper", "supplier", "taxrateid"});
		addItemClickListeners(new String[] { "advcontoolbarap" });
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// The superclass runs first, so its filters are already on the list parameter before the
		// cases below add to or replace them.
		super.beforeF7Select(e);
		String key = e.getProperty().getName();

		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		IDataModel bill = this.getModel();
		DynamicObject bizOrg = (DynamicObject) bill.getValue("bizorg");
		// The current "billentry" row is read once for every case, but only the provider linkman
		// case uses it to find the row's provider supplier.
		int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
		switch (key) {
		case "supplier":
			supplierSelect(e);
			break;
		case "providersupplier":
		case "invoicesupplier":
		case "receivesupplier":
			supplierInfoSelect(e);
			break;
		case "providerlinkman":
			providerLinkmanSelect(e, rowIndex, showParameter);
			break;
		case "bizoperatorgroup":
			bizOperatorGroupSelect(e, bizOrg, showParameter);
			break;
		case "bizoperator":
			bizOperatorSelect(e, bizOrg, showParameter);
			break;
		case "bizdept":
			bizDeptSelect(e, bizOrg, showParameter);
			break;
		case "owner":
			ownerSelect(e);
			break;
		case "taxrateid":
			taxrateSelect(e, showParameter);
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// Only the "backflushout" operation is handled here, and only after the superclass has run
		// its own checks; the operation itself is not cancelled.
		if ("backflushout".equals(operateKey)) {
			beforeDoBackFlushOut();
		}
	}

	/**
	 * 执行倒冲出库
	 */
	private void beforeDoBackFlushOut() {
		List<String> billNos = new ArrayList<>(16);
		// The list holds just this bill's number. The opened form receives it as "bfBillnosList".
		billNos.add(this.getModel().getValue("billno").toString());
		// The production org comes from the first row's "entryreqorg"; if that value is not a
		// DynamicObject, no form is opened and nothing is shown.
		Object entryReqOrg = this.getModel().getValue("entryreqorg", 0);
		if (entryReqOrg instanceof DynamicObject) {
			DynamicObject entryReqOrgDyObj = (DynamicObject) entryReqOrg;
			Object orgPkValue = entryReqOrgDyObj.getPkValue();
			BillShowParameter showParameter = createAddNewBillShowParam(billNos, orgPkValue);
			/* 打开倒冲出库子页面 */
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * 打开倒冲出库子页面
	 * 
	 * @param billnos
	 * @param pkID
	 * @return
	 */
	private BillShowParameter createAddNewBillShowParam(List<String> billnos, Object pkID) {
		BillShowParameter showParameter = new BillShowParameter();
		// The target form gets the bill numbers and org through two custom parameters that it
		// reads by these exact keys. Renaming either key breaks the link.
		showParameter.setFormId("im_mdc_ombackflushform");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.EDIT);
		showParameter.setCustomParam("bfBillnosList", billnos);
		showParameter.setCustomParam("productionOrg", pkID);
		return showParameter;
	}

	/**
	 * 供应商
	 *
	 * @param event
	 */
	private void supplierSelect(BeforeF7SelectEvent event) {
		// The header supplier lookup gets only the VMI restriction; with any other business type
		// it is left unfiltered by this plugin.
		addVMISelect(event);
	}

	/**
	 * 业务类型选择VMI业务类型时，供应商过滤出启用VMI的选项
	 * 
	 * @param event
	 */
	private void addVMISelect(BeforeF7SelectEvent event) {

		DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
		if (bizType != null) {
			Object bizTypeId = bizType.getPkValue();
			// The filter applies only when the bill's business type id equals one of the two VMI
			// business type constants. An empty business type adds no filter.
			if (bizTypeId.equals(BizTypeConsts.BIZTYPE_PURIN_VMI)
					|| bizTypeId.equals(BizTypeConsts.BIZTYPE_PURINRETURN_VMI)) {
				QFilter q = new QFilter("enablevmi", "=", "1");
				F7Utils.addF7Filter(event, q);
			}
		}
	}

	/**
	 * 供应商相关信息
	 * 
	 * @param event
	 */
	private void supplierInfoSelect(BeforeF7SelectEvent event) {
		DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplier");
		// Invoice, receiving and provider suppliers depend on the header supplier, so their lookup
		// is cancelled with a tip until a supplier is chosen.
		if (supplier == null) {
			this.getView().showTipNotification(
					CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_SUPPLIER()));
			event.setCancel(true);
		}
	}

	/**
	 * 供方联系人
	 * 
	 * @param event
	 * @param rowIndex
	 * @param showParameter
	 */
	private void providerLinkmanSelect(BeforeF7SelectEvent event, int rowIndex, ListShowParameter showParameter) {
		DynamicObject providerSupplier = (DynamicObject) this.getModel().getValue("providersupplier", rowIndex);
		// Without a provider supplier on the current row there is nothing to filter linkmen by, so
		// the lookup is cancelled. Otherwise the list shows only that supplier's linkmen that are
		// not invalid.
		if (providerSupplier == null) {
			this.getView().showTipNotification(CommonUtils
					.getCodeErrorMessage(new InvBillErrorCode().getSELECT_PROVIDERSUPPLIER()));
			event.setCancel(true);
		} else {
			// 联系人过滤
			showParameter.getListFilterParameter()
					.setQFilters(Collections.singletonList(new QFilter("supplierid", "=", providerSupplier.getPkValue())
							.and("invalid", "=", false)));
		}
	}

	/**
	 * 业务组选择
	 * 
	 * @param event
	 * @param bizOrg
	 * @param showParameter
	 */
	private void bizOperatorGroupSelect(BeforeF7SelectEvent event, DynamicObject bizOrg,
			ListShowParameter showParameter) {
		// 业务组
		if (bizOrg == null) {
			// A missing business org cancels the lookup. The message uses the org field's own
			// display label, so it follows any renaming of the field.
			String displayName = getBizOrgDisplayName();
	        this.getView().showErrorNotification(String.format(ResManager.loadKDString("请选择%1$s", "OmCmplInBillEditPlugin_10", "scmc-mm-mdc"), displayName));
			event.setCancel(true);
			return;
		}

		/**
		 * 如果业务员选择了，那么就根据业务员的体系，过滤相应体系的业务组， 当前没有选择业务员的情况下，不显示业务组
		 */
		DynamicObject bizoperator = (DynamicObject) this.getModel().getValue("bizoperator");
		if (bizoperator == null) {
			// With no operator chosen, the group list is limited to id = 0, so it is meant to show
			// nothing until an operator is set.
			showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", 0));
		} else {
			// The operator is reloaded from cache so that its "operatorid" reference is fully
			// available before it is read.
			bizoperator = BusinessDataServiceHelper.loadSingleFromCache(bizoperator.getPkValue(), "bd_operator");
			// 查询同一体系
			QFilter qFilter01 = new QFilter("operatorid", "=", bizoperator.getDynamicObject("operatorid").getPkValue());
			Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operator",
					new QFilter[] { qFilter01 });
			// If the cache query returns nothing, no filter is set and the list keeps whatever
			// filter it already had.
			if (map.size() != 0) {
				ArrayList<DynamicObject> list = new ArrayList<DynamicObject>(map.values());
				ArrayList<Long> groupList = new ArrayList<Long>();
				for (int i = 0; i < list.size(); i++) {
					groupList.add(list.get(i).getLong("operatorgrpid"));
				}
				showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", groupList));
			}
		}
	}

	/**
	 * 业务员选择
	 * 
	 * @param event
	 * @param bizOrg
	 * @param showParameter
	 */
	private void bizOperatorSelect(BeforeF7SelectEvent event, DynamicObject bizOrg, ListShowParameter showParameter) {
		// 业务员
		if (bizOrg == null) {
			String displayName = getBizOrgDisplayName();
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("请选择%1$s", "OmCmplInBillEditPlugin_10", "scmc-mm-mdc"), displayName));
			event.setCancel(true);
			return;
		} else {
			/**
			 * 按业务组织下可用的业务组过滤业务员
			 */
			BasedataEdit control = (BasedataEdit) this.getControl("bizoperatorgroup");
			// The operator group field's own core filter is reused, so offered operators belong to
			// groups the group field itself would allow.
			BasedataProp property = (BasedataProp) control.getProperty();
			FilterBuilder buildCoreFilter = property.buildCoreFilter(this.getModel());
			QFilter filterGridFilter = buildCoreFilter.getQFilter();
			// 有多组织的属性起作用
			long bizOrgId = Long.parseLong(bizOrg.getPkValue().toString());
			QFilter operatorGroupIdFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", bizOrgId);
			QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
			Map<Object, DynamicObject> currentBizOrgBizOperatorGroup = BusinessDataServiceHelper.loadFromCache(
					"bd_operatorgroup", "id", new QFilter[] { filterGridFilter, operatorGroupIdFilter, enableFilter });
			// 根据业务组过滤出业务员
			if (currentBizOrgBizOperatorGroup != null && !currentBizOrgBizOperatorGroup.isEmpty()) {
				Set<Object> keySet = new HashSet<>(currentBizOrgBizOperatorGroup.keySet());
				QFilter qFilter = new QFilter("operatorgrpid", "in", new ArrayList<>(keySet));
				QFilter qFilter1 = new QFilter("invalid", "=", InvalidEnum.NO.getValue());
				showParameter.getListFilterParameter().setQFilters(Arrays.asList(new QFilter[] { qFilter, qFilter1 }));
			} else if (currentBizOrgBizOperatorGroup == null || currentBizOrgBizOperatorGroup.isEmpty()) {
				// When no group qualifies, the filter is replaced by an "operatorgrpid in"
				// condition whose value list is null, instead of a list of ids.
				showParameter.getListFilterParameter().setFilter(new QFilter("operatorgrpid", "in", null));
			}
		}
	}

	/**
	 * 业务部门
	 * 
	 * @param event
	 * @param bizOrg
	 * @param showParameter
	 */
	private void bizDeptSelect(BeforeF7SelectEvent event, DynamicObject bizOrg, ListShowParameter showParameter) {
	}

	/**
	 * 货主
	 * 
	 * @param event
	 */
	private void ownerSelect(BeforeF7SelectEvent event) {
		// 过滤货主带入
		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		QFilter f = null;
		// The owner type is read from the current row. An empty type returns before any filter is
		// touched.
		int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
		String type = (String) this.getModel().getValue("ownertype", rowIndex);
		if (StringUtils.isEmpty(type)) {
			return;
		}

		// Only a supplier-type owner gets the VMI supplier restriction; org and customer owner
		// types add nothing here.
		switch (type) {
		case "bd_supplier":
			addVMISelect(event);
			break;
		case "bos_org":
		case "bd_customer":
		default:
			break;
		}
		showParameter.getListFilterParameter().setFilter(f);
	}

	/**
	 * 税率
	 *
	 * @param e
	 * @param showParameter
	 */
	protected void taxrateSelect(BeforeF7SelectEvent e, ListShowParameter showParameter) {
		IDataModel dataModel = this.getModel();
		Object bizTime = dataModel.getValue("biztime");
		// A tax rate's validity is judged against the business date, so without a date the lookup
		// is cancelled with a tip.
		if (bizTime == null) {
			this.getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_BIZTIME()));
			e.setCancel(true);
			return;
		}
		// 带入单据日期有效的税率
		QFilter f = new QFilter("activedate", "<=", bizTime);
		// Keeps rates already active on the business date whose expiry is on or after it or is
		// empty. Example: a rate that expired the day before the business date is hidden; one with
		// no expiry date stays.
		QFilter fExpdate = new QFilter("expdate", ">=", bizTime);
		fExpdate.or(new QFilter("expdate", "is null", null));
        f.and(fExpdate);
		showParameter.getListFilterParameter().setFilter(f);

	}

	/**
	 * 处理页面所有的值改变事件
	 *
	 * @see kd.bos.entity.datamodel.events.PropertyChangedListener#propertyChanged(kd.bos.entity.datamodel.events.PropertyChangedArgs)
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// A thread-local flag set to false turns off all change handling, including the
		// superclass's; a null flag means no one set it, and processing goes on.
		Boolean triggerChangeEventLocal = DataChangeHelper.triggerChangeEventLocal.get();
		if (null != triggerChangeEventLocal && false == triggerChangeEventLocal) {
			return;
		}
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		// Bill number edits need no follow-up, so they return before the inventory status lookups
		// below.
		if (propName.equals("billno")) {
			return;
		}
		ChangeData[] valueSet = e.getChangeSet();
		// 分项质量原因对应的库存状态
		Map<String, DynamicObject> number_objMap = new HashMap<String, DynamicObject>(2);
		/*
		 * 若分项质量原因的编码为A或者B，则库存状态为“合格品” 若分项质量原因的编码为D，则库存状态为“待检品”
		 */
		// 合格品
		number_objMap.put("110", BusinessDataServiceHelper.loadSingleFromCache("bd_invstatus", "id",
				new QFilter[] { new QFilter("number", "=", "110") }));
		// 待检品
		number_objMap.put("113", BusinessDataServiceHelper.loadSingleFromCache("bd_invstatus", "id",
				new QFilter[] { new QFilter("number", "=", "113") }));
		// Each change entry is handled on its own: dispatch by the property name, then, if
		// allowed, one tax recalculation over the whole event. A multi-row change therefore
		// recalculates once per entry.
		for (int i = 0; i < valueSet.length; i++) {
			Object newValue = valueSet[i].getNewValue();
			Object oldValue = valueSet[i].getOldValue();
			int rowIndex = valueSet[i].getRowIndex();

			// 分项质量原因变化时带出库存状态
			if ("qualitystatus".equals(propName)) {
				ChangeData changedata = valueSet[i];
				if (changedata.getNewValue() != null) {
					switch (changedata.getNewValue().toString()) {
					case "A":
					case "B":
						this.getModel().setValue("invstatus", number_objMap.get("110"), changedata.getRowIndex());
						break;
					case "D":
						this.getModel().setValue("invstatus", number_objMap.get("113"), changedata.getRowIndex());
						break;
					default:
						break;
					}
				}

			}
			// The currency, exchange rate table and rate date all rerun the same rate lookup. The
			// settlement currency reaches it through changeSettleCurrency.
			if ("currency".equals(propName)) {
				changeExchangeRate();
			} else if ("settlecurrency".equals(propName)) {
				changeSettleCurrency();
			} else if ("exratetable".equals(propName)) {
				changeExchangeRate();
			} else if ("exratedate".equals(propName)) {
				changeExchangeRate();
			} else if ("supplier".equals(propName)) {
				changeSupplier(newValue);
			} else if ("providersupplier".equals(propName)) {
				changeProviderSupplier((DynamicObject) newValue, rowIndex);
			} else if ("istax".equals(propName)) {
				changeIsTax(newValue);
			} else if ("ispresent".equals(propName)) {
				changeIsPresent(newValue, rowIndex);
			} else if ("priceandtax".equals(propName)) {
				changePriceAndTax(rowIndex, newValue, oldValue);
			} else if ("actualprice".equals(propName)) {

				// 实际单价 = 单价减去折扣额
				// 折扣类型 空白-》单位折扣
				changeActualPrice(rowIndex, newValue, oldValue);
			} else if ("actualtaxprice".equals(propName)) {
				changeActualTaxPrice(oldValue, newValue, rowIndex);
			} else if ("discounttype".equals(propName) || "discountrate".equals(propName)) {
				changeDiscountType(propName, oldValue, newValue, rowIndex);// 处理折扣类型、折扣率的改变
			} else if ("discountamount".equals(propName)) {
				changeDiscountAmount(propName, oldValue, (BigDecimal) newValue, rowIndex);
			} else if ("taxamount".equals(propName)) {
				changeTaxMount(propName, oldValue, newValue, rowIndex);
			} else if ("taxrateid".equals(propName)) {
				changeTaxRateID((DynamicObject) newValue, rowIndex);
			} else if ("exchangerate".equals(propName)) {
				changeExChangeRate(propName, oldValue, newValue);
			} else if ("bizoperator".equals(propName)) {
				changeBizOperator((DynamicObject) newValue);
			} else if ("bizoperatorgroup".equals(propName)) {
				changeBizOperatorGroup((DynamicObject) newValue);
			} else if ("bizorg".equals(propName)) {
				// A business org change first fills the department and clears the operator and
				// group, then resets the settlement org on every row from the new org's company.
				changeBizOrg(newValue);
				change4BizOrg((DynamicObject) newValue);
			} else if ("entryreqorg".equals(propName)) {
				changeEntryReqOrg((DynamicObject) newValue, rowIndex);
			} else if ("biztime".equals(propName)) {
				changeBizTime(this.getModel());
			} else if ("qty".equals(propName) || "unit".equals(propName)) {
				IDataModel model = this.getModel();
				SetValueForBotpWBHelper.purInSetValueByQtyChange(model, rowIndex);
			}

			// Defaults to recalculating. changeExchangeRate is the only shown code that stores
			// "calByChange", so a false value from a failed rate lookup stays in effect until a
			// later lookup succeeds and stores true.
			boolean calByChange = true;
			Object calByChangeObj = this.getView().getFormShowParameter().getCustomParam("calByChange");
			if (calByChangeObj != null) {
				calByChange = (boolean) calByChangeObj;
			}

			// Because the currency branches above run before this check in the same pass, a rate
			// lookup that fails for a currency edit already skips this recalculation.
			if (calByChange) {
				// 按变化的字段重新计算价税
				getAlgorithm().calByChange(e);
			}
		}
	}

	private void changeBizTime(IDataModel model) {
		// Only rows with a tax rate are checked; a bill with no rows returns at once.
		int rowCount = model.getEntryRowCount("billentry");
		Date bizTime = (Date) model.getValue("biztime");
		if (rowCount > 0) {
			DynamicObjectCollection dynamicObjects = model.getEntryEntity("billentry");
			for (int i = 0; i < dynamicObjects.size(); i++) {
				DynamicObject dynamicObject = dynamicObjects.get(i);
				// 税率不在单据日期有效期内时清空
				DynamicObject taxrate = dynamicObject.getDynamicObject("taxrateid");
				if (taxrate != null) {
					Date activedate = taxrate.getDate("activedate");
					Date expdate = taxrate.getDate("expdate");
					// Clears when there is no business date, when the date is before the rate's
					// active date, or when it is after a non-empty expiry date. Example: an expiry
					// date earlier than the business date clears the row's rate.
					boolean needClear = bizTime == null || bizTime.before(activedate)
							|| (expdate != null && bizTime.after(expdate));
					if (needClear) {
						setValue("taxrateid", null, i, false);
						// changeTaxRateID is called directly so the numeric tax rate becomes 0
						// along with the cleared rate reference.
						changeTaxRateID(null, i);
					}
				}
			}
		}
	}

	/**
	 * 供应商变更后，收票方、收货方、供方都变更为供应商上的默认值（默认值空则取供应商）
	 * 
	 * @param newValue
	 */
	private void changeSupplier(Object newValue) {
		DynamicObject supplier = (DynamicObject) newValue;

		Object supplierId = null;
		DynamicObject invoiceSupplier = null;
		DynamicObject receivingSupplier = null;
		DynamicObject deliverSupplier = null;
		DynamicObject settlementCy = null;
		DynamicObject settlementType = null;
		DynamicObject payCond = null;

		IDataModel bill = this.getModel();
		int size = bill.getEntryEntity("billentry").size();
		// Clearing the supplier clears the payment condition, the settlement type and the three
		// row supplier fields. Owner, keeper and settlement currency are left as they are.
		if (supplier == null) {
			bill.setValue("paycondition", null);
			bill.setValue("settletype", null);
			for (int rowIndex = 0; rowIndex < size; rowIndex++) {
				bill.setValue("invoicesupplier", null, rowIndex);
				bill.setValue("receivesupplier", null, rowIndex);
				bill.setValue("providersupplier", null, rowIndex);
			}
			return;
		}

		// Each default comes from the supplier record and may be empty; each empty default falls
		// back differently below.
		invoiceSupplier = supplier.getDynamicObject("invoicesupplierid");
		receivingSupplier = supplier.getDynamicObject("receivingsupplierid");
		deliverSupplier = supplier.getDynamicObject("deliversupplierid");
		settlementCy = supplier.getDynamicObject("settlementcyid");
		settlementType = supplier.getDynamicObject("settlementtypeid");
		payCond = supplier.getDynamicObject("paycond");
		supplierId = supplier.getPkValue();

		// 支付条件
		bill.setValue("paycondition", payCond == null ? null : payCond.getPkValue());
		// 结算方式
		bill.setValue("settletype", settlementType == null ? null : settlementType.getPkValue());
		// The settlement currency follows the supplier's own currency. If the supplier has none,
		// it copies the bill's base currency, and it becomes null if that is empty too.
		if (settlementCy != null) {
			// 结算币种
			bill.setValue("settlecurrency", settlementCy.getPkValue());
		} else {
			DynamicObject currency = (DynamicObject) bill.getValue("currency");
			bill.setValue("settlecurrency", currency == null ? null : currency.getPkValue());
		}

		// Every row gets the supplier's defaults, with the supplier itself standing in for any
		// missing one. Example: a supplier with no invoice default makes each row's invoice
		// supplier that supplier. Owner and keeper fields change only on rows whose type is
		// "bd_supplier".
		for (int rowIndex = 0; rowIndex < size; rowIndex++) {
			// 收票方
			bill.setValue("invoicesupplier", invoiceSupplier == null ? supplier.getPkValue() : invoiceSupplier.getPkValue(), rowIndex);
			// 收货方
			bill.setValue("receivesupplier", receivingSupplier == null ? supplier.getPkValue() : receivingSupplier.getPkValue(), rowIndex);
			// 供方
			bill.setValue("providersupplier", deliverSupplier == null ? supplier.getPkValue() : deliverSupplier.getPkValue(), rowIndex);
			// 货主类型为供应商时，默认值为供应商
            String type = (String) bill.getValue("ownertype", rowIndex);
            if ("bd_supplier".equals(type)) {
                bill.setValue("owner", supplierId, rowIndex);
            }
            // 货主类型为供应商时，默认值为供应商
			String outOwnerType = (String) bill.getValue("outownertype", rowIndex);
            if ("bd_supplier".equals(outOwnerType)) {
                bill.setValue("outowner", supplierId, rowIndex);
            }
            // 保管者
            String keeperType = (String) bill.getValue("keepertype", rowIndex);
            if ("bd_supplier".equals(keeperType)) {
                bill.setValue("keeper", supplierId, rowIndex);
            }
            // 保管者
            String outKeeperType = (String) bill.getValue("outkeepertype", rowIndex);
            if ("bd_supplier".equals(outKeeperType)) {
                bill.setValue("outkeeper", supplierId, rowIndex);
            }


		}
	}

	/**
	 * 供方改变
	 * 
	 * @param providerSupplier
	 * @param rowIndex
	 */
	private void changeProviderSupplier(DynamicObject providerSupplier, int rowIndex) {
		IDataModel bill = this.getModel();
		Object providerAddress = null;
		DynamicObjectCollection linkmans = null;

		// A null provider supplier leaves both address and linkman null, so both row fields are
		// cleared below.
		if (providerSupplier != null) {
			providerAddress = SupplierHelper.getValidDefaultMultilingualAddress(providerSupplier);
			linkmans = providerSupplier.getDynamicObjectCollection("entry_linkman");
		}
		Long supplierLinkmanId = null;
		if (linkmans != null) {
			// 供应商联系人取默认联系人
			for (DynamicObject linkman : linkmans) {
				boolean isDefault = linkman.getBoolean("isdefault_linkman");
				boolean isInvalid = linkman.getBoolean("invalid");
				// 取默认联系人
				if (isDefault == true && isInvalid == false) {
					supplierLinkmanId = Long.valueOf(String.valueOf(linkman.getPkValue()));
				}
			}
		}

		// With no valid default, the first linkman that is not invalid is used. Example: [A
		// invalid, B valid] gives B. If all are invalid, the linkman is cleared.
		if (supplierLinkmanId == null && linkmans != null && linkmans.size() > 0) {
			// 供应商联系人取第一个非失效人员
			for (DynamicObject linkman : linkmans) {
				boolean isInvalid = linkman.getBoolean("invalid");
				if (isInvalid) {
					continue;
				}
				supplierLinkmanId = (Long) linkman.getPkValue();
				break;
			}
		}

		bill.setValue("provideraddress", providerAddress, rowIndex);
		bill.setValue("providerlinkman", supplierLinkmanId, rowIndex);
	}
	
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        // Only new grid rows are filled. The three row suppliers default to the header supplier's
        // settings, with the supplier itself as fallback, and stay null when there is no header
        // supplier.
        if ("billentry".equals(entryName)) {
            // get and set the default supplier information 设置默认的供方信息
            DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplier");
            DynamicObject invoiceSupplier = null;
            DynamicObject receivingSupplier = null;
            DynamicObject deliverSupplier = null;
            if (supplier != null) {
                invoiceSupplier = supplier.getDynamicObject("invoicesupplierid");
                receivingSupplier = supplier.getDynamicObject("receivingsupplierid");
                deliverSupplier = supplier.getDynamicObject("deliversupplierid");
            }
            // The tax flag is read once and used for every added row, first to set which price
            // fields are editable, then to fill that row's defaults.
            boolean isTax = (boolean) this.getModel().getValue("istax");
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                // init the tax field

                initPriceField(isTax, rowIndex);

                // init the new row

                initNewEntry(rowIndex, invoiceSupplier == null ? supplier : invoiceSupplier, receivingSupplier == null ? supplier : receivingSupplier,
                        deliverSupplier == null ? supplier : deliverSupplier);
            }
        }
    }

	private void changeTaxRateID(DynamicObject taxRateID, int rowIndex) {
		// Clearing the tax rate reference sets the numeric rate to 0; otherwise the rate record's
		// "taxrate" value is copied to the row.
		if (taxRateID == null) {
			this.getModel().setValue("taxrate", 0, rowIndex);
			return;
		}

		IDataModel model = this.getModel();
		// 取税率资料上的税率
		model.setValue("taxrate", taxRateID.get("taxrate"), rowIndex);

	}

	private void changeExChangeRate(String propName, Object oldValue, Object newValue) {

	}

	/**
	 * 处理折扣类型、折扣率的改变
	 *
	 * @param rowIndex
	 */
	private void changeDiscountType(String fieldName, Object oldValue, Object newValue, int rowIndex) {
		IFormView view = this.getView();
		IDataModel model = this.getModel();

		// Rate mode keeps 4 decimal places. Unit-amount mode replaces this with the settlement
		// currency's price precision when a settlement currency is set.
		int discountRateScale = 4; // 折扣率显示小数点位数
		String discountType = (String) model.getValue("discounttype", rowIndex); // 折扣类型
		BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", rowIndex); // 折扣率
		if (discountRate == null) {
			discountRate = BigDecimal.ZERO;
		}
		// Rate mode: the rate is rounded half-up to 4 places and written back before the range
		// check. Example: 12.34567 becomes 12.3457. A value above 100 restores the field that
		// triggered the change (type or rate) to its old value.
		if (discountRate != null && DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
			discountRate = discountRate.setScale(discountRateScale, BigDecimal.ROUND_HALF_UP);
			model.setValue("discountrate", discountRate, rowIndex);

			if (discountRate.compareTo(BigDecimalConstants.ONEHUNDRED) > 0) {
				model.setValue(fieldName, oldValue, rowIndex);
                this.getView().showErrorNotification(ResManager.loadKDString("折扣方式为折扣率时，单位折扣（率）不能大于100%", "OmCmplInBillEditPlugin_1", "scmc-mm-mdc"));
				return;
			}

			view.setEnable(Boolean.TRUE, rowIndex, new String[] { "discountrate" });
			view.setEnable(Boolean.TRUE, rowIndex, new String[] { "discountamount" });
		} else if (discountRate != null && DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
			DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
			if (settleCurrency != null) {
				discountRateScale = getPrecision("settlecurrency", "priceprecision");
			}
			discountRate = discountRate.setScale(discountRateScale, BigDecimal.ROUND_HALF_UP);
			boolean isTax = (boolean) model.getValue("istax");
			if (isTax) {
				// 处理含税
				BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
				if (discountRate.compareTo(priceAndTax) > 0) {
					model.setValue(fieldName, oldValue, rowIndex);
                    this.getView().showErrorNotification(ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣（率）不能大于含税单价", "OmCmplInBillEditPlugin_2", "scmc-mm-mdc"));
					return;
				}
			} else {
				// 处理不含税
				BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
				if (discountRate.compareTo(price) > 0) {
					model.setValue(fieldName, oldValue, rowIndex);
                    this.getView().showErrorNotification(ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣（率）不能大于单价", "OmCmplInBillEditPlugin_3", "scmc-mm-mdc"));
					return;
				}
			}

			model.setValue("discountrate", discountRate, rowIndex);

			view.setEnable(Boolean.TRUE, rowIndex, new String[] { "discountrate" });
			view.setEnable(Boolean.TRUE, rowIndex, new String[] { "discountamount" });
		} else {
			// Any other discount type, including none, clears both the rate and the amount and
			// locks both fields.
			model.setValue("discountrate", null, rowIndex);
			view.setEnable(Boolean.FALSE, rowIndex, new String[] { "discountrate" });

			model.setValue("discountamount", null, rowIndex);
			view.setEnable(Boolean.FALSE, rowIndex, new String[] { "discountamount" });
		}
	}

	/**
	 * 控制价格以及税相关的字段是否可用
	 *
	 * @param newValue
	 */
	private void changeIsTax(Object newValue) {
		// Non-Boolean values are ignored. The precision is taken once from the settlement
		// currency, then every row has its editable fields reset and its unit discount checked
		// against the price the new mode uses.
		if (newValue instanceof Boolean) {
			boolean isTax = (Boolean) newValue;
			IDataModel model = this.getModel();
			int discountRateScale = 4; // 折扣率显示小数点位数
			DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
			if (settleCurrency != null) {
				discountRateScale = getPrecision("settlecurrency", "priceprecision");
			}
			int entryRowCount = this.getModel().getEntryRowCount("billentry");
			for (int i = 0; i < entryRowCount; i++) {
				initPriceField(isTax, i);
				verifyDiscountRate(isTax, model, discountRateScale, i);
			}
		}
	}

	/**
	 * 折扣方式为单位折扣额时，单位折扣不能大于单价。 处理 点 是否含税按钮时 回填字段的校验
	 *
	 * @param isTax
	 * @param model
	 * @param discountRateScale
	 * @param i
	 */
	private void verifyDiscountRate(boolean isTax, IDataModel model, int discountRateScale, int i) {
		String discountType = (String) model.getValue("discounttype", i);
		// Only unit-amount rows are checked. When the rounded discount exceeds the price used by
		// the chosen mode, "istax" is set back to the other mode and an error shown. Example:
		// tax-inclusive, price with tax 8, discount 10 sets "istax" false. The return ends only
		// this row; changeIsTax still checks later rows.
		if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
			BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", i);
			if (discountRate == null) {
				discountRate = BigDecimal.ZERO;
			}
			discountRate = discountRate.setScale(discountRateScale, BigDecimal.ROUND_HALF_UP);
			if (isTax) {
				// 处理含税
				BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", i);
				if (discountRate.compareTo(priceAndTax) > 0) {
					model.setValue("istax", false, i);
                    this.getView().showErrorNotification(ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣（率）不能大于含税单价", "OmCmplInBillEditPlugin_2", "scmc-mm-mdc"));
					return;
				}
			} else {
				// 处理不含税
				BigDecimal price = (BigDecimal) model.getValue("price", i);
				if (discountRate.compareTo(price) > 0) {
					model.setValue("istax", true, i);
                    this.getView().showErrorNotification(ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣（率）不能大于单价", "OmCmplInBillEditPlugin_3", "scmc-mm-mdc"));
					return;
				}
			}
		}
	}

	/**
	 * 初始化含税相关的显示
	 *
	 * @param isTax
	 */
	private void initPriceField(boolean isTax, int rowIndex) {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		// Gift rows lock the tax rate and discount type. A discount type of none locks the rate
		// and amount fields.
		boolean isPresent = (Boolean) model.getValue("ispresent", rowIndex);
		view.setEnable(!isPresent, rowIndex, new String[] { "taxrateid" });
		view.setEnable(!isPresent, rowIndex, new String[] { "discounttype" });

		boolean isDiscount = DiscountTypeEnum.NULL.getValue().equals(model.getValue("discounttype", rowIndex));
		view.setEnable(!isDiscount, rowIndex, new String[] { "discountrate" });
		view.setEnable(!isDiscount, rowIndex, new String[] { "discountamount" });

		// Exclusive price fields are editable only on non-gift rows of a tax-exclusive bill, and
		// inclusive fields only on non-gift rows of a tax-inclusive bill. Example: a
		// tax-inclusive, non-gift row allows "priceandtax" but not "price".
		boolean isEnable = !isPresent && !isTax;
		view.setEnable(isEnable, rowIndex, new String[] { "price" });
		view.setEnable(isEnable, rowIndex, new String[] { "actualprice" });
		view.setEnable(isEnable, rowIndex, new String[] { "amount" });

		isEnable = !isPresent && isTax;
		view.setEnable(isEnable, rowIndex, new String[] { "priceandtax" });
		view.setEnable(isEnable, rowIndex, new String[] { "actualtaxprice" });
		view.setEnable(isEnable, rowIndex, new String[] { "amountandtax" });
		view.setEnable(isEnable, rowIndex, new String[] { "taxamount" });
	}

	/**
	 * 是否赠品
	 *
	 * @param newValue
	 * @param rowIndex
	 */
	private void changeIsPresent(Object newValue, int rowIndex) {
		IDataModel model = this.getModel();
		boolean isPresent = (boolean) newValue;
		boolean isTax = (boolean) model.getValue("istax");
		// Editable fields are set before the values change. Marking a gift zeroes prices and tax
		// and resets the discount; unmarking re-enables fields but restores no earlier values.
		initPriceField(isTax, rowIndex);
		if (isPresent) {
			model.setValue("price", Constants.ZERO, rowIndex);
			model.setValue("priceandtax", Constants.ZERO, rowIndex);
			model.setValue("actualprice", Constants.ZERO, rowIndex);
			model.setValue("actualtaxprice", Constants.ZERO, rowIndex);
			model.setValue("taxrate", Constants.ZERO, rowIndex);
			model.setValue("taxrateid", null, rowIndex);
			// 实际单价 = 不含税单价 - 单据行折扣
			model.setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
			model.setValue("discountrate", Constants.ZERO, rowIndex);
		}
	}

	/**
	 * Uses the business org field's current display label for "please select" messages, so the
	 * text matches the form.
	 */
	private String getBizOrgDisplayName() {
		BasedataEdit bizOrgEdit = (BasedataEdit) this.getControl("bizorg");
		IDataEntityProperty orgProp = bizOrgEdit.getProperty();
		LocaleString displayName = orgProp.getDisplayName();
		return displayName.toString();
	}

	/**
	 * 业务组织改变时带出业务部门，并清空业务组、业务员
	 * 
	 * @param newValue
	 */
	private void changeBizOrg(Object newValue) {
		DynamicObject bizOrg = (DynamicObject) newValue;
		// A null business org is ignored here, so department, operator and group keep their
		// values; change4BizOrg still clears the row settlement orgs.
		if (bizOrg != null) {
			Long bizOrgId = (Long) bizOrg.getPkValue();
			changeBizDept(bizOrgId);
			// 业务组、业务员
			this.getModel().setValue("bizoperator", null);
			this.getModel().setValue("bizoperatorgroup", null);
		}
	}

	private void changeBizDept(Long orgId) {
		// The first admin org related to the business org becomes the department. If none exists,
		// the org itself is used only when the org-unit to administrative mapping of this org
		// contains the org itself; otherwise the department is cleared.
		List<Long> deptIds = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(orgId), true);
		if (deptIds != null && deptIds.size() > 0) {
			this.getModel().setValue("bizdept", deptIds.get(0));
		} else {
			deptIds = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
					OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), orgId, true);
			if (deptIds != null && deptIds.size() > 0 && deptIds.contains(orgId)) {
				// orgId是行政组织的业务部门
				this.getModel().setValue("bizdept", orgId);
			} else {
				this.getModel().setValue("bizdept", null);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		// After audit, any "backflushInfo" text the operation left in its options is shown as a
		// tip. An empty value shows nothing.
		if ("audit".equals(e.getOperateKey())) {
			FormOperate formOperate = (FormOperate) e.getSource();
			String backflushInfo = formOperate.getOption().getVariableValue("backflushInfo", "");
			if (StringUtils.isNotEmpty(backflushInfo)) {
				this.getView().showTipNotification(backflushInfo);
			}
		}
	}

	/**
	 * 业务组变化
	 */
	private void changeBizOperatorGroup(DynamicObject bizGrp) {
		// Clearing the group clears the operator. Choosing a group leaves the current operator
		// untouched.
		if (bizGrp == null) {
			getModel().setValue("bizoperator", null);
		}
	}

	/**
	 * 业务员变化
	 * 
	 * @param bizOperator
	 */
	private void changeBizOperator(DynamicObject bizOperator) {
		if (bizOperator != null) {
			// 赋值业务组、业务部门
			bizOperator = BusinessDataServiceHelper.loadSingleFromCache(bizOperator.getPkValue(), "bd_operator");
			// update mode <begin>
			getModel().beginInit();
			getModel().setValue("bizoperatorgroup", bizOperator.get("operatorgrpid"));
			getModel().endInit();
			this.getView().updateView("bizoperatorgroup");
			// update mode <end>
			// 查询业务员的业务部门
			DynamicObject bizOrg = (DynamicObject) getModel().getValue("bizorg");
			if (bizOrg == null) {
				return;
			}
			// 业务部门 此单据字段为业务组织映射至行政组织带入值
			List<Long> deptids = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
					OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), (Long) bizOrg.getPkValue(), true);
			if (deptids != null && deptids.size() > 0) {
				// 取业务员所属部门
				List<Long> userdeptIds = UserServiceHelper
						.getUserDepartment((Long) bizOperator.getDynamicObject("operatorid").getPkValue(), false);
				if (userdeptIds != null && userdeptIds.size() > 0) {
					for (Long deptId : userdeptIds) {
						if (deptids.contains(deptId)) {
							// update mode <begin>
							getModel().beginInit();
							getModel().setValue("bizdept", deptId);
							getModel().endInit();
							this.getView().updateView("bizdept");
							break;
							// update mode <end>
						}
					}
				}
			} else {
				// 取业务员所属部门
				List<Long> userdeptIds = UserServiceHelper
						.getUserDepartment((Long) bizOperator.getDynamicObject("operatorid").getPkValue(), false);
				// When the business org maps to no admin orgs, the person's first department is
				// used without further checks.
				if (userdeptIds != null && userdeptIds.size() > 0) {
					// update mode <begin>
					getModel().beginInit();
					getModel().setValue("bizdept", userdeptIds.get(0));
					getModel().endInit();
					this.getView().updateView("bizdept");
					// update mode <end>
				}
			}

		} else {
			// update mode <begin>
			getModel().beginInit();
			// A cleared operator clears both the group and the department in init mode.
			getModel().setValue("bizoperatorgroup", null);
			getModel().setValue("bizdept", null);
			getModel().endInit();
			this.getView().updateView("bizoperatorgroup");
			this.getView().updateView("bizdept");
			// update mode <end>
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		DynamicObject bizOrg = (DynamicObject) this.getModel().getValue("bizorg");
		// Base currency and rate table come from the bill's main org, and the rate date starts
		// equal to the business date.
		if (org != null) {
			initCurrencyAndExrateTable((Long) org.getPkValue());
		}

		// 初始化汇率日期
		Date bizDate = (Date) this.getModel().getValue("biztime");
		this.getModel().setValue("exratedate", bizDate);
		// 初始化结算组织
		if (bizOrg != null) {
			// The company of the business org becomes the settlement org of every row already on
			// the new bill; it may be null if no company is found.
			Object settleOrgId = getCompanyByOrg((Long) bizOrg.getPkValue());
			int entryRowCount = this.getModel().getEntryRowCount("billentry");
			for (int i = 0; i < entryRowCount; i++) {
				initSettleOrgDefaultValue(settleOrgId, i);
			}
		}

		// 初始化结算方式
		initSettleType();
	}

    /**
     * 分录数据绑定下行时触发
     * @param evt
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent evt) {
        super.entryGridBindData(evt);
        IDataModel dataModel = this.getView().getModel();
        // The source entity is read from the first row only. A bill drawn from "mal_returnreq"
        // cannot add rows. This runs on every grid bind.
        Object srcBillEntity = dataModel.getValue("srcbillentity", 0);
        // 来源单据实体为 mal_returnreq 时，禁用行新增按钮
        if ("mal_returnreq".equals(srcBillEntity)) {
            this.getView().setEnable(false, new String[] {"addrow"});
        }
    }

	/**
	 * 初始化结算方式，单据新增时，结算方式不带入
	 */
	private void initSettleType() {
		// The settlement type is cleared on new bills, overriding any default filled earlier.
		getModel().setValue("settletype", null);
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject) model.getValue("org");
		if (org != null) {
			// A copied bill gets its base currency, rate table, rate date and rate again, so it
			// uses values current for its own org and date instead of the source's.
			initCurrencyAndExrateTable((Long) org.getPkValue()); // 设置本位币、汇率表 默认值
		}
		Date bizDate = (Date) this.getModel().getValue("biztime");
		model.setValue("exratedate", bizDate);

		// 设置汇率 默认值
		changeExchangeRate();

		SetValueForBotpWBHelper.purInAfterCopyData(model);
		// Prices are recalculated as if the exchange rate changed, so amounts follow the newly
		// looked-up rate.
		getAlgorithm().calByChange("exchangerate");

	}

	@Override
	protected void setHeadEnable() {
		super.setHeadEnable();
		IFormView view = this.getView();
		DynamicObject bill = getBill();
		DynamicObject currency = bill.getDynamicObject("currency"); // 本位币
		DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency"); // 结算币种
		// The rate stays editable unless both currencies are set and are the same. Example: base
		// and settlement currency both the same currency lock the field, matching the fixed rate
		// of 1 set in changeExchangeRate.
		boolean isEnable = currency == null || settleCurrency == null
				|| !(currency.getPkValue().equals(settleCurrency.getPkValue()));
		view.setEnable(isEnable, new String[] { "exchangerate" });
	}

	@Override
	protected void setEnable4IsDraw(boolean isDraw) {
		super.setEnable4IsDraw(isDraw);
		IFormView view = this.getView();
		// Bills pushed from a source lock the header fields that came from it; otherwise only the
		// supplier is unlocked, and other header fields keep what the superclass set.
		if (isDraw) {
			view.setEnable(Boolean.FALSE,
					new String[] { "billtype", "settlecurrency", "bizorg", "supplier", "exchangerate", "exratetable", "transactepath"});
		} else {
			// 供应商可编辑
			view.setEnable(Boolean.TRUE, new String[] { "supplier" });
		}
	}

	/**
	 * 该方法可处理初始分录的控制以及新增分录时的控制
	 *
	 * @param entry
	 */
	@Override
	protected void setBillEntryEnable(RowDataEntity entry) {
		super.setBillEntryEnable(entry);
		DynamicObject bill = getBill();
		IFormView view = this.getView();

		int index = entry.getRowIndex();

		boolean isTax = bill.getBoolean("istax");
		// Row editability follows the same tax and gift rules as initPriceField, and a discount
		// type of none locks both discount fields again.
		initPriceField(isTax, index);

		String discountType = (String) this.getModel().getValue("discounttype", index); // 折扣类型
		if (DiscountTypeEnum.NULL.getValue().equals(discountType)) {
			view.setEnable(false, index, new String[] { "discountrate" });
			view.setEnable(false, index, new String[] { "discountamount" });
		}

		// 保管者
		String keeperType = entry.getDataEntity().getString("keepertype");
		if (keeperType != null) {
			// Keepers can be edited only when the keeper type is supplier or customer, ignoring
			// case. A null type leaves the field's state unchanged.
			boolean isAccountOrg = ("bd_supplier".equalsIgnoreCase(keeperType) || "bd_customer".equalsIgnoreCase(keeperType));
			view.setEnable(isAccountOrg, index, new String[] { "keeper" });
		}
		// 保管者
		String outKeeperType = entry.getDataEntity().getString("outkeepertype");
		if (outKeeperType != null) {
			boolean isAccountOrg = ("bd_supplier".equalsIgnoreCase(outKeeperType) || "bd_customer".equalsIgnoreCase(outKeeperType));
			view.setEnable(isAccountOrg, index, new String[] { "outkeeper" });
		}
	}

	/**
	 * 下推生成的分录锁定相关字段
	 */
	@Override
	protected void setBillEntryEnable4IsDraw(RowDataEntity row, boolean isDraw) {
		super.setBillEntryEnable4IsDraw(row, isDraw);
		// Pushed rows lock fields that came from the source. Rows from "im_purinbill" also lock
		// the lot number and date fields.
		if (isDraw) {
			IFormView view = this.getView();
			int index = row.getRowIndex();
			view.setEnable(false, index, new String[] { "ispresent", "model", "unit", "ownertype", "owner", "entrysettleorg",
					"taxrate", "discounttype", "discountrate"});
			IDataModel dataModel = view.getModel();
            Object srcbillentity = dataModel.getValue("srcbillentity");
            if ("im_purinbill".equals(srcbillentity)) {
            	view.setEnable(false, index, new String[] {"lotnumber", "producedate", "expirydate"});
            }
		}
	}

	/**
	 * 初始化结算组织
	 *
	 * @param rowIndex
	 */
	private void initSettleOrgDefaultValue(Object settleOrgId, int rowIndex) {
		this.getModel().setValue("entrysettleorg", settleOrgId, rowIndex);
	}

    /**
     * 新增分录
     * @param rowIndex
     * @param invoiceSupplier
     * @param receivingSupplier
     * @param deliverSupplier
     */
    private void initNewEntry(int rowIndex, DynamicObject invoiceSupplier, DynamicObject receivingSupplier, DynamicObject deliverSupplier) {
        // 设置结算组织
        this.setSettleOrg(rowIndex);
        // 设置默认供应信息
        this.setDefaultSupplierInfo(invoiceSupplier, receivingSupplier, deliverSupplier, rowIndex);// 设置默认的供应商信息
        // Settlement org first, then supplier defaults, then clearing linked quantities. Each step
        // reads only header values, so the order between them does not change the results.
        this.setDefaultQty(rowIndex);
    }

    /**
     * 设置结算组织
     * @param rowIndex
     */
    private void setSettleOrg(int rowIndex) {
        // 设置结算组织
        DynamicObject bizOrg = (DynamicObject) this.getModel().getValue("bizorg");
        if (bizOrg != null) {
            // The row is filled only when a company is found for the business org; otherwise the
            // row keeps its current settlement org.
            Object settleOrgId = getCompanyByOrg((Long) bizOrg.getPkValue());
            if (settleOrgId != null) {
                this.getModel().setValue("bizorg", bizOrg, rowIndex);
                initSettleOrgDefaultValue(settleOrgId, rowIndex);
            }
        }
    }

    private void setDefaultQty(int rowIndex) {
        IDataModel bill = this.getModel();
        // New rows start with no return or price-join quantities, so nothing linked from other
        // bills is carried over.
        bill.setValue("returnbaseqty", null, rowIndex);
        bill.setValue("returnqty", null, rowIndex);
        bill.setValue("remainreturnqty", null, rowIndex);
        bill.setValue("remainreturnbaseqty", null, rowIndex);
        bill.setValue("joinpriceqty", null, rowIndex);
        bill.setValue("remainjoinpriceqty", null, rowIndex);
    }

	/**
	 * 单据行中默认取 供应商上的 收票方、收货方、供方
	 * 
	 * @param invoiceSupplier  收票方 供应商
	 * @param receivingSupplier 收货方 供应商
	 * @param deliverSupplier   供方 供应商
	 * @param rowIndex          新增行
	 */
	private void setDefaultSupplierInfo(DynamicObject invoiceSupplier, DynamicObject receivingSupplier,
			DynamicObject deliverSupplier, int rowIndex) {

		// Each supplier argument may be null, and then the row field is cleared.
		this.getModel().setValue("providersupplier", deliverSupplier == null ? null : deliverSupplier.getPkValue(), rowIndex);
		this.getModel().setValue("invoicesupplier", invoiceSupplier == null ? null : invoiceSupplier.getPkValue(), rowIndex);
		this.getModel().setValue("receivesupplier", receivingSupplier == null ? null : receivingSupplier.getPkValue(), rowIndex);

	}

	/**
	 * 含税单价改变
	 *
	 * @param rowIndex
	 * @param newValue
	 * @param oldValue
	 */
	protected void changePriceAndTax(int rowIndex, Object newValue, Object oldValue) {
		IDataModel model = this.getModel();
		String discountType = (String) model.getValue("discounttype", rowIndex); // 折扣类型
		BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", rowIndex); // 折扣率
		// Applies only in unit-amount mode with a discount set. A tax-inclusive price below the
		// unit discount is reset to the old value. Example: discount 5 and new price 4 restores
		// the previous price.
		if (discountRate != null && DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
			BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
			if (priceAndTax != null && discountRate != null && priceAndTax.compareTo(discountRate) < 0) {
				model.setValue("priceandtax", oldValue, rowIndex);
                this.getView().showTipNotification(ResManager.loadKDString("折扣方式为单位折扣额时，含税单价不能小于单位折扣额", "OmCmplInBillEditPlugin_7", "scmc-mm-mdc"));
				return;
			}
		}
	}

	/**
	 * 实际单价改变
	 *
	 * @param rowIndex
	 * @param newValue
	 * @param oldValue
	 */
	protected void changeActualPrice(int rowIndex, Object newValue, Object oldValue) {
		IDataModel model = this.getModel();
		BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
		BigDecimal actualPrice = (BigDecimal) newValue;
		// The actual price may not exceed the unit price. Example: price 10, actual 12 restores
		// the old value and returns without setting a discount type; a valid value switches a
		// missing discount type to unit amount.
		if (price != null && actualPrice != null && price.compareTo(actualPrice) < 0) {
			model.setValue("actualprice", oldValue, rowIndex);
            this.getView().showTipNotification(ResManager.loadKDString("实际单价不能大于单价", "OmCmplInBillEditPlugin_8", "scmc-mm-mdc"));
			return;
		}
		setDefaultDiscountType(rowIndex);// 折扣类型为空时，默认值为单位折扣
	}

	/**
	 * 实际含税单价改变
	 *
	 * @param rowIndex
	 * @param newValue
	 * @param oldValue
	 */
	protected void changeActualTaxPrice(Object oldValue, Object newValue, int rowIndex) {
		IDataModel model = this.getModel();
		BigDecimal price = (BigDecimal) model.getValue("priceandtax", rowIndex);
		BigDecimal actualPrice = (BigDecimal) newValue;
		// Same rule against the tax-inclusive price. The old value is restored through the
		// plugin's four-argument setValue with false, unlike the plain model write used for the
		// exclusive price.
		if (price != null && actualPrice != null && price.compareTo(actualPrice) < 0) {
			this.setValue("actualtaxprice", oldValue, rowIndex, false);
            this.getView().showTipNotification(ResManager.loadKDString("实际含税单价不能大于含税单价", "OmCmplInBillEditPlugin_9", "scmc-mm-mdc"));
			return;
		}
		setDefaultDiscountType(rowIndex);
	}

	/**
	 * 折扣类型为空时，默认为单位折扣额
	 */
	private void setDefaultDiscountType(int i) {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		String discountType = (String) model.getValue("discounttype", i); // 折扣类型
		// An empty or "none" discount type becomes unit amount, because a direct edit to the
		// actual price means a per-unit discount. The type is written in init mode, its cell
		// refreshed, and both discount fields unlocked.
		if (StringUtils.isEmpty(discountType) || DiscountTypeEnum.NULL.getValue().equals(discountType)) {
			// update mode <begin>
			model.beginInit();
			// 折扣类型，默认为单位折扣额
			model.setValue("discounttype", DiscountTypeEnum.UNITDIS.getValue(), i);
			model.endInit();

			BillViewHelper.updateViewField(this.getView(), i, "discounttype");
			view.setEnable(Boolean.TRUE, i, new String[] { "discountrate" });
			view.setEnable(Boolean.TRUE, i, new String[] { "discountamount" });
			// update mode <end>
		}
	}

	/**
	 * 通过 WebApi 导入后补充默认值
	 *
	 * @param e
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		IDataModel bill = this.getModel();
		BillModel billModel = (BillModel) bill;
		boolean isFromWebApi = billModel.isFromWebApi();
		// Only WebApi imports are fixed up, and only when a business org is present.
		if (!isFromWebApi) {
			return;
		}
		DynamicObject bizOrg = (DynamicObject) bill.getValue("bizorg");
		if (bizOrg == null) {
			return;
		}
		Map<String, Object> sourceData = e.getSourceData();
		// 未指定业务部门时按业务组织带出
		Map<String, Object> bizDept = (Map<String, Object>) sourceData.get("bizdept");
		// A department given in the request is kept; only a missing one, or one with a blank
		// number, is filled from the business org.
		if (bizDept == null || StringUtils.isBlank((String) bizDept.get("number"))) {
			Long bizOrgId = (Long) bizOrg.getPkValue();
			changeBizDept(bizOrgId);
		}
		Object entryObj = sourceData.get("billentry");
		// Source row N is matched to model row N, so this depends on the import keeping row order.
		// Each org, owner, keeper or inventory type key missing from the source row is cleared,
		// removing any default filled during import.
		if (entryObj instanceof JSONArray) {
			JSONArray entry = (JSONArray) sourceData.get("billentry");
			// 导入数据中未指定的组织、货主、保管者、库存类型清空
			for (int row = 0; row < entry.size(); row++) {
				Map<String, Object> map = (Map<String, Object>) entry.get(row);
				Object reqOrg = map.get("entryreqorg");
				if (reqOrg == null) {
					bill.setValue("entryreqorg", null, row);
				}
				Object settleOrg = map.get("entrysettleorg");
				if (settleOrg == null) {
					bill.setValue("entrysettleorg", null, row);
				}
				Object owner = map.get("owner");
				if (owner == null) {
					bill.setValue("owner", null, row);
				}
				Object keeper = map.get("keeper");
				if (keeper == null) {
					bill.setValue("keeper", null, row);
				}
				Object outOwner = map.get("outowner");
				if (outOwner == null) {
					this.getModel().setValue("outowner", null, row);
				}
				Object outKeeper = map.get("outkeeper");
				if (outKeeper == null) {
					bill.setValue("outkeeper", null, row);
				}
				Object invType = map.get("invtype");
				if (invType == null) {
					bill.setValue("invtype", null, row);
				}
				Object outInvType = map.get("outinvtype");
				if (outInvType == null) {
					bill.setValue("outinvtype", null, row);
				}
			}
		} else {
			// When "billentry" is not a JSON array, a shared WebApi helper fills the bill instead
			// of the per-row clearing.
			SetValueForBotpWBHelper.purInSetValueByWabApi(bill);
		}
	}

	/**
	 * 单位折扣额 改变
	 *
	 * @param rowIndex
	 * @param newValue
	 * @param oldValue
	 */
	private void changeDiscountAmount(String fieldName, Object oldValue, BigDecimal discountAmount, int rowIndex) {
		IDataModel model = this.getModel();
		boolean isTax = (boolean) model.getValue("istax");
		BigDecimal amoutAndTax = BigDecimal.ZERO;
		if (isTax) {
			// 处理含税
			amoutAndTax = (BigDecimal) model.getValue("amountandtax", rowIndex);
		} else {
			// 处理不含税
			amoutAndTax = (BigDecimal) model.getValue("amount", rowIndex);
		}
		// The unit discount must be between 0 and the row total: the tax-inclusive total on
		// tax-inclusive bills, the net amount otherwise. Example: amount 100, discount 120
		// restores the old value.
		if (discountAmount.compareTo(amoutAndTax) > 0 || discountAmount.compareTo(BigDecimal.ZERO) < 0) {
			model.setValue("discountamount", oldValue, rowIndex);
            this.getView().showTipNotification(CommonUtils
                    .getCodeErrorMessage(new InvBillErrorCode().getERROR_UNITDISAMOUNT()));
		}
	}

	/**
	 * 税额 改变
	 *
	 * @param rowIndex
	 * @param newValue
	 * @param oldValue
	 */
	private void changeTaxMount(String fieldName, Object oldValue, Object newValue, int rowIndex) {
		IDataModel model = this.getModel();
		boolean isTax = (boolean) model.getValue("istax");
		BigDecimal amountAndTax = (BigDecimal) model.getValue("amountandtax", rowIndex); // 价税合计
		BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex); // 税额
		// Checked only on tax-inclusive bills: the tax must be from 0 up to the tax-inclusive
		// total. Otherwise the old tax is restored and a tip shown.
		boolean taxAmountCheck = isTax
				&& (taxAmount.compareTo(amountAndTax) > 0 || taxAmount.compareTo(BigDecimal.ZERO) < 0);
		if (taxAmountCheck) {
			model.setValue("taxamount", oldValue, rowIndex);
            this.getView().showTipNotification(
                    ResManager.loadKDString("税额不能小于0且不能大于价税合计", "OmCmplInBillEditPlugin_6", "scmc-mm-mdc"));
			return;
		}
	}

	/**
	 * 初始化本位币、汇率表
	 *
	 * @param orgId
	 */
	private void initCurrencyAndExrateTable(Long orgId) {
		IDataModel model = this.getModel();
		// Both a null org and an org with no currency settings clear the base currency and rate
		// table, so later lookups see empty values and do not fail.
		if (orgId == null) {
			// 结算主体切换时，本位币、汇率表 清空
			model.setValue("currency", null);
			model.setValue("exratetable", null);
			return;
		}
		Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(orgId);
		// 防止该组织下缺少本位币、汇率表，导致空指针错误
		if (map == null) {
			model.setValue("currency", null);
			model.setValue("exratetable", null);
			return;
		}
		model.setValue("currency", map.get("baseCurrencyID"));
		Object exRateTableId = map.get("exchangeRateTableID");
		model.setValue("exratetable", exRateTableId);
	}

	/**
	 * 根据单据币种、结算币种带入汇率，如果汇率表中没有查询到，则清空汇率
	 */
	private void changeExchangeRate() {
		IDataModel model = this.getModel();
		DynamicObject currency = (DynamicObject) model.getValue("currency");
		DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
		Date exrateDate = (Date) model.getValue("exratedate");
		DynamicObject exratetable = (DynamicObject) this.getModel().getValue("exratetable");
		Long exrateTableId = exratetable == null ? null : exratetable.getLong("id");

		boolean calByChange = true;

		// A missing currency or rate table clears the rate and blocks recalculation. The message
		// names both currencies only when just the table is missing.
		if (currency == null || settleCurrency == null || exrateTableId == null) {
			calByChange = false;
			setValue("exchangerate", null, false);

			if (currency == null || settleCurrency == null) {
				ErrorCodeHelper.showErrorCode(ResManager.loadKDString("系统没有匹配到本位币和结算币的汇率，请在当前汇率表中配置汇率！", "OmCmplInBillEditPlugin_5", "scmc-mm-mdc"), "n", "tip", null, null, 3, null, null, null, this);
			}else {
				String msg = String.format(ResManager.loadKDString("汇率表中未查询到“%1$s”和“%2$s”间的有效汇率，单价、金额信息未更新", "OmCmplInBillEditPlugin_11", "scmc-mm-mdc"), currency.get("name"), settleCurrency.get("name"));
				ErrorCodeHelper.showErrorCode(msg, "n", "tip", null, null, 3, null, null, null, this);
			}
		} else {
			// 从汇率表中 查找 汇率
			if(currency.getPkValue().equals(settleCurrency.getPkValue())) {
				// Equal currencies always use a rate of 1 and lock the field, without looking in
				// the table.
				model.setValue("exchangerate", new BigDecimal(1));
				this.getView().setEnable(Boolean.FALSE, new String[] { "exchangerate" });
			}else {
				// Looks up the rate for the rate date, passing the settlement currency id before
				// the base currency id. With no rate found, the rate is cleared and recalculation
				// blocked; in both found and not-found cases the field is unlocked.
				BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(exrateTableId,
						settleCurrency.getLong("id"), currency.getLong("id"), exrateDate);
				if(exchangeRate == null) {
					calByChange = false;
					setValue("exchangerate", null, false);
					String msg = String.format(ResManager.loadKDString("汇率表中未查询到“%1$s”和“%2$s”间的有效汇率，单价、金额信息未更新", "OmCmplInBillEditPlugin_11", "scmc-mm-mdc"), currency.get("name"), settleCurrency.get("name"));
					ErrorCodeHelper.showErrorCode(msg, "n", "tip", null, null, 3, null, null, null, this);
				}else {
					model.setValue("exchangerate", exchangeRate);
				}
				this.getView().setEnable(Boolean.TRUE, new String[] { "exchangerate" });
			}
		}

		// The result is stored on the form show parameter, where propertyChanged reads it right
		// after the dispatch to decide whether to recalculate.
		this.getView().getFormShowParameter().setCustomParam("calByChange", calByChange);
	}

	/**
	 * 结算币种改变时
	 */
	private void changeSettleCurrency() {
		// A settlement currency change needs only the rate refresh, so it reuses the currency
		// path.
		changeExchangeRate();

	}

	/**
	 * 改变结算组织
	 * 
	 * @param bizOrg
	 */
	private void change4BizOrg(DynamicObject bizOrg) {
		int entryRowCount = this.getModel().getEntryRowCount("billentry");
		// Clearing the business org clears every row's settlement org; otherwise every row gets
		// the company of the new org, which may be null.
		if (bizOrg == null) {
			for (int i = 0; i < entryRowCount; i++) {
				this.getModel().setValue("entrysettleorg", null, i);
			}
		} else {
			Object settleOrgId = getCompanyByOrg((Long) bizOrg.getPkValue());
			for (int i = 0; i < entryRowCount; i++) {
				initSettleOrgDefaultValue(settleOrgId, i);
			}
		}
	}

	/**
	 * 需求组织变化时，货主类型为组织则带出默认货主
	 *
	 * @param rowIndex
	 * @param newValue
	 */
	private void changeEntryReqOrg(DynamicObject newValue, int rowIndex) {
		IDataModel model = this.getModel();
		String type = (String) model.getValue("ownertype", rowIndex); // 货主类型
		// Only rows with owner type "bos_org" get a new owner, taken from the inventory scheme
		// service's default for this row; other owner types are left unchanged.
		if ("bos_org".equals(type)) {
			Object defalutOwner = this.getInvSchemeService().getDefalutOwner(type, rowIndex);
			model.setValue("owner", defalutOwner, rowIndex);
		}
	}

}
