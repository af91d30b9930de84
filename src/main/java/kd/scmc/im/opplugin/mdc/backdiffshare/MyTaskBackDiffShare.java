/*
 * Runs one of four long bill operations on a background thread for a shortage-sharing bill, picked
 * by the operation key. "bfshare" splits each selected shortage row's difference quantity over
 * matching stock-list rows and inserts share detail rows. "unbfshare" deletes those rows, the
 * detail bill and its logs, and resets the shortage rows. "generate" pushes issue and return
 * orders from the detail rows, then saves, submits and audits them in batches. "ungenerate"
 * unaudits and deletes those orders. Each step reports progress, counts and errors through a
 * PageCache keyed by the page id, and returns early once that cache holds "1" under
 * "opProgressStop".
 */
package kd.scmc.im.opplugin.mdc.backdiffshare;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.CloseDateHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;
import kd.scmc.im.formplugin.mdc.mftouttpl.BackDiffShareUtil;
import kd.scmc.im.utils.DateUtils;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 委外产品缺料分摊 异步执行任务类
 */
public class MyTaskBackDiffShare implements Runnable {
    private static Log logger = LogFactory.getLog(MyTaskBackDiffShare.class);
    /**
     * Request context captured on the calling thread; run installs a copy on the worker thread
     * before any service call is made.
     */
    private RequestContext rc;
    /**
     * Key of the PageCache used to publish "opProgressPro", "backflushnum", "backflushlog" and
     * "bfexception", and to read the stop flag.
     */
    private String pageId = null;
    /**
     * Selected shortage rows of the share bill. calDiffShare writes waitsharenum and sharestatus
     * into these same objects, and updateInvEntity later copies those values onto the freshly
     * loaded bill.
     */
    private List<DynamicObject> selectInv = null;
    /**
     * Selected production rows; only the "bfshare" branch reads them, for orderentryid and
     * inbasenum.
     */
    private List<DynamicObject> selectMft = null;
    /**
     * Base currency per organisation id, filled lazily by getCurrencyData and cleared at the start
     * of each "generate" run.
     */
    private Map<Long, DynamicObject> orgCurrencyMap = new HashMap<>(16);// 组织币别缓存
    /**
     * Inventory organisation id; getStockMap keeps only stock rows whose supply organisation has
     * the same string form.
     */
    private Object orgid;
    /**
     * Production organisation, written as org on the detail bill head and the log head.
     */
    private Object org;
    /**
     * Primary key of the shortage-sharing bill. Every branch filters by it, and
     * updatePushInvEntity reads this field directly instead of taking a parameter.
     */
    private Object diffshareid;
    /**
     * Operation key that selects the branch in doTask; any other value does nothing.
     */
    private String operateKey;

    private String pagecachebfinvqty;

    /**
     * Only stores the arguments; no query runs until run is called on the worker thread.
     */
    public MyTaskBackDiffShare (RequestContext rc, String pageId, String operateKey, List<DynamicObject> selectInv, List<DynamicObject> selectMft, Object orgid,
        Object diffshareid, Object org) {
        this.rc = rc;
        this.pageId = pageId;
        this.operateKey = operateKey;
        this.selectInv = selectInv;
        this.selectMft = selectMft;
        this.orgid = orgid;
        this.diffshareid = diffshareid;
        this.org = org;
    }

    @Override
    public void run() {
        // Must come before doTask so that every helper and service call below runs under the
        // caller's request context instead of the worker's empty one.
        RequestContext.copyAndSet(this.rc);
        try {
            doTask();
        } catch (Exception e) {
            PageCache pageCache = new PageCache(this.pageId);
            pageCache.put("bfexception", e.toString());
        }
    }

    /**
     * 异步任务 按操作标识执行分摊、反分摊、生成领退料单、撤销生成
     */
    private void doTask() {
        List<DynamicObject> selectInvDyms = this.selectInv;
        List<DynamicObject> selectMftDyms = this.selectMft;
        Object invorgid = this.orgid;
        Object mftorg = this.org;
        Object diffsharepkid = this.diffshareid;
        String opKey = this.operateKey;
        // The operation key is logged on two lines so that each run of the task can be found in
        // the logs.
        logger.info("opreationKey:---------------");
        logger.info(opKey);

        // Sharing: collect the production quantities, load the candidate stock rows, and split the
        // shortage within one new transaction.
        if ("bfshare".equals(opKey)) {
            // Sized from the production rows because each row adds at most one entry; a duplicate
            // orderentryid keeps the inbasenum of the later row.
            Set<Long> orderentryIdSet = new HashSet<>(selectMftDyms.size());
            Map<Long, BigDecimal> mftOrderBaseNum = new HashMap<>(selectMftDyms.size());
            Map<String, Object> shareMap = getDiffShareNo(diffsharepkid);
            for (DynamicObject rowdata : selectMftDyms) {
                Long pkValue = rowdata.getLong("orderentryid");
                BigDecimal inbasenum = rowdata.getBigDecimal("inbasenum");
                orderentryIdSet.add(pkValue);
                mftOrderBaseNum.put(pkValue, inbasenum);
            }
            // Restricting the stock query to these order entries guarantees that getrowMap finds
            // each row's orderentryid in mftOrderBaseNum.
            QFilter filter = new QFilter("orderentryid", "in", orderentryIdSet);
            // Only stock-list entries not flagged iscannegative take part in the split.
            filter.and(new QFilter("stockentry.iscannegative", "=", Boolean.FALSE));
            // Precision and rounding type of every measure unit, used both in getrowMap and in
            // calDiffShare.
            Map<String, String> baseUnitData = getMeasureunitData();
            // Stock rows grouped by material master id, already filtered to the inventory
            // organisation and with zero planned quantity dropped.
            Map<Long, List<Map<String, Object>>> stockMap = getStockMap(filter, mftOrderBaseNum, invorgid, baseUnitData);
            // A new transaction covers the detail head save, the raw inserts, the shortage row
            // update and the log. Any exception marks it for rollback and is rethrown so that run
            // records it.
            try (TXHandle h = TX.requiresNew("doTaskDiffShare")) {
                try {
                    // Returns the number of detail rows inserted. It can be partial if the user
                    // stops the run, and the update below still runs in that case.
                    int seqindex = calDiffShare(stockMap, baseUnitData, selectInvDyms, mftorg, diffsharepkid, shareMap);
                    // Zero means no shortage row matched any stock row, so the share bill keeps
                    // its flags and no log is written.
                    if (seqindex > 0) {
                        updateInvEntity(selectInvDyms, diffsharepkid, Boolean.TRUE);
                        insertDiffShareLog(selectInvDyms, mftorg, diffsharepkid);
                    }
                } catch (Exception e) {
                    h.markRollback();
                    throw e;
                }
            }

        } else if ("unbfshare".equals(opKey)) {
            // Unsharing resets the rows and removes every detail row and log of this share bill.
            unbfshareInv(selectInvDyms, diffsharepkid);
        } else if ("generate".equals(opKey)) {
            // Currencies are looked up again on each generate run rather than reused from an
            // earlier one.
            orgCurrencyMap.clear();
            generateMftProOrder(selectInvDyms, diffsharepkid, invorgid, mftorg);
        } else if ("ungenerate".equals(opKey)) {
            ungenerateMftProOrder(selectInvDyms, diffsharepkid);
        }

    }

    /**
     * 撤销生成的领退料单
     */
    private void
        ungenerateMftProOrder(List<DynamicObject> selectInvDyms, Object diffsharepkid) {
        // There is one detail bill per share bill. If none exists the method only sets progress to
        // 100.
        DynamicObject detailDym =
            BusinessDataServiceHelper.loadSingle("im_mdc_diffsharedetail", "id", new QFilter[] {
                new QFilter("diffshareid", "=", Long.valueOf(NumberUtils.toLong(diffsharepkid.toString()))) });
        PageCache pageCache = new PageCache(this.pageId);
        // Distributed cache under a fixed name. Its "backflushlog" key counts orders deleted
        // across every batch of this run, and it is reset to "0" first so that counts from an
        // earlier run are not added in.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ungenerate");
        cache.put("backflushlog", "0");
        if (detailDym != null) {
            Map<Long, BigDecimal> resultMap = new HashMap<>();
            Long detailPkid = detailDym.getLong("id");
            Set<Long> auditPickPkIds = new HashSet<>(16);
            Set<Long> auditReturnPkIds = new HashSet<>(16);
            Map<Long, String> auditDataMap = new HashMap<>(16);
            // Counts batches handed to unAduitOrderInfo. It is used both for log lines and to
            // estimate progress in whole batches of 50.
            int unAuditIndex = 0;
            int batchSize = 50;
            // Finds orders whose entries name the detail bill as source. handleTarget writes that
            // srcbillid when it builds the orders.
            QFilter qmftProorder = new QFilter("billentry.srcbillid", "=", detailPkid);
            DynamicObjectCollection query =
                QueryServiceHelper.query("im_mdc_mftreturnorder", "id,billtype.billformid", qmftProorder.toArray());

            // The bill type's form id decides which entity each order is unaudited and deleted
            // through. Ids with any other form id are collected here but never processed.
            for (DynamicObject load : query) {
                auditDataMap.put(load.getLong("id"), load.getString("billtype.billformid"));
            }
            // No linked order: report completion and return, leaving backflushnum unset and the
            // share bill unchanged.
            if (auditDataMap.isEmpty()) {
                pageCache.put("opProgressPro", "100");
                return;
            }
            int totalNum = auditDataMap.size();
            logger.info("unAduitOrderInfo-----totaNum-----" + totalNum);
            // Entries are sent in batches of 50 per entity. A set is flushed the moment it reaches
            // 50 and then replaced, because unAduitOrderInfo removes ids from the set it receives.
            for (Map.Entry<Long, String> mapEntry : auditDataMap.entrySet()) {
                String entityType = mapEntry.getValue();
                Long key = mapEntry.getKey();
                if ("im_mdc_mftreturnorder".equals(entityType)) {
                    auditReturnPkIds.add(key);
                } else if ("im_mdc_mftproorder".equals(entityType)) {
                    auditPickPkIds.add(key);
                }

                // The size check only passes at exactly 50, since the set is replaced right after
                // each flush.
                if (auditReturnPkIds.size() > 0 && auditReturnPkIds.size() % batchSize == 0) {
                    unAuditIndex++;
                    logger.info("unAduitOrderInfo---im_mdc_mftreturnorder--unAuditIndex-----" + unAuditIndex);
                    this.unAduitOrderInfo(unAuditIndex, cache, resultMap, auditReturnPkIds, "im_mdc_mftreturnorder");
                    auditReturnPkIds = new HashSet<>(20);
                }
                if (auditPickPkIds.size() > 0 && auditPickPkIds.size() % batchSize == 0) {

                    unAuditIndex++;
                    logger.info("unAduitOrderInfo---im_mdc_mftproorder--unAuditIndex---11--" + unAuditIndex);
                  //反审核成功后即进行 删除操作 和修改分摊明细行
                    this.unAduitOrderInfo(unAuditIndex, cache, resultMap, auditPickPkIds, "im_mdc_mftproorder");
                    auditPickPkIds = new HashSet<>(16);
                }
                // Progress counts whole batches and falls back one batch when that overshoots.
                // Example: totalNum 120 after two batches gives 100, so 100*100/120 = 83 percent.
                int picksize = (unAuditIndex * batchSize);
                if (picksize > totalNum) {
                    picksize = (unAuditIndex - 1) * batchSize;
                }
                pageCache.put("opProgressPro", String.valueOf((picksize) * 100 / totalNum));
                // Stopping here skips the remaining batches and leaves the share bill's assigned
                // numbers unchanged.
                if (this.isStop(pageId)) {
                    return;
                }
            }
            // 不足一批的剩余数据，直接撤销、删除
            if (!auditPickPkIds.isEmpty()) {
                unAuditIndex++;
                logger.info("unAduitOrderInfo--im_mdc_mftproorder---unAuditIndex---22--" + unAuditIndex);
                this.unAduitOrderInfo(unAuditIndex, cache, resultMap, auditPickPkIds, "im_mdc_mftproorder");
            }

            if (!auditReturnPkIds.isEmpty()) {
                logger.info("unAduitOrderInfo---im_mdc_mftreturnorder--unAuditIndex-----" + unAuditIndex);
                unAuditIndex++;
                this.unAduitOrderInfo(unAuditIndex, cache, resultMap, auditReturnPkIds, "im_mdc_mftreturnorder");
            }
            // Same estimate after the leftovers. Example: 120 orders in three batches gives 150,
            // which exceeds 120 and so falls back to 100, or 83 percent, before the unconditional
            // 100 at the end.
            int picksize = (unAuditIndex * batchSize);
            if (picksize > totalNum) {
                picksize = (unAuditIndex - 1) * batchSize;
            }
            pageCache.put("opProgressPro", String.valueOf((picksize) * 100 / totalNum));
            if (this.isStop(pageId)) {
                return;
            }
            // resultMap holds only orders that were unaudited and then deleted. Its keys are
            // detail entry ids, used as fentryid below.
            if (!resultMap.isEmpty() && resultMap.size() > 0) {

                // getSqlId turns resultMap into the id list of the IN clause.
                String sqlId = BackDiffShareUtil.getSqlId(resultMap);
                Map<Long, BigDecimal> updateDiffMap = new HashMap<>();
                // Sums the actual share quantity of the affected detail rows per shortage row.
                // These sums, not the values in resultMap, are what get taken off assignnum.
                String sql = "select factsharenum,fshdiffshareid from t_im_mdc_shdifsharedetail where "
                    + "fentryid in (" + sqlId + ")";
                try (DataSet queryMainData = DB.queryDataSet("queryMeasureunitData", new DBRoute("scm"), sql)) {
                    for (Row row : queryMainData) {
                        Long diffshareid = row.getLong("fshdiffshareid");
                        if (updateDiffMap.containsKey(diffshareid)) {
                            BigDecimal actnum = updateDiffMap.get(diffshareid);
                            updateDiffMap.put(diffshareid, actnum.add(row.getBigDecimal("factsharenum")));
                        } else {
                            updateDiffMap.put(diffshareid, row.getBigDecimal("factsharenum"));
                        }
                    }
                }

                // 全部反审核以及 删除成功 -说明分摊明细行没有单号 可以删除
                Boolean updateFlag = Boolean.FALSE;
                // Cache values are strings; a missing key counts as zero deleted orders.
                Integer sucInt =
                    Integer.valueOf(cache.get("backflushlog") == null ? "0" : (String)cache.get("backflushlog"));
                // Both values unbox to int here. The share bill counts as fully ungenerated only
                // if every linked order was deleted and a fresh query finds none still linked.
                if (sucInt == totalNum) {
                    QFilter sProorder = new QFilter("billentry.srcbillid", "=", detailPkid);
                    DynamicObjectCollection squery = QueryServiceHelper.query("im_mdc_mftreturnorder", "id",
                        sProorder.toArray());
                    if (squery.isEmpty()) {
                        updateFlag = Boolean.TRUE;
                    }
                }

                long startTimeMillis = System.currentTimeMillis();
                logger.info("unAduitOrderInfo--updatePushInvEntity---start-----" + startTimeMillis);
                // flag FALSE subtracts the sums. updateFlag TRUE lets isassagin turn false when no
                // row is left partly assigned.
                this.updatePushInvEntity(updateDiffMap, Boolean.FALSE, updateFlag);
                long endTimeMillis = System.currentTimeMillis();
                logger.info("unAduitOrderInfo--updatePushInvEntity---endTime------" + endTimeMillis);
                logger.info(
                    "unAduitOrderInfo---updatePushInvEntity-----totaltime--" + (endTimeMillis - startTimeMillis));

                // Reports how many orders were found, not how many were deleted.
                pageCache.put("backflushnum", Integer.toString(totalNum));

            }
        }
        // Set on every path that reaches the end, even after partial failures, so the progress bar
        // completes.
        pageCache.put("opProgressPro", "100");
    }

