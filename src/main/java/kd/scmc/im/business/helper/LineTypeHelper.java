/*
 * Looks up the default line type id of a business type.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 行类型
 */
public class LineTypeHelper {

    /**
     * 业务类型的默认行类型；没有时返回 null
     */
    public static Long getDefaultLineType(Long bizTypeId) {
        DynamicObject bizType = QueryServiceHelper.queryOne("bd_biztype", "defaultlinetype",
            new QFilter[] {new QFilter("id", "=", bizTypeId)});
        // A missing business type and a zero id both give null, so callers never receive 0.
        if (bizType == null || bizType.getLong("defaultlinetype") == 0L) {
            return null;
        }
        return bizType.getLong("defaultlinetype");
    }
}
