/*
 * Maps each discount type to its stored code: none as "NULL", rate as "A" and unit amount as "B".
 */
package kd.scmc.im.enums;

/**
 * 折扣方式：空、折扣率(%)、单位折扣额
 */
public enum DiscountTypeEnum {
    NULL("NULL"), DISRATE("A"), UNITDIS("B");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
