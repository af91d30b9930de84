// Stand-in for the base-data module's unit-conversion direction enum (combo bd_material.unitconvertdir).
package kd.bd.sbd.enums;

public enum UnitConvertDirEnum {

    /** 库存单位 -> 辅助单位 */
    UINV_U2ND("A"),
    /** 辅助单位 -> 库存单位 */
    U2ND_UINV("B"),
    /** 双向 */
    UINVANDU2ND("C");

    private final String value;

    UnitConvertDirEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
