/*
 * Writes allocation state back to t_im_mdc_shdifsharedetail rows, keyed by fentryid, after pushes,
 * saves, audits and reversals of downstream bills. Every write is a batched SQL update on the scm
 * route. Failure paths set status and remark. Status A on reversal also clears the downstream bill
 * number and quantity. Audit success sets C with the number and quantity read from the target
 * bills.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 领料差异分摊明细（t_im_mdc_shdifsharedetail）的生成状态、信息、下游单号回写
 * 分配状态 assignstauts：A 未分配（下推、保存、提交、审核失败或已撤销），C 已分配（撤销失败时仍为已分配）
 */
public class BackDiffShareUtil {
    private static final String TABLE = "t_im_mdc_shdifsharedetail";

    /** 明细分录id拼成 sql in 串 */
    public static String getSqlId(Map<Long, BigDecimal> map) {
        // Example: keys 11 and 12 give "11,12"; an empty map gives an empty string.
        return map.keySet().stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /** 领退料单的来源分摊明细分录id -> 数量合计 */
    public static Map<Long, BigDecimal> getupdateDetailMap(Set<Long> billIds) {
        Map<Long, BigDecimal> map = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("im_mdc_mftreturnorder",
            "billentry.srcbillentryid,billentry.qty", new QFilter[] {new QFilter("id", "in", billIds)})) {
            // Quantities of return-order rows that point at the same source entry are summed; for
            // example, 2 and 3 for entry 11 give 11 -> 5.
            map.merge(row.getLong("billentry.srcbillentryid"), row.getBigDecimal("billentry.qty"), BigDecimal::add);
        }
        return map;
    }

    /** 撤销生成后回写：状态A时清空下游单号和已生成数量 */
    public static void updateDetailMsg(String status, Map<Long, BigDecimal> detailMap, Set<Long> billIds, String msg) {
        if ("A".equals(status)) {
            update("fassignstauts=?,fassignremark=?,fshdiffshareno='',fassignnum=0", detailMap.keySet(), status, msg);
        } else {
            update("fassignstauts=?,fassignremark=?", detailMap.keySet(), status, msg);
        }
    }

    /** 下推失败 */
    public static void updateDiffShareDetail(String msg, Map<Long, DynamicObject> detailRows, String targetEntity,
        String status) {
        update("fassignstauts=?,fassignremark=?", detailRows.keySet(), status, msg);
    }

    /** 保存、提交、审核失败 */
    public static void updateDiffShareDetailError(String msg, List<Long> detailEntryIds, String targetEntity,
        String status) {
        update("fassignstauts=?,fassignremark=?", detailEntryIds, status, msg);
    }

    /** 审核成功：回写下游单号、已生成数量 */
    public static void updateSuccessDiffShareDetail(Map<Object, String> billNos, List<Long> detailEntryIds,
        String targetEntity) {
        List<Object[]> params = new ArrayList<>(detailEntryIds.size());
        for (DynamicObject row : QueryServiceHelper.query(targetEntity, "id,billentry.srcbillentryid,billentry.qty",
            new QFilter[] {new QFilter("id", "in", billNos.keySet())})) {
            Long entryId = row.getLong("billentry.srcbillentryid");
            if (detailEntryIds.contains(entryId)) {
                // When several target rows share one source entry, each adds an update for the
                // same fentryid, and the last one in the batch sets fassignnum.
                params.add(new Object[] {billNos.get(row.get("id")), row.getBigDecimal("billentry.qty"), entryId});
            }
        }
        DB.executeBatch(DBRoute.of("scm"), "update " + TABLE
            + " set fassignstauts='C',fassignremark='',fshdiffshareno=?,fassignnum=? where fentryid=?", params);
    }

    private static void update(String set, Collection<Long> entryIds, String status, String msg) {
        List<Object[]> params = new ArrayList<>(entryIds.size());
        for (Long entryId : entryIds) {
            // The parameter order must match the placeholders: status, remark, then entry id.
            params.add(new Object[] {status, msg, entryId});
        }
        DB.executeBatch(DBRoute.of("scm"), "update " + TABLE + " set " + set + " where fentryid=?", params);
    }
}
