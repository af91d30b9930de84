/*
 * Rejects a number whose absolute value exceeds MAX_VALUE by throwing KDBizException with the
 * field's display name.
 */
package kd.scmc.im.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;

/**
 * 数值工具
 */
public class BigDecimalUtils {

    /** 数量字段可存放的最大值 */
    private static final BigDecimal MAX_VALUE = new BigDecimal("9999999999999");

    /**
     * 数值超出字段可存放范围时提示
     */
    public static void showBigDecimalErrorTip(IDataModel model, BigDecimal value, String fieldKey) {
        // Null passes, and negatives are judged by magnitude. -9999999999999 passes, while
        // 10000000000000 throws.
        if (value == null || value.abs().compareTo(MAX_VALUE) <= 0) {
            return;
        }
        IDataEntityProperty prop = model.getDataEntityType().getAllFields().get(fieldKey);
        // The raw key is used when the model has no field of that name.
        String name = prop == null ? fieldKey : prop.getDisplayName().toString();
        throw new KDBizException(String.format(ResManager.loadKDString("%1$s超出最大值%2$s，请修改。", "BigDecimalUtils_0",
            "scmc-mm-mdc"), name, MAX_VALUE.toPlainString()));
    }
}
