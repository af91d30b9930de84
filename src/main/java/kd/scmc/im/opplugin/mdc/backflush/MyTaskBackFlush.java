/*
 * Runs on a background thread and does one of two jobs for the selected backflush rows: it
 * generates issue or return bills, or it undoes bills generated earlier. Progress and results go
 * through the calling page's cache. run copies the request context, dispatches on the operate key,
 * then writes the result log and a progress of 100; if an exception is thrown, its text is stored
 * under bfexception instead. backFlush groups rows, pushes each group's component list rows
 * through a conversion rule, adjusts quantities and source fields, then saves, submits and audits
 * the targets. unBackFlush finds the bills made for each selected row, then unaudits and deletes
 * them. The protected methods supply entity keys, rule ids and log formatting, and OMTaskBackFlush
 * overrides them.
 */
package kd.scmc.im.opplugin.mdc.backflush;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

/**
 * 生产倒冲平台 异步执行任务类：倒冲生成领料单 / 取消倒冲
 */
public class MyTaskBackFlush implements Runnable {
    /**
     * Context of the requesting thread, copied onto the worker thread in run before any service
     * call.
     */
    private RequestContext rc;
    private String pageId;
    /**
     * Rows chosen on the page. Each carries sourcebillentryid, stockid, stockentryid, nowbfqty and
     * the other fields read below, and each also serves as a key of the result map.
     */
    private List<DynamicObject> selectRows;
    private String operateKey;

    public MyTaskBackFlush(RequestContext rc, String pageId, List<DynamicObject> selectRows, String operateKey) {
        this.rc = rc;
        this.pageId = pageId;
        this.selectRows = selectRows;
        this.operateKey = operateKey;
    }

    @Override
    public void run() {
        // Must come first, because every query and operation below runs on this thread.
        RequestContext.copyAndSet(this.rc);
        PageCache pageCache = new PageCache(this.pageId);
        try {
            // The linked map keeps the result log in the order in which rows were first added.
            Map<DynamicObject, String> res = new LinkedHashMap<>(selectRows.size());
            if ("backflush".equals(operateKey)) {
                backFlush(pageCache, res);
            } else if ("unbackflush".equals(operateKey)) {
                unBackFlush(pageCache, res);
            }
            // Reached only when nothing throws; an unknown operate key yields a log built from an
            // empty map.
            pageCache.put("backflushlog", delResLog(res, operateKey));
            pageCache.put("opProgressPro", "100");
        } catch (Exception e) {
            // On failure progress is not set to 100, and only the exception text is left for the
            // page.
            pageCache.put("bfexception", e.toString());
        }
    }

    protected String stockName() {
        return "pom_mftstock";
    }

    protected String[] targetNames() {
        return new String[] {"im_mdc_mftproorder", "im_mdc_mftreturnorder"};
    }

    /** 倒冲数量为负时生成退料单 */
    protected String targetName(BigDecimal qty) {
        // The sign picks the target: -5 yields the return bill, 5 the issue bill. Zero quantities
        // are filtered out before this is called during grouping.
        return qty.signum() < 0 ? "im_mdc_mftreturnorder" : "im_mdc_mftproorder";
    }

    protected String ruleId(String targetName) {
        // Any target name other than the return bill gets the issue bill rule id.
        return "im_mdc_mftreturnorder".equals(targetName) ? "1213615382192310272" : "1219565474166452224";
    }

    protected String srcEntity(String sourcebillentry) {
        return StockBackFlushUtils.getEntity(sourcebillentry);
    }

    protected String delResLog(Map<DynamicObject, String> res, String opKey) {
        return StockBackFlushUtils.delResLog(res, opKey);
    }

    /**
     * The page sets opProgressStop to 1 to stop the task. The flag is checked between groups or
     * rows, never inside one.
     */
    private boolean isStop(PageCache pageCache) {
        return "1".equals(pageCache.get("opProgressStop"));
    }

