// Stand-in for the platform's unit conversion: a material's quantity in another unit, rounded by that unit's precision.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class UnitConvertHelper {

    /** qty given in srcUnitId, converted to desUnitId; zero (and errMsg told why) when the material has no such conversion. */
    public static BigDecimal calculateNewQty(BigDecimal qty, Long desUnitId, Long srcUnitId, Long materialId,
            StringBuilder errMsg) {
        DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
        if (conv == null) {
            errMsg.append(String.format("物料%s没有计量单位%s到%s的换算关系。", materialId, srcUnitId, desUnitId));
            return BigDecimal.ZERO;
        }
        DynamicObject unit = BusinessDataServiceHelper.loadSingle(desUnitId, "bd_measureunits");
        RoundingMode mode = RoundingMode.HALF_UP;
        if ("2".equals(unit.getString("precisionaccount"))) {
            mode = RoundingMode.DOWN;
        } else if ("3".equals(unit.getString("precisionaccount"))) {
            mode = RoundingMode.UP;
        }
        return qty.multiply(conv.getBigDecimal("numerator"))
                .divide(conv.getBigDecimal("denominator"), unit.getInt("precision"), mode);
    }
}
