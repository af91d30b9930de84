/*
 * Lists manufacturing material bills with their entity identifier, display name and resource key,
 * and looks up a localized name by entity.
 */
package kd.scmc.im.common.mdc.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 单据名称
 */
public enum BillTypeEnum {

    /**
     * Each constant holds the entity identifier, the default display text and its resource key, in
     * that order.
     */
    MFTPROORDER("im_mdc_mftproorder", "生产领料单", "BillTypeEnum_0"), MFTRETURNORDER("im_mdc_mftreturnorder", "生产退料单", "BillTypeEnum_1"),
    MFTFEEDORDER("im_mdc_mftfeedorder", "生产补料单", "BillTypeEnum_2"), OMOUTBILL("im_mdc_omoutbill", "委外领料单", "BillTypeEnum_3"),
    OMRETURNBILL("im_mdc_omreturnbill", "委外退料单", "BillTypeEnum_4"), OMFEEDBILL("im_mdc_omfeedbill", "委外补料单", "BillTypeEnum_5"),
    MFTMANUINBILL("im_mdc_mftmanuinbill", "完工入库单", "BillTypeEnum_6"), OMCMPLINBILL("im_mdc_omcmplinbill", "委外完工入库单", "BillTypeEnum_7");

    private final String entity;
    private final String name;
    private final String key;

    BillTypeEnum(String entity, String name, String key) {
        this.entity = entity;
        this.name = name;
        this.key = key;
    }

    /**
     * 单据实体对应的单据名称；未知实体返回空串
     */
    public static String getValue(String entityKey) {
        // Searches every constant in turn; a match loads the name from the scmc-mm-mdc resources
        // by its stored key, with the stored text as the default.
        for (BillTypeEnum type : values()) {
            if (type.entity.equals(entityKey)) {
                return ResManager.loadKDString(type.name, type.key, "scmc-mm-mdc");
            }
        }
        // A null or unknown entity gives an empty string, never null.
        return "";
    }
}
