// Stand-in for the Cosmic list filter event (kd.bos.form.events.SetFilterEvent): list plug-ins add the filters of the rows shown.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private List<QFilter> basedataCoreQFilters = new ArrayList<>();

    public SetFilterEvent(Object source) {
        super(source);
    }

    public List<QFilter> getBasedataCoreQFilters() {
        return basedataCoreQFilters;
    }

    public void setBasedataCoreQFilters(List<QFilter> filters) {
        this.basedataCoreQFilters = filters;
    }
}
