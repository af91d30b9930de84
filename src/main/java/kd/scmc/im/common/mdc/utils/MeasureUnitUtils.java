package kd.scmc.im.common.mdc.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料计量单位
 */
public class MeasureUnitUtils {

    /**
     * 物料的多计量单位行（measureunitid）
     */
    public static DynamicObject[] getMeasureUnit(long materialId) {
        return BusinessDataServiceHelper.load("bd_multimeasureunit", "measureunitid",
            new QFilter[] {new QFilter("materialid", "=", materialId)});
    }
}
