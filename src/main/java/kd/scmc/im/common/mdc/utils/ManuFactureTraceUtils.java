/*
 * Builds show parameters that open production pages in a new main tab: a filtered list, a single
 * bill in view mode, or the backflush platform form in edit mode. The methods only build
 * parameters; a caller must pass them to a view to open anything.
 */
package kd.scmc.im.common.mdc.utils;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 生产单据联查
 */
public class ManuFactureTraceUtils {

    /** 生产倒冲平台 */
    public static final String FORM_BACKFLUSH = "im_mdc_backflushform";

    /**
     * 按过滤条件在新页签打开单据列表
     */
    public static ListShowParameter createShowParam(String formId, List<QFilter> filters) {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(formId, false);
        showParameter.getListFilterParameter().setQFilters(filters);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }

    /**
     * 在新页签查看单据
     */
    public static BillShowParameter createBillShowParam(String formId, Object pkId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pkId);
        // View status opens the bill read-only.
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }

    /**
     * 打开生产倒冲平台，按单号和生产组织查询
     */
    public static BillShowParameter createAddNewBillShowParam(List<String> billNos, Object productionOrgId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(FORM_BACKFLUSH);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.EDIT);
        // Bill numbers and the production org are passed as custom parameters under the keys
        // bfBillnosList and productionOrg, so renaming a key changes what the opened form
        // receives.
        showParameter.setCustomParam("bfBillnosList", billNos);
        showParameter.setCustomParam("productionOrg", productionOrgId);
        return showParameter;
    }
}
