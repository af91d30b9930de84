/*
 * Runs automatic backflush for a batch of source bills and then recomputes their backflush status.
 * For each bill entry it loads the component list linked to the entry's order entry and uses
 * qualityJudge to pick the component lines and quantities to backflush. It pushes those lines to a
 * target bill through a conversion rule, then saves, submits and audits the target bill; if submit
 * or audit fails, it unaudits, unsubmits and deletes the target bills again. Data moves through
 * plain maps with fixed keys such as billentry, orderentryid, stockname, targetname, botpid and
 * operationkey. After the whole batch, each source entry's status is derived from the quantity
 * already backflushed against the quantity that may be backflushed, then saved.
 */
package kd.scmc.im.common.mdc.utils;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 自动倒冲帮助类
 */
public class AutoBackFlushUtils {

    /**
     * Same string as the literal "billentity" used elsewhere in this class, so both read the same
     * map entry.
     */
    private static final String KEY_BILLENTITY = "billentity";
    /**
     * Shared by all static methods and used for caught business errors and failed rollback steps.
     */
    private static Log logger = LogFactory.getLog(AutoBackFlushUtils.class);

    /**
     * Only static helpers, so no instances are created.
     */
    private AutoBackFlushUtils() {
    }

    /**
     * 批量倒冲，isOpenTX 参数未使用
     *
     * @return Map ＜Long, String＞ 单据id，倒冲错误结果
     */
    public static Map<Long, String> backFlushbatchTX(List<Map<String, Object>> bfParam, boolean isOpenTX) {
        // The flag is ignored and the call goes straight to backFlushbatch, so this method opens
        // no transaction of its own.
        return backFlushbatch(bfParam);
    }

    /**
     * 批量倒冲，无事务管理
     *
     * @return Map ＜Long, String＞ billid，倒冲错误结果
     */
    public static Map<Long, String> backFlushbatch(List<Map<String, Object>> bfParam) {
        // Keyed by the bill "id" value of each parameter map. An empty string means autoBackFlush
        // produced no message lines for that bill.
        Map<Long, String> bfRes = new HashMap<>(16);
        for (Map<String, Object> objInfo : bfParam) {
            String backFlushRes;
            try {
                // Only KDBizException is caught, so one bill's business error becomes its message
                // and the loop continues. Any other exception escapes and also skips the status
                // update after the loop.
                backFlushRes = autoBackFlush(objInfo);
            } catch (KDBizException e1) {
                logger.error(e1);
                backFlushRes = e1.getMessage();
            }

            // "id" must hold a Long for this cast. If the same id occurs twice in bfParam the
            // messages are joined with no separator, e.g. "" followed by "X:msg" gives "X:msg".
            String oldRes = bfRes.get((Long) objInfo.get("id"));
            if (oldRes != null) {
                bfRes.put((Long) objInfo.get("id"), oldRes + backFlushRes);
            } else {
                bfRes.put((Long) objInfo.get("id"), backFlushRes);
            }
        }
        // 批量更新分录的倒冲状态字段
        batchUpdateBFStatus(bfParam);
        // The values are per-bill message strings, not success flags, and callers must read an
        // empty string as "nothing to report".
        return bfRes;
    }

    /**
     * 根据分录ID更新倒冲状态
     */
    private static void batchUpdateBFStatus(List<Map<String, Object>> bfParam) {

        // Gathers the entry ids (the keys of each bill's billentry map) of every bill in the batch
        // into one list for a single query.
        List<Object> entryIdList = new ArrayList<>(10);
        // Each bill overwrites this, so the last bill's entity name is used for all ids and a
        // batch is expected to hold one entity. An empty batch leaves "" and the callee returns at
        // once.
        String entityName = "";
        for (Map<String, Object> objInfo : bfParam) {
            entityName = (String) objInfo.get("billentity");
            // billentry maps an entry id to that entry's parameters (seq, orderid, orderentryid,
            // baseqty).
            Map<Object, Map<String, Object>> objEntryInfo = (Map<Object, Map<String, Object>>) objInfo.get("billentry");
            for (Map.Entry<Object, Map<String, Object>> entry : objEntryInfo.entrySet()) {
                entryIdList.add(entry.getKey());
            }
        }
        // Runs once for the whole batch, after every bill has been backflushed, so it sees every
        // target bill created in this run.
        updateBFStatusByEntryId(entryIdList, entityName);
    }

    /**
     * 根据分录ID更新倒冲状态
     *
     * @param entryIdList 分录ID
     * @param entityName  单据名称
     */
    public static void updateBFStatusByEntryId(List<Object> entryIdList, String entityName) {

        // Any other entity returns here, so past this point only the manufacturing inbound select
        // list, source code "A" and the billentry field names are used.
        if (!entityName.equals("im_mdc_mftmanuinbill")) {
            return;
        }

        // Defaults for the query; the branch below replaces the select list with the one
        // StockBackFlushUtils defines for the entity.
        String selectString = "id,billno";
        String sourcebill = "A";
        String baseqtyName = "billentry.baseqty";
        String entryIdName = "billentry.id";
        if (entityName.equals("im_mdc_mftmanuinbill")) {
            // The fields must include what getBFBillInfo and getCanBFQty read from each row,
            // including baseqtyName and entryIdName.
            selectString = StockBackFlushUtils.getMftInBillSelects();
        } else if (entityName.equals("pom_mftorderreport")) {
            selectString = StockBackFlushUtils.getMftOrderReportSelects();
            entryIdName = "sumentry.id";
            sourcebill = "B";
            baseqtyName = "sumentry.completbsqty";
        }
        // One query for every entry id collected from the batch.
        QFilter q = new QFilter(entryIdName, "in", entryIdList);
        // Returns the row data that getBFQty turns into component-line keys and quantities.
        DynamicObjectCollection bills = QueryServiceHelper.query(entityName, selectString, new QFilter[]{q});

        // 1、已全部倒冲 ：累计可倒冲基本单位数量=0或者实际发料基本单位数量≥累计可倒冲基本单位数量
        // 2、部分倒冲 ：0<实际发料基本单位数量<累计可倒冲基本单位数量
        // 3、未倒冲 ：实际发料基本单位数量=0
        Map<Object, Set<String>> billInfo = new HashMap<>(16);
        // Keyed by the composite string "sourcebill,entryId,stockEntryId" built in getBFQty,
        // holding the quantity that may be backflushed (never below zero).
        Map<String, BigDecimal> bfQty = new HashMap<>(16);
        // Same composite key, holding the component list entry so its quantity type and issued
        // quantity can be read later.
        Map<String, DynamicObject> bfStockEntry = new HashMap<>(16);
        // Every composite key seen, passed on to fetch the quantities already backflushed.
        List<String> existEntryIds = new ArrayList<>(10);

        // Fills all four maps in one pass; billInfo groups composite keys under their source entry
        // id.
        getBFQty(billInfo, bfQty, bfStockEntry, existEntryIds, bills, sourcebill, baseqtyName, entryIdName);

        // For each key, element 0 of the returned list is read below as the quantity already
        // backflushed. A key missing from the result gets no component status at all.
        Map<String, List<Object>> unExistRes = StockBackFlushUtils.getUnExistBFInfo(existEntryIds);
        // Component status per composite key, filled with "A", "B" or "C" by updateStockBFStatus.
        Map<String, String> bfStatus = new HashMap<>(16);
        // 组装子集的状态
        updateStockBFStatus(unExistRes, bfQty, bfStockEntry, bfStatus);
        // Status per source entry id, derived from its component statuses.
        Map<Object, String> sourceBFStatus = new HashMap<>(16);
        updateSourceBFStatus(sourceBFStatus, billInfo, bfStatus);
        // 更新来源单据的倒冲状态
        updateSourceBFStatusById(sourceBFStatus, entityName, entryIdName);
    }

