/*
 * Returns the address of the supplier's first address entry that is flagged as default and not
 * invalid, or null when no entry qualifies.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class SupplierHelper {

    /**
     * 供应商的默认且未失效的地址，没有时返回 null
     */
    public static Object getValidDefaultMultilingualAddress(DynamicObject supplier) {
        for (DynamicObject address : supplier.getDynamicObjectCollection("entry_address")) {
            if (address.getBoolean("isdefault_address") && !address.getBoolean("invalid")) {
                return address.get("address");
            }
        }
        return null;
    }
}
