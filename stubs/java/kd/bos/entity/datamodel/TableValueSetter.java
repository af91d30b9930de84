// Stand-in for the Cosmic bulk row builder (kd.bos.entity.datamodel.TableValueSetter) given to batchCreateNewEntryRow.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<List<Object>> rows = new ArrayList<>();

    /** adds a column; the values, if any, fill it from the first row on */
    public void addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            while (rows.size() <= i) {
                rows.add(new ArrayList<>());
            }
            List<Object> row = rows.get(i);
            while (row.size() < fields.size() - 1) {
                row.add(null);
            }
            row.add(values[i]);
        }
    }

    public void addRow(Object... values) {
        List<Object> row = new ArrayList<>();
        for (Object v : values) {
            row.add(v);
        }
        rows.add(row);
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    public Object getValue(int row, int column) {
        List<Object> values = rows.get(row);
        return column < values.size() ? values.get(column) : null;
    }
}