    /**
     * Loads every bill that has at least one entry in the map and sets backflushstatus only on
     * entries whose primary key is a map key; the others keep their value. All loaded bills are
     * saved with SaveServiceHelper.update.
     */
    public static void updateSourceBFStatusById(Map<Object, String> sourceBFStatus, String entityName,
                                                String entryIdName) {
        // The map keys are the values read from entryIdName in getBFQty, so they must equal the
        // entries' primary key values for the lookup below to match.
        Set<Object> keySet = sourceBFStatus.keySet();
        DynamicObject[] loads = BusinessDataServiceHelper.load(entityName,
                "billentry,billentry.backflushstatus", new QFilter[]{new QFilter(entryIdName, "in", keySet)});
        for (DynamicObject load : loads) {
            DynamicObjectCollection billentrys = load.getDynamicObjectCollection("billentry");
            for (DynamicObject billentry : billentrys) {
                // A null lookup means this entry was not part of the batch, and it is left
                // unchanged.
                String bfstatus = sourceBFStatus.get(billentry.getPkValue());
                if (bfstatus != null) {
                    billentry.set("backflushstatus", bfstatus);
                }
            }
        }
        // Saved as a batch after every entry is set, so one call writes all the statuses.
        SaveServiceHelper.update(loads);
    }

    /**
     * Reduces each source entry's component statuses to one value: all "A" gives "D", all "C"
     * gives "C", anything else gives "B". For example {A,A} gives D, {C,C} gives C, {A,C} or {B}
     * gives B. A component key with no status counts as neither and leads to "B".
     */
    public static void updateSourceBFStatus(Map<Object, String> sourceBFStatus, Map<Object, Set<String>> billInfo,
                                            Map<String, String> bfStatus) {
        for (Map.Entry<Object, Set<String>> bill : billInfo.entrySet()) {
            Object key = bill.getKey();
            Set<String> values = bill.getValue();

            // Fallback for mixed or partial component states; an empty set would match aCount 0
            // and become "D".
            String sourceStatus = "B";
            int aCount = 0;
            int cCount = 0;

            for (String value : values) {
                String bfstatus = bfStatus.get(value);
                if ("A".equals(bfstatus)) {
                    aCount++;
                } else if ("C".equals(bfstatus)) {
                    cCount++;
                }
            }

            // 2、部分倒冲 ：0<实际发料基本单位数量<累计可倒冲基本单位数量,所有子单据B,则source为B；或者子单据B A
            // 各一半，也是B
            if (values.size() == aCount) {
                // 未倒冲 ：实际发料基本单位数量=0
                sourceStatus = "D";
            } else if (values.size() == cCount) {// 已全部倒冲 ：实际发料基本单位数量≥累计可倒冲基本单位数量
                sourceStatus = "C";
            }

            sourceBFStatus.put(key, sourceStatus);
        }
    }

    /**
     * 组装stockentry部分状态
     */
    private static void updateStockBFStatus(Map<String, List<Object>> unExistRes, Map<String, BigDecimal> bfQty,
                                            Map<String, DynamicObject> bfStockEntry, Map<String, String> bfStatus) {
        // Walks only the keys getUnExistBFInfo returned, and expects each to have been registered
        // in bfStockEntry and bfQty by getBFQty.
        for (Map.Entry<String, List<Object>> resInfo : unExistRes.entrySet()) {
            String key = resInfo.getKey();
            List<Object> list = resInfo.getValue();
            // 已倒冲数量
            BigDecimal actissuebfqty = (BigDecimal) list.get(0);
            // Looked up from the same key so the issued quantity can be replaced below when the
            // line uses exception issuing.
            DynamicObject stockEntry = bfStockEntry.get(key);
            // “料品的发料类型”是“例外发料”，使用实际发料数量字段
            if ("B".equals(stockEntry.getString("qtytype"))) {
                // For quantity type "B" the component's actual issued quantity replaces the
                // recorded backflushed quantity.
                actissuebfqty = stockEntry.getBigDecimal("actissueqty");
            }
            // 可倒冲数量
            BigDecimal canbfqty = bfQty.get(key);
            // Checked first, so a line with nothing to backflush counts as fully done ("C") even
            // when nothing was issued. With canbfqty 10: issued 0 gives "A", 4 gives "B", 10 or 12
            // gives "C".
            if (canbfqty.compareTo(BigDecimal.ZERO) == 0) {
                bfStatus.put(key, "C");
            } else if (actissuebfqty.compareTo(BigDecimal.ZERO) == 0) {
                // Nothing issued yet against a positive allowance.
                bfStatus.put(key, "A");
            } else if (actissuebfqty.compareTo(canbfqty) < 0) {
                // 部分倒冲
                bfStatus.put(key, "B");
            } else if (actissuebfqty.compareTo(canbfqty) >= 0) {
                // Issued quantity meets or exceeds the allowance. Because getBFQty clamps canbfqty
                // to zero or more, every case before this point is covered.
                bfStatus.put(key, "C");
            }


        }
    }

    /**
     * 根据入库相关单据上的信息，数量等组装数据
     */
    private static void getBFQty(Map<Object, Set<String>> billInfo, Map<String, BigDecimal> bfQty,
                                 Map<String, DynamicObject> bfStockEntry, List<String> existEntryIds, DynamicObjectCollection bills,
                                 String sourcebill, String baseqtyName, String entryIdName) {
        // Each returned row holds, in order, the queried bill row, the component list entry and
        // the component list object.
        List<List<Object>> bfBillInfo = StockBackFlushUtils.getBFBillInfo(bills, sourcebill, null);
        for (List<Object> grid : bfBillInfo) {
            // The bill row, read below for the quantity and the entry id.
            DynamicObject bill = (DynamicObject) grid.get(0);
            DynamicObject stockEntry = (DynamicObject) grid.get(1);
            DynamicObject stockDym = (DynamicObject) grid.get(2);
            // 可倒冲数量
            BigDecimal canbfqty = StockBackFlushUtils.getCanBFQty(stockEntry, stockDym, bill, baseqtyName);
            // A negative allowance is treated as zero, which updateStockBFStatus reports as fully
            // backflushed ("C").
            if (canbfqty.compareTo(BigDecimal.ZERO) <= 0) {
                canbfqty = BigDecimal.ZERO;
            }

            // The source entry id, used both as the group key and inside the composite key.
            Object entryId = bill.get(entryIdName);

            // 1单据分录对应的倒冲标识集合
            Set<String> set = billInfo.get(entryId);
            // Created on the first component line of a source entry and reused for later lines of
            // the same entry.
            if (set == null) {
                set = new HashSet<>(10);
            }

            Object stockentryid = stockEntry.getPkValue();
            // Composite key such as "A,1001,2002"; dealStock builds the same format, so both sides
            // look up the same backflush records.
            String idStr = sourcebill + "," + entryId.toString() + "," + stockentryid.toString();
            set.add(idStr);
            // Also kept in a list for the single getUnExistBFInfo call; a repeated key would
            // appear twice here but once in the set.
            existEntryIds.add(idStr);

            // 2可倒冲数量
            bfQty.put(idStr, canbfqty);
            // Put back every time so a newly created set is stored.
            billInfo.put(entryId, set);
            // 3stockentry
            bfStockEntry.put(idStr, stockEntry);

        }
    }

