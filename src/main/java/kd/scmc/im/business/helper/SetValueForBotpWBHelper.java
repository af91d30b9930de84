/*
 * Keeps an inbound bill's remaining returnable and settleable quantities in step with its
 * quantities. Each remaining figure is the row quantity minus what was already returned or
 * settled, written between beginInit and endInit. After a copy, the returned and settled figures
 * are zeroed first, so each remaining figure equals the row quantity.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 入库单下游回写数量（退货、结算）的默认值
 */
public class SetValueForBotpWBHelper {

    /**
     * 数量、单位变化后，重算剩余可退数量、剩余可结算数量
     */
    public static void purInSetValueByQtyChange(IDataModel model, int rowIndex) {
        model.beginInit();
        setRemain(model, rowIndex);
        model.endInit();
    }

    /**
     * 复制后，清空已退、已结算数量，剩余数量为单据数量
     */
    public static void purInAfterCopyData(IDataModel model) {
        model.beginInit();
        int count = model.getEntryRowCount("billentry");
        for (int i = 0; i < count; i++) {
            model.setValue("returnqty", BigDecimal.ZERO, i);
            model.setValue("returnbaseqty", BigDecimal.ZERO, i);
            model.setValue("joinpriceqty", BigDecimal.ZERO, i);
            // Runs after the zeroing above, so the remaining figures are computed from the cleared
            // values.
            setRemain(model, i);
        }
        model.endInit();
    }

    /**
     * WebAPI 引入后补充剩余数量
     */
    public static void purInSetValueByWabApi(IDataModel model) {
        // Bills brought in through WebAPI get the same treatment as copies.
        purInAfterCopyData(model);
    }

    private static void setRemain(IDataModel model, int rowIndex) {
        // Example: qty 10 and returnqty 3 give remainreturnqty 7; the remaining settleable figure
        // is also measured against qty, not baseqty.
        model.setValue("remainreturnqty", subtract(model.getValue("qty", rowIndex), model.getValue("returnqty", rowIndex)), rowIndex);
        model.setValue("remainreturnbaseqty", subtract(model.getValue("baseqty", rowIndex), model.getValue("returnbaseqty", rowIndex)), rowIndex);
        model.setValue("remainjoinpriceqty", subtract(model.getValue("qty", rowIndex), model.getValue("joinpriceqty", rowIndex)), rowIndex);
    }

    private static BigDecimal subtract(Object a, Object b) {
        BigDecimal x = a == null ? BigDecimal.ZERO : (BigDecimal) a;
        // A null subtrahend leaves the value unchanged, and a null minuend counts as zero.
        return b == null ? x : x.subtract((BigDecimal) b);
    }
}
