/*
 * Collects the warehouses a user may use under the given stock organisations, one per matching
 * warehouse isolation record.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 仓库隔离帮助类
 */
public class WareHouseIsolateHelper {

    /**
     * 用户在这些库存组织下可使用的仓库（仓库隔离设置）
     */
    public static List<DynamicObject> getWarehouseByUserIdAndOrgId(long userId, List<Long> orgIds) {
        DynamicObject[] isolates = BusinessDataServiceHelper.load("im_warehouseisolate", "warehouse",
                new QFilter[] {new QFilter("user", "=", userId), new QFilter("org", "in", orgIds)});
        // The result follows the order of the loaded records, and a warehouse appears once for
        // each record naming it.
        List<DynamicObject> warehouses = new ArrayList<>(isolates.length);
        for (DynamicObject isolate : isolates) {
            warehouses.add(isolate.getDynamicObject("warehouse"));
        }
        return warehouses;
    }
}