    /**
     * 批量加载组件清单
     *
     * @param bfParam 参数
     * @return 订单分录ID对应的组件清单
     */
    public static Map<Object, DynamicObject> batchLoadStock(List<Map<String, Object>> bfParam) {
        // A set, so order entries shared by several bill entries are queried once.
        Set<Object> orderEntryIdList = new HashSet<>(10);
        String stockName = "pom_mftstock";
        // stockName ends as the last bill's "stockname"; the default survives only an empty batch,
        // and a bill without the key sets it to null.
        for (Map<String, Object> objInfo : bfParam) {
            stockName = (String) objInfo.get("stockname");
            Map<Object, Map<String, Object>> objEntryInfo = (Map<Object, Map<String, Object>>) objInfo.get("billentry");
            for (Map.Entry<Object, Map<String, Object>> entry : objEntryInfo.entrySet()) {
                Map<String, Object> value = entry.getValue();
                // Only orderentryid is read from each entry's parameters.
                orderEntryIdList.add(value.get("orderentryid"));

            }
        }

        // Result is keyed by order entry primary key, one component list per order entry.
        return batchLoadStockByOrderEntryId(orderEntryIdList, stockName);
    }

    /**
     * Loads component lists with the fields qualityJudge needs and indexes them by their order
     * entry's primary key; a later list for the same order entry replaces an earlier one.
     */
    private static Map<Object, DynamicObject> batchLoadStockByOrderEntryId(Set<Object> orderEntryIdList, String stockName) {
        // Filled only for component lists with an order entry set.
        Map<Object, DynamicObject> stockMap = new HashMap<>(16);
        // 根据订单分录ID反查组件清单
        QFilter qfilter = new QFilter("orderentryid", "in", orderEntryIdList);
        // 查询组件清单
        DynamicObject[] mftStock = BusinessDataServiceHelper.load(stockName,
                "transactiontypeid,transactiontypeid.isbackflush,transactiontypeid.backflushmore," + "orderentryid,baseqty,stockentry," + "stockentry.cansendqty,stockentry.backflushtime," + "stockentry.materialid,stockentry.materialunitid,stockentry.feedingqty,stockentry.qtytype,"
                        + "stockentry.overissuecontrl," + "stockentry.demandqty,stockentry.fixscrap,stockentry.qtynumerator," + "stockentry.qtydenominator,stockentry.lackraitioqty,stockentry.rejectedqty,"
                        + "stockentry.actissueqty,stockentry.issuemode,stockentry.isbackflush,stockentry.iskeypart,stockentry.isbulkmaterial,stockentry.qtytype",
                new QFilter[]{qfilter});
        // Each loaded component list is checked for its order entry reference.
        for (DynamicObject stock : mftStock) {
            DynamicObject orderEntry = stock.getDynamicObject("orderentryid");
            // Lists without an order entry cannot be keyed and are skipped.
            if (orderEntry != null) {
                stockMap.put(orderEntry.getPkValue(), stock);
            }
        }

        // Order entries with no component list have no key in the map.
        return stockMap;
    }

    /**
     * 针对一个单据的自动倒冲
     *
     * @param objInfo 请求参数
     * @return 倒冲结果描述
     */
    private static String autoBackFlush(Map<String, Object> objInfo) {
        // Receives one message per failed entry from dealInfo and then the summary lines from
        // dealbackFlushErrList.
        List<String> backFlushErrList = new ArrayList<>();
        // The three seq lists must exist before dealInfo and dealbackFlushErrList run, because
        // both call get(...) on these names with no null check.
        HashMap<String, List<Integer>> backFlushParam = new HashMap<>();
        backFlushParam.put("backFlushErrList", new ArrayList<>());
        backFlushParam.put("backFlushSuccessList", new ArrayList<>());
        backFlushParam.put("successedList", new ArrayList<>());

        // 1构建单个分录的参数
        Map<Object, Map<String, Object>> objEntryInfo = (Map<Object, Map<String, Object>>) objInfo.get("billentry");
        // Each entry starts as "audit", which dealInfo records nowhere, so entries of orders other
        // than pom_mftorder add no message.
        for (Map.Entry<Object, Map<String, Object>> entry : objEntryInfo.entrySet()) {
            // 标记倒冲是否成功
            String isSuccessToStock = "audit";

            // 单条分录的基础参数
            Map<String, Object> entryBFInfo = getEntryBFInfo(objInfo, entry.getKey());

            // 订单为 pom_mftorder 时
            if ("pom_mftorder".equals(objInfo.get("ordername"))) {
                // 执行倒冲
                isSuccessToStock = autoBackFlushStock(entryBFInfo);
            }

            // 汇总倒冲结果
            dealInfo(isSuccessToStock, backFlushErrList, null, (String) entryBFInfo.get("operationkey"),
                    (Integer) entryBFInfo.get("seq"), backFlushParam);
        }

        // Summary lines are added after the per-entry error lines, so the error lines come first
        // in the result.
        dealbackFlushErrList(backFlushParam, backFlushErrList);
        // No error line and no summary line at all means nothing to report for this bill.
        if (backFlushErrList.isEmpty()) {
            return "";
        } else {
            // Prefixed with the bill number and joined with no separator, e.g. "BN:第[2]行分录 …第[1,
            // 3]行分录倒冲成功。".
            return objInfo.get("billno") + ":" + getListString(backFlushErrList);
        }
    }

    /**
     * 错误提示组装
     */
    private static String getListString(List<String> backFlushErrList) {
        // Messages are appended back to back; each localized line already ends with its own
        // punctuation.
        StringBuilder sb = new StringBuilder();
        for (String errMsg : backFlushErrList) {
            sb.append(errMsg);
        }
        return sb.toString();
    }

    /**
     * 处理返回结果，分录明细
     *
     * @param backFlushParam   各类结果的分录行号
     * @param backFlushErrList 输出的提示信息
     */
    public static void dealbackFlushErrList(Map<String, List<Integer>> backFlushParam, List<String> backFlushErrList) {
        // 1生成倒冲成功行
        if (!backFlushParam.get("backFlushSuccessList").isEmpty()) {
            // The seq list's toString is used as the row text, so seqs 1 and 3 give "[1, 3]" in
            // the message.
            backFlushErrList.add(String.format(ResManager
                            .loadKDString("第%s行分录倒冲成功。", "AutoBackFlushUtils_19", "scmc-mm-mdc"),
                    backFlushParam.get("backFlushSuccessList").toString()));
        }

        // 2生成倒冲未成功行
        if (!backFlushParam.get("backFlushErrList").isEmpty()) {
            // Seqs whose manual backflush found no component line to push.
            backFlushErrList.add(String.format(ResManager
                            .loadKDString("第%s行分录没有需要倒冲的数据。", "AutoBackFlushUtils_20", "scmc-mm-mdc"),
                    backFlushParam.get("backFlushErrList").toString()));
        }

        // 3生成已倒冲行
        if (!backFlushParam.get("successedList").isEmpty()) {
            // Only added when something has put seqs into successedList; dealInfo does not.
            backFlushErrList.add(String.format(ResManager
                            .loadKDString("第%s行分录已经全部倒冲。", "AutoBackFlushUtils_21", "scmc-mm-mdc"),
                    backFlushParam.get("successedList").toString()));
        }
    }

