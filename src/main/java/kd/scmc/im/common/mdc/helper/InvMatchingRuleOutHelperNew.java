/*
 * Splits the entries of an issue bill by the stock found under each material's outbound rule, and
 * builds a new billentry collection instead of editing the bill. An entry with no rule or a
 * non-positive quantity passes through as one copy. Otherwise MatchingRuleOutHelper's splits each
 * become one copy. A shortfall writes a line to the message and drops that entry. The caller gets
 * a map of success (true when no message was written), message and result.
 */
package kd.scmc.im.common.mdc.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MatchingRuleOutHelper;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 新匹配规则出库：按物料出库规则从即时库存拆分领料单分录
 */
public class InvMatchingRuleOutHelperNew {

    /**
     * When pagecachebfinvqty is "true", an entry short of stock still goes ahead with its splits.
     * If res is not null, the entry is recorded there through StockBackFlushUtils.setErr.
     */
    public static Map<String, Object> invAccQueryForMatchingRule(DynamicObject targetBill, String pagecachebfinvqty,
        Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res) {
        Object orgId = targetBill.getDynamicObject("org").getPkValue();
        // An empty collection taken from a new bill of the same entity type gives rows of the
        // right type, so the output never touches the source bill's entries.
        DynamicObjectCollection billEntry = BusinessDataServiceHelper
            .newDynamicObject(targetBill.getDataEntityType().getName()).getDynamicObjectCollection("billentry");
        StringBuilder message = new StringBuilder();
        for (DynamicObject entry : targetBill.getDynamicObjectCollection("billentry")) {
            DynamicObject materialInfo = entry.getDynamicObject("material");
            String rule = materialInfo == null ? null : materialInfo.getString("outboundrules");
            // This check also covers a null material, before masterid is read below.
            if (StringUtils.isEmpty(rule) || entry.getBigDecimal("qty").signum() <= 0) {
                addEntry(billEntry, entry, null);
                continue;
            }
            Map<String, Object> params = new HashMap<>(16);
            params.put("material", materialInfo.getDynamicObject("masterid").getPkValue());
            params.put("org", orgId);
            // putId skips values that are not objects, so an empty status, owner or warehouse
            // leaves its key out of the match parameters instead of putting null.
            putId(params, "invstatus", entry.get("outinvstatus"));
            putId(params, "invtype", entry.get("outinvtype"));
            putId(params, "owner", entry.get("outowner"));
            putId(params, "keeper", entry.get("outkeeper"));
            putId(params, "warehouse", entry.get("warehouse"));
            putId(params, "location", entry.get("location"));
            params.put("ownertype", entry.get("outownertype"));
            params.put("keepertype", entry.get("outkeepertype"));
            List<QFilter> lotFilter = new ArrayList<>(2);
            lotFilter.add(new QFilter("material", "=", materialInfo.getPkValue()));
            lotFilter.add(new QFilter("org", "=", orgId));
            boolean useLotMainFile = LotMainFileHelper.isUseLotMainFile();
            Map<String, Object> info = MatchingRuleOutHelper.getInsertEntryInfo(
                MatchingRuleOutHelper.getLotinTracksDataSet(lotFilter, useLotMainFile), entry.getBigDecimal("qty"),
                params, MatchingRuleOutHelper.getOrderByRule(rule), true, "im_purinbill", null, null, useLotMainFile);
            BigDecimal qty = (BigDecimal)info.get("qty");
            BigDecimal count = (BigDecimal)info.get("count");
            DynamicObject material = materialInfo.getDynamicObject("masterid");
            // Example: the returned qty is 100 and count is 60. Without the flag, the entry is
            // reported short and skipped entirely. With the flag, its splits are still added. A
            // count of zero or less is reported short in every case.
            if (count.signum() <= 0 || (!"true".equals(pagecachebfinvqty) && qty.compareTo(count) > 0)) {
                message.append(String.format(ResManager.loadKDString("分录第%1$s行批次倒冲物料%2$s（%3$s），库存数量短缺；",
                    "InvMatchingRuleOutHelperNew_0", "scmc-mm-mdc"), entry.getInt("seq"), material.getString("name"),
                    material.getString("number")));
                continue;
            }
            if (qty.compareTo(count) > 0 && res != null) {
                StockBackFlushUtils.setErr(entry, res, stockBFMap, "E");
            }
            // An entry whose checks pass but whose entryInfo list is empty adds no row.
            for (Map<String, Object> split : (List<Map<String, Object>>)info.get("entryInfo")) {
                addEntry(billEntry, entry, split);
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", message.length() == 0);
        result.put("message", message.toString());
        result.put("result", billEntry);
        return result;
    }

    private static void putId(Map<String, Object> params, String key, Object value) {
        if (value instanceof DynamicObject) {
            params.put(key, ((DynamicObject)value).getPkValue());
        }
    }

    private static void addEntry(DynamicObjectCollection billEntry, DynamicObject entry, Map<String, Object> split) {
        // seq is set from the output position, so numbers run 1..n across passed-through rows and
        // split rows alike.
        DynamicObject newEntry = (DynamicObject)OrmUtils.clone(entry, false, true);
        newEntry.set("seq", billEntry.size() + 1);
        if (split != null) {
            // Splits only come from entries with positive qty, so the divisor is never zero.
            // Example: entry qty 10, baseqty 20.00 and split qty 4 give a rate of 0.4 and a
            // baseqty of 8.00, rounded half-up at the original scale. The second-unit quantity is
            // scaled the same way.
            BigDecimal rate = ((BigDecimal)split.get("qty")).divide(entry.getBigDecimal("qty"), 10, BigDecimal.ROUND_HALF_UP);
            newEntry.set("qty", split.get("qty"));
            newEntry.set("baseqty", entry.getBigDecimal("baseqty").multiply(rate)
                .setScale(entry.getBigDecimal("baseqty").scale(), BigDecimal.ROUND_HALF_UP));
            newEntry.set("qtyunit2nd", entry.getBigDecimal("qtyunit2nd").multiply(rate)
                .setScale(entry.getBigDecimal("qtyunit2nd").scale(), BigDecimal.ROUND_HALF_UP));
            newEntry.set("warehouse", split.get("warehouse"));
            newEntry.set("location", split.get("location"));
            newEntry.set("lot", split.get("lot"));
            newEntry.set("lotnumber", split.get("lotnumber"));
            newEntry.set("producedate", parse((String)split.get("producedate")));
            newEntry.set("expirydate", parse((String)split.get("expirydate")));
        }
        billEntry.add(newEntry);
    }

    /**
     * Dates are read as yyyy-MM-dd; null or unparseable text gives null instead of failing the
     * split.
     */
    private static Date parse(String date) {
        try {
            return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
