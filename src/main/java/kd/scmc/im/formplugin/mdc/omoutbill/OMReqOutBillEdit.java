/*
 * Links each row of the bill's "billentry" grid to an entry of an om_mftorder order and to that
 * entry's om_mftstock component list, restricts the warehouse, business-org and unit pickers, and
 * switches row fields on or off from material and warehouse attributes. A row is linked in one of
 * two ways: clicking the manubill field opens a filtered order list through showBillList, and its
 * result comes back through closedCallBack; typing an order number or entry sequence goes through
 * propertyChanged to setOrderInfo, which runs the same checks and writes the same fields. Both
 * paths check that the component list exists and has status "C", then setIsRework flags the row.
 * Page-cache flags (isIgnoreChangeListener, isIgnoreEntrySeqChange, isIgnoreChangeEntryIsAdd,
 * operation) hold shared state across events, so that values the plugin writes itself are not
 * handled again as user edits. None of the click, F7 or hyperlink handlers run unless
 * registerListener has attached them first.
 */
package kd.scmc.im.formplugin.mdc.omoutbill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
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
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.common.mdc.utils.MeasureUnitUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Form plugin that also acts as F7, hyperlink and click listener for its own controls, so one
 * instance handles model events and control events together and shares the page cache between
 * them.
 */
public class OMReqOutBillEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener, ClickListener {
    private static Log logger = LogFactory.getLog(OMReqOutBillEdit.class);

    /**
     * Field keys and entity numbers used below. Several methods repeat the same values as string
     * literals instead of these constants, so a rename must change both.
     */
    public static final String KEY_QTY = "qty";
    public static final String KEY_BIZTYPR = "biztype";
    public static final String KEY_MANUBILL = "manubill";
    public static final String KEY_MANUBILLID = "manubillid";
    public static final String KEY_MANUENTRY = "manuentry";
    public static final String KEY_MANUENTRYID = "manuentryid";
    public static final String KEY_OPERATION = "operation";
    public static final String KEY_OPERATIONID = "operationid";
    public static final String ENTITY_ORG = "bos_org";
    public static final String ENTITY_CUSTOMER = "bd_customer";
    public static final String ENTITY_SUPPLIER = "bd_supplier";
    public static final String ENTITYID_WORKSHOPSETUP = "mpdm_workshopsetup";
    public static final String ENTITYID_MANUFACTUREBILL = "om_mftorder";
    public static final String ENTITYID_STOCKBILL = "om_mftstock";
    public static final String ENTITYID_WORKPROCEDURE = "mpdm_workprocedure";
    public static final String ENTITYID_WORKCENTRE = "mpdm_workcentre";
    public static final String KEY_WAREHOUSE = "warehouse";
    public static final String KEY_ORG = "org";
    public static final String KEY_BIZORG = "bizorg";
    public static final String KEY_ENTRY = "billentry";
    /**
     * Entry collection key on om_mftorder. closedCallBack and setOrderInfo read the order's
     * entries, with their seq, id and producttype, through this key.
     */
    public static final String KEY_MANUFACTUREBILLENTRY = "treeentryentity";
    public String isinital = "false";
    private static final String KEY_BOS_ORG = "bos_org";


