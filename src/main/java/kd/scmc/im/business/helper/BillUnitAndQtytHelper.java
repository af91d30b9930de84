/*
 * Converts quantities between a material's units, either through the platform's unit conversion or
 * as a conversion rate cached by the caller.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 单据单位与数量换算
 */
public class BillUnitAndQtytHelper {

    /**
     * 按物料的单位换算把源单位数量换算为目标单位数量（按目标单位精度舍入）；单位相同时数量不变
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty,
        DynamicObject desUnit) {
        // Any missing input gives zero rather than null, so callers can use the result in
        // arithmetic directly.
        if (material == null || srcUnit == null || desUnit == null || srcQty == null) {
            return BigDecimal.ZERO;
        }
        // With the same unit, the input is returned untouched and no rounding is applied.
        if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return srcQty;
        }
        // The target unit id is passed before the source unit id.
        return UnitConvertHelper.calculateNewQty(srcQty, (Long)desUnit.getPkValue(), (Long)srcUnit.getPkValue(),
            (Long)material.getPkValue(), new StringBuilder());
    }

    /**
     * 源单位到目标单位的换算率，按物料、源单位、目标单位缓存；无换算关系时返回 null
     */
    public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId, Map<String, String> cacheMap) {
        // The key joins the three ids; e.g. material 1 and units 2 and 3 give 1_2_3. The caller
        // owns the map and decides how long it lives.
        String key = materialId + "_" + srcUnitId + "_" + desUnitId;
        if (!cacheMap.containsKey(key)) {
            DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
            // A missing conversion is not cached, so it is queried again on every call.
            if (conv == null) {
                return null;
            }
            // The rate is numerator / denominator to 16 significant digits, stored as a plain
            // string; e.g. 1/3 becomes 0.3333333333333333.
            cacheMap.put(key, conv.getBigDecimal("numerator")
                .divide(conv.getBigDecimal("denominator"), MathContext.DECIMAL64).toPlainString());
        }
        return new BigDecimal(cacheMap.get(key));
    }
}
