/*
 * Finds a material's multi-unit rows. It reads the inventory-info record from cache to get its
 * master material, then loads the bd_multimeasureunit rows for that master with only the
 * measureunitid field.
 */
package kd.scmc.im.common.mdc.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料计量单位
 */
public class MeasureUnitUtils {

    /**
     * 物料（库存信息）的多计量单位行（measureunitid），按物料主档匹配
     */
    public static DynamicObject[] getMeasureUnit(long materialId) {
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_materialinventoryinfo");
        return BusinessDataServiceHelper.load("bd_multimeasureunit", "measureunitid",
            new QFilter[] {new QFilter("materialid", "=", material.getDynamicObject("masterid").getPkValue())});
    }
}