    /**
     * 缓存本次倒冲结果
     *
     * @param seq              分录行序号
     * @param backFlushParam   缓存集合
     */
    public static void dealInfo(String isSuccessToStock, List<String> backFlushErrList, DynamicObject entryObj,
                                String operationKey, int seq, Map<String, List<Integer>> backFlushParam) {
        // "" is the success result of autoBackFlushStock; the entry object, when one is passed,
        // gets status "C" and the seq is recorded as successful.
        if ("".equals(isSuccessToStock)) {
            if (entryObj != null) {
                entryObj.set("backflushstatus", "C");
            }
            // 倒冲成功
            backFlushParam.get("backFlushSuccessList").add(seq);
        } else if ("D".equals(isSuccessToStock)) {
            // "D" means no component line qualified; the entry object, if given, gets status "D".
            if (entryObj != null) {
                entryObj.set("backflushstatus", "D");
            }
            // Only the manual backflush operation reports "D" to the user; during audit it is
            // silent.
            if ("backflush".equals(operationKey)) {
                // 标记为未倒冲
                backFlushParam.get("backFlushErrList").add(seq);
            }
        } else if (!"audit".equals(isSuccessToStock)) {
            // Any other value except "audit" is taken as error text and prefixed with the row seq,
            // e.g. seq 2 gives "第[2]行分录 <text>". "audit" means skipped and adds nothing.
            String errorString = String.format(
                    ResManager.loadKDString("第[%1$s]行分录 %2$s", "AutoBackFlushUtils_4", "scmc-mm-mdc"),
                    String.valueOf(seq), isSuccessToStock);
            // Collected in the caller's list, where it comes before the summary lines.
            backFlushErrList.add(errorString);
        }
    }

    /**
     * 预先取出单条分录的基础请求参数
     *
     * @param objInfo  单个订单请求参数
     * @param pkValue  分录ID
     * @return 本分录的请求参数，分录ID，seq,明细工序行ID等
     */
    public static Map<String, Object> getEntryBFInfo(Map<String, Object> objInfo, Object pkValue) {
        // 请求参数Map
        Map<String, Object> bfParamMap = new HashMap<String, Object>(1);
        // 单据分录请求参数
        Map<Object, Map<String, Object>> objEntryInfo = (Map<Object, Map<String, Object>>) objInfo.get("billentry");
        // pkValue must be a key of billentry, otherwise map is null and the reads below fail.
        Map<String, Object> map = objEntryInfo.get(pkValue);
        // Bill-level values are copied unchanged into each entry's map so later steps need only
        // this one map.
        bfParamMap.put("id", objInfo.get("id"));
        bfParamMap.put(KEY_BILLENTITY, objInfo.get("billentity"));
        bfParamMap.put("billno", objInfo.get("billno"));
        bfParamMap.put("operationkey", objInfo.get("operationkey"));
        bfParamMap.put("biztime", objInfo.get("biztime"));
        bfParamMap.put("ordername", objInfo.get("ordername"));
        bfParamMap.put("orderentry", objInfo.get("orderentry"));
        bfParamMap.put("stockname", objInfo.get("stockname"));
        bfParamMap.put("targetname", objInfo.get("targetname"));
        // The conversion rule id later set on PushArgs.
        bfParamMap.put("botpid", objInfo.get("botpid"));

        // Later used as the source entry id in composite keys and written to the target entries'
        // srcbillentryid.
        bfParamMap.put("entryid", pkValue);
        // seq is read back as an Integer in autoBackFlush for the result messages.
        bfParamMap.put("seq", map.get("seq"));

        // The order entry id selects the component list in autoBackFlushStock.
        bfParamMap.put("orderid", map.get("orderid"));
        bfParamMap.put("orderentryid", map.get("orderentryid"));

        // The source entry's base quantity, the basis of the amount computed in qualityJudge.
        bfParamMap.put("baseqty", map.get("baseqty"));
        // 如果源单是工序相关单据，需要判断工序序号和作业单元编码
        String processStr = getProcessStr();
        // Exact match against the comma-split list; the process values come from the bill-level
        // map, not from the entry. billentity must be non-null for toString.
        if (Arrays.asList(processStr.split(",")).contains(objInfo.get(KEY_BILLENTITY).toString())) {
            bfParamMap.put("processseq", objInfo.get("processseq"));
            bfParamMap.put("oprno", objInfo.get("oprno"));
        }
        return bfParamMap;
    }

    /**
     * 自动倒冲
     *
     * @param backFlushBillParam 倒冲相关参数
     * @return 倒冲结果描述
     */
    public static String autoBackFlushStock(Map<String, Object> backFlushBillParam) {
        // Selects component lists by the single order entry of this source entry.
        QFilter qfilter = new QFilter("orderentryid", "=", backFlushBillParam.get("orderentryid"));
        DynamicObject[] mftStocks = BusinessDataServiceHelper.load((String) backFlushBillParam.get("stockname"),
                getSelectPro((String) backFlushBillParam.get("stockname")), new QFilter[]{qfilter});
        // No component list returns "audit", which dealInfo records as nothing.
        if (mftStocks == null || mftStocks.length == 0) {
            // 没有对应的组件清单
            return "audit";
        }
        // Only the first component list is used when several match.
        DynamicObject mftStock = mftStocks[0];
        // The transaction type must be set; its two flags steer the checks below.
        DynamicObject transactiontype = mftStock.getDynamicObject("transactiontypeid");
        // 允许超倒冲
        boolean backflushmore = transactiontype.getBoolean("backflushmore");
        // 是否倒冲的事物类型
        boolean isbackflush = transactiontype.getBoolean("isbackflush");
        List<DynamicObject> needPushList = new ArrayList<DynamicObject>();
        HashMap<Object, BigDecimal> defaultQtyList = new HashMap<Object, BigDecimal>();
        // During audit only transaction types flagged for backflush continue; the manual backflush
        // operation continues regardless of the flag.
        if ("audit".equals(backFlushBillParam.get("operationkey")) && !isbackflush) {
            // 非倒冲事物类型，且是审核，不再往下执行
            return "audit";
        }
        // Stays "" for any other operation key, so an error then carries no prefix.
        String backInfo = "";
        if ("audit".equals(backFlushBillParam.get("operationkey"))) {
            backInfo = ResManager.loadKDString("自动倒冲失败，", "AutoBackFlushUtils_6", "scmc-mm-mdc");
        } else if ("backflush".equals(backFlushBillParam.get("operationkey"))) {
            backInfo = ResManager.loadKDString("倒冲失败，", "AutoBackFlushUtils_7", "scmc-mm-mdc");
        }

        // 单据行业务逻辑相关判断
        dealStock(mftStock, backFlushBillParam, backflushmore, needPushList, defaultQtyList);

        // An empty list means no component line qualified.
        if (!needPushList.isEmpty()) {
            // 下推&保存&提交&审核单据
            String autoPushAndSubmitStr = autoPushAndSubmit(mftStock, needPushList, defaultQtyList, backFlushBillParam);
            // "" from the push chain means the target bills were saved, submitted and audited, or
            // that the cleanup found them all audited.
            if ("".equals(autoPushAndSubmitStr)) {
                return "";
            } else {
                // Failure text gets the operation-specific prefix so the user can tell audit from
                // manual backflush.
                return backInfo + autoPushAndSubmitStr;
            }
        }
        // "D" tells dealInfo that no line needed backflush.
        return "D";
    }

    /**
     * Builds the component list field list; only pom_mftstock gets beginworkbf, matching
     * qualityJudge, which reads that field only for that stock name.
     */
    private static String getSelectPro(String name) {
        String fields = "transactiontypeid,transactiontypeid.isbackflush,transactiontypeid.backflushmore," + "orderentryid,baseqty,stockentry," + "stockentry.cansendqty,stockentry.backflushtime," + "stockentry.materialid,stockentry.materialunitid,stockentry.feedingqty,stockentry.qtytype,"
                + "stockentry.overissuecontrl," + "stockentry.demandqty,stockentry.fixscrap,stockentry.qtynumerator," + "stockentry.qtydenominator,stockentry.lackraitioqty,stockentry.rejectedqty,"
                + "stockentry.actissueqty,stockentry.issuemode,stockentry.isbackflush,stockentry.iskeypart,stockentry.isbulkmaterial,stockentry.qtytype,"
                + "stockentry.processseq,stockentry.oprno";
        if ("pom_mftstock".equals(name)) {
            return fields + ",stockentry.beginworkbf";
        }
        return fields;
    }

