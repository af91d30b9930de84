package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.UnitConvertHelper;

/**
 * 单据单位与数量换算
 */
public class BillUnitAndQtytHelper {

    /**
     * 按物料的单位换算把源单位数量换算为目标单位数量，按目标单位精度舍入
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty,
        DynamicObject desUnit) {
        if (material == null || srcUnit == null || desUnit == null || srcQty == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal desQty = srcQty;
        if (!srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            desQty = UnitConvertHelper.calculateNewQty(srcQty, (Long)srcUnit.getPkValue(), (Long)desUnit.getPkValue(),
                (Long)material.getPkValue(), new StringBuilder());
            if (desQty == null) {
                return BigDecimal.ZERO;
            }
        }
        return desQty.setScale(desUnit.getInt("precision"), getRoundingMode(desUnit.getString("precisionaccount")));
    }

    /**
     * 源单位到目标单位的换算率，按物料、源单位、目标单位缓存；无换算关系时返回 null
     */
    public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId, Map<String, String> cacheMap) {
        String key = materialId + "_" + srcUnitId + "_" + desUnitId;
        String rate = cacheMap.get(key);
        if (rate == null) {
            BigDecimal conv = srcUnitId.equals(desUnitId) ? BigDecimal.ONE
                : UnitConvertHelper.calculateNewQty(BigDecimal.ONE, srcUnitId, desUnitId, materialId, new StringBuilder());
            if (conv == null) {
                return null;
            }
            rate = conv.toPlainString();
            cacheMap.put(key, rate);
        }
        return new BigDecimal(rate);
    }

    private static RoundingMode getRoundingMode(String precisionAccount) {
        if ("2".equals(precisionAccount)) {
            return RoundingMode.DOWN;
        } else if ("3".equals(precisionAccount)) {
            return RoundingMode.UP;
        }
        return RoundingMode.HALF_UP;
    }
}