    /**
     * 执行反审核
     */
    private void unAduitOrderInfo(int index, DistributeSessionlessCache cache, Map<Long, BigDecimal> resultMap,
        Set<Long> auditPickPkIds, String entityName) {
        // Runs unaudit and then delete for one batch. It records per-order outcomes on the detail
        // rows through BackDiffShareUtil and adds cancelled entries into the caller's resultMap
        // and cache counter.
        try {
            long startTimeMillis = System.currentTimeMillis();
            logger.info("unAduitOrderInfo---start-----" + startTimeMillis);
            logger.info("unAduitOrderInfo---start--index---" + index);
            Set<Long> deleteErrorSet = new HashSet<>(16);
            // The same option object is used for both unaudit and delete.
            OperateOption option = StockBackFlushUtils.getOperateOption();
            if (!auditPickPkIds.isEmpty()) {
                // Unaudit runs for the whole batch in one call; getSuccessPkIds lists the orders
                // that succeeded.
                OperationResult unAuditResult =
                    OperationServiceHelper.executeOperate("unaudit", entityName, auditPickPkIds.toArray(), option);
                List<Object> unAuditSuccessIds = unAuditResult.getSuccessPkIds();
                logger.info("unAduitOrderInfo---unAuditSuccessIds.size---" + unAuditSuccessIds.size());
                // removeAll leaves only the failed ids in the caller's set. Those get status "C"
                // and the error text, and take no further part in this batch.
                if (unAuditSuccessIds.size() < auditPickPkIds.size()) {
                    auditPickPkIds.removeAll(unAuditSuccessIds);
                    logger.info("反审核失败：" + auditPickPkIds.toArray() + getErrDetail(unAuditResult));
                    // getupdateDetailMap returns detail-entry data keyed so that updateDetailMsg
                    // can mark the matching rows.
                    Map<Long, BigDecimal> errorPickMap = BackDiffShareUtil.getupdateDetailMap(auditPickPkIds);
                    BackDiffShareUtil.updateDetailMsg("C", errorPickMap, auditPickPkIds,
                        String.format(ResManager.loadKDString("反审核失败,%s", "MyTaskBackDiffShare_26",
                            "scmc-mm-mdc"), getErrDetail(unAuditResult)));
                    //未反审核成功的 不进行后续的删除以及 明细分摊表处理
                }
                // Only orders that were unaudited are deleted. The casts assume the platform
                // returns Long primary keys.
                if (!unAuditSuccessIds.isEmpty()) {
                    Set<Long> unAuditSuccessSet = new HashSet<>(16);
                    for (Object pkid : unAuditSuccessIds) {
                        Long delid = (Long)pkid;
                        unAuditSuccessSet.add(delid);
                    }
                    // Built before the delete runs, from every unaudited order, so that delete
                    // failures can be filtered out of it afterwards.
                    Map<Long, BigDecimal> unAuditSuccessPickMap = BackDiffShareUtil.getupdateDetailMap(unAuditSuccessSet);
                    // Unaudited orders that fail to delete stay in the unaudited state; they are
                    // marked "C" with the delete error.
                    OperationResult delResult =
                        OperationServiceHelper.executeOperate("delete", entityName, unAuditSuccessIds.toArray(), option);
                    List<Object> delSuccessPkIds = delResult.getSuccessPkIds();
                    logger.info("unAduitOrderInfo---delSuccessPkIds.size---" + delSuccessPkIds.size());
                    Map<Long, BigDecimal> errorDeleteMap = new HashMap<>(20);
                    // removeAll turns the unaudited list into the list of delete failures.
                    if (delSuccessPkIds.size() < unAuditSuccessIds.size()) {
                        unAuditSuccessIds.removeAll(delSuccessPkIds);
                        if (!unAuditSuccessIds.isEmpty()) {
                            for (Object pkid : unAuditSuccessIds) {
                                Long longid = (Long)pkid;
                                deleteErrorSet.add(longid);
                            }
                            errorDeleteMap = BackDiffShareUtil.getupdateDetailMap(deleteErrorSet);
                            logger.info("删除" + entityName + "失败：" + deleteErrorSet.toArray() + getErrDetail(delResult));
                            BackDiffShareUtil.updateDetailMsg("C", errorDeleteMap, deleteErrorSet,
                                String.format(ResManager.loadKDString("删除失败,%s", "MyTaskBackDiffShare_27",
                                    "scmc-mm-mdc"), getErrDetail(delResult)));
                        }
                    }
                    // 删除失败的去掉--剩下的去分摊，设置成功
                    if (!errorDeleteMap.isEmpty()) {
                        for (Map.Entry<Long, BigDecimal> eemap : unAuditSuccessPickMap.entrySet()) {
                            Long ekey = eemap.getKey();
                            if (!errorDeleteMap.containsKey(ekey)) {
                                resultMap.put(ekey, eemap.getValue());
                            }
                        }
                    } else {
                        resultMap.putAll(unAuditSuccessPickMap);
                    }
                    // Deleted orders mark their detail rows as "A" with the success text. The
                    // whole accumulated resultMap is passed, including entries from earlier
                    // batches.
                    if (!delSuccessPkIds.isEmpty()) {
                        Set<Long> delSuccessSet = new HashSet<>(16);
                        for (Object pkid : delSuccessPkIds) {
                            Long longid = (Long)pkid;
                            delSuccessSet.add(longid);
                        }
                        BackDiffShareUtil.updateDetailMsg("A", resultMap, delSuccessSet,
                            ResManager.loadKDString("取消生成成功。", "MyTaskBackDiffShare_0", "scmc-mm-mdc"));
                        // Read-modify-write of the shared counter; it grows by the number of
                        // orders actually deleted in this batch.
                        Integer sucNum =
                            Integer.valueOf(cache.get("backflushlog") == null ? "0" : (String)cache.get("backflushlog"));
                        cache.put("backflushlog", Integer.toString(sucNum + delSuccessSet.size()));
                    }
                }
            }
            long endTimeMillis = System.currentTimeMillis();
            logger.info("unAduitOrderInfo---endTime------" + endTimeMillis);
            logger.info("unAduitOrderInfo---index------" + index);
            logger.info("unAduitOrderInfo------totaltime--" + (endTimeMillis - startTimeMillis));
        } catch (Exception e) {
            // Any exception marks every id still in the set with status "C". If removeAll above
            // had already run, the set then holds only the unaudit failures.
            logger.info("unAduitOrderInfo---error------" + e.getMessage());
            logger.info("unAduitOrderInfo---error------" + e);
            // 执行报错---将要执行的数据更新错误信息
            if (!auditPickPkIds.isEmpty()) {
                Map<Long, BigDecimal> updatePickMap = BackDiffShareUtil.getupdateDetailMap(auditPickPkIds);
                BackDiffShareUtil.updateDetailMsg("C", updatePickMap, auditPickPkIds,
                    (e.getMessage() == null) ? e.toString() : e.getMessage());
            }

        }
    }

