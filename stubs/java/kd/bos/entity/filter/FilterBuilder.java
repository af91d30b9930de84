// Stand-in for the platform's filter builder: holds the filter built from a field's metadata.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final QFilter filter;

    public FilterBuilder(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getQFilter() {
        return filter;
    }
}
