/*
 * Names the inventory bill entry collection and builds dotted paths under it; for example, "qty"
 * gives "billentry.qty".
 */
package kd.scmc.im.consts;

/**
 * 库存单据分录字段
 */
public class InvBillEntryConst {

    public static final String ENTRY = "billentry";

    /**
     * 分录字段的全路径
     */
    public static String getEntryField(String field) {
        return ENTRY + "." + field;
    }
}
