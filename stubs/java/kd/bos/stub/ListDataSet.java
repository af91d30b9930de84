// Stand-in for the platform's data set implementation: a list of rows with a cursor.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

public class ListDataSet implements DataSet {

    private final List<Map<String, Object>> rows;
    private int cursor;

    public ListDataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public static ListDataSet of(List<DynamicObject> objects) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject obj : objects) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                row.put(p.getName(), obj.get(p.getName()));
            }
            rows.add(row);
        }
        return new ListDataSet(rows);
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new MapRow(rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return ListDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return ListDataSet.this.next();
            }
        };
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(new ArrayList<>(rows.subList(cursor, rows.size())));
    }

    @Override
    public DataSet distinct() {
        return new ListDataSet(new ArrayList<>(new LinkedHashSet<>(rows.subList(cursor, rows.size()))));
    }

    /** Keeps the rows where "field = param" holds, the right side a parameter name or a literal. */
    @Override
    public DataSet filter(String expression, Map<String, Object> params) {
        // Only a single "field = value" equality is understood here. The platform's DataSet filter
        // parses full expressions with and/or, other comparisons and functions.
        String[] sides = expression.split("=", 2);
        String field = sides[0].trim();
        String right = sides[1].trim();
        Object value = params != null && params.containsKey(right) ? params.get(right) : right.replace("'", "");
        List<Map<String, Object>> kept = new ArrayList<>();
        for (Map<String, Object> row : rows.subList(cursor, rows.size())) {
            if (QFilter.compare(row.get(field), value) == 0) {
                kept.add(row);
            }
        }
        return new ListDataSet(kept);
    }

    @Override
    public void close() {
        // Only moves the cursor to the end. The platform's close releases the resources behind the
        // data set.
        cursor = rows.size();
    }

    static class MapRow implements Row {

        private final Map<String, Object> values;

        MapRow(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Object get(String name) {
            if (values.containsKey(name)) {
                return values.get(name);
            }
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            throw new IllegalArgumentException("字段" + name + "不在数据集中：" + values.keySet());
        }

        @Override
        public String getString(String name) {
            Object v = get(name);
            return v == null ? null : v.toString();
        }

        @Override
        public BigDecimal getBigDecimal(String name) {
            Object v = get(name);
            return v == null ? null : DynamicObject.toDecimal(v);
        }

        @Override
        public Boolean getBoolean(String name) {
            Object v = get(name);
            return v == null ? null : DynamicObject.toBoolean(v);
        }

        @Override
        public Date getDate(String name) {
            return DynamicObject.toDate(get(name));
        }

        @Override
        public Integer getInteger(String name) {
            Object v = get(name);
            return v == null ? null : (int) DynamicObject.toLong(v);
        }

        @Override
        public Long getLong(String name) {
            Object v = get(name);
            return v == null ? null : DynamicObject.toLong(v);
        }
    }
}
