/*
 * Read-only query helpers that load production and outsourcing bill data through
 * QueryServiceHelper datasets and turn each row into a plain map keyed by an entry, bill or stock
 * id. Each query method returns an empty result at once when its id set is null or empty.
 * Otherwise it opens a DataSet in try-with-resources, so the dataset is closed even if reading a
 * row throws. getOrderById keeps per-thread caches that are dropped when the current
 * RequestContext changes. getStockByOrderEntryIdV1 first reads rows with placeholder values, then
 * batch-loads materials and units and fills those values in.
 */
package kd.scmc.im.common.mdc.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @文件说明: 生产用料清单工具类
 */
public class MftReqOutBillUtil {

    /**
    * @描述: 根据分录内码获取生产用料清单信息
    */
    public static Map<String, Map<String, Object>> getMftStockByMainBillEntryIds(Set<Long> mainBillEntryIds, String entity) {
        // The result is keyed by stockentry.id as a String, so callers must look it up with
        // String.valueOf of their Long entry id.
        Map<String, Map<String, Object>> map = new HashMap<>(256);
        if (CollectionUtils.isEmpty(mainBillEntryIds)) {
            return map;
        }
        // The algo key only names the dataset query for the query engine and does not change which
        // rows come back.
        String algoKey = "queryPomMftStock";
        String selectFields = "id,billno,billstatus,transactiontypeid,transactiontypeid.isreturn,transactiontypeid.returncontrol,stockentry.id,stockentry.seq," +
                "stockentry.overissuecontrl,stockentry.extraratioqty,stockentry.actissueqty,stockentry.rejectedqty," +
                "stockentry.feedingqty,stockentry.scrapqty,stockentry.iscannegative,stockentry.useqty";
        // Entry-level fields are selected, so the dataset yields one row per matching stock entry,
        // with the header fields repeated on each row.
        QFilter filter = new QFilter("stockentry.id", "in", mainBillEntryIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity,
                selectFields,
                new QFilter[]{filter},
                "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> rowMap = new HashMap<>(32);
                rowMap.put("id", row.getString("id"));
                rowMap.put("billno", row.getString("billno"));
                rowMap.put("billstatus", row.getString("billstatus"));
                // Any value that compares equal to zero is replaced by BigDecimal.ZERO, so 0.000
                // becomes 0 with scale 0, while a non-zero value such as 5.20 is kept with its
                // scale. The next five lines apply the same rule to the other quantities.
                BigDecimal actQty= row.getBigDecimal("stockentry.actissueqty").compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : row.getBigDecimal("stockentry.actissueqty");
                BigDecimal rejQty= row.getBigDecimal("stockentry.rejectedqty").compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : row.getBigDecimal("stockentry.rejectedqty");
                BigDecimal feedQty= row.getBigDecimal("stockentry.feedingqty").compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : row.getBigDecimal("stockentry.feedingqty");
                BigDecimal scrQty= row.getBigDecimal("stockentry.scrapqty").compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : row.getBigDecimal("stockentry.scrapqty");
                BigDecimal extraratioQty= row.getBigDecimal("stockentry.extraratioqty").compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : row.getBigDecimal("stockentry.extraratioqty");
                BigDecimal useQty= row.getBigDecimal("stockentry.useqty").compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : row.getBigDecimal("stockentry.useqty");
                rowMap.put("stockentry.actissueqty", actQty);
                rowMap.put("stockentry.rejectedqty", rejQty);
                rowMap.put("stockentry.feedingqty", feedQty);
                rowMap.put("stockentry.scrapqty", scrQty);
                // The key is written as extraratioQty with a capital Q, not as the selected field
                // name, so readers of this map must use this exact spelling.
                rowMap.put("stockentry.extraratioQty", extraratioQty);
                rowMap.put("stockentry.overissuecontrl", row.getString("stockentry.overissuecontrl"));
                // Flags are stored as Boolean, whereas overissuecontrl and returncontrol are kept
                // as the raw strings read from the row.
                rowMap.put("stockentry.iscannegative", row.getBoolean("stockentry.iscannegative"));
                rowMap.put("stockentry.useqty", useQty);

                rowMap.put("transactiontypeid", row.getLong("transactiontypeid"));
                rowMap.put("transactiontypeid.isreturn", row.getBoolean("transactiontypeid.isreturn"));
                rowMap.put("transactiontypeid.returncontrol", row.getString("transactiontypeid.returncontrol"));

                rowMap.put("stockentry.seq", row.getLong("stockentry.seq"));
                // If a later row has the same entry id, it replaces the earlier map under that
                // key.
                map.put(row.getString("stockentry.id"), rowMap);
            }
        }
        return map;
    }

    /**
    * @描述: 根据内码获取生产用料清单信息
    */
    public static Map<String, Map<String, String>> getMftStockByIds(Set<Long> mainBillIds, String entity) {
        // CollectionUtils.size returns 0 for a null set, so this sizing runs safely before the
        // null check below.
        Map<String, Map<String, String>> map = new HashMap<>(CollectionUtils.size(mainBillIds));
        if (CollectionUtils.isEmpty(mainBillIds)) {
            return map;
        }
        String algoKey = "queryPomMftStock";
        // Only header and transaction-type fields are selected, so each bill yields a single row
        // keyed by its own id.
        QFilter filter = new QFilter("id", "in", mainBillIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity,
                "id,billno,billstatus,transactiontypeid.producttype,transactiontypeid.isoffrequpdatestock",
                new QFilter[]{filter},
                "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, String> rowMap = new HashMap<>(16);
                rowMap.put("id", row.getString("id"));
                rowMap.put("billno", row.getString("billno"));
                rowMap.put("billstatus", row.getString("billstatus"));
                // The transaction-type values are stored under the flattened keys
                // transactiontypeproducttype and transactiontypeisupdatestock, both as strings,
                // and callers must read them under these names.
                rowMap.put("transactiontypeproducttype", row.getString("transactiontypeid.producttype"));
                rowMap.put("transactiontypeisupdatestock", row.getString("transactiontypeid.isoffrequpdatestock"));
                map.put(row.getString("id"), rowMap);
            }
        }

        return map;
    }

    /**
    * @描述: 根据库存主键获取委外发货汇总
    */
    public static Map<String, Map<String, String>> getXmftStockByStockId(Set<Long> mainBillIds, String entity) {
        Map<String, Map<String, String>> map = new HashMap<>(256);
        if (CollectionUtils.isEmpty(mainBillIds)) {
            return map;
        }
        String algoKey = "queryXmftStock";
        // The Long ids are converted to Strings before filtering, so stockentry.stockid is matched
        // against text values. For example, the ids {101, 102} become "101" and "102".
        QFilter qFilter = new QFilter("stockentry.stockid", "in", mainBillIds.stream().map(String::valueOf).collect(Collectors.toList()));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity,
                "id,billno,billstatus," +
                        "stockentry.stockid",
                new QFilter[]{qFilter},
                "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Bills whose status is C are skipped while reading rows instead of being filtered
                // in the query, so they never reach the result map.
                if (StringUtils.equals("C", row.getString("billstatus"))){
                    continue;
                }

                Map<String, String> rowMap = new HashMap<>(16);
                rowMap.put("id", row.getString("id"));
                rowMap.put("billno", row.getString("billno"));
                rowMap.put("billstatus", row.getString("billstatus"));
                rowMap.put("stockentry.stockid", row.getString("stockentry.stockid"));
                // The map is keyed by stock id. When several bills or entries refer to the same
                // stock id, only the last one read is kept.
                map.put(row.getString("stockentry.stockid"), rowMap);
            }
        }

        return map;
    }

    /**
    * @描述: 根据生产用料清单分录内码获取委外订单信息
    */
    public static Map<String, Map<String, String>> getXmftOrderByManuEntryId(Set<String> manuEntryIds, String entity) {
        Map<String, Map<String, String>> map = new HashMap<>(128);
        if (CollectionUtils.isEmpty(manuEntryIds)) {
            return map;
        }
        String algoKey = "queryXmftorder";
        // The source entry ids are already Strings, so they go into the filter unchanged.
        QFilter qFilter = new QFilter("treeentryentity.srcbillentryid", "in", manuEntryIds);
        // Bills with status C are excluded in the query here, whereas getXmftStockByStockId drops
        // them while reading. The return value of and is not kept, so the call must extend qFilter
        // itself.
        qFilter.and(new QFilter("billstatus", "!=", "C"));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity,
                "id,billno,billstatus,treeentryentity.srcbillentryid",
                new QFilter[]{qFilter},
                "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, String> rowMap = new HashMap<>(16);
                rowMap.put("id", row.getString("id"));
                rowMap.put("billno", row.getString("billno"));
                rowMap.put("billstatus", row.getString("billstatus"));
                rowMap.put("treeentryentity.srcbillentryid", row.getString("treeentryentity.srcbillentryid"));
                // The result is keyed by source entry id, so each manufacturing entry maps to one
                // order row. When two orders point at the same entry, the later row wins.
                map.put(row.getString("treeentryentity.srcbillentryid"), rowMap);
            }
        }

        return map;
    }

    // 当前线程的当前请求内按实体与订单内码拼接键缓存的订单分录查询结果
    private static final ThreadLocal<Map<String, Map<Long, Map<String,Object>>>> orderEntryThreadLocal = new ThreadLocal<>();
    /**
     * Records which RequestContext instance the cached order data belongs to, so getOrderById can
     * tell when the thread has moved on to another request.
     */
    private static final ThreadLocal<RequestContext> orderEntryRequest = new ThreadLocal<>();

    /**
     * Returns one map per order tree entry, keyed by entry id, for the given order header ids.
     * Results are reused for later calls with the same entity and ids on the same thread within
     * the same request.
     */
    public static Map<Long, Map<String,Object>> getOrderById(Set<Long> ids,String entityName){
        String algoKey = "queryOrderById";

        Map<Long, Map<String,Object>> map = new HashMap<>(CollectionUtils.size(ids));
        if (CollectionUtils.isEmpty(ids)) {
            return map;
        }
        // The cache key is the entity name followed by each id, joined by commas in the set's
        // iteration order. For example, entity E with ids {7, 9} gives "E,7,9". The same ids
        // iterated in another order give another key and only cause a fresh query.
        StringBuilder orderKeys = new StringBuilder(entityName);
        for (Long id : ids) {
            orderKeys.append(',').append(id);
        }
        Map<String,Map<Long,Map<String,Object>>> orderDataMap = orderEntryThreadLocal.get();
        // The cache is rebuilt when none exists yet or when the current RequestContext is a
        // different object, compared by reference. This way a pooled thread serving a new request
        // never sees the previous request's data.
        if (orderDataMap == null || orderEntryRequest.get() != RequestContext.get()){
            orderDataMap = new HashMap<>();
            orderEntryThreadLocal.set(orderDataMap);
            orderEntryRequest.set(RequestContext.get());
        }
        Map<Long, Map<String, Object>> dataMap = orderDataMap.get(orderKeys.toString());
        // An empty cached result is not reused, so ids that matched no rows are queried again on
        // every call.
        if (dataMap != null && dataMap.isEmpty() == false){
            return dataMap;
        }
        QFilter qFilter = new QFilter("id", "in", ids);
        String selectFields = "id,billno,billstatus" +
                ",treeentryentity.id,treeentryentity.seq,treeentryentity.producttype,treeentryentity.material," +
                "treeentryentity.bizstatus,treeentryentity.planstatus,treeentryentity.iscontrolqty," +
                "treeentryentity.inwarmax,treeentryentity.inwarmin,treeentryentity.quainwaqty,treeentryentity.waitcheckqty," +
                "treeentryentity.unquainwaqty,treeentryentity.scrinwaqty,treeentryentity.stockqty,treeentryentity.transmittime" +
                ",treeentryentity.materielmasterid" +
                ",transactiontype,transactiontype.warehouscontrol,transactiontype.iswarehousingpick,transactiontype.warehousrang," +
                "transactiontype.isprocedure,transactiontype.isconsiderloss";
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, new QFilter[]{qFilter}, "")){
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String,Object> rowMap = new HashMap<>(64);
                rowMap.put("id", row.getLong("id"));
                rowMap.put("billno", row.getString("billno"));
                rowMap.put("billstatus", row.getString("billstatus"));
                rowMap.put("treeentryentity.id", row.getLong("treeentryentity.id"));
                // seq is stored as a String, while the ids and material values are stored as Long.
                rowMap.put("treeentryentity.seq", row.getString("treeentryentity.seq"));
                rowMap.put("treeentryentity.producttype", row.getString("treeentryentity.producttype"));
                rowMap.put("treeentryentity.material", row.getLong("treeentryentity.material"));
                rowMap.put("treeentryentity.materielmasterid", row.getLong("treeentryentity.materielmasterid"));
                rowMap.put("treeentryentity.bizstatus", row.getString("treeentryentity.bizstatus"));
                rowMap.put("treeentryentity.planstatus", row.getString("treeentryentity.planstatus"));
                rowMap.put("treeentryentity.inwarmax", row.getBigDecimal("treeentryentity.inwarmax"));
                rowMap.put("treeentryentity.inwarmin", row.getBigDecimal("treeentryentity.inwarmin"));
                rowMap.put("treeentryentity.stockqty", row.getBigDecimal("treeentryentity.stockqty"));
                rowMap.put("treeentryentity.quainwaqty", row.getBigDecimal("treeentryentity.quainwaqty"));
                rowMap.put("treeentryentity.waitcheckqty", row.getBigDecimal("treeentryentity.waitcheckqty"));
                rowMap.put("treeentryentity.unquainwaqty", row.getBigDecimal("treeentryentity.unquainwaqty"));
                rowMap.put("treeentryentity.scrinwaqty", row.getBigDecimal("treeentryentity.scrinwaqty"));
                rowMap.put("treeentryentity.iscontrolqty", row.getBoolean("treeentryentity.iscontrolqty"));
                rowMap.put("treeentryentity.transmittime", row.getDate("treeentryentity.transmittime"));
                rowMap.put("transactiontype.warehouscontrol", row.getString("transactiontype.warehouscontrol"));
                rowMap.put("transactiontype.iswarehousingpick", row.getBoolean("transactiontype.iswarehousingpick"));
                rowMap.put("transactiontype.isconsiderloss", row.getBoolean("transactiontype.isconsiderloss"));
                rowMap.put("transactiontype.warehousrang", row.getString("transactiontype.warehousrang"));
                rowMap.put("transactiontype.isprocedure", row.getString("transactiontype.isprocedure"));
                // Each tree entry gets its own map, keyed by entry id, and the header fields such
                // as billno are copied onto every entry of the same order.
                map.put(row.getLong("treeentryentity.id"), rowMap);
            }
        }
        // The map object placed in the cache is the same one returned to the caller. Any change a
        // caller makes to it is seen by later cache hits in the same request.
        orderDataMap.put(orderKeys.toString(),map);
        return map;
    }

    /**
     * Returns one map per stock entry of every bill whose orderentryid is in ids. Material
     * numbers, names and unit precision are filled in after the main query, so each row carries
     * everything the caller needs without further lookups.
     */
    public static List<Map<String, Object>> getStockByOrderEntryIdV1(Set<Long> ids, String entityName) {
        String algoKey = "getStockByOrderEntryId";
        List<Map<String, Object>> list = new ArrayList<>(128);
        if (CollectionUtils.isEmpty(ids)) {
            return list;
        }
        // Distinct material and unit ids are collected while reading rows, so each is loaded in a
        // single batch afterwards instead of once per row.
        Set<Long> materialMftIDSet = new HashSet<>(16);
        Set<Long> unitIDSet = new HashSet<>(16);
        QFilter qFilter = new QFilter("orderentryid", "in", ids);
        String selectFields = "id" +
                ",billno" +
                ",billstatus" +
                ",transactiontypeid" +
                ",transactiontypeid.warehousrang" +
                ",transactiontypeid.isconsiderloss" +
                ",orderentryid,baseqty" +
                ",stockentry.id" +//分录Id
                ",stockentry.materialid" +//物料
                ",stockentry.feedingqty" +//累计出库量
                ",stockentry.overissuecontrl" +//超发控制
                ",stockentry.demandqty" +//需求数量
                ",stockentry.fixscrap" +//固定损耗
                ",stockentry.qtynumerator" +//标准需求数量分子
                ",stockentry.qtydenominator" +//标准需求数量分母
                ",stockentry.lackraitioqty" +//短缺重算数量
                ",stockentry.rejectedqty" +//已驳回数量
                ",stockentry.qtytype" +//计量模式
                ",stockentry.actissueqty" +//已完成数量
                ",stockentry.issuemode" +//发料模式
                ",stockentry.isbackflush" +//是否倒冲
                ",stockentry.iskeypart" +//是否关键件
                ",stockentry.isbulkmaterial" +//是否散料
                ",stockentry.materialunitid";//单位

        try(DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, new QFilter[]{qFilter}, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String,Object> rowMap = new HashMap<>(64);
                rowMap.put("id", row.getLong("id"));
                rowMap.put("billno", row.getString("billno"));
                rowMap.put("billstatus", row.getString("billstatus"));
                rowMap.put("transactiontypeid", row.getLong("transactiontypeid"));
                rowMap.put("transactiontypeid.warehousrang", row.getString("transactiontypeid.warehousrang"));
                rowMap.put("transactiontypeid.isconsiderloss", row.getBoolean("transactiontypeid.isconsiderloss"));
                rowMap.put("orderentryid", row.getLong("orderentryid"));//委外订单详情id
                rowMap.put("baseqty", row.getBigDecimal("baseqty"));//订单数量
                rowMap.put("stockentry.id", row.getLong("stockentry.id"));
                rowMap.put("stockentry.materialid", row.getLong("stockentry.materialid"));
                // These four material fields start as placeholders and stay that way if no
                // material is found for the id in the enrichment loop below.
                rowMap.put("stockentry.materialid.number", "");
                rowMap.put("stockentry.materialid.name", "");
                rowMap.put("stockentry.materialid.masterid.number", "");
                rowMap.put("stockentry.materialid.masterid.name", "");
                materialMftIDSet.add(row.getLong("stockentry.materialid"));
                rowMap.put("stockentry.feedingqty", row.getBigDecimal("stockentry.feedingqty"));
                rowMap.put("stockentry.qtytype", row.getString("stockentry.qtytype"));
                rowMap.put("stockentry.overissuecontrl", row.getString("stockentry.overissuecontrl"));

                rowMap.put("stockentry.demandqty", row.getBigDecimal("stockentry.demandqty"));
                rowMap.put("stockentry.fixscrap", row.getBigDecimal("stockentry.fixscrap"));
                rowMap.put("stockentry.qtynumerator", row.getBigDecimal("stockentry.qtynumerator"));
                rowMap.put("stockentry.qtydenominator", row.getBigDecimal("stockentry.qtydenominator"));
                rowMap.put("stockentry.rejectedqty", row.getBigDecimal("stockentry.rejectedqty"));
                rowMap.put("stockentry.actissueqty", row.getBigDecimal("stockentry.actissueqty"));
                rowMap.put("stockentry.lackraitioqty", row.getBigDecimal("stockentry.lackraitioqty"));

                rowMap.put("stockentry.issuemode", row.getString("stockentry.issuemode"));
                rowMap.put("stockentry.isbackflush", row.getString("stockentry.isbackflush"));
                rowMap.put("stockentry.iskeypart", row.getBoolean("stockentry.iskeypart"));
                rowMap.put("stockentry.isbulkmaterial", row.getBoolean("stockentry.isbulkmaterial"));

                rowMap.put("stockentry.materialunitid", row.getLong("stockentry.materialunitid"));//单位
                // The precision defaults to 0 and the rounding mode to a placeholder. Both stay as
                // they are when the unit id has no match in unitMap.
                rowMap.put("stockentry.materialunitid.precision", 0);//精度
                rowMap.put("stockentry.materialunitid.precisionaccount", "");//舍入方式

                unitIDSet.add(row.getLong("stockentry.materialunitid"));

                list.add(rowMap);
            }
        }
        /** 物料 **/
        Map<Object, DynamicObject> mftMap = new HashMap<>(16);
        if (!materialMftIDSet.isEmpty()) {
            String selectProperties = "id,number,name,masterid,masterid.number,masterid.name";
            QFilter materialFilter = new QFilter("id", "in", materialMftIDSet);
            // loadFromCache returns objects keyed by primary key, and the loop below looks them up
            // with Long keys built from the stored ids.
            mftMap = BusinessDataServiceHelper.loadFromCache(
                    "bd_materialmftinfo",
                    selectProperties,
                    new QFilter[]{materialFilter});
        }

        /** 获取单位精度 **/
        Map<Object, DynamicObject> unitMap = new HashMap<>(16);
        if (!unitIDSet.isEmpty()) {
            String selectProperties = "id,number,name,precisionaccount,precision";
            QFilter unitFilter = new QFilter("id", "in", unitIDSet);
            unitMap = BusinessDataServiceHelper.loadFromCache(
                    "bd_measureunits",
                    selectProperties,
                    new QFilter[]{unitFilter});
        }

        // This second pass runs after the dataset is closed and changes the row maps already in
        // the list in place.
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> rowMap = list.get(i);

            // The stored value is rebuilt as a Long through its string form. A missing value
            // becomes 0L, which finds a unit only if one has id 0.
            Long unitID = rowMap.get("stockentry.materialunitid") == null ? 0L : Long.parseLong(rowMap.get("stockentry.materialunitid").toString());

            DynamicObject unit = unitMap.get(unitID);

            if (unit != null) {
                rowMap.put("stockentry.materialunitid.precision", unit.getInt("precision"));//精度
                rowMap.put("stockentry.materialunitid.precisionaccount", unit.getString("precisionaccount"));//舍入方式
            }

            /** 物料 **/
            Long materialmftID = rowMap.get("stockentry.materialid") == null ? 0L : Long.parseLong(rowMap.get("stockentry.materialid").toString());

            DynamicObject mftInfo = mftMap.get(materialmftID);

            if (mftInfo != null) {
                rowMap.put("stockentry.materialid.number", mftInfo.getString("number"));//编码
                rowMap.put("stockentry.materialid.name", mftInfo.getString("name"));//名称
                // masterid is read as a nested DynamicObject, whose number and name were requested
                // through masterid.number and masterid.name in selectProperties.
                rowMap.put("stockentry.materialid.masterid.number", mftInfo.getDynamicObject("masterid").getString("number"));//编码
                rowMap.put("stockentry.materialid.masterid.name", mftInfo.getDynamicObject("masterid").getString("name"));//名称
            }
        }

        return list;
    }

    /**
     * Turns a unit rounding code into a BigDecimal rounding constant for setScale: "2" gives
     * ROUND_DOWN, "3" gives ROUND_UP and any other code gives ROUND_HALF_UP. For example, 1.25 at
     * scale 1 becomes 1.2, 1.3 and 1.3 respectively. Because this is a switch on a String, a null
     * argument throws NullPointerException.
     */
    public static int getPrecisionaccount(String precisionaccount) {
        int deal = BigDecimal.ROUND_HALF_UP;
        switch (precisionaccount) {
            case "2":
                deal = BigDecimal.ROUND_DOWN;
                break;
            case "3":
                deal = BigDecimal.ROUND_UP;
                break;
            default:
                break;
        }

        return deal;
    }


    /**
    * @描述: 根据进度表分录编号获取加工进度回报分录编号
    */
    public static Map<Long, Long> querySfcReportByEntryId(Set<Long> entryIds, String entity) {
        // Maps each summary entry id to the manufacturing entry id it reports against.
        Map<Long, Long> map = new HashMap<>(256);
        if (CollectionUtils.isEmpty(entryIds)) {
            return map;
        }
        QFilter qFilter = new QFilter("sumentry.manuinbillentryid", "in", entryIds);
        String algoKey = "querySfcReportByEntryId";
        // For sfc_processreportbill the entry ids are passed as Strings, while every other entity
        // filters with the original Long set.
        if ("sfc_processreportbill".equals(entity)) {
            qFilter = new QFilter("sumentry.manuinbillentryid", "in", entryIds.stream().map(String::valueOf).collect(Collectors.toSet()));
        }

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity,
                "id,billno,billstatus,sumentry.id,sumentry.manuinbillentryid",
                new QFilter[]{qFilter},
                "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Each summary entry contributes one pair. Several summary entries may point at
                // the same manufacturing entry id, since the map is keyed by summary entry id.
                map.put(row.getLong("sumentry.id"), row.getLong("sumentry.manuinbillentryid"));
            }
        }
        return map;
    }
}
