/*
 * Recalculates the price and tax figures of bill-entry rows after a field is edited. calByChange
 * decides the scope: a header field reruns calRow for every row, a row field reruns it only for
 * the changed rows, and any other field does nothing. calRow reconciles price with tax-inclusive
 * price, then settles the actual price from the edited field or from the stored discount. From the
 * actual price it derives amount, tax, total and discount total, and writes them back with
 * local-currency amounts. The istax header flag decides whether the tax-inclusive price is the
 * base for discounts and totals.
 */
package kd.scmc.im.business.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.consts.Constants;
import kd.scmc.im.enums.DiscountTypeEnum;

/**
 * 单据界面的价税计算：单价、含税单价、税率、折扣、实际单价、金额、税额、价税合计，以及按汇率折算的本位币金额
 */
public class TaxAlgorithmForForm {
    private static final String ENTRY = "billentry";
    /**
     * Edits to these row fields recalculate only the changed rows. A key that calRow has no branch
     * for, such as qty, takes the default path, where the stored discount settings decide the
     * actual price.
     */
    private static final Set<String> ROW_FIELDS = new HashSet<>(Arrays.asList("qty", "price", "priceandtax",
            "taxrateid", "taxrate", "discounttype", "discountrate", "discountamount", "actualprice", "actualtaxprice",
            "amount", "amountandtax", "taxamount", "ispresent"));
    /**
     * A change to any of these header fields affects every row, so all rows are recalculated.
     */
    private static final Set<String> HEAD_FIELDS = new HashSet<>(Arrays.asList("istax", "exchangerate",
            "settlecurrency", "currency"));

    private final IFormView view;

    public TaxAlgorithmForForm(IFormView view) {
        this.view = view;
    }

    /**
     * 按变化的字段重算变化的行（表头字段则重算所有行）
     */
    public void calByChange(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (HEAD_FIELDS.contains(key)) {
            calByChange(key);
        } else if (ROW_FIELDS.contains(key)) {
            for (ChangeData change : e.getChangeSet()) {
                // A change can carry several ChangeData entries, one per affected row, and each
                // row is recalculated on its own.
                calRow(key, change.getRowIndex());
            }
        }
    }

    /**
     * 按字段重算所有行
     */
    public void calByChange(String key) {
        int count = view.getModel().getEntryRowCount(ENTRY);
        for (int i = 0; i < count; i++) {
            // Each row is computed only from its own values and the header, so the row order does
            // not affect the result.
            calRow(key, i);
        }
    }

