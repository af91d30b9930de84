// Stand-in for the base-data module's enable-status enum (values of the basedata "enable" field).
package kd.bd.sbd.enums;

public enum EnableStatusEnum {

    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
