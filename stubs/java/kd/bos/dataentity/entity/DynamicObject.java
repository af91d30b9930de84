// Stand-in for the platform's data object: values by property, references as objects loaded on first use.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.Store;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    /** A reference not read from the store yet. */
    private boolean lazy;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName(), initial((DynamicProperty) p));
        }
    }

    /** A reference to the row with this id, read from the store on first use. */
    public static DynamicObject reference(DynamicObjectType type, Object id) {
        DynamicObject ref = new DynamicObject(type);
        ref.values.put("id", toLong(id));
        ref.lazy = true;
        return ref;
    }

    private Object initial(DynamicProperty p) {
        switch (p.getKind()) {
            case DECIMAL:
                return BigDecimal.ZERO;
            case BOOLEAN:
                return Boolean.FALSE;
            case LONG:
                return 0L;
            case INT:
                return 0;
            case TEXT:
                return "";
            case ENTRY:
                return new DynamicObjectCollection(((EntryProp) p).getItemType());
            case MREF:
                return new DynamicObjectCollection(EntityMetadataCache.mrefRowType(p));
            default:
                return null;
        }
    }

    private void loadIfLazy(String name) {
        if (lazy && !"id".equals(name)) {
            lazy = false;
            Store.fill(this);
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    private DynamicProperty property(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("属性" + name + "不存在：" + type.getName());
        }
        return p;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name) == null) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        property(name);
        loadIfLazy(name);
        return values.get(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public void set(String name, Object value) {
        DynamicProperty p = property(name);
        loadIfLazy(name);
        values.put(name, convert(p, value));
    }

    /** Sets a value as read from the store or a query, without conversion. */
    public void setRaw(String name, Object value) {
        values.put(name, value);
    }

    private Object convert(DynamicProperty p, Object value) {
        switch (p.getKind()) {
            case TEXT:
                return value == null ? null : value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
            case INT:
                return value == null ? 0 : (int) toLong(value);
            case LONG:
                return toLong(value);
            case DECIMAL:
                return toDecimal(value);
            case BOOLEAN:
                return toBoolean(value);
            case DATE:
                return toDate(value);
            case REF:
            case ITEMREF:
                return toReference(p, value);
            case MREF:
                return toMulti(p, value);
            default:
                DynamicObjectCollection rows = (DynamicObjectCollection) values.get(p.getName());
                if (value != rows) {
                    rows.clear();
                    if (value != null) {
                        rows.addAll((Collection<DynamicObject>) value);
                    }
                }
                return rows;
        }
    }

    private Object toReference(DynamicProperty p, Object value) {
        if (value instanceof DynamicObject) {
            return value;
        }
        if (value == null || toLong(value) == 0L) {
            return null;
        }
        String entity = p.getTarget();
        if (p.getKind() == DynamicProperty.Kind.ITEMREF) {
            Object typeValue = values.get(entity);
            entity = typeValue == null || typeValue.toString().isEmpty() ? "bos_org" : typeValue.toString();
        }
        MainEntityType target = EntityMetadataCache.getDataEntityType(entity);
        if (target == null) {
            throw new IllegalArgumentException("实体" + entity + "不存在：" + p.getName());
        }
        return reference(target, value);
    }

    private Object toMulti(DynamicProperty p, Object value) {
        DynamicObjectCollection rows = (DynamicObjectCollection) values.get(p.getName());
        if (value == rows) {
            return rows;
        }
        DynamicObjectCollection fresh = new DynamicObjectCollection(rows.getDynamicObjectType());
        Iterable<?> items = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
                : value instanceof Iterable ? (Iterable<?>) value : java.util.Collections.emptyList();
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType() == rows.getDynamicObjectType()) {
                fresh.add((DynamicObject) item);
            } else {
                fresh.addNew().set("fbasedataid", item);
            }
        }
        return fresh;
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式不正确：" + s);
        }
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }
}
