/*
 * Colours the given columns of the billentry grid red by setting each column's font colour
 * property.
 */
package kd.scmc.im.business.helper;

import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/**
 * 红字（反向）单据
 */
public class InverseBillHelper {

    /**
     * 物料分录的这些列显示为红色
     */
    public static void setRedColumn(IFormView view, String[] fieldKeys) {
        EntryGrid entryGrid = view.getControl("billentry");
        for (String fieldKey : fieldKeys) {
            entryGrid.setColumnProperty(fieldKey, "fc", "#FF0000");
        }
    }
}
