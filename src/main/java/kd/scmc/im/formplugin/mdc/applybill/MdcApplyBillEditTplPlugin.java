/*
 * Drives the edit form of a material request bill. It fills header defaults when a bill is created
 * or copied, narrows the F7 lists of the entry fields row by row, and answers field changes by
 * converting quantities, loading stock-preparation data and toggling which controls can be edited.
 * Popups opened from click and showBillList carry a CloseCallBack action id that closedCallBack
 * dispatches on. A change of the header inventory org saves the new and old ids in the page cache,
 * and confirmCallBack reads them back once the user answers. The status-based enabling in
 * afterBindData and afterDoOperation uses the same allkeys array and the same per-row helper.
 */
package kd.scmc.im.formplugin.mdc.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.InverseBillHelper;
import kd.scmc.im.common.mdc.helper.MdcApplyBillImportHelper;
import kd.scmc.im.formplugin.mdc.mftreqbill.MdcApplyBillUtils;
import kd.scmc.im.utils.BigDecimalUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * The three listener interfaces are wired up in registerListener (clicks and F7) and initialize
 * (grid data binding), so these callbacks only fire after those two hooks have run.
 */
public class MdcApplyBillEditTplPlugin extends AbstractBillPlugIn implements ClickListener, BeforeF7SelectListener,
    EntryGridBindDataListener {

    /**
     * Header and entry controls switched on or off together by enableAll and disableAll, depending
     * on bill status and on the operation just finished.
     */
    private static final String[] allkeys = new String[] {"billentry", "unit", "auditqty", "biztime", "applyuser", "settlecurrency", "comment",
        "accountorg", "applydept", "biztype", "invorg", "applyuser", "addrow", "deleterow", "fillbatch", "attachmentpanel", "billtype"};
    /**
     * Fields that get this plugin as their before-F7 listener. Each key must resolve to a
     * BasedataEdit on the layout, because registerListener calls the control without a null check.
     */
    private static final String[] f7Keys = new String[] {"supplierid", "outwarehouseid", "outlocation", "warehouse", "location"};
    /**
     * Entry quantity columns that setEntryQtyColor paints red when the request type is one of
     * returntypes.
     */
    private static final String[] setRedColorFields = new String[] {"outqty", "outbaseqty", "useoutbaseqty", "useoutqty", "unpickqty", "unpickbaseqty"};
    /**
     * Request types whose feed-reason F7 is limited to groups with attribute "B" (see
     * backfeedreasonBeforeF7Select).
     */
    private static final List<String> reqtypes = Arrays.asList("A", "B", "E");
    /**
     * Request types whose feed-reason F7 is limited to attribute "A", and which turn the quantity
     * columns red.
     */
    private static final List<String> returntypes = Arrays.asList("C", "D");

    /**
     * List entity opened for replacement material. The outsourcing variant below is used only when
     * the root control key is "im_mdc_omreqapplybill", in click and closedCallBack alike.
     */
    public static final String ENTITYID_MATERIALREPLACE_F7 = "im_mdc_mftstockf7";
    public static final String ENTITYID_OUTMATERIALREPLACE_F7 = "im_mdc_outmftstockf7";
    /** 替换编码参数 */
    public static final String ENTITY_MATERIALREPLACE = "materialreplace";
    /** 物料参数 */
    public static final String ENTITY_MATERIALREP = "materialrep";
    /** 制造商列表id参数 */
    public static final String ENTITY_STOCKENTRYID = "stockentryid";
    /** 制造商列表seq参数 */
    public static final String ENTITY_STOCKENTRYSEQ = "stockentryseq";
    /** 制造商列表stockno参数 */
    public static final String ENTITY_STOCKBILLNO = "stockbillno";

    public static final String KEY_OUTSTOCK_BILL = "om_mftstock";
    public static final String KEY_STOCK_BILL = "pom_mftstock";

    /**
     * Both clickable keys are handled in click, which routes "orderno" to the order list and the
     * replacement key to the stock F7 list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[] {"orderno", ENTITY_MATERIALREPLACE});
        for (String f7Key : f7Keys) {
            BasedataEdit basedataEdit = this.getView().getControl(f7Key);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * The grid is looked up defensively, so a layout without "billentry" still opens.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getView().getControl("billentry");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    /**
     * The app id picks the materialtype default. Under "pom" and "om" the remaining defaults apply
     * only while billstatus is "A". Under any other app id, applyUserInit runs whatever the status
     * is.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IDataModel model = this.getModel();
        String appId = this.getView().getFormShowParameter()
            .getAppId();
        if (StringUtils.equals("pom", appId)) {
            model.setValue("materialtype", "A");
            if (!"A".equals((String)model.getValue("billstatus"))) {
                return;
            }
        } else if (StringUtils.equals("om", appId)) {
            model.setValue("materialtype", "C");
            if (!"A".equals((String)model.getValue("billstatus"))) {
                return;
            }
            // For the "om" app, the bill type is forced to the cached bos_billtype with this
            // number, and the business type to number "WX110". This happens only when the current
            // billtype is empty or has a different primary key, so a matching bill type is left
            // untouched.
            QFilter qf = new QFilter("number", "=", "im_mdc_omreqapplybill_BT_S");
            DynamicObject billTypeQuery = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", new QFilter[] {qf});
            DynamicObject billtype = (DynamicObject)model.getValue("billtype");
            if (ObjectUtils.isEmpty(billtype) || !billTypeQuery.getPkValue()
                .equals(billtype.getPkValue())) {
                model.setValue("billtype", billTypeQuery);
                DynamicObject biztype = BusinessDataServiceHelper.loadSingleFromCache("bd_biztype", new QFilter[] {new QFilter("number", "=", "WX110")});
                model.setValue("biztype", biztype);
            }
        }
        // Called last, so that org, and any bill type set above, are already on the model when the
        // settlement org and applicant are derived.
        this.applyUserInit();
    }

    /**
     * 申请人默认为当前用户
     */
    private void applyUserInit() {
        // Without a header org nothing is defaulted: accountorg, applyuser and applydept keep
        // their current values.
        DynamicObject applyOrg = (DynamicObject)this.getModel()
            .getValue("org");
        if (applyOrg == null) {
            return;
        }
        // 给结算组织赋值
        Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(applyOrg.getLong("id"), Boolean.FALSE, Boolean.TRUE);
        Object settleOrgId = null;
        if (map != null) {
            settleOrgId = map.get("id");
        }
        this.getModel()
            .setValue("accountorg", settleOrgId);

        long userId = UserServiceHelper.getCurrentUserId();
        QFilter qFilter = new QFilter("id", "=", userId);
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[] {qFilter});
        // The dept list is computed before applyuser is written, and its first element becomes
        // applydept. getUserDeptAndOrgDeptUnion puts non-part-time departments in front, so the
        // main job wins when there is one.
        List<Long> union = this.getUserDeptAndOrgDeptUnion(user, applyOrg);
        this.getModel()
            .setValue("applyuser", user);
        if (CollectionUtils.isNotEmpty(union)) {
            // 默认为申请人的主部门
            this.getModel()
                .setValue("applydept", union.get(0));
        } else {
            this.getModel()
                .setValue("applydept", null);
        }

    }

    /**
     * Walks the user's department rows and keeps those that belong to the admin orgs related to
     * the apply org. If that relation list is empty, every department is kept. Non-part-time
     * departments go to index 0 and part-time ones are appended. Example: rows D1 part-time, D2
     * main, D3 part-time give [D1], then [D2, D1], then [D2, D1, D3]. With two main jobs, the
     * later one ends up first.
     */
    private List<Long> getUserDeptAndOrgDeptUnion(DynamicObject applyUser, DynamicObject applyOrg) {
        List<Long> orgDepts = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList((Long)applyOrg.getPkValue()), true);
        DynamicObjectCollection deptList = applyUser.getDynamicObjectCollection("entryentity");
        List<Long> deptId = new ArrayList<>();
        for (DynamicObject dept : deptList) {
            Boolean isPartJob = dept.getBoolean("ispartjob");
            DynamicObject dpt = dept.getDynamicObject("dpt");
            // Department rows with no dpt value are skipped, so they never appear in the result.
            if (dpt == null) {
                continue;
            }
            Long id = dpt.getLong("id");
            if (CollectionUtils.isEmpty(orgDepts) || orgDepts.contains(id)) {
                if (isPartJob) {
                    deptId.add(id);
                } else {
                    deptId.add(0, id);
                }
            }
        }
        return deptId;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty()
            .getName();
        switch (fieldKey) {
            case "supplierid":
                this.supplierFieldBeforeF7Select(e);
                break;
            case "outwarehouseid":
                this.outwareHouseFieldBeforeF7Select(e);
                break;
            case "outlocation":
                this.outlocationFieldBeforeF7Select(e);
                break;
            case "warehouse":
                this.warehouseFieldBeforeF7Select(e);
                break;
            case "location":
                this.locationFieldBeforeF7Select(e);
                break;
            case "backfeedreason":
                this.backfeedreasonBeforeF7Select(e);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String status = (String)this.getModel()
            .getValue("billstatus");
        // Status "D" locks the allkeys controls, and status "A" unlocks them and re-enables unit
        // and auditqty on every row. Any other status leaves the layout's own enabling alone.
        if ("D".equals(status)) {
            this.disableAll();
        } else if ("A".equals(status)) {
            this.enableAll();
            this.setEntryEnable();
        }

        String billcretype = (String)this.getModel()
            .getValue("billcretype");
        // When billcretype is "4", the bill type is locked regardless of the status branch above.
        if (StringUtils.equals("4", billcretype)) {
            this.getView()
                .setEnable(false, new String[] {"billtype"});
        }
    }

    /**
     * Fills display fields of every subentry from the stock-preparation entity
     * (getEntityName(model, 1)). It queries all referenced stock entry ids in one dataset, then
     * copies bill number, entry seq, rejected qty (into backbaseqty), WIP qty, work centre and
     * workstation into each subentry.
     */
    private void loadSubEntryFields() {
        BillModel model = (BillModel)this.getModel();
        String reqtype = (String)model.getValue("reqtype");
        String type = (String)model.getValue("materialtype");
        // The method returns early only when reqtype equals "A". Any other value, including null
        // or "C", goes on to the query.
        if (!StringUtils.equals("C", reqtype) && StringUtils.equals("A", reqtype)) {
            return;
        }
        DynamicObjectCollection billentrys = model.getEntryEntity("billentry");
        Set<Long> stockEntryIdset = new HashSet<>(billentrys.size());
        for (DynamicObject billentry : billentrys) {
            DynamicObjectCollection subentrys = billentry.getDynamicObjectCollection("subentry");
            for (DynamicObject subentry : subentrys) {
                // A null refstockentryid is stored as 0, so rows without a reference join the IN
                // set as id 0.
                long stockentryid = subentry.get("refstockentryid") == null ? 0 : subentry.getLong("refstockentryid");
                stockEntryIdset.add(stockentryid);
            }
        }
        QFilter qf = new QFilter("stockentry.id", "in", stockEntryIdset);
        // The try-with-resources closes the Algo context, and with it the dataset built inside.
        try (AlgoContext algoContext = Algo.newContext()) {
            MainEntityType worocenterEntity = EntityMetadataCache.getDataEntityType("mpdm_workcentre");
            MainEntityType workstationEntity = EntityMetadataCache.getDataEntityType("mpdm_workstation");
            DataSet allStocks = QueryServiceHelper
                .queryDataSet(
                    this.getClass().getName() + "beforeDoOperation", MdcApplyBillUtils.getEntityName(model, 1),
                    "billno,stockentry.id,stockentry.seq,stockentry.rejectedqty,stockentry.wipqty,stockentry.oprworkcenter,stockentry.workstation",
                    qf.toArray(), null)
                .distinct();
            for (DynamicObject billentry : billentrys) {
                DynamicObjectCollection subentrys = billentry.getDynamicObjectCollection("subentry");
                for (DynamicObject subentry : subentrys) {
                    long stockentryid = subentry.get("refstockentryid") == null ? 0 : subentry.getLong("refstockentryid");
                    HashMap<String, Object> params = new HashMap<>(1);
                    params.put("stockid", stockentryid);
                    // Each subentry filters a copy of allStocks, so the shared dataset stays
                    // usable for the next row. The filter binds stockid through the params map.
                    DataSet filter = allStocks.copy()
                        .filter("stockentry.id = stockid", params);
                    for (Row row : filter) {
                        subentry.set("refstockno", row.get("billno"));
                        subentry.set("refstockentryseq", row.get("stockentry.seq"));
                        subentry.set("backbaseqty", row.get("stockentry.rejectedqty"));
                        subentry.set("wipqty", row.get("stockentry.wipqty"));
                        Object workCenterid = row.get("stockentry.oprworkcenter");
                        if (workCenterid != null) {
                            // The work centre and workstation are set as stub DynamicObjects that
                            // carry only the id taken from the query row.
                            DynamicObject workcenter = new DynamicObject(worocenterEntity);
                            workcenter.set("id", workCenterid);
                            subentry.set("workcener", workcenter);
                        }
                        Object stationid = row.get("stockentry.workstation");
                        if (stationid != null) {
                            DynamicObject workstation = new DynamicObject(workstationEntity);
                            workstation.set("id", stationid);
                            subentry.set("refworkstation", workstation);
                        }
                    }
                }
            }
        }
        // Marks the model unchanged after the programmatic writes, so filling these display fields
        // does not flag the bill as modified.
        model.setDataChanged(false);
        DynamicObjectCollection subentrys = model.getEntryEntity("subentry");
        if (subentrys != null && subentrys.size() > 0) {
            // Refreshes the six filled subentry fields one row index at a time, all under parent
            // entry row 0.
            for (int i = 0; i < subentrys.size(); i++) {
                this.getView()
                    .updateView("refstockno", i, 0);
                this.getView()
                    .updateView("refstockentryseq", i, 0);
                this.getView()
                    .updateView("backbaseqty", i, 0);
                this.getView()
                    .updateView("wipqty", i, 0);
                this.getView()
                    .updateView("workcener", i, 0);
                this.getView()
                    .updateView("refworkstation", i, 0);
            }
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent args) {

    }

    /**
     * 反冲标记颜色
     */
    private void setEntryQtyColor() {
        // Paints the setRedColorFields columns red through InverseBillHelper, and only when
        // reqtype is in returntypes ("C" or "D").
        String reqtype = (String)this.getModel()
            .getValue("reqtype");
        if (returntypes.contains(reqtype)) {
            InverseBillHelper.setRedColumn(this.getView(), setRedColorFields);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate)args.getSource();
        EntryGrid entryGrid = this.getView()
            .getControl("billentry");
        int[] selectRows = entryGrid.getSelectRows();
        // Entry close and unclose need at least one selected row. Otherwise a tip is shown and the
        // operation is cancelled.
        if ("entryclose".equals(op.getOperateKey()) || "entryunclose".equals(op.getOperateKey())) {
            if (selectRows.length == 0) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择至少一行分录。", "MdcApplyBillEditTplPlugin_0", "scmc-mm-mdc"));
                args.setCancel(true);
            } else {
                // Builds the "entryids" variable by appending "@" after each selected entry's
                // primary key. Example: selected rows with pks 101 and 205 give "101@205@".
                StringBuilder sb = new StringBuilder();
                DynamicObjectCollection billentrys = this.getModel()
                    .getEntryEntity("billentry");
                for (int i = 0; i < selectRows.length; i++) {
                    DynamicObject billentry = billentrys.get(selectRows[i]);
                    sb.append(billentry.getPkValue());
                    sb.append("@");
                }
                op.getOption()
                    .setVariableValue("entryids", sb.toString());
            }
        }
        // Audit and unaudit pass the root control key as "layoutname", so the operation learns
        // which layout started it.
        if ("audit".equals(op.getOperateKey()) || "unaudit".equals(op.getOperateKey())) {
            String name = ((BillView)this.getView()).getRootControl()
                .getKey();
            op.getOption()
                .setVariableValue("layoutname", name);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operate = e.getOperateKey();
        if ("entryclose".equals(operate) || "entryunclose".equals(operate)) {
            // After a successful entry close or unclose the form is refreshed, so the changed
            // entry states are reloaded.
            if (e.getOperationResult()
                .isSuccess()) {
                this.getView()
                    .invokeOperation("refresh");
            }
        } else if ("unsubmit".equals(operate) || "unaudit".equals(operate)) {
            // Unsubmit and unaudit put the bill back into an editable state, so the same enabling
            // as for status "A" in afterBindData is applied again.
            this.enableAll();
            this.setEntryEnable();
        }

        // A new row is marked with isadd "1", but only on the first selected row. With nothing
        // selected this step is skipped.
        if ("newentry".equals(operate)) {
            EntryGrid entryGrid = this.getView()
                .getControl("billentry");
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];
            this.getModel()
                .setValue("isadd", "1", rowIndex);
        }
        // After submit, unit and auditqty stay editable on every row.
        if ("submit".equals(operate)) {
            this.setEntryEnable();
        }
    }

    /**
     * 分录可编辑
     */
    private void setEntryEnable() {
        DynamicObjectCollection billEntrys = this.getModel()
            .getDataEntity()
            .getDynamicObjectCollection("billentry");
        for (int i = 0; i < billEntrys.size(); i++) {
            this.getView()
                .setEnable(true, i, new String[] {"unit", "auditqty"});
        }
    }

    /**
     * 全部可编辑
     */
    private void enableAll() {
        this.getView()
            .setEnable(true, allkeys);
    }

    /**
     * 全部不可编辑
     */
    private void disableAll() {
        this.getView()
            .setEnable(false, allkeys);
    }

    @Override
    public void click(EventObject evt) {
        // Every click first checks the org through valOrgIsNull, and does nothing further when
        // that returns true.
        if (MdcApplyBillUtils.valOrgIsNull(this.getModel(), this.getView())) {
            return;
        }
        Control sourceField = (Control)evt.getSource();
        String key = sourceField.getKey();
        if (StringUtils.equals(key, "orderno")) {
            this.showBillList();
        }
        if (StringUtils.equals(key, ENTITY_MATERIALREPLACE)) {
            // The replacement popup works on the first selected entry row. Its order number and
            // mainbillid are read from that row.
            int entryCurrentRowIndex = this.getSelectEntryRowIndex();
            String manubill = (String)this.getModel().getValue("orderno", entryCurrentRowIndex);
            String dataEntityName = this.getModel().getDataEntityType().getName();
            String name = ((BillView)this.getView()).getRootControl().getKey();
            if (StringUtils.isBlank(manubill)) {
                String orderNoName = queryName("orderno", dataEntityName);
                // Only the second format argument, the display name of the "orderno" field,
                // appears in the message text.
                this.getView().showTipNotification(
                    ResManager.loadKDString(String.format("请先选择%2$s。", entryCurrentRowIndex + 1, orderNoName), "MdcApplyBillEditTplPlugin_6",
                        "scmc-mm-mdc"));
                return;
            }
            Long mainbillid = (Long)this.getModel().getValue("mainbillid", entryCurrentRowIndex);
            // The stock list defaults to the non-outsourcing F7 entity and switches when the root
            // control key is the outsourcing bill.
            String stockName = ENTITYID_MATERIALREPLACE_F7;
            if (StringUtils.equals(name, "im_mdc_omreqapplybill")) {
                // 委外单据使用委外备料列表
                stockName = ENTITYID_OUTMATERIALREPLACE_F7;
            }
            // The list shows only stock entries whose entryid equals the row's mainbillid. The
            // callback id ENTITY_MATERIALREPLACE routes the chosen row to closedCallBack.
            QFilter qfList = new QFilter("entryid", "=", mainbillid);
            ListShowParameter showParameter = ShowFormHelper.createShowListForm(stockName, false);
            CloseCallBack closeCallBack = new CloseCallBack(this, ENTITY_MATERIALREPLACE);
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.getListFilterParameter().getQFilters().add(qfList);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Opens the order list (getEntityName(model, 0)) as single selection. The list is filtered by
     * the bill's order filter, planstatus "C" and a transaction type with isoffreqallowed. The
     * callback id "orderno" sends the result back to closedCallBack.
     */
    private void showBillList() {
        ListShowParameter showParameter =
            ShowFormHelper.createShowListForm(MdcApplyBillUtils.getEntityName(this.getModel(), 0), false);
        List<QFilter> filters = showParameter.getListFilterParameter()
            .getQFilters();
        filters.add(MdcApplyBillUtils.getOrderQFilter(this.getModel()));
        filters.add(new QFilter("treeentryentity.planstatus", "=", "C"));
        filters.add(new QFilter("transactiontype.isoffreqallowed", "=", true));

        // Adds the filter from getExtQFilter only when it returns one.
        QFilter extQFilter = this.getExtQFilter();
        if (extQFilter != null) {
            filters.add(extQFilter);
        }

        // 设置弹出页面的关闭回调
        CloseCallBack closeCallBack = new CloseCallBack(this, "orderno");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView()
            .showForm(showParameter);
    }

    /**
     * Extension hook, public and non-final. It returns null here, so showBillList and the orderno
     * branch of propertyChanged add no extra filter unless a subclass overrides it.
     */
    public QFilter getExtQFilter() {
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The page cache key "flag" is set to "1" on every closed callback, before the action id
        // is looked at.
        this.getPageCache()
            .put("flag", "1");
        // The target row is the first selected entry row, or -1 when none is selected.
        int currentRowIndex = this.getSelectEntryRowIndex();
        if ("orderno".equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (rows != null && !rows.isEmpty()) {
                // beginInit/endInit keep setStockInfo's writes from raising property-change
                // events. updateView then pushes them to the client.
                this.getModel()
                    .beginInit();

                // The stock-preparation bill is found through the entry primary key of the first
                // returned row. Only one selection is used.
                Long orderEntryId = (Long)rows.get(0)
                    .getEntryPrimaryKeyValue();
                DynamicObject stock = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(this.getModel(), 1),
                    "id,billtype,orderno,orderid,orderentryid,billno,bdproject,tracknumber",
                    new QFilter[] {new QFilter("orderentryid", "=", orderEntryId)});

                MdcApplyBillUtils.setStockInfo(stock, currentRowIndex, this.getModel());
                this.getModel()
                    .endInit();
                this.getView()
                    .updateView();
                // orderentryid is written after endInit, so this write goes through the normal
                // change handling.
                this.getModel()
                    .setValue("orderentryid", orderEntryId, currentRowIndex);
            }
        } else if ("mftreqbind".equals(closedCallBackEvent.getActionId())) {
            // The group comes from the page cache key "mftreqbindgroup". The value "0" skips the
            // update. Any other value, including an absent key, is written to materialgroup on
            // every selected row.
            String group = this.getPageCache()
                .get("mftreqbindgroup");
            if (!"0".equals(group)) {
                EntryGrid entryGrid = this.getView()
                    .getControl("billentry");
                int[] selectRows = entryGrid.getSelectRows();
                for (int i = 0; i < selectRows.length; i++) {
                    this.getModel()
                        .setValue("materialgroup", group, selectRows[i]);
                }
            }
        } else if (ENTITY_MATERIALREPLACE.equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (rows != null && !rows.isEmpty()) {
                Object pkValue = rows.get(0)
                    .getPrimaryKeyValue();

                String name = ((BillView)this.getView()).getRootControl()
                    .getKey();
                // Uses the same root-key rule as click to pick the F7 entity the selected pk
                // belongs to.
                String stockName = ENTITYID_OUTMATERIALREPLACE_F7;
                if (!StringUtils.equals(name, "im_mdc_omreqapplybill")) {
                    stockName = ENTITYID_MATERIALREPLACE_F7;
                }
                DynamicObject mftstockf7 = BusinessDataServiceHelper.loadSingleFromCache(pkValue, stockName);
                // If the selected stock row cannot be loaded, nothing on the entry row changes.
                if (mftstockf7 == null) {
                    return;
                }
                DynamicObject materialid = (DynamicObject)mftstockf7.get("materialid");
                // The replacement code is the number of the material's master record, and it is
                // written only when both material and master exist.
                if (materialid != null) {
                    DynamicObject masterid = materialid.getDynamicObject("masterid");
                    if (null != masterid) {
                        String number = masterid.getString("number");
                        this.getModel()
                            .setValue(ENTITY_MATERIALREPLACE, number, currentRowIndex);// 替换编码
                    }
                }
                // materialrep is written even when materialid is null, which clears the field in
                // that case.
                this.getModel()
                    .setValue(ENTITY_MATERIALREP, materialid, currentRowIndex);// 物料
                this.getModel()
                    .setValue(ENTITY_STOCKENTRYID, pkValue, currentRowIndex);// 制造商列表id
                this.getModel()
                    .setValue(ENTITY_STOCKENTRYSEQ, mftstockf7.get("rowseq"), currentRowIndex);// 制造商列表seq

                // The stock bill number is looked up by the row's mainbillid and written only when
                // that bill exists.
                Long mainbillid = (Long)this.getModel().getValue("mainbillid", currentRowIndex);
                String stock = MdcApplyBillUtils.getEntityName(this.getModel(), 1);
                DynamicObject stockBill = QueryServiceHelper.queryOne(stock, "id,billno", new QFilter[] {new QFilter("id", "=", mainbillid)});
                if (null != stockBill) {
                    this.getModel()
                        .setValue(ENTITY_STOCKBILLNO, stockBill.get("billno"), currentRowIndex);// 制造商列表stockno
                }
            }
        }
    }

    /**
     * Returns the field's display name when it is non-empty, otherwise the property name. Returns
     * null when the entity has no such field.
     */
    public static String queryName(String field, String entityNum) {
        Map<String, IDataEntityProperty> allFieldMap = EntityMetadataCache.getDataEntityType(entityNum)
            .getAllFields();
        IDataEntityProperty iDataEntityProperty = allFieldMap.get(field);
        if (iDataEntityProperty != null) {
            String strname = iDataEntityProperty.getName();
            LocaleString name = iDataEntityProperty.getDisplayName();
            if (!name.isEmpty()) {
                strname = name.toString();
            }
            return strname;
        }
        return null;
    }

    /**
     * 获取选中分录行索引，未选中时为-1
     */
    public int getSelectEntryRowIndex() {
        int currentEntryIndex = -1;
        EntryGrid entryGrid = this.getView()
            .getControl("billentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty()
            .getName();
        // The row index comes from the first change set only, so one index is used even when a
        // change covers several rows.
        int changeIndex = e.getChangeSet()[0].getRowIndex();
        switch (key) {
            case "orderno":
                // When an order number is typed in, the order is found by billno together with the
                // extension filter and the order filter. No match, or a blank number, clears the
                // row's stock info through setStockInfo(null).
                String stockno = (String)this.getModel()
                    .getValue("orderno", changeIndex);
                if (!StringUtils.isBlank(stockno)) {
                    QFilter filter = new QFilter("billno", "=", stockno);

                    QFilter extQFilter = this.getExtQFilter();
                    if (extQFilter != null) {
                        filter.and(extQFilter);
                    }
                    filter.and(MdcApplyBillUtils.getOrderQFilter(this.getModel()));

                    DynamicObject order = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(this.getModel(), 0),
                        "treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material", new QFilter[] {filter});
                    if (order == null) {
                        MdcApplyBillUtils.setStockInfo(null, changeIndex, this.getModel());
                    } else {
                        DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
                        // The stock-preparation bill is taken from the order's first tree entry,
                        // so the order is expected to have at least one tree entry.
                        DynamicObject stockdym = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(this.getModel(), 1),
                            "orderno,orderid,orderentryid,billno,billtype,tracknumber,bdproject",
                            new QFilter[] {new QFilter("orderentryid", "=", entrys.get(0)
                                .getPkValue())});

                        MdcApplyBillUtils.setStockInfo(stockdym, changeIndex, this.getModel());

                        // 处理返工业务标识字段
                        this.setReworkFlag(this.getModel().getValue("material", changeIndex), entrys, changeIndex);
                    }
                } else {
                    MdcApplyBillUtils.setStockInfo(null, changeIndex, this.getModel());
                }
                break;
            case "material":
                // 供材方式默认值
                this.setSupplyDefalut(changeIndex);
                // For a material change, the rework flag is checked against the order found by the
                // row's orderentryid. An empty orderentryid skips the check.
                Object orderentryid = this.getModel()
                    .getValue("orderentryid", changeIndex);
                // 处理返工业务标识字段
                if (ObjectUtils.isNotEmpty(orderentryid)) {
                    QFilter filter = new QFilter("treeentryentity.id", "=", orderentryid);

                    DynamicObject order = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(this.getModel(), 0),
                        "treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material", new QFilter[] {filter});
                    if (null != order) {
                        DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
                        this.setReworkFlag(e.getChangeSet()[0].getNewValue(), entrys, changeIndex);
                    }
                }
                // 修改物料时，需要置版本信息为空
                this.getModel()
                    .setValue("mversion", null, changeIndex);
                break;
            case "supplymode":
                this.setSupplyDefalut(changeIndex);
                break;
            case "warehouse":
                DynamicObject warehouse = (DynamicObject)this.getModel()
                    .getValue("warehouse", changeIndex);
                // location is editable only when the chosen warehouse has isopenlocation set.
                // Clearing the warehouse disables it.
                if (warehouse != null) {
                    // 是否开启库位
                    boolean isOpenLocation = warehouse.getBoolean("isopenlocation");
                    this.getView()
                        .setEnable(isOpenLocation, changeIndex, new String[] {"location"});
                } else {
                    this.getView()
                        .setEnable(Boolean.FALSE, changeIndex, new String[] {"location"});
                }
                break;
            case "unit":
                this.setBizQtyAndUnit(changeIndex);
                break;
            case "qty":
                this.setBizQtyAndUnit(changeIndex);
                break;
            case "qtyunit2nd":
                // 处理归一化单位数量同步至 基本单位数量下
                if (this.getModel()
                    .getValue("auditqty", changeIndex)
                    .equals(this.getModel()
                        .getValue("qty", changeIndex))) {
                    this.getModel()
                        .setValue("auditbaseqty", this.getModel()
                            .getValue("baseqty", changeIndex),
                            changeIndex);
                }
                break;
            case "auditqty":
                this.setBizQtyAndUnit(changeIndex);
                break;
            case "outinvorg":
                // outwarehouseid is enabled only while an outbound inventory org is set on the
                // row.
                DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
                if (null != newValue) {
                    this.getView()
                        .setEnable(Boolean.TRUE, changeIndex, new String[] {"outwarehouseid"});
                } else {
                    this.getView()
                        .setEnable(Boolean.FALSE, changeIndex, new String[] {"outwarehouseid"});
                }
                break;
            case "invorg":
                DynamicObject newObj = (DynamicObject)e.getChangeSet()[0].getNewValue();
                DynamicObject oldObj = (DynamicObject)e.getChangeSet()[0].getOldValue();
                // A null org is saved as an empty string, so the page cache always gets a String
                // for both keys.
                String newInvOrgId = "";
                String oldInvOrgId = "";
                if (newObj != null) {
                    newInvOrgId = newObj.getPkValue()
                        .toString();
                }
                if (oldObj != null) {
                    oldInvOrgId = oldObj.getPkValue()
                        .toString();
                }
                this.getPageCache()
                    .put("newheadinvorg", newInvOrgId);
                this.getPageCache()
                    .put("oldheadinvorg", oldInvOrgId);
                DynamicObjectCollection entryEntity = this.getModel()
                    .getEntryEntity("billentry");
                // Because "oldheadinvorg" was written just above, this compares the new id with
                // the old one. Example: from 100 to 200 with three entry rows, a confirm appears.
                // Setting the org for the first time (old null) or clearing an empty entry never
                // prompts.
                if (oldObj != null && !newInvOrgId.equals(this.getPageCache()
                    .get("oldheadinvorg")) && entryEntity != null && !entryEntity.isEmpty()) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("headinvorgchange", this);
                    String confirmTip = ResManager.loadKDString("库存组织切换，将清除物料明细信息，是否确认切换？", "MdcApplyBillEditTplPlugin_7", "scmc-mm-mdc");
                    this.getView()
                        .showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 处理返工业务标识字段
     */
    private void setReworkFlag(Object obj, DynamicObjectCollection entrys, int changeIndex) {
        if (ObjectUtils.isEmpty(obj)) {
            return;
        }
        DynamicObject material = (DynamicObject)obj;
        long reqMaterId = material.getDynamicObject("masterid")
            .getLong("id");
        for (DynamicObject order : entrys) {
            if (StringUtils.equals("C", order.getString("producttype"))
                && reqMaterId == order.getDynamicObject("material")
                    .getDynamicObject("masterid")
                    .getLong("id")) {
                this.getModel()
                    .setValue("rework", true, changeIndex);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The answer to the org-change confirm either deletes every billentry row and keeps the
        // new org, or restores the old id from the cache. Both writes go through setValueNoChange,
        // so the "invorg" case of propertyChanged does not run again and prompt a second time.
        if (StringUtils.equals("headinvorgchange", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getModel()
                    .deleteEntryData("billentry");
                this.setValueNoChange("invorg", this.getPageCache()
                    .get("newheadinvorg"));
            } else {
                this.setValueNoChange("invorg", this.getPageCache()
                    .get("oldheadinvorg"));
            }
        }
    }

    /**
     * Writes a value inside beginInit/endInit, so no property-changed event fires for it.
     */
    private void setValueNoChange(String keystr, Object value) {
        this.getModel()
            .beginInit();
        this.getModel()
            .setValue(keystr, value);
        this.getModel()
            .endInit();
    }

    /**
     * 转换基本单位、辅助单位数量
     */
    private void setBizQtyAndUnit(int changeIndex) {
        // Recomputes the base-unit quantities and remaining quantities of one row. It stops when
        // the row has no material.
        IDataModel model = this.getModel();
        DynamicObject materialInvInfo = (DynamicObject)model.getValue("material", changeIndex);
        if (materialInvInfo == null) {
            return;
        }
        DynamicObject material = materialInvInfo.getDynamicObject("masterid");
        BigDecimal auditqty = (BigDecimal)model.getValue("auditqty", changeIndex);
        BigDecimal qty = (BigDecimal)model.getValue("qty", changeIndex);
        DynamicObject baseUnit = (DynamicObject)model.getValue("baseunit", changeIndex);
        // Both quantities are converted from the row's unit to its base unit through the material
        // master. showBigDecimalErrorTip then checks each result against its target field.
        BigDecimal auditbaseQty = BillUnitAndQtytHelper.getDesQtyConv(material, (DynamicObject)model.getValue("unit", changeIndex), auditqty, baseUnit);
        BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(material, (DynamicObject)model.getValue("unit", changeIndex), qty, baseUnit);
        BigDecimalUtils.showBigDecimalErrorTip(model, auditbaseQty, "auditbaseqty");
        BigDecimalUtils.showBigDecimalErrorTip(model, baseQty, "baseqty");
        // Writes happen inside init, so these four values do not start further property changes.
        // updateViewRow then refreshes the row, since init writes do not update the view. Example:
        // auditqty 10 and useoutqty 4 give unpickqty 6.
        model.beginInit();
        model.setValue("auditbaseqty", auditbaseQty, changeIndex);
        model.setValue("baseqty", baseQty, changeIndex);
        model.setValue("unpickqty", auditqty.subtract((BigDecimal)model.getValue("useoutqty", changeIndex)), changeIndex);
        model.setValue("unpickbaseqty", auditbaseQty.subtract((BigDecimal)model.getValue("useoutbaseqty", changeIndex)), changeIndex);
        model.endInit();
        BillViewHelper.updateViewRow(this.getView(), changeIndex, "billentry");
    }

    /**
     * 库存组织默认库存组织本身
     */
    private void setSupplyDefalut(int changeIndex) {
        // Acts only when supplymode is "bos_org" and a header inventory org is set. The first
        // owner of that org becomes the supplier. With no owners, the org itself is used, but only
        // when fisaccounting is true. Otherwise supplierid is left as it is.
        String supplymode = (String)this.getModel()
            .getValue("supplymode", changeIndex);
        DynamicObject invorg = (DynamicObject)this.getModel()
            .getValue("invorg");
        if ("bos_org".equals(supplymode) && invorg != null) {
            Long orgId = (Long)invorg.getPkValue();
            List<Object> ownerArray = MdcApplyBillUtils.getOwners(orgId);
            if (!ownerArray.isEmpty()) {
                this.getModel()
                    .setValue("supplierid", ownerArray.get(0), changeIndex);
            } else if ((Boolean)invorg.get("fisaccounting")) {
                this.getModel()
                    .setValue("supplierid", invorg, changeIndex);
            }
        }
    }

    /**
     * The out-location F7 needs an outbound warehouse on the selected row. Without one the lookup
     * is cancelled with a tip.
     */
    private void outlocationFieldBeforeF7Select(BeforeF7SelectEvent e) {
        int seq = this.getSelectEntryRowIndex();
        DynamicObject warehouse = (DynamicObject)this.getModel()
            .getValue("outwarehouseid", seq);
        if (warehouse == null) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请先录入调出仓库", "MdcApplyBillEditTplPlugin_2", "scmc-mm-mdc"));
            e.setCancel(true);
            return;
        }
        this.locationFilter(warehouse, e);
    }

    /**
     * Reloads the full bd_warehouse record by primary key, because the passed object may not carry
     * the location entries. The list is then limited to the location ids from that record's
     * entryentity.
     */
    private void locationFilter(DynamicObject warehouseold, BeforeF7SelectEvent e) {
        List<Object> locationList = new ArrayList<>(16);

        DynamicObject warehouse = BusinessDataServiceHelper.loadSingle(warehouseold.getPkValue(), "bd_warehouse");
        DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < col.size(); i++) {
            DynamicObject obj = col.get(i);
            DynamicObject location = (DynamicObject)obj.get("location");
            if (location != null) {
                locationList.add(location.getPkValue());
            }
        }

        ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
        QFilter qfilter = new QFilter("id", "in", locationList);
        listShowParameter.getListFilterParameter()
            .getQFilters()
            .add(qfilter);
    }

    private void backfeedreasonBeforeF7Select(BeforeF7SelectEvent e) {
        // Without a reqtype, or with one outside both lists, no filter is added and every feed
        // reason is listed.
        String reqtype = (String)this.getModel()
            .getValue("reqtype");
        ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
        if (reqtypes.contains(reqtype)) {
            QFilter qfilter = new QFilter("feedreasongroup.groupattribute", "=", "B");
            listShowParameter.getListFilterParameter()
                .getQFilters()
                .add(qfilter);
        } else if (returntypes.contains(reqtype)) {
            QFilter qfilter = new QFilter("feedreasongroup.groupattribute", "=", "A");
            listShowParameter.getListFilterParameter()
                .getQFilters()
                .add(qfilter);
        }

    }

    /**
     * The outbound warehouse F7 needs an outbound inventory org on the selected row. The list is
     * then limited to that org's warehouses.
     */
    private void outwareHouseFieldBeforeF7Select(BeforeF7SelectEvent e) {
        int seq = this.getSelectEntryRowIndex();
        DynamicObject org = (DynamicObject)this.getModel()
            .getValue("outinvorg", seq);
        if (org == null) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请先录入调出库存组织", "MdcApplyBillEditTplPlugin_3", "scmc-mm-mdc"));
            e.setCancel(true);
            return;
        }
        this.warehouseFilter(org, e);
    }

    private void warehouseFilter(DynamicObject org, BeforeF7SelectEvent e) {
        // The org pk is turned into a long through its string form. Null entries in the returned
        // array are dropped before filtering.
        Long[] warehouseids = MdcApplyBillUtils.getAllFinishInitWarehouseIDs(Long.parseLong(org.getPkValue()
            .toString()));
        List<Long> ids = new ArrayList<>();
        for (Long warehouseid : warehouseids) {
            if (warehouseid != null) {
                ids.add(warehouseid);
            }
        }
        // 无可用仓库时按不存在的id过滤，使列表为空
        if (!ids.isEmpty()) {
            ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "in", ids);
            listShowParameter.getListFilterParameter()
                .getQFilters()
                .add(qfilter);
        } else {
            ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "=", 0L);
            listShowParameter.getListFilterParameter()
                .getQFilters()
                .add(qfilter);
        }
    }

    /**
     * The inbound location F7 needs a warehouse on the selected row and uses the same location
     * filter as the outbound side.
     */
    private void locationFieldBeforeF7Select(BeforeF7SelectEvent e) {
        int seq = this.getSelectEntryRowIndex();
        DynamicObject warehouse = (DynamicObject)this.getModel()
            .getValue("warehouse", seq);
        if (warehouse == null) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请先录入供货仓库", "MdcApplyBillEditTplPlugin_4", "scmc-mm-mdc"));
            e.setCancel(true);
            return;
        }
        this.locationFilter(warehouse, e);
    }

    /**
     * The warehouse F7 filters by the header inventory org, not a row value.
     */
    private void warehouseFieldBeforeF7Select(BeforeF7SelectEvent e) {
        DynamicObject org = (DynamicObject)this.getModel()
            .getValue("invorg");
        if (org == null) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请先录入库存组织", "MdcApplyBillEditTplPlugin_5", "scmc-mm-mdc"));
            e.setCancel(true);
            return;
        }
        this.warehouseFilter(org, e);
    }

    /**
     * With supplymode "bos_org" and a header inventory org, the supplier list allows the org's
     * owners and also the org itself when fisaccounting is true. Unlike setSupplyDefalut, both can
     * appear together here. Other supply modes get no filter.
     */
    private void supplierFieldBeforeF7Select(BeforeF7SelectEvent e) {
        int index = this.getSelectEntryRowIndex();
        String supplyfield = (String)this.getModel()
            .getValue("supplymode", index);
        DynamicObject invorg = (DynamicObject)this.getModel()
            .getValue("invorg");
        if ("bos_org".equals(supplyfield) && invorg != null) {
            ArrayList<Object> array = new ArrayList<>();
            Long orgId = (Long)invorg.getPkValue();
            List<Object> ownerArray = MdcApplyBillUtils.getOwners(orgId);
            array.addAll(ownerArray);
            // 如果存货核算的库存组织 则为自供
            if ((Boolean)invorg.get("fisaccounting")) {
                // 过滤货主内码
                array.add(invorg.get("id"));
            }
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            showParameter.getListFilterParameter()
                .getQFilters()
                .add(new QFilter("id", "in", array));
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Import post-processing is done by MdcApplyBillImportHelper, which gets this plugin along
        // with the model and view.
        MdcApplyBillImportHelper.afterImportData(e, model, view, this);
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copied bill gets the current user, department, settlement org and currency again, and
        // then every entry row is refreshed the way propertyChanged would refresh it.
        super.afterCopyData(e);

        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        // 初始化申请人
        this.applyUserInit();
        // 结算币
        this.initCurrency();

        DynamicObjectCollection billentryColl = dataEntity.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : billentryColl) {
            // The seq field starts at 1, so it is turned into a 0-based row index. Example: seq 3
            // gives index 2.
            int changeIndex = entry.getInt("seq") - 1;
            Object materialObj = entry.get("material");
            Object orderno = entry.get("orderno");
            Object qtyunit2ndObj = entry.get("qtyunit2nd");

            // Repeats the "material" change handling: supply default, rework check through
            // orderentryid, and clearing mversion.
            if (materialObj != null) {
                // 供材方式默认值
                this.setSupplyDefalut(changeIndex);
                Object orderentryid = this.getModel()
                    .getValue("orderentryid", changeIndex);
                // 处理返工业务标识字段
                if (ObjectUtils.isNotEmpty(orderentryid)) {
                    QFilter filter = new QFilter("treeentryentity.id", "=", orderentryid);

                    DynamicObject order = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(this.getModel(), 0),
                        "treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material", new QFilter[] {filter});
                    if (null != order) {
                        DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
                        this.setReworkFlag(materialObj, entrys, changeIndex);
                    }
                }
                // 修改物料时，需要置版本信息为空
                this.getModel()
                    .setValue("mversion", null, changeIndex);
            }

            // Repeats the "orderno" change handling, but without the getExtQFilter condition that
            // propertyChanged adds.
            if (orderno != null) {
                String stockno = orderno.toString();
                if (!StringUtils.isBlank(stockno)) {
                    QFilter filter = new QFilter("billno", "=", stockno);
                    filter.and(MdcApplyBillUtils.getOrderQFilter(this.getModel()));
                    DynamicObject order = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(this.getModel(), 0),
                        "treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material", new QFilter[] {filter});
                    if (order == null) {
                        MdcApplyBillUtils.setStockInfo(null, changeIndex, this.getModel());
                    } else {
                        DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
                        DynamicObject stockdym = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(this.getModel(), 1),
                            "orderno,orderid,orderentryid,billno,billtype,tracknumber,bdproject",
                            new QFilter[] {new QFilter("orderentryid", "=", entrys.get(0)
                                .getPkValue())});

                        MdcApplyBillUtils.setStockInfo(stockdym, changeIndex, this.getModel());

                        // 处理返工业务标识字段
                        this.setReworkFlag(this.getModel().getValue("material", changeIndex), entrys, changeIndex);
                    }
                } else {
                    MdcApplyBillUtils.setStockInfo(null, changeIndex, this.getModel());
                }
            }
            // When a second unit quantity is present, applies the same auditqty == qty sync as the
            // "qtyunit2nd" case, with the same scale-sensitive equals.
            if (qtyunit2ndObj != null) {
                // 处理归一化单位数量同步至 基本单位数量下
                if (this.getModel()
                    .getValue("auditqty", changeIndex)
                    .equals(this.getModel()
                        .getValue("qty", changeIndex))) {
                    this.getModel()
                        .setValue("auditbaseqty", this.getModel()
                            .getValue("baseqty", changeIndex),
                            changeIndex);
                }
            }
            // 转换基本单位、辅助单位数量
            this.setBizQtyAndUnit(changeIndex);
        }
    }

    /**
     * The settlement currency becomes the base currency of the header org. It is cleared when no
     * org is set or when CurrencyHelper returns no map.
     */
    private void initCurrency() {
        // 获取单据主组织
        DynamicObject org = (DynamicObject)this.getModel()
            .getValue("org");
        if (org == null) {
            this.getModel()
                .setValue("settlecurrency", null);
            return;
        }

        // 获取主组织下的汇率表，如果没有 则置空结算币
        Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(org.getLong("id"));
        if (map == null) {
            this.getModel()
                .setValue("settlecurrency", null);
            return;
        }
        this.getModel()
            .setValue("settlecurrency", map.get("baseCurrencyID"));
    }

}
