package kd.scmc.im.common.mdc.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 单据名称
 */
public enum BillTypeEnum {

    MFTPROORDER("im_mdc_mftproorder", "生产领料单"), MFTRETURNORDER("im_mdc_mftreturnorder", "生产退料单"),
    MFTFEEDORDER("im_mdc_mftfeedorder", "生产补料单"), OMOUTBILL("im_mdc_omoutbill", "委外领料单"),
    OMRETURNBILL("im_mdc_omreturnbill", "委外退料单"), OMFEEDBILL("im_mdc_omfeedbill", "委外补料单");

    private final String entity;
    private final String name;

    BillTypeEnum(String entity, String name) {
        this.entity = entity;
        this.name = name;
    }

    /**
     * 单据实体对应的单据名称；未知实体返回空串
     */
    public static String getValue(String entityKey) {
        for (BillTypeEnum type : values()) {
            if (type.entity.equals(entityKey)) {
                return ResManager.loadKDString(type.name, "BillTypeEnum_" + type.ordinal(), "scmc-mm-mdc");
            }
        }
        return "";
    }
}
