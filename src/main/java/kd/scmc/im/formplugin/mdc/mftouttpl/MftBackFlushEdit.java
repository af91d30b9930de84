/*
 * Runs a backflush workbench form: the bfquery operation turns the header fields into query
 * filters, loads source bills of one type or of all types, and expands them through the stock
 * backflush helpers into component rows. It then adds stored backflush quantities and close flags,
 * filters and caps the rows, and batch-inserts them into billentry. Each row travels as a
 * positional List<Object>: 0 bill, 1 component entry, 2 component list, 3 backflushable quantity,
 * 4 type code, 5–9 backflush figures. A form named im_mdc_ombackflushform switches to outsourcing
 * entities and OMStockBackFlushUtils. Row selection drives generate, unbackflush, close/unclose
 * and related-bill viewing.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.sbd.enums.UnitConvertDirEnum;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.common.mdc.utils.ManuFactureTraceUtils;
import kd.scmc.im.common.mdc.utils.OMStockBackFlushUtils;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;
import kd.scmc.im.utils.BigDecimalUtils;

/**
 * 倒冲平台
 */
public class MftBackFlushEdit extends AbstractBillPlugIn
        implements ClickListener, BeforeF7SelectListener, HyperLinkClickListener, EntryGridBindDataListener {

    private static final Log logger = LogFactory.getLog(MftBackFlushEdit.class);
    /**
     * Grid field keys, in the exact order of the Object[] built in batchInsertEntry.
     * TableValueSetter pairs fields and values by position, so a field added or moved here needs
     * its value added or moved at the same index there. Otherwise every later column shifts onto
     * the wrong field. Both biztime and backflushtime receive the source bill's date field.
     */
    private static final String[] keyStrs = new String[] {"orderno", "orderentryid", "transactiontypeid", "isbackflush",
            "productid", "sourcebillno", "billseq", "biztime", "backflushtime", "unitid", "productqty",
            "materialid", "stockentryid", "stockid", "sourcebillid", "sourcebillentryid", "sourcebillentry",
            "materielmasterid", "materialunitid", "supplyorgid", "warehouseid", "location", "qtytype", "supplymode",
            "supplierid", "canbfqty", "bfclose", "childauxpropertyid", "unissueqty", "actissueqty", "cansendqty",
            "actissuebfqty", "unbfqty", "nowbfqty", "bfratio", "bfflag", "entryconfiguredcode", "unit2nd", "qtyunit2nd", "entrytracknumber", "project"};

    /**
     * Wires the grid's hyperlink clicks to hyperLinkClick and its row binding to
     * entryGridBindData. Clicks on the two bill-number text fields go to click, which opens a
     * picker. The department, product and tracking-number F7 fields go to beforeF7Select. Only the
     * F7 controls are null-checked, so a layout can leave any of them out; the billentry grid must
     * exist.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("billentry");
        entryGrid.addHyperClickListener(this);

        // The two number fields take ';'-separated bill numbers. Clicking them opens a
        // multi-select list via showBillList, and closedCallBack writes the chosen numbers back.
        this.addClickListeners(new String[] {"sourcebillnomain"});
        this.addClickListeners(new String[] {"orderbillno"});
        
        // The same beforeF7Select handler serves all three fields and tells them apart by control
        // key.
        BasedataEdit producedept = this.getView().getControl("producedept");
        if (producedept != null) {
            producedept.addBeforeF7SelectListener(this);;
        }
        BasedataEdit productidmain = this.getView().getControl("productidmain");
        if (productidmain != null) {
            productidmain.addBeforeF7SelectListener(this);
        }
        // 生产追溯号
        BasedataEdit tracknumber = this.getView().getControl("tracknumber");
        if (tracknumber != null) {
            tracknumber.addBeforeF7SelectListener(this);
        }
        entryGrid.addDataBindListener(this);

    }
    
    /**
     * Handles rows as the grid binds them, for example one page after handleBillEntry switched to
     * paging. In that case handleBillEntry skips setNowBF, so edit state and default selection for
     * those rows are set here instead. The init bracket keeps the model in init mode while the
     * per-row work runs.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {

        this.getModel().beginInit();
        List<RowDataEntity> rows = e.getRows();
        setNowBFRows(rows);
        selectDefaultRows(rows);
        this.getModel().endInit();
        
    }
    /**
     * <p>查询入库单的收发方式</p>
     */
    private Map<Long, Boolean> getInBIllID_bizdirectionMap(Set<Long> inBIllIDs) {
        
        // Maps each outsourcing completion in-bill id to a direction flag: invscheme.bizdirection
        // "1" gives FALSE and any other value, null included, gives TRUE. Ids the query does not
        // return are absent from the map, so the caller's get yields null and that row is skipped.
        Map<Long, Boolean> inBIllID_bizdirection = new HashMap<>(16);
        String algoKey = "query-ominbill";
        String selects = "id,invscheme.bizdirection";
        QFilter[] qFilters = {new QFilter("id", "in", inBIllIDs)};
        
        // The DataSet is opened in try-with-resources so it is closed even if reading a row
        // throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,
                "im_mdc_omcmplinbill", selects, qFilters, null)) {
            
            while(dataSet.hasNext()) {
                
                Row next = dataSet.next();
                Long id = next.getLong("id");
                String bizdirection = next.getString("invscheme.bizdirection");
                if ("1".equals(bizdirection)) {
                    inBIllID_bizdirection.put(id, Boolean.FALSE);
                } else {
                    inBIllID_bizdirection.put(id, Boolean.TRUE);
                }
            }
        }
        return inBIllID_bizdirection;
    }

    // 默认执行条件：部分倒冲或未倒冲。含本次倒冲数量需大于已倒冲数量。
    private void selectDefaultRows(List<RowDataEntity> rows) {
        // Default selection over just the rows of one bind event. A row is picked when its order
        // entry has bizstatus "A" and canbfqty exceeds actissuebfqty. For example, canbfqty 10
        // against actissuebfqty 4 is selected, while 10 against 10 is not. Rows with no order
        // entry are passed over.
        EntryGrid control = this.getView().getControl("billentry");
        List<Integer> select = new ArrayList<>();
        for (RowDataEntity row : rows) {
            int i = row.getRowIndex();
            DynamicObject orderEntry = (DynamicObject)this.getModel().getValue("orderentryid", i);
            if (orderEntry == null) {
                continue;
            }
            String bizStatus = orderEntry.getString("bizstatus");
            BigDecimal actissueBFQty = (BigDecimal)this.getModel().getValue("actissuebfqty", i);
            BigDecimal canBFQty = (BigDecimal)this.getModel().getValue("canbfqty", i);
            if ("A".equals(bizStatus) && canBFQty.compareTo(actissueBFQty) > 0) {
                select.add(i);
            }
        }
        if (!select.isEmpty()) {
            int[] selectRows = new int[select.size()];
            for (int i = 0; i < select.size(); i++) {
                selectRows[i] = select.get(i);
            }
            // The first qualifying index becomes the focused row. If nothing qualifies, the
            // current selection is left as it is.
            control.selectRows(selectRows, selectRows[0]);
        }
    }

    /**
     * Applies the per-row enable rules of setNowBFnable to every row in the bind event.
     */
    private void setNowBFRows(List<RowDataEntity> rows) {

        for (RowDataEntity row : rows) {
            int i = row.getRowIndex();
            this.setNowBFnable(i);
        }
    }

    /**
     * Registers the data-bind listener at form initialisation as well as in registerListener,
     * before any rows are bound.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getView().getControl("billentry");
        entryGrid.addDataBindListener(this);
    }

    /**
     * Dispatches on the operation key after the operation has run. bfquery rebuilds the grid,
     * unbackflush opens the resulting log, and viewproorder opens related issue or return bills.
     * allselect and cancelselect change the grid selection.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs e) {

        final FormOperate op = (FormOperate)e.getSource();
        IDataModel model = this.getModel();
        // The data entity name tells the outsourcing form (im_mdc_ombackflushform) apart from the
        // manufacturing one; several branches below switch entity keys on it.
        String entityType_name = this.getModel().getDataEntityType().getName();

        if (StringUtils.equals("bfquery", op.getOperateKey())) {

            // 请先录入生产组织。
            Object value = this.getModel().getValue("org");
            // The org check runs before the result check because insertBillEntry and getBFQFilter
            // dereference org without a null test.
            if (value == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先录入生产组织。", "MftBackFlushEdit_8", "scmc-mm-mdc"));
                return;

            }

            final OperationResult operationResult = e.getOperationResult();
            // A failed bfquery leaves the current grid rows in place, since the entries are
            // deleted only after this check.
            if (!operationResult.isSuccess()) {
                return;
            }

            long start = System.currentTimeMillis();
            // Clearing first makes each query replace the grid rather than add to it;
            // insertBillEntry then inserts the new rows in one batch.
            model.deleteEntryData("billentry");
            logger.info("生产倒冲平台清空单据体,，总耗时："+ (System.currentTimeMillis() - start));

            long start1 = System.currentTimeMillis();
            this.insertBillEntry();
            logger.info("生产倒冲平台填充单据体,总耗时："+ (System.currentTimeMillis() - start1));
        }

        if ("unbackflush".equals(op.getOperateKey())) {
            // 查看倒冲日志
            String bfLogId = op.getOption().getVariableValue("backflushlog", "0");
            // 如果是0，说明没有倒冲日志，不查询展示
            if ("0".equals(bfLogId)) {
                return;
            }
            ArrayList<QFilter> qfilterList = new ArrayList<QFilter>();
            // The option value is parsed as a long log id. The list form opened below is filtered
            // to that single record.
            QFilter qfilter = new QFilter("id", QCP.equals, Long.parseLong(bfLogId));
            qfilterList.add(qfilter);
            ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam("im_mdc_backflushlog", qfilterList);
            this.getView().showForm(showParameter);
        }

        // 查看生产订单
        if ("viewproorder".equals(op.getOperateKey())) {

            // Works only on the selected rows; beforeDoOperation has already cancelled the
            // operation when none is selected.
            EntryGrid entryGrid = this.getView().getControl("billentry");
            int[] selectRows = entryGrid.getSelectRows();
            Set<Long> sourceBillEntryidSet = new HashSet<>(16);
            Set<Long> stockEntryIdSet = new HashSet<>(16);
            // 入库单号
            Set<Long> sourcebillIds = new HashSet<>(16);

            // First pass splits the selection. On the outsourcing form, rows whose sourcebill
            // value is "A" only contribute their bill id, for the direction lookup. Every other
            // row adds its source entry id and component entry id to the shared sets.
            for (int i = 0; i < selectRows.length; i++) {
                String sourcebill = (String)model.getValue("sourcebill", selectRows[i]);

                if ("im_mdc_ombackflushform".equals(entityType_name) && "A".equals(sourcebill)) {
                    Long sourcebillId = (Long)model.getValue("sourcebillid", selectRows[i]);
                    sourcebillIds.add(sourcebillId);
                } else {

                    sourceBillEntryidSet.add((Long)model.getValue("sourcebillentryid", selectRows[i]));
                    stockEntryIdSet.add((Long)model.getValue("stockentryid", selectRows[i]));
                }
            }
            // 按入库单的收发方式区分对应的领料单与退料单
            Set<Long> wwrk_sourceBillEntryidSet = new HashSet<>(16);
            // These four sets receive the outsourcing type-A rows, split by the direction flag of
            // their in-bill: TRUE rows go to the wwrk sets, which query im_mdc_omoutbill, and
            // FALSE rows go to the wwtk sets, which query im_mdc_omreturnbill.
            Set<Long> wwrk_stockEntryIdSet = new HashSet<>(16);
            Set<Long> wwtk_sourceBillEntryidSet = new HashSet<>(16);
            Set<Long> wwtk_stockEntryIdSet = new HashSet<>(16);
            // The direction lookup and the second pass run only when at least one outsourcing
            // type-A row was selected.
            if (!sourcebillIds.isEmpty()) {
                // 入库单id，收发方式
                Map<Long, Boolean> inBIllID_bizdirectionMap = getInBIllID_bizdirectionMap(sourcebillIds);
                for (int i = 0; i < selectRows.length; i++) {

                    String sourcebill = (String)model.getValue("sourcebill", selectRows[i]);
                    if ("im_mdc_ombackflushform".equals(entityType_name) && "A".equals(sourcebill)) {

                        Long sourcebillId = (Long)model.getValue("sourcebillid", selectRows[i]);
                        // A null result means the in-bill id was not returned by the lookup; such
                        // a row is left out of all three queries.
                        Boolean isrk = inBIllID_bizdirectionMap.get(sourcebillId);
                        if (isrk != null) {

                            if (isrk) {
                                // 对应委外领料单
                                wwrk_sourceBillEntryidSet.add((Long)model.getValue("sourcebillentryid", selectRows[i]));
                                wwrk_stockEntryIdSet.add((Long)model.getValue("stockentryid", selectRows[i]));
                            } else {
                                // 对应委外退料单
                                wwtk_sourceBillEntryidSet.add((Long)model.getValue("sourcebillentryid", selectRows[i]));
                                wwtk_stockEntryIdSet.add((Long)model.getValue("stockentryid", selectRows[i]));
                            }
                        }
                    }
                }
            }

            // Stays true until one of the three blocks below finds at least one bill. Each block
            // can open its own form, so one click may open up to three views.
            boolean isAllEmpty = true;
            if (!sourceBillEntryidSet.isEmpty()) {

                // Bills are matched on their entry's source entry id and main entry id, each as an
                // IN over the collected sets.
                QFilter filter = new QFilter("billentry.srcbillentryid", QCP.in, sourceBillEntryidSet);
                filter.and(new QFilter("billentry.mainbillentryid", QCP.in, stockEntryIdSet));

                // The manufacturing form looks in production order bills, while the outsourcing
                // form looks in outsourcing issue bills.
                String entityKey = "im_mdc_mftproorder";
                if ("im_mdc_ombackflushform".equals(entityType_name)) {
                    entityKey = "im_mdc_omoutbill";
                }
                DynamicObjectCollection bills =
                    QueryServiceHelper.query(entityKey, "id,billno", new QFilter[] {filter});
                // The query returns one row per matching entry, so the set collapses them to
                // distinct bill ids before deciding between a single bill and a list.
                Set<Object> idList = new HashSet<>(bills.size());
                for (int i = 0; i < bills.size(); i++) {
                    idList.add(bills.get(i).get("id"));
                }

                if (idList.size() == 0) {

                } else if (idList.size() == 1) {
                    // With exactly one distinct id, every returned row belongs to that bill, so
                    // bills.get(0) gives its id and the bill opens directly.
                    isAllEmpty = false;
                    BillShowParameter showParameter =
                        ManuFactureTraceUtils.createBillShowParam(entityKey, bills.get(0).get("id"));
                    this.getView().showForm(showParameter);
                } else {
                    // With several distinct ids, a list view filtered to those ids opens instead.
                    isAllEmpty = false;
                    ArrayList<QFilter> qfilterList = new ArrayList<QFilter>();
                    QFilter qfilter = new QFilter("id", QCP.in, idList);
                    qfilterList.add(qfilter);
                    ListShowParameter showParameter =
                        ManuFactureTraceUtils.createShowParam(entityKey, qfilterList);
                    this.getView().showForm(showParameter);
                }
            }

            // Same lookup for outsourcing rows whose in-bill direction flag was TRUE. On the
            // outsourcing form it targets im_mdc_omoutbill.
            if (!wwrk_sourceBillEntryidSet.isEmpty()) {

                QFilter filter = new QFilter("billentry.srcbillentryid", QCP.in, wwrk_sourceBillEntryidSet);
                filter.and(new QFilter("billentry.mainbillentryid", QCP.in, wwrk_stockEntryIdSet));

                String entityKey = "im_mdc_mftproorder";
                if ("im_mdc_ombackflushform".equals(entityType_name)) {
                    entityKey = "im_mdc_omoutbill";
                }
                DynamicObjectCollection bills =
                    QueryServiceHelper.query(entityKey, "id,billno", new QFilter[] {filter});
                Set<Object> idList = new HashSet<>(bills.size());
                for (int i = 0; i < bills.size(); i++) {
                    idList.add(bills.get(i).get("id"));
                }

                if (idList.size() == 0) {

                } else if (idList.size() == 1) {
                    isAllEmpty = false;
                    BillShowParameter showParameter =
                        ManuFactureTraceUtils.createBillShowParam(entityKey, bills.get(0).get("id"));
                    this.getView().showForm(showParameter);
                } else {
                    isAllEmpty = false;
                    ArrayList<QFilter> qfilterList = new ArrayList<QFilter>();
                    QFilter qfilter = new QFilter("id", QCP.in, idList);
                    qfilterList.add(qfilter);
                    ListShowParameter showParameter =
                        ManuFactureTraceUtils.createShowParam(entityKey, qfilterList);
                    this.getView().showForm(showParameter);
                }
            }

            // Same lookup for outsourcing rows whose in-bill direction flag was FALSE. On the
            // outsourcing form this block targets im_mdc_omreturnbill instead.
            if (!wwtk_sourceBillEntryidSet.isEmpty()) {

                QFilter filter = new QFilter("billentry.srcbillentryid", QCP.in, wwtk_sourceBillEntryidSet);
                filter.and(new QFilter("billentry.mainbillentryid", QCP.in, wwtk_stockEntryIdSet));

                String entityKey = "im_mdc_mftproorder";
                if ("im_mdc_ombackflushform".equals(entityType_name)) {
                    entityKey = "im_mdc_omreturnbill";
                }
                DynamicObjectCollection bills =
                    QueryServiceHelper.query(entityKey, "id,billno", new QFilter[] {filter});
                Set<Object> idList = new HashSet<>(bills.size());
                for (int i = 0; i < bills.size(); i++) {
                    idList.add(bills.get(i).get("id"));
                }

                if (idList.size() == 0) {

                } else if (idList.size() == 1) {
                    isAllEmpty = false;
                    BillShowParameter showParameter =
                        ManuFactureTraceUtils.createBillShowParam(entityKey, bills.get(0).get("id"));
                    this.getView().showForm(showParameter);
                } else {
                    isAllEmpty = false;
                    ArrayList<QFilter> qfilterList = new ArrayList<QFilter>();
                    QFilter qfilter = new QFilter("id", QCP.in, idList);
                    qfilterList.add(qfilter);
                    ListShowParameter showParameter =
                        ManuFactureTraceUtils.createShowParam(entityKey, qfilterList);
                    this.getView().showForm(showParameter);
                }
            }

            // Shown only when none of the three blocks opened a form, including when every
            // selected row was skipped.
            if (isAllEmpty) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("没有倒冲领/退料单。", "MftBackFlushEdit_9", "scmc-mm-mdc"));
            }

        }
        // Selects every row index from 0 to count−1 with row 0 focused; an empty grid is left
        // alone.
        if ("allselect".equals(op.getOperateKey())) {
            EntryGrid control = this.getView().getControl("billentry");
            int num = this.getModel().getEntryRowCount("billentry");
            if (num > 0) {
                int[] rows = new int[num];
                for (int i = 0; i < num; i++) {
                    rows[i] = i;
                }
                control.selectRows(rows, 0);
            }
        }
        // Clears the grid's selection state when there are rows.
        if ("cancelselect".equals(op.getOperateKey())) {
            EntryGrid control = this.getView().getControl("billentry");
            int num = this.getModel().getEntryRowCount("billentry");
            if (num > 0) {
                control.clearEntryState();
            }
        }
    }

    /**
     * Loads source bills according to the header sourcebill code and sends them through
     * getBillEntry (component expansion plus backflushable quantity) and handleBillEntry (stored
     * backflush data, filtering, insertion). Code "E" loads every supported type and merges the
     * rows. The other codes load one type, each with its own no-data tip.
     */
    private void insertBillEntry() {

        // Only the E branch uses the five per-type collections; on the outsourcing form three of
        // them stay null and are skipped by the null checks below.
        DynamicObjectCollection bills = null;
        DynamicObjectCollection mftmanuinbills = null;
        DynamicObjectCollection mftorderreportbills = null;
        DynamicObjectCollection sfcprocessreportbills = null;
        DynamicObjectCollection sfcprotransferbills = null;
        DynamicObjectCollection sfcmanftechbills = null;
        IDataModel model = this.getModel();
        String entityKey = model.getDataEntityType().getName();
        // This letter is both the branch selector and the type code written into each row, at
        // index 4 and into the sourcebillentry field.
        String sourcebill = (String)model.getValue("sourcebill");
        // 全部
        if ("E".equals(sourcebill)) {

            // The outsourcing form builds its in-bill filter inline rather than through
            // getBFQFilter. Its in-bills are filtered by entry requesting org, not by
            // productionorg.
            if ("im_mdc_ombackflushform".equals(entityKey)) {
                DynamicObject org = (DynamicObject)this.getModel().getValue("org");

                // org is non-null here because afterDoOperation returns early when it is empty.
                QFilter filter = new QFilter("billentry.entryreqorg", QCP.equals, org.getPkValue());
                filter.and(new QFilter("ischargeoffed", QCP.equals, false));
                filter.and(new QFilter("ischargeoff", QCP.equals, false));

                // The supplier filter applies only when a supplier is chosen.
                Object supplier = this.getModel().getValue("supplier");
                if (supplier instanceof DynamicObject) {

                    DynamicObject supObj = (DynamicObject)supplier;
                    filter.and(new QFilter("supplier", QCP.equals, supObj.getPkValue()));
                }

                // Both number fields may hold several ';'-separated numbers; empty pieces are
                // dropped by getBillnoList.
                String orderbillno = (String)this.getModel().getValue("orderbillno");
                String sourceBillnoMain = (String)this.getModel().getValue("sourcebillnomain");
                List<String> orderbillnos = getBillnoList(orderbillno);
                List<String> sourceBillnoMains = getBillnoList(sourceBillnoMain);

                // 物料
                DynamicObject productidmain = (DynamicObject)this.getModel().getValue("productidmain");
                // 开始日期
                Date startdate = (Date)this.getModel().getValue("biztimemain_startdate");
                // 结束日期
                Date enddate = (Date)this.getModel().getValue("biztimemain_enddate");

                // Only bills with status "C" are loaded, matching the status filter the pickers
                // use.
                filter.and(new QFilter("billstatus", QCP.equals, "C"));

                if (!orderbillnos.isEmpty()) {
                    // 生产订单
                    filter.and(new QFilter("billentry.manubill", QCP.in, orderbillnos));
                }
                if (!sourceBillnoMains.isEmpty()) {
                    // 来源单号
                    filter.and(new QFilter("billno", QCP.in, sourceBillnoMains));
                }
                // The range applies only when both ends are set. The end bound is end date plus
                // one day with less_than, so every record on the end date itself is included. The
                // start bound is inclusive.
                if ((startdate != null) && (enddate != null)) {
                    // 单据日期

                    filter.and(new QFilter("biztime", QCP.less_than,
                        MftBackFlushEdit.this.addTime(enddate, 1)));
                    filter.and(new QFilter("biztime", QCP.large_equals, startdate));

                }
                // The product filter compares the in-bill entry's master material with the
                // selected product's masterid, not with the product's own id.
                if (productidmain != null) {
                    // 物料
                    filter.and(new QFilter("billentry.materialmasterid", QCP.equals,
                        ((DynamicObject)productidmain.get("masterid")).getPkValue()));
                }

                QFilter[] omQfs = new QFilter[] {filter};
                // Aliases rename the outsourcing in-bill's manubill* fields to the
                // billentry.mainbill* keys, the same keys the type-A filter in getBFQFilter uses.
                // invscheme.bizdirection is loaded for the direction check in getStockBFInfo.
                String rkSels = "id,billno,billentry.id,billentry.manubill billentry.mainbillnumber,billentry.manubillid billentry.mainbillid,billentry.manuentry billentry.mainbillentryseq,"
                    + "billentry.manuentryid billentry.mainbillentryid,billentry.baseqty,"
                    + "billentry.materialmasterid,billentry.backflushstatus,billentry.seq,"
                    + "biztime,billentry.baseunit,invscheme.bizdirection";
                mftmanuinbills =
                    QueryServiceHelper.query("im_mdc_omcmplinbill", rkSels, omQfs);

                // completqty is aliased to sumentry.completbsqty, the key batchGetEntry and
                // batchInsertEntry read for type B. oprunit is aliased to sumentry.baseunit.
                String sels =
                    "id,billno,sumentry.id,sumentry.manufacturenun,sumentry.manufacturerow,sumentry.manufactureentryid sumentry.mftentryid,sumentry.completqty sumentry.completbsqty,sumentry.seq,reportdate,sumentry.oprunit sumentry.baseunit";

                // Outsourcing process reports are filtered with the type-B rules of getBFQFilter,
                // so their rows are handled as type B throughout.
                mftorderreportbills = QueryServiceHelper.query("om_processreport", sels,
                    new QFilter[] {MftBackFlushEdit.this.getBFQFilter("B")});
            } else {
                // 来源类型"A".equals(sourcebill)--完工入库
                mftmanuinbills = QueryServiceHelper.query("im_mdc_mftmanuinbill",
                    StockBackFlushUtils.getMftInBillSelects(),
                    new QFilter[] {MftBackFlushEdit.this.getBFQFilter("A")});
                // 来源类型"B".equals(sourcebill)--生产订单汇报
                mftorderreportbills = QueryServiceHelper.query("pom_mftorderreport",
                    StockBackFlushUtils.getMftOrderReportSelects(),
                    new QFilter[] {MftBackFlushEdit.this.getBFQFilter("B")});
                // 来源类型"C".equals(sourcebill)--工序汇报单
                sfcprocessreportbills = QueryServiceHelper.query("sfc_processreportbill",
                    StockBackFlushUtils.getSfcReportSelects(),
                    new QFilter[] {MftBackFlushEdit.this.getBFQFilter("C")});
                // 来源类型"D".equals(sourcebill)--外协出库单
                sfcprotransferbills = QueryServiceHelper.query("sfc_protransferbill",
                    StockBackFlushUtils.getSfcProtransSelects(),
                    new QFilter[] {MftBackFlushEdit.this.getBFQFilter("D")});
                // 来源类型"F".equals(sourcebill)--标准工序汇报单
                sfcmanftechbills = QueryServiceHelper.query("sfc_manftech",
                    StockBackFlushUtils.getSfcManftechSelects(),
                    new QFilter[] {MftBackFlushEdit.this.getBFQFilter("F")});
            }
            // The no-data tip appears only when every loaded collection is null or empty.
            if (((mftmanuinbills == null) || mftmanuinbills.isEmpty())
                && ((mftorderreportbills == null) || mftorderreportbills.isEmpty())
                && ((sfcprocessreportbills == null) || sfcprocessreportbills.isEmpty())
                && ((sfcmanftechbills == null) || sfcmanftechbills.isEmpty())
                && ((sfcprotransferbills == null) || sfcprotransferbills.isEmpty())) {
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc"));
                return;
            }

            // Rows are concatenated in the order A, then C, D, F, and finally B. The merged list
            // then goes through handleBillEntry once, so the querynum cap applies across all types
            // together.
            List<List<Object>> gridList = getBillEntry(mftmanuinbills, "A");
            List<List<Object>> gridListB = getBillEntry(mftorderreportbills, "B");
            if ((sfcprocessreportbills != null) && !sfcprocessreportbills.isEmpty()) {
                List<List<Object>> gridListB2 = getBillEntry(sfcprocessreportbills, "C");
                gridList.addAll(gridListB2);
            }
            if ((sfcprotransferbills != null) && !sfcprotransferbills.isEmpty()) {
                List<List<Object>> gridListB2 = getBillEntry(sfcprotransferbills, "D");
                gridList.addAll(gridListB2);
            }
            if ((sfcmanftechbills != null) && !sfcmanftechbills.isEmpty()) {
                List<List<Object>> gridListB2 = getBillEntry(sfcmanftechbills, "F");
                gridList.addAll(gridListB2);
            }
            gridList.addAll(gridListB);
            this.handleBillEntry(gridList);
        } else if ("A".equals(sourcebill)) {
            // Type A on the outsourcing form repeats the inline in-bill filter of the E branch; on
            // the manufacturing form getBFQFilter("A") is used.
            if ("im_mdc_ombackflushform".equals(entityKey)) {
                DynamicObject org = (DynamicObject)this.getModel().getValue("org");

                QFilter filter = new QFilter("billentry.entryreqorg", QCP.equals, org.getPkValue());
                filter.and(new QFilter("ischargeoffed", QCP.equals, false));
                filter.and(new QFilter("ischargeoff", QCP.equals, false));

                Object supplier = this.getModel().getValue("supplier");
                if (supplier instanceof DynamicObject) {

                    DynamicObject supObj = (DynamicObject)supplier;
                    filter.and(new QFilter("supplier", QCP.equals, supObj.getPkValue()));
                }

                String orderbillno = (String)this.getModel().getValue("orderbillno");
                String sourceBillnoMain = (String)this.getModel().getValue("sourcebillnomain");
                List<String> orderbillnos = getBillnoList(orderbillno);
                List<String> sourceBillnoMains = getBillnoList(sourceBillnoMain);

                // 物料
                DynamicObject productidmain = (DynamicObject)this.getModel().getValue("productidmain");
                // 开始日期
                Date startdate = (Date)this.getModel().getValue("biztimemain_startdate");
                // 结束日期
                Date enddate = (Date)this.getModel().getValue("biztimemain_enddate");

                filter.and(new QFilter("billstatus", QCP.equals, "C"));

                if (!orderbillnos.isEmpty()) {
                    // 生产订单
                    filter.and(new QFilter("billentry.manubill", QCP.in, orderbillnos));
                }
                if (!sourceBillnoMains.isEmpty()) {
                    // 来源单号
                    filter.and(new QFilter("billno", QCP.in, sourceBillnoMains));
                }
                if ((startdate != null) && (enddate != null)) {
                    // 单据日期

                    filter.and(new QFilter("biztime", QCP.less_than,
                        MftBackFlushEdit.this.addTime(enddate, 1)));
                    filter.and(new QFilter("biztime", QCP.large_equals, startdate));

                }
                if (productidmain != null) {
                    // 物料
                    filter.and(new QFilter("billentry.materialmasterid", QCP.equals,
                        ((DynamicObject)productidmain.get("masterid")).getPkValue()));
                }

                QFilter[] omQfs = new QFilter[] {filter};
                String rkSels = "id,billno,billentry.id,billentry.manubill billentry.mainbillnumber,billentry.manubillid billentry.mainbillid,billentry.manuentry billentry.mainbillentryseq,"
                    + "billentry.manuentryid billentry.mainbillentryid,billentry.baseqty,"
                    + "billentry.materialmasterid,billentry.backflushstatus,billentry.seq,"
                    + "biztime,billentry.baseunit,invscheme.bizdirection";
                bills =
                    QueryServiceHelper.query("im_mdc_omcmplinbill", rkSels, omQfs);

            } else {
                // 来源类型-完工入库
                bills = QueryServiceHelper.query("im_mdc_mftmanuinbill",
                    StockBackFlushUtils.getMftInBillSelects(),
                    new QFilter[] {this.getBFQFilter(sourcebill)});
            }
            // A null or empty result shows the tip and leaves the grid empty, because
            // afterDoOperation already deleted the rows.
            if ((bills == null) || bills.isEmpty()) {
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc"));
                return;
            }

            List<List<Object>> billEntry = getBillEntry(bills, sourcebill);
            this.handleBillEntry(billEntry);
        } else if ("B".equals(sourcebill)) {
            // The outsourcing form runs no query for type B here, so bills stays null and the
            // no-data tip is shown.
            if (!"im_mdc_ombackflushform".equals(entityKey)) {
                // 来源类型-生产订单汇报
                bills = QueryServiceHelper.query("pom_mftorderreport",
                    StockBackFlushUtils.getMftOrderReportSelects(),
                    new QFilter[] {this.getBFQFilter(sourcebill)});
            }
            if ((bills == null) || bills.isEmpty()) {
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc"));
                return;
            }

            List<List<Object>> billEntry = getBillEntry(bills, sourcebill);
            this.handleBillEntry(billEntry);
        } else if ("C".equals(sourcebill)) {
            // On the outsourcing form, type C reads om_processreport with the type-B filter. The
            // code is then rewritten to "B", so the rows are tagged, measured and stored as type
            // B.
            if ("im_mdc_ombackflushform".equals(entityKey)) {
                String sels =
                    "id,billno,sumentry.id,sumentry.manufacturenun,sumentry.manufacturerow,sumentry.manufactureentryid sumentry.mftentryid,sumentry.completqty sumentry.completbsqty,sumentry.seq,reportdate,sumentry.oprunit sumentry.baseunit";
                bills = QueryServiceHelper.query("om_processreport", sels,
                    new QFilter[] {this.getBFQFilter("B")});
                sourcebill = "B";
            } else {

                // 来源类型-工序汇报单
                bills = QueryServiceHelper.query("sfc_processreportbill",
                    StockBackFlushUtils.getSfcReportSelects(),
                    new QFilter[] {this.getBFQFilter("C")});
            }

            if ((bills == null) || bills.isEmpty()) {
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc"));
                return;
            }

            List<List<Object>> billEntry = getBillEntry(bills, sourcebill);
            this.handleBillEntry(billEntry);
        } else if ("D".equals(sourcebill)) {
            // Type D has a query only on the manufacturing form; otherwise the no-data tip
            // follows.
            if (!"im_mdc_ombackflushform".equals(entityKey)) {
                // 来源类型-外协出库单
                bills = QueryServiceHelper.query("sfc_protransferbill",
                    StockBackFlushUtils.getSfcProtransSelects(),
                    new QFilter[] {this.getBFQFilter("D")});
            }
            if ((bills == null) || bills.isEmpty()) {
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc"));
                return;
            }

            List<List<Object>> billEntry = getBillEntry(bills, sourcebill);
            this.handleBillEntry(billEntry);
        } else if ("F".equals(sourcebill)) {
            // Type F likewise queries only on the manufacturing form.
            if (!"im_mdc_ombackflushform".equals(entityKey)) {
                // 来源类型-标准工序汇报单
                bills = QueryServiceHelper.query("sfc_manftech",
                    StockBackFlushUtils.getSfcManftechSelects(),
                    new QFilter[] {this.getBFQFilter("F")});
            }
            if ((bills == null) || bills.isEmpty()) {
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc"));
                return;
            }

            List<List<Object>> billEntry = getBillEntry(bills, sourcebill);
            this.handleBillEntry(billEntry);
        }

    }

    /**
     * Validates before operations run and cancels them through e.setCancel. The six listed keys
     * require at least one selected row. generate additionally needs a usable row and then opens
     * the progress form. bfclose and bfunclose do their work here through bfClose.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        EntryGrid entryGrid = this.getView().getControl("billentry");
        int[] selectRows = entryGrid.getSelectRows();

        FormOperate op = (FormOperate)e.getSource();

        String operateKey = op.getOperateKey();
        // These six operations act on the selected rows.
        if ("generate".equals(operateKey) || "unbackflush".equals(operateKey)
            || "viewproorder".equals(operateKey) || "bfclose".equals(operateKey)
            || "bfunclose".equals(operateKey)|| "scmcinvquery".equals(operateKey)) {
            if (selectRows.length == 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "MftBackFlushEdit_3", "scmc-mm-mdc"));
                e.setCancel(true);
                return;
            }
        }

        // 执行
        if ("generate".equals(op.getOperateKey())) {

            // generate goes ahead only if at least one selected row is not closed and has bfflag
            // "A" or "B", that is, it is not fully backflushed.
            Boolean isPassed = false;
            for (int i = 0; i < selectRows.length; i++) {
                String bfflag = (String)this.getModel().getValue("bfflag", selectRows[i]);
                boolean bfCloseEntry = (boolean)this.getModel().getValue("bfclose", selectRows[i]);
                // For example, a selection of one closed row and one row with bfflag "C" fails
                // this check, so the tip shows and the operation is cancelled.
                if (!bfCloseEntry && ("A".equals(bfflag) || "B".equals(bfflag))) {
                    isPassed = true;
                    break;
                }
            }
            if (!isPassed) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("当前所选数据行都已倒冲完成或倒冲关闭。", "MftBackFlushEdit_4", "scmc-mm-mdc"));
                e.setCancel(true);
                return;
            }
            // The page id is passed to the operation as option variable opProgressCache before the
            // modal progress form opens.
            op.getOption().setVariableValue("opProgressCache", this.getView().getPageId());
            this.start(op.getOperateKey());
        }
        // 取消倒冲
        if ("unbackflush".equals(op.getOperateKey())) {
            // Before unbackflush runs, the modal progress form opens with the unbackflush key.
            this.start(op.getOperateKey());

        }

        // Closing and unclosing are done entirely in this handler; bfClose cancels the operation
        // only when no row needs a change.
        if ("bfclose".equals(op.getOperateKey()) || "bfunclose".equals(op.getOperateKey())) {
            this.bfClose(selectRows, e);
        }
    }

    /**
     * Changes the close flag of the selected rows that need it. For bfunclose the local bfclose is
     * true, so only rows currently closed are picked. For bfclose it is false, so only open rows
     * are picked. For example, closing rows 0 (open) and 1 (closed) changes only row 0.
     */
    private void bfClose(int[] selectRows, BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate)e.getSource();
        String operateKey = op.getOperateKey();
        boolean bfclose = false;
        String tipText =
            ResManager.loadKDString("所选数据无需取消关闭操作。", "MftBackFlushEdit_5", "scmc-mm-mdc");
        // The tip text defaults to the unclose message and is replaced for bfclose, so each
        // operation reports the right "nothing to do" message.
        if ("bfunclose".equals(operateKey)) {
            bfclose = true;
            tipText =
                ResManager.loadKDString("所选数据无需取消关闭操作。", "MftBackFlushEdit_5", "scmc-mm-mdc");
        } else if ("bfclose".equals(operateKey)) {
            bfclose = false;
            tipText =
                ResManager.loadKDString("所选数据无需倒冲关闭操作。", "MftBackFlushEdit_6", "scmc-mm-mdc");
        }
        // Collects the rows whose current bfclose equals the value the operation expects to
        // change.
        List<Integer> rows = new ArrayList<>();
        for (int rowIndex : selectRows) {
            boolean bfCloseEntry = (boolean)this.getModel().getValue("bfclose", rowIndex);
            if (bfclose == bfCloseEntry) {
                rows.add(rowIndex);
            }

        }
        // Nothing to change: show the tip and cancel the operation.
        if (rows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString(tipText,
                "MftBackFlushEdit_8", "MftBackFlushEdit_7"));
            e.setCancel(true);
            return;
        }
        // doClose writes the flipped value and stores the change.
        doClose(rows, bfclose);
    }

    /**
     * Flips bfclose on each row and records the change through the stock backflush helpers. Rows
     * are identified by keys of the form type,sourceEntryId,stockEntryId, the same format
     * getStockBFInfo uses to match stored records.
     */
    private void doClose(List<Integer> rows, boolean bfclose) {
        List<String> unExistEntryIds = new ArrayList<>(rows.size());
        for (Integer row : rows) {
            // Writing !bfclose turns a closed row open when unclosing, and an open row closed when
            // closing.
            this.getModel().setValue("bfclose", !bfclose, row);
            // These three fields are read with toString, so each row must have them set;
            // batchInsertEntry fills them for every inserted row.
            String sourcebillentry = this.getModel().getValue("sourcebillentry", row).toString();
            String sourcebillentryid = this.getModel().getValue("sourcebillentryid", row).toString();
            String stockentryid = this.getModel().getValue("stockentryid", row).toString();
            unExistEntryIds.add(sourcebillentry + "," + sourcebillentryid + "," + stockentryid);
            this.setNowBFnable(row);
        }
        // The helper receives "A" when rows are being closed and "B" when they are being reopened.
        String str = "A";
        if (bfclose) {
            str = "B";
        }
        String name = this.getModel().getDataEntityType().getName();
        // The outsourcing form stores through OMStockBackFlushUtils and the manufacturing form
        // through StockBackFlushUtils.
        if ("im_mdc_ombackflushform".equals(name)) {
            OMStockBackFlushUtils.updateStockBFInfo(unExistEntryIds, str);
        } else {
            StockBackFlushUtils.updateStockBFInfo(unExistEntryIds, str);
        }
    }

    /**
     * After binding, either runs a query from caller parameters or just prepares the source-number
     * field. The automatic query needs both the bill-number list and the production org.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 由外部传入单号和生产组织打开时自动查询
        List<String> bfBillnosList =
            (List<String>)this.getView().getFormShowParameter().getCustomParam("bfBillnosList");
        // productionOrg is written straight into org, so it must be a value the org field accepts.
        Object productionOrg = this.getView().getFormShowParameter().getCustomParam("productionOrg");
        if ((bfBillnosList != null) && (productionOrg != null)) {

            // The numbers are joined with ';' and the final separator is cut off. For example,
            // [X1, X2] becomes "X1;X2", the format getBillnoList splits again.
            StringBuilder sb = new StringBuilder();
            for (String bfBillnos : bfBillnosList) {
                sb.append(bfBillnos);
                sb.append(";");
            }
            // The form is set to "E" for both backflush flag and source type, so every source type
            // is searched and no row is dropped by the flag filter.
            this.getModel().setValue("backflushflag", "E");
            this.getModel().setValue("sourcebill", "E");
            this.getModel().setValue("sourcebillnomain", sb.substring(0, sb.length() - 1));
            this.getModel().setValue("org", productionOrg);
            this.getModel().setValue("closeorder", true);
            this.getView().setEnable(false, new String[] {"sourcebillnomain"});
            // The query runs through the bfquery operation, so it follows the same path as a
            // manual query in afterDoOperation.
            this.getView().invokeOperation("bfquery");
        } else {
            this.setSourceBillEnable();
        }
    }

    /**
     * For "E" the source-number field is disabled, and for other types it is enabled. In both
     * cases it is cleared, so numbers picked for one type do not carry over.
     */
    private void setSourceBillEnable() {

        String sourcebill = (String)this.getModel().getValue("sourcebill");
        if ("E".equals(sourcebill)) {
            this.getView().setEnable(false, new String[] {"sourcebillnomain"});
        } else {
            this.getView().setEnable(true, new String[] {"sourcebillnomain"});
        }
        // Clearing runs on every source-type change as well as on a normal open.
        this.getModel().setValue("sourcebillnomain", "");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 取消脏数据标记
        this.getView().getModel().setDataChanged(false);
        // Clearing the changed flag keeps edits on this form from marking it as modified.
        String key = e.getProperty().getName();
        if ("sourcebill".equals(key)) {
            this.setSourceBillEnable();
        } else if ("nowbfqty".equals(key)) {
            // Only the first change-set entry is handled, so one row is converted per event.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            
            BigDecimal newValue = (BigDecimal)e.getChangeSet()[0].getNewValue();
            DynamicObject baseUnit = (DynamicObject)this.getModel().getValue("materialunitid", rowIndex);
            DynamicObject material = (DynamicObject)this.getModel().getValue("materielmasterid", rowIndex);
            // Base-to-secondary conversion runs only when the material's unit conversion direction
            // is UINV_U2ND or UINVANDU2ND and the row has a secondary unit.
            String unitConvertDir = material.getString("unitconvertdir");
            boolean isConvert = UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
                || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);
            DynamicObject auxptyUnit = (DynamicObject)this.getModel().getValue("unit2nd", rowIndex);
            if (!isConvert || (auxptyUnit == null)) {
                return;
            }
            // A zero base quantity sets the secondary quantity to zero without calling the
            // conversion helper.
            if (BigDecimal.ZERO.compareTo(newValue) == 0) {
                // Init mode stops this write from raising a qtyunit2nd change, which would convert
                // back and overwrite nowbfqty.
                this.getModel().beginInit();
                this.getModel().setValue("qtyunit2nd", BigDecimal.ZERO, rowIndex);
                this.getModel().endInit();
                return;
            }
            // Converts the new base quantity from the material's base unit into the row's
            // secondary unit.
            BigDecimal qtyUnit2nd =
                BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, newValue, auxptyUnit);
            // showBigDecimalErrorTip is given the converted value and the qtyunit2nd field before
            // it is written.
            BigDecimalUtils.showBigDecimalErrorTip(this.getModel(), qtyUnit2nd, "qtyunit2nd");
            // The write happens in init mode, so updateViewRow then pushes the row to the grid.
            this.getModel().beginInit();
            this.getModel().setValue("qtyunit2nd", qtyUnit2nd, rowIndex);
            this.getModel().endInit();
            // 更新View上分录节点
            BillViewHelper.updateViewRow(getView(), rowIndex, "billentry");
        } else if ("autobackflush".equals(key)) {
            // A change of autobackflush can unlock or lock quantity fields, so every row's edit
            // state is recomputed.
            this.setNowBF();
        } else if ("qtyunit2nd".equals(key)) {
            // "qtyunit2nd"辅助用量 -》更新本次倒冲原单位用量"nowbfqty"
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            
            // Reverse direction: a secondary quantity is converted into nowbfqty when the
            // direction is U2ND_UINV or UINVANDU2ND.
            BigDecimal newValue = (BigDecimal)e.getChangeSet()[0].getNewValue();
            
            DynamicObject baseUnit = (DynamicObject)this.getModel().getValue("materialunitid", rowIndex);
            DynamicObject material = (DynamicObject)this.getModel().getValue("materielmasterid", rowIndex);
            String unitConvertDir = material.getString("unitconvertdir");
            boolean isConvert = UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir)
                || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);
            if (!isConvert) {
                return;
            }
            DynamicObject auxptyUnit = (DynamicObject)this.getModel().getValue("unit2nd", rowIndex);
            // Converts from the row's secondary unit into the material base unit.
            BigDecimal baseQty =
                BillUnitAndQtytHelper.getDesQtyConv(material, auxptyUnit, newValue, baseUnit);
            BigDecimalUtils.showBigDecimalErrorTip(this.getModel(), baseQty, "nowbfqty");
            // Init mode keeps the nowbfqty write from re-entering the nowbfqty branch above.
            this.getModel().beginInit();
            this.getModel().setValue("nowbfqty", baseQty, rowIndex);
            this.getModel().endInit();
            // 更新View上分录节点
            BillViewHelper.updateViewRow(getView(), rowIndex, "billentry");
        }

    }

    /**
     * The two click listeners open a picker; sourcebillnomain passes "sourcebill" as its key,
     * which is also the callback action id.
     */
    @Override
    public void click(EventObject evt) {
        Control sourceField = (Control)evt.getSource();
        if (StringUtils.equals(sourceField.getKey(), "sourcebillnomain")) {
            this.showBillList("sourcebill");
        } else if (StringUtils.equals(sourceField.getKey(), "orderbillno")) {
            this.showBillList("orderbillno");
        }

    }

    /**
     * Chooses the entity to list from the header source type and the form. Types D and E get no
     * entity, so no list opens for them. Order numbers list production orders, or outsourcing
     * orders on the outsourcing form.
     */
    private void showBillList(String sourcekey) {
        String entityKey = this.getModel().getDataEntityType().getName();
        if ("sourcebill".equals(sourcekey)) {
            // 来源单号
            String entityNumber = null;
            String sourcebill = (String)this.getModel().getValue(sourcekey);
            if (StringUtils.equalsIgnoreCase(sourcebill, "A")) {
                entityNumber = "im_mdc_mftmanuinbill";
                if ("im_mdc_ombackflushform".equals(entityKey)) {
                    entityNumber = "im_mdc_omcmplinbill";
                }
            } else if (StringUtils.equalsIgnoreCase(sourcebill, "B")) {
                entityNumber = "pom_mftorderreport";
                if ("im_mdc_ombackflushform".equals(entityKey)) {
                    entityNumber = "om_processreport";
                }

            } else if (StringUtils.equalsIgnoreCase(sourcebill, "C")) {
                entityNumber = "sfc_processreportbill";
            } else if (StringUtils.equalsIgnoreCase(sourcebill, "F")) {
                entityNumber = "sfc_manftech";
            }
            // The source-bill list opens only when an entity was chosen.
            if (!StringUtils.isEmpty(entityNumber)) {
                List<QFilter> filters = new ArrayList<>();
                filters.add(this.getSourceBillFilter(entityNumber));
                this.openList(filters, entityNumber, sourcekey);
            }
        } else if ("orderbillno".equals(sourcekey)) {
            // 订单单号
            String entityNumber = "pom_mftorder";
            // The outsourcing form lists om_mftorder; both entities use the filter from
            // getBillFilter.
            if ("im_mdc_ombackflushform".equals(entityKey)) {
                entityNumber = "om_mftorder";
            }
            List<QFilter> filters = this.getBillFilter();
            this.openList(filters, entityNumber, sourcekey);
        }

    }

    /**
     * Builds the picker filter for a source entity: status "C", plus org conditions for the listed
     * entities. For im_mdc_mftmanuinbill it adds the biztype number and main-bill entity
     * conditions, the same ones getBFQFilter uses for type A. Other entities, such as the
     * outsourcing ones, get the status condition only.
     */
    private QFilter getSourceBillFilter(String entityNumber) {
        QFilter filter = new QFilter("billstatus", QCP.equals, "C");
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // The org condition applies only when org is set, so the picker can open before an org is
        // chosen.
        if ("im_mdc_mftmanuinbill".equals(entityNumber)) {
            filter.and(new QFilter("biztype.number", QCP.equals, "330"));
            filter.and(new QFilter("billentry.mainbillentity", QCP.equals, "pom_mftorder"));
            if (org != null) {
                filter.and(new QFilter("productionorg", QCP.equals, org.getPkValue()));
            }
        } else if ("sfc_manftech".equals(entityNumber) || "pom_mftorderreport".equals(entityNumber)
            || "sfc_processreportbill".equals(entityNumber)) {
            // These three entities hold the org in a field named org rather than productionorg.
            if (org != null) {
                filter.and(new QFilter("org", QCP.equals, org.getPkValue()));
            }
        }
        return filter;
    }

    /**
     * Opens a multi-select list whose close callback carries sourcekey as action id;
     * closedCallBack uses it to pick the field to fill.
     */
    private void openList(List<QFilter> filters, String entityNumber, String sourcekey) {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityNumber, false);
        showParameter.getListFilterParameter().setQFilters(filters);
        CloseCallBack closeCallBack = new CloseCallBack(this, sourcekey);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setMultiSelect(true);

        // Numbers already typed into the field are preselected by looking up their ids.
        showParameter.setSelectedRows(this.getSelectedPk(entityNumber, sourcekey));

        this.getView().showForm(showParameter);

    }

    /**
     * Resolves the numbers in the matching header field to primary keys with the same filter the
     * list uses, so preselection only covers bills the list can show. Keys other than the two
     * handled ones return {0}.
     */
    private Object[] getSelectedPk(String entityNumber, String sourcekey) {
        if ("sourcebill".equals(sourcekey)) {
            QFilter filter = this.getSourceBillFilter(entityNumber);
            List<String> billnos = this.getBillnoList((String)this.getModel().getValue("sourcebillnomain"));
            // An empty field gives an empty number list for this IN condition.
            filter.and(new QFilter("billno", QCP.in, billnos));
            DynamicObject[] load =
                BusinessDataServiceHelper.load(entityNumber, "id", new QFilter[] {filter});
            Object[] pks = new Object[load.length];
            for (int i = 0; i < load.length; i++) {
                pks[i] = load[i].getPkValue();
            }
            return pks;
        } else if ("orderbillno".equals(sourcekey)) {
            List<QFilter> filters = this.getBillFilter();
            List<String> billnos = this.getBillnoList((String)this.getModel().getValue("orderbillno"));
            filters.add(new QFilter("billno", QCP.in, billnos));
            DynamicObject[] load = BusinessDataServiceHelper.load(entityNumber, "id",
                filters.toArray(new QFilter[filters.size()]));
            Object[] pks = new Object[load.length];
            for (int i = 0; i < load.length; i++) {
                pks[i] = load[i].getPkValue();
            }
            return pks;
        }
        return new Object[] {0};
    }

    /**
     * Handles two kinds of closing child: list pickers, which return selected rows, and the
     * progress form opened by start, whose action id is progressbarap.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionKey = e.getActionId();

        // Selected bill numbers replace the field content instead of being appended.
        if (e.getReturnData() != null) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection)e.getReturnData();
            String billno = this.getRowsBillno(rows);
            if (StringUtils.equalsIgnoreCase("sourcebill", actionKey)) {
                this.getModel().setValue("sourcebillnomain", billno);
            } else if (StringUtils.equalsIgnoreCase("orderbillno", actionKey)) {
                this.getModel().setValue("orderbillno", billno);
            }
        }
        // After the progress form closes, the backflush log id is read from the page cache. A
        // missing entry counts as "0", which means no log is shown.
        if (StringUtils.equalsIgnoreCase("progressbarap", actionKey)) {
            long start1 = System.currentTimeMillis();
            String bfLogId = this.getPageCache().get("backflushlog") == null ? "0"
                : this.getPageCache().get("backflushlog");
            if ("0".equals(bfLogId)) {
                return;
            }
            long start4 = System.currentTimeMillis();
            ArrayList<QFilter> qfilterList = new ArrayList<QFilter>();
            QFilter qfilter = new QFilter("id", QCP.equals, Long.parseLong(bfLogId));
            qfilterList.add(qfilter);
            ListShowParameter showParameter =
                ManuFactureTraceUtils.createShowParam("im_mdc_backflushlog", qfilterList);
            this.getView().showForm(showParameter);
            // bfquery runs again, so the grid reflects the new backflush state.
            this.getView().invokeOperation("bfquery");
            logger.info("生产倒冲平台进度条打开倒冲日志，耗时："+ (System.currentTimeMillis() - start4));
            
            logger.info("生产倒冲平台进度条打开倒冲日志，总耗时："+ (System.currentTimeMillis() - start1));
        }

    }

    /**
     * Joins the distinct bill numbers of the selected rows with ';' and cuts off the final
     * separator. The HashSet removes duplicates, for example two rows from one bill give one
     * number. It does not keep the selection order.
     */
    private String getRowsBillno(ListSelectedRowCollection rows) {
        Set<String> billnos = new HashSet<>(rows.size());
        for (ListSelectedRow row : rows) {
            billnos.add(row.getBillNo());
        }
        StringBuilder sb = new StringBuilder();
        for (String billno : billnos) {
            sb.append(billno);
            sb.append(";");
        }
        return sb.substring(0, sb.length() - 1);
    }

    // 获取单据信息，循环行，获取表体关键信息，返回给下一步方法获取已倒冲数量，执行结果。
    private List<List<Object>> getBillEntry(DynamicObjectCollection bills, String sourcebill) {
        // Expands source bills into component rows with the helper that matches the form, then has
        // batchGetEntry append each row's backflushable quantity and type code. batchGetEntry
        // works on the same inner lists, so the returned rows carry indexes 3 and 4.
        List<List<Object>> gridList;

        long start = System.currentTimeMillis();
        String name = this.getModel().getDataEntityType().getName();
        if ("im_mdc_ombackflushform".equals(name)) {
            gridList = OMStockBackFlushUtils.getBFBillInfo(bills, sourcebill, this.getModel());
            // sortByBillno orders the rows for batchGetEntry by bill number; the inner lists are
            // the same objects as in gridList.
            this.batchGetEntry(MftBackFlushEdit.this.sortByBillno(gridList), sourcebill);
        } else {
            long start1 = System.currentTimeMillis();
            gridList = StockBackFlushUtils.getBFBillInfo(bills, sourcebill, this.getModel());
            logger.info("生产倒冲平台查询组件清单结束，耗时："+ (System.currentTimeMillis() - start1));
            this.batchGetEntry(MftBackFlushEdit.this.sortByBillno(gridList), sourcebill);
        }
        logger.info("生产倒冲平台获取应倒冲数量,耗时："+ (System.currentTimeMillis() - start));
        return gridList;
    }

    // 获取可倒冲数量
    private void batchGetEntry(List<List<Object>> gridList, String sourcebill) {
        // Picks the field holding the source bill's base completed quantity for each type. The
        // field is passed to getCanBFQty together with the bill, component entry and component
        // list.
        String baseqtyName = "billentry.baseqty";
        if ("A".equals(sourcebill)) {
            baseqtyName = "billentry.baseqty";
        } else if ("B".equals(sourcebill)) {
            baseqtyName = "sumentry.completbsqty";
        } else if ("C".equals(sourcebill)) {
            baseqtyName = "sumentry.completbaseqty";
        } else if ("D".equals(sourcebill)) {
            baseqtyName = "outentryentity.transferbaseqty";
        } else if ("F".equals(sourcebill)) {
            baseqtyName = "baseqty";
        }

        // Indexes 0–2 come from getBFBillInfo. This loop adds index 3 (canbfqty) and index 4 (type
        // code), positions that getStockBFInfo and batchInsertEntry read.
        for (List<Object> grid : gridList) {
            DynamicObject bill = (DynamicObject)grid.get(0);
            DynamicObject stockEntry = (DynamicObject)grid.get(1);
            DynamicObject stockDym = (DynamicObject)grid.get(2);
            // 可倒冲数量
            BigDecimal canbfqty =
                StockBackFlushUtils.getCanBFQty(stockEntry, stockDym, bill, baseqtyName);

            // 可倒冲数量小于0时，为0
            if (canbfqty.compareTo(BigDecimal.ZERO) <= 0) {
                // A quantity at or below zero is stored as zero; for example −2 becomes 0. Such
                // rows are later dropped by getStockBFInfo, which removes rows with canbfqty ≤ 0.
                canbfqty = BigDecimal.ZERO;
            }
            grid.add(canbfqty);
            grid.add(sourcebill);
        }

    }

    /**
     * Adds stored backflush data and filters the rows, inserts the survivors, then sets edit state
     * and default selection. If no row survives, the no-data tip is shown.
     */
    private void handleBillEntry(List<List<Object>> gridList) {
        // 获取已倒冲数量,过滤
        long start = System.currentTimeMillis();
        // getStockBFInfo appends indexes 5–9 and keeps at most querynum rows.
        List<List<Object>> newGridList = getStockBFInfo(gridList);
        logger.info("生产倒冲平台单据体过滤,耗时："+ (System.currentTimeMillis() - start));

        // 构造单据体
        long start1 = System.currentTimeMillis();
        this.batchInsertEntry(newGridList);
        logger.info("生产倒冲平台单据体插入,耗时："+ (System.currentTimeMillis() - start1));
        
        // When the rows exceed one page, page rows are set and edit state is left to
        // entryGridBindData for each bound page. Otherwise setNowBF handles all rows at once.
        int num = getModel().getEntryRowCount("billentry");
        EntryGrid grid = getView().getControl("billentry");
        // 单据分录过多，分页显示
        if (num > grid.getPageRow()) {
            grid.setPageRows(grid.getPageRow());
        } else {
            this.setNowBF();
        }
        // 默认执行条件：部分倒冲或未倒冲。
        selectDefault();
        // selectDefault above covers all rows, not only the first page.
        logger.info("生产倒冲平台单据体过滤,总耗时："+ (System.currentTimeMillis() - start));
        if (num == 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc"));
            return;
        }
    }

    // 倒冲平台排序
    private List<List<Object>> sortByBillno(List<List<Object>> gridList) {
        // Returns the same row lists reordered by the bill's billno with String comparison. The
        // order is lexicographic, for example "B10" sorts before "B9".
        List<List<Object>> newGridList = new ArrayList<>(gridList.size());
        Map<Integer, String> map = new HashMap<>(gridList.size());

        // 将所带排序的单号以及对应地址存入map
        for (int i = 0; i < gridList.size(); i++) {
            List<Object> grid = gridList.get(i);
            DynamicObject bill = (DynamicObject)grid.get(0);
            map.put(i, bill.getString("billno"));
        }

        // 按单号排序
        HashMap<Integer, String> finalOut = new LinkedHashMap<>(gridList.size());
        // Entries sorted by number are copied into a LinkedHashMap, which keeps that order for the
        // loop below.
        map.entrySet().stream()
            .sorted((Map.Entry<Integer, String> p1, Map.Entry<Integer, String> p2) -> p1.getValue()
                .compareTo((p2.getValue())))
            .collect(Collectors.toList())
            .forEach(ele -> finalOut.put(ele.getKey(), ele.getValue()));

        // 将排好序的单据地址放入新集合中
        for (Map.Entry<Integer, String> entry : finalOut.entrySet()) {

            newGridList.add(gridList.get(entry.getKey()));
        }
        return newGridList;
    }

    /**
     * Turns each surviving row into grid values and creates all entries in one batch in init mode,
     * then refreshes the grid once. Field names for quantity, entry and date depend on the row's
     * type code, read at index 4.
     */
    private void batchInsertEntry(List<List<Object>> gridList) {
        String baseqtyName = "billentry.baseqty";
        String sourcebillEntryName = "billentry";
        String biztimeName = "biztime";
        AbstractFormDataModel model = ((AbstractFormDataModel)this.getModel());
        model.beginInit();
        // The setter is filled with the keyStrs fields in order, and each addRow array must follow
        // that order.
        TableValueSetter vs = new TableValueSetter();

        for (String keyStr : keyStrs) {
            vs.addField(keyStr);
        }

        // 构建单据体
        for (List<Object> grid : gridList) {
            DynamicObject bill = (DynamicObject)grid.get(0);
            DynamicObject stockEntry = (DynamicObject)grid.get(1);
            DynamicObject stockDym = (DynamicObject)grid.get(2);
            // Indexes 3–9 are those added by batchGetEntry and getStockBFInfo; a row that has not
            // passed through both would fail here.
            BigDecimal canbfqty = (BigDecimal)grid.get(3);
            String sourcebill = (String)grid.get(4);
            BigDecimal actissueBFQty = (BigDecimal)grid.get(5);
            boolean bfclose = (boolean)grid.get(6);
            BigDecimal unBFQty = (BigDecimal)grid.get(7);
            BigDecimal useratio = (BigDecimal)grid.get(8);
            String bfflag = (String)grid.get(9);

            // Most types take the source entry's seq as row sequence.
            String billseq = "";
            if ("B".equals(sourcebill)) {
                baseqtyName = "sumentry.completbsqty";
                sourcebillEntryName = "sumentry";
                biztimeName = "reportdate";
                billseq = bill.get(sourcebillEntryName + ".seq").toString();
            } else if ("C".equals(sourcebill)) {
                baseqtyName = "sumentry.completbaseqty";
                sourcebillEntryName = "sumentry";
                biztimeName = "reportdate";
                billseq = bill.get(sourcebillEntryName + ".seq").toString();
            } else if ("D".equals(sourcebill)) {
                baseqtyName = "outentryentity.transferbaseqty";
                sourcebillEntryName = "outentryentity";
                biztimeName = "bizdate";
                billseq = bill.get(sourcebillEntryName + ".seq").toString();
            } else if ("F".equals(sourcebill)) {
                baseqtyName = "baseqty";
                sourcebillEntryName = "oprentryentity";
                biztimeName = "createtime";
                // For type F the sequence shows the operation's parent and number, joined as
                // "oprparent,oprno".
                billseq = bill.get(sourcebillEntryName + ".oprparent") + "," + bill.get(sourcebillEntryName + ".oprno");
            } else if ("A".equals(sourcebill)) {
                billseq = bill.get(sourcebillEntryName + ".seq").toString();
            }
            // productqty is the absolute value of the source base quantity. nowbfqty is the
            // unbackflushed quantity floored at zero, and qtyunit2nd is that same floored value
            // converted by getAuxQty. For example, canbfqty 10 and actissuebfqty 12 give unbfqty
            // −2, while nowbfqty and qtyunit2nd are 0.
            vs.addRow(new Object[] {stockDym.get("orderno"), this.getId(stockDym, "orderentryid"),
                    this.getId(stockDym, "transactiontypeid"),
                    stockDym.getDynamicObject("transactiontypeid").getBoolean("isbackflush"),
                    this.getId((DynamicObject)stockDym.get("productid"), "masterid"), bill.get("billno"), billseq,
                    bill.get(biztimeName), bill.get(biztimeName), this.getId(stockDym, "baseunitid"),
                    new BigDecimal(bill.getString(baseqtyName)).abs(), this.getId(stockEntry, "materialid"),
                    stockEntry.getPkValue(), stockDym.getPkValue(), bill.get("id"),
                    bill.get(sourcebillEntryName + ".id"), sourcebill, this.getId(stockEntry, "materielmasterid"),
                    this.getId(stockEntry, "materialunitid"), this.getId(stockEntry, "supplyorgid"),
                    this.getId(stockEntry, "warehouseid"), this.getId(stockEntry, "location"),
                    stockEntry.get("qtytype"), stockEntry.get("supplymode"), this.getId(stockEntry, "supplierid"),
                    canbfqty, bfclose, this.getId(stockEntry, "childauxpropertyid"),
                    stockEntry.get("unissueqty"), stockEntry.get("actissueqty"), stockEntry.get("cansendqty"),
                    actissueBFQty, unBFQty, unBFQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : unBFQty,
                    useratio, bfflag, this.getId(stockEntry, "entryconfiguredcode"),
                    this.getId((DynamicObject)stockEntry.get("materielmasterid"), "auxptyunit"), getAuxQty(
                            stockEntry.getDynamicObject("materielmasterid"), unBFQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : unBFQty), this.getId(stockDym.getDynamicObject("orderentryid"), "tracknumber"), this.getId(stockDym, "bdproject")});

        }
        // All rows are created in one call inside init mode; updateView then redraws the grid.
        model.batchCreateNewEntryRow("billentry", vs);
        model.endInit();
        this.getView().updateView("billentry");
    }
    
    /**
     * Converts a base-unit quantity into the material's auxiliary unit with the material's own
     * base unit as source. A material without an auxiliary unit yields zero.
     */
    private Object getAuxQty(DynamicObject masterMaterial, BigDecimal unBFQty) {
        
        DynamicObject baseUnit = (DynamicObject)masterMaterial.get("baseunit");
        DynamicObject auxptyUnit = (DynamicObject)masterMaterial.get("auxptyunit");
        Boolean isUseAuxptyUnit = auxptyUnit != null;
        if (isUseAuxptyUnit) {
            return BillUnitAndQtytHelper.getDesQtyConv(masterMaterial, baseUnit, unBFQty, auxptyUnit);
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Returns the primary key of a referenced object, or 0L when the holder or the reference is
     * null, so grid columns receive 0L rather than null.
     */
    private Object getId(DynamicObject stockDym, String keyName) {
        if (stockDym == null) {
            return 0L;
        }
        return stockDym.getDynamicObject(keyName) == null ? 0L
            : stockDym.getDynamicObject(keyName).getPkValue();
    }

    // 默认执行条件：部分倒冲或未倒冲。含本次倒冲数量需大于已倒冲数量。
    private void selectDefault() {
        // Same default-selection rule as selectDefaultRows, applied to every grid row after
        // insertion.
        int num = this.getModel().getEntryRowCount("billentry");
        EntryGrid control = this.getView().getControl("billentry");
        List<Integer> select = new ArrayList<>();
        for (int i = 0; i < num; i++) {
            DynamicObject orderEntry = (DynamicObject)this.getModel().getValue("orderentryid", i);
            if (orderEntry == null) {
                continue;
            }
            String bizStatus = orderEntry.getString("bizstatus");
            BigDecimal actissueBFQty = (BigDecimal)this.getModel().getValue("actissuebfqty", i);
            BigDecimal canBFQty = (BigDecimal)this.getModel().getValue("canbfqty", i);
            // Selection requires order-entry bizstatus "A" and canbfqty greater than
            // actissuebfqty, so fully backflushed rows start unselected.
            if ("A".equals(bizStatus) && canBFQty.compareTo(actissueBFQty) > 0) {
                select.add(i);
            }
        }
        if (!select.isEmpty()) {
            int[] rows = new int[select.size()];
            for (int i = 0; i < select.size(); i++) {
                rows[i] = select.get(i);
            }
            control.selectRows(rows, rows[0]);
        }
    }

    /**
     * Turns a stored close flag into the code compared with the header backflushclose: true gives
     * "B", false gives "C". Header value "A" disables that comparison.
     */
    private String getBFClose(boolean bfClose) {
        String bfCloseStr = "";
        if (bfClose) {
            bfCloseStr = "B";
        } else {
            bfCloseStr = "C";
        }
        return bfCloseStr;
    }

    // 补充已倒冲数量、倒冲关闭、未倒冲数量、倒冲比例、倒冲标识，并按查询条件过滤
    private List<List<Object>> getStockBFInfo(List<List<Object>> gridList) {
        // Works in two passes. The first builds a type,sourceEntryId,stockEntryId key per row and
        // fetches stored backflush data for all keys in one go. The second appends
        // already-backflushed quantity, close flag, unbackflushed quantity, ratio and flag
        // (indexes 5–9), then keeps only rows that pass the header filters, up to querynum.
        List<List<Object>> newGridList = new ArrayList<>(16);

        logger.info("---1145--- gridList size: "+gridList.size());
        
        // 获取组件倒冲信息
        Map<String, List<Object>> res = new HashMap<>(gridList.size());
        // These three sets feed the IN conditions of getBFResById.
        Set<String> sourceBillEntrySet = new HashSet<>(16);
        Set<Long> sourceBillEntryidSet = new HashSet<>(16);
        Set<Long> stockEntryIdSet = new HashSet<>(16);
        String sourcebillEntryName = "billentry";
        for (List<Object> grid : gridList) {

            DynamicObject bill = (DynamicObject)grid.get(0);
            DynamicObject stockEntry = (DynamicObject)grid.get(1);
            String sourcebill = (String)grid.get(4);

            List<Object> info = new ArrayList<>(3);
            // The entry collection name follows the type code, as in batchInsertEntry, so the key
            // uses the entry id of the right collection.
            if ("B".equals(sourcebill) || "C".equals(sourcebill)) {
                sourcebillEntryName = "sumentry";
            } else if ("D".equals(sourcebill)) {
                sourcebillEntryName = "outentryentity";
            } else if ("F".equals(sourcebill)) {
                sourcebillEntryName = "oprentryentity";
            } else {
                sourcebillEntryName = "billentry";
            }

            String sourcebillentry = sourcebill;
            Object sourcebillentryid = bill.get(sourcebillEntryName + ".id");
            Object stockentryid = stockEntry.getPkValue();
            info.add(sourcebillentry);
            info.add(sourcebillentryid);
            info.add(stockentryid);

            sourceBillEntrySet.add(sourcebillentry);
            sourceBillEntryidSet.add(((Long)sourcebillentryid));
            stockEntryIdSet.add(((Long)stockentryid));

            String idStr = sourcebillentry + "," + sourcebillentryid.toString() + ","
                + stockentryid.toString();
            // A null placeholder per key lets getBFResById give every row default values, even
            // without a stored record.
            res.put(idStr, null);
        }

        // After this call every key of res maps to a list whose index 0 is the backflushed
        // quantity and index 1 the stored close flag.
        this.getBFResById(sourceBillEntrySet, sourceBillEntryidSet, stockEntryIdSet, res);
        IDataModel model = this.getModel();
        String backflushflag = (String)model.getValue("backflushflag");
        String bfClose = (String)model.getValue("backflushclose");
        // querynum is the maximum number of rows kept.
        Integer querynum = (Integer)model.getValue("querynum");
        for (List<Object> grid : gridList) {

            DynamicObject bill = (DynamicObject)grid.get(0);
            DynamicObject stockEntry = (DynamicObject)grid.get(1);

            DynamicObject stockDyObj = (DynamicObject)grid.get(2);

            BigDecimal canbfqty = (BigDecimal)grid.get(3);
            String sourcebill = (String)grid.get(4);
            if ("B".equals(sourcebill) || "C".equals(sourcebill)) {
                sourcebillEntryName = "sumentry";
            } else if ("D".equals(sourcebill)) {
                sourcebillEntryName = "outentryentity";
            } else if ("F".equals(sourcebill)) {
                sourcebillEntryName = "oprentryentity";
            } else {
                sourcebillEntryName = "billentry";
            }

            String sourcebillentry = sourcebill;
            Object sourcebillentryid = bill.get(sourcebillEntryName + ".id");
            Object stockentryid = stockEntry.getPkValue();
            String idStr = sourcebillentry + "," + sourcebillentryid.toString() + ","
                + stockentryid.toString();
            List<Object> list = res.get(idStr);
            // For fixed-quantity components (qtytype "B"), the already-issued quantity replaces
            // the stored figure.
            BigDecimal actissueBFQty = (BigDecimal)list.get(0);
            // 用量类型为固定用量时，已倒冲数量取已发数量
            if ("B".equals(stockEntry.getString("qtytype"))) {
                actissueBFQty = stockEntry.getBigDecimal("actissueqty");
            }
            grid.add(actissueBFQty);
            // unbfqty may be negative when more was backflushed than is backflushable;
            // batchInsertEntry floors it only for nowbfqty.
            BigDecimal unbfqty = canbfqty.subtract(actissueBFQty);
            // 倒冲关闭
            if (actissueBFQty.compareTo(canbfqty) >= 0) {
                // A row whose backflushed quantity reaches canbfqty is shown closed whatever was
                // stored; otherwise the stored flag is used.
                grid.add(true);
            } else {
                grid.add(list.get(1));
            }

            grid.add(unbfqty);
            // Ratio in percent, rounded to four decimals before scaling. For example, 3
            // backflushed out of 8 gives 0.3750 × 100 = 37.5000; canbfqty zero gives 0 and avoids
            // dividing by zero.
            if (BigDecimal.ZERO.compareTo(canbfqty) == 0) {
                grid.add(BigDecimal.ZERO);
            } else {
                grid.add(actissueBFQty.divide(canbfqty, 4, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100)));
            }

            String bfflag = "";
            // Zero backflushed gives "A"; below canbfqty gives "B"; at or above gives "C". For
            // example, 4 of 10 is "B" and 10 of 10 is "C".
            if (actissueBFQty.compareTo(BigDecimal.ZERO) == 0) {
                // 未倒冲
                bfflag = "A";
            } else if (actissueBFQty.compareTo(canbfqty) < 0) {
                // 部分倒冲
                bfflag = "B";
            } else if (actissueBFQty.compareTo(canbfqty) >= 0) {
                // 全部倒冲
                bfflag = "C";
            }
            grid.add(bfflag);

            // 倒冲关闭转换类型 true-B,false-C
            String bfCloseEntry = getBFClose((boolean)list.get(1));

            // The close filter uses the stored flag rather than the forced true above, so a fully
            // backflushed but unclosed row still counts as open here.
            boolean isDel = false;
            // A row is dropped when the header flag is not "E" and differs from bfflag, when the
            // header close code is not "A" and differs from the row's, or when canbfqty is zero or
            // less.
            if ((!"E".equals(backflushflag) && !backflushflag.equals(bfflag))
                || (!"A".equals(bfClose) && !bfCloseEntry.equals(bfClose))
                || canbfqty.compareTo(BigDecimal.ZERO) <= 0) {
                isDel = true;
                logger.info("1231---canbfqty:"+canbfqty);
            }
            // 组件清单（红单）校验
            String entityKey = model.getDataEntityType().getName();
            // Extra rule for outsourcing in-bills with bizdirection "1": such a row is kept only
            // when its transaction type has returnbackflush set and its quantity type is not fixed
            // ("B").
            if ("im_mdc_ombackflushform".equals(entityKey) && "A".equals(sourcebill)) {

                String bizdirection = bill.getString("invscheme.bizdirection");
                if ("1".equals(bizdirection)) {
                    DynamicObject trans = stockDyObj.getDynamicObject("transactiontypeid");
                    if (trans != null && trans.containsProperty("returnbackflush")
                        && trans.getBoolean("returnbackflush")) {
                        String qtytype = stockEntry.getString("qtytype");
                        // 用量类型为固定的物料不参与倒冲
                        if ("B".equals(qtytype)) {
                            isDel = true;
                            logger.info("1246---组件清单组件明细.用量类型=固定");
                        }
                    } else {
                        // 生产事务类型不允许退料倒冲时排除
                        isDel = true;
                        logger.info("1250---组件清单.生产事务类型不满足条件");
                    }
                }

            }

            // 排除不需要的单据，并跳出
            if (!isDel && (newGridList.size() < querynum)) {
                // Rows are kept while fewer than querynum are stored; the loop stops when the
                // count reaches querynum. With querynum 0 the first row breaks the loop and
                // nothing is kept.
                newGridList.add(grid);
                logger.info("1258---newGridList add");
            }
            if (newGridList.size() == querynum) {
                break;
            }
        }

        logger.info("---1263--- newGridList size:"+newGridList.size());
        
        return newGridList;
    }

    /**
     * Fills res with [backflushed quantity, close flag] per key. Stored backflush-stock records
     * give their bfclose with quantity zero, and keys without a record get [0, false]. The
     * quantities are then taken from the helper's getUnExistBFInfo result through updateResClose.
     */
    private void getBFResById(Set<String> sourceBillEntrySet, Set<Long> sourceBillEntryidSet,
            Set<Long> stockEntryIdSet, Map<String, List<Object>> res) {

        // The three conditions are separate IN lists, so records for other combinations of these
        // ids can also come back; they are added to res too.
        QFilter filter = new QFilter("sourcebillentry", QCP.in, sourceBillEntrySet);
        filter.and(new QFilter("sourcebillentryid", QCP.in, sourceBillEntryidSet));
        filter.and(new QFilter("stockentryid", QCP.in, stockEntryIdSet));

        long start = System.currentTimeMillis();
        // Only identity and close fields are read; backflushed quantities come from
        // getUnExistBFInfo, not from this query.
        DynamicObjectCollection bills = QueryServiceHelper.query("im_mdc_backflushstock",
            "sourcebillentry,sourcebillentryid,stockentryid,bfclose", new QFilter[] {filter});
        logger.info("生产倒冲平台根据过滤条件查询组件倒冲信息，耗时："+ (System.currentTimeMillis() - start));

        for (DynamicObject bill : bills) {
            String sourcebillentry = bill.getString("sourcebillentry");
            String sourcebillentryid = bill.getString("sourcebillentryid");
            String stockentryid = bill.getString("stockentryid");
            Object bfclose = bill.get("bfclose");

            String idStr = sourcebillentry + "," + sourcebillentryid + "," + stockentryid;

            List<Object> info = new ArrayList<>(2);

            // Quantity starts at zero and is replaced in updateResClose when the helper reports
            // one.
            info.add(BigDecimal.ZERO);
            info.add(bfclose);
            res.put(idStr, info);
        }

        // Every key, with or without a stored record, is passed on to getUnExistBFInfo.
        List<String> entryIds = new ArrayList<>(16);
        for (Entry<String, List<Object>> resInfo : res.entrySet()) {
            String key = resInfo.getKey();
            List<Object> value = resInfo.getValue();
            entryIds.add(key);
            // Keys still holding the placeholder null get the default [0, false].
            if (value == null) {
                List<Object> info = new ArrayList<>(2);
                info.add(BigDecimal.ZERO);
                info.add(false);
                res.put(key, info);
            }
        }

        // The outsourcing form reads quantities through OMStockBackFlushUtils and the
        // manufacturing form through StockBackFlushUtils.
        String name = this.getModel().getDataEntityType().getName();
        if ("im_mdc_ombackflushform".equals(name)) {
            Map<String, List<Object>> unExistRes = OMStockBackFlushUtils.getUnExistBFInfo(entryIds);
            this.updateResClose(unExistRes, res);
        } else {
            Map<String, List<Object>> unExistRes = StockBackFlushUtils.getUnExistBFInfo(entryIds);
            this.updateResClose(unExistRes, res);
        }

    }

    /**
     * Copies index 0 (the quantity) of each helper entry into the list of the same key in res; the
     * close flag at index 1 is left as it is.
     */
    private void updateResClose(Map<String, List<Object>> existRes, Map<String, List<Object>> res) {
        for (Entry<String, List<Object>> resInfo : existRes.entrySet()) {
            String key = resInfo.getKey();
            List<Object> value = resInfo.getValue();
            List<Object> list = res.get(key);
            // An entry is copied only when res already has a list for the key and the helper value
            // is non-null.
            if (res.get(key) != null) {
                if (value != null) {
                    list.set(0, value.get(0));
                }
            }
            // For a key res does not know, put stores null, because list is null there.
            res.put(key, list);
        }
    }

    /**
     * Recomputes edit state for all rows in init mode; it is used when the rows fit one page and
     * when autobackflush changes.
     */
    private void setNowBF() {
        
        this.getModel().beginInit();
        int num = this.getModel().getEntryRowCount("billentry");
        for (int i = 0; i < num; i++) {
            this.setNowBFnable(i);
        }
        this.getModel().endInit();

    }

    /**
     * Sets whether a row's quantity fields can be edited from its flag, close state, the
     * transaction type's isbackflush and the header autobackflush. The secondary quantity also
     * needs a secondary unit.
     */
    private void setNowBFnable(int index) {
        String bfflag = (String)this.getModel().getValue("bfflag", index);
        boolean bfclose = (boolean)this.getModel().getValue("bfclose", index);
        boolean isbackflush = (boolean)this.getModel().getValue("isbackflush", index);
        boolean autobackflush = (boolean)this.getModel().getValue("autobackflush");
        // Fully backflushed ("C") or closed rows lock both quantity fields.
        if ("C".equals(bfflag) || bfclose) {
            // 当前已全部倒冲或者倒冲关闭
            this.getView().setEnable(false, index, new String[] {"nowbfqty","qtyunit2nd"});
        } else {
            // Open rows are editable when auto backflush is on or the transaction type is not
            // marked isbackflush. For example, autobackflush false with isbackflush true locks
            // both fields.
            if (autobackflush || !isbackflush) {
                this.getView().setEnable(true, index, new String[] {"nowbfqty"});
                // qtyunit2nd is editable only when the row has a secondary unit, so there is a
                // unit to convert to and from.
                if (this.getModel().getValue("unit2nd", index) != null) {
                    this.getView().setEnable(true, index, new String[] {"qtyunit2nd"});
                }else {
                    this.getView().setEnable(false, index, new String[] {"qtyunit2nd"});
                }
            } else {
                this.getView().setEnable(false, index, new String[] {"nowbfqty","qtyunit2nd"});
            }
        }
    }

    /**
     * Builds the order picker filters. The first filter requires plan status "C", status "C" and,
     * when set, the org. The second accepts tree-entry biz status "C" or "A". The list applies
     * both filters together.
     */
    private List<QFilter> getBillFilter() {
        List<QFilter> filters = new ArrayList<>();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // 计划状态
        QFilter filter = new QFilter("treeentryentity.planstatus", QCP.equals, "C");
        // Without an org the picker shows orders from every org.
        if (org != null) {
            filter.and(new QFilter("org", QCP.equals, org.getPkValue()));
        }
        // 单据状态
        filter.and(new QFilter("billstatus", QCP.equals, "C"));
        // The OR condition is kept in a separate filter so it does not mix with the ANDs above.
        filters.add(filter);
        // 业务状态为 C 或 A
        QFilter bizFilter = new QFilter("treeentryentity.bizstatus", QCP.equals, "C");
        // Rows with either "C" or "A" as business status pass.
        bizFilter.or(new QFilter("treeentryentity.bizstatus", QCP.equals, "A"));
        filters.add(bizFilter);
        return filters;
    }

    /**
     * Builds the query filter for one manufacturing source type from the header fields. Org,
     * order-number, date and product field names differ per type, and each type adds its own
     * conditions. org is dereferenced without a check, so callers must ensure it is set.
     */
    private QFilter getBFQFilter(String sourcebill) {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        String orderbillno = (String)this.getModel().getValue("orderbillno");
        String sourceBillnoMain = (String)this.getModel().getValue("sourcebillnomain");
        List<String> orderbillnos = this.getBillnoList(orderbillno);
        List<String> sourceBillnoMains = this.getBillnoList(sourceBillnoMain);
        DynamicObject productidmain = (DynamicObject)this.getModel().getValue("productidmain");
        Date startdate = (Date)this.getModel().getValue("biztimemain_startdate");
        Date enddate = (Date)this.getModel().getValue("biztimemain_enddate");
        String proOrgName = "";
        String orderName = "";
        String biztimeName = "biztime";
        // Type A reads production org and order number from in-bill fields. B and C use sumentry
        // fields, D outentryentity fields, and F the mftentryseq head bill number.
        if ("A".equals(sourcebill)) {
            proOrgName = "productionorg";
            orderName = "billentry.mainbillnumber";
        } else if ("B".equals(sourcebill) || "C".equals(sourcebill)) {
            proOrgName = "org";
            orderName = "sumentry.manufacturenun";
            biztimeName = "reportdate";
        } else if ("D".equals(sourcebill)) {
            proOrgName = "org";
            orderName = "outentryentity.manufacturenun";
            biztimeName = "bizdate";
        } else if ("F".equals(sourcebill)) {
            proOrgName = "org";
            orderName = "mftentryseq.headbillno";
            biztimeName = "createtime";
        }

        // For a code outside A–F, proOrgName stays empty and the filter is built on an empty field
        // name.
        QFilter filter = new QFilter(proOrgName, QCP.equals, org.getPkValue());
        // Type A in-bills must match the biztype number and main-bill entity, be neither reversed
        // nor reversing, and have a base quantity above the returned base quantity.
        if ("A".equals(sourcebill)) {
            filter.and(new QFilter("biztype.number", QCP.equals, "330"));
            filter.and(new QFilter("billentry.mainbillentity", QCP.equals, "pom_mftorder"));
            filter.and(new QFilter("ischargeoffed", QCP.equals, false));
            filter.and(new QFilter("ischargeoff", QCP.equals, false));

            // billentry.baseqty -billentry.returnbaseqty >0
            filter.and(new QFilter("billentry.baseqty", QCP.large_than, "billentry.returnbaseqty",
                Boolean.TRUE));
        } else if ("B".equals(sourcebill) || "C".equals(sourcebill)) {
            filter.and(new QFilter("sumentry.ischargeoffed", QCP.equals, false));
            filter.and(new QFilter("ischargeoff", QCP.equals, false));
        } else if ("D".equals(sourcebill)) {
            // Type D keeps only transfer entries with biztype "1" and one of the listed transfer
            // type codes.
            filter.and(new QFilter("outentryentity.biztype", QCP.equals, "1"));
            // 转移类型
            Set<String> ferType = new HashSet<String>(6);
            ferType.add("31");
            ferType.add("33");
            ferType.add("32");
            ferType.add("21");
            ferType.add("22");
            ferType.add("23");
            filter.and(new QFilter("outentryentity.transfertype", QCP.in, ferType));
        } else if ("F".equals(sourcebill)) {
            // 工序状态为 E、F、G
            filter.and(new QFilter("oprentryentity.oprstatus", QCP.in, new String[] {"E", "F", "G"}));
        }

        // Every type requires bill status "C".
        filter.and(new QFilter("billstatus", QCP.equals, "C"));
        if (!orderbillnos.isEmpty()) {
            filter.and(new QFilter(orderName, QCP.in, orderbillnos));
        }
        if (!sourceBillnoMains.isEmpty()) {
            filter.and(new QFilter("billno", QCP.in, sourceBillnoMains));
        }
        // Same half-open date window as the outsourcing path, applied to the type's own date field
        // (biztime, reportdate, bizdate or createtime).
        if ((startdate != null) && (enddate != null)) {
            filter.and(new QFilter(biztimeName, QCP.less_than, addTime(enddate, 1)));
            filter.and(new QFilter(biztimeName, QCP.large_equals, startdate));
        }
        // Type A matches on the product's masterid; the other types match the product's own id.
        if (productidmain != null) {
            if ("A".equals(sourcebill)) {
                filter.and(new QFilter("billentry.materialmasterid", QCP.equals,
                    ((DynamicObject)productidmain.get("masterid")).getPkValue()));
            } else if ("B".equals(sourcebill) || "C".equals(sourcebill)) {
                filter.and(new QFilter("sumentry.material", QCP.equals, productidmain.getPkValue()));
            } else if ("D".equals(sourcebill)) {
                filter.and(new QFilter("outentryentity.outprocessplan.material", QCP.equals,
                    productidmain.getPkValue()));
            } else if ("F".equals(sourcebill)) {
                filter.and(new QFilter("material", QCP.equals, productidmain.getPkValue()));
            }
        }
        return filter;
    }

    /**
     * Splits a ';'-separated field into bill numbers and drops empty pieces. For example,
     * "X1;;X2;" gives [X1, X2] and "" gives an empty list, so the callers' isEmpty checks skip the
     * condition.
     */
    private List<String> getBillnoList(String orderbillno) {
        String[] splits = orderbillno.split(";");
        List<String> orderbillnos = new ArrayList<>(splits.length);
        for (String split : splits) {
            if (!"".equals(split)) {
                orderbillnos.add(split);
            }
        }
        return orderbillnos;
    }

    /**
     * Adds the given number of days by calendar arithmetic; callers pass 1 to make the end of a
     * date range exclusive.
     */
    private Date addTime(Date enddate, int days) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(enddate);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    /**
     * Restricts the three F7 lists to single selection with isIncludeAllSub set. Department shows
     * the workshops of the current org, product shows main products only, and tracking number
     * shows entries with trackstatus "0" and enable "1".
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        final Control con = (Control) evt.getSource();
        final String source = con.getKey();
        if ("producedept".equals(source)) {
            // 生产部门
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            // Without an org, id 0 is passed to the base-data filter.
            Long orgId = 0L;
            if (org != null) {
                orgId = (Long)org.getPkValue();
            }
            // Visible workshop setups of the org, limited to status "C" and enabled.
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workshopsetup", orgId);
            qFilter.and(new QFilter("status", QCP.equals, "C"));
            qFilter.and(new QFilter("enable", QCP.equals, "1"));
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();

            DynamicObjectCollection col = QueryServiceHelper.query("mpdm_workshopsetup",
                "workshoporg", new QFilter[] {qFilter});
            // When setups exist, departments are limited to their workshoporg ids. Otherwise the
            // org's related orgs from getAllToOrg are used, and if that is also empty no id
            // condition is added.
            if (!col.isEmpty()) {
                Set<Long> idSet = new HashSet<>(col.size());
                for (int i = 0; i < col.size(); i++) {
                    DynamicObject obj = col.get(i);
                    idSet.add(Long.valueOf(obj.getString("workshoporg")));
                }
                listShowParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter("id", QCP.in, idSet));
            } else {
                // 未查到车间时按组织关系取下级组织
                List<Long> toOrg = OrgUnitServiceHelper.getAllToOrg("15", "01", orgId);
                if (!toOrg.isEmpty()) {
                    listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("id", QCP.in, toOrg));
                }

            }
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            listShowParameter.setMultiSelect(false);

        } else if ("productidmain".equals(source)) {

            // Only main products can be chosen as product filter.
            QFilter qFilter = new QFilter("ismainproduct", QCP.equals, "1");
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            listShowParameter.setMultiSelect(false);
            // 添加过滤条件
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        } else if ("tracknumber".equals(source)) {

            // Conditions are added to the list's existing filters rather than replacing them.
            QFilter qFilter = new QFilter("trackstatus", QCP.equals, "0");
            qFilter.and(new QFilter("enable", QCP.equals, "1"));
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            listShowParameter.setMultiSelect(false);
            // 添加过滤条件
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }

    }

    /**
     * Opens the bill behind a clicked order or source number. The entity comes from the link
     * field, the row's type code and the form. The bill is looked up by number, and when it is
     * found the first match opens.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String key = event.getFieldName();
        String entityKey = this.getModel().getDataEntityType().getName();
        if ("orderno".equals(key) || "sourcebillno".equals(key)) {
            String entity = "";
            // The row's sourcebillentry holds the type code written in batchInsertEntry, not an
            // entry id.
            String sourcebillType = (String)this.getModel().getValue("sourcebillentry", event.getRowIndex());
            String billno = (String)this.getModel().getValue(key, event.getRowIndex());
            if ("orderno".equals(key)) {

                if ("im_mdc_ombackflushform".equals(entityKey)) {
                    entity = "om_mftorder";
                } else {
                    entity = "pom_mftorder";
                }

            } else if ("sourcebillno".equals(key) && "A".equals(sourcebillType)) {

                if ("im_mdc_ombackflushform".equals(entityKey)) {
                    entity = "im_mdc_omcmplinbill";
                } else {
                    entity = "im_mdc_mftmanuinbill";
                }
            } else if ("sourcebillno".equals(key) && "B".equals(sourcebillType)) {
                if ("im_mdc_ombackflushform".equals(entityKey)) {
                    entity = "om_processreport";
                } else {
                    entity = "pom_mftorderreport";
                }
            } else if ("sourcebillno".equals(key) && "C".equals(sourcebillType)) {
                // 工序汇报单
                if ("im_mdc_ombackflushform".equals(entityKey)) {
                    entity = "om_processreport";
                } else {
                    entity = "sfc_processreportbill";
                }

            } else if ("sourcebillno".equals(key) && "D".equals(sourcebillType)) {
                if (!"im_mdc_ombackflushform".equals(entityKey)) {
                    entity = "sfc_protransferbill";
                }

            } else if ("sourcebillno".equals(key) && "F".equals(sourcebillType)) {
                if (!"im_mdc_ombackflushform".equals(entityKey)) {
                    entity = "sfc_manftech";
                }

            }
            // Lookup is by bill number only, so when several bills of that entity share a number
            // the first returned one opens.
            DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id",
                new QFilter[] {new QFilter("billno", QCP.equals, billno)});
            // Nothing opens when no bill matches.
            if ((bills != null) && (bills.length > 0)) {

                BillShowParameter showParameter =
                    ManuFactureTraceUtils.createBillShowParam(entity, bills[0].getPkValue());
                this.getView().showForm(showParameter);
            }
        }

    }

    // 打开进度条
    private void start(String opKey) {
        // Opens the progress form modally and passes the operation key to it as opKey.
        Map<String, Object> para = new HashMap<>();
        para.put("formId", "im_mdc_backflushpro");
        para.put("opKey", opKey);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        // Action id progressbarap routes the close to closedCallBack, which shows the backflush
        // log and re-runs bfquery.
        CloseCallBack closeCallBack = new CloseCallBack(this, "progressbarap");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }
}
