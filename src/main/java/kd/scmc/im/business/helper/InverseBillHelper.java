package kd.scmc.im.business.helper;

import kd.bos.form.IFormView;

/**
 * 红字（反向）单据
 */
public class InverseBillHelper {

    /**
     * 物料分录的这些列按红字重绘（平台替身没有列样式接口，只重绘这些列）
     */
    public static void setRedColumn(IFormView view, String[] fieldKeys) {
        for (String fieldKey : fieldKeys) {
            view.updateView(fieldKey);
        }
    }
}