    /**
     * 委外产品缺料 分摊完成后 触发生成领退料单
     *
     * @param selectInvDyms 已经产生分摊的缺料行
     * @param diffsharepkid
     * @param invorgid
     * @param mftorg
     */
    private void
        generateMftProOrder(List<DynamicObject> selectInvDyms, Object diffsharepkid, Object invorgid, Object mftorg) {

        // Detail rows with a positive actual share become issue orders and negative ones become
        // return orders. Zero rows are skipped.
        Map<Long, DynamicObject> stockFeedMap = new HashMap<>();
        Map<Long, DynamicObject> stockReturnMap = new HashMap<>();
        PageCache pageCache = new PageCache(this.pageId);
        // Default push batch size; a non-zero pushnum on the share bill replaces it.
        int batchSize = 500;
        // Read once here and then passed down to the push and to handleTarget, which takes the
        // bill number and share date from it.
        Map<String, Object> shareMap = getDiffShareNo(diffsharepkid);
        // getDiffShareNo stores pushnum as an int and gives 0 when the column is null, so 0 means
        // use the default of 500.
        if (!shareMap.isEmpty() && !"0".equals(shareMap.get("pushnum").toString())) {
            batchSize = NumberUtils.toInt(shareMap.get("pushnum").toString());
        }
        // Loads the detail bill with only the fields named in getDiffsharedetailSql. Any field not
        // listed there reads as empty later.
        QFilter qf = new QFilter("diffshareid", "=", Long.valueOf(NumberUtils.toLong(diffsharepkid.toString())));
        DynamicObject[] load = BusinessDataServiceHelper.load("im_mdc_diffsharedetail",
            this.getDiffsharedetailSql(), new QFilter[] {qf });
        int numInt = 0;
        if (load != null && load.length > 0) {
            DynamicObject diffdetail = load[0];
            Object detailid = diffdetail.getPkValue();
            // Built once and reused by the grouping, the entry map and the progress count below.
            DynamicObjectCollection detailEntry = diffdetail.getDynamicObjectCollection("billentry2");
            // Maps each detail entry id to its shortage row id. The final loop relies on this to
            // sum audited quantities per shortage row.
            Map<Long, Long> detailEntryIdMap = getDetailEntryIdMap(detailEntry);
            // Progress denominator: detail rows whose own sharestatus is not "A".
            numInt = getDetailEntryNum(detailEntry);
            long startTimeMillis = System.currentTimeMillis();
            logger.info("generateMftProOrder---start---getshareDetail---" + startTimeMillis);
            // Detail rows are grouped by shortage row, skipping rows whose shortage row still has
            // status "A".
            Map<Long, List<DynamicObject>> pushMap = getGroupDiffShareDetail(diffdetail);
            long endTimeMillis = System.currentTimeMillis();
            logger.info("generateMftProOrder---endTime---getshareDetail---" + endTimeMillis);
            logger.info("generateMftProOrder---getshareDetail---totaltime--" + (endTimeMillis - startTimeMillis));
            // Pushed but unsaved orders gather here for all groups. They are saved, submitted and
            // audited only after every push has finished.
            List<DynamicObject> pushReturnTarget = new ArrayList<>(10);
            List<DynamicObject> pushPickTarget = new ArrayList<>(10);
            // Receives the srcbillentryid and qty of every audited order entry.
            List<Map<String, Object>> result = new ArrayList<>(numInt);
            int indexpush = 0;
            // A push batch never spans two shortage rows. Inside a group, a map is pushed each
            // time it reaches batchSize, and whatever is left is pushed when the group ends.
            // Example: 1200 positive rows with batchSize 500 give pushes of 500, 500 and 200.
            for (Map.Entry<Long, List<DynamicObject>> subMap : pushMap.entrySet()) {
                List<DynamicObject> sValue = subMap.getValue();
                for (DynamicObject dentry : sValue) {
                    BigDecimal actsharenum = dentry.getBigDecimal("actsharenum");
                    // Keyed by detail entry id, so each detail row is pushed at most once per
                    // batch.
                    if (actsharenum.compareTo(BigDecimal.ZERO) < 0) {
                        stockReturnMap.put((Long)dentry.getPkValue(), dentry);
                    } else if (actsharenum.compareTo(BigDecimal.ZERO) > 0) {
                        stockFeedMap.put((Long)dentry.getPkValue(), dentry);
                    }
                    // 根据下推的条数 批量处理
                    if (stockReturnMap.size() > 0 && stockReturnMap.size() % batchSize == 0) {
                        // indexpush numbers the pushes only for the log lines.
                        indexpush++;
                        try {
                            startTimeMillis = System.currentTimeMillis();
                            logger.info("generateMftProOrder---start---push退料111---" + indexpush + "---" + startTimeMillis);
                            List<DynamicObject> autoBackFlushStock = this.autoBackFlushStock(stockReturnMap,
                                "im_mdc_mftreturnorder", detailid, shareMap);
                            pushReturnTarget.addAll(autoBackFlushStock);
                            endTimeMillis = System.currentTimeMillis();
                            logger.info("generateMftProOrder---end---push退料111---" + indexpush + "---" + endTimeMillis);
                            logger.info("generateMftProOrder---end---push退料111---" + indexpush + "---"
                                + (endTimeMillis - startTimeMillis));
                        } catch (Exception e) {
                            // A push that throws marks the whole batch on the detail rows with the
                            // message and status "A"; the other batches go on.
                            logger.error("generateMftProOrder---BaseAutoPushRunTask:下推异常---退料111 error："
                                + System.currentTimeMillis(), e);
                            if (!stockReturnMap.isEmpty()) {
                                BackDiffShareUtil.updateDiffShareDetail(e.getMessage(), stockReturnMap,
                                    "im_mdc_mftreturnorder", "A");
                            }
                        } finally {
                            // Cleared in finally so that the next batch starts empty even after a
                            // failure.
                            stockReturnMap.clear();
                        }
                    }

                    // Same batching for issue orders, counted separately from return orders.
                    if (stockFeedMap.size() > 0 && stockFeedMap.size() % batchSize == 0) {
                        indexpush++;
                        try {
                            startTimeMillis = System.currentTimeMillis();
                            logger.info("generateMftProOrder---start---push领料111---" + indexpush + "---" + startTimeMillis);
                            List<DynamicObject> autoBackFlushStock = this.autoBackFlushStock(stockFeedMap,
                                "im_mdc_mftproorder", detailid, shareMap);
                            pushPickTarget.addAll(autoBackFlushStock);
                            endTimeMillis = System.currentTimeMillis();
                            logger.info("generateMftProOrder---end---push领料111---" + indexpush + "---" + endTimeMillis);
                            logger.info("generateMftProOrder---end---push领料111---" + indexpush + "---"
                                + (endTimeMillis - startTimeMillis));
                        } catch (Exception e) {
                            logger.error("BaseAutoPushRunTask:下推异常---领料111  error："
                                + System.currentTimeMillis(), e);
                            if (!stockFeedMap.isEmpty()) {
                                BackDiffShareUtil.updateDiffShareDetail(e.getMessage(), stockFeedMap,
                                    "im_mdc_mftproorder", "A");
                            }
                        } finally {
                            stockFeedMap.clear();
                        }
                    }

                }

                // Remainder of this shortage row's return rows, pushed before moving to the next
                // group.
                if (!stockReturnMap.isEmpty()) {
                    indexpush++;
                    try {
                        startTimeMillis = System.currentTimeMillis();
                        logger.info(
                            "generateMftProOrder---start---push退料222---" + indexpush + "---" + startTimeMillis);
                        List<DynamicObject> autoBackFlushStock = this.autoBackFlushStock(stockReturnMap,
                            "im_mdc_mftreturnorder", detailid, shareMap);
                        pushReturnTarget.addAll(autoBackFlushStock);
                        endTimeMillis = System.currentTimeMillis();
                        logger.info("generateMftProOrder---end---push退料222---" + indexpush + "---" + endTimeMillis);
                        logger.info("generateMftProOrder---end---push退料222---" + indexpush + "---"
                            + (endTimeMillis - startTimeMillis));
                    } catch (Exception e) {
                        logger.error("generateMftProOrder---BaseAutoPushRunTask:下推异常---退料 222 error："
                            + System.currentTimeMillis(), e);
                        if (!stockReturnMap.isEmpty()) {
                            BackDiffShareUtil.updateDiffShareDetail(e.getMessage(), stockReturnMap,
                                "im_mdc_mftreturnorder", "A");
                        }
                    } finally {
                        stockReturnMap.clear();
                    }
                }

                // Remainder of this shortage row's issue rows.
                if (!stockFeedMap.isEmpty()) {
                    indexpush++;
                    try {
                        startTimeMillis = System.currentTimeMillis();
                        logger.info("generateMftProOrder---start---push领料222---" + indexpush + "---" + startTimeMillis);
                        List<DynamicObject> autoBackFlushStock = this.autoBackFlushStock(stockFeedMap,
                            "im_mdc_mftproorder", detailid, shareMap);
                        pushPickTarget.addAll(autoBackFlushStock);
                        endTimeMillis = System.currentTimeMillis();
                        logger.info("generateMftProOrder---end---push领料222---" + indexpush + "---" + endTimeMillis);
                        logger.info("generateMftProOrder---end---push领料222---" + indexpush + "---"
                            + (endTimeMillis - startTimeMillis));
                    } catch (Exception e) {
                        logger.error("generateMftProOrder---BaseAutoPushRunTask:下推异常---领料222  error："
                            + System.currentTimeMillis(), e);
                        if (!stockFeedMap.isEmpty()) {
                            BackDiffShareUtil.updateDiffShareDetail(e.getMessage(), stockFeedMap,
                                "im_mdc_mftproorder", "A");
                        }
                    } finally {
                        stockFeedMap.clear();
                    }
                }

            }

            // Issue orders are audited before return orders. auditIndex carries the batch number
            // across both calls for logging.
            int auditIndex = 0;
            // 下推生成的领退料单 分批进行提交+审核
            if (!pushPickTarget.isEmpty()) {
                auditIndex = this.pushTargetAudit(auditIndex, pageCache, pushPickTarget, result, batchSize, numInt,
                    "im_mdc_mftproorder");
            }
            // Return orders use the same batching, and their results go into the same result list.
            if (!pushReturnTarget.isEmpty()) {
                auditIndex = this.pushTargetAudit(auditIndex, pageCache, pushReturnTarget, result, batchSize, numInt,
                    "im_mdc_mftreturnorder");
            }

            // 最终通过审核的数据 返回分摊明细行id 和数量 用于更新分摊单
            if (!result.isEmpty()) {
                // Audited quantities summed per shortage row. Example: two audited entries of 3
                // and 4 for one row add 7 to its assignnum.
                Map<Long, BigDecimal> updateMap = new HashMap<>();
                for (Map<String, Object> resMap : result) {
                    // srcbillentryid is the detail entry id that handleTarget wrote on each order
                    // entry.
                    Long dentryid = (Long)resMap.get("srcbillentryid");
                    BigDecimal qty = (BigDecimal)resMap.get("qty");
                    // Entries whose detail row is missing from the map are dropped and add nothing
                    // to the share bill.
                    Long shdiffshareid = detailEntryIdMap.get(dentryid);
                    if (shdiffshareid != null) {
                        if (updateMap.containsKey(shdiffshareid)) {
                            BigDecimal actnum = updateMap.get(shdiffshareid);
                            updateMap.put(shdiffshareid, actnum.add(qty));
                        } else {
                            updateMap.put(shdiffshareid, qty);
                        }
                    }

                }
                // flag TRUE adds the sums to assignnum and sets isassagin to true.
                if (result.size() > 0) {
                    updatePushInvEntity(updateMap, Boolean.TRUE, Boolean.FALSE);
                }
                // backflushlog counts audited order entries, not orders. backflushnum counts the
                // detail rows eligible for pushing.
                pageCache.put("backflushlog", Integer.toString(result.size()));
                pageCache.put("backflushnum", Integer.toString(numInt));

            }
        }
        pageCache.put("opProgressPro", "100");
    }

    /**
     * 下推生成的单据 以50条为一批进行提交审核
     * 
     * @param auditIndex
     * @param pageCache
     * @param pushPickTarget
     * @param result
     * @param batchSize
     * @param numInt
     * @param targetName
     * @return
     */
    private int pushTargetAudit(int auditIndex, PageCache pageCache, List<DynamicObject> pushPickTarget,
        List<Map<String, Object>> result, int batchSize, int numInt, String targetName) {
        // Both timers are reset before each batch; the starting values only serve the logs.
        long startTimeMillis = System.currentTimeMillis();
        long endTimeMillis = System.currentTimeMillis();
        // Batches are fixed at 50 orders here, independent of the push batch size.
        int pickindex = 0;
        List<DynamicObject> pickPush = new ArrayList<>(16);
        for (DynamicObject pickTarget : pushPickTarget) {
            pickindex++;
            pickPush.add(pickTarget);
            // 为避免单据量大时一次提交+审核 关联条件太多 导致构建表超时问题，所以分批提交
            if (pickindex % 50 == 0) {
                // Each full batch of 50 is saved, submitted and audited together; the entries of
                // its audited orders are appended to result.
                auditIndex++;
                startTimeMillis = System.currentTimeMillis();
                logger.info("generateMftProOrder---start---auditpick---" + auditIndex + "---" + startTimeMillis);
                List<Map<String, Object>> auditList = this.submitAndAudit(pickPush, targetName);
                result.addAll(auditList);
                endTimeMillis = System.currentTimeMillis();
                logger.info("generateMftProOrder---end---auditpick---" + auditIndex + "---" + endTimeMillis);
                logger.info("generateMftProOrder---end---auditpick---" + auditIndex + "---"
                    + (endTimeMillis - startTimeMillis));
                pickPush.clear();
            }
            // Audited entries measured against eligible detail rows, capped at numInt - 1 so the
            // bar stays under 100 until the caller sets it. Example: numInt 80 with 80 results
            // gives 79, so 98 percent.
            int picksize = result.size();

            if (picksize >= numInt) {
                picksize = numInt - 1;
            }
            this.setPageCache(pageCache, picksize, numInt);

            // Checked after every order. A stop returns at once, and the orders still buffered are
            // never saved.
            if (this.isStop(pageId)) {
                return auditIndex;
            }
        }
        // The last partial batch, fewer than 50 orders, is processed after the loop.
        if (pickPush.size() > 0) {
            auditIndex++;
            startTimeMillis = System.currentTimeMillis();
            logger.info("generateMftProOrder---start---auditpick---" + auditIndex + "---" + startTimeMillis);
            List<Map<String, Object>> auditList = this.submitAndAudit(pickPush, targetName);
            result.addAll(auditList);
            endTimeMillis = System.currentTimeMillis();
            logger.info("generateMftProOrder---end---auditpick---" + auditIndex + "---" + endTimeMillis);
            logger.info("generateMftProOrder---end---auditpick---" + auditIndex + "---"
                + (endTimeMillis - startTimeMillis));
        }
        // Same capped progress once the list is done.
        int picksize = result.size();
        if (picksize >= numInt) {
            picksize = numInt - 1;
        }
        pageCache.put("opProgressPro", String.valueOf((picksize) * 100 / numInt));
        if (this.isStop(pageId)) {
            return auditIndex;
        }
        return auditIndex;
    }

    /**
     * 获取 分摊状态不为A 的分摊行个数 用于计算进度条
     * 
     * @param detailEntry
     * @return
     */
    private int getDetailEntryNum(DynamicObjectCollection detailEntry) {
        // Rows with a null object or status "A" are not counted. Example: statuses A, B, C give 2.
        int num = 0;
        for (DynamicObject dmyObj : detailEntry) {
            if (dmyObj == null) {
                continue;
            }
            String sharestatus = dmyObj.getString("sharestatus");
            if ("A".equals(sharestatus)) {
                continue;
            }
            num++;
        }
        return num;
    }

    /**
     * Deletes all share detail rows of the selected shortage rows, then the detail bill and logs
     * of the share bill, and resets the selected rows, all in one new transaction. An empty
     * selection only reports progress.
     */
    private void unbfshareInv(List<DynamicObject> selectInvDyms, Object diffsharepkid) {
        PageCache pageCache = new PageCache(this.pageId);
        // Ids are taken from the loaded objects' primary keys and placed into the SQL text
        // directly.
        StringBuilder querysql = new StringBuilder();
        int numInt = selectInvDyms.size();
        // With nothing selected, the method writes backflushnum "0" and progress 100 and touches
        // no data.
        if (selectInvDyms.size() > 0) {
            // Ordered by shortage row id so that deleteSharedetail can flush at each change of id.
            querysql.append(
                "select fentryid,fshdiffshareid from t_im_mdc_shdifsharedetail where fshdiffshareid in (");
            for (int i = 0; i < selectInvDyms.size(); i++) {
                DynamicObject row = selectInvDyms.get(i);
                if (i == selectInvDyms.size() - 1) {
                    querysql.append(row.getPkValue());
                } else {
                    querysql.append(row.getPkValue());
                    querysql.append(",");
                }
            }
            querysql.append(") order by fshdiffshareid");
            // Shared buffer of parameter rows for the batch deletes; deleteSharedetail fills and
            // flushes it.
            List<Object[]> deleteList = new ArrayList<>();
            // 数据集在 deleteSharedetail 中关闭
            DataSet queryMainData = DB.queryDataSet("qfshdifsharedetail",
                DBRoute.of("scm"), querysql.toString());
            // The query result is opened before this transaction begins; deleteSharedetail closes
            // it in its finally block.
            try (TXHandle h = TX.requiresNew("doTaskUnDiffShare")) {
                try {
                    // Runs before the ORM deletes. If it throws, the rollback mark also undoes the
                    // bill deletions in this transaction.
                    deleteSharedetail(queryMainData, deleteList, numInt);
                    QFilter qf = new QFilter("diffshareid", "=", diffsharepkid);
                    // Deletes the whole detail bill of this share bill, whichever rows were
                    // selected.
                    DeleteServiceHelper.delete("im_mdc_diffsharedetail", new QFilter[] {qf });
                    QFilter qf2 = new QFilter("diffshareid", "=", diffsharepkid);
                    // Removes every sharing log of this share bill.
                    DeleteServiceHelper.delete("im_mdc_backdiffshare_log", new QFilter[] {qf2 });
                    // FALSE resets waitsharenum to difnum, sharestatus to "A" and isshare to
                    // false.
                    updateInvEntity(selectInvDyms, diffsharepkid, Boolean.FALSE);
                } catch (Exception e) {
                    h.markRollback();
                    throw e;
                }
            }

        }
        // Counts selected shortage rows, not deleted detail rows.
        pageCache.put("backflushnum", Integer.toString(numInt));
        pageCache.put("opProgressPro", "100");
    }

