package kd.scmc.im.common.mdc.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 单据操作
 */
public enum OperateEnum {

    SAVE("save", "保存"), SUBMIT("submit", "提交"), UN_SUBMIT("unsubmit", "撤销"), AUDIT("audit", "审核"),
    UN_AUDIT("unaudit", "反审核"), DELETE("delete", "删除");

    private final String name;
    private final String value;

    OperateEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * 操作标识
     */
    public String getName() {
        return name;
    }

    /**
     * 操作标识对应的操作名称；未知标识返回标识本身
     */
    public static String getValue(String opKey) {
        for (OperateEnum op : values()) {
            if (op.name.equals(opKey)) {
                return ResManager.loadKDString(op.value, "OperateEnum_" + op.ordinal(), "scmc-mm-mdc");
            }
        }
        return opKey;
    }
}
