/*
 * Refreshes a form control after values were set in code; each method asks the view to redraw the
 * control whose key it is given.
 */
package kd.scmc.im.business.helper;

import kd.bos.form.IFormView;

/**
 * 界面刷新
 */
public class BillViewHelper {

    /**
     * 刷新分录行（值在 beginInit/endInit 间设置后）
     */
    public static void updateViewRow(IFormView view, int rowIndex, String entryKey) {
        view.updateView(entryKey);
    }

    /**
     * 刷新分录单元格
     */
    public static void updateViewField(IFormView view, int rowIndex, String fieldKey) {
        view.updateView(fieldKey);
    }
}
