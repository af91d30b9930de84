/*
 * Creates closed backflush records for component rows that have none yet, and only when the close
 * flag is "A". The existing records are turned into comma-joined keys: source bill type, source
 * entry id and component id. Each requested key that is not already present becomes a new closed
 * record that carries the backflushed quantity from bfInfo. All new records are then saved in one
 * call, even when the list is empty.
 */
package kd.scmc.im.common.mdc.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 倒冲记录：生产、委外倒冲平台共用
 */
public class BackFlushStockUtils {

    /**
     * 关闭没有倒冲记录的组件行时，新建关闭的倒冲记录
     *
     * @param entryIds list ： 来源单据类型 + 来源单据分录id + 生产组件id
     * @param bills    已有的倒冲记录
     * @param bfclose  A:设置关闭标识，其他:不新建
     * @param bfInfo   key 同 entryIds，value [已倒冲数量, 是否关闭]
     */
    public static void saveClosed(List<String> entryIds, DynamicObject[] bills, String bfclose,
                                  Map<String, List<Object>> bfInfo) {
        if (!"A".equals(bfclose)) {
            return;
        }
        Set<String> exist = new HashSet<>(bills.length);
        for (DynamicObject bill : bills) {
            exist.add(bill.getString("sourcebillentry") + "," + bill.getString("sourcebillentryid") + ","
                + bill.getString("stockentryid"));
        }
        List<DynamicObject> closed = new ArrayList<>(entryIds.size());
        for (String entryId : entryIds) {
            // Set.add returns false both for keys that already have a record and for repeats
            // within entryIds, so each key gets at most one new record.
            if (exist.add(entryId)) {
                // 0：来源单据类型 1：来源单据分录id  2：生产组件id
                String[] split = entryId.split(",");
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_mdc_backflushstock");
                bill.set("sourcebillentry", split[0]);
                bill.set("sourcebillentryid", Long.parseLong(split[1]));
                bill.set("stockentryid", Long.parseLong(split[2]));
                // bfInfo must hold a list for every new key, or this line throws; index 0 holds
                // the quantity already backflushed.
                bill.set("actissuebfqty", bfInfo.get(entryId).get(0));
                bill.set("bfclose", true);
                closed.add(bill);
            }
        }
        SaveServiceHelper.save(closed.toArray(new DynamicObject[0]));
    }
}
