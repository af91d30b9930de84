// Stand-in for the platform's ORM query engine: flat rows over bills and their entries, filtered in memory.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class Query {

    private static final Map<String, DynamicObjectType> rowTypes = new HashMap<>();
    /** The value of a field of an entry row that isn't there (an outer join's null): only "is null" holds. */
    public static final Object MISSING = new Object();

    public static MainEntityType type(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type == null) {
            throw new IllegalArgumentException("实体" + entity + "不存在");
        }
        return type;
    }

    /** Flat rows: one per bill, or per entry row when entry fields are selected, keyed by path or alias. */
    public static List<DynamicObject> query(String entity, String select, QFilter[] filters, String orderBy) {
        return query(entity, select, filters, orderBy, false);
    }

    /** zeroRefs: an empty reference selects id 0, as the platform's columns hold (the query service's rows) */
    public static List<DynamicObject> query(String entity, String select, QFilter[] filters, String orderBy, boolean zeroRefs) {
        MainEntityType type = type(entity);
        List<String[]> columns = new ArrayList<>();
        for (String item : select.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                columns.add(new String[]{words[0], words.length > 1 ? words[words.length - 1] : words[0]});
            }
        }
        Set<String> selected = new HashSet<>();
        for (String[] c : columns) {
            selected.add(c[0]);
        }
        List<Map<String, DynamicObject>> contexts = contexts(type, filters, selected);
        boolean perEntry = !entries(type, selected).isEmpty();
        List<Map<String, DynamicObject>> rows = new ArrayList<>();
        Set<Object> seen = new HashSet<>();
        for (Map<String, DynamicObject> ctx : contexts) {
            if (perEntry || seen.add(ctx.get(type.getName()).getPkValue())) {
                rows.add(ctx);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Map<String, DynamicObject>> order = null;
            for (String item : orderBy.split(",")) {
                String[] words = item.trim().split("\\s+");
                Comparator<Map<String, DynamicObject>> one = (a, b) -> QFilter.compare(flat(resolve(type, a, words[0])), flat(resolve(type, b, words[0])));
                one = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one;
                order = order == null ? one : order.thenComparing(one);
            }
            // Sorting runs in memory using QFilter.compare, whereas the platform passes the order
            // to the database.
            rows.sort(order);
        }
        DynamicObjectType rowType = rowType(type, select, columns);
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, DynamicObject> ctx : rows) {
            DynamicObject row = new DynamicObject(rowType);
            for (String[] c : columns) {
                Object v = flat(resolve(type, ctx, c[0]));
                row.setRaw(c[1], v == null && zeroRefs && rowType.getProperty(c[1]).getKind() == Kind.LONG ? Long.valueOf(0L) : v);
            }
            result.add(row);
        }
        return result;
    }

    /** Ids of the bills that have a row matching the filters, in id order. */
    public static List<Object> ids(String entity, QFilter[] filters) {
        MainEntityType type = type(entity);
        Set<Object> ids = new LinkedHashSet<>();
        for (Map<String, DynamicObject> ctx : contexts(type, filters, new HashSet<>())) {
            ids.add(ctx.get(type.getName()).getPkValue());
        }
        return new ArrayList<>(ids);
    }

    private static List<Map<String, DynamicObject>> contexts(MainEntityType type, QFilter[] filters, Set<String> paths) {
        Set<String> all = new HashSet<>(paths);
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                f.collectPaths(all);
            }
        }
        List<String> entries = entries(type, all);
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        // Every stored bill is loaded and each filter is tested in memory, whereas the platform's
        // ORM turns the query into SQL run by the database.
        for (Object id : Store.allIds(type)) {
            DynamicObject bill = Store.load(type, id);
            List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
            Map<String, DynamicObject> first = new HashMap<>();
            first.put(type.getName(), bill);
            ctxs.add(first);
            for (String entry : entries) {
                ctxs = expand(type, ctxs, entry);
            }
            for (Map<String, DynamicObject> ctx : ctxs) {
                boolean ok = true;
                for (QFilter f : filters == null ? new QFilter[0] : filters) {
                    ok = ok && (f == null || f.matches(path -> resolve(type, ctx, path)));
                }
                if (ok) {
                    result.add(ctx);
                }
            }
        }
        return result;
    }

    /** The entry keys the paths start with, parents before children. */
    private static List<String> entries(MainEntityType type, Set<String> paths) {
        Map<String, EntityType> entities = type.getAllEntities();
        Set<String> keys = new LinkedHashSet<>();
        for (String path : paths) {
            String first = inner(type, path).split("\\.")[0];
            if (path.contains(".") && entities.containsKey(first) && !first.equals(type.getName())) {
                for (DynamicObjectType t = entities.get(first); t != null && t.parentType != null; t = t.parentType) {
                    keys.add(t.getName());
                }
            }
        }
        List<String> ordered = new ArrayList<>();
        for (String key : entities.keySet()) {
            if (keys.contains(key)) {
                ordered.add(key);
            }
        }
        return ordered;
    }

    private static List<Map<String, DynamicObject>> expand(MainEntityType type, List<Map<String, DynamicObject>> ctxs, String entry) {
        EntityType entryType = type.getAllEntities().get(entry);
        String parentKey = entryType.parentType.getName();
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        for (Map<String, DynamicObject> ctx : ctxs) {
            DynamicObject parent = ctx.get(parentKey);
            DynamicObjectCollection rows = parent == null ? null : parent.getDynamicObjectCollection(entry);
            if (rows == null || rows.isEmpty()) {
                Map<String, DynamicObject> copy = new HashMap<>(ctx);
                copy.put(entry, null);
                result.add(copy);
            } else {
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> copy = new HashMap<>(ctx);
                    copy.put(entry, row);
                    result.add(copy);
                }
            }
        }
        return result;
    }

    /** The value of a field path in a row context: entry paths read the context's row, references are followed. */
    public static Object resolve(MainEntityType type, Map<String, DynamicObject> ctx, String path) {
        String[] seg = inner(type, path).split("\\.");
        if (seg.length > 1 && ctx.containsKey(seg[0]) && !seg[0].equals(type.getName())) {
            return ctx.get(seg[0]) == null ? MISSING : walk(ctx.get(seg[0]), seg, 1);
        }
        return walk(ctx.get(type.getName()), seg, 0);
    }

    /** A path through nested entries (billentry.subentry.x) is the innermost entry's path (subentry.x): one row per sub-row. */
    private static String inner(MainEntityType type, String path) {
        String[] seg = path.split("\\.", 3);
        EntityType entry = seg.length == 3 ? type.getAllEntities().get(seg[1]) : null;
        return entry != null && entry.parentType == type.getAllEntities().get(seg[0]) ? inner(type, seg[1] + "." + seg[2]) : path;
    }

    private static Object walk(DynamicObject cur, String[] seg, int i) {
        if (cur == null) {
            return null;
        }
        String name = seg[i];
        Object v;
        if ("id".equals(name)) {
            v = cur.getPkValue();
        } else if (!cur.containsProperty(name) && cur.containsProperty("fbasedataid")) {
            return walk(cur.getDynamicObject("fbasedataid"), seg, i);
        } else {
            v = cur.get(name);
        }
        if (i == seg.length - 1) {
            return v;
        }
        if (v instanceof DynamicObject) {
            return walk((DynamicObject) v, seg, i + 1);
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> all = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                Object one = walk(row, seg, i + 1);
                if (one instanceof Collection) {
                    all.addAll((Collection<?>) one);
                } else {
                    all.add(one);
                }
            }
            return all;
        }
        return null;
    }

    private static Object flat(Object v) {
        if (v == MISSING) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Collection) {
            return ((Collection<?>) v).isEmpty() ? null : flat(((Collection<?>) v).iterator().next());
        }
        return v;
    }

    private static synchronized DynamicObjectType rowType(MainEntityType type, String select, List<String[]> columns) {
        String key = type.getName() + "|" + select;
        DynamicObjectType rowType = rowTypes.get(key);
        if (rowType == null) {
            rowType = new DynamicObjectType(type.getName());
            for (String[] c : columns) {
                if (rowType.getProperty(c[1]) == null) {
                    rowType.addProperty(new DynamicProperty(c[1], kind(type, c[0]), null, c[1]));
                }
            }
            rowTypes.put(key, rowType);
        }
        return rowType;
    }

    /** The value kind of a selected path; a reference selects its id. */
    private static Kind kind(MainEntityType type, String path) {
        String[] seg = path.split("\\.");
        DynamicObjectType cur = type;
        int i = 0;
        Map<String, EntityType> entities = type.getAllEntities();
        if (seg.length > 1 && entities.containsKey(seg[0]) && !seg[0].equals(type.getName())) {
            cur = entities.get(seg[0]);
            i = 1;
        }
        for (; i < seg.length; i++) {
            DynamicProperty p = cur.getProperty(seg[i]);
            if (p == null) {
                throw new IllegalArgumentException("字段" + path + "不存在：" + type.getName());
            }
            if (i == seg.length - 1) {
                return p.isReference() ? Kind.LONG : p.getKind() == Kind.ENTRY || p.getKind() == Kind.MREF ? Kind.LONG : p.getKind();
            }
            if (p.getKind() == Kind.ITEMREF) {
                return Kind.TEXT;
            }
            cur = p.getKind() == Kind.ENTRY ? ((kd.bos.entity.property.EntryProp) p).getItemType()
                    : p.getKind() == Kind.MREF ? EntityMetadataCache.mrefRowType(p)
                    : EntityMetadataCache.getDataEntityType(p.getTarget());
            if (cur != null && p.getKind() == Kind.MREF && cur.getProperty(seg[i + 1]) == null) {
                cur = EntityMetadataCache.getDataEntityType(p.getTarget());
            }
            if (cur == null) {
                throw new IllegalArgumentException("实体" + p.getTarget() + "不存在：" + path);
            }
        }
        return Kind.TEXT;
    }
}