    /**
     * 主要处理组件清单
     *
     * @param mftStock           组件清单
     * @param backFlushBillParam 倒冲加载参数
     * @param backflushmore      是否超倒冲
     * @param needPushList       需要下推的行
     * @param defaultQtyList     各行下推的默认数量
     */
    private static void dealStock(DynamicObject mftStock, Map<String, Object> backFlushBillParam, boolean backflushmore,
                                  List<DynamicObject> needPushList, HashMap<Object, BigDecimal> defaultQtyList) {
        // The component list's base quantity is the denominator of the quantity ratio in
        // qualityJudge.
        BigDecimal baseQty = mftStock.getBigDecimal("baseqty");
        // 组件清单行
        DynamicObjectCollection stockEntry = mftStock.getDynamicObjectCollection("stockentry");
        // The source entry id that goes into the composite keys for this entry's backflush
        // records.
        String sourceEntryid = backFlushBillParam.get("entryid").toString();
        // The one-letter source code for the bill entity, the first part of the composite key.
        String sourcebillentry = getSourcebillStr(backFlushBillParam.get(KEY_BILLENTITY).toString());
        // One key per component line, e.g. "C,5001,7001", in the same format getBFQty uses.
        List<String> existEntryIds = new ArrayList<>(10);
        for (int j = 0; j < stockEntry.size(); j++) {
            existEntryIds.add(
                    sourcebillentry + "," + sourceEntryid + "," + stockEntry.get(j).getPkValue().toString());
        }
        // 构造可倒冲数量、可倒冲状态
        Map<String, List<Object>> unExistRes = StockBackFlushUtils.getUnExistBFInfo(existEntryIds);
        //如果是工序相关单据，需要控制工序
        String processseqAndoprno = null;
        // Comma-separated entity list; the split and contains below need an exact name match.
        String processStr = getProcessStr();
        // Process-related bills keep the pair of process seq and operation number, e.g. "10@@20",
        // to match component lines below.
        if (Arrays.asList(processStr.split(",")).contains(backFlushBillParam.get(KEY_BILLENTITY).toString())) {
            processseqAndoprno = backFlushBillParam.get("processseq") + "@@" + backFlushBillParam.get("oprno");
        }
        // 探测组件清单行，校验取决于倒冲事务类型和事物类型的超倒冲是否都允许
        // 行是否需要超领、和物料基本单位
        for (int j = 0; j < stockEntry.size(); j++) {
            // 组件清单分录对象
            DynamicObject mftstockEntryObj = stockEntry.get(j);
            // Holds per-line inputs for qualityJudge, rebuilt for each line.
            HashMap<String, Object> judgeParam = new HashMap<String, Object>();
            // Looked up by the same composite key built above.
            List<Object> list = unExistRes
                    .get(sourcebillentry + "," + sourceEntryid + "," + stockEntry.get(j).getPkValue().toString());
            // No backflush record yet means zero already backflushed.
            if (list == null) {
                judgeParam.put("baseBFQty", BigDecimal.ZERO);
            } else {
                // 已经倒冲数量
                judgeParam.put("baseBFQty", list.get(0));
            }
            // 倒冲执行，单据行构造参数

            judgeParam.put("mftstockEntryObj", mftstockEntryObj);
            // The source entry's base quantity is used as the quantity to backflush against.
            judgeParam.put("accQty", (BigDecimal) backFlushBillParam.get("baseqty"));
            // Shared by all lines of this component list.
            judgeParam.put("baseQty", baseQty);
            // The transaction type flag allowing backflush beyond the issuable quantity.
            judgeParam.put("backflushmore", backflushmore);

            // Returns isPass and, when it passes, qualitydefault.
            HashMap<String, Object> judgeResult = qualityJudge(judgeParam, backFlushBillParam);
            // 是否符合下推条件
            boolean isPass = (Boolean) judgeResult.get("isPass");
            // Lines that fail are neither pushed nor given a quantity.
            if (isPass) {
                //如果是工序相关单据，需要控制工序
                if (Arrays.asList(processStr.split(",")).contains(backFlushBillParam.get(KEY_BILLENTITY).toString())) {
                    // The line's own process seq and operation number, joined the same way as the
                    // bill's pair.
                    String processseqAndoprno2 = mftstockEntryObj.get("processseq") + "@@" + mftstockEntryObj.get("oprno");
                    // Only lines on the bill's process and operation are pushed; a missing value
                    // gives "null" in the pair.
                    if (processseqAndoprno2.equals(processseqAndoprno)) {
                        needPushList.add(mftstockEntryObj);
                    }
                } else {
                    // Non-process bills push every passing line.
                    needPushList.add(mftstockEntryObj);
                }
                // 倒冲数量
                BigDecimal qualitydefault = (BigDecimal) judgeResult.get("qualitydefault");
                // Recorded for each passing line, even one the process check left out of
                // needPushList; handleTarget applies only entries matching a target entry.
                defaultQtyList.put(mftstockEntryObj.getPkValue(), qualitydefault);
            }
        }
    }

    private static String getProcessStr() {
        // Entities whose backflush is limited to one process and operation.
        return "sfc_processreportbill,sfc_protransferbill,sfc_manftech";
    }

    private static String getSourcebillStr(String entityname) {

        // Default code for any entity not named below, including the inbound bills.
        String sourcebillStr = "A";
        if ("pom_mftorderreport".equals(entityname)) {
            sourcebillStr = "B";
        } else if ("sfc_processreportbill".equals(entityname)) {
            sourcebillStr = "C";
        } else if ("sfc_protransferbill".equals(entityname)) {
            sourcebillStr = "D";
        } else if ("sfc_manftech".equals(entityname)) {
            sourcebillStr = "F";
        }
        return sourcebillStr;
    }

    /**
     * 下推目标单，保存目标单，执行提交，然后审核，最后记录结果
     *
     * @param mftStock       组件清单
     * @param needPushList   可以下推的行
     * @param defaultQtyList 各行倒冲数量
     * @param objInfo        当前的请求参数，行ID等
     * @return 错误信息，成功时为空串
     */
    private static String autoPushAndSubmit(DynamicObject mftStock, List<DynamicObject> needPushList,
                                            HashMap<Object, BigDecimal> defaultQtyList, Map<String, Object> objInfo) {
        // Push source is the component list entity, target is targetname, using the rule botpid.
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber((String) objInfo.get("stockname"));
        pushArgs.setTargetEntityNumber((String) objInfo.get("targetname"));
        pushArgs.setHasRight(false);
        pushArgs.setRuleId((String) objInfo.get("botpid"));
        // Build the conversion report so the per-bill failure messages below can be read.
        pushArgs.setBuildConvReport(true);
        // 下推行参数
        List<ListSelectedRow> needPushRows = new ArrayList<>(needPushList.size());
        for (DynamicObject needPushEntry : needPushList) {
            // Each selected row names the component list, the "stockentry" entry key and the
            // pushed line's primary key.
            ListSelectedRow srcBill1 = new ListSelectedRow(mftStock.getPkValue());
            srcBill1.setEntryEntityKey("stockentry");
            srcBill1.setEntryPrimaryKeyValue(needPushEntry.getPkValue());
            needPushRows.add(srcBill1);
        }
        // 没有可以下推的行
        if (needPushRows.isEmpty()) {
            // An empty selection returns this text instead of pushing.
            return ResManager.loadKDString("对应的组件清单没有需要倒冲的数据。", "AutoBackFlushUtils_10", "scmc-mm-mdc");
        }
        // Set after the check so a push never runs with no rows.
        pushArgs.setSelectedRows(needPushRows);
        // 下推目标单
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);

