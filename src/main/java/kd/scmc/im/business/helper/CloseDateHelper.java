/*
 * Sets a bill's bookdate from its business time, moving it past the organisation's stock close
 * date when needed.
 */
package kd.scmc.im.business.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.utils.DateUtils;

/**
 * 记账日期：按库存组织关账日期初始化
 */
public class CloseDateHelper {

    /**
     * 记账日期取业务日期；业务日期已关账时取关账日期后的第一天
     */
    public static void initBookDate(String entityNumber, DynamicObject bill) {
        Date bizTime = bill.getDate("biztime");
        DynamicObject org = bill.getDynamicObject("org");
        Date bookDate = bizTime;
        // Without a business time or an organisation, bookdate is simply copied from biztime,
        // which may be null.
        if (bizTime != null && org != null) {
            DynamicObject close = QueryServiceHelper.queryOne("im_closeaccount", "closedate",
                new QFilter[] {new QFilter("org", "=", org.getPkValue())});
            Date closeDate = close == null ? null : close.getDate("closedate");
            // The comparison uses the end of the close day, so any time on that day counts as
            // closed. The result is midnight at the start of the following day.
            if (closeDate != null && !bizTime.after(DateUtils.getDayEndTime(closeDate))) {
                bookDate = new Date(DateUtils.getDayStartTime(closeDate).getTime() + 24L * 3600 * 1000);
            }
        }
        bill.set("bookdate", bookDate);
    }
}
