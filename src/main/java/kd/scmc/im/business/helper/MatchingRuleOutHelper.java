/*
 * Allocates an outbound quantity across on-hand stock batches. getInsertEntryInfo turns the lot
 * tracking dataset into a lot-number map and queries real balances that match the supplied
 * dimensions. It sorts them by the date column chosen by getOrderByRule and fills the demand
 * greedily from the earliest batch. It returns the demand, the total available in qualifying
 * batches and one split-line map per batch used. The dataset passed in is consumed and closed.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 匹配规则出库：按出库规则排序批次库存并分配出库数量
 */
public class MatchingRuleOutHelper {
    /**
     * Each of these dimensions becomes an equality filter on the balance query whenever params
     * holds a non-null value for it.
     */
    private static final String[] DIMS = {"material", "invstatus", "baseunit", "auxpty", "warehouse", "location",
        "project", "invtype", "ownertype", "owner", "keepertype", "keeper", "org"};

    /** 出库规则 B 近效期先出（按到期日），其他按生产日期先进先出 */
    public static List<String> getOrderByRule(String outboundRule) {
        // Rule B orders by expiry date; every other value, including null, orders by production
        // date.
        return Collections.singletonList("B".equals(outboundRule) ? "expirydate" : "producedate");
    }

    /** 批号入库跟踪（启用批号主档时只取关联了批号主档的跟踪） */
    public static DataSet getLotinTracksDataSet(List<QFilter> filters, boolean useLotMainFile) {
        List<QFilter> all = new ArrayList<>(filters);
        if (useLotMainFile) {
            // Keeps only tracks linked to a lot record, that is, with a non-zero lot id.
            all.add(new QFilter("lot", "!=", 0L));
        }
        return QueryServiceHelper.queryDataSet("getLotinTracksDataSet", "im_lotintrack", "lot,lotnumber",
            all.toArray(new QFilter[0]), null);
    }

    /**
     * 按规则顺序从即时库存分配数量
     * @return qty 需求数量，count 可用数量，entryInfo 拆分行信息
     */
    public static Map<String, Object> getInsertEntryInfo(DataSet lotInTracks, BigDecimal qty, Map<String, Object> params,
        List<String> orderByRule, boolean isOut, String entityNumber, Object arg7, Object arg8, boolean useLotMainFile) {
        // Maps lot number to lot id; if the same number appears twice, the later row wins.
        Map<String, Object> lots = new HashMap<>(16);
        for (Row row : lotInTracks) {
            lots.put(row.getString("lotnumber"), row.get("lot"));
        }
        // The dataset is closed here, so callers cannot iterate it again.
        lotInTracks.close();
        List<QFilter> filters = new ArrayList<>(DIMS.length);
        for (String dim : DIMS) {
            if (params.get(dim) != null) {
                filters.add(new QFilter(dim, "=", params.get(dim)));
            }
        }
        // Only balances with a positive base quantity take part.
        filters.add(new QFilter("baseqty", ">", BigDecimal.ZERO));
        DynamicObjectCollection balances = QueryServiceHelper.query("im_inv_realbalance",
            "auxpty,warehouse,location,lotnum,project,producedate,expirydate,qty,baseqty", filters.toArray(new QFilter[0]));
        String orderBy = orderByRule.get(0);
        // Sorts ascending by the chosen date, with rows that lack a date last.
        balances.sort((a, b) -> compareDate(a.getDate(orderBy), b.getDate(orderBy)));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        BigDecimal count = BigDecimal.ZERO;
        BigDecimal rest = qty;
        List<Map<String, Object>> entryInfo = new ArrayList<>(balances.size());
        for (DynamicObject balance : balances) {
            // An empty lot map applies no lot restriction; otherwise, balances whose lot number
            // was not tracked are skipped.
            if (!lots.isEmpty() && !lots.containsKey(balance.getString("lotnum"))) {
                continue;
            }
            // count includes every qualifying batch, even after the demand is met, so it reports
            // the total available.
            count = count.add(balance.getBigDecimal("qty"));
            if (rest.signum() <= 0) {
                continue;
            }
            // Takes what the batch can give: a demand of 10 over batches of 6 and 8 yields splits
            // of 6 and 4, with count 14.
            BigDecimal take = rest.min(balance.getBigDecimal("qty"));
            rest = rest.subtract(take);
            Map<String, Object> info = new HashMap<>(16);
            info.put("qty", take);
            info.put("auxpty", balance.get("auxpty"));
            info.put("warehouse", balance.get("warehouse"));
            info.put("location", balance.get("location"));
            info.put("project", balance.get("project"));
            info.put("lotnumber", balance.getString("lotnum"));
            Object lot = lots.get(balance.getString("lotnum"));
            // The lot object is loaded only when the lot number has a tracked id.
            info.put("lot", lot == null ? null : BusinessDataServiceHelper.loadSingleFromCache(lot, "bd_lot"));
            Date producedate = balance.getDate("producedate");
            Date expirydate = balance.getDate("expirydate");
            // Dates are returned as yyyy-MM-dd strings, or as null.
            info.put("producedate", producedate == null ? null : format.format(producedate));
            info.put("expirydate", expirydate == null ? null : format.format(expirydate));
            entryInfo.add(info);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("qty", qty);
        result.put("count", count);
        result.put("entryInfo", entryInfo);
        return result;
    }

    /**
     * Null-last comparison: a null date ranks after any real date, and two nulls are equal.
     */
    private static int compareDate(Date a, Date b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        return a.compareTo(b);
    }
}
