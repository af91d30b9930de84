// Stand-in for the Cosmic selected list rows (kd.bos.entity.datamodel.ListSelectedRowCollection).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    /** the distinct bill ids, in order */
    public Object[] getPrimaryKeyValues() {
        Set<Object> ids = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            ids.add(row.getPrimaryKeyValue());
        }
        return ids.toArray();
    }
}
