/*
 * Reuses the whole backflush and undo flow for outsourced work by overriding the entity keys, the
 * rule and the log formatting. A single outsourced issue bill is the only target whatever the sign
 * of the quantity, so negative quantities also go to it and undo searches only that bill type.
 * Source codes are mapped to the outsourced completion receipt or the process report.
 */
package kd.scmc.im.opplugin.mdc.backflush;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.common.mdc.utils.OMStockBackFlushUtils;

/**
 * 委外倒冲平台 异步执行任务类：倒冲生成委外领料单 / 取消倒冲
 */
public class OMTaskBackFlush extends MyTaskBackFlush {

    public OMTaskBackFlush(RequestContext rc, String pageId, List<DynamicObject> selectRows, String operateKey) {
        super(rc, pageId, selectRows, operateKey);
    }

    @Override
    protected String stockName() {
        return "om_mftstock";
    }

    @Override
    protected String[] targetNames() {
        return new String[] {"im_mdc_omoutbill"};
    }

    @Override
    protected String targetName(BigDecimal qty) {
        return "im_mdc_omoutbill";
    }

    @Override
    protected String ruleId(String targetName) {
        return "om_mftstock_im_mdc_omoutbill";
    }

    @Override
    protected String srcEntity(String sourcebillentry) {
        // Code A maps to the outsourced completion receipt; any other value, null included, maps
        // to the process report.
        return "A".equals(sourcebillentry) ? "im_mdc_omcmplinbill" : "om_processreport";
    }

    @Override
    protected String delResLog(Map<DynamicObject, String> res, String opKey) {
        return OMStockBackFlushUtils.delResLog(res, opKey);
    }
}
