/*
 * Appends a QFilter to the list a base-data selection will show. The event's show parameter must
 * be a ListShowParameter, or the cast throws.
 */
package kd.scmc.im.utils;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class F7Utils {

    /**
     * 给F7列表追加过滤条件
     */
    public static void addF7Filter(BeforeF7SelectEvent e, QFilter filter) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(filter);
    }
}