    private void calRow(String key, int row) {
        IDataModel model = view.getModel();
        // With istax set, discounts and totals start from the tax-inclusive price; a null flag
        // counts as false.
        boolean isTax = Boolean.TRUE.equals(model.getValue("istax"));
        // Unit prices and amounts round to the settlement currency's own precisions.
        int pp = precision("settlecurrency", "priceprecision");
        int ap = precision("settlecurrency", "amtprecision");
        BigDecimal qty = dec(model.getValue("qty", row));
        // Tax factor, e.g. a rate of 13 gives 1.13; dividing by 100 always terminates, so the
        // exact divide needs no scale.
        BigDecimal rate1 = BigDecimal.ONE.add(dec(model.getValue("taxrate", row)).divide(BigDecimalConstants.ONEHUNDRED));
        BigDecimal price = dec(model.getValue("price", row));
        BigDecimal priceAndTax = dec(model.getValue("priceandtax", row));
        // Editing price, or any field other than priceandtax while tax is excluded, derives the
        // tax-inclusive price from price; otherwise price is derived back. Example: price 100 at
        // 13 gives 113.00, and editing priceandtax to 113 gives price 100.00.
        if ("price".equals(key) || !"priceandtax".equals(key) && !isTax) {
            priceAndTax = price.multiply(rate1).setScale(pp, RoundingMode.HALF_UP);
        } else {
            price = div(priceAndTax, rate1, pp);
        }
        BigDecimal base = isTax ? priceAndTax : price;

        String type = (String) model.getValue("discounttype", row);
        BigDecimal discountRate = dec(model.getValue("discountrate", row));
        // Stays null unless the edited field fixes the actual price directly; null leaves it to
        // the discount settings below.
        BigDecimal actual = null;
        if ("actualprice".equals(key) || "actualtaxprice".equals(key)) {
            // The actual price is held on the base side, so an edit to the field on the other side
            // is converted by the tax factor.
            actual = isTax ? dec(model.getValue("actualtaxprice", row)) : dec(model.getValue("actualprice", row));
            if ("actualprice".equals(key) && isTax) {
                actual = dec(model.getValue("actualprice", row)).multiply(rate1).setScale(pp, RoundingMode.HALF_UP);
            } else if ("actualtaxprice".equals(key) && !isTax) {
                actual = div(dec(model.getValue("actualtaxprice", row)), rate1, pp);
            }
        } else if ("amount".equals(key) || "amountandtax".equals(key)) {
            BigDecimal amount = dec(model.getValue(key, row));
            if ("amount".equals(key) && isTax) {
                amount = amount.multiply(rate1);
            } else if ("amountandtax".equals(key) && !isTax) {
                amount = div(amount, rate1, ap);
            }
            // An edited total becomes a unit price by dividing by qty, and zero qty falls back to
            // the base. Example: tax excluded, amountandtax 226 at 13 gives 200.00, and qty 2
            // gives 100.00.
            actual = qty.signum() == 0 ? base : div(amount, qty, pp);
        } else if ("discountamount".equals(key)) {
            // Backs the unit price out of an edited discount total: base 100, qty 4 and discount
            // 40 give (400 - 40) / 4 = 90.00.
            actual = qty.signum() == 0 ? base : div(base.multiply(qty).subtract(dec(model.getValue(key, row))), qty, pp);
        }
        if (actual != null) {
            // A deviation from the base with no discount type is recorded as a unit discount.
            // Without it, the next recalculation would take the default branch and reset the
            // actual price to the base.
            if (actual.compareTo(base) != 0 && (type == null || type.isEmpty() || DiscountTypeEnum.NULL.getValue().equals(type))) {
                type = DiscountTypeEnum.UNITDIS.getValue();
            }
            if (DiscountTypeEnum.DISRATE.getValue().equals(type)) {
                // Percentage discount to 4 places: base 113 and actual 101.70 give 10.0000; a zero
                // base gives zero instead of dividing by zero.
                discountRate = base.signum() == 0 ? Constants.ZERO : div(base.subtract(actual).multiply(BigDecimalConstants.ONEHUNDRED), base, 4);
            } else if (DiscountTypeEnum.UNITDIS.getValue().equals(type)) {
                // For a unit discount, discountrate holds the amount taken off each unit, e.g. 113
                // - 101.70 = 11.30.
                discountRate = base.subtract(actual);
            }
        } else if (DiscountTypeEnum.DISRATE.getValue().equals(type)) {
            // Forward direction: 10 percent off a base of 113 gives 113 × 90 / 100 = 101.70.
            actual = base.multiply(BigDecimalConstants.ONEHUNDRED.subtract(discountRate)).divide(BigDecimalConstants.ONEHUNDRED)
                    .setScale(pp, RoundingMode.HALF_UP);
        } else if (DiscountTypeEnum.UNITDIS.getValue().equals(type)) {
            actual = base.subtract(discountRate);
        } else {
            actual = base;
        }
        // Both actual prices come from the one on the base side, so they differ by the tax factor
        // within rounding.
        BigDecimal actualPrice = isTax ? div(actual, rate1, pp) : actual.setScale(pp, RoundingMode.HALF_UP);
        BigDecimal actualTaxPrice = isTax ? actual.setScale(pp, RoundingMode.HALF_UP) : actual.multiply(rate1).setScale(pp, RoundingMode.HALF_UP);

        BigDecimal amount;
        BigDecimal taxAmount;
        BigDecimal amountAndTax;
        // An edited tax amount keeps the stored total and moves the difference into the net
        // amount; tax is not recomputed from the rate.
        if ("taxamount".equals(key)) {
            taxAmount = dec(model.getValue("taxamount", row));
            amountAndTax = dec(model.getValue("amountandtax", row));
            amount = amountAndTax.subtract(taxAmount);
        } else if (isTax) {
            // Tax-inclusive path: the total comes first and tax is carved out as total × rate / (1
            // + rate). Example: 101.70 × 2 = 203.40, giving tax 23.40 and amount 180.00.
            amountAndTax = actualTaxPrice.multiply(qty).setScale(ap, RoundingMode.HALF_UP);
            taxAmount = div(amountAndTax.multiply(rate1.subtract(BigDecimal.ONE)), rate1, ap);
            amount = amountAndTax.subtract(taxAmount);
        } else {
            // Tax-exclusive path: the net amount comes first and tax is added on top, so amount
            // plus tax equals the total exactly.
            amount = actualPrice.multiply(qty).setScale(ap, RoundingMode.HALF_UP);
            taxAmount = amount.multiply(rate1.subtract(BigDecimal.ONE)).setScale(ap, RoundingMode.HALF_UP);
            amountAndTax = amount.add(taxAmount);
        }
        // The discount total is the undiscounted base total minus the actual total on the same
        // side; in the example, 226.00 - 203.40 = 22.60.
        BigDecimal discountAmount = base.multiply(qty).setScale(ap, RoundingMode.HALF_UP).subtract(isTax ? amountAndTax : amount);

        // 本位币金额 = 金额 × 汇率，按本位币金额精度
        BigDecimal exchangeRate = dec(model.getValue("exchangerate"));
        int localAp = precision("currency", "amtprecision");

        // All derived values are written together between beginInit and endInit, and the grid is
        // then refreshed so the view shows them.
        model.beginInit();
        model.setValue("price", price, row);
        model.setValue("priceandtax", priceAndTax, row);
        model.setValue("discounttype", type, row);
        model.setValue("discountrate", discountRate, row);
        model.setValue("actualprice", actualPrice, row);
        model.setValue("actualtaxprice", actualTaxPrice, row);
        model.setValue("amount", amount, row);
        model.setValue("taxamount", taxAmount, row);
        model.setValue("amountandtax", amountAndTax, row);
        model.setValue("discountamount", discountAmount, row);
        // A null exchange rate reads as zero, which makes all three local amounts zero.
        model.setValue("curamount", amount.multiply(exchangeRate).setScale(localAp, RoundingMode.HALF_UP), row);
        model.setValue("curtaxamount", taxAmount.multiply(exchangeRate).setScale(localAp, RoundingMode.HALF_UP), row);
        model.setValue("curamountandtax", amountAndTax.multiply(exchangeRate).setScale(localAp, RoundingMode.HALF_UP), row);
        model.endInit();
        BillViewHelper.updateViewRow(view, row, ENTRY);
    }

    private int precision(String currencyField, String prop) {
        DynamicObject currency = (DynamicObject) view.getModel().getValue(currencyField);
        // With no currency chosen, both precisions fall back to 2 decimal places.
        return currency == null ? 2 : currency.getInt(prop);
    }

    private static BigDecimal div(BigDecimal a, BigDecimal b, int scale) {
        // Rounds half up at the given scale. A zero divisor throws ArithmeticException, so calRow
        // checks qty and base for zero before dividing by them.
        return a.divide(b, scale, RoundingMode.HALF_UP);
    }

    private static BigDecimal dec(Object value) {
        // Empty cells read as zero; any non-null value must already be a BigDecimal.
        return value == null ? Constants.ZERO : (BigDecimal) value;
    }
}