    /**
     * Streams detail rows ordered by shortage row id and deletes them by fentryid in batches. A
     * batch is flushed whenever the shortage row id changes and whenever the seq counter reaches
     * 5000.
     */
    private void deleteSharedetail(DataSet queryMainData, List<Object[]> deleteList, int numInt) {
        int seq = 1;
        // Placeholder that is never compared, because the first row overwrites it before the
        // comparison.
        Long fshdiffshareid = 0L;// 不存在的主键
        int index = 0;
        String deleteSql = "delete from t_im_mdc_shdifsharedetail where fentryid = ? ";
        try {
            for (Iterator<Row> iteratorMain = queryMainData.iterator(); iteratorMain.hasNext();) {
                Row row = iteratorMain.next();
                Long diffid = row.getLong("fshdiffshareid");
                // The first row sets the current group and bumps index to 1, so progress starts at
                // zero.
                if (index == 0) {
                    fshdiffshareid = diffid;// 初始化第一个
                    index++;
                }
                // 跟之前的主键不一样，直接执行sql
                if (!fshdiffshareid.equals(diffid)) {
                    // A new shortage row id flushes the previous group's buffer. index counts
                    // groups seen, and the progress below uses it.
                    this.dbExecuteBatch(DBRoute.of("scm"), deleteSql, deleteList);
                    deleteList.clear();
                    seq = 1;
                    index++;
                    fshdiffshareid = diffid;
                }
                // Each row buffers its own entry id as one parameter row.
                deleteList.add(new Object[] {row.getLong("fentryid") });
                // seq restarts at 1 and is then incremented, so inside a group the first flush
                // comes after 5000 rows and later flushes after every 4999.
                if (seq % 5000 == 0) {
                    this.dbExecuteBatch(DBRoute.of("scm"), deleteSql, deleteList);
                    deleteList.clear();
                    seq = 1;
                }
                seq++;
                // Progress is reported per group. Example: reaching the 3rd of 10 shortage rows
                // shows 20 percent.
                PageCache pageCache = new PageCache(this.pageId);
                this.setPageCache(pageCache, index - 1, numInt);
                // A stop returns straight away. The finally block closes the data set, but the
                // rows still buffered are not deleted.
                if (this.isStop(pageId)) {
                    return;
                }
            }
        } finally {
            // The data set is closed here whether the loop ends, returns or throws.
            queryMainData.close();
        }
        // Flushes the last group's remaining ids.
        if (deleteList.size() > 0) {
            DB.executeBatch(DBRoute.of("scm"), deleteSql, deleteList);
        }
    }

    /**
     * 批量执行删除
     * 
     * @param scm
     * @param deleteSql
     * @param deleteList
     */
    private void dbExecuteBatch(DBRoute scm, String deleteSql, List<Object[]> deleteList) {
        DB.executeBatch(scm, deleteSql, deleteList);
    }

    /**
     * Writes shortage-row results back onto the stored share bill. Rows are matched by entry
     * primary key, and unselected rows are left alone.
     */
    private void updateInvEntity(List<DynamicObject> selectInvDyms, Object diffsharepkid, Boolean flag) {
        Map<Long, DynamicObject> invMap = new HashMap<>(selectInvDyms.size());
        for (DynamicObject invdym : selectInvDyms) {
            Long eid = (Long)invdym.getPkValue();
            invMap.put(eid, invdym);
        }
        // Loads only the fields needed for the rows, plus isshare.
        QFilter qf = new QFilter("id", "=", diffsharepkid);
        DynamicObject difshare = BusinessDataServiceHelper.loadSingle("im_mdc_backdifshare",
            "id,isshare,billentry.id,billentry.difnum,billentry.waitsharenum,billentry.sharestatus", new QFilter[] {qf });
        if (difshare != null) {
            DynamicObjectCollection invEntity = difshare.getDynamicObjectCollection("billentry");
            for (DynamicObject invRow : invEntity) {
                Long rowid = (Long)invRow.getPkValue();
                DynamicObject invCalRow = invMap.get(rowid);
                // Rows of the bill that were not selected keep their stored values.
                if (invCalRow == null) {
                    continue;
                }
                // TRUE copies the values calDiffShare computed into the selected objects.
                if (flag) {
                    invRow.set("waitsharenum", invCalRow.getBigDecimal("waitsharenum"));
                    invRow.set("sharestatus", invCalRow.getString("sharestatus"));
                } else {
                    // FALSE returns the row to its unshared state: the whole difference is waiting
                    // again.
                    invRow.set("waitsharenum", invRow.getBigDecimal("difnum"));
                    invRow.set("sharestatus", "A");
                }
            }
            // isshare follows the flag for the whole bill, even if only some rows were selected.
            difshare.set("isshare", flag);
            SaveServiceHelper.save(new DynamicObject[] {difshare});

        }
    }


    /**
     * 更新分摊单
     *
     * @param updateMap
     * @param flag 更新为下推
     * @param updateFlag 撤销生成--更新为未下推
     */
    private void updatePushInvEntity(Map<Long, BigDecimal> updateMap, Boolean flag, Boolean updateFlag) {
        // Uses the share bill id stored on the task, not a parameter.
        QFilter qf = new QFilter("id", "=", this.diffshareid);
        DynamicObject difshare = BusinessDataServiceHelper.loadSingle("im_mdc_backdifshare",
            "id,isassagin,billentry.id,billentry.difnum,billentry.waitsharenum,billentry.assignstauts,billentry.assignnum", new QFilter[] {qf });
        if (difshare != null) {
            int unaudit = 0;
            DynamicObjectCollection invEntity = difshare.getDynamicObjectCollection("billentry");
            for (DynamicObject invRow : invEntity) {
                Long rowid = (Long)invRow.getPkValue();
                logger.info("update---start---assignnum----" + invRow.getString("assignnum"));
                // Rows missing from updateMap, or with a zero amount, are left unchanged.
                if (updateMap.containsKey(rowid)) {
                    BigDecimal assignnum = updateMap.get(rowid);
                    // A zero amount is skipped in both directions.
                    if (BigDecimal.ZERO.compareTo(assignnum) == 0) {
                        continue;
                    }
                    // Adding audited quantities: the row becomes "B", or "C" once the amount
                    // assigned reaches what has been shared. Example: difnum 10, waitsharenum 2
                    // gives 8 shared; assignnum 8 gives C, 5 gives B.
                    if (flag) {
                        assignnum = invRow.getBigDecimal("assignnum").add(assignnum);
                        invRow.set("assignnum", assignnum);
                        invRow.set("assignstauts", "B");// 每一次都是部分分摊
                        // Shared quantity is taken as the absolute gap between the difference and
                        // what still waits, so return rows with negative numbers compare by size
                        // too.
                        BigDecimal alreadAssign = invRow.getBigDecimal("difnum")
                            .subtract(invRow.getBigDecimal("waitsharenum")).abs();
                        if (alreadAssign.compareTo(assignnum.abs()) <= 0) {
                            invRow.set("assignstauts", "C");
                        }
                    } else {
                        // Removing quantities: an exact match clears the row to "A" and zero.
                        // Otherwise the amount is subtracted, the row stays "B", and the bill is
                        // kept marked as assigned.
                        if (invRow.getBigDecimal("assignnum").compareTo(assignnum) == 0) {
                            invRow.set("assignstauts", "A");
                            invRow.set("assignnum", BigDecimal.ZERO);
                        } else {
                            invRow.set("assignnum", invRow.getBigDecimal("assignnum").subtract(assignnum));
                            invRow.set("assignstauts", "B");// 每一次都是部分分摊
                            unaudit = 1;
                        }
                    }
                }
                logger.info("update---end---assignnum----" + invRow.getString("assignnum"));
            }
            // isassagin ends true when adding, when any row is left partly assigned, or when
            // updateFlag is false. It is false only for a full cancel with no partial rows.
            Boolean upflag = flag;
            if (unaudit == 1) {
                upflag = Boolean.TRUE;
            } else if (!updateFlag) {
                upflag = Boolean.TRUE;
            }
            logger.info("upflag----" + upflag);
            difshare.set("isassagin", upflag);
            SaveServiceHelper.save(new DynamicObject[] {difshare});

        }
    }

    /**
     * 记录日志--反馈给界面
     *
     * @param selectInvDyms
     * @param mftorgid
     * @param diffsharepkid
     */
    private void insertDiffShareLog(List<DynamicObject> selectInvDyms, Object mftorgid, Object diffsharepkid) {
        // Writes one log bill per share run, with one entry per selected shortage row.
        if (selectInvDyms.size() > 0) {
            // 生成一张单据 然后同步更新那个日志
            DynamicObject tablehead = BusinessDataServiceHelper.newDynamicObject("im_mdc_backdiffshare_log");
            // The log is created directly with status "C".
            tablehead.set("billstatus", "C");
            long startTime = System.currentTimeMillis();
            // The bill number is the current time in milliseconds.
            tablehead.set("billno", startTime);// 反馈信息单据
            tablehead.set("diffshareid", diffsharepkid);
            tablehead.set("org", mftorgid);
            tablehead.set("creator", UserServiceHelper.getCurrentUser("id"));
            tablehead.set("createtime", TimeServiceHelper.now());
            // The cast requires a Long id, which holds for values coming from the page.
            QFilter qf = new QFilter("id", "=", (Long)diffsharepkid);
            DynamicObject queryOne = QueryServiceHelper.queryOne("im_mdc_backdifshare",
                "billno,org,producedept,indatestart,indateend,invorg", new QFilter[] {qf });
            if (queryOne != null) {
                tablehead.set("sharebillno", queryOne.get("billno"));
                tablehead.set("mftorg", queryOne.get("org"));
                tablehead.set("producedept", queryOne.get("producedept"));
                tablehead.set("invorg", queryOne.get("invorg"));
                tablehead.set("indatestart", queryOne.get("indatestart"));
                tablehead.set("indateend", queryOne.get("indateend"));
            }
            // Each shortage row adds one log entry through createLogEntity.
            for (DynamicObject invDym : selectInvDyms) {
                this.createLogEntity(invDym, tablehead);

            }
            // Saved within the caller's transaction, so a rollback there also drops the log.
            SaveServiceHelper.save(new DynamicObject[] {tablehead});
        }
    }

    /**
     * Builds one log entry pointing at the shortage row. A missing material or auxiliary property
     * is stored as 0, and the text is a fixed localised string.
     */
    private void createLogEntity(DynamicObject invDym, DynamicObject tablehead) {
        DynamicObject newEntity = ORM.create().newDynamicObject("im_mdc_backdiffshare_log.entryentity");
        newEntity.set("diffsharef7", invDym.getPkValue());
        DynamicObject material = invDym.getDynamicObject("material");
        DynamicObject auxpty = invDym.getDynamicObject("auxpty");
        newEntity.set("material", material == null ? 0 : material.getPkValue());
        newEntity.set("auxpty", auxpty == null ? 0 : auxpty.getPkValue());
        newEntity.set("sharedetail",
            ResManager.loadKDString("分摊处理详情", "MyTaskBackDiffShare_14", "scmc-mm-mdc"));
        tablehead.getDynamicObjectCollection("entryentity").add(newEntity);
    }

    /**
     * Reads the share bill number, share date and push count with plain JDBC. The map is empty if
     * no bill has that id.
     */
    public Map<String, Object> getDiffShareNo(Object diffsId) {
        Map<String, Object> resultMap = new HashMap<>(10);
        // The map is filled inside the result-set callback and returned from the query.
        return DB.query(DBRoute.of("scm"),
            "select fbillno,fsharedate,fpushnum from t_im_mdc_backdifshare where fid=?", new Object[] {diffsId},
            rs -> {
                if (rs.next()) {
                    resultMap.put("billno", rs.getString(1));
                    // Stored as epoch milliseconds or null. handleTarget turns it back into a
                    // Date.
                    resultMap.put("sharedate", rs.getDate(2) == null ? null : rs.getDate(2).getTime());
                    // JDBC getInt gives 0 for a null column, and generate treats 0 as using the
                    // default batch size.
                    resultMap.put("pushnum", rs.getInt(3));
                    return resultMap;
                }
                return resultMap;
            });

    }

