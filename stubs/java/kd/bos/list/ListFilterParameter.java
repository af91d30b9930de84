// Stand-in for the Cosmic list filter parameter (kd.bos.list.ListFilterParameter): the filters a list or lookup applies.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** every filter of this parameter: the list ones and the single one */
    public List<QFilter> all() {
        List<QFilter> all = new ArrayList<>(qFilters);
        if (filter != null) {
            all.add(filter);
        }
        return all;
    }
}
