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
     * 用户在这些库存组织下可使用的仓库（仓库设置中该用户为仓管员的仓库）
     */
    public static List<DynamicObject> getWarehouseByUserIdAndOrgId(long userId, List<Long> orgIds) {
        DynamicObject[] setups = BusinessDataServiceHelper.load("im_warehousesetup", "warehouse",
                new QFilter[] {new QFilter("org", "in", orgIds), new QFilter("entryentity.operator", "=", userId)});
        List<DynamicObject> warehouses = new ArrayList<>(setups.length);
        for (DynamicObject setup : setups) {
            if (setup.getDynamicObject("warehouse") != null) {
                warehouses.add(setup.getDynamicObject("warehouse"));
            }
        }
        return warehouses;
    }
}