    /**
     * 计算分摊 生成分摊明细行
     *
     * @param stockMap 存量料单关联关系
     * @param baseUnitData 计量单位精度信息
     * @param selectInvDyms 要分摊的数据集合
     * @param mftorgid 生产组织
     * @param diffsharepkid 缺料分摊单的id 生成分摊单时需要 记录关系
     * @param shareMap 缺料分摊单信息
     *
     * @return 生成的分摊明细行个数
     */
    private int calDiffShare(Map<Long, List<Map<String, Object>>> stockMap, Map<String, String> baseUnitData,
        List<DynamicObject> selectInvDyms, Object mftorgid, Object diffsharepkid, Map<String, Object> shareMap) {
        // Number of shortage rows, used as the progress denominator.
        int numInt = selectInvDyms.size();
        int indexInt = 0;
        // The detail bill head is saved at most once, on the first shortage row that has stock;
        // every later detail row reuses its id as fid.
        int flag = 0;// flag为0---生成id
        Long pkid = 0L;
        int seqindex = 0;
        PageCache pageCache = new PageCache(this.pageId);
        // Each shortage row is split over its matching stock rows in proportion to their
        // production base quantity. The last stock row gets the remainder, so the shares add up to
        // difnum exactly.
        for (DynamicObject invDym : selectInvDyms) {
            int i = 0;// 分摊明细单序号
            BigDecimal difnumval = invDym.getBigDecimal("difnum"); // 差异数量
            BigDecimal alreadySharenum = BigDecimal.ZERO;// 已经分摊数量
            List<Map<String, Object>> diffStock = new ArrayList<>(16);
            invDym.getInt("seq");
            // Fills diffStock with the matching stock rows and returns the sum of their
            // madebasenum.
            BigDecimal madebasenumTotal = this.getDiffStockTotal(diffStock, invDym, stockMap);
            // A zero total means no stock row matches, or they add up to zero. The row is skipped
            // with its status unchanged, and progress is not advanced for it.
            if (BigDecimal.ZERO.compareTo(madebasenumTotal) == 0) {
                continue;
            }
            DynamicObject auxpty = invDym.getDynamicObject("auxpty");
            DynamicObject warehouse = invDym.getDynamicObject("warehouse");
            DynamicObject location2 = invDym.getDynamicObject("location2");
            DynamicObject project = invDym.getDynamicObject("project");
            // A null lot number becomes an empty string, and that value is what gets inserted.
            Object lotnumber = invDym.get("lotnumber") == null ? "" : invDym.get("lotnumber");
            DynamicObject mversion = invDym.getDynamicObject("mversion");
            DynamicObject invtype = invDym.getDynamicObject("invtype");
            DynamicObject invstatus = invDym.getDynamicObject("invstatus");
            Object ownertype = invDym.get("ownertype");
            DynamicObject owner = invDym.getDynamicObject("owner");
            Object producedate = invDym.get("producedate");
            Object expirydate = invDym.get("expirydate");
            Object keepertype = invDym.get("keepertype");
            DynamicObject keeper = invDym.getDynamicObject("keeper");
            DynamicObject unit = invDym.getDynamicObject("unit");
            // diffStock is non-empty whenever the total is non-zero, so the head is created only
            // after a row has something to split.
            if (diffStock.size() > 0 && flag == 0) { // 大于0的话 才生成分摊单
                DynamicObject tablehead = BusinessDataServiceHelper.newDynamicObject("im_mdc_diffsharedetail");
                tablehead.set("billstatus", "C");
                long startTime = System.currentTimeMillis();
                tablehead.set("billno", startTime);// 临时放着
                tablehead.set("org", mftorgid);
                tablehead.set("diffshareid", diffsharepkid);
                tablehead.set("diffshareno", shareMap.get("billno"));
                tablehead.set("creator", UserServiceHelper.getCurrentUser("id"));
                tablehead.set("createtime", TimeServiceHelper.now());
                // Saved through the ORM to obtain its id, because the detail rows are then
                // inserted with raw SQL.
                Object[] save = SaveServiceHelper.save(new DynamicObject[] {tablehead});
                DynamicObject tablehead1 = (DynamicObject)save[0];
                pkid = (Long)tablehead1.getPkValue();
                flag = 1;
            }
            // A fresh block of 10000 ids for each shortage row.
            long[] ids = this.getDiffShareIds();
            int index = 0;
            BigDecimal caltotal = BigDecimal.ZERO;
            List<Object[]> addParamsList = new ArrayList<>(16);
            // Split loop. Example: difnum 10 over madebasenum 1, 1, 1 at precision 2 rounding
            // half-up gives 3.33, 3.33 and a remainder of 3.34.
            for (Map<String, Object> dstock : diffStock) {
                BigDecimal sharenum = BigDecimal.ZERO;// 分摊数量
                BigDecimal madebasenum = (BigDecimal)dstock.get("madebasenum");// 生产基本数量
                // The last stock row absorbs the rounding, and caltotal is not updated for it.
                if (i == diffStock.size() - 1) {
                    sharenum = difnumval.subtract(caltotal);
                } else {
                    // Precision and rounding come from the shortage row's unit. baseUnitData keys
                    // are unit ids as strings, holding "precision@@type".
                    Object invUnitid = unit.getPkValue();
                    String measure = baseUnitData.get(invUnitid.toString());
                    String[] split = measure.split("@@");
                    int precision = Integer.parseInt(split[0]);
                    int roundingMode = MftReqOutBillUtil.getPrecisionaccount(split[1]);
                    // Share = stock madebasenum times the difference, divided by the total
                    // madebasenum, rounded to the unit precision.
                    sharenum =
                        (madebasenum.multiply(difnumval)).divide(madebasenumTotal, precision, roundingMode);
                    caltotal = caltotal.add(sharenum);
                }
                Long invunitid = (Long)unit.getPkValue();
                StringBuilder errMsg = new StringBuilder();
                //应分摊基本数量
                Long materialunitid = NumberUtils.toLong(dstock.get("materialunitid").toString());
                // Converts the share between the shortage row's unit and the stock row's material
                // unit for the material master. Problems are written to errMsg, which is only
                // logged.
                BigDecimal sharebasenum = UnitConvertHelper.calculateNewQty(sharenum, materialunitid, invunitid,
                    (Long)dstock.get("materielmasterid"), errMsg);
                logger.info("应分摊基本数量：" + sharebasenum);
                logger.info("应分摊数量：" + sharenum);
                logger.info(errMsg.toString());
                // A zero conversion result falls back to the unconverted share.
                if (BigDecimal.ZERO.compareTo(sharebasenum) == 0) {
                    sharebasenum = sharenum;
                }
                // Default status "A" stays when the actual share comes out zero.
                String delsharestatus = "A";
                BigDecimal actsharebasenum = sharebasenum;
                BigDecimal pickbasenum = (BigDecimal)dstock.get("pickbasenum");// 领用基本数量

                BigDecimal actsharenum = sharenum; // 实际分摊数量
                // A negative share is a return. It is capped at what the stock row has already
                // issued, so no more is returned than was issued.
                if (BigDecimal.ZERO.compareTo(sharebasenum) > 0 && sharebasenum.abs().compareTo(pickbasenum) > 0) {
                    // Nothing issued, or a negative issued balance, means nothing can be returned.
                    if (BigDecimal.ZERO.compareTo(pickbasenum) >= 0) {
                        actsharebasenum = BigDecimal.ZERO;
                    } else {
                        // Example: a share of -8 with 5 issued is capped to -5.
                        actsharebasenum = pickbasenum.multiply(new BigDecimal(-1));
                    }
                    // The capped base quantity is converted back into the shortage row's unit for
                    // the actual share.
                    actsharenum =
                        UnitConvertHelper.calculateNewQty(actsharebasenum, invunitid, materialunitid,(Long)dstock.get("materielmasterid"), errMsg);
                }
                // The waiting quantity of the shortage row is computed from the actual shares, not
                // the planned ones.
                alreadySharenum = alreadySharenum.add(actsharenum);
                i++;
                seqindex++;
                //获取流水 每一万条 重新获取一次
                if (seqindex % 10000 == 0) {
                    // A refetch at every 10000th detail row overall restarts index at 0. Together
                    // with the per-row fetch above, this keeps index below the 10000 ids in the
                    // block.
                    ids = this.getDiffShareIds();
                    index = 0;
                }
                // "C" when the actual share equals the planned one, "B" when it was capped to a
                // non-zero value, otherwise "A".
                if (actsharenum.compareTo(BigDecimal.ZERO) != 0 && sharenum.compareTo(actsharenum) == 0) {
                    delsharestatus = "C";
                } else if (actsharenum.compareTo(BigDecimal.ZERO) != 0 && sharenum.compareTo(actsharenum) != 0) {
                    delsharestatus = "B";
                }
                // Values in the exact column order of the insert in insertDiffShare. i, already
                // incremented, is the 1-based fseq, and pkid is the detail bill head.
                Object[] param = new Object[] {i, ids[index], pkid, invDym.getPkValue(), dstock.get("orderno"),
                    dstock.get("orderentryid"), dstock.get("stockno"), dstock.get("stockid"),
                    dstock.get("stockentryid"), dstock.get("materialid"), dstock.get("qtytype"),
                    auxpty == null ? 0 : auxpty.getPkValue(), dstock.get("isbackflush"),
                    warehouse == null ? 0 : warehouse.getPkValue(), location2 == null ? 0 : location2.getPkValue(),
                    mversion == null ? 0 : mversion.getPkValue(), lotnumber,
                    invtype == null ? 0 : invtype.getPkValue(), invstatus == null ? 0 : invstatus.getPkValue(),
                    ownertype, owner == null ? 0 : owner.getPkValue(), producedate, expirydate, keepertype,
                    keeper == null ? 0 : keeper.getPkValue(),
                    NumberUtils.toLong(dstock.get("materialunitid").toString()), pickbasenum, madebasenum,
                    sharebasenum, unit == null ? 0 : unit.getPkValue(), sharenum, actsharebasenum, actsharenum,
                    delsharestatus, project == null ? 0 : project.getPkValue() };
                // Moves on to the next pre-generated id.
                index++;
                addParamsList.add(param);
                // Inserts are flushed every 1000 rows to bound the batch size.
                if (addParamsList.size() >= 1000) {
                    this.insertDiffShare(addParamsList);
                    addParamsList.clear();
                }
            }
            // Flushes this shortage row's remaining rows before its totals are computed.
            if (addParamsList.size() > 0) {
                this.insertDiffShare(addParamsList);
            }

            // Example: difnum -8 with an actual share of -5 leaves -3 waiting, so the status is
            // "B".
            BigDecimal waitsharenum = difnumval.subtract(alreadySharenum);
            invDym.set("waitsharenum", waitsharenum);
            // "A" when nothing was shared, "C" when nothing is left, otherwise "B".
            if (waitsharenum.compareTo(difnumval) == 0) {
                invDym.set("sharestatus", "A");
            } else if (waitsharenum.compareTo(BigDecimal.ZERO) == 0) {
                invDym.set("sharestatus", "C");
            } else {
                invDym.set("sharestatus", "B");
            }
            indexInt++;
            // Progress counts finished shortage rows. backflushnum is written on every pass.
            this.setPageCache(pageCache, indexInt - 1, numInt);
            this.setPageCacheNum(pageCache, numInt);
            // A stop returns the partial count, and the caller still updates the bill and writes
            // the log for it.
            if (this.isStop(pageId)) {
                return seqindex;
            }
        }
        // Set on the normal path once every shortage row has been handled.
        pageCache.put("opProgressPro", "100");
        return seqindex;

    }

    /**
     * 获取Id序列
     *
     * @return
     */
    private long[] getDiffShareIds() {
        ORM orm = ORM.create();
        // Reserves 10000 primary keys for detail entries, because rows inserted with raw SQL get
        // no ids from the ORM.
        long[] ids = orm.genLongIds("im_mdc_diffsharedetail", 10000);
        return ids;
    }

    private void insertDiffShare(List<Object[]> addParamsList) {
        // Writes detail rows directly into the entry table. The 35 placeholders match, in order,
        // the arrays built in calDiffShare.
        String addsql =
            "insert into t_im_mdc_shdifsharedetail(fseq,fentryid,fid,fshdiffshareid,fshorderno,fshorderentryid,fshstockno,fstockid,fstockentryid,fshmaterial,fshqtytype,fshauxpty,fshisbackflush,fshwarehouse,fshlocation2,fshmversion,fshlotnumber,fshinvtype,fshinvstatus,fshownertype,fshowner,fshproducedate,fshexpirydate,fshkeepertype,fshkeeper,fshbaseunit,fpickbasenum,fmadebasenum,fsharebasenum,finvunit,fsharenum,factsharebasenum,factsharenum,fsharestatus,fshproject) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        DB.executeBatch(new DBRoute("scm"), addsql, addParamsList);
    }

    /**
     * 判断是否终止--点击停止
     *
     * @param pageCacheOption
     * @return
     */
    private boolean isStop(String pageCacheOption) {
        // A new PageCache handle on every call, so a stop set by the page after the task started
        // is seen.
        PageCache pageCache = new PageCache(pageCacheOption);
        String startProgress = pageCache.get("opProgressStop");
        return "1".equals(startProgress);
    }

