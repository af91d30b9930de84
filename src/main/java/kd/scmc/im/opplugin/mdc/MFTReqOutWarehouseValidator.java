/*
 * Checks each bill entry's warehouse against the warehouses available to the bill's org, and
 * checks that the entry's location fits that warehouse, on whatever operation the validator is
 * attached to. For each bill the org's warehouse ids are fetched once, then every billentry row is
 * checked in turn, and rows without a warehouse are skipped. A warehouse outside the list ends
 * that row's checks. Otherwise the full warehouse record is read from cache to see whether it uses
 * locations. Messages carry the row counter j and the operation's display name.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;
import kd.scmc.im.common.mdc.enums.OperateEnum;

/**
 * 出入库单仓库校验：仓库须为库存组织可用的仓库；仓库启用仓位时仓位须属于该仓库，未启用时仓位须为空
 */
public class MFTReqOutWarehouseValidator extends AbstractValidator {

    @Override
    public void validate() {
        String opName = OperateEnum.getValue(getOperateKey());
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject bill = dataEntities[i].getDataEntity();
            DynamicObject org = bill.getDynamicObject("org");
            // A null list stands for a bill without org, and it makes every row that has a
            // warehouse fail the permission check below.
            List<Long> warehouseIds = org == null ? null : Arrays.asList(WarehouseHelper.getAllWarehouseIDs((Long) org.getPkValue()));
            int j = 0;
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                // j counts rows from 1 in collection order and is the row number shown in
                // messages, not the entry's seq field.
                j++;
                DynamicObject warehouse = entry.getDynamicObject("warehouse");
                DynamicObject location = entry.getDynamicObject("location");
                if (warehouse == null) {
                    continue;
                }
                if (warehouseIds == null || !warehouseIds.contains(warehouse.getPkValue())) {
                    addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第%1$d行分录所选的仓库没有权限，%2$s失败。",
                            "MFTReqOutWarehouseValidator_0", "scmc-mm-mdc"), j, opName));
                    continue;
                }
                // The full record is loaded by id because the location flag and the location rows
                // under entryentity are read from it.
                warehouse = BusinessDataServiceHelper.loadSingleFromCache(warehouse.getPkValue(), "bd_warehouse");
                if (warehouse.getBoolean("isopenlocation")) {
                    boolean inWarehouse = false;
                    for (DynamicObject row : warehouse.getDynamicObjectCollection("entryentity")) {
                        // The OR keeps inWarehouse true once any location row of the warehouse has
                        // the same id as the entry's location; with no entry location it stays
                        // false.
                        inWarehouse |= location != null && row.getDynamicObject("location") != null
                                && location.getPkValue().equals(row.getDynamicObject("location").getPkValue());
                    }
                    // An empty location passes for a warehouse that uses locations; only a
                    // location not listed under the warehouse fails.
                    if (location != null && !inWarehouse) {
                        addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("%1$s：第%2$d行分录的仓库启用仓位但是仓位与仓库不符，%3$s失败。",
                                "MFTReqOutWarehouseValidator_1", "scmc-mm-mdc"), BillTypeEnum.getValue(entityKey), j, opName));
                    }
                } else if (location != null) {
                    addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("%1$s：第%2$d行分录的仓库未启用仓位但是仓位有值，%3$s失败。",
                            "MFTReqOutWarehouseValidator_2", "scmc-mm-mdc"), BillTypeEnum.getValue(entityKey), j, opName));
                }
            }
        }
    }
}
