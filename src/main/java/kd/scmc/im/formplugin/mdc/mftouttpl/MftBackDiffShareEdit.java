/*
 * Builds a difference-sharing bill that compares real-time inventory with counted quantities and
 * spreads each difference over production orders that had goods received in a date range. A query
 * fills two entries: billentry holds inventory rows with book, counted and difference quantities,
 * and billentry1 holds production order lines with their summed inbound base quantity. Editing a
 * counted quantity or a difference recomputes the other. Before each share, unshare, generate or
 * ungenerate operation, the state is checked and a modal progress form opens; closedCallBack then
 * reports the counts and can chain a follow-up operation through the page-cache key opKey. The
 * page-cache key operateBaseInfo records the last changed header filter, and save or submit stays
 * blocked until a new query resets it to "0".
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.common.mdc.utils.ManuFactureTraceUtils;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;
import kd.scmc.im.utils.DateUtils;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 生产领料/退料差异分摊编辑表单插件.
 */
public class MftBackDiffShareEdit extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, BeforeF7SelectListener, HyperLinkClickListener, EntryGridBindDataListener {

    private final static Log logger = LogFactory.getLog(MftBackDiffShareEdit.class);

    /**
     * Maps each header filter field to its localized label. propertyChanged stores a changed key
     * from this map in the page cache as operateBaseInfo, and beforeDoOperation looks the key up
     * here to name the field in the save/submit warning. indatestart and indateend share one
     * label, so either change names the same inbound period.
     */
    private static Map<String, String> baseDataName = new HashMap<String, String>(16) {
        {
            put("producedept", ResManager.loadKDString("生产部门", "MftBackDiffShareEdit_31", "scmc-mm-mdc"));
            put("indatestart", ResManager.loadKDString("入库期间", "MftBackDiffShareEdit_48", "scmc-mm-mdc"));
            put("indateend", ResManager.loadKDString("入库期间", "MftBackDiffShareEdit_48", "scmc-mm-mdc"));
            put("invorg", ResManager.loadKDString("库存组织", "MftBackDiffShareEdit_33", "scmc-mm-mdc"));
            put("smaterial", ResManager.loadKDString("物料编码从", "MftBackDiffShareEdit_34", "scmc-mm-mdc"));
            put("ematerial", ResManager.loadKDString("物料编码至", "MftBackDiffShareEdit_35", "scmc-mm-mdc"));
            put("mulshift", ResManager.loadKDString("班次", "MftBackDiffShareEdit_49", "scmc-mm-mdc"));
            put("mulwarehouse", ResManager.loadKDString("仓库", "MftBackDiffShareEdit_36", "scmc-mm-mdc"));
            put("mullocation", ResManager.loadKDString("仓位", "MftBackDiffShareEdit_50", "scmc-mm-mdc"));
        }
    };

    /**
     * Field list for the pom_mftorder query in insertBillEntry; getmftBillEntry reads billno,
     * transactiontype and the treeentryentity fields from each result row, so any field it reads
     * must be listed here.
     */
    private static String getMftOrderSelects(){
        final String selects = "billno,id,org,transactiontype,treeentryentity.id,treeentryentity.bdproject,treeentryentity.producttype,treeentryentity.material,treeentryentity.unit,"
                +"treeentryentity.producedept,treeentryentity.qty,treeentryentity.baseunit,treeentryentity.baseqty,treeentryentity.tracknumber,treeentryentity.configuredcode";
        return selects;
    }