    private String getErrDetail(OperationResult optResult) {
        StringBuilder errDetail = new StringBuilder();
        // Removes "()" and "</br>" from the main message and from each error or validation
        // message, then joins them with no separator.
        errDetail
            .append(optResult.getMessage().replaceAll("\\(\\)", "").replaceAll("</br>", ""));
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail
                .append(
                    errInfo.getMessage().replaceAll("\\(\\)", "").replaceAll("</br>", ""));
        }
        return errDetail.toString();
    }

    private Map<String, String> getMeasureunitData() {
        Map<String, String> map = new HashMap<>(10);
        // Loads every measure unit without a filter, because the units needed are not known before
        // the split.
        String queryMainSql = "select fid,fprecision,fprecisiontype from T_bd_Measureunit ";
        try (DataSet queryMainData = DB.queryDataSet("queryMeasureunitData", DBRoute.base, queryMainSql)) {
            for (Row row : queryMainData) {
                String fid = row.getString("fid");
                String precision = row.getString("fprecision");
                String precisiontype = row.getString("fprecisiontype");
                // Stored as "precision@@type"; both users split on "@@".
                map.put(fid, precision + "@@" + precisiontype);
            }
        }
        return map;
    }

    /**
     * 根据过滤条件获取存量生产，并过滤掉供应组织与库存组织不一致的存量生产行
     *
     * @param filter
     * @param mftOrderBaseNum
     * @param invorgid
     * @param baseUnitData
     * @return 物料k+存量生产行数据v
     */
    private Map<Long, List<Map<String, Object>>> getStockMap(QFilter filter,
        Map<Long, BigDecimal> mftOrderBaseNum, Object invorgid, Map<String, String> baseUnitData) {
        // Groups stock rows by material master id. Rows come ordered by order number and order
        // entry.
        Map<Long, List<Map<String, Object>>> stockMap = new HashMap<>();
        try (DataSet stockData = QueryServiceHelper.queryDataSet("query_stockdata", "pom_mftstock",
            selectStockProperties(), new QFilter[] {filter}, " orderno,orderentryid")) {
            for (Row row : stockData) {
                Map<String, Object> rowMap = new HashMap<>(16);
                List<Map<String, Object>> rowList = new ArrayList<>(10);
                // 计划量排除为0的确认行--------冲销的时候只有一条为0的行
                BigDecimal standqty = row.getBigDecimal("stockentry.standqty");
                // Rows with zero planned quantity are dropped.
                if (BigDecimal.ZERO.compareTo(standqty) == 0) {
                    continue;
                }
                // Grouping key. getDiffStockTotal looks up the shortage row's material master id
                // against it.
                Long masteridKey = row.getLong("stockentry.materielmasterid");
                Long supplyorgid = row.getLong("stockentry.supplyorgid");
                // Compared as strings so that the Long id matches the inventory organisation id
                // whatever its type.
                if (supplyorgid.toString().equals(invorgid.toString())) {
                    // Rows for a material already present join its existing list.
                    if (stockMap.containsKey(masteridKey)) {
                        rowList = stockMap.get(masteridKey);
                        rowMap = this.getrowMap(row, mftOrderBaseNum, baseUnitData);
                        // An empty map, from a production order with zero in-base quantity, is not
                        // added.
                        if (!rowMap.isEmpty()) {
                            rowList.add(rowMap);
                        }
                    } else {
                        rowList = new ArrayList<>();
                        rowMap = this.getrowMap(row, mftOrderBaseNum, baseUnitData);
                        if (!rowMap.isEmpty()) {
                            rowList.add(rowMap);
                        }
                        // The key is stored even if its first row was skipped, leaving an empty
                        // list.
                        stockMap.put(masteridKey, rowList);
                    }
                }

            }
        }
        return stockMap;
    }

    /**
     * 查询存量料单需要的属性集
     *
     * @return
     */
    private String selectStockProperties() {
        // Fields read by getrowMap, getStockMap and the detail insert.
        StringBuilder selector = new StringBuilder();
        selector.append(
            "id,billno,orderno,orderentryid,baseqty,stockentry.qtytype,stockentry.wipqty,");
        selector.append(
            "stockentry.id,stockentry.actissueqty,stockentry.feedingqty,stockentry.rejectedqty,");
        selector.append("stockentry.materialid,stockentry.materielmasterid,");
        selector.append("stockentry.supplierid,stockentry.supplyorgid,stockentry.childauxpropertyid,");
        selector.append("stockentry.materialunitid,stockentry.standqty,stockentry.isbackflush,");
        selector.append("stockentry.fixscrap,stockentry.demandqty");
        return selector.toString();
    }

    /**
     * 根据存量生产行 获取数据，便于插入分摊明细----一些需要算的数据
     *
     * @param row
     * @param mftOrderBaseNum
     * @param baseUnitData
     *
     * @return
     */
    private Map<String, Object> getrowMap(Row row, Map<Long, BigDecimal> mftOrderBaseNum,
        Map<String, String> baseUnitData) {
        // Returns an empty map when a C or A row belongs to a production entry with zero in-base
        // quantity, and the caller then drops the row.
        Map<String, Object> rowMap = new HashMap<>();
        BigDecimal actissueqty = row.getBigDecimal("stockentry.actissueqty");// 已领数量
        BigDecimal feedingqty = row.getBigDecimal("stockentry.feedingqty");// 已补料
        BigDecimal rejectedqty = row.getBigDecimal("stockentry.rejectedqty");// 已退料
        BigDecimal demandqty = row.getBigDecimal("stockentry.demandqty");// 需求量
        BigDecimal baseqty = row.getBigDecimal("baseqty");// 基本数量
        BigDecimal fixscrap = row.get("stockentry.fixscrap") == null ? BigDecimal.ZERO
            : row.getBigDecimal("stockentry.fixscrap");// 固定损耗
        Long orderentryid = row.getLong("orderentryid");// 分录订单
        String qtytype = row.getString("stockentry.qtytype");
        // Net issued quantity: issued minus returned plus replenished. Example: 10 issued, 3
        // returned and 1 replenished gives 8.
        BigDecimal pickbasenum = actissueqty.subtract(rejectedqty).add(feedingqty);// 目前已领为正
        String materialunitid = row.getString("stockentry.materialunitid");
        // Precision and rounding come from the stock row's material unit.
        String measure = baseUnitData.get(materialunitid);
        String[] split = measure.split("@@");
        int precision = Integer.parseInt(split[0]);
        int roundingMode = MftReqOutBillUtil.getPrecisionaccount(split[1]);
        // 生产基本数量= 订单入库基本数量 * （需求量- 固定损耗） / 基本数量
        BigDecimal madebasenum = demandqty;// 其他类型的需求数量就是原需求量
        // For types C and A, production quantity = production in-base quantity times (demand minus
        // fixed scrap), divided by the order's base quantity. Example: 50 * (110 - 10) / 100 =
        // 50.00 at precision 2.
        if ("C".equals(qtytype) || "A".equals(qtytype)) {
            BigDecimal mftBaseNum = mftOrderBaseNum.get(orderentryid);
            // The stock filter guarantees the key exists. A zero quantity returns the empty map,
            // so the row is dropped.
            if (BigDecimal.ZERO.compareTo(mftBaseNum) == 0) {
                return rowMap;
            }
            madebasenum =
                (mftBaseNum.multiply(demandqty.subtract(fixscrap))).divide(baseqty, precision, roundingMode);
        }
        // Later used as the proportional weight and as the issued cap for returns.
        rowMap.put("madebasenum", madebasenum);
        rowMap.put("pickbasenum", pickbasenum);
        rowMap.put("qtytype", qtytype);
        rowMap.put("materialunitid", materialunitid);
        rowMap.put("isbackflush", row.getString("stockentry.isbackflush"));
        // 可能没有
        rowMap.put("supplierid", row.getString("stockentry.supplierid"));
        rowMap.put("supplyorgid", row.getString("stockentry.supplyorgid"));
        rowMap.put("childauxpropertyid", row.getString("stockentry.childauxpropertyid"));
        rowMap.put("materialid", row.getLong("stockentry.materialid"));
        rowMap.put("materielmasterid", row.getLong("stockentry.materielmasterid"));
        rowMap.put("orderentryid", row.getLong("orderentryid"));
        rowMap.put("stockentryid", row.getLong("stockentry.id"));
        rowMap.put("stockid", row.getLong("id"));
        rowMap.put("stockno", row.getString("billno"));
        rowMap.put("orderno", row.getString("orderno"));
        return rowMap;
    }

    /**
     * 获取差异缺料分摊明细行对应物料的存量生产单--并累计获取物料对应存量料的生产基本数量的总和
     */
    private BigDecimal getDiffStockTotal(List<Map<String, Object>> diffStock, DynamicObject invDym,
        Map<Long, List<Map<String, Object>>> stockMap) {
        // Appends to diffStock every stock row of the same material master whose supplier matches
        // the shortage row's owner, and returns their total production quantity.
        BigDecimal madebasenumTotal = BigDecimal.ZERO;
        // The shortage row must carry a material master.
        DynamicObject materielmasterid = invDym.getDynamicObject("materielmasterid");
        Long materialId = (Long)materielmasterid.getPkValue();// 获取物料id
        DynamicObject owner = invDym.getDynamicObject("owner");

        // A material with no stock rows returns zero with diffStock unchanged.
        if (stockMap.containsKey(materialId)) {
            List<Map<String, Object>> mStock = stockMap.get(materialId);
            if (!stockMap.isEmpty() && mStock.size() > 0) {
                // 算相同供应商的所有待分摊的存量料的生产基本数量
                for (Map<String, Object> stockentry : mStock) { /* 有供应商 和没有供应商单独算 */
                    // supplierid was read as a string in getrowMap, so the owner id is compared by
                    // its string form.
                    Object supplieridentry = stockentry.get("supplierid");
                    // A missing owner matches only stock rows without a supplier, and an owner
                    // matches only rows whose supplier id equals its id.
                    if ((owner == null && supplieridentry == null)
                        || (owner != null && owner.getPkValue().toString().equals(supplieridentry))) {
                        BigDecimal madebasenum = (BigDecimal)stockentry.get("madebasenum");
                        madebasenumTotal = madebasenumTotal.add(madebasenum);
                        diffStock.add(stockentry);
                    }
                }
            }
        }
        return madebasenumTotal;

    }

    /**
     * 缺料分摊单明细 分摊信息查询必要字段
     *
     * @return
     */
    private String getDiffsharedetailSql() {
        // Field list for loading the detail bill. stockid and stockentryid drive the push,
        // actsharenum and shdiffshareid drive the grouping, and the other fields are copied onto
        // the orders.
        StringBuilder selector = new StringBuilder();
        selector.append("id,org,billentry2.shdiffshareid,billentry2.shmaterial,");
        selector.append("billentry2.shauxpty,billentry2.shwarehouse,billentry2.shlocation2,");
        selector.append("billentry2.shmversion,billentry2.shlotnumber,billentry2.shinvtype,");
        selector.append("billentry2.shinvstatus,billentry2.shownertype,");
        selector.append("billentry2.showner,billentry2.shproducedate,billentry2.shexpirydate,");
        selector.append("billentry2.shkeepertype,billentry2.shkeeper,billentry2.shbaseunit,billentry2.invunit,billentry2.actsharenum,");
        selector.append("billentry2.stockid,billentry2.stockentryid,");
        selector.append("billentry2.shorderno,billentry2.shorderentryid,billentry2.sharestatus,billentry2.shproject");
        return selector.toString();
    }

    /**
     * 将已分摊的分摊明细行 按照分摊单行分组 用于生成领退料单
     * 
     * @param diffdetail
     *
     * @return
     */
    private Map<Long, List<DynamicObject>> getGroupDiffShareDetail(DynamicObject diffdetail) {
        // Groups detail rows by their shortage row so that pushes stay within one shortage row.
        DynamicObjectCollection detailEntry = diffdetail.getDynamicObjectCollection("billentry2");
        Map<Long, List<DynamicObject>> pushMap = new HashMap<>(detailEntry.size());
        for (DynamicObject dentry : detailEntry) {
            DynamicObject diffshareDym = dentry.getDynamicObject("shdiffshareid");
            // Rows without a shortage row reference are skipped.
            if (diffshareDym == null) {
                continue;
            }
            String sharestatus = diffshareDym.getString("sharestatus");
            // This status is that of the referenced shortage row, not the detail row's own.
            if ("A".equals(sharestatus)) {
                continue;
            }
            // Read through the string form of the primary key; a value that is not numeric becomes
            // 0.
            Long dshareid = NumberUtils.toLong(diffshareDym.getPkValue().toString());
            // New rows are appended to the group's list, and the first row of a group creates its
            // list.
            if (pushMap.containsKey(dshareid)) {
                List<DynamicObject> list = pushMap.get(dshareid);
                list.add(dentry);
                pushMap.put(dshareid, list);
            } else {
                List<DynamicObject> list = new ArrayList<>(10);
                list.add(dentry);
                pushMap.put(dshareid, list);
            }

        }
        return pushMap;
    }

    /**
     * Maps detail entry id to shortage row id, skipping rows the grouping also skips. generate
     * uses it to total audited quantities per shortage row.
     */
    private Map<Long, Long> getDetailEntryIdMap(DynamicObjectCollection detailEntry) {
        Map<Long, Long> detailEntryIdMap = new HashMap<>(detailEntry.size());
        for (DynamicObject dentry : detailEntry) {
            DynamicObject diffshareDym = dentry.getDynamicObject("shdiffshareid");
            if (diffshareDym == null) {
                continue;
            }
            String sharestatus = diffshareDym.getString("sharestatus");
            if ("A".equals(sharestatus)) {
                continue;
            }
            // Both ids are read through their string form.
            Long detailEntryid = NumberUtils.toLong(dentry.getPkValue().toString());
            Long dshareid = NumberUtils.toLong(diffshareDym.getPkValue().toString());
            detailEntryIdMap.put(detailEntryid, dshareid);

        }
        return detailEntryIdMap;
    }

    /**
     * 自动下推生成领退料单
     * 
     * @param sList
     * @param targetEntityNumber
     * @param detailpkid
     * @param shareMap
     */
    private List<DynamicObject> autoBackFlushStock(Map<Long, DynamicObject> sList, String targetEntityNumber,
        Object detailpkid, Map<String, Object> shareMap) {
        // Pushes one batch of detail rows from the stock list into issue or return orders. Each
        // detail row selects its stock-list entry. Any failure marks the whole batch and returns
        // an empty list; on success the unsaved orders are filled by handleTarget.
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("pom_mftstock");
        pushArgs.setTargetEntityNumber(targetEntityNumber);
        pushArgs.setHasRight(false);// 是否不校验权限
        // Issue orders use this conversion rule; return orders switch to the other one below.
        pushArgs.setRuleId("1219565474166452224");
        String orderName =
            ResManager.loadKDString("领料单", "MyTaskBackDiffShare_17", "scmc-mm-mdc");
        // Return orders use their own rule.
        if (targetEntityNumber.equals("im_mdc_mftreturnorder")) {
            pushArgs.setRuleId("1213615382192310272");
            orderName =
                ResManager.loadKDString("退料单", "MyTaskBackDiffShare_18", "scmc-mm-mdc");
        }
        // The conversion report is built so that per-bill failures can be reported.
        pushArgs.setBuildConvReport(true);
        Map<Long, DynamicObject> stockList = sList;
        List<ListSelectedRow> needPushRows = new ArrayList<>(stockList.size());
        // 缺料分摊明细行信息数据 进行取值
        Map<Long, DynamicObject> dMap = new HashMap<>(sList.size());
        // Each detail row becomes one selected stock-list entry, identified by the stock id and
        // the stock entry id.
        for (Map.Entry<Long, DynamicObject> smap : stockList.entrySet()) {
            DynamicObject dyDetail = smap.getValue();
            ListSelectedRow srcBill = new ListSelectedRow(Long.valueOf(dyDetail.getLong("stockid")));
            srcBill.setEntryEntityKey("stockentry");
            Long stockentryid = dyDetail.getLong("stockentryid");
            srcBill.setEntryPrimaryKeyValue(stockentryid);
            needPushRows.add(srcBill);
            // Keyed by stock entry id. handleTarget matches each order entry's mainbillentryid
            // against this key to find its detail row.
            dMap.put(stockentryid, dyDetail);
        }
        // All rows of the batch go to the push together.
        pushArgs.setSelectedRows(needPushRows);
        long startTimeMillis = System.currentTimeMillis();
        logger.debug("autopush---start--- ConvertServiceHelper.push---" + startTimeMillis);
        // One push call for the whole batch.
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        long endTimeMillis = System.currentTimeMillis();
        logger.debug("autopush---endTime--- ConvertServiceHelper.push---" + endTimeMillis);
        logger.debug("autopush---ConvertServiceHelper.push---totaltime--" + (endTimeMillis - startTimeMillis));
        // A failed push marks every row of the batch with the message and the per-bill reports.
        if (!pushResult.isSuccess()) {
            StringBuilder errMessage = new StringBuilder().append(pushResult.getMessage());
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess()) {
                    errMessage.append(billReport);
                }
            }
            String resStr = String.format(
                ResManager.loadKDString("下推失败:%s", "MyTaskBackDiffShare_19", "scmc-mm-mdc"),
                errMessage);
            // Status "A" and the message go onto the detail rows of this batch.
            BackDiffShareUtil.updateDiffShareDetail(resStr, stockList, targetEntityNumber, "A");
            return new ArrayList<>(10);
        } else {
            // The push can succeed overall while single source bills fail. Any such failure still
            // rejects the whole batch.
            StringBuilder errMessage = new StringBuilder();
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess()) {
                    errMessage.append(billReport.getBillNo());
                    List<SourceRowReport> linkEntityRowReports = billReport.getLinkEntityRowReports();
                    for (SourceRowReport srreport : linkEntityRowReports) {
                        errMessage.append(ResManager.loadKDString("分录行：", "MyTaskBackDiffShare_20",
                            "scmc-mm-mdc"));
                        errMessage.append(srreport.getEntrySeq());
                    }
                    errMessage.append(billReport.getFailMessage());
                }
            }
            // Any collected failure text rejects the batch, and none of its orders are kept.
            if (StringUtils.isNotBlank(errMessage)) {
                String resStr = String.format(
                    ResManager.loadKDString("下推失败:%s", "MyTaskBackDiffShare_19", "scmc-mm-mdc"),
                    errMessage);
                BackDiffShareUtil.updateDiffShareDetail(resStr, stockList, targetEntityNumber, "A");
                return new ArrayList<>();
            }

        }
        // Target objects are loaded with references resolved, using the target entity's metadata.
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetEntityNumber);
        // Orders built by the push, not yet saved; submitAndAudit saves them later.
        List<DynamicObject> targetBillObjs =
            pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        startTimeMillis = System.currentTimeMillis();
        logger.info("autopush---start--- handleTarget---" + startTimeMillis);
        // Fills quantities, dimensions and source links from the detail rows before the orders are
        // saved.
        this.handleTarget(targetEntityNumber, detailpkid, shareMap, targetBillObjs, dMap);
        endTimeMillis = System.currentTimeMillis();
        logger.info("autopush---endTime---handleTarget---" + endTimeMillis);
        logger.info("autopush---handleTarget---totaltime--" + (endTimeMillis - startTimeMillis));
        return targetBillObjs;
    }

    /**
     * 对下推生成的领退料单依次执行保存、提交、审核，失败的单据删除并将错误信息写入缺料分摊明细
     * 
     * @param targetBillObjs 下推生成的领退料
     * @param targetEntityNumber 单据类型
     *
     * @return 审核成功单据的 分摊明细行id 和数量
     */
    private List<Map<String, Object>> submitAndAudit(List<DynamicObject> targetBillObjs, String targetEntityNumber) {
        // Takes a batch of pushed orders through save, submit and audit. It marks failed orders'
        // detail rows and deletes orders stuck after save or submit. It returns srcbillentryid and
        // qty for each entry of the audited orders.
        String orderName = ResManager.loadKDString("领料单", "MyTaskBackDiffShare_17", "scmc-mm-mdc");
        if (targetEntityNumber.equals("im_mdc_mftreturnorder")) {
            orderName = ResManager.loadKDString("退料单", "MyTaskBackDiffShare_18", "scmc-mm-mdc");
        }
        List<Map<String, Object>> sucDataList = new ArrayList<>(16);
        List<Long> errorIdList = new ArrayList<>(10);
        try {
            // Each stage gets its own option object.
            OperateOption saveOption = StockBackFlushUtils.getOperateOption();
            // Saves the unsaved pushed orders.
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", targetEntityNumber,
                targetBillObjs.toArray(new DynamicObject[0]), saveOption);
            List<Object> saveSuccessPkIds = saveResult.getSuccessPkIds();
            logger.debug("autopush---- saveSuccessPkIds.size()---" + saveSuccessPkIds.size());
            // Orders missing from the saved ids failed to save. Their entries' srcbillentryid
            // values locate the detail rows to mark.
            if (saveSuccessPkIds.size() < targetBillObjs.size()) {
                errorIdList = this.getErrorIdNotContain(saveSuccessPkIds, targetBillObjs);
                if (!errorIdList.isEmpty()) {
                    String resStr = String.format(
                        ResManager.loadKDString("保存%1$s失败：%2$s",
                            "MyTaskBackDiffShare_21", "scmc-mm-mdc"),
                        orderName, getErrDetail(saveResult));
                    BackDiffShareUtil.updateDiffShareDetailError(resStr, errorIdList, targetEntityNumber,
                        "A");
                }
            }
            // Nothing saved means nothing to submit.
            if (saveSuccessPkIds.isEmpty()) {
                return new ArrayList<>(10);
            }
            OperateOption submitOption = StockBackFlushUtils.getOperateOption();
            long startTimeMillis = System.currentTimeMillis();
            logger.info("autopush---start--- submit---" + startTimeMillis);
            // Only saved orders are submitted.
            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", targetEntityNumber,
                saveSuccessPkIds.toArray(), submitOption);
            long endTimeMillis = System.currentTimeMillis();
            logger.info("autopush---endTime---submit---" + endTimeMillis);
            logger.info("autopush---submit---totaltime--" + (endTimeMillis - startTimeMillis));
            List<Object> submitSuccessPkIds = submitResult.getSuccessPkIds();
            logger.debug("autopush---- submitSuccessPkIds.size()---" + submitSuccessPkIds.size());
            // removeAll leaves the saved but unsubmitted ids. Those still in status "A" are
            // deleted, and their detail rows are marked.
            if (submitSuccessPkIds.size() < saveSuccessPkIds.size()) {
                saveSuccessPkIds.removeAll(submitSuccessPkIds);
                // 删除提交失败之后的结果
                String errormsg = this.delFaildResult(targetEntityNumber, saveSuccessPkIds, orderName, "A");
                // Entries of the failed orders give the detail rows to mark.
                errorIdList = this.getErrorIdContain(saveSuccessPkIds, targetBillObjs);
                if (!errorIdList.isEmpty()) {
                    String resStr = String.format(
                        ResManager.loadKDString("提交%1$s失败：%2$s",
                            "MyTaskBackDiffShare_22", "scmc-mm-mdc"),
                        orderName, getErrDetail(submitResult) + errormsg);
                    BackDiffShareUtil.updateDiffShareDetailError(resStr, errorIdList, targetEntityNumber,
                        "A");
                }
            }
            // Nothing submitted means nothing to audit.
            if (submitSuccessPkIds.isEmpty()) {
                return new ArrayList<>(8);
            } else {
                // 执行审核
                startTimeMillis = System.currentTimeMillis();
                logger.info("autopush---start--- audit---" + startTimeMillis);
                OperateOption auditOption = StockBackFlushUtils.getOperateOption();
                OperationResult auditResult = OperationServiceHelper.executeOperate("audit", targetEntityNumber,
                    submitSuccessPkIds.toArray(), auditOption);
                endTimeMillis = System.currentTimeMillis();
                logger.info("autopush---endTime---audit---" + endTimeMillis);
                logger.info("autopush---audit---totaltime--" + (endTimeMillis - startTimeMillis));
                List<Object> auditPkIds = auditResult.getSuccessPkIds();
                logger.debug("autopush---- auditPkIds.size()---" + auditPkIds.size());
                // Orders still in status "B" after a failed audit are unsubmitted and deleted, and
                // their detail rows get the audit error.
                if (auditPkIds.size() < submitSuccessPkIds.size()) {
                    submitSuccessPkIds.removeAll(auditPkIds);
                    String errormsg = this.delFaildResult(targetEntityNumber, submitSuccessPkIds, orderName, "B");
                    errorIdList = this.getErrorIdContain(submitSuccessPkIds, targetBillObjs);
                    if (!errorIdList.isEmpty()) {
                        String resStr = String.format(
                            ResManager.loadKDString("审核%1$s失败：%2$s",
                            "MyTaskBackDiffShare_23", "scmc-mm-mdc"),
                            orderName, getErrDetail(auditResult) + errormsg);
                        BackDiffShareUtil.updateDiffShareDetailError(resStr, errorIdList, targetEntityNumber,
                            "A");
                    }
                }
                // Nothing audited returns an empty list, so the caller adds nothing to the share
                // bill.
                if (auditPkIds.isEmpty()) {
                    return new ArrayList<>(10);
                }
                // The audited orders' detail rows receive the bill numbers returned by the audit.
                List<Long> auditIdList = this.getErrorIdContain(auditPkIds, targetBillObjs);
                if (!auditIdList.isEmpty()) { // 审核成功---产生单号
                    BackDiffShareUtil.updateSuccessDiffShareDetail(auditResult.getBillNos(), auditIdList,
                        targetEntityNumber);
                }
                // Audited entries go back to the caller, which sums them per shortage row.
                sucDataList = this.getSuccessAuditData(auditPkIds, targetBillObjs);
                return sucDataList;
            }

        } catch (Exception e) {
            // On an exception, only the detail rows from the most recent failed stage are marked;
            // if none was recorded, nothing is written.
            if (!errorIdList.isEmpty()) {
                BackDiffShareUtil.updateDiffShareDetailError(e.getMessage(), errorIdList,
                    targetEntityNumber, "A");
            }
            return new ArrayList<>(10);
        }
    }

    /**
     * Returns srcbillentryid of every entry of orders whose id is not in the given list.
     */
    private List<Long> getErrorIdNotContain(List<Object> saveSuccessPkIds, List<DynamicObject> targetBillObjs) {
        List<Long> errorBillIds = new ArrayList<>();
        Map<Long, Long> saveIdMap = new HashMap<>(16);
        for (Object sid : saveSuccessPkIds) {
            Long id = (Long)sid;
            saveIdMap.put(id, id);
        }
        // The casts assume Long primary keys on the pushed orders.
        for (DynamicObject tbill : targetBillObjs) {
            Long pkValue = (Long)tbill.getPkValue();
            if (!saveIdMap.containsKey(pkValue)) {
                DynamicObjectCollection dCollection = tbill.getDynamicObjectCollection("billentry");
                for (DynamicObject row : dCollection) {
                    errorBillIds.add(Long.valueOf(row.getLong("srcbillentryid")));
                }
            }
        }
        return errorBillIds;

    }

    /**
     * Returns srcbillentryid of every entry of orders whose id is in the given list. It serves
     * both for failures and for audited orders.
     */
    private List<Long> getErrorIdContain(List<Object> saveSuccessPkIds, List<DynamicObject> targetBillObjs) {
        List<Long> errorBillIds = new ArrayList<>();
        Map<Long, Long> saveIdMap = new HashMap<>(20);
        for (Object sid : saveSuccessPkIds) {
            Long id = (Long)sid;
            saveIdMap.put(id, id);
        }
        // An order contributes all of its entries or none.
        for (DynamicObject tbill : targetBillObjs) {
            Long pkValue = (Long)tbill.getPkValue();
            if (saveIdMap.containsKey(pkValue)) {
                DynamicObjectCollection dCollection = tbill.getDynamicObjectCollection("billentry");
                for (DynamicObject row : dCollection) {
                    errorBillIds.add(Long.valueOf(row.getLong("srcbillentryid")));
                }
            }
        }
        return errorBillIds;

    }

    /**
     * Returns one map per entry of the listed orders, holding its source detail entry id and final
     * quantity.
     */
    private List<Map<String, Object>>
        getSuccessAuditData(List<Object> saveSuccessPkIds, List<DynamicObject> targetBillObjs) {
        List<Map<String, Object>> resultList = new ArrayList<>();
        Map<Long, Long> saveIdMap = new HashMap<>(16);
        for (Object sid : saveSuccessPkIds) {
            Long id = (Long)sid;
            saveIdMap.put(id, id);
        }
        for (DynamicObject tbill : targetBillObjs) {
            Long pkValue = (Long)tbill.getPkValue();
            if (saveIdMap.containsKey(pkValue)) {
                DynamicObjectCollection dCollection = tbill.getDynamicObjectCollection("billentry");
                for (DynamicObject row : dCollection) {
                    Map<String, Object> temMap = new HashMap<>(16);
                    // qty is the quantity handleTarget set from the detail row's actual share.
                    temMap.put("srcbillentryid", row.getLong("srcbillentryid"));
                    temMap.put("qty", row.getBigDecimal("qty"));
                    resultList.add(temMap);
                }
            }
        }
        return resultList;
    }

    /**
     * Fills pushed orders from their detail rows: business date, currency, quantities in three
     * units, dimensions, lot master link and the source link back to the detail bill. The source
     * link lets audited results be traced to shortage rows.
     */
    private void handleTarget(String targetEntityNumber, Object detailid, Map<String, Object> shareMap,
        List<DynamicObject> targetBillObjs, Map<Long, DynamicObject> detailMap) {
        // 获取上游明细行的相关数据 计算完
        String diffShareNo = (shareMap.get("billno") == null) ? "" : shareMap.get("billno").toString();
        // Without a share date on the bill, the current time is used, cut to the start of the day.
        Date sharedate = new Date();
        if (shareMap.get("sharedate") != null) {
            Date cal = new Date();
            cal.setTime((Long)shareMap.get("sharedate"));
            sharedate = cal;
        }
        // 进行时间处理---去除时分秒数据
        sharedate = DateUtils.getDayStartTime(sharedate);
        // Lot master lookups are done in one query for the whole batch, keyed the same way as
        // below.
        Map<String, DynamicObject> lotmfMap = new HashMap<>(16);
        // Lot master links are only set when the lot master is enabled.
        boolean isUseLotMF = LotMainFileHelper.isUseLotMainFile();
        // Default mode, which leaves the organisation out of the lot key.
        int unqCtrl = 1;
        if (isUseLotMF) {
            // 参数管理中获取批号唯一性管控方式
            unqCtrl = LotMainFileHelper.getUnqctrl();
            // 查询下推的领退料单中物料--批号与主档中批号
            lotmfMap = getlotMfData(targetBillObjs, detailMap, unqCtrl);
        }

        // Null orders are skipped.
        for (int j = 0; j < targetBillObjs.size(); j++) {
            DynamicObject targetBillObj = targetBillObjs.get(j);
            if (targetBillObj != null) {

                // The business organisation is taken from the order's organisation.
                DynamicObject orgDym = targetBillObj.getDynamicObject("org");
                targetBillObj.set("bizorg", orgDym);
                // Base currency of that organisation, cached per organisation.
                targetBillObj.set("settlecurrency", this.getCurrencyData(orgDym));
                // Every order of the batch gets the same business date.
                targetBillObj.set("biztime", sharedate);
                DynamicObjectCollection returnEntry = targetBillObj.getDynamicObjectCollection("billentry");
                // Only entries whose mainbillentryid is a key of detailMap, a stock entry id, are
                // filled; other entries keep what the push gave them.
                for (DynamicObject mftorderEntryObj : returnEntry) {
                    // The material's master must be present; the conversions and the lot key use
                    // it.
                    DynamicObject masterid = mftorderEntryObj.getDynamicObject("material").getDynamicObject("masterid");
                    Long mainbillentryid = mftorderEntryObj.getLong("mainbillentryid");
                    // 根据上游缺料分摊明细单获取 数量 (与上游进行单据反写关联)--以关联单据体
                    if (detailMap.containsKey(mainbillentryid)) {
                        // This detail row supplies every value set below for the entry.
                        DynamicObject detailRow = detailMap.get(mainbillentryid);
                        DynamicObject unit = detailRow.getDynamicObject("invunit");
                        DynamicObject baseunit = detailRow.getDynamicObject("shbaseunit");
                        DynamicObject auxptyUnit = masterid.getDynamicObject("auxptyunit");
                        //设置供应商
                        targetBillObj.set("supplyowner", detailRow.getDynamicObject("showner"));
                        // Actual share, negative for return rows.
                        BigDecimal actsharenum = detailRow.getBigDecimal("actsharenum");
                        int precision = unit.getInt("precision");// 单位精度
                        // Rounded to the detail row's unit precision with that unit's rounding
                        // type. Example: 3.335 at precision 2 becomes 3.34 if the type rounds
                        // half-up.
                        BigDecimal qty = actsharenum.setScale(precision,
                            MftReqOutBillUtil.getPrecisionaccount(unit.getString("precisionaccount")));
                        mftorderEntryObj.set("qty", qty);
                        // Base quantity is converted from the rounded quantity for the material
                        // master.
                        Long baseunitid = (Long)baseunit.getPkValue();
                        Long unitid = (Long)unit.getPkValue();
                        //基本数量
                        BigDecimal baseqty = UnitConvertHelper.calculateNewQty(qty, baseunitid, unitid,(Long)masterid.getPkValue(), new StringBuilder());
                        //辅助单位 数量
                        if (auxptyUnit != null) {
                            // An auxiliary unit on the material master adds the second-unit
                            // quantity and unit.
                            Long auxptyUnitid = auxptyUnit.getLong("id");
                            BigDecimal auxptyqty = UnitConvertHelper.calculateNewQty(qty, auxptyUnitid, unitid,(Long)masterid.getPkValue(), new StringBuilder());
                            mftorderEntryObj.set("qtyunit2nd", auxptyqty);
                            mftorderEntryObj.set("unit2nd", auxptyUnit);
                        }
                        // Base quantity is always written, even without an auxiliary unit.
                        mftorderEntryObj.set("baseqty", baseqty);
                        // These source fields let the ungenerate query and generate's result
                        // mapping find the detail bill and entry.
                        mftorderEntryObj.set("srcbillnumber", diffShareNo);
                        mftorderEntryObj.set("srcbillid", detailid);
                        mftorderEntryObj.set("srcbillentryid", detailRow.getPkValue());
                        mftorderEntryObj.set("srcbillentity", "im_mdc_backdifshare");//上游单据为分摊
                        mftorderEntryObj.set("mversion", detailRow.getDynamicObject("shmversion"));
                        mftorderEntryObj.set("auxpty", detailRow.getDynamicObject("shauxpty"));
                        // 启用批号主档时 根据批号+物料(+组织)关联批号主档
                        String shlotnumber = detailRow.getString("shlotnumber");
                        // The lot number is copied whether or not the lot master is used.
                        mftorderEntryObj.set("lotnumber", shlotnumber);
                        logger.debug("key---lotnumber---" + shlotnumber);
                        // The key must match getlotMfData: lot number@@material master, plus
                        // @@organisation id in modes 3 and 4. No match leaves the lot empty.
                        if (isUseLotMF && shlotnumber != null) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(shlotnumber);
                            sb.append("@@");
                            sb.append(masterid.getPkValue());
                            logger.debug("key--unqCtrl-----" + unqCtrl);
                            // Only modes 3 and 4 include the organisation in the key.
                            if (unqCtrl == 3 || unqCtrl == 4) {
                                sb.append("@@");
                                sb.append(orgDym.getPkValue());

                            }
                            String key = sb.toString();
                            logger.debug("key-----" + key);
                            // Null when no lot master record matches the key.
                            mftorderEntryObj.set("lot", lotmfMap.get(key));
                        }
                        // Remaining dimensions are copied from the detail row.
                        mftorderEntryObj.set("project", detailRow.getDynamicObject("shproject"));
                        mftorderEntryObj.set("producedate", detailRow.getDate("shproducedate"));
                        mftorderEntryObj.set("expirydate", detailRow.getDate("shexpirydate"));
                        mftorderEntryObj.set("warehouse", detailRow.getDynamicObject("shwarehouse"));
                        mftorderEntryObj.set("location", detailRow.getDynamicObject("shlocation2"));
                        mftorderEntryObj.set("unit", unit);
                        mftorderEntryObj.set("baseunit", baseunit);
                        mftorderEntryObj.set("outinvtype", detailRow.getDynamicObject("shinvtype"));
                        mftorderEntryObj.set("outinvstatus", detailRow.getDynamicObject("shinvstatus"));
                        mftorderEntryObj.set("outownertype", detailRow.getString("shownertype"));
                        mftorderEntryObj.set("outowner", detailRow.getDynamicObject("showner"));
                        mftorderEntryObj.set("outkeepertype", detailRow.getString("shkeepertype"));
                        mftorderEntryObj.set("outkeeper", detailRow.getDynamicObject("shkeeper"));

                    }
                }
                // Book date initialised once all fields are set.
                CloseDateHelper.initBookDate(targetEntityNumber, targetBillObj);
            }
        }
    }

    /**
     * 查询下推的领退料单中物料--批号与主档中批号
     * 
     * @param targetBillObjs
     * @desc 在批号主档中批量查询满足当前单据所有批号生成的批号+id
     * @param detailMap
     * @param unqCtrl
     * @return key组成：批号+物料id（管控方式为3、4时再加创建组织）
     */
    private Map<String, DynamicObject> getlotMfData(List<DynamicObject> targetBillObjs,
        Map<Long, DynamicObject> detailMap, int unqCtrl) {
        // Collects lot numbers, material masters and organisations from all orders and loads
        // matching lot master records in one query. Exact keys then pick the right record from
        // that combined result.
        Map<String, DynamicObject> lotmfMap = new HashMap<>(16);
        Set<String> lotnumberSet = new HashSet<>(16);
        Set<Long> orgidSet = new HashSet<>(16);
        Set<Long> materialidSet = new HashSet<>(16);
        // Null orders are skipped.
        for (int indexj = 0; indexj < targetBillObjs.size(); indexj++) {
            DynamicObject targetBillObj = targetBillObjs.get(indexj);
            if (targetBillObj != null) {
                DynamicObject orgDym = targetBillObj.getDynamicObject("org");
                Long orgid = (Long)orgDym.getPkValue();
                orgidSet.add(orgid);
                DynamicObjectCollection returnEntry = targetBillObj.getDynamicObjectCollection("billentry");
                for (DynamicObject mftorderEntryObj : returnEntry) {
                    DynamicObject masterid = mftorderEntryObj.getDynamicObject("material").getDynamicObject("masterid");
                    Long materialid = (Long)masterid.getPkValue();
                    materialidSet.add(materialid);
                    // 根据上游缺料分摊明细单获取 批号
                    Long mainbillentryid = mftorderEntryObj.getLong("mainbillentryid");
                    if (detailMap.containsKey(mainbillentryid)) {
                        DynamicObject detailRow = detailMap.get(mainbillentryid);
                        String shlotnumber = detailRow.getString("shlotnumber");
                        // Only entries matched to a detail row add a lot number; materials and
                        // organisations are added for every entry.
                        lotnumberSet.add(shlotnumber);
                    }

                }
            }
        }
        // With no lot numbers the query is skipped, and an empty map is returned.
        if (!lotnumberSet.isEmpty()) {
            QFilter filter = new QFilter("number", "in", lotnumberSet);
            filter.and(new QFilter("material", "in", materialidSet));
            // The organisation filter applies only in modes 3 and 4, matching the key format.
            if (unqCtrl == 3 || unqCtrl == 4) {
                filter.and(new QFilter("createorg", "in", orgidSet));
            }
            // Loads only id, number, material and creating organisation.
            DynamicObject[] load =
                BusinessDataServiceHelper.load("bd_lot", "id ,number, material,createorg", new QFilter[] {filter});
            for (DynamicObject row : load) {
                String number = row.getString("number");
                DynamicObject material = row.getDynamicObject("material");
                DynamicObject createorg = row.getDynamicObject("createorg");
                // Key format: number@@material id, plus @@creating organisation id in modes 3 and
                // 4. For equal keys the last record loaded wins.
                StringBuilder sb = new StringBuilder();
                sb.append(number);
                sb.append("@@");
                sb.append(material.getPkValue());
                if (unqCtrl == 3 || unqCtrl == 4) {
                    sb.append("@@");
                    sb.append(createorg.getPkValue());
                }
                String key = sb.toString();
                logger.debug("key---" + key);
                // Stored by that key for handleTarget to look up.
                lotmfMap.put(key, row);
            }
        }
        logger.debug("key---lotmfMap.size---" + lotmfMap.size());
        return lotmfMap;
    }

    /**
     * 获取对应的本位币
     *
     * @param orgDym 组织DynamicObject
     * @return 本位币DynamicObject
     */
    private DynamicObject getCurrencyData(DynamicObject orgDym) {
        // Returns null for a null organisation or when no currency table is found.
        DynamicObject currency = null;
        if (orgDym != null) {
            Long orgId = (Long)orgDym.getPkValue();
            // A cached organisation is not looked up again within the run.
            if (!orgCurrencyMap.containsKey(orgId)) {
                // The map holds the base currency id under "baseCurrencyID".
                Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(orgId);
                if (map != null) {
                    // Only organisations with a currency table are cached; a null table is looked
                    // up again on the next call.
                    currency = BusinessDataServiceHelper.loadSingle(map.get("baseCurrencyID"), "bd_currency");
                    orgCurrencyMap.put(orgId, currency);
                }
            } else {
                currency = orgCurrencyMap.get(orgId);
            }
        }
        return currency;

    }

    /**
     * 删除提交或审核失败之后的结果
     *
     * @param targetEntityNumber
     * @param successPkIds
     * @param orderName
     * @param status
     *
     * @return 未能执行撤销、删除操作的返回错误信息
     */
    private String delFaildResult(String targetEntityNumber, List<Object> successPkIds, String orderName,
        String status) {
        // Deletes orders that stopped after save or submit. It returns error text for unsubmit or
        // delete failures, or "" when no order is in the given status.
        List<Object> resultPkIds = new ArrayList<>(successPkIds.size());
        List<DynamicObject> targetBillDymList = new ArrayList<>(successPkIds.size());
        // Reloads current statuses, since the ids come from an earlier step.
        QFilter qf = new QFilter("id", "in", successPkIds);
        DynamicObjectCollection query =
            QueryServiceHelper.query(targetEntityNumber, "billstatus,id", new QFilter[] {qf});
        for (DynamicObject load : query) {
            targetBillDymList.add(load);
            // Only orders in the requested status count as needing cleanup.
            if (status.equals(load.getString("billstatus"))) {
                resultPkIds.add(load.get("id"));
            }
        }
        // No order in that status: nothing is deleted, and "" is returned.
        if (resultPkIds.isEmpty()) {// 判断是否有对应状态的单据集合
            return "";
        } else {
            // Ids to delete.
            Set<Object> delPkIds = new HashSet<>(targetBillDymList.size());
            StringBuilder sb = new StringBuilder();
            // Status "B" orders are unsubmitted first, and only those unsubmitted are deleted.
            if ("B".equals(status)) {
                OperateOption unsubmitOp = StockBackFlushUtils.getOperateOption();
                // Unsubmit runs for the orders found in that status.
                OperationResult unSubmitResult = OperationServiceHelper.executeOperate("unsubmit", targetEntityNumber,
                    resultPkIds.toArray(), unsubmitOp);
                // 提交已通过的单据执行撤销操作，并收集撤销成功的单据内码集合
                List<Object> unSubmitPkIds = unSubmitResult.getSuccessPkIds();
                // Fewer unsubmitted than requested adds a failure note.
                if (unSubmitPkIds.size() < resultPkIds.size()) {
                    sb.append(String.format(
                        ResManager.loadKDString("撤销%s失败",
                        "MyTaskBackDiffShare_24", "scmc-mm-mdc"),
                        orderName));
                }
                // 删除撤销成功的
                delPkIds.addAll(unSubmitPkIds);
            } else {
                // For "A", every id passed in is deleted, including ones whose status did not
                // match.
                delPkIds.addAll(successPkIds);
            }

            // Delete runs for the chosen ids.
            OperateOption option = StockBackFlushUtils.getOperateOption();
            OperationResult delResult = OperationServiceHelper.executeOperate("delete", targetEntityNumber,
                delPkIds.toArray(), option);
            // Any delete failure adds a note naming the order type.
            if (!delResult.isSuccess()) {
                sb.append(String.format(
                    ResManager.loadKDString("删除%s失败",
                    "MyTaskBackDiffShare_25", "scmc-mm-mdc"),
                    orderName));
            }
            // The notes are appended to the submit or audit error written on the detail rows.
            return sb.toString();

        }
    }

    /**
     * 设置缓存-进度
     * 
     * @param pageCache
     * @param picksize
     * @param numInt
     */

    private void setPageCache(PageCache pageCache, int picksize, int numInt) {
        // Integer percentage. Example: 3 of 8 gives 300 / 8 = 37. A numInt of 0 throws
        // ArithmeticException.
        pageCache.put("opProgressPro", String.valueOf((picksize) * 100 / numInt));
    }

    /**
     * 设置缓存-次数
     * 
     * @param pageCache
     * @param numInt
     */
    private void setPageCacheNum(PageCache pageCache, int numInt) {
        // Records the total count for the page to read.
        pageCache.put("backflushnum", Integer.toString(numInt));
    }

}
