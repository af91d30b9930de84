/*
 * Enum whose single constant NO carries the stored code "0".
 */
package kd.scmc.im.enums;

/**
 * 是否失效
 */
public enum InvalidEnum {
    NO("0");

    private final String value;

    InvalidEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