    /**
     * Wires the grids and lookup fields to this plugin: a hyperlink click on billentry1 goes to
     * hyperLinkClick, and every lookup field goes to beforeF7Select. Each BasedataEdit is
     * registered only when the view returns a non-null control, so the method does not fail when a
     * layout lacks one of these fields.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 生产
        EntryGrid entryGrid = this.getView().getControl("billentry1");
        entryGrid.addHyperClickListener(this);
        // 库存
        EntryGrid billentry = this.getView().getControl("billentry");
        billentry.addRowClickListener(this);
        this.addClickListeners("orderno");
        // 库存组织
        BasedataEdit invorg = getView().getControl("invorg");
        if (invorg != null) {
            invorg.addBeforeF7SelectListener(this);
        }
        //生产部门
        BasedataEdit producedept = getView().getControl("producedept");
        if (producedept != null) {
            producedept.addBeforeF7SelectListener(this);
        }
        //物料编码从
        BasedataEdit smaterial = getView().getControl("smaterial");
        if (smaterial != null) {
            smaterial.addBeforeF7SelectListener(this);
        }
        //物料编码至
        BasedataEdit ematerial = getView().getControl("ematerial");
        if (ematerial != null) {
            ematerial.addBeforeF7SelectListener(this);
        }
        //明细数据物料编码
        BasedataEdit material = getView().getControl("material");
        if (material != null) {
            material.addBeforeF7SelectListener(this);
        }
       //明细数据仓库
        BasedataEdit warehouse = getView().getControl("warehouse");
        if (warehouse != null) {
            warehouse.addBeforeF7SelectListener(this);
        }
        //多选仓库
        BasedataEdit mulwarehouse = getView().getControl("mulwarehouse");
        if (mulwarehouse != null) {
            mulwarehouse.addBeforeF7SelectListener(this);
        }
        //多选仓位
        BasedataEdit mullocation = getView().getControl("mullocation");
        if (mullocation != null) {
            mullocation.addBeforeF7SelectListener(this);
        }
        //明细数据仓位
        BasedataEdit location2 = getView().getControl("location2");
        if (location2 != null) {
            location2.addBeforeF7SelectListener(this);
        }
        // The data-bind listener for billentry1 is attached here; initialize attaches the same
        // listener for billentry.
        entryGrid.addDataBindListener(this);

    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {

    }

    /**
     * Rows the user adds by hand to billentry have no materielmasterid yet, so they are flagged
     * isadd. getRepeatEntryId keeps isadd rows and deletes all other rows when the query runs
     * again. Only the first row of the event is checked.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // 手工添加的库存行，标记为新增行
        String entityName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        if ("billentry".equals(entityName)) {
            RowDataEntity t = e.getRowDataEntities()[0];
            if (isNull(model.getValue("materielmasterid", t.getRowIndex()))) {
                model.setValue("isadd", Boolean.TRUE, t.getRowIndex());
            }
        }

    }

    /**
     * Adds the data-bind listener for billentry here, while registerListener does the same for
     * billentry1.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getView().getControl("billentry");
        entryGrid.addDataBindListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Defaults both inbound dates to the start of today and picks a default inventory organization
     * from the candidates for the production organization. If the production organization is a
     * candidate it is used; otherwise the first candidate is used. Example: org 100 with
     * candidates [200, 100] gives 100, and candidates [200, 300] give 200. With no production
     * organization, only the dates are refreshed.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Date dayStartTime = DateUtils.getDayStartTime(new Date());
        getModel().setValue("indatestart", dayStartTime);
        getModel().setValue("indateend", dayStartTime);
        DynamicObject orgDym = (DynamicObject) this.getModel().getValue("org");
        if (orgDym == null) {
            getView().updateView("indatestart");
            getView().updateView("indateend");
            return;
        }
        // getPkValue is cast straight to Long; getInwareOrgFilter and the invorg value both expect
        // a numeric organization id.
        Long orgid = (Long) orgDym.getPkValue();
        List<Long> inwareOrgFilter = this.getInwareOrgFilter(orgid);
        if (!inwareOrgFilter.isEmpty()) {
            if (inwareOrgFilter.contains(orgid)) {
                getModel().setValue("invorg", orgid);
            } else {
                getModel().setValue("invorg", inwareOrgFilter.get(0));
            }
        }
        this.getView().updateView("indatestart");
        this.getView().updateView("indateend");
        this.getView().updateView("invorg");
    }

    /**
     * Handles the results of several operation keys. The checks are independent if statements
     * rather than an else-if chain, so each key is compared in turn and one operation only matches
     * its own block.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        FormOperate op = (FormOperate) e.getSource();
        IDataModel model = this.getModel();
        if (!StringUtils.equals("newentryinv", op.getOperateKey())) {
        }
        if (StringUtils.equals("deleteentryinv", op.getOperateKey())) {
        }
        // Combined share-and-generate. After the first step succeeds, opKey is stored so that
        // closedCallBack, after the bfshare progress form closes, goes on to invoke generate. If
        // bfshare cannot be started, opKey is cleared so nothing is chained.
        if (StringUtils.equals("shareandpush", op.getOperateKey())) {
            OperationResult operationResult = e.getOperationResult();
            if (operationResult.isSuccess()) {
                this.getView().getPageCache().put("opKey", "shareandpush");
                if (!this.getView().invokeOperation("bfshare").isSuccess()) {
                    this.getView().getPageCache().put("opKey", null);
                }
            }
        }
        // The reverse chain: ungenerate runs first, and the stored opKey makes closedCallBack
        // invoke unbfshare once the progress form closes. If ungenerate fails to start, opKey is
        // cleared.
        if (StringUtils.equals("unshareandpush", op.getOperateKey())) {
            OperationResult operationResult = e.getOperationResult();
            if (operationResult.isSuccess()) {
                this.getView().getPageCache().put("opKey", "unshareandpush");
                if (!this.getView().invokeOperation("ungenerate").isSuccess()) {
                    this.getView().getPageCache().put("opKey", null);
                }
            }
        }
        // Query. A production organization is required, and nothing is rebuilt if the operation
        // itself failed.
        if (StringUtils.equals("bfquery", op.getOperateKey())) {
             Object value = this.getModel().getValue("org");
            if (value == null) {
                getView().showTipNotification(ResManager.loadKDString("请先录入生产组织。", "MftBackDiffShareEdit_0", "scmc-mm-mdc"));
                return;
            }
            OperationResult operationResult = e.getOperationResult();
            if (!operationResult.isSuccess()) {
                return;
            }
            // 已修改行的盘点数量存放Map
            Map<String, BigDecimal> repeatEntryId = this.getRepeatEntryId(model);
            model.deleteEntryData("billentry1");
            this.insertBillEntry(repeatEntryId);
            // "0" marks the header filters as matching the loaded data, which lets save and submit
            // pass the check in beforeDoOperation until a filter field changes again.
            getView().getPageCache().put("operateBaseInfo", "0");
        }
        if (StringUtils.equals("bfshare", op.getOperateKey())) {
           
        }
        // Clears the cached ORM data for im_mdc_backdiffshare_f7, then checks the share log for
        // records with diffshareid equal to this bill's id. The id set only decides between the
        // empty-result tip and opening the log list, which is filtered with the same diffshareid
        // filter.
        if ("viewresult".equals(op.getOperateKey())) {
            MainEntityType type = EntityMetadataCache.getDataEntityType("im_mdc_backdiffshare_f7");
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
            cacheManager.removeByDt();
            Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
            QFilter filter = new QFilter("diffshareid", QCP.equals, pkValue);
            DynamicObjectCollection bills = QueryServiceHelper.query("im_mdc_backdiffshare_log", "id,billno", new QFilter[] { filter });
            Set<Object> idList = new HashSet<>(bills.size());
            for (int i = 0; i < bills.size(); i++) {
                idList.add(bills.get(i).get("id"));
            }
            if (idList.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("没有分摊详情信息。", "MftBackDiffShareEdit_1", "scmc-mm-mdc"));
            } else {
                List<QFilter> billFilter = new ArrayList<>();
                billFilter.add(filter);
                ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam("im_mdc_backdiffshare_log", billFilter);
                getView().showForm(showParameter);
            }
        }
        // Requires isassagin to be true. The method finds one share detail of this bill, loads the
        // pick/return bills whose entries have that detail as srcbillid, splits them by bill type,
        // and opens im_mdc_proorderview with both id sets in paramList.
        if ("viewproorder".equals(op.getOperateKey())) {
            Boolean isassagin = (Boolean) model.getValue("isassagin");
            if (!isassagin) {
                getView().showTipNotification(ResManager.loadKDString("请先下推分配再联查。", "MftBackDiffShareEdit_42", "scmc-mm-mdc"));
                return;
            }
            //分摊明细
            Object pkid = model.getValue("id");
            // NumberUtils.toLong yields 0 when the id text is not numeric, and the detail query
            // then finds nothing for id 0.
            QFilter qfilter = new QFilter("diffshareid", QCP.equals, NumberUtils.toLong(pkid.toString()));
            DynamicObject detailOne = QueryServiceHelper.queryOne("im_mdc_diffsharedetail", "id", new QFilter[] { qfilter });
            if (detailOne == null) {
                getView().showTipNotification(ResManager.loadKDString("分摊明细未分配。", "MftBackDiffShareEdit_43", "scmc-mm-mdc"));
                return;
            }
            //领料退料单
            QFilter qfilter2 = new QFilter("billentry.srcbillid", QCP.equals, detailOne.getLong("id"));
            DynamicObject[] bills = BusinessDataServiceHelper.load("im_mdc_mftproorder", "id,billno,billtype", new QFilter[] { qfilter2 });

            Set<Long> proOrderSet = new HashSet<>();
            Set<Long> returnOrderSet = new HashSet<>();
            for (DynamicObject proDym : bills) {
                Long proid = proDym.getLong("id");
                DynamicObject billtype = proDym.getDynamicObject("billtype");
                // Classification uses a substring match on the bill type number, and the
                // pick-order test runs first. A bill type whose number contains neither text is
                // left out of both sets.
                if (billtype.getString("number").indexOf("im_mdc_mftproorder") >= 0) {
                    proOrderSet.add(proid);
                } else if (billtype.getString("number").indexOf("im_mdc_mftreturnorder") >= 0) {
                    returnOrderSet.add(proid);
                }
            }
            if (returnOrderSet.isEmpty() && proOrderSet.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("没有下游领料单。", "MftBackDiffShareEdit_3", "scmc-mm-mdc"));
                return;
            }
            Map<String, Set<Long>> findTargetBills = new HashMap<>();
            findTargetBills.put("im_mdc_mftproorder", proOrderSet);
            findTargetBills.put("im_mdc_mftreturnorder", returnOrderSet);
            Map<String, Object> para = new HashMap<>();
            para.put("formId", "im_mdc_proorderview");
            FormShowParameter fsParameter = FormShowParameter.createFormShowParameter(para);
            fsParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 参数传递
            fsParameter.setCustomParam("paramList", findTargetBills);
            getView().showForm(fsParameter);
        }
        // billstatus is read for every operation, but only allselect and unallselect use it. They
        // run only while the status is "A".
        String billstatus = (String) this.getModel().getValue("billstatus");
        if ("allselect".equals(op.getOperateKey()) && billstatus.equals("A")) {
            // The select flags are set inside beginInit/endInit so that propertyChanged does not
            // fire for each row. updateView then pushes the changed difshare1 values to the grid.
            model.beginInit();
            DynamicObjectCollection entryEntity = model.getEntryEntity("billentry1");
            for (DynamicObject ecol : entryEntity) {
                ecol.set("difshare1", "1");
            }
            model.endInit();
            this.getView().updateView("billentry1");
        }
        if ("unallselect".equals(op.getOperateKey()) && billstatus.equals("A")) {
            model.beginInit();
            DynamicObjectCollection entryEntity = model.getEntryEntity("billentry1");
            for (DynamicObject ecol : entryEntity) {
                ecol.set("difshare1", "0");
            }
            model.endInit();
            this.getView().updateView("billentry1");
        }
    }

    
   private BigDecimal getDiffStockTotal(List<Map<String, Object>> diffStock,String[] splitkey,DynamicObject entry,Map<Long, List<Map<String, Object>>> stockMap ){
    	BigDecimal madebasenumTotal = BigDecimal.ZERO;
    	if (splitkey.length == 2) {
            Long materialId = NumberUtils.toLong(splitkey[1]);
            DynamicObject owner = entry.getDynamicObject("owner");
            if (stockMap.containsKey(materialId)) {
                List<Map<String, Object>> mStock = stockMap.get(materialId);
                if (!stockMap.isEmpty() && mStock.size() > 0) {
                    for (Map<String, Object> stockentry : mStock) {
                        //货主
                        Object supplieridentry = stockentry.get("supplierid");
                        // supplierid was stored as a String by getrowMap, so the owner's primary
                        // key is compared in its string form.
                        if ((owner == null && supplieridentry == null) || (owner != null && owner.getPkValue().toString().equals(supplieridentry))) {
                            BigDecimal madebasenum = (BigDecimal) stockentry.get("madebasenum");
                            madebasenumTotal = madebasenumTotal.add(madebasenum);
                            diffStock.add(stockentry);
                        }
                    }
                }
            }
        }
    	return madebasenumTotal;
   }
    /**
     * Rebuilds both entries from the header filters. The inventory part fills billentry from
     * im_inv_realbalance. The production part sums the completed inbound quantities per order
     * entry and loads the matching pom_mftorder lines into billentry1. flagindex1 marks an empty
     * inventory result and flagindex2 an empty order result, and together they choose the single
     * tip shown at the end.
     */
    private void insertBillEntry(Map<String, BigDecimal> repeatEntryId) {
        IDataModel model = this.getModel();
        Boolean flagindex1 = Boolean.FALSE; //标识提示
        Boolean flagindex2 = Boolean.FALSE; //标识提示
        DynamicObject invorg = (DynamicObject) model.getValue("invorg");  //tab面板
        if (invorg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("库存组织不能为空。", "MftBackDiffShareEdit_5", "scmc-mm-mdc"));
            return;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");  //tab
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("生产组织不能为空。", "MftBackDiffShareEdit_6", "scmc-mm-mdc"));
            return;
        }
         // The inventory organization was checked just above, so the type-1 filter always carries
         // the organization condition.
         List<QFilter> invQfilter = this.buildInvAccPartFilter(1);
        DynamicObjectCollection invbills = QueryServiceHelper.query("im_inv_realbalance", this.getInvrealbalanceSelects(),
                invQfilter.toArray(new QFilter[invQfilter.size()]));
        if (null == invbills || invbills.isEmpty()) {
            flagindex1 = Boolean.TRUE;
        } else {
           this.getInvBillEntry(invbills, repeatEntryId);
        }
        Date indatestart = (Date) model.getValue("indatestart");  //tab面板
        Date indateend = (Date) model.getValue("indateend");     //tab面板
        // The date check comes after the inventory rows are created, so missing dates still leave
        // billentry filled and only skip the production part.
        if (indatestart == null || indateend == null) {
            this.getView().showTipNotification(ResManager.loadKDString("入库日期不能为空。", "MftBackDiffShareEdit_27", "scmc-mm-mdc"));
            return;
        }
        //先查询生产入库单
        List<QFilter> mftQfilter = this.buildInvAccPartFilter(2);
        DynamicObject producedept = (DynamicObject) this.getModel().getValue("producedept"); //tab面板
        // The organization filter and the optional department filter are prepared first; the
        // order-entry filters are added once the inbound bills are known.
        List<QFilter> mOrderQf = new ArrayList<>(10);
        mOrderQf.add(new QFilter("org", QCP.equals, org.getPkValue()));
        if (producedept != null) {
            mOrderQf.add(new QFilter("treeentryentity.producedept", QCP.equals, producedept.getPkValue()));
        }
        List<List<DynamicObject>> gridList = new ArrayList<>(10);
        DynamicObjectCollection mftmanuinbills = QueryServiceHelper.query("im_mdc_mftmanuinbill", this.getMftInBillSelects(), mftQfilter.toArray(new QFilter[mftQfilter.size()]));
        // Groups inbound lines by the production order entry they came from and adds their base
        // quantities. Example: two inbound lines for order entry 11 with 3 and 4 give entryidMap
        // {11 → 7}, and 11 is added once to orderEntryId.
        if (mftmanuinbills != null && mftmanuinbills.size() > 0) {
            final String orderEntryIdName = "billentry.mainbillentryid";//生产工单分录id
            Set<Object> orderEntryId = new HashSet<>(mftmanuinbills.size());
            Map<Long, BigDecimal> entryidMap = new HashMap<>();
            for (int i = 0; i < mftmanuinbills.size(); i++) {
                Long entryId = mftmanuinbills.get(i).getLong(orderEntryIdName);
                orderEntryId.add(entryId);
                BigDecimal baseq = mftmanuinbills.get(i).getBigDecimal("billentry.baseqty");
                if (entryidMap.containsKey(entryId)) {
                    Long sortSeq = mftmanuinbills.get(i).getLong(orderEntryIdName);
                    BigDecimal old = entryidMap.get(entryId);
                    entryidMap.put(entryId, old.add(baseq));
                } else {
                    entryidMap.put(entryId, baseq);
                }
            }
            //查询生产工单
            mOrderQf.add(new QFilter("treeentryentity.id", QCP.in, orderEntryId));
            mOrderQf.add(new QFilter("treeentryentity.bizstatus", "!=", "C"));
            mOrderQf.add(new QFilter("treeentryentity.producttype", QCP.equals, "C"));
            DynamicObjectCollection query = QueryServiceHelper.query("pom_mftorder", getMftOrderSelects(), mOrderQf.toArray(new QFilter[mOrderQf.size()]));
            if (query.isEmpty() || query.size() <= 0) {
                flagindex2 = Boolean.TRUE;
            } else {
                //获取单据
                this.getmftBillEntry(gridList, query, entryidMap);
            }
        } else {
            flagindex2 = Boolean.TRUE;
        }
        // Both empty gives the generic no-data tip; otherwise the tip names whichever side, orders
        // or inventory, found nothing.
        if (flagindex1 && flagindex2) {
            this.getView().showTipNotification(ResManager.loadKDString("没有查找到数据。", "MftBackDiffShareEdit_38", "scmc-mm-mdc"));
        } else if (flagindex2) {
            this.getView().showTipNotification(ResManager.loadKDString("没有查找到对应的生产工单数据。", "MftBackDiffShareEdit_28", "scmc-mm-mdc"));
        } else if (flagindex1) {
            this.getView().showTipNotification(ResManager.loadKDString("没有查找到对应的即时库存数据。", "MftBackDiffShareEdit_26", "scmc-mm-mdc"));
        }
    }

    /**
     * 查询过滤条件：1为实时库存，2为生产入库单
     */
    public List<QFilter> buildInvAccPartFilter(int type) {
        List<QFilter> qFilters = new ArrayList<>();
        IDataModel model = this.getModel();
        DynamicObject invorg = (DynamicObject) model.getValue("invorg"); //tab
        DynamicObjectCollection mulwarehouse = (DynamicObjectCollection) model.getValue("mulwarehouse"); //tab
        DynamicObjectCollection mullocation = (DynamicObjectCollection) model.getValue("mullocation"); //tab
        DynamicObjectCollection mulshift = (DynamicObjectCollection) model.getValue("mulshift"); //tab
        Date indatestart = (Date) model.getValue("indatestart");
        Date indateend = (Date) model.getValue("indateend");
        // Type 1 builds the im_inv_realbalance filter: organization, optional warehouse and
        // location id sets, the material range, and the non-zero filter unless
        // iscontainszeroinsinv is checked. Type 2 builds the im_mdc_mftmanuinbill filter: biztime
        // inside the date range, billstatus "C", and optional shifts. Any other type returns an
        // empty list.
        if (type == 1) {
            if (invorg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("库存组织不能为空。", "MftBackDiffShareEdit_5", "scmc-mm-mdc"));
                // insertBillEntry checks invorg before it calls this, so on that path this early
                // return is not reached.
                return qFilters;
            }
            qFilters.add(new QFilter("org", QCP.equals, invorg.getPkValue()));
            // Multi-select base-data fields hold one row per choice, with the chosen record under
            // fbasedataid; only the ids are collected for the IN filter.
            if (!mulwarehouse.isEmpty()) {
                Set<Object> idSet = new HashSet<>();
                for (DynamicObject warehouse : mulwarehouse) {
                    DynamicObject mob = warehouse.getDynamicObject("fbasedataid");
                    idSet.add(mob.getLong("id"));
                }
                qFilters.add(new QFilter("warehouse.id", QCP.in, idSet));
            }
            if (!mullocation.isEmpty()) {
                Set<Object> locationSet = new HashSet<>();
                for (DynamicObject location : mullocation) {
                    DynamicObject mob = location.getDynamicObject("fbasedataid");
                    locationSet.add(mob.getLong("id"));
                }
                qFilters.add(new QFilter("location.id", QCP.in, locationSet));
            }
            // The range filter comes from the smaterial/ematerial header fields and is matched
            // against the inventory material column.
            qFilters.add(this.getDynamicObjectFromToFilter(this.getModel(), "material", "smaterial", "ematerial"));
            Boolean isContainsZeroInsInv = (Boolean) this.getModel().getValue("iscontainszeroinsinv");
            if (!isContainsZeroInsInv) {
                qFilters.add(addInvAccNotZeroFilter());
            }
        } else if (type == 2) {
            //查询生产入库单过滤条件
            qFilters.add(new QFilter("biztime", QCP.large_equals, DateUtils.getDayStartTime(indatestart)));
            qFilters.add(new QFilter("biztime", QCP.less_equals, DateUtils.getDayEndTime(indateend)));
            qFilters.add(new QFilter("billstatus", QCP.equals, "C"));
            if (!mulshift.isEmpty()) {
                Set<Object> shiftidSet = new HashSet<>();
                for (DynamicObject shift : mulshift) {
                    DynamicObject mob = shift.getDynamicObject("fbasedataid");
                    shiftidSet.add(mob.get("id"));
                }
                qFilters.add(new QFilter("billentry.shift.id", QCP.in, shiftidSet));
            }
        }
        return qFilters;
    }

   
    /**
     * Deletes every billentry row not flagged isadd and returns, for the deleted rows flagged
     * ischange, a dimension key mapped to the counted quantity. The key joins material, auxiliary
     * property, warehouse, location, lot, project, inventory type and status, owner type and
     * owner, keeper type and keeper, then the dates when present, each followed by "-".
     * getInvBillEntry builds its key in the same order, so both methods must change together or
     * the edited counts will not carry over.
     */
    private Map<String, BigDecimal> getRepeatEntryId(IDataModel model) {
        int entryRowCount = model.getEntryRowCount("billentry");
        Map<String, BigDecimal> repeatEntry = new HashMap<>(16);
        // Dates go into the key formatted to the second, matching the format getInvBillEntry uses.
        SimpleDateFormat sdfhms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (entryRowCount > 0) {
            DynamicObjectCollection entryEntity = model.getEntryEntity("billentry");
            // 删除非手工新增的行，已修改的行记录盘点数量
            List<Integer> rowI = new ArrayList<>(entryEntity.size());
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dentry = entryEntity.get(i);
                if (!dentry.getBoolean("isadd")) {
                    if (dentry.getBoolean("ischange")) {
                        StringBuilder sb = new StringBuilder();
                        // Reference fields contribute their primary key, or 0 when empty. The
                        // material part uses materielmasterid because the real-balance material
                        // column holds that same id.
                        Object material = dentry.get("materielmasterid") == null ? 0 : dentry.getDynamicObject("materielmasterid").getPkValue();
                        Object auxpty = dentry.get("auxpty") == null ? 0 : dentry.getDynamicObject("auxpty").getPkValue();
                        Object lotnumber = dentry.get("lotnumber");
                        Object warehouse = dentry.get("warehouse") == null ? 0 : dentry.getDynamicObject("warehouse").getPkValue();
                        Object location2 = dentry.get("location2") == null ? 0 : dentry.getDynamicObject("location2").getPkValue();
                        Object project = dentry.get("project") == null ? 0 : dentry.getDynamicObject("project").getPkValue();
                        Object invtype = dentry.get("invtype") == null ? 0 : dentry.getDynamicObject("invtype").getPkValue();
                        Object invstatus = dentry.get("invstatus") == null ? 0 : dentry.getDynamicObject("invstatus").getPkValue();
                        Object ownertype = dentry.get("ownertype");
                        Object owner = dentry.get("owner") == null ? 0 : dentry.getDynamicObject("owner").getPkValue();
                        Object keepertype = dentry.get("keepertype");
                        Object keeper = dentry.get("keeper") == null ? 0 : dentry.getDynamicObject("keeper").getPkValue();
                        BigDecimal inventorynum = (BigDecimal) dentry.get("inventorynum");
                        Date producedate = dentry.getDate("producedate");
                        Date expirydate = dentry.getDate("expirydate");
                        sb.append(material).append("-");
                        sb.append(auxpty).append("-");
                        sb.append(warehouse).append("-");
                        sb.append(location2).append("-");
                        sb.append(lotnumber).append("-");
                        sb.append(project).append("-");
                        sb.append(invtype).append("-");
                        sb.append(invstatus).append("-");
                        sb.append(ownertype).append("-");
                        sb.append(owner).append("-");
                        sb.append(keepertype).append("-");
                        sb.append(keeper).append("-");
                        if (producedate != null) {
                            sb.append(sdfhms.format(producedate)).append("-");
                        }
                        if (expirydate != null) {
                            sb.append(sdfhms.format(expirydate)).append("-");
                        }
                        repeatEntry.put(sb.toString(), inventorynum);
                    }
                    // Every non-manual row is marked for deletion, whether or not it was edited.
                    rowI.add(i);
                }
            }
            if (!rowI.isEmpty()) {
                // All rows are deleted in one call after the loop, so the collected indices still
                // refer to the original row positions.
                final int[] array = rowI.stream().mapToInt(Integer::valueOf).toArray();
                model.deleteEntryRows("billentry", array);
            }
        }
        return repeatEntry;

    }

    /**
     * Turns a multi-select "from" field and a single "to" field into an IN filter on queryFiled.
     * With several "from" values, the filter lists their master ids, and the "to" bound is
     * ignored. With one "from" value, bd_material is searched for numbers at or above its master
     * number, and with a "to" value also at or below the "to" master number. Example: from M01 to
     * M05 selects every material whose number sorts between them. With neither bound set the
     * method returns null.
     */
    private QFilter getDynamicObjectFromToFilter(IDataModel model, String queryFiled, String fromKey, String toKey) {
        QFilter bfilter = null;
        final String querynumber = "number";
        DynamicObjectCollection froms = (DynamicObjectCollection) model.getValue(fromKey);
        // No "from" value: only the upper bound, if any, restricts the range.
        if (froms == null || froms.size() == 0) {
        } else if (froms.size() > 1) {
            Set<Object> idSet = new HashSet<>();
            for (DynamicObject from : froms) {
                final DynamicObject mob = (DynamicObject) from.getDynamicObject("fbasedataid").get("masterid");
                final Object pkValue = mob.getPkValue();
                idSet.add(pkValue);
            }
            return new QFilter(queryFiled, QCP.in, idSet);
        } else {
            DynamicObject from = froms.get(0);
            final DynamicObject mob = (DynamicObject) from.getDynamicObject("fbasedataid").get("masterid");
            bfilter = new QFilter(querynumber, QCP.large_equals, mob.get(querynumber));
        }

        DynamicObject to = (DynamicObject) model.getValue(toKey);
        if (to != null) {
            final DynamicObject mob = (DynamicObject) to.get("masterid");
            final QFilter toFilter = new QFilter(querynumber, QCP.less_equals, mob.get(querynumber));
            bfilter = bfilter != null ? bfilter.and(toFilter) : toFilter;
        }

        if (bfilter == null) {
            return null;
        }
        // Only the ids of the cached bd_material records are needed; the key set becomes the IN
        // list.
        final Map<Object, DynamicObject> materials = BusinessDataServiceHelper.loadFromCache("bd_material", "id", bfilter.toArray());
        return new QFilter(queryFiled, QCP.in, materials.keySet());
    }

    /**
     * 过滤实时库存中数量为0的数据
     */
    private QFilter addInvAccNotZeroFilter() {
        // Rows are kept when any one of base quantity, quantity or second quantity is non-zero, so
        // only rows that are zero in all three are excluded.
        QFilter qtyFilter = new QFilter("baseqty", "<>", 0);
        qtyFilter = qtyFilter.or(new QFilter("qty", "<>", 0));
        qtyFilter = qtyFilter.or(new QFilter("qty2nd", "<>", 0));
        return qtyFilter;
    }

    /**
     * Checks each operation before it runs. bfshare, unbfshare, generate and ungenerate cancel
     * with a tip when the share and assign flags do not allow them. Otherwise they pass the page
     * id as option opProgressCache and open the progress form through start. save and submit are
     * cancelled when a header filter has changed since the last query.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        String operateKey = op.getOperateKey();
        Map<String, BigDecimal> shareMap = new HashMap<>(16);
        IDataModel model = this.getModel();
        // Sharing needs billstatus "C" (case-insensitive) and isshare still false.
        if (StringUtils.equals("bfshare", operateKey)) {
            Boolean value = (Boolean) this.getModel().getValue("isshare");
            String billstatus = (String) this.getModel().getValue("billstatus");
            if (!"C".equalsIgnoreCase(billstatus) || value) {
                this.getView().showTipNotification(ResManager.loadKDString("已审核未分摊才允许分摊。", "MftBackDiffShareEdit_9", "scmc-mm-mdc"));
                e.setCancel(Boolean.TRUE);
                return;
            }
            //库存
            EntryGrid entryGrid = this.getView().getControl("billentry");
            // Reads the rows from the grid control rather than the model; seq is later used as a
            // 1-based index into this same array.
            DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
            StringBuilder sb = new StringBuilder();
            int shareLow = 0;

            // Selected inventory rows with a non-zero difference go into shareMap under
            // "seq@@materielmasterid". Selected rows with a zero difference add a line to the
            // message and count toward shareLow.
            for (int i = 0; i < dataEntitys.length; i++) {
                DynamicObject griddata = dataEntitys[i];
                boolean difshare = griddata.getBoolean("difshare");
                if (difshare) {
                    int seq = griddata.getInt("seq");
                    BigDecimal difnumval = griddata.getBigDecimal("difnum");
                    if (BigDecimal.ZERO.compareTo(difnumval) == 0) {
                        sb.append(String.format(ResManager.loadKDString("库存信息页签第%s分录差异数量为0。", "MftBackDiffShareEdit_60", "scmc-mm-mdc"), seq));
                        shareLow++;
                    } else {
                        DynamicObject materielmasterid = griddata.getDynamicObject("materielmasterid");
                        BigDecimal difnum = griddata.getBigDecimal("difnum");
                        String key = seq + "@@" + materielmasterid.getPkValue();
                        shareMap.put(key, difnum);
                    }
                }
            }
            // Cancels only when shareLow equals the number of grid rows. Example: with 3 rows of
            // which 2 are selected with zero difference, 2 ≠ 3, so processing goes on and the
            // empty-shareMap check below catches the case.
            if (shareLow == dataEntitys.length) {
                this.getView().showTipNotification(sb.toString());
                e.setCancel(Boolean.TRUE);
                return;
            }
            DynamicObjectCollection query = model.getEntryEntity("billentry1");
            Set<Long> orderentryIdSet = new HashSet<>(query.size());
            Map<Long, BigDecimal> mftOrderBaseNum = new HashMap<>(query.size());
            // Selected order lines give the order entry ids and their inbound base quantities;
            // getrowMap scales component demand by these quantities.
            for (DynamicObject rowdata : query) {
                Boolean mftDiffshare = rowdata.getBoolean("difshare1");
                //勾选了分摊信息
                if (mftDiffshare) {
                    Long pkValue = rowdata.getLong("orderentryid");
                    BigDecimal inbasenum = rowdata.getBigDecimal("inbasenum"); //入库数量
                    orderentryIdSet.add(pkValue);
                    mftOrderBaseNum.put(pkValue, inbasenum);
                }
            }
            if (orderentryIdSet.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("未选中生产工单信息分录。", "MftBackDiffShareEdit_12", "scmc-mm-mdc"));
                e.setCancel(Boolean.TRUE);
                return;
            }
            //判断是否存在库存分录选中
            if (shareMap.isEmpty() || shareMap.size() < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("未选中库存信息分录。", "MftBackDiffShareEdit_13", "scmc-mm-mdc"));
                e.setCancel(Boolean.TRUE);
                return;
            }
            DynamicObject invorg = (DynamicObject) model.getValue("invorg");
            // Component rows are limited to the selected order entries and to rows whose
            // iscannegative is false.
            QFilter filter = new QFilter("orderentryid", QCP.in, orderentryIdSet);
            filter.and(new QFilter("stockentry.iscannegative", QCP.equals, Boolean.FALSE));
            Map<String, String> baseUnitData = getMeasureunitData();
            List<Integer> unmatchedSeqs = new ArrayList<>(shareMap.size());
            // Measure-unit precision is loaded first because getrowMap rounds each scaled quantity
            // with it.
            Map<Long, List<Map<String, Object>>> stockMap = getStockMap(filter, mftOrderBaseNum, invorg, baseUnitData);
            StringBuilder sb2 = new StringBuilder();
            for (Map.Entry<String, BigDecimal> mape : shareMap.entrySet()) {
                final String key = mape.getKey();
                BigDecimal difnumval = mape.getValue();
                if (BigDecimal.ZERO.compareTo(difnumval) == 0) {
                    continue;
                }
                String[] splitkey = key.split("@@");
               List<Map<String, Object>> diffStock = new ArrayList<>(10);
               // seq is 1-based, so the row is dataEntitys[seq − 1]. Example: seq 3 reads the
               // third grid row, whose owner is checked against component suppliers.
               int invIndex = NumberUtils.toInt(splitkey[0]);
               BigDecimal madebasenumTotal = getDiffStockTotal(diffStock, splitkey, dataEntitys[invIndex - 1], stockMap);
				if (BigDecimal.ZERO.compareTo(madebasenumTotal) == 0) {
                    unmatchedSeqs.add(invIndex);
                }
            }
            if (!unmatchedSeqs.isEmpty()) {
                // Unmatched row numbers are sorted ascending and joined with "、". Example: [5, 2]
                // becomes "2、5" in the error message.
                List<Integer> collect = unmatchedSeqs.stream().sorted(Comparator.comparing(Integer::intValue)).collect(Collectors.toList());
                StringBuilder sb3 = new StringBuilder();
                for (int i = 0; i < collect.size(); i++) {
                    if (i == collect.size() - 1) {
                        sb3.append(collect.get(i));
                    } else {
                        sb3.append(collect.get(i));
                        sb3.append("、");
                    }
                }
                sb2.append(String.format(ResManager.loadKDString("库存信息页签第%s行未找到生产工单组件清单子项物料相匹配，领料差异分摊失败。\r\n", "MftBackDiffShareEdit_62", "scmc-mm-mdc"), sb3.toString()));
                this.getView().showErrorNotification(sb2.toString());
                e.setCancel(Boolean.TRUE);
                return;
            }
            // The page id is placed in the operation option before the modal progress form opens.
            op.getOption().setVariableValue("opProgressCache", getView().getPageId());
            start(operateKey);
        } else if (StringUtils.equals("unbfshare", operateKey)) {
            Boolean value = (Boolean) this.getModel().getValue("isassagin");
            Boolean isshare = (Boolean) this.getModel().getValue("isshare");
            if (!isshare || value) {
                this.getView().showTipNotification(ResManager.loadKDString("已分摊未分配才允许取消分摊。", "MftBackDiffShareEdit_39", "scmc-mm-mdc"));
                e.setCancel(Boolean.TRUE);
                return;
            }
            op.getOption().setVariableValue("opProgressCache", getView().getPageId());
            start(operateKey);
        }
        // Generating needs the same state as unsharing: already shared and not yet assigned. This
        // is a separate if, so it is checked after the bfshare/unbfshare chain.
        if ("generate".equals(op.getOperateKey())) {
            Boolean value = (Boolean) this.getModel().getValue("isassagin");
            Boolean isshare = (Boolean) this.getModel().getValue("isshare");
            if (!isshare || value) {
                this.getView().showTipNotification(ResManager.loadKDString("已分摊未分配的才允许分配。", "MftBackDiffShareEdit_45", "scmc-mm-mdc"));
                e.setCancel(Boolean.TRUE);
                return;
            }
            op.getOption().setVariableValue("opProgressCache", getView().getPageId());
            start(operateKey);
        }
        // Ungenerating only needs isassagin to be true.
        if ("ungenerate".equals(op.getOperateKey())) {
            Boolean value = (Boolean) this.getModel().getValue("isassagin");
            if (!value) {
                this.getView().showTipNotification(ResManager.loadKDString("已分配的才允许取消分配。", "MftBackDiffShareEdit_46", "scmc-mm-mdc"));
                e.setCancel(Boolean.TRUE);
                return;
            }
            op.getOption().setVariableValue("opProgressCache", getView().getPageId());
            start(operateKey);
        }
        // 保存、提交前校验基本信息是否被修改
        if ("save".equals(op.getOperateKey()) || "submit".equals(op.getOperateKey())) {
            String operateBaseInfo = this.getView().getPageCache().get("operateBaseInfo");
            if (!"0".equals(operateBaseInfo)) {
                if (operateBaseInfo != null) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("基本信息中【%s】值已经被修改，请先查询再操作。", "MftBackDiffShareEdit_64", "scmc-mm-mdc"), baseDataName.get(operateBaseInfo)));
                    e.setCancel(Boolean.TRUE);
                    return;
                }
            }
        }
    }

    /**
     * Handles the confirm opened when invorg changes (callback id "invorg"). Yes clears the
     * filters, resets both dates to today and empties both entries. These setValue calls run
     * outside beginInit, so propertyChanged handles them. No puts back the previous organization
     * from the "old" + id page-cache entry. It does this inside beginInit so that propertyChanged
     * does not open the confirm again.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (event.getResult() == MessageBoxResult.Yes) {
            this.getModel().setValue("smaterial", null);
            this.getModel().setValue("ematerial", null);
            this.getModel().setValue("mulwarehouse", null);
            this.getModel().setValue("mullocation", null);
            this.getModel().setValue("mulshift", null);
            Date dayStartTime = DateUtils.getDayStartTime(new Date());
            this.getModel().setValue("indatestart", dayStartTime);
            this.getModel().setValue("indateend", dayStartTime);
            this.getModel().deleteEntryData("billentry1");
            this.getModel().deleteEntryData("billentry");
        } else {
            this.getModel().beginInit();
            // The old value was cached as text in propertyChanged; a null entry restores an empty
            // organization.
            String oldId = this.getView().getPageCache().get("old" + callBackId);
            this.getModel().setValue(callBackId, oldId == null ? null : Long.valueOf(oldId));
            this.getView().updateView(callBackId);
            this.getModel().endInit();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    private void setContolData() {
        IDataModel model = this.getModel();
        int entryRowCount = model.getEntryRowCount("billentry");
        if (entryRowCount > 0) {
            DynamicObjectCollection entryEntity = model.getEntryEntity("billentry");

            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dentry = entryEntity.get(i);
                if (!dentry.getBoolean("isadd")) {
                    this.setControlState(false, i);
                } else {
                    DynamicObject materialInv = dentry.getDynamicObject("material");
                    if (materialInv != null) {
                        DynamicObject material = materialInv.getDynamicObject("masterid");
                        Boolean isuseauxpty = material.getBoolean("isuseauxpty");
                        if (!isuseauxpty) {
                            this.getView().setEnable(false, i, new String[] { "auxpty" });
                        }
                        Boolean enablelot = materialInv.getBoolean("enablelot");
                        if (!enablelot) {
                            this.getView().setEnable(false, i, new String[] { "lotnumber" });
                        }
                        Boolean enableshelflifemgr = materialInv.getBoolean("enableshelflifemgr");
                        if (!enableshelflifemgr) {
                            this.getView().setEnable(false, i, new String[] { "producedate" });
                            this.getView().setEnable(false, i, new String[] { "expirydate" });
                        }
                    } else {
                        this.getView().setEnable(false, i, new String[] { "auxpty" });
                        this.getView().setEnable(false, i, new String[] { "lotnumber" });
                    }
                    DynamicObject warehouse = dentry.getDynamicObject("warehouse");
                    if (warehouse != null) {
                        Boolean isopenlocation = warehouse.getBoolean("isopenlocation");
                        if (!isopenlocation) {
                            this.getView().setEnable(false, i, new String[] { "location2" });
                        }
                    } else {
                        this.getView().setEnable(false, i, new String[] { "location2" });
                    }
                }
            }
        }
    }

    /**
     * Reacts to field edits. setDataChanged(false) runs before any other handling. Changes to
     * baseDataName fields are recorded for the save check. inventorynum and difnum update each
     * other so that inventorynum + difnum = invaccnum on the row. Both also set waitsharenum to
     * the difference, set ischange, and turn difshare on exactly when the difference is non-zero.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        this.getView().getModel().setDataChanged(false);
        String key = e.getProperty().getName(); //字段标识
        // Only the first change is read; for entry fields its row index names the edited row.
        ChangeData cd = e.getChangeSet()[0];
        int rowIndex = cd.getRowIndex(); //改变分录行号
        Object oldValue = cd.getOldValue();
        IDataModel model = this.getModel();
        DynamicObject invorg = (DynamicObject) model.getValue("invorg");
        if (baseDataName.containsKey(key)) {
            this.getView().getPageCache().put("operateBaseInfo", key);
        }
        if ("invorg".equals(key)) {
            String emsg = ResManager.loadKDString("组织切换，将清除单据信息，是否确认切换？", "MftBackDiffShareEdit_40", "bd-mpdm-formplugin");
            // The previous organization id is cached as text so that confirmCallBack can restore
            // it on No.
            this.getView().getPageCache().put("old" + key, oldValue == null ? null : ((DynamicObject) oldValue).getPkValue().toString());
            ConfirmCallBackListener listener = new ConfirmCallBackListener("invorg", this);
            this.getView().showConfirm(emsg, MessageBoxOptions.YesNo, ConfirmTypes.Default, listener);
        }
        if ("smaterial".equals(key)) {
            DynamicObjectCollection materialNumberFrom = (DynamicObjectCollection) model.getValue("smaterial");
            // With exactly one "from" material, the "to" field defaults to that material;
            // otherwise it is cleared. It is disabled when several are chosen, since
            // getDynamicObjectFromToFilter ignores the upper bound in that case.
            model.setValue("ematerial", materialNumberFrom.size() == 1 ? materialNumberFrom.get(0).get("fbasedataid") : null);
            if (materialNumberFrom.size() > 1) {
                this.getView().setEnable(Boolean.FALSE, new String[] { "ematerial" });
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[] { "ematerial" });
            }
        }
        // Locations depend on the chosen warehouses, so a warehouse change clears them.
        if ("mulwarehouse".equals(key)) {
            this.getModel().setValue("mullocation", null);
        }
        if ("inventorynum".equals(key)) {
            BigDecimal newValue = (BigDecimal) e.getChangeSet()[0].getNewValue();
            BigDecimal invaccnum = (BigDecimal) this.getModel().getValue("invaccnum", rowIndex);
            // Example: book quantity 10 with a counted quantity of 7 gives difnum 3, waitsharenum
            // 3 and difshare true; a count of 10 gives 0 and difshare false.
            BigDecimal difnum = invaccnum.subtract(newValue);
            this.getModel().setValue("difnum", difnum, rowIndex);
            this.getModel().setValue("waitsharenum", difnum, rowIndex);
            this.getModel().setValue("ischange", Boolean.TRUE, rowIndex);
            if (difnum.compareTo(BigDecimal.ZERO) == 0) {
                this.getModel().setValue("difshare", Boolean.FALSE, rowIndex);
            } else {
                this.getModel().setValue("difshare", Boolean.TRUE, rowIndex);
            }
        }
        if ("difnum".equals(key)) {
            BigDecimal newValue = (BigDecimal) e.getChangeSet()[0].getNewValue();
            BigDecimal oldNum = (BigDecimal) e.getChangeSet()[0].getOldValue();
            BigDecimal invaccnum = (BigDecimal) this.getModel().getValue("invaccnum", rowIndex);
            // Example: book quantity 10 with a difference of 12 gives −2, so the old difference is
            // put back and nothing else changes. A difference of 4 sets the counted quantity to 6.
            BigDecimal inventorynum = invaccnum.subtract(newValue);
            if (inventorynum.compareTo(BigDecimal.ZERO) < 0) {
                this.getModel().setValue("difnum", oldNum, rowIndex);
                return;
            }
            this.getModel().setValue("inventorynum", inventorynum, rowIndex);
            this.getModel().setValue("waitsharenum", newValue, rowIndex);
            this.getModel().setValue("ischange", Boolean.TRUE, rowIndex);
            if (newValue.compareTo(BigDecimal.ZERO) == 0) {
                this.getModel().setValue("difshare", Boolean.FALSE, rowIndex);
            } else {
                this.getModel().setValue("difshare", Boolean.TRUE, rowIndex);
            }
        }
    }

    /**
     * 生产入库单查询selects
     *
     * @return selects
     */
    private String getMftInBillSelects() {
        // insertBillEntry reads billentry.mainbillentryid and billentry.baseqty from each row, so
        // these fields must stay in the list.
        return "id,billno,billentry.id,billentry.mainbillnumber,billentry.mainbillid,billentry.mainbillentity," + "billentry.mainbillentryseq,billentry.mainbillentryid,"
                + "billentry.baseqty,billentry.materialmasterid,billentry.backflushstatus,billentry.seq,biztime,billentry.baseunit";
    }

    /**
     * Dimension and quantity columns from real-time inventory. getInvBillEntry reads reference
     * columns as ids, and builds the row key from them in the same order as getRepeatEntryId.
     */
    private String getInvrealbalanceSelects() {
        return "id,org,warehouse,location,ownertype,owner,keepertype,keeper,invstatus,invtype,material,auxpty,lotnum,project,producedate,expirydate,baseunit,unit,baseqty,qty";
    }

    /**
     * Turns real-time inventory rows into billentry rows. Each material is mapped to its
     * inventory-info record that is visible to the inventory organization, enabled, and in status
     * "C", and rows without such a record are skipped. The counted quantity defaults to the book
     * quantity, with negatives raised to 0, unless an edited count was saved for the same
     * dimension key. Example: book −2 gives count 0 and difference −2. Book 5 with a saved count
     * of 3 gives difference 2 and ischange true.
     */
    private void getInvBillEntry(DynamicObjectCollection invbills, Map<String, BigDecimal> repeatEntryId) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        SimpleDateFormat sdfhms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Set<Long> materialIdSet = new HashSet<>();
        Map<Long, Long> materialUnitMap = new HashMap<>();
        for (DynamicObject invgrid : invbills) {
            Long material = (Long) invgrid.get("material");
            // Material ids of null or 0 are skipped. When a material repeats, the last row's unit
            // is kept.
            if (material != null && !"0".equals(material.toString())) {
                materialIdSet.add(material);
                materialUnitMap.put(material, invgrid.getLong("unit"));
            }
        }
        IDataModel datamodel = this.getModel();
        DynamicObject invorg = (DynamicObject) datamodel.getValue("invorg"); //tab
        List<QFilter> filters = new ArrayList<>();
        Map<Long, String> masterIdMap = new HashMap<>();
        filters.add(new QFilter("masterid", QCP.in, materialIdSet));
        QFilter materialInfoQfilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", (Long) invorg.getPkValue());
        filters.add(materialInfoQfilter);
        filters.add(new QFilter("enable", QCP.equals, "1"));
        filters.add(new QFilter("status", QCP.equals, "C"));
        DynamicObjectCollection query = QueryServiceHelper.query("bd_materialinventoryinfo", "id,masterid.id,inventoryunit", filters.toArray(new QFilter[filters.size()]));
        for (DynamicObject bdinv : query) {
            Long mid = (Long) bdinv.get("masterid.id");
            Long unitId = materialUnitMap.get(mid) == null ? 0 : materialUnitMap.get(mid);
            // Each value joins the inventory-info id and a unit id with "@@"; the info id before
            // the separator becomes the row's material field value.
            masterIdMap.put(mid, bdinv.get("id") + "@@" + unitId);
        }
        //模型开启
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("material");
        vs.addField("materielmasterid");
        vs.addField("mversion");
        vs.addField("auxpty");
        vs.addField("lotnumber");
        vs.addField("project");
        vs.addField("warehouse");
        vs.addField("location2");
        vs.addField("invtype");
        vs.addField("invstatus");
        vs.addField("ownertype");
        vs.addField("owner");
        vs.addField("producedate");
        vs.addField("expirydate");
        vs.addField("keepertype");
        vs.addField("keeper");
        vs.addField("unit");
        vs.addField("invaccnum");
        vs.addField("inventorynum");
        vs.addField("difnum");
        vs.addField("waitsharenum");
        vs.addField("assignnum");
        vs.addField("sharestatus");
        vs.addField("assignstauts");
        vs.addField("difshare");
        vs.addField("isadd");
        vs.addField("ischange");
        for (DynamicObject grid : invbills) {
            Long material = (Long) grid.get("material"); //物料id
            if (material == null || "0".equals(material.toString()) || !masterIdMap.containsKey(material)) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(grid.get("material")).append("-");
            sb.append(grid.get("auxpty")).append("-");
            sb.append(grid.get("warehouse")).append("-");
            sb.append(grid.get("location")).append("-");
            sb.append(grid.get("lotnum")).append("-");
            sb.append(grid.get("project")).append("-");
            sb.append(grid.get("invtype")).append("-");
            sb.append(grid.get("invstatus")).append("-");
            sb.append(grid.get("ownertype")).append("-");
            sb.append(grid.get("owner")).append("-");
            sb.append(grid.get("keepertype")).append("-");
            sb.append(grid.get("keeper")).append("-");
            if (grid.getDate("producedate") != null) {
                sb.append(sdfhms.format(grid.getDate("producedate"))).append("-");
            }
            if (grid.getDate("expirydate") != null) {
                sb.append(sdfhms.format(grid.getDate("expirydate"))).append("-");
            }

            BigDecimal qty = (BigDecimal) grid.get("qty");
            BigDecimal inventorynum = qty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : qty;
            Boolean ischange = Boolean.FALSE;
            if (repeatEntryId.containsKey(sb.toString())) {
                inventorynum = repeatEntryId.get(sb.toString());
                ischange = Boolean.TRUE;
            }
            Boolean difshareFlag = Boolean.FALSE;
            BigDecimal difnum = qty.subtract(inventorynum);
            if (difnum.compareTo(BigDecimal.ZERO) != 0) {
                difshareFlag = Boolean.TRUE;
            }

            final String mkey = masterIdMap.get(material);
            String[] split = mkey.split("@@");
            // Positions follow the addField order. invaccnum takes the book quantity, difnum and
            // waitsharenum both take the difference, assignnum is 0, both status fields are "A",
            // isadd is false, and ischange shows whether a saved count was reused.
            vs.addRow(new Object[] { split[0], material, null, grid.get("auxpty"), grid.get("lotnum"), grid.get("project"), grid.get("warehouse"), grid.get("location"), grid.get("invtype"),
                    grid.get("invstatus"), grid.get("ownertype"), grid.get("owner"), grid.get("producedate"), grid.get("expirydate"), grid.get("keepertype"), grid.get("keeper"), grid.get("unit"),
                    grid.get("qty"), inventorynum, difnum, difnum, 0, "A", "A", difshareFlag, Boolean.FALSE, ischange });

        }
        model.batchCreateNewEntryRow("billentry", vs);
        //模型结束
        model.endInit();
        // The grid is refreshed after endInit so that it shows the batch-created rows.
        this.getView().updateView("billentry");
    }

    /**
     * Fills billentry1 with one row per production order line, using the inbound base quantity
     * summed in insertBillEntry, and selects every new row for sharing.
     */
    private void getmftBillEntry(List<List<DynamicObject>> gridList, DynamicObjectCollection query, Map<Long, BigDecimal> entryidMap) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("orderno");
        vs.addField("transactiontype");
        vs.addField("orderentryid");
        vs.addField("bdproject");
        vs.addField("tracknumber");
        vs.addField("configuredcode");
        vs.addField("ordermaterial");
        vs.addField("orderunit");
        vs.addField("ordernum");
        vs.addField("orderbaseunit");
        vs.addField("basenum");
        vs.addField("inbasenum");
        vs.addField("difshare1");
        for (DynamicObject morder : query) {
            Long orderEntryid = morder.getLong("treeentryentity.id");
            BigDecimal inqty = entryidMap.get(orderEntryid) == null ? BigDecimal.ZERO : entryidMap.get(orderEntryid);
            //入库数量不大于0的过滤掉
            if (BigDecimal.ZERO.compareTo(inqty) >= 0) {
                continue;
            }
            vs.addRow(new Object[] { morder.get("billno"), morder.get("transactiontype"), morder.get("treeentryentity.id"), morder.get("treeentryentity.bdproject"),
                    morder.get("treeentryentity.tracknumber"), morder.get("treeentryentity.configuredcode"), morder.get("treeentryentity.material"), morder.get("treeentryentity.unit"),
                    morder.get("treeentryentity.qty"), morder.get("treeentryentity.baseunit"), morder.get("treeentryentity.baseqty"), inqty, Boolean.TRUE });
        }
        model.batchCreateNewEntryRow("billentry1", vs);
        this.getView().updateView("billentry1");
        //模型结束
        model.endInit();
    }

    /**
     * Narrows lookup lists by the header context. Warehouses and locations follow the inventory
     * organization and the chosen warehouses. Departments follow the production organization.
     * Material ranges follow inventory-info records of the inventory organization. Inventory
     * organizations follow the production organization. Lookups that need a missing organization
     * or material are cancelled with a tip.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control) evt.getSource();
        String source = con.getKey();
        //多选仓库
        if ("mulwarehouse".equals(source)) {
            DynamicObject invorg = (DynamicObject) this.getModel().getValue("invorg");
            if (invorg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入库存组织", "MftBackDiffShareEdit_29", "mmc-pom-formplugin"));
                evt.setCancel(true);
                return;
            }
            Long[] warehouseids = WarehouseHelper.getAllWarehouseIDs((Long) invorg.getPkValue());
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter qfilter = new QFilter("id", QCP.in, warehouseids);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
        //仓位过滤指定仓库，没有则过滤为空
        if ("mullocation".equals(source)) {
            DynamicObject invorg = (DynamicObject) this.getModel().getValue("invorg");
            if (invorg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入库存组织", "MftBackDiffShareEdit_29", "mmc-pom-formplugin"));
                evt.setCancel(true);
                return;
            }
            // When warehouses are selected, only locations of those that have location management
            // on are offered. When the chosen warehouses have no locations, the list is restricted
            // to id 0. With no warehouse selected, no location filter is added.
            DynamicObjectCollection mulwarehouse = (DynamicObjectCollection) this.getModel().getValue("mulwarehouse");
            Set<Long> idSet = new HashSet<>();
            if (mulwarehouse != null && mulwarehouse.size() != 0) {
                for (DynamicObject warehouse : mulwarehouse) {
                    DynamicObject mob = warehouse.getDynamicObject("fbasedataid");
                    idSet.add(mob.getLong("id"));
                }
            }
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            if (!idSet.isEmpty()) {
                final Set<Long> locationIds = this.getLocationIds(idSet, "bd_warehouse");
                if (locationIds.isEmpty()) {
                    QFilter qfilter = new QFilter("id", QCP.in, 0L);
                    listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
                } else {
                    QFilter qfilter = new QFilter("id", QCP.in, locationIds);
                    listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
                }
            }
        }
        //生产部门
        if ("producedept".equals(source)) {
            // Departments come from workshop setups for the organization with status "C" and
            // enable "1", using their workshoporg ids. When none exist, the list falls back to
            // organizations that OrgUnitServiceHelper.getAllToOrg returns for the given codes.
            // With no organization, id 0 is used.
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            Long orgId = 0L;
            if (org != null) {
                orgId = (Long) org.getPkValue();
            }
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workshopsetup", orgId);
            qFilter.and(new QFilter("status", QCP.equals, "C"));
            qFilter.and(new QFilter("enable", QCP.equals, "1"));
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            DynamicObjectCollection col = QueryServiceHelper.query("mpdm_workshopsetup", "workshoporg", new QFilter[] { qFilter });
            if (!col.isEmpty()) {
                Set<Long> idSet = new HashSet<>(col.size());
                for (int i = 0; i < col.size(); i++) {
                    DynamicObject obj = col.get(i);
                    idSet.add(NumberUtils.toLong(obj.getString("workshoporg")));
                }
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, idSet));
            } else {
                List<Long> toOrg = OrgUnitServiceHelper.getAllToOrg("15", "01", orgId);
                if (!toOrg.isEmpty()) {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, toOrg));
                }
            }
            listShowParameter.setCustomParam("isIncludeAllSub", true);
            listShowParameter.setMultiSelect(false);
        } else if ("material".equals(source)) { //库存信息的物料
            DynamicObject invorg = (DynamicObject) this.getModel().getValue("invorg"); //tab
            if (invorg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入库存组织。", "MftBackDiffShareEdit_19", "scmc-mm-mdc"));
                evt.setCancel(true);
                return;
            }
        } else if ("warehouse".equals(source)) { //仓库
            // The row's material must be set before a warehouse can be chosen. Only warehouses of
            // the inventory organization are offered, and null ids are dropped. If none remain,
            // the list is restricted to id 0.
            int row = evt.getRow();
            DynamicObject material = (DynamicObject) this.getModel().getValue("material", row);
            if (material == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入物料", "MftBackDiffShareEdit_30", "mmc-pom-formplugin"));
                evt.setCancel(true);
                return;
            }
            DynamicObject invorg = (DynamicObject) this.getModel().getValue("invorg"); //tab
            if (invorg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入库存组织", "MftBackDiffShareEdit_29", "mmc-pom-formplugin"));
                evt.setCancel(true);
                return;
            }
            Long[] warehouseids = WarehouseHelper.getAllWarehouseIDs((Long) invorg.getPkValue());
            List<Long> listids = new ArrayList<>();
            for (Long proid : warehouseids) {
                if (proid != null) {
                    listids.add(proid);
                }
            }
            if (!listids.isEmpty()) {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                QFilter qfilter = new QFilter("id", QCP.in, listids);
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            } else {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                QFilter qfilter = new QFilter("id", QCP.equals, 0L);
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            }
        } else if ("invorg".equals(source)) { //库存组织
            // The same candidate list that afterCreateNewData uses for the default; an empty list
            // leaves the lookup unfiltered.
            DynamicObject org = (DynamicObject) this.getModel().getValue("org"); //tab
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入生产组织", "MftBackDiffShareEdit_41", "mmc-pom-formplugin"));
                evt.setCancel(true);
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.setCustomParam("isIncludeAllSub", true);
            List<Long> inwareOrgFilter = this.getInwareOrgFilter((Long) org.getPkValue());
            if (!inwareOrgFilter.isEmpty()) {
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, inwareOrgFilter));
            }
        } else if ("smaterial".equals(source)) { //物料编码 从
            //库存组织
            DynamicObject invorg = (DynamicObject) this.getModel().getValue("invorg"); //tab
            if (invorg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入库存组织", "MftBackDiffShareEdit_29", "mmc-pom-formplugin"));
                evt.setCancel(true);
                return;
            }
            // Materials offered are those whose inventory info is visible to the inventory
            // organization and in status "C"; the "to" field below uses the same filter.
            QFilter materialInfoQfilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", (Long) invorg.getPkValue());
            materialInfoQfilter.and(new QFilter("status", QCP.equals, "C"));
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.getListFilterParameter().getQFilters().add(materialInfoQfilter);

        } else if ("ematerial".equals(source)) { //物料编码 至
            DynamicObject invorg = (DynamicObject) this.getModel().getValue("invorg"); //tab
            if (invorg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入库存组织", "MftBackDiffShareEdit_29", "mmc-pom-formplugin"));
                evt.setCancel(true);
                return;
            }
            QFilter materialInfoQfilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", (Long) invorg.getPkValue());
            materialInfoQfilter.and(new QFilter("status", QCP.equals, "C"));
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.getListFilterParameter().getQFilters().add(materialInfoQfilter);
        }
    }

    /**
     * A click on an order number in billentry1 loads pom_mftorder by that bill number and opens
     * the first match; nothing opens when no bill is found.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String key = event.getFieldName();
        if ("orderno".equals(key)) {
            String entity = "pom_mftorder";
            String billno = (String) this.getModel().getValue(key, event.getRowIndex());
            DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id", new QFilter[] { new QFilter("billno", QCP.equals, billno) });
            if (bills != null && bills.length > 0) {
                BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam(entity, bills[0].getPkValue());
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * 开启进度条.
     *
     * @param operateKey 操作标识
     */
    private void start(String operateKey) {
        // Opens im_mdc_backdiffsharepro modally with the operation key. Its close is routed to
        // closedCallBack under the action id "progressbarap".
        Map<String, Object> para = new HashMap<>();
        para.put("formId", "im_mdc_backdiffsharepro");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        CloseCallBack closeCallBack = new CloseCallBack(this, "progressbarap"); // 处理回调信息
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);// 模态打开
        showParameter.setCustomParam("operateKey", operateKey);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // After the progress form closes, reads the totals from the page cache: backflushnum is
        // the total processed, backflushlog the success count, and operateKey names the operation.
        // Without operateKey, nothing is shown and nothing is chained.
        String actionKey = e.getActionId();
        if (StringUtils.equalsIgnoreCase("progressbarap", actionKey)) {
            String total = this.getView().getPageCache().get("backflushnum");
            // NumberUtils.toInt yields 0 for a missing or non-numeric total.
            int number = NumberUtils.toInt(total);
            String success = this.getView().getPageCache().get("backflushlog");
            String operateKey = this.getView().getPageCache().get("operateKey");
            if (operateKey == null) {
                return;
            }
            String strMsg = null;
            switch (operateKey) {
                case "bfshare":
                    strMsg = String.format(ResManager.loadKDString("分摊成功%s条。", "MftBackDiffShareEdit_65", "scmc-mm-mdc"), number);
                    this.getView().showSuccessNotification(strMsg);
                    break;
                case "unbfshare":
                    strMsg = String.format(ResManager.loadKDString("取消分摊成功%s条。", "MftBackDiffShareEdit_66", "scmc-mm-mdc"), number);
                    this.getView().showSuccessNotification(strMsg);
                    break;
                case "generate":
                    // Failures are the total minus successes. Example: a total of 10 with 7
                    // successes reports 7 succeeded and 3 failed.
                    int suc1 = null == success ? 0 : NumberUtils.toInt(success);
                    strMsg = String.format(ResManager.loadKDString("分摊明细分配【生产退料单/生产领料单】成功%1$s条，失败%2$s条,具体请查看分摊明细。", "MftBackDiffShareEdit_69", "scmc-mm-mdc"),
                            suc1, number - suc1);
                    this.getView().showSuccessNotification(strMsg);
                    break;
                case "ungenerate":
                    // For ungenerate, the success count comes from the distributed cache region
                    // "ungenerate", not from the page cache.
                    DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ungenerate");
                    String success2 = cache.get("backflushlog");
                    int suc2 = null == success2 ? 0 : NumberUtils.toInt(success2);
                    strMsg = String.format(ResManager.loadKDString("删除【生产退料单/生产领料单】成功%1$s张，失败%2$s张,具体请查看分摊明细。", "MftBackDiffShareEdit_70", "scmc-mm-mdc"),
                            suc2, number - suc2);
                    this.getView().showSuccessNotification(strMsg);
                    break;
                default:
                    break;
            }
            this.getView().invokeOperation("refresh");
            String opKey = this.getView().getPageCache().get("opKey");
            // opKey is cleared before the next operation is invoked, so when that operation's
            // progress form closes, no further step is chained. shareandpush thus runs bfshare
            // then generate, and unshareandpush runs ungenerate then unbfshare.
            if (opKey != null && opKey.length() > 0) {
                if ("shareandpush".equals(opKey)) {
                    this.getView().getPageCache().put("opKey", null);
                    this.getView().invokeOperation("generate");
                    this.getView().invokeOperation("refresh");
                } else if ("unshareandpush".equals(opKey)) {
                    this.getView().getPageCache().put("opKey", null);
                    this.getView().invokeOperation("unbfshare");
                    this.getView().invokeOperation("refresh");
                }
            }
        }
    }

    private void setControlState(boolean flag, int index) {
        this.getView().setEnable(flag, index, new String[] { "material", "mversion", "auxpty", "lotnumber", "warehouse", "location2", "project", "invtype", "invstatus", "ownertype", "owner",
                "producedate", "expirydate", "keepertype", "keeper", "unit", "invaccnum" });
    }

    /**
     * 查询备料单，按子项物料分组.
     *
     * @param filter 查询条件
     * @return 子项物料对应的备料信息
     */
    private Map<Long, List<Map<String, Object>>> getStockMap(QFilter filter, Map<Long, BigDecimal> mftOrderBaseNum, DynamicObject invorg, Map<String, String> baseUnitData) {
        // Loads component rows from pom_mftstock, ordered by order number and order entry. Rows
        // with a zero standard quantity are skipped, and only rows supplied by the inventory
        // organization are kept. Rows are grouped by material master id. Example: two kept rows
        // for material 7 from different orders give {7 → [row1, row2]}, each built by getrowMap.
        Map<Long, List<Map<String, Object>>> stockMap = new HashMap<>();
        // 查询备料单
        DataSet stockData = QueryServiceHelper.queryDataSet("query_stockdata", "pom_mftstock", this.selectStockProperties(), new QFilter[] { filter }, " orderno,orderentryid");
        try {
            for (Row row : stockData) {
                Map<String, Object> rowMap = new HashMap<>(16);
                List<Map<String, Object>> rowList = new ArrayList<>(16);
                BigDecimal standqty = row.getBigDecimal("stockentry.standqty");
                if (BigDecimal.ZERO.compareTo(standqty) == 0) {
                    continue;
                }
                Long masteridKey = row.getLong("stockentry.materielmasterid");
                Long supplyorgid = row.getLong("stockentry.supplyorgid");
                // Ids are compared as strings so that the row's Long and the organization's
                // primary key match whatever the key's boxed type.
                if (supplyorgid.toString().equals(invorg.getPkValue().toString())) {
                    if (stockMap.containsKey(masteridKey)) {
                        rowList = stockMap.get(masteridKey);
                        rowMap = this.getrowMap(row, mftOrderBaseNum, baseUnitData);
                        rowList.add(rowMap);
                    } else {
                        rowList = new ArrayList<>();
                        rowMap = this.getrowMap(row, mftOrderBaseNum, baseUnitData);
                        rowList.add(rowMap);
                        stockMap.put(masteridKey, rowList);
                    }
                }
            }
        } finally {
            stockData.close();
        }

        return stockMap;
    }

    /**
     * Component fields read by getStockMap and getrowMap; standqty, materielmasterid and
     * supplyorgid drive the grouping, and the others feed the quantity calculation.
     */
    private String selectStockProperties() {
        StringBuilder selector = new StringBuilder();
        selector.append("id,orderno,orderentryid," + "baseqty,stockentry.qtytype,stockentry.wipqty,");
        selector.append("stockentry.id,stockentry.actissueqty,stockentry.feedingqty,stockentry.rejectedqty,");
        selector.append("stockentry.materialid,stockentry.materielmasterid,");
        selector.append("stockentry.supplierid,stockentry.supplyorgid,stockentry.childauxpropertyid,");
        selector.append("stockentry.materialunitid,stockentry.standqty,stockentry.isbackflush,");
        selector.append("stockentry.fixscrap,stockentry.demandqty");
        return selector.toString();
    }

    /**
     * Converts one component row into the map getDiffStockTotal reads. pickbasenum is issued −
     * rejected + fed. For quantity type "C" or "A", madebasenum is inbound × (demand − fixed
     * scrap) / order base quantity, rounded to the unit's precision and rounding mode. Example:
     * inbound 40, demand 105, scrap 5, base 100, precision 2 gives 40.00. Other types use demand
     * unchanged. The unit must be in baseUnitData and the order entry in mftOrderBaseNum.
     */
    private Map<String, Object> getrowMap(Row row, Map<Long, BigDecimal> mftOrderBaseNum, Map<String, String> baseUnitData) {
        Map<String, Object> rowMap = new HashMap<>();
        BigDecimal actissueqty = row.getBigDecimal("stockentry.actissueqty");//累计实际发放数量
        BigDecimal feedingqty = row.getBigDecimal("stockentry.feedingqty");
        BigDecimal rejectedqty = row.getBigDecimal("stockentry.rejectedqty");
        BigDecimal demandqty = row.getBigDecimal("stockentry.demandqty");
        BigDecimal baseqty = row.getBigDecimal("baseqty");
        BigDecimal fixscrap = row.get("stockentry.fixscrap") == null ? BigDecimal.ZERO : row.getBigDecimal("stockentry.fixscrap");//固定损耗
        Long orderentryid = row.getLong("orderentryid");//生产工单分录id
        String qtytype = row.getString("stockentry.qtytype");
        BigDecimal pickbasenum = actissueqty.subtract(rejectedqty).add(feedingqty);//累计已发放数量
        String materialunitid = row.getString("stockentry.materialunitid");
        String measure = baseUnitData.get(materialunitid);
        // The unit entry is "precision@@precisiontype" as built by getMeasureunitData; the type is
        // turned into a rounding mode by MftReqOutBillUtil.
        String[] split = measure.split("@@");
        int precision = Integer.parseInt(split[0]);  //精度
        int roundingMode = MftReqOutBillUtil.getPrecisionaccount(split[1]);//精度类型
        BigDecimal madebasenum = demandqty;
        if ("C".equals(qtytype) || "A".equals(qtytype)) {
            BigDecimal mftBaseNum = mftOrderBaseNum.get(orderentryid);
            madebasenum = mftBaseNum.multiply(demandqty.subtract(fixscrap)).divide(baseqty, precision, roundingMode);
        }
        rowMap.put("madebasenum", madebasenum); //用料基本数量（计算获得）
        rowMap.put("pickbasenum", pickbasenum);
        rowMap.put("qtytype", qtytype);
        rowMap.put("materialunitid", materialunitid);
        rowMap.put("isbackflush", row.getString("stockentry.isbackflush")); //是否倒冲扣料
        // Stored as a String; getDiffStockTotal compares it with the owner's key in string form.
        rowMap.put("supplierid", row.getString("stockentry.supplierid")); //货主
        rowMap.put("supplyorgid", row.getString("stockentry.supplyorgid"));
        rowMap.put("childauxpropertyid", row.getString("stockentry.childauxpropertyid")); //辅助属性
        rowMap.put("materialid", row.getLong("stockentry.materialid"));
        rowMap.put("materielmasterid", row.getLong("stockentry.materielmasterid")); //物料
        rowMap.put("orderentryid", row.getLong("orderentryid")); //生产工单分录id
        rowMap.put("orderno", row.getString("orderno")); //生产工单
        return rowMap;
    }

    private Map<String, String> getMeasureunitData() {
        Map<String, String> map = new HashMap<>();
        // Reads every measure unit into fid → "precision@@precisiontype", which getrowMap splits
        // to round scaled quantities.
        final String queryMainSql = "select fid,fprecision,fprecisiontype from T_bd_Measureunit ";
        final DataSet queryMainData = DB.queryDataSet("queryMeasureunitData", DBRoute.base, queryMainSql);
        try {
            for (Row row : queryMainData) {
                String fid = row.getString("fid");
                String precision = row.getString("fprecision");
                String precisiontype = row.getString("fprecisiontype");
                map.put(fid, precision + "@@" + precisiontype);
            }
        } finally {
            queryMainData.close();
        }
        return map;
    }

    /**
     * 判断是否为空，null或空白字符串为true
     */
    private boolean isNull(Object obj) {
        // Strings count as empty when blank after trimming; any other object counts as empty only
        // when it is null. Example: "  " gives true, and 0L gives false.
        if (obj instanceof String) {
            return ((obj == null) || (obj.toString().trim().length() == 0));
        } else {
            return (obj == null);
        }
    }

    /**
     * Lists candidate inventory organizations for a production organization. An accounting
     * organization uses getAllToOrg on itself. Otherwise the first organization from getFromOrgs
     * is used, or, when none is found, the organization's company, with 0 when there is no
     * company. The result can be empty.
     */
    private List<Long> getInwareOrgFilter(Long mftOrg) {
        List<Long> filterList = new ArrayList<>();
        if (this.checkOrgIsAccount(mftOrg)) {
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", mftOrg);
            if (!allToOrg.isEmpty()) {
                filterList.addAll(allToOrg);
            }
        } else {
            List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrg, "10");
            if (fromOrgs.isEmpty()) {
                Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg, Boolean.FALSE, Boolean.TRUE);
                Object fromOrg = map == null || map.isEmpty() ? 0L : map.get("id");
                Long longFromOrg = (Long) fromOrg;
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", longFromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            } else {
                Long fromOrg = fromOrgs.get(0);
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", fromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            }
        }
        return filterList;
    }

    private boolean checkOrgIsAccount(Long orgid) {
        // Loads the organization from the cache and returns its fisaccounting flag.
        DynamicObject dyOrg = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org");
        return dyOrg.getBoolean("fisaccounting");
    }

    /**
     * 获取仓位（从启用仓位的仓库关联仓位里查询）
     *
     * @param ids 仓库id
     * @param entityName 仓库实体
     * @return 仓位id
     */
    private Set<Long> getLocationIds(Set<Long> ids, String entityName) {
        final String algoKey = "queryWareHouseId";
        // Only warehouses that have isopenlocation set contribute locations. Entry rows with a
        // null or non-positive location are skipped, and the set removes duplicates shared between
        // warehouses.
        QFilter qFilter = new QFilter("id", QCP.in, ids);
        qFilter.and(new QFilter("isopenlocation", QCP.equals, Boolean.TRUE));
        Set<Long> locationSet = new HashSet<>(10);
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entityName, "id,entryentity.location", new QFilter[] { qFilter }, "");
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long location = row.getLong("entryentity.location");
                if (location != null && location > 0) {
                    locationSet.add(location);
                }
            }
        } finally {
            dataSet.close();
        }
        return locationSet;
    }

}