    public OMReqOutBillEdit() {
    }
    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Binds the controls to this plugin. The manubill text field gets a click listener, which
     * opens the order list. unit, bizorg and warehouse get F7 listeners, which filter their
     * pickers. The billentry grid gets a hyperlink listener, which opens the linked order.
     */
    @Override
    public void registerListener(EventObject e) {
        TextEdit manuBill = this.getView().getControl(KEY_MANUBILL);
        manuBill.addClickListener(this);
        UnitEdit unitEdit = this.getView().getControl("unit");
        unitEdit.addBeforeF7SelectListener(this);
        BasedataEdit orgEdit = this.getView().getControl(KEY_BIZORG);
        orgEdit.addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getView().getControl(KEY_WAREHOUSE)).addBeforeF7SelectListener(this);
        ((EntryGrid) this.getView().getControl(KEY_ENTRY)).addHyperClickListener(this);
    }

    /**
     * Narrows the list shown by each of the three pickers. Every branch cancels the picker and
     * shows a message when its prerequisite is missing, so the user never sees an unfiltered list.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        if (StringUtils.equals("warehouse", fieldKey)) {
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入库存组织", "OMReqOutBillEdit_0", "scmc-mm-mdc"));
                e.setCancel(true);
                return;
            }

            // The warehouse list is limited to the IDs WarehouseHelper returns for the header
            // inventory org. The filter is added to the list's existing filters, not used in place
            // of them.
            Long[] warehouseids = WarehouseHelper.getAllWarehouseIDs((Long)org.getPkValue());
            QFilter qfilter = new QFilter("id", "in", warehouseids);
            showParameter.getListFilterParameter().getQFilters().add(qfilter);
        } else if (StringUtils.equals("bizorg", fieldKey)) {
            DynamicObject supplyOrg = (DynamicObject)this.getModel().getValue(KEY_ORG);
            if (supplyOrg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入库存组织!", "OMReqOutBillEdit_1", "scmc-mm-mdc"));
                e.setCancel(true);
                return;
            }

            // Business-org candidates are the orgs getFromOrgs returns for view "05" from the
            // supply org toward view "04", called with true. afterBindData uses the same call to
            // pick a default.
            List<Long> idList = OrgUnitServiceHelper.getFromOrgs("05", (Long)supplyOrg.getPkValue(), "04", true);
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idList));
        } else if (StringUtils.equals("unit", fieldKey)) {
            // The unit picker works on the first selected grid row. It needs a selection because
            // the F7 event carries no row for the material lookup.
            EntryGrid entryGrid = this.getView().getControl("billentry");
            if (entryGrid.getSelectRows().length == 0) {
                this.getView().showMessage(ResManager.loadKDString("未选中分录。", "OMReqOutBillEdit_2", "scmc-mm-mdc"));
                e.setCancel(true);
                return;
            }

            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
            // With no material on the row, measureUnits is null and idList stays empty, so the
            // picker's filters are left as they were.
            DynamicObject[] measureUnits = material == null ? null : MeasureUnitUtils.getMeasureUnit(material.getLong("id"));
            ArrayList<Long> idList = new ArrayList();
            if (measureUnits != null && measureUnits.length > 0) {
                for(int i = 0; i < measureUnits.length; ++i) {
                    idList.add(measureUnits[i].getDynamicObject("measureunitid").getLong("id"));
                }
            }

            // The material's unit IDs are not added as a new filter. They are appended to the
            // value list of every existing "id in" filter the picker already carries. For example,
            // id in [1,2] with units 5 and 6 becomes id in [1,2,5,6]. If no such filter exists
            // nothing is added, and each matching filter's value must be an ArrayList for the cast
            // to work.
            if (CollectionUtils.isNotEmpty(idList)) {
                List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                List<QFilter> collect = qFilters.stream().filter((filter) -> {
                    return "in".equals(filter.getCP()) && "id".equals(filter.getProperty());
                }).collect(Collectors.toList());
                Iterator<QFilter> iterator = collect.iterator();

                while(iterator.hasNext()) {
                    QFilter qFilter = iterator.next();
                    ArrayList value = (ArrayList)qFilter.getValue();
                    value.addAll(idList);
                }
            }
        }

    }

    /**
     * Reacts to header and row edits. It returns at once while isIgnoreChangeListener is "true",
     * which afterCreateNewData sets while it fills defaults.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("true".equals(this.getPageCache().get("isIgnoreChangeListener"))) {
            return;
        }

        // Only the first change-set entry is read. When one event changes several rows, only the
        // first one's new value and row are used.
        Object newValue = e.getChangeSet()[0].getNewValue();
        // A new inventory scheme can change each row's outkeepertype, so outkeeper enablement is
        // worked out again for every row.
        if ("invscheme".equals(key)) {
            this.initEntryKeeper();
        }

        // A material change locks mversion on the changed row when its master has material
        // versions off. It does not unlock the field when versions are on; setEnableByMaterial
        // does that after operations. A row with no master ends the handler here.
        if ("materialmasterid".equals(key) || "material".equals(key)) {
            int changedRow = e.getChangeSet()[0].getRowIndex();
            DynamicObject value = (DynamicObject)this.getModel().getValue("material", changedRow);
            DynamicObject master = value == null ? null : value.getDynamicObject("masterid");
            DynamicObjectCollection invBillEntryList = (DynamicObjectCollection)this.getModel().getValue("billentry");
            if (master == null) {
                return;
            }

            boolean isEnableVersion = master.getBoolean("isenablematerialversion");
            if (!isEnableVersion) {
                this.getView().setEnable(Boolean.FALSE, changedRow, new String[]{"mversion"});
            }
        }

        // The branches below act on the first selected grid row, not on the row in the change set.
        // With nothing selected, manubill, manuentry and operation edits get no follow-up.
        EntryGrid entryGrid = this.getView().getControl("billentry");
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }

        ChangeData cd = e.getChangeSet()[0];
        int rowIndex = entryGrid.getSelectRows()[0];
        DynamicObject entryDyn = this.getModel().getEntryRowEntity("billentry", rowIndex);
        String orderno;
        String manuentry;
        // A blank order number clears every field the link wrote: order, entry, source, main-bill
        // and sequence. A non-blank number is checked by setOrderInfo together with the row's
        // current entry sequence. A non-empty error text is shown and the old value is written
        // back through setValue(key, oldValue). An empty result means the row was filled, and the
        // rework flag is computed next.
        if ("manubill".equals(key)) {
            orderno = (String)this.getModel().getValue(KEY_MANUBILL, rowIndex);
            if (StringUtils.isBlank(orderno)) {
                this.getModel().setValue(KEY_MANUBILL, null, rowIndex);
                this.getModel().setValue(KEY_MANUBILLID, null, rowIndex);
                this.getModel().setValue("manuentryid", null, rowIndex);
                this.getModel().setValue("srcbillnumber", null, rowIndex);
                this.getModel().setValue("mainbillnumber", null, rowIndex);
                this.getModel().setValue("mainbillid", null, rowIndex);
                this.getModel().setValue("mainbillentity", null, rowIndex);
                this.getModel().setValue("manuentry", null, rowIndex);
            } else {
                manuentry = (String)this.getModel().getValue("manuentry", rowIndex);
                String setOrderInfo = this.setOrderInfo(rowIndex, orderno, manuentry);
                if (!StringUtils.isBlank(setOrderInfo)) {
                    this.getView().showTipNotification(setOrderInfo);
                    this.getModel().setValue(key, cd.getOldValue());
                } else {
                    this.setIsRework(entryDyn);
                }
            }

            // Sets isIgnoreChangeListener back to "false" once the branch is done, whether or not
            // the order was accepted.
            this.getPageCache().put("isIgnoreChangeListener", "false");
        }

        // Skipped while isIgnoreEntrySeqChange is "true". closedCallBack sets that flag while it
        // writes the sequence of an entry picked from the list, so the pick is not sent through
        // setOrderInfo again halfway through.
        if ("manuentry".equals(key)) {
            String isIgnoreEntrySeqChange = this.getPageCache().get("isIgnoreEntrySeqChange");
            if (!"true".equals(isIgnoreEntrySeqChange)) {
                orderno = (String)this.getModel().getValue(KEY_MANUBILL, rowIndex);
                manuentry = (String)this.getModel().getValue(KEY_MANUENTRY, rowIndex);
                String setOrderInfo = this.setOrderInfo(rowIndex, orderno, manuentry);
                if (!StringUtils.isBlank(setOrderInfo)) {
                    this.getView().showTipNotification(setOrderInfo);
                    this.getModel().setValue(key, cd.getOldValue());
                } else {
                    this.setIsRework(entryDyn);
                }
            }

            this.getPageCache().put("isIgnoreChangeListener", "false");
        }

        // Keeps operation tied to the last procedure picked from a list. A blank value clears
        // operationid. With no cached pick, operationid is cleared too. Otherwise, typed text that
        // differs from the cached number is replaced by it. For example, cached "OP10" and typed
        // "OP20" puts "OP10" back. That write fires this branch again with a value equal to the
        // cache, so it stops there.
        if ("operation".equals(key)) {
            if ("".equals(newValue) || newValue == null) {
                this.getModel().setValue("operationid", null, rowIndex);
            }

            if (this.getPageCache().get("operation") == null) {
                this.getModel().setValue("operationid", null, rowIndex);
            } else {
                String cachedOperation = this.getPageCache().get("operation");
                if (newValue != null && !newValue.toString().equals(cachedOperation)) {
                    this.getModel().setValue("operation", cachedOperation, rowIndex);
                }
            }
        }

    }

    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control con = (Control) evt.getSource();
        String sourcekey = con.getKey();
    }


    /**
     * Receives the selection from lists opened with action ID "manubill" (from showBillList) or
     * "operation". Only the first selected list row is used, and it is written to the first
     * selected grid row. With no grid selection, the pick is dropped.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        ListSelectedRowCollection rows;
        int rowIndex;
        if ("manubill".equals(closedCallBackEvent.getActionId())) {
            rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (rows != null && !rows.isEmpty()) {
                StringBuilder errMessage = new StringBuilder();
                EntryGrid entryGrid = this.getView().getControl("billentry");
                if (entryGrid.getSelectRows().length == 0) {
                    return;
                }

                rowIndex = entryGrid.getSelectRows()[0];
                Object pkValue = rows.get(0).getPrimaryKeyValue();
                // Reloads the picked order with only its id, billno, entries, entry seq and entry
                // material. That is enough to find the chosen entry and read its sequence.
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkValue, "om_mftorder", "id,billno,treeentryentity,treeentryentity.seq,treeentryentity.material");
                if (obj == null) {
                    return;
                }

                Object entryPkValue = rows.get(0).getEntryPrimaryKeyValue();
                int entrySeq = 0;

                // Finds the picked entry by its primary key and writes its seq into manuentry.
                // isIgnoreEntrySeqChange is set before the write, so propertyChanged's manuentry
                // branch does not run setOrderInfo on the new sequence.
                for(int i = 0; i < obj.getDynamicObjectCollection(KEY_MANUFACTUREBILLENTRY).size(); ++i) {
                    DynamicObject entry = obj.getDynamicObjectCollection(KEY_MANUFACTUREBILLENTRY).get(i);
                    if (entry.getPkValue().equals(entryPkValue)) {
                        entrySeq = entry.getInt("seq");
                        this.getPageCache().put("isIgnoreEntrySeqChange", "true");
                        this.getModel().setValue(KEY_MANUENTRY, entry.get("seq"), rowIndex);
                    }
                }

                DynamicObject stockObj = null;
                // The component list is found by the order entry id. It must have status "C";
                // otherwise the message names its billno. A missing list gives a separate message.
                // With no entry key, stockObj stays null and the row is not filled.
                if (null != entryPkValue) {
                    QFilter qf = new QFilter("orderentryid.id", "=", entryPkValue);
                    stockObj = BusinessDataServiceHelper.loadSingle("om_mftstock", "billno,billstatus,stockentry,stockentry.id", qf.toArray());
                    if (stockObj != null) {
                        String stockBillstatus = stockObj.getString("billstatus");
                        if (!"C".equals(stockBillstatus)) {
                            errMessage.append(String.format(ResManager.loadKDString("委外组件清单%s未审核。", "OMReqOutBillEdit_5", "scmc-mm-mdc"), stockObj.getString("billno")));
                        }
                    } else {
                        errMessage.append(ResManager.loadKDString("委外工单行无相应委外组件清单。", "OMReqOutBillEdit_6", "scmc-mm-mdc"));
                    }
                }

                // Writes the order, entry and component-list fields only when no error was
                // collected and a component list was found. The order billno is also cached under
                // "manubill".
                if (StringUtils.isBlank(errMessage) && null != stockObj) {
                    this.getPageCache().put("isIgnoreEntrySeqChange", "false");
                    this.getPageCache().put(KEY_MANUBILL, obj.getString("billno"));
                    this.getModel().setValue(KEY_MANUBILL, obj.getString("billno"), rowIndex);
                    this.getModel().setValue(KEY_MANUBILLID, obj.getPkValue(), rowIndex);
                    this.getModel().setValue("manuentryid", entryPkValue, rowIndex);
                    this.getModel().setValue("srcbillnumber", stockObj.getString("billno"), rowIndex);
                    this.getModel().setValue("mainbillnumber", stockObj.getString("billno"), rowIndex);
                    this.getModel().setValue("mainbillid", stockObj.getString("id"), rowIndex);
                    this.getModel().setValue("mainbillentity", "om_mftstock", rowIndex);
                } else {
                    // isIgnoreEntrySeqChange is cleared on both paths, so later manual edits to
                    // the entry sequence are checked again by propertyChanged.
                    this.getPageCache().put("isIgnoreEntrySeqChange", "false");
                    this.getView().showTipNotification(errMessage.toString());
                }
            }
        }

        // The picked work procedure is read from cache. Its number is put in the page cache before
        // operation is written, so the check in propertyChanged finds the same value and accepts
        // it.
        if ("operation".equals(closedCallBackEvent.getActionId())) {
            rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (rows != null && !rows.isEmpty()) {
                EntryGrid entryGrid = this.getView().getControl("billentry");
                if (entryGrid.getSelectRows().length == 0) {
                    return;
                }

                rowIndex = entryGrid.getSelectRows()[0];
                Object pkValue = rows.get(0).getPrimaryKeyValue();
                DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "mpdm_workprocedure");
                if (obj == null) {
                    return;
                }

                this.getPageCache().put("operation", obj.getString("number"));
                this.getModel().setValue("operation", obj.getString("number"), rowIndex);
                this.getModel().setValue("operationid", obj.getPkValue(), rowIndex);
            }
        }

    }

    /**
     * Brackets the defaulting with isIgnoreChangeListener "true" so that filling supplyowner and
     * setting keeper enablement do not run propertyChanged's row logic. The flag is set back to
     * "false" afterwards.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getPageCache().put("isIgnoreChangeListener", "true");
        this.setSupplyOwner();
        this.initEntryKeeper();
        this.getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * Sets, row by row, whether outkeeper can be edited. It is editable when outkeepertype is
     * bd_supplier or bd_customer and locked for bos_org. Rows with a null type or any other type
     * keep their current state.
     */
    private void initEntryKeeper() {
        IDataModel model = this.getModel();
        int entryRowCount = model.getEntryRowCount(KEY_ENTRY);

        for(int i = 0; i < entryRowCount; ++i) {
            Object keeperTypeObj = model.getValue("outkeepertype", i);
            if (keeperTypeObj != null) {
                switch(keeperTypeObj.toString()) {
                    case "bd_supplier":
                    case "bd_customer":
                        this.getView().setEnable(Boolean.TRUE, i, new String[]{"outkeeper"});
                        break;
                    case "bos_org":
                        this.getView().setEnable(Boolean.FALSE, i, new String[]{"outkeeper"});
                }
            }
        }

    }

    /**
     * Only the im_mdc_omfeedbill form gets this treatment: the addrow control is enabled and an
     * empty bizorg gets a default chosen from the supply org.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getPageCache().put("isIgnoreChangeListener", "true");
        this.getPageCache().put("isIgnoreChangeListener", "false");
        String formId = this.getModel().getDataEntityType().getName();
        boolean isMftReqOut = "im_mdc_omfeedbill".equals(formId);
        IFormView view = this.getView();
        if (isMftReqOut) {
            view.setEnable(true, new String[]{"addrow"});
            DynamicObject bizorg = (DynamicObject)this.getModel().getValue(KEY_BIZORG);
            if (null == bizorg) {
                DynamicObject supplyOrg = (DynamicObject)this.getModel().getValue(KEY_ORG);
                if (supplyOrg != null) {
                    // The supply org itself is preferred when it is among the candidates;
                    // otherwise the first candidate is used. For example, supply org 100 with
                    // candidates [200,100] gives 100, and candidates [200,300] give 200. With no
                    // candidates, the first org of view "04" is used, and bizorg stays empty if
                    // that list is empty too.
                    List<Long> idList = OrgUnitServiceHelper.getFromOrgs("05", (Long)supplyOrg.getPkValue(), "04", true);
                    if (null != idList && idList.size() > 0) {
                        Long supplyOrgId = supplyOrg.getLong("id");
                        if (idList.contains(supplyOrgId)) {
                            this.getModel().setValue(KEY_BIZORG, supplyOrgId);
                        } else {
                            this.getModel().setValue(KEY_BIZORG, idList.get(0));
                        }
                    } else {
                        List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewNumber("04", false);
                        if (orgIds.size() > 0) {
                            this.getModel().setValue(KEY_BIZORG, orgIds.get(0));
                        }
                    }
                }
            }
        }

    }

    /**
     * Fills supplyowner from the header org only when the org is set and supplyowner is still
     * empty, so a value already present is never overwritten.
     */
    private void setSupplyOwner() {
        DynamicObject org = (DynamicObject)this.getModel().getValue(KEY_ORG);
        DynamicObject supplyowner = (DynamicObject)this.getModel().getValue("supplyowner");
        if (!this.isNull(org) && this.isNull(supplyowner)) {
            supplyowner = getAccountByOrg(org.getLong("id"), "05");
            this.getModel().setValue("supplyowner", supplyowner);
        }

    }

    /**
     * Treats a blank or whitespace-only String like null. Any other non-null object counts as
     * present.
     */
    private boolean isNull(Object obj) {
        if (obj instanceof String) {
            return obj == null || obj.toString().trim().length() == 0;
        } else {
            return obj == null;
        }
    }

    /**
     * Returns the bos_org loaded from cache for the first org that getFromOrgs gives for the org
     * type toward view "10". A null org ID or an empty result gives null, which leaves supplyowner
     * empty.
     */
    private static DynamicObject getAccountByOrg(Long orgId, String orgType) {
        if (orgId == null) {
            return null;
        } else {
            List<Long> idList = OrgUnitServiceHelper.getFromOrgs(orgType, orgId, "10");
            Object settleOrgId = null;
            DynamicObject account = null;
            if (idList != null && idList.size() > 0) {
                settleOrgId = idList.get(0);
                account = BusinessDataServiceHelper.loadSingleFromCache(settleOrgId, "bos_org");
            }

            return account;
        }
    }

    /**
     * Records in the page cache, as the string "true", that data was loaded.
     */
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        this.getPageCache().put("isinital", Boolean.TRUE.toString());
    }



    /**
     * Unaudit gets the option variable ismanual set to "true". A row copy sets
     * isIgnoreChangeEntryIsAdd so that afterAddRow does not mark copied rows as added.
     * afterDoOperation clears the flag.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source = (FormOperate)e.getSource();
        String operateKey = source.getOperateKey();
        if ("unaudit".equals(operateKey)) {
            source.getOption().setVariableValue("ismanual", "true");
        }

        if ("copyentryrow".equals(operateKey)) {
            this.getPageCache().put("isIgnoreChangeEntryIsAdd", "true");
        }

    }

    /**
     * After every operation, enablement is applied again to every row from its material and
     * warehouse. Then unit enablement follows the form: always editable on im_mdc_omoutbill, and
     * on im_mdc_omreturnbill locked only when the parent form is im_mdc_omoutbill. Rows without a
     * material or master keep their unit state.
     */
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String parentFormId = formShowParameter.getParentFormId();
        IDataModel bill = this.getModel();
        DynamicObjectCollection invBillEntryList = (DynamicObjectCollection)bill.getValue(KEY_ENTRY);
        int entrySize = invBillEntryList.size();

        int rowIndex;
        DynamicObject master;
        for(rowIndex = 0; rowIndex < entrySize; ++rowIndex) {
            this.setEnableByMaterial(invBillEntryList.get(rowIndex), rowIndex, this.getView());
            DynamicObject object = invBillEntryList.get(rowIndex).getDynamicObject("material");
            if (object != null) {
                master = object.getDynamicObject("masterid");
                if (master != null) {
                    String name = this.getModel().getDataEntityType().getName();
                    if ("im_mdc_omoutbill".equals(name)) {
                        this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"unit"});
                    }

                    if ("im_mdc_omreturnbill".equals(name)) {
                        if ("im_mdc_omoutbill".equals(parentFormId)) {
                            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"unit"});
                        } else {
                            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"unit"});
                        }
                    }
                }
            }
        }

        // A new-entry operation marks the first selected row with isadd "1"; with no selection
        // nothing is marked.
        if ("newentry".equals(e.getOperateKey())) {
            EntryGrid entryGrid = this.getView().getControl("billentry");
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }

            rowIndex = entryGrid.getSelectRows()[0];
            this.getModel().setValue("isadd", "1", rowIndex);
        }

        if ("copyentryrow".equals(e.getOperateKey())) {
            this.getPageCache().put("isIgnoreChangeEntryIsAdd", "false");
        }

    }

    /**
     * Marks each new billentry row isadd "1" when it has no billentry_lk link rows. Rows carrying
     * link data keep their value. The whole step is skipped while a row copy is running.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        if (!"true".equals(this.getPageCache().get("isIgnoreChangeEntryIsAdd")) && "billentry".equals(entryName)) {
            RowDataEntity[] rows = e.getRowDataEntities();

            for(RowDataEntity row : rows) {
                int rowIndex = row.getRowIndex();
                DynamicObject entry = this.getModel().getEntryEntity(KEY_ENTRY).get(rowIndex);
                DynamicObjectCollection linkColl = entry.getDynamicObjectCollection("billentry_lk");
                if (linkColl == null || linkColl.size() == 0) {
                    this.getModel().setValue("isadd", "1", rowIndex);
                }
            }
        }

    }

    /**
     * Rows with no material keep their current field states.
     */
    private void setEnableByMaterial(DynamicObject entry, int index, IFormView view) {
        DynamicObject stockMaterial = entry.getDynamicObject("material");
        if (stockMaterial == null) {
        } else {
            DynamicObject material = null;
            if (!"bd_material".equals(stockMaterial.getDataEntityType().getName())) {
                // Version, aux-property and second-unit switches come from the master object. When
                // no master object is available, KDBizException is thrown, which ends the
                // operation's follow-up for all later rows.
                material = stockMaterial.getDynamicObject("masterid");
            }

            if (material == null) {
                throw new KDBizException(ResManager.loadKDString("元数据配置有误：物料策略需引用物料【启用辅助属性 /isuseauxpty】属性", "OMReqOutBillEdit_4", "scmc-im-formplugin"));
            } else {
                boolean isEnableVersion = material.getBoolean("isenablematerialversion");
                this.getView().setEnable(isEnableVersion, index, new String[]{"mversion"});
                boolean isUseAuxpty = material.getBoolean("isuseauxpty");
                view.setEnable(isUseAuxpty, index, new String[]{"auxpty"});
                DynamicObject unit2nd = material.getDynamicObject("auxptyunit");
                view.setEnable(unit2nd != null, index, new String[]{"qtyunit2nd"});
                // Lot and shelf-life dates follow flags on the row's material object. location
                // follows the row warehouse's isopenlocation and is locked when the row has no
                // warehouse.
                boolean enableLot = stockMaterial.getBoolean("enablelot");
                view.setEnable(enableLot, index, new String[]{"lotnumber"});
                DynamicObject warehouse = entry.getDynamicObject("warehouse");
                boolean isopenlocation = warehouse != null && warehouse.getBoolean("isopenlocation");
                view.setEnable(isopenlocation, index, new String[]{"location"});
                boolean isEnableShelfLife = stockMaterial.getBoolean("enableshelflifemgr");
                view.setEnable(isEnableShelfLife, index, new String[]{"producedate"});
                view.setEnable(isEnableShelfLife, index, new String[]{"expirydate"});
            }
        }
    }

    /**
     * Clicking the manubill link opens the om_mftorder stored in manubillid as a read-only bill in
     * a new main tab. A row without an order ID does nothing.
     */
    public void hyperLinkClick(HyperLinkClickEvent event) {
        Object manubillid;
        BillShowParameter showParameter;
        if (StringUtils.equals(KEY_MANUBILL, event.getFieldName())) {
            manubillid = this.getModel().getValue(KEY_MANUBILLID, event.getRowIndex());
            if (manubillid != null) {
                showParameter = new BillShowParameter();
                showParameter.setFormId("om_mftorder");
                showParameter.setPkId(manubillid);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
            }
        }

    }

    /**
     * Checks an order number and optional entry sequence, and on success fills the row. It returns
     * "" on success, or when the order number is blank, in which case nothing is changed.
     * Otherwise it returns the error text for the caller to show. The filter has the same header
     * and entry conditions as showBillList, so a typed order must meet the same rules as one
     * picked from the list. An empty bizorg filters on org 0.
     */
    private String setOrderInfo(int rowIndex, String orderno, String manuentryStr) {
        String result = "";
        if (StringUtils.isNotBlank(orderno)) {
            QFilter filter = new QFilter("billno", "=", orderno);
            String seqInfo = ResManager.loadKDString("分录", "OMReqOutBillEdit_7", "scmc-mm-mdc");
            int manuentry;
            // A sequence is parsed with NumberUtils.toInt, which gives 0 for text that is not a
            // number, and becomes an entry filter; seqInfo then names it in the error text. For
            // example, "2" filters treeentryentity.seq = 2. Without a sequence, seqInfo stays the
            // plain entry label.
            if (StringUtils.isNotBlank(manuentryStr)) {
                manuentry = NumberUtils.toInt(manuentryStr);
                filter.and(new QFilter("treeentryentity.seq", "=", manuentry));
                seqInfo = String.format(ResManager.loadKDString("第%1$s", "OMReqOutBillEdit_8", "scmc-mm-mdc"), manuentryStr);
            }

            filter.and(new QFilter("billstatus", "=", "C"));
            filter.and(new QFilter("transactiontype.isoffreqallowed", "=", true));
            filter.and(new QFilter("treeentryentity.planstatus", "in", new Object[]{"C"}));
            filter.and(new QFilter("treeentryentity.bizstatus", "=", "A"));
            filter.and(new QFilter("treeentryentity.producttype", "=", "C"));
            DynamicObject org = (DynamicObject)this.getModel().getValue(KEY_BIZORG);
            if (org != null) {
                filter.and(new QFilter("org", "=", org.getPkValue()));
            } else {
                filter.and(new QFilter("org", "=", 0L));
            }

            DynamicObject orderBill = BusinessDataServiceHelper.loadSingleFromCache("om_mftorder", "billno,treeentryentity.seq,treeentryentity.id,treeentryentity.producttype,treeentryentity.tracknumber,treeentryentity.bdproject", filter.toArray());
            DynamicObject orderEntry = null;
            if (null != orderBill) {
                DynamicObjectCollection orderEntrys = orderBill.getDynamicObjectCollection(KEY_MANUFACTUREBILLENTRY);
                Iterator<DynamicObject> iterator = orderEntrys.iterator();

                // Without an entry number take the first main-product entry, otherwise the entry with that number
                while(iterator.hasNext()) {
                    DynamicObject temp = iterator.next();
                    long seq = temp.getInt("seq");
                    String producttype = temp.getString("producttype");
                    if (StringUtils.isBlank(manuentryStr) && StringUtils.equals("C", producttype) || StringUtils.isNotBlank(manuentryStr) && Integer.parseInt(manuentryStr) == seq) {
                        orderEntry = temp;
                        break;
                    }
                }
            }

            // Applies the same component-list rule as closedCallBack: the list must exist and have
            // status "C". On success it also writes the entry sequence, track number and project
            // from the order entry, which the list-pick path does not.
            if (null != orderEntry) {
                long orderentryid = orderEntry.getLong("id");
                QFilter qf = new QFilter("orderentryid.id", "=", orderentryid);
                DynamicObject stockObj = BusinessDataServiceHelper.loadSingle("om_mftstock", "billno,billstatus,stockentry,stockentry.id", qf.toArray());
                if (stockObj != null) {
                    if (!"C".equals(stockObj.getString("billstatus"))) {
                        result = String.format(ResManager.loadKDString("委外组件清单%s未审核。", "OMReqOutBillEdit_5", "scmc-mm-mdc"), stockObj.getString("billno"));
                    } else {
                        this.getModel().setValue(KEY_MANUBILL, orderBill.getString("billno"), rowIndex);
                        this.getModel().setValue(KEY_MANUBILLID, orderBill.getPkValue(), rowIndex);
                        this.getModel().setValue("manuentryid", orderEntry.getPkValue(), rowIndex);
                        this.getModel().setValue("srcbillnumber", stockObj.getString("billno"), rowIndex);
                        this.getModel().setValue("mainbillnumber", stockObj.getString("billno"), rowIndex);
                        this.getModel().setValue("mainbillid", stockObj.getString("id"), rowIndex);
                        this.getModel().setValue("mainbillentity", "om_mftstock", rowIndex);
                        this.getModel().setValue("manuentry", orderEntry.get("seq"), rowIndex);
                        this.getModel().setValue("tracknumber", orderEntry.get("tracknumber"), rowIndex);
                        this.getModel().setValue("project", orderEntry.get("bdproject"), rowIndex);
                    }
                } else {
                    // No component list for the matched entry: the error names the order number
                    // and the entry's seq.
                    result = String.format(ResManager.loadKDString("委外工单%1$s第%2$s行无对应委外组件清单。", "OMReqOutBillEdit_9", "scmc-mm-mdc"), orderno, orderEntry.getInt("seq"));
                }
            } else {
                // No order matched every condition, or no entry fit the loop above: the error
                // lists the required order conditions.
                result = String.format(ResManager.loadKDString("委外工单[%1$s]%2$s行不满足[委外工单单据已审核，分录产品类型为主产品，计划状态已下达，业务状态正常，生产事务类型.允许组件清单外领料=是]或者无分录数据。", "OMReqOutBillEdit_10", "scmc-mm-mdc"), orderno, seqInfo);
            }
        }

        return result;
    }

    /**
     * isrework is true only when the order entry stored in manuentryid exists on om_mftorder with
     * a material whose masterid equals this row's material master. Zero IDs or a missing material
     * give false. The target row index is seq minus one, so seq 3 writes row 2.
     */
    private void setIsRework(DynamicObject billEntry) {
        if (null != billEntry) {
            boolean existsFlag = false;
            DynamicObject invMaterial = billEntry.getDynamicObject("material");
            if (null != invMaterial) {
                DynamicObject master = invMaterial.getDynamicObject("masterid");
                long masterid = master.getLong("id");
                long orderEntryId = billEntry.getLong("manuentryid");
                if (masterid != 0L && orderEntryId != 0L) {
                    QFilter qFilter = new QFilter("treeentryentity.material.masterid", "=", masterid);
                    qFilter.and("treeentryentity.id", "=", orderEntryId);
                    existsFlag = QueryServiceHelper.exists("om_mftorder", qFilter.toArray());
                }
            }

            this.getModel().setValue("isrework", existsFlag, billEntry.getInt("seq") - 1);
        }

    }

    /**
     * Only a click on the manubill field opens the order list; clicks on other controls are
     * ignored.
     */
    public void click(EventObject evt) {
        Control sourceField = (Control)evt.getSource();
        if (StringUtils.equals(sourceField.getKey(), "manubill")) {
            this.showBillList(sourceField.getKey());
        }

    }

    /**
     * Opens the order list for a single pick, with the same status, transaction-type, plan,
     * business, product-type and org filters as setOrderInfo. The close callback uses sourcekey as
     * its action ID, which routes the result to closedCallBack's "manubill" branch.
     */
    private void showBillList(String sourcekey) {
        if (!StringUtils.isEmpty(sourcekey)) {
            List<QFilter> qFilters = new ArrayList();
            qFilters.add(new QFilter("billstatus", "=", "C"));
            qFilters.add(new QFilter("transactiontype.isoffreqallowed", "=", true));
            qFilters.add(new QFilter("treeentryentity.planstatus", "in", new Object[]{"C"}));
            qFilters.add(new QFilter("treeentryentity.bizstatus", "=", "A"));
            qFilters.add(new QFilter("treeentryentity.producttype", "=", "C"));
            DynamicObject org = (DynamicObject)this.getModel().getValue(KEY_BIZORG);
            if (org != null) {
                qFilters.add (new QFilter("org", "=", org.getPkValue()));
            } else {
                qFilters.add(new QFilter("org", "=", 0L));
            }

            DynamicObject bizdept = (DynamicObject)this.getModel().getValue("bizdept");
            if (null != bizdept) {
                // With a business department set, orders are also limited to entries whose
                // producedept is 0 or that department. For example, department 500 gives
                // producedept in {0, 500}.
                Set<Long> bizdeptIds = new HashSet(16);
                bizdeptIds.add(0L);
                bizdeptIds.add(bizdept.getLong("id"));
                QFilter bizdeptFilter = new QFilter("treeentryentity.producedept", "in", bizdeptIds);
                qFilters.add(bizdeptFilter);
            }

            ListShowParameter showParameter = ShowFormHelper.createShowListForm("om_mftorder",false);
            showParameter.getListFilterParameter().setQFilters(qFilters);
            CloseCallBack closeCallBack = new CloseCallBack(this, sourcekey);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }

    }
}
