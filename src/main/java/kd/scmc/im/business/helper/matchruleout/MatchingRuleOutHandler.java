/*
 * Loads the matching-rule outbound configurations for one bill form, entry and operation.
 */
package kd.scmc.im.business.helper.matchruleout;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 匹配规则出库配置：单据、分录、操作启用的库存查询配置
 */
public class MatchingRuleOutHandler {

    /**
     * All three keys must match; loadFromCache returns a map keyed by primary key, empty when
     * nothing is configured.
     */
    public static Map<Object, DynamicObject> getInvQueryCfgs(String billFormId,
        String entryKey, String opKey) {
        QFilter filter = new QFilter("billformid", "=", billFormId);
        filter.and(new QFilter("entrykey", "=", entryKey));
        filter.and(new QFilter("opkey", "=", opKey));
        return BusinessDataServiceHelper.loadFromCache("im_matchruleoutcfg", "id,billformid,entrykey,opkey",
            filter.toArray());
    }
}
