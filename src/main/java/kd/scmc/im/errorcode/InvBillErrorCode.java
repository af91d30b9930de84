/*
 * Builds error codes for inventory bill checks. Each one pairs a fixed code string with a
 * localized message from the scmc-mm-mdc resources. Every getter creates a new ErrorCode on each
 * call, and the getters are instance methods, so callers need an instance.
 */
package kd.scmc.im.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 库存单据错误码
 */
public class InvBillErrorCode {

    public ErrorCode getSELECT_SUPPLIER() {
        return new ErrorCode("SELECT_SUPPLIER", ResManager.loadKDString("请先选择供应商。", "InvBillErrorCode_0", "scmc-mm-mdc"));
    }

    public ErrorCode getSELECT_PROVIDERSUPPLIER() {
        return new ErrorCode("SELECT_PROVIDERSUPPLIER", ResManager.loadKDString("请先选择供货方。", "InvBillErrorCode_1", "scmc-mm-mdc"));
    }

    public ErrorCode getNO_BIZTIME() {
        return new ErrorCode("NO_BIZTIME", ResManager.loadKDString("请先填写业务日期。", "InvBillErrorCode_2", "scmc-mm-mdc"));
    }

    public ErrorCode getERROR_UNITDISAMOUNT() {
        return new ErrorCode("ERROR_UNITDISAMOUNT", ResManager.loadKDString("折扣额不能小于0，且不能大于金额（含税时为价税合计）。", "InvBillErrorCode_3", "scmc-mm-mdc"));
    }
}