        // 下推错误信息
        StringBuilder errMessage = new StringBuilder().append(pushResult.getMessage());
        // All source bill failure messages are joined onto the overall message.
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            errMessage.append(billReport.getFailMessage());
        }
        // Appending a null message yields "null", so a null message with no reports is "null" and
        // counts as no error; "null" followed by any failure text aborts.
        if (null != errMessage && !"null".equals(errMessage.toString()) && !"".equals(errMessage.toString())) {
            // 下推中止
            return String.format(ResManager.loadKDString("下推领料单失败:%s", "AutoBackFlushUtils_11", "scmc-mm-mdc"), errMessage);
        }
        // 获取下推结果业务对象
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType((String) objInfo.get("targetname"));
        // Target bills built by the push in memory; nothing is saved yet.
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                targetMainType);
        // 目标单部分信息处理
        handleTarget(targetBillObjs, defaultQtyList, objInfo);

        // 按匹配规则处理目标单
        String ruleRes = StockBackFlushUtils.handleMatchingRule(targetBillObjs, "false", null, null);
        // Any non-empty matching-rule result aborts before saving, so no target bill exists to
        // clean up.
        if (!"".equals(ruleRes)) {
            return ruleRes;
        }
        // 单据保存
        OperateOption saveOption = getOperateOption();
        // Saves all pushed target bills in one call with the shared options.
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", (String) objInfo.get("targetname"),
                targetBillObjs.toArray(new DynamicObject[0]), saveOption);
        // A failed save returns the joined error details; nothing is rolled back here.
        if (!saveResult.isSuccess()) {
            // 中止
            return String.format(
                    ResManager.loadKDString("保存领料单失败：%s", "AutoBackFlushUtils_12", "scmc-mm-mdc"),
                    getErrDetail(saveResult));
        }
        // 单据保存成功
        List<Object> saveSuccessPkIds = saveResult.getSuccessPkIds();
        // 单据提交
        OperateOption submitOption = getOperateOption();
        // Only the ids that saved are submitted.
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", (String) objInfo.get("targetname"),
                saveSuccessPkIds.toArray(), submitOption);

        // Submit failure cleans up what was saved; the cleanup result string is not checked here.
        if (!submitResult.isSuccess()) {
            // 撤销并删除已保存的单据
            delFaildResult(saveSuccessPkIds, objInfo);
            // 中止
            return String.format(
                    ResManager.loadKDString("提交领料单失败：%s", "AutoBackFlushUtils_13", "scmc-mm-mdc"),
                    getErrDetail(submitResult));
        }
        // 单据提交成功,获取提交成功的ID
        List<Object> successPkIds = submitResult.getSuccessPkIds();

        // 单据审核
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", (String) objInfo.get("targetname"),
                submitResult.getSuccessPkIds().toArray(), submitOption);
        // Audit runs on the submitted ids with the same options as submit; a failure triggers
        // cleanup, which reads each bill's status to decide what to undo.
        if (!auditResult.isSuccess()) {
            // 1 没有审核的单据，执行反提交
            String res = delFaildResult(successPkIds, objInfo);
            // "success" means every loaded bill has status "C", so the audit is taken as done.
            if ("success".equals(res)) {
                // 单据均已审核，视为倒冲成功
                return "";
            } else if ("".equals(res)) {
                // Cleanup finished, so the audit error is reported and no target bill is left.
                return String.format(
                        ResManager.loadKDString("审核领料单失败：%s", "AutoBackFlushUtils_14", "scmc-mm-mdc"),
                        getErrDetail(auditResult));
            } else {
                // Any other cleanup result means one of the undo steps failed.
                return ResManager.loadKDString(
                        "审核领料单失败，可能会存在未删除的领料单。", "AutoBackFlushUtils_15", "scmc-mm-mdc");
            }
        }
        // All three steps succeeded.
        return "";
    }

    /**
     * 领料单存在未审核的单据时，撤销并删除这些单据
     *
     * @param successPkIds 需处理的单据ID
     * @param objInfo      参数
     */
    private static String delFaildResult(List<Object> successPkIds, Map<String, Object> objInfo) {
        // Ids not in status "C"; only their count is used, to decide whether cleanup is needed.
        List<Object> auditPkIds = new ArrayList<>(successPkIds.size());
        List<DynamicObject> purinBillDymList = new ArrayList<>(successPkIds.size());
        // Only billstatus is loaded, which is what the status split needs.
        DynamicObject[] loads = BusinessDataServiceHelper.load((String) objInfo.get("targetname"), "billstatus",
                new QFilter[]{new QFilter("id", "in", successPkIds)});
        for (DynamicObject load : loads) {
            purinBillDymList.add(load);
            // 过滤已经审核成功的单据，不能反提交
            if (!"C".equals(load.getString("billstatus"))) {
                auditPkIds.add(load.getPkValue());
            }
        }
        // Also true when no bill loads at all, which then reads as success.
        if (auditPkIds.isEmpty()) {
            // 不需要处理
            return "success";
        }
        // 取消提交
        return delFaildResultDym(purinBillDymList, objInfo);
    }

    /**
     * 领料单执行反审核，反提交，删除
     *
     * @param purinBillDymList 领料单业务对象
     * @param objInfo          参数
     */
    private static String delFaildResultDym(List<DynamicObject> purinBillDymList,
                                            Map<String, Object> objInfo) {
        // Bills are split by status into one set to unaudit, one to unsubmit and one to delete
        // directly.
        Set<Object> auditPkIds = Sets.newHashSetWithExpectedSize(purinBillDymList.size());
        Set<Object> submitPkIds = Sets.newHashSetWithExpectedSize(purinBillDymList.size());
        Set<Object> delPkIds = Sets.newHashSetWithExpectedSize(purinBillDymList.size());
        // One option object shared by all three operations.
        OperateOption option = getOperateOption();

        for (DynamicObject purinBillDym : purinBillDymList) {
            // Status "C" bills go through unaudit first; every loaded bill is in this list, so
            // audited ones are undone as well.
            if ("C".equals(purinBillDym.getString("billstatus"))) {
                auditPkIds.add(purinBillDym.getPkValue());
            } else if ("B".equals(purinBillDym.getString("billstatus"))) {
                submitPkIds.add(purinBillDym.getPkValue());
            } else {
                // Any other status is deleted directly.
                delPkIds.add(purinBillDym.getPkValue());
            }
        }

        // Unaudit before delete so audited bills can be deleted in the step below.
        if (!auditPkIds.isEmpty()) {
            // 1 反审核领料单
            OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit",
                    (String) objInfo.get("targetname"), auditPkIds.toArray(), option);
            // On failure the method stops and returns text, so nothing is deleted.
            if (!unAuditResult.isSuccess()) {
                logger.info("unaudit倒冲领料单失败：" + auditPkIds + getErrDetail(unAuditResult));
                return ResManager.loadKDString("反审核倒冲领料单失败",
                        "AutoBackFlushUtils_16", "scmc-mm-mdc");
            }
            // Unaudited bills join the delete set.
            delPkIds.addAll(auditPkIds);
        }
        // Unsubmit runs after unaudit.
        if (!submitPkIds.isEmpty()) {
            // 2 反提交
            OperationResult unSubmitResult = OperationServiceHelper.executeOperate("unsubmit",
                    (String) objInfo.get("targetname"), submitPkIds.toArray(), option);
            // Stops before delete when unsubmit fails.
            if (!unSubmitResult.isSuccess()) {
                logger.info("unsubmit倒冲领料单失败：" + submitPkIds + getErrDetail(unSubmitResult));
                return ResManager.loadKDString("撤销倒冲领料单失败",
                        "AutoBackFlushUtils_17", "scmc-mm-mdc");
            }
            // Unsubmitted bills join the delete set.
            delPkIds.addAll(submitPkIds);
        }
        // 3 删除
        OperationResult delResult = OperationServiceHelper.executeOperate("delete",
                (String) objInfo.get("targetname"), delPkIds.toArray(), option);
        // The failing ids and details are logged before the short message is returned.
        if (!delResult.isSuccess()) {
            logger.info("delete倒冲领料单失败：" + delPkIds + getErrDetail(delResult));
            return ResManager.loadKDString("删除倒冲领料单失败",
                    "AutoBackFlushUtils_18", "scmc-mm-mdc");
        }
        // "" means all cleanup steps succeeded.
        return "";
    }

    /**
     * 领料单的相关操作控制
     *
     * @return OperateOption
     */
    private static OperateOption getOperateOption() {
        // A new option object is built per call, so callers can share none by accident.
        OperateOption saveOption = OperateOption.create();
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        saveOption.setVariableValue("strictvalidation", String.valueOf(true));
        saveOption.setVariableValue("ignoreValidation", String.valueOf(true));
        // Turns off the workflow for these operations.
        saveOption.setVariableValue("WF", "false");
        return saveOption;

    }

    /**
     * Puts the source bill's date, quantities and source references onto each pushed target bill
     * entry.
     */
    private static void handleTarget(List<DynamicObject> targetBillObjs, HashMap<Object, BigDecimal> defaultQtyList,
                                     Map<String, Object> objInfo) {

        // Each target bill from the push is handled in turn.
        for (int j = 0; j < targetBillObjs.size(); j++) {
            DynamicObject targetBillObj = targetBillObjs.get(j);
            // 日期给业务日期
            targetBillObj.set("biztime", objInfo.get("biztime"));
            // Each entry of the target bill gets quantities and source references.
            for (int i = 0; i < targetBillObj.getDynamicObjectCollection("billentry").size(); i++) {
                // 领料单分录
                DynamicObject mftorderEntryObj = targetBillObj.getDynamicObjectCollection("billentry")
                        .get(i);
                // 物料
                DynamicObject masterid = mftorderEntryObj.getDynamicObject("material")
                        .getDynamicObject("masterid");

                // 计量单位
                DynamicObject unit = mftorderEntryObj.getDynamicObject("unit");
                // 基本单位
                DynamicObject baseunit = mftorderEntryObj.getDynamicObject("baseunit");
                // 辅计量单位
                DynamicObject unit2nd = mftorderEntryObj.getDynamicObject("unit2nd");

                // 本次倒冲数量
                for (Map.Entry<Object, BigDecimal> entry : defaultQtyList.entrySet()) {
                    // Matched on srcbillentryid while it still holds the component line's primary
                    // key, the key of defaultQtyList; it is overwritten with the source entry id
                    // after this loop, so this order matters.
                    if (entry.getKey().equals(mftorderEntryObj.get("srcbillentryid"))) {
                        // Quantity in the entry's unit, converted from the base quantity; a
                        // missing unit or conversion gives zero.
                        mftorderEntryObj.set("qty", getQtyByUnit(masterid, baseunit, unit, entry.getValue()));
                        // Base quantity rounded to the base unit's precision and rounding rule.
                        mftorderEntryObj.set("baseqty", processPrecision(entry.getValue(), baseunit));
                        // Remaining return quantity starts equal to the rounded base quantity.
                        mftorderEntryObj.set("remainreturnbaseqty", mftorderEntryObj.get("baseqty"));
                        // Same conversion for the second unit; zero when the entry has none.
                        mftorderEntryObj
                                .set("qtyunit2nd", getQtyByUnit(masterid, baseunit, unit2nd, entry.getValue()));
                    }
                }
                // 上游单据编号
                mftorderEntryObj.set("srcbillnumber", objInfo.get("billno"));
                // 上游单据ID
                mftorderEntryObj.set("srcbillid", objInfo.get("id"));
                // 上游单据分录ID
                mftorderEntryObj.set("srcbillentryid", objInfo.get("entryid"));
                // 上游单据类型
                mftorderEntryObj.set("srcbillentity", objInfo.get(KEY_BILLENTITY));

            }
        }
        // 过账日期
        StockBackFlushUtils.initBookDate(targetBillObjs);
    }

    /**
     * 组件清单倒冲判断，符合倒冲条件，返回倒冲数量
     *
     * @param judgeParam         组件清单分录对象、累计数量、基本数量、是否超倒冲、已倒冲数量
     * @param backFlushBillParam 执行倒冲相关参数
     * @return isPass 是否可倒冲；可倒冲时 qualitydefault 为倒冲数量
     */
    private static HashMap<String, Object> qualityJudge(HashMap<String, Object> judgeParam,
                                                        Map<String, Object> backFlushBillParam) {
        // A取 b
        BigDecimal qualityA = (BigDecimal) judgeParam.get("accQty");
        // Holds isPass and, when true, qualitydefault.
        HashMap<String, Object> result = new HashMap<String, Object>();
        // 2组件清单行
        DynamicObject mftstockEntryObj = (DynamicObject) judgeParam.get("mftstockEntryObj");
        // C 基本单位
        BigDecimal baseQty = (BigDecimal) judgeParam.get("baseQty");
        // D 是否超倒冲
        boolean backflushmore = (boolean) judgeParam.get("backflushmore");

        // The line's backflush point, compared with the one derived from the source entity below.
        String backflushtime = mftstockEntryObj.getString("backflushtime");
        // 2.1超倒冲控制
        String overissuecontrl = mftstockEntryObj.getString("overissuecontrl");
        // 2.2是否倒冲--分录行控制
        String isbackflush = mftstockEntryObj.getString("isbackflush");
        // 2.3发料模式
        String issuemode = mftstockEntryObj.getString("issuemode");
        // 3物料基本单位
        DynamicObject materialunitid = mftstockEntryObj.getDynamicObject("materialunitid");
        // Precision of the material's base unit, used when dividing below.
        int precision = materialunitid.getInt("precision");

        // Stays "" for entities not listed, and then passes only if the line's backflush point
        // equals it.
        String newBackFlushTime = "";

        // The source entity decides which backflush point is being triggered.
        String billName = (String) backFlushBillParam.get("billentity");
        String stockName = (String) backFlushBillParam.get("stockname");
        if ("im_mdc_mftmanuinbill".equals(billName) || "im_mdc_omcmplinbill".equals(billName)
                || "im_mdc_ominbill".equals(billName)) {
            // Inbound bills set backflush point "A".
            newBackFlushTime = "A";
        } else if ("pom_mftorderreport".equals(billName)
                || "sfc_processreportbill".equals(billName)
                || "sfc_protransferbill".equals(billName)) {
            // Report and process transfer bills set backflush point "B".
            newBackFlushTime = "B";
        } else if ("sfc_manftech".equals(billName)) {
            // sfc_manftech takes the separate start-work path below.
            newBackFlushTime = "C";
        }
        // Only pom_mftstock lines carry beginworkbf; for other component lists it stays false.
        Boolean beginworkbf = Boolean.FALSE;
        if ("pom_mftstock".equals(stockName)) {
            // Read only here because only that stock name loads the field.
            beginworkbf = mftstockEntryObj.getBoolean("beginworkbf");
        }
        // 2、开工倒冲 /来源于领料退料、汇报、工序转移或重工指引的倒冲计息点+工序上开工倒冲
        if ("C".equals(newBackFlushTime)) {
            // 开工倒冲
            if (!"B".equals(isbackflush) || !"A".equals(issuemode) || !beginworkbf) {
                // 无需倒冲
                result.put("isPass", Boolean.FALSE);
                // The start-work path requires isbackflush "B", issuemode "A" and beginworkbf
                // true, and does not check backflushtime.
                return result;
            }
        } else if (!newBackFlushTime.equals(backflushtime) || !"B".equals(isbackflush) || !"A".equals(issuemode)
                || beginworkbf) {
            // 无需倒冲
            result.put("isPass", Boolean.FALSE);
            // Other paths require a matching backflushtime, the same isbackflush and issuemode,
            // and beginworkbf false, so start-work lines are left to sfc_manftech.
            return result;
        }

        // The amount is accQty × demandqty ÷ baseQty at the base unit's precision, e.g. 20 × 150 ÷
        // 100 = 30.00; a baseQty of zero throws on the division.
        BigDecimal demandqty = mftstockEntryObj.getBigDecimal("demandqty"); // 需求数量
        BigDecimal cansendqty = mftstockEntryObj.getBigDecimal("cansendqty"); // 可领数量
        BigDecimal actissueqty = mftstockEntryObj.getBigDecimal("actissueqty"); // 实际发料数量
        // 累计数量*需求数量/基本数量，使用物料基本单位精度控制
        BigDecimal qualityT = qualityA.multiply(demandqty).divide(baseQty, precision, getRoundType(materialunitid));
        // 3、“料品的发料类型”是“例外发料”
        if ("B".equals(mftstockEntryObj.getString("qtytype"))) {
            // 例外发料，可倒冲数量=组件分录需求数量-实际发料数量
            qualityT = demandqty.subtract(actissueqty);
            // 例外发料，无需下推退料单
            if ("im_mdc_omreturnbill".equals(backFlushBillParam.get("targetname"))) {
                // Exception-issued lines are not pushed to im_mdc_omreturnbill.
                result.put("isPass", Boolean.FALSE);
                return result;
            }
        }
        // 开始处理倒冲数量
        BigDecimal qualitydefault;

        // 退料场景，使用计算数量进行下推
        if ("im_mdc_omreturnbill".equals(backFlushBillParam.get("targetname"))) {
            // For im_mdc_omreturnbill the computed amount is used with no cap.
            qualitydefault = qualityT;
        } else {
            if (!backflushmore) {
                // 不允许超倒冲：计算结果大于可领数量时按可领数量倒冲
                if (qualityT.compareTo(cansendqty) > 0) {
                    // 组件清单可领数量<=0 无需倒冲
                    if (cansendqty.compareTo(BigDecimal.ZERO) <= 0) {
                        // Capping would give nothing, so the line fails.
                        result.put("isPass", Boolean.FALSE);
                        return result;
                    }
                    // Capped, e.g. computed 30 with issuable 12 pushes 12; with issuable 0 the
                    // line fails instead.
                    qualitydefault = cansendqty;
                } else {
                    // Within the issuable quantity, the computed amount is used.
                    qualitydefault = qualityT;
                }
            } else {
                // 允许超倒冲且超发不控制，按计算结果下推
                if ("A".equals(overissuecontrl)) {
                    // Over-issue control "A" pushes the computed amount uncapped.
                    qualitydefault = qualityT;
                } else if (qualityT.compareTo(cansendqty) > 0) {
                    // 超发控制，计算结果大于可领数量时按可领数量倒冲
                    if (cansendqty.compareTo(BigDecimal.ZERO) <= 0) {
                        // 没有可倒冲数量
                        result.put("isPass", Boolean.FALSE);
                        // Same cap rule as when over-backflush is not allowed.
                        return result;
                    }
                    // Capped to the issuable quantity.
                    qualitydefault = cansendqty;
                } else {
                    // The computed amount fits, so it is used.
                    qualitydefault = qualityT;
                }
            }
        }

        // Zero or negative, for example when exception issuing already issued the full demand.
        if (qualitydefault.compareTo(BigDecimal.ZERO) <= 0) {
            // 可倒冲数量 <=0，无需倒冲
            result.put("isPass", Boolean.FALSE);
            return result;
        }
        // The whole amount is compared with what was already backflushed and not reduced by it: 30
        // against 30 fails, 30 against 12 passes and pushes 30.
        if (qualitydefault.compareTo((BigDecimal) judgeParam.get("baseBFQty")) <= 0) {
            // 本次倒冲数量≤已倒冲数量，无需倒冲
            result.put("isPass", Boolean.FALSE);
            return result;
        }
        // 本次倒冲数量，下推领料单时使用
        result.put("qualitydefault", qualitydefault);
        // Only this path sets qualitydefault.
        result.put("isPass", Boolean.TRUE);
        return result;
    }

    /**
     * 根据单位换算，获取数量
     */
    private static BigDecimal getQtyByUnit(DynamicObject masterid, DynamicObject baseunit, DynamicObject unit,
                                           BigDecimal baseqty) {
        // No target unit, e.g. no second unit on the entry, gives zero.
        if (unit == null) {
            return BigDecimal.ZERO;
        }
        // Conversion between the material's base unit and the target unit.
        DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) masterid.getPkValue(),
                (Long) baseunit.getPkValue(), (Long) unit.getPkValue());
        // No conversion found gives zero instead of failing.
        if (muConv == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal numerator = muConv.getBigDecimal("numerator");
        BigDecimal denominator = muConv.getBigDecimal("denominator");
        int precision = unit.getInt("precision");
        // Multiplied, then divided at the target unit's precision, e.g. 5 × 1 ÷ 12 at precision 2
        // gives 0.42 with ROUND_UP or ROUND_HALF_UP and 0.41 with ROUND_DOWN.
        return baseqty.multiply(numerator).divide(denominator, precision, getRoundType(unit));
    }

    /**
     * 根据操作结果，获取错误描述
     */
    private static String getErrDetail(OperationResult optResult) {
        // The overall message and every error or validation message are joined with no separator.
        StringBuilder errDetail = new StringBuilder();
        // "</br>" tags are stripped so the text reads as one line.
        errDetail.append(optResult.getMessage().replaceAll("</br>", ""));
        // Adds each error or validation message to the overall message.
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage().replaceAll("</br>", ""));
        }
        return errDetail.toString();
    }

    /**
     * 数量精度
     */
    private static BigDecimal processPrecision(BigDecimal qty, DynamicObject unit) {
        // Scale comes from the unit's precision, e.g. 3.14159 at precision 2 gives 3.14 with
        // ROUND_DOWN.
        int precision = unit.getInt("precision");
        return qty.setScale(precision, getRoundType(unit));
    }

    /**
     * 取舍入方式
     */
    private static int getRoundType(DynamicObject unit) {
        // Maps the unit's precisionaccount to a BigDecimal rounding mode.
        String precisionAccount = unit.getString("precisionaccount");
        // Any value other than "1", "2" or "3" keeps ROUND_UP.
        int roundType = BigDecimal.ROUND_UP;
        switch (precisionAccount) {
            case "1":
                // "1" rounds half up, e.g. 0.125 at precision 2 gives 0.13.
                roundType = BigDecimal.ROUND_HALF_UP;
                break;
            case "2":
                // "2" truncates toward zero.
                roundType = BigDecimal.ROUND_DOWN;
                break;
            case "3":
                roundType = BigDecimal.ROUND_UP;
                break;
            default:
                break;
        }
        return roundType;
    }
}
