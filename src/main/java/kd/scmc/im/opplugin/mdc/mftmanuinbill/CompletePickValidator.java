/*
 * On audit of a completion receipt, checks that enough components have been issued for the total
 * quantity received, when the order's transaction type has iswarehousingpick set. Each entry with
 * an order row id and product type C triggers one query for the order and one for its component
 * rows. Rows within the pick range compare actual issue with the quantity owed for cumulative
 * receipts. A shortfall adds an error when warehouscontrol is B and a warning otherwise.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

/**
 * 完工入库单审核：生产事务类型启用完工领料时，领料范围内的组件实际领用不能少于按入库数量应领的数量；
 * 入库控制为严格控制时报错，否则警告
 */
public class CompletePickValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (!"im_mdc_mftmanuinbill".equals(entityKey) || !"audit".equals(getOperateKey())) {
            return;
        }
        for (int i = 0; i < dataEntities.length; i++) {
            for (DynamicObject entry : dataEntities[i].getDataEntity().getDynamicObjectCollection("billentry")) {
                // Only entries linked to an order row with product type C are checked.
                if (entry.getLong("manuentryid") != 0L && "C".equals(entry.getString("producttype"))) {
                    validateEntry(dataEntities[i], entry);
                }
            }
        }
    }

    private void validateEntry(ExtendedDataEntity dataEntity, DynamicObject entry) {
        DynamicObject order = QueryServiceHelper.queryOne("pom_mftorder", "treeentryentity.stockqty,"
                        + "transactiontype.iswarehousingpick,transactiontype.warehouscontrol",
                new QFilter[]{new QFilter("treeentryentity.id", "=", entry.getLong("manuentryid"))});
        // A missing order or an unset pick flag means no check.
        if (order == null || !order.getBoolean("transactiontype.iswarehousingpick")) {
            return;
        }
        boolean strict = "B".equals(order.getString("transactiontype.warehouscontrol"));
        // Receipts already booked on the order row plus this entry's base quantity; for example,
        // 80 + 20 = 100 is the quantity the components must cover.
        BigDecimal inQty = order.getBigDecimal("treeentryentity.stockqty").add(entry.getBigDecimal("baseqty"));
        DynamicObject product = entry.getDynamicObject("material").getDynamicObject("masterid");
        List<Map<String, Object>> stocks = MftReqOutBillUtil.getStockByOrderEntryIdV1(
                Collections.singleton(entry.getLong("manuentryid")), "pom_mftstock");
        for (Map<String, Object> stock : stocks) {
            if (!isInRange(stock)) {
                continue;
            }
            int precision = (Integer) stock.get("stockentry.materialunitid.precision");
            // deal is used as a RoundingMode int code, so it must lie between 0 and 7 or setScale
            // and RoundingMode.valueOf throw.
            int deal = MftReqOutBillUtil.getPrecisionaccount((String) stock.get("stockentry.materialunitid.precisionaccount"));
            // 实际领用 = 实发 - 退料 + 补料
            BigDecimal actual = dec(stock, "stockentry.actissueqty").subtract(dec(stock, "stockentry.rejectedqty"))
                    .add(dec(stock, "stockentry.feedingqty"));
            BigDecimal should = getShouldQty(stock, inQty, precision, deal);
            // The comparison uses unrounded values; only the message shows them rounded to the
            // unit precision.
            if (actual.compareTo(should) < 0) {
                String message = String.format(ResManager.loadKDString("存在未完全领料的物料：入库产品编码[%1$s] 产品名称[%2$s] 入库基本数量[%3$s]，物料编码[%4$s] 物料名称[%5$s]应领用[%6$s]，实际领用[%7$s]",
                        "CompletePickValidator_0", "scmc-mm-mdc"), product.getString("number"), product.getString("name"),
                        inQty.stripTrailingZeros().toPlainString(), stock.get("stockentry.materialid.masterid.number"),
                        stock.get("stockentry.materialid.masterid.name"),
                        should.setScale(precision, deal).stripTrailingZeros().toPlainString(),
                        actual.setScale(precision, deal).stripTrailingZeros().toPlainString());
                if (strict) {
                    addErrorMessage(dataEntity, message);
                } else {
                    addWarningMessage(dataEntity, message);
                }
            }
        }
    }

    /**
     * 应领数量：用量类型为变动时按累计入库数量折算（考虑损耗时按(需求-固定损耗)/工单数量，否则按分子/分母），
     * 超发控制为B时不超过短缺重算数量；其它用量类型取需求数量
     */
    private BigDecimal getShouldQty(Map<String, Object> stock, BigDecimal inQty, int precision, int deal) {
        // Quantity types A and C scale with receipts. Any other type, null included, requires the
        // full demand quantity.
        String qtyType = (String) stock.get("stockentry.qtytype");
        if (!"A".equals(qtyType) && !"C".equals(qtyType)) {
            return dec(stock, "stockentry.demandqty");
        }
        BigDecimal should;
        if (Boolean.TRUE.equals(stock.get("transactiontypeid.isconsiderloss"))) {
            // With loss considered, the quantity is inQty × (demand − fixscrap) / baseqty. For
            // example, 100 × (210 − 10) / 200 = 100. A zero or missing baseqty throws
            // ArithmeticException.
            should = inQty.multiply(dec(stock, "stockentry.demandqty").subtract(dec(stock, "stockentry.fixscrap")))
                    .divide(dec(stock, "baseqty"), precision, RoundingMode.valueOf(deal));
        } else {
            // Otherwise it is inQty × numerator / denominator at 8 decimals; for example, 100 × 2
            // / 1 = 200.
            should = inQty.multiply(dec(stock, "stockentry.qtynumerator"))
                    .divide(dec(stock, "stockentry.qtydenominator"), 8, RoundingMode.HALF_UP);
        }
        // When overissuecontrl is B, the result is capped at lackraitioqty, so 200 becomes 150 if
        // that field is 150.
        if ("B".equals(stock.get("stockentry.overissuecontrl")) && should.compareTo(dec(stock, "stockentry.lackraitioqty")) > 0) {
            should = dec(stock, "stockentry.lackraitioqty");
        }
        return should;
    }

    /**
     * 领料范围：A 倒冲以外的非散料，B 关键件，C 非散料；发料方式为不发料的不校验
     */
    private boolean isInRange(Map<String, Object> stock) {
        // Rows with issue mode C are never checked.
        if ("C".equals(stock.get("stockentry.issuemode"))) {
            return false;
        }
        boolean bulk = Boolean.TRUE.equals(stock.get("stockentry.isbulkmaterial"));
        // A null range becomes the string "null" and falls to default, which excludes the row.
        switch (String.valueOf(stock.get("transactiontypeid.warehousrang"))) {
            case "A":
                // Range A takes non-bulk rows whose isbackflush value is A.
                return !bulk && "A".equals(stock.get("stockentry.isbackflush"));
            case "B":
                return Boolean.TRUE.equals(stock.get("stockentry.iskeypart"));
            case "C":
                return !bulk;
            default:
                return false;
        }
    }

    /**
     * Missing values count as zero; any present value must be a BigDecimal for the cast.
     */
    private static BigDecimal dec(Map<String, Object> stock, String key) {
        Object value = stock.get(key);
        return value == null ? BigDecimal.ZERO : (BigDecimal) value;
    }
}
