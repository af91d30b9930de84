// Stand-in for the platform's basedata (reference) property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.orm.query.QFilter;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name, Kind kind, String target, String displayName) {
        super(name, kind, target, displayName);
    }

    /** The field's own lookup filter from its metadata ("filter": [field, op, value]), or null. */
    public QFilter coreFilter;

    public FilterBuilder buildCoreFilter(IDataModel model) {
        return new FilterBuilder(coreFilter);
    }
}
