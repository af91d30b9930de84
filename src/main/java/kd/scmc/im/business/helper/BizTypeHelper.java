/*
 * Finds the default business type set in the bill type parameters for a bill type of the given
 * form.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务类型
 */
public class BizTypeHelper {

    /**
     * 单据类型参数中设置的默认业务类型；没有时返回 null
     */
    public static DynamicObject getBizTypeByBillType(String entityNumber, DynamicObject billType) {
        // Both the bill type id and its form must match, so a bill type belonging to another form
        // yields nothing.
        QFilter filter = new QFilter("billtype", "=", billType.getPkValue());
        filter.and(new QFilter("billtype.billformid", "=", entityNumber));
        DynamicObject param = QueryServiceHelper.queryOne("bos_billtypeparameter", "biztype", filter.toArray());
        // A zero biztype id means none is configured; a found id is loaded from the cache as a
        // full bd_biztype object.
        if (param == null || param.getLong("biztype") == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(param.getLong("biztype"), "bd_biztype");
    }
}
