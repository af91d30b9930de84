// Stand-in for the platform's query filter: a condition with chained and/or conditions, evaluated in memory.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    /** The value is the path of another field (field-to-field comparison). */
    private final boolean expressValue;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    public QFilter(String property, String cp, Object value, Boolean expressValue) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = this.cp.endsWith("in") ? toList(value) : value;
        this.expressValue = Boolean.TRUE.equals(expressValue);
    }

    private static ArrayList<Object> toList(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return new ArrayList<>(Arrays.asList((Object[]) value));
        }
        if (value != null && value.getClass().isArray()) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        ArrayList<Object> list = new ArrayList<>();
        if (value != null) {
            list.add(value);
        }
        return list;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Adds the field paths this filter reads. */
    public void collectPaths(Set<String> paths) {
        paths.add(property);
        if (expressValue) {
            paths.add(value.toString());
        }
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).collectPaths(paths);
        }
    }

    /** Evaluates the filter, reading field paths through the given function; and/or apply left to right. */
    public boolean matches(Function<String, Object> fields) {
        boolean result = test(fields.apply(property), expressValue ? fields.apply(value.toString()) : value);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).matches(fields);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean test(Object left, Object right) {
        if (left == kd.bos.stub.Query.MISSING || right == kd.bos.stub.Query.MISSING) {
            return "is null".equals(cp);
        }
        if (left instanceof Collection) {
            for (Object one : (Collection<?>) left) {
                if (test(one, right)) {
                    return true;
                }
            }
            return "not in".equals(cp) || "<>".equals(cp) || "!=".equals(cp) ? ((Collection<?>) left).isEmpty() : false;
        }
        switch (cp) {
            case "=":
                return compare(left, right) == 0;
            case "<>":
            case "!=":
                return compare(left, right) != 0;
            case ">":
                return compare(left, right) > 0;
            case ">=":
                return compare(left, right) >= 0;
            case "<":
                return compare(left, right) < 0;
            case "<=":
                return compare(left, right) <= 0;
            case "in":
            case "not in":
                boolean found = false;
                for (Object one : (List<?>) right) {
                    found |= compare(left, one) == 0;
                }
                return "in".equals(cp) == found;
            case "is null":
                return left == null || "".equals(left) || left instanceof Number && ((Number) left).longValue() == 0L;
            case "is not null":
                return !(left == null || "".equals(left));
            case "like":
                return left != null && left.toString().matches(right.toString().replace("%", ".*").replace("_", "."));
            default:
                throw new IllegalArgumentException("不支持的比较符：" + cp);
        }
    }

    /** Compares a stored value with a filter value the way the database would: ids, numbers, flags, dates, text. */
    public static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null && b == null) {
            return 0;
        }
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            Object blank = other instanceof Number ? (Object) BigDecimal.ZERO : other instanceof Boolean ? Boolean.FALSE : other instanceof Date ? null : "";
            if (blank == null) {
                return a == null ? -1 : 1;
            }
            return a == null ? compare(blank, b) : compare(a, blank);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(DynamicObject.toBoolean(a), DynamicObject.toBoolean(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return DynamicObject.toDate(a).compareTo(DynamicObject.toDate(b));
        }
        if ((a instanceof Number || b instanceof Number) && isNumber(a) && isNumber(b)) {
            return DynamicObject.toDecimal(a).compareTo(DynamicObject.toDecimal(b));
        }
        return a.toString().trim().compareTo(b.toString().trim());
    }

    private static boolean isNumber(Object v) {
        if (v instanceof Number) {
            return true;
        }
        try {
            new BigDecimal(v.toString().trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(" ").append(nest[0]).append(" (").append(nest[1]).append(")");
        }
        return text.toString();
    }
}
