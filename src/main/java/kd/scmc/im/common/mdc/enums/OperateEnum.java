/*
 * Lists bill operations with their key, display name and resource key, and turns an operation key
 * into its localized name.
 */
package kd.scmc.im.common.mdc.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 单据操作
 */
public enum OperateEnum {

    /**
     * Each constant holds the operation key, the default display text and its resource key, in
     * that order.
     */
    SAVE("save", "保存", "OperateEnum_0"), SUBMIT("submit", "提交", "OperateEnum_1"), UN_SUBMIT("unsubmit", "撤销", "OperateEnum_2"),
    AUDIT("audit", "审核", "OperateEnum_3"), UN_AUDIT("unaudit", "反审核", "OperateEnum_4"), DELETE("delete", "删除", "OperateEnum_5");

    private final String name;
    private final String value;
    private final String key;

    OperateEnum(String name, String value, String key) {
        this.name = name;
        this.value = value;
        this.key = key;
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
        // Searches every constant for a matching operation key and loads its name from the
        // scmc-mm-mdc resources.
        for (OperateEnum op : values()) {
            if (op.name.equals(opKey)) {
                return ResManager.loadKDString(op.value, op.key, "scmc-mm-mdc");
            }
        }
        // Unknown keys come back unchanged, and null returns null.
        return opKey;
    }
}
