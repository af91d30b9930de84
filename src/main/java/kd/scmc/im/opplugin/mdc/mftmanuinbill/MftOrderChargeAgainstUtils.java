/*
 * On audit or unaudit of charge-off bills, rewrites quantities on the pom_mftorder rows their
 * entries point to. calMftChargeAgainst loads each referenced order once into a map keyed by
 * manubillid. It then has chargeAgainst rewrite the matching row's quality-status quantity and
 * stockqty, and saves every touched order in one call at the end.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 完工入库红冲单审核/反审核时，按质量状态冲减（恢复）生产工单行的入库数量
 */
public class MftOrderChargeAgainstUtils {

    public static void calMftChargeAgainst(String operationKey, List<ExtendedDataEntity> selectedRows) {
        if (!"audit".equals(operationKey) && !"unaudit".equals(operationKey)) {
            return;
        }
        Map<Long, DynamicObject> orders = new HashMap<>(16);
        for (ExtendedDataEntity selected : selectedRows) {
            DynamicObject bill = selected.getDataEntity();
            // Non-charge-off bills are left alone. If none of the selected bills is a charge-off,
            // orders stays empty and nothing is saved.
            if (!bill.getBoolean("ischargeoff")) {
                continue;
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                long orderId = entry.getLong("manubillid");
                DynamicObject order = orders.get(orderId);
                // manubillid 0 means no order. An id that loads nothing is skipped but not cached,
                // so it is loaded again for the next entry that uses it.
                if (order == null && orderId != 0L) {
                    order = BusinessDataServiceHelper.loadSingle(orderId, "pom_mftorder");
                    if (order == null) {
                        continue;
                    }
                    orders.put(orderId, order);
                }
                if (order == null) {
                    continue;
                }
                for (DynamicObject orderRow : order.getDynamicObjectCollection("treeentryentity")) {
                    // Every row of the order is scanned, and only the row whose id equals the
                    // entry's manuentryid is changed.
                    if (orderRow.getLong("id") == entry.getLong("manuentryid")) {
                        chargeAgainst(operationKey, orderRow, entry);
                    }
                }
            }
        }
        if (!orders.isEmpty()) {
            // Whole orders are saved, including the rows this pass did not change.
            SaveServiceHelper.save(orders.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * 红冲单基本数量为负：审核时加到工单行对应质量状态的入库数量和已入库数量上，反审核时减回
     */
    private static void chargeAgainst(String operationKey, DynamicObject orderRow, DynamicObject entry) {
        String qtyField = getQualityQtyField(entry.getString("qualitystatus"));
        Map<String, Object> orderQty = new HashMap<>(4);
        // getQualityQTY reads the order's current value from this map by field key and applies the
        // entry's baseqty according to the operation.
        orderQty.put(qtyField, orderRow.getBigDecimal(qtyField));
        orderQty.put("stockqty", orderRow.getBigDecimal("stockqty"));
        BigDecimal qualityQty = MftManuInBillAuditOp.getQualityQTY(operationKey, orderQty, qtyField, entry, "baseqty");
        BigDecimal stockQty = MftManuInBillAuditOp.getQualityQTY(operationKey, orderQty, "stockqty", entry, "baseqty");
        orderRow.set(qtyField, qualityQty);
        orderRow.set("stockqty", stockQty);
    }

    /**
     * B maps to unquainwaqty, C to waitcheckqty and D to scrinwaqty. Any other code falls to
     * quainwaqty. A null status makes the String switch throw NullPointerException.
     */
    private static String getQualityQtyField(String qualityStatus) {
        switch (qualityStatus) {
            case "B":
                return "unquainwaqty";
            case "C":
                return "waitcheckqty";
            case "D":
                return "scrinwaqty";
            default:
                return "quainwaqty";
        }
    }
}