    /**
     * 按来源单据分录+组件清单分组，下推领料单，按匹配规则及即时库存处理后保存、提交、审核
     */
    private void backFlush(PageCache pageCache, Map<DynamicObject, String> res) {
        // Cached setting passed unchanged to the matching-rule and stock-quantity steps.
        String bfinvqty = pageCache.get("pagecachebfinvqty");
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>(16);
        for (DynamicObject row : selectRows) {
            // Closed rows and rows with nothing to flush get a no-data message and join no group.
            if (row.getBoolean("bfclose") || row.getBigDecimal("nowbfqty").signum() == 0) {
                res.put(row, ResManager.loadKDString("没有需要倒冲的数据。", "MyTaskBackFlush_0", "scmc-mm-mdc"));
                continue;
            }
            // Grouping key is source entry, component list and target. For example, a row with key
            // 101,7,issue and a row with key 101,7,return fall into separate groups, because
            // positive and negative quantities need different target bills.
            String key = row.getLong("sourcebillentryid") + "," + row.getLong("stockid") + ","
                + targetName(row.getBigDecimal("nowbfqty"));
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        int index = 0;
        for (List<DynamicObject> rows : groups.values()) {
            // On stop the remaining groups are skipped, and their rows end with an empty message
            // from the loop below.
            if (isStop(pageCache)) {
                break;
            }
            backFlushGroup(rows, bfinvqty, res);
            index += rows.size();
            // Progress is rows processed over all selected rows, in integer percent, capped at 99
            // so that only run reports 100. For example, 30 of 40 rows gives 75.
            pageCache.put("opProgressPro", String.valueOf(Math.min(99, index * 100 / selectRows.size())));
        }
        // Every selected row ends up in the result map, even when no group step wrote a message
        // for it.
        for (DynamicObject row : selectRows) {
            res.putIfAbsent(row, "");
        }
    }

    private void backFlushGroup(List<DynamicObject> rows, String bfinvqty, Map<DynamicObject, String> res) {
        // The target name is part of the grouping key, so every row in the group yields the same
        // target and the first row decides it.
        String targetName = targetName(rows.get(0).getBigDecimal("nowbfqty"));
        // Rows are indexed by component list entry id, and the pushed target entries look them up
        // by their mainbillentryid.
        Map<Object, List<DynamicObject>> stockBFMap = new HashMap<>(rows.size());
        List<ListSelectedRow> pushRows = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ListSelectedRow srcRow = new ListSelectedRow(row.getLong("stockid"));
            srcRow.setEntryEntityKey("stockentry");
            srcRow.setEntryPrimaryKeyValue(row.getLong("stockentryid"));
            pushRows.add(srcRow);
            stockBFMap.computeIfAbsent(row.getLong("stockentryid"), k -> new ArrayList<>()).add(row);
        }
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(stockName());
        pushArgs.setTargetEntityNumber(targetName);
        pushArgs.setHasRight(false);
        pushArgs.setRuleId(ruleId(targetName));
        pushArgs.setBuildConvReport(true);
        pushArgs.setSelectedRows(pushRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        // On a failed push, every row of the group gets the same joined error and nothing is
        // saved.
        if (!pushResult.isSuccess()) {
            StringBuilder msg = new StringBuilder(String.valueOf(pushResult.getMessage()));
            for (SourceBillReport report : pushResult.getBillReports()) {
                msg.append(report.getFailMessage());
            }
            String err = String.format(ResManager.loadKDString("下推领料单失败:%s", "MyTaskBackFlush_1", "scmc-mm-mdc"), msg);
            for (DynamicObject row : rows) {
                res.put(row, err);
            }
            return;
        }
        List<DynamicObject> targets = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
            EntityMetadataCache.getDataEntityType(targetName));
        // Source fields and quantities are set before the matching-rule and stock steps run on the
        // targets. The empty check after them ends the group when no target remains.
        handleTarget(targets, stockBFMap);
        StockBackFlushUtils.handleMatchingRule(targets, bfinvqty, stockBFMap, res);
        StockBackFlushUtils.handleInvQty(targets, bfinvqty, stockBFMap, res);
        if (targets.isEmpty()) {
            return;
        }
        // remainreturnbaseqty is the base quantity times the group's sign: base 5 gives 5 on an
        // issue bill and -5 in a negative group.
        int sign = rows.get(0).getBigDecimal("nowbfqty").signum();
        for (DynamicObject target : targets) {
            for (DynamicObject entry : target.getDynamicObjectCollection("billentry")) {
                entry.set("remainreturnbaseqty", entry.getBigDecimal("baseqty").multiply(BigDecimal.valueOf(sign)));
            }
        }
        OperateOption option = StockBackFlushUtils.getOperateOption();
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", targetName,
            targets.toArray(new DynamicObject[0]), option);
        // Each stage works on whatever targets remain after the previous one, and the empty checks
        // stop the chain once none are left.
        StockBackFlushUtils.setErrlog(saveResult, targets, stockBFMap, res, "save");
        if (targets.isEmpty()) {
            return;
        }
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", targetName,
            getPkIds(targets), option);
        StockBackFlushUtils.setErrlog(submitResult, targets, stockBFMap, res, "submit");
        StockBackFlushUtils.deleteRes(saveResult, submitResult, targetName);
        if (targets.isEmpty()) {
            return;
        }
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", targetName,
            getPkIds(targets), option);
        StockBackFlushUtils.setErrlog(auditResult, targets, stockBFMap, res, "audit");
        StockBackFlushUtils.deleteRes(submitResult, auditResult, targetName);
        // Rows behind every target still in the list get success, unless an earlier step has
        // already given them a message.
        for (DynamicObject target : targets) {
            for (DynamicObject entry : target.getDynamicObjectCollection("billentry")) {
                for (DynamicObject row : stockBFMap.get(entry.get("mainbillentryid"))) {
                    res.putIfAbsent(row, "success");
                }
            }
        }
    }

    private Object[] getPkIds(List<DynamicObject> targets) {
        Object[] ids = new Object[targets.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = targets.get(i).getPkValue();
        }
        return ids;
    }

    /**
     * 领料单分录：本次倒冲数量（基本单位）换算为数量，来源单据改为倒冲来源单据
     */
    private void handleTarget(List<DynamicObject> targets, Map<Object, List<DynamicObject>> stockBFMap) {
        // Each target entry takes its data from the first selected row with the same component
        // list entry; entries with no such row are left as pushed.
        for (DynamicObject target : targets) {
            for (DynamicObject entry : target.getDynamicObjectCollection("billentry")) {
                List<DynamicObject> rows = stockBFMap.get(entry.get("mainbillentryid"));
                if (rows == null) {
                    continue;
                }
                DynamicObject row = rows.get(0);
                // The absolute value is used because the sign has already chosen the return bill,
                // so the entry itself holds a positive amount.
                BigDecimal baseqty = row.getBigDecimal("nowbfqty").abs();
                Long masterid = (Long)entry.getDynamicObject("material").getDynamicObject("masterid").getPkValue();
                entry.set("baseqty", baseqty);
                // Both quantities are derived from the base quantity using the material's master
                // record. With no second unit, qtyunit2nd becomes 0.
                entry.set("qty", convert(baseqty, entry.getDynamicObject("baseunit"), entry.getDynamicObject("unit"), masterid));
                entry.set("qtyunit2nd", convert(baseqty, entry.getDynamicObject("baseunit"), entry.getDynamicObject("unit2nd"), masterid));
                entry.set("srcbillentity", srcEntity(row.getString("sourcebillentry")));
                entry.set("srcbillid", row.getLong("sourcebillid"));
                entry.set("srcbillentryid", row.getLong("sourcebillentryid"));
                entry.set("srcbillnumber", row.getString("sourcebillno"));
                // The bill's biztime is overwritten for each matched entry, so the last matched
                // entry's row wins.
                target.set("biztime", row.get("biztime"));
            }
        }
        StockBackFlushUtils.initBookDate(targets);
    }

    /**
     * With no unit the result is 0. When the unit equals the base unit, the base quantity is
     * returned without calling the converter.
     */
    private BigDecimal convert(BigDecimal baseqty, DynamicObject baseunit, DynamicObject unit, Long masterid) {
        if (unit == null) {
            return BigDecimal.ZERO;
        }
        if (unit.getPkValue().equals(baseunit.getPkValue())) {
            return baseqty;
        }
        return UnitConvertHelper.calculateNewQty(baseqty, (Long)unit.getPkValue(), (Long)baseunit.getPkValue(), masterid,
            new StringBuilder());
    }

    /**
     * 取消倒冲：反审核并删除选中行生成的领退料单，单据上未选中的组件行一并取消
     */
    private void unBackFlush(PageCache pageCache, Map<DynamicObject, String> res) {
        int index = 0;
        for (DynamicObject row : selectRows) {
            // After a stop, every remaining row still gets a stop message, unlike backFlush, where
            // skipped rows get an empty one.
            if (isStop(pageCache)) {
                res.put(row, ResManager.loadKDString("手工终止任务。", "MyTaskBackFlush_2", "scmc-mm-mdc"));
                continue;
            }
            StringBuilder msg = new StringBuilder();
            Set<Object> stockEntryIds = new HashSet<>(8);
            // Every target type is searched, since a row may have led to an issue bill or a return
            // bill.
            for (String targetName : targetNames()) {
                // A bill is found by the pair of source entry id and component list entry id that
                // handleTarget and the push put on its entries.
                QFilter filter = new QFilter("billentry.srcbillentryid", "=", row.getLong("sourcebillentryid"));
                filter.and(new QFilter("billentry.mainbillentryid", "=", row.getLong("stockentryid")));
                List<Object> ids = new ArrayList<>(4);
                for (DynamicObject bill : QueryServiceHelper.query(targetName, "id,billstatus", filter.toArray())) {
                    // The query returns one row per matching entry, so ids are deduplicated.
                    if (!ids.contains(bill.get("id"))) {
                        ids.add(bill.get("id"));
                    }
                }
                if (!ids.isEmpty()) {
                    // All component list entries on the found bills are collected, including
                    // unselected ones, because deleting a bill removes them too.
                    for (DynamicObject entry : QueryServiceHelper.query(targetName, "billentry.mainbillentryid",
                        new QFilter("id", "in", ids).toArray())) {
                        stockEntryIds.add(entry.get("billentry.mainbillentryid"));
                    }
                    // An empty string means both unaudit and delete succeeded for that target
                    // type.
                    msg.append(unAuditAndDelete(targetName, ids.toArray()));
                }
            }
            res.put(row, msg.toString());
            putOtherRows(row, stockEntryIds, msg.toString(), res);
            // index is incremented before multiplying, so row 1 of 4 gives 25; the value is capped
            // at 99 as in backFlush.
            pageCache.put("opProgressPro", String.valueOf(Math.min(99, ++index * 100 / selectRows.size())));
        }
    }

    /**
     * 取消的单据上未选中的组件行（来源单据分录、组件清单与选中行相同）也记入日志
     */
    private void putOtherRows(DynamicObject row, Set<Object> stockEntryIds, String msg, Map<DynamicObject, String> res) {
        // For each unselected component list entry on the removed bills, a copy of the selected
        // row is made with that entry's ids and material fields, so the log shows it with the same
        // message. Each copy is a new object and therefore a new map key.
        QFilter filter = new QFilter("stockentry.id", "in", stockEntryIds);
        for (DynamicObject stockEntry : QueryServiceHelper.query(stockName(),
            "stockentry.id,stockentry.materialid,stockentry.materielmasterid", filter.toArray())) {
            if (!isSelected(row.getLong("sourcebillentryid"), stockEntry.getLong("stockentry.id"))) {
                DynamicObject other = (DynamicObject)OrmUtils.clone(row, false, true);
                other.set("stockentryid", stockEntry.get("stockentry.id"));
                other.set("materialid", stockEntry.get("stockentry.materialid"));
                other.set("materielmasterid", stockEntry.get("stockentry.materielmasterid"));
                res.put(other, msg);
            }
        }
    }

    /**
     * Linear scan of all selected rows on each call.
     */
    private boolean isSelected(long sourceBillEntryId, long stockEntryId) {
        for (DynamicObject row : selectRows) {
            if (row.getLong("sourcebillentryid") == sourceBillEntryId && row.getLong("stockentryid") == stockEntryId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delete runs only if unaudit succeeds. On failure, the result message and every error or
     * validation message are joined with no separator.
     */
    private String unAuditAndDelete(String targetName, Object[] ids) {
        OperateOption option = StockBackFlushUtils.getOperateOption();
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", targetName, ids, option);
        if (result.isSuccess()) {
            result = OperationServiceHelper.executeOperate("delete", targetName, ids, option);
        }
        if (result.isSuccess()) {
            return "";
        }
        StringBuilder msg = new StringBuilder(String.valueOf(result.getMessage()));
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            msg.append(info.getMessage());
        }
        return msg.toString();
    }
}
