/*
 * Lists the warehouse ids set up for a stock organisation in warehouse setup.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 库存组织可用仓库
 */
public class WarehouseHelper {

    /**
     * 库存组织仓库设置中的全部仓库
     */
    public static Long[] getAllWarehouseIDs(Long orgId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("im_warehousesetup", "warehouse",
            new QFilter[] {new QFilter("org", "=", orgId)});
        // The array length equals the row count, so an organisation with no setup rows gets an
        // empty array, never null.
        Long[] ids = new Long[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = rows.get(i).getLong("warehouse");
        }
        return ids;
    }
}
