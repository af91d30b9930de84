// Stand-in for the base-data module's business-type constants (preset bd_biztype pks).
package kd.bd.sbd.consts;

public class BizTypeConsts {

    /** VMI 采购入库 */
    public static final Long BIZTYPE_PURIN_VMI = 688884005529250816L;

    /** VMI 采购退货 */
    public static final Long BIZTYPE_PURINRETURN_VMI = 688884212715284480L;
}
