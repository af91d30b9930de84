// Stand-in for the platform's database: one in-memory H2 store with a table per entity, entry and sub-entry.
package kd.bos.stub;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public class Store {

    private static final String URL = "jdbc:h2:mem:kdstub;DB_CLOSE_DELAY=-1";
    private static final AtomicLong ids = new AtomicLong(1_000_000L);
    private static final ThreadLocal<Connection> connections = new ThreadLocal<>();
    private static final ThreadLocal<List<Object>> savepoints = ThreadLocal.withInitial(ArrayList::new);
    /** Every table with its columns, made from the metadata of all entities. */
    private static Map<String, Map<String, String>> tables;

    private static synchronized void init() {
        if (tables != null) {
            return;
        }
        Map<String, Map<String, String>> all = new LinkedHashMap<>();
        for (String number : Meta.numbers()) {
            JSONObject file = Meta.get(number);
            if (!file.containsKey("entity")) {
                collect(EntityMetadataCache.getDataEntityType(number), all);
            }
        }
        try (Statement st = open().createStatement()) {
            for (Map.Entry<String, Map<String, String>> table : all.entrySet()) {
                StringBuilder ddl = new StringBuilder("create table if not exists " + table.getKey() + " (");
                String sep = "";
                for (Map.Entry<String, String> col : table.getValue().entrySet()) {
                    ddl.append(sep).append(col.getKey()).append(' ').append(col.getValue());
                    sep = ", ";
                }
                st.execute(ddl.append(")").toString());
            }
            Links.createTables(open());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        tables = all;
    }

    private static void collect(DynamicObjectType type, Map<String, Map<String, String>> all) {
        Map<String, String> cols = all.computeIfAbsent(type.table.toLowerCase(), t -> new LinkedHashMap<>());
        cols.put(type.idColumn, "bigint primary key");
        if (type.parentColumn != null) {
            cols.put(type.parentColumn, "bigint");
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.getKind() == Kind.ENTRY) {
                collect(((EntryProp) dp).getItemType(), all);
            } else if (dp.getKind() == Kind.MREF) {
                collect(EntityMetadataCache.mrefRowType(dp), all);
            } else if (!"id".equals(dp.getName())) {
                cols.putIfAbsent(dp.getColumn(), sqlType(dp.getKind()));
            }
        }
    }

    private static String sqlType(Kind kind) {
        switch (kind) {
            case INT:
                return "int default 0";
            case LONG:
            case REF:
            case ITEMREF:
                return "bigint default 0";
            case DECIMAL:
                return "decimal(38,10) default 0";
            case BOOLEAN:
                return "boolean default false";
            case DATE:
                return "timestamp";
            default:
                return "varchar default ''";
        }
    }

    private static Connection open() throws SQLException {
        Connection c = connections.get();
        if (c == null) {
            c = DriverManager.getConnection(URL, "sa", "");
            connections.set(c);
        }
        return c;
    }

    /** The connection of this thread to the store. */
    public static Connection connection() {
        init();
        try {
            return open();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts a transaction, or a savepoint inside the thread's open one. */
    public static void begin() {
        try {
            Connection c = connection();
            List<Object> open = savepoints.get();
            if (open.isEmpty()) {
                c.setAutoCommit(false);
                open.add("tx");
            } else {
                open.add(c.setSavepoint());
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void commit() {
        try {
            Connection c = connection();
            List<Object> open = savepoints.get();
            Object last = open.remove(open.size() - 1);
            if (open.isEmpty()) {
                c.commit();
                c.setAutoCommit(true);
            } else {
                c.releaseSavepoint((java.sql.Savepoint) last);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void rollback() {
        try {
            Connection c = connection();
            List<Object> open = savepoints.get();
            Object last = open.remove(open.size() - 1);
            if (open.isEmpty()) {
                c.rollback();
                c.setAutoCommit(true);
            } else {
                c.rollback((java.sql.Savepoint) last);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static long newId() {
        return ids.incrementAndGet();
    }

    /** Keeps new ids above an id given in seed data. */
    public static void seen(long id) {
        ids.accumulateAndGet(id, Math::max);
    }

    /** Inserts or updates the objects with all their entries; gives ids to new objects and rows. */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            DynamicObjectType type = obj.getDataEntityType();
            if (DynamicObject.toLong(obj.getPkValue()) == 0L) {
                obj.set("id", newId());
            }
            long id = (Long) obj.getPkValue();
            seen(id);
            execute("delete from " + type.table + " where " + type.idColumn + " = ?", id);
            insert(type, obj, null);
            saveChildren(type, obj, id);
        }
        Links.afterSave(objects);
    }

    private static void saveChildren(DynamicObjectType type, DynamicObject obj, long id) {
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.getKind() == Kind.ENTRY || dp.getKind() == Kind.MREF) {
                DynamicObjectCollection rows = (DynamicObjectCollection) obj.get(dp.getName());
                DynamicObjectType rowType = rows.getDynamicObjectType();
                deleteRows(rowType, id);
                int seq = 1;
                for (DynamicObject row : rows) {
                    if (DynamicObject.toLong(row.getPkValue()) == 0L) {
                        row.set("id", newId());
                    }
                    seen((Long) row.getPkValue());
                    if (row.containsProperty("seq")) {
                        row.set("seq", seq++);
                    }
                    insert(rowType, row, id);
                    saveChildren(rowType, row, (Long) row.getPkValue());
                }
            }
        }
    }

    private static void deleteRows(DynamicObjectType rowType, long parentId) {
        for (Object childId : column("select " + rowType.idColumn + " from " + rowType.table + " where " + rowType.parentColumn + " = ?", parentId)) {
            for (IDataEntityProperty p : rowType.getProperties()) {
                DynamicProperty dp = (DynamicProperty) p;
                if (dp.getKind() == Kind.ENTRY) {
                    deleteRows(((EntryProp) dp).getItemType(), (Long) childId);
                } else if (dp.getKind() == Kind.MREF) {
                    deleteRows(EntityMetadataCache.mrefRowType(dp), (Long) childId);
                }
            }
        }
        execute("delete from " + rowType.table + " where " + rowType.parentColumn + " = ?", parentId);
    }

    private static void insert(DynamicObjectType type, DynamicObject obj, Long parentId) {
        List<String> cols = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        cols.add(type.idColumn);
        args.add(obj.getPkValue());
        if (parentId != null) {
            cols.add(type.parentColumn);
            args.add(parentId);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (!"id".equals(dp.getName()) && dp.getKind() != Kind.ENTRY && dp.getKind() != Kind.MREF) {
                cols.add(dp.getColumn());
                Object v = obj.get(dp.getName());
                args.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue()
                        : v instanceof Date ? new Timestamp(((Date) v).getTime()) : v);
            }
        }
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < cols.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        execute("insert into " + type.table + " (" + String.join(",", cols) + ") values (" + marks + ")", args.toArray());
    }

    /** Deletes the bills with these ids and all their rows. */
    public static void delete(MainEntityType type, List<Object> idList) {
        for (Object id : idList) {
            for (IDataEntityProperty p : type.getProperties()) {
                DynamicProperty dp = (DynamicProperty) p;
                if (dp.getKind() == Kind.ENTRY) {
                    deleteRows(((EntryProp) dp).getItemType(), DynamicObject.toLong(id));
                } else if (dp.getKind() == Kind.MREF) {
                    deleteRows(EntityMetadataCache.mrefRowType(dp), DynamicObject.toLong(id));
                }
            }
            execute("delete from " + type.table + " where " + type.idColumn + " = ?", DynamicObject.toLong(id));
        }
        Links.afterDelete(type.getName(), idList);
    }

    /** Ids of every bill in the entity's table, in id order. */
    public static List<Object> allIds(MainEntityType type) {
        return column("select " + type.idColumn + " from " + type.table + " order by " + type.idColumn);
    }

    /** Reads a bill by id with its entries, or null. */
    public static DynamicObject load(MainEntityType type, Object id) {
        DynamicObject obj = new DynamicObject(type);
        obj.setRaw("id", DynamicObject.toLong(id));
        return fill(obj) ? obj : null;
    }

    /** Reads the object's row (by its id) into it; false when there is none. */
    public static boolean fill(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        if (type.table == null) {
            return false;
        }
        try (PreparedStatement ps = connection().prepareStatement("select * from " + type.table + " where " + type.idColumn + " = ?")) {
            ps.setObject(1, obj.getPkValue());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return false;
                }
                read(type, obj, rs);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    private static void read(DynamicObjectType type, DynamicObject obj, ResultSet rs) throws SQLException {
        List<DynamicProperty> refs = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            switch (dp.getKind()) {
                case ENTRY:
                case MREF:
                    refs.add(dp);
                    break;
                case REF:
                case ITEMREF:
                    refs.add(dp);
                    break;
                case DATE:
                    Timestamp ts = rs.getTimestamp(dp.getColumn());
                    obj.setRaw(dp.getName(), ts == null ? null : new Date(ts.getTime()));
                    break;
                case DECIMAL:
                    BigDecimal d = rs.getBigDecimal(dp.getColumn());
                    obj.setRaw(dp.getName(), d == null ? BigDecimal.ZERO : d.stripTrailingZeros().scale() < 0 ? d.setScale(0) : d.stripTrailingZeros());
                    break;
                case INT:
                    obj.setRaw(dp.getName(), rs.getInt(dp.getColumn()));
                    break;
                case LONG:
                    obj.setRaw(dp.getName(), rs.getLong("id".equals(dp.getName()) ? type.idColumn : dp.getColumn()));
                    break;
                case BOOLEAN:
                    obj.setRaw(dp.getName(), rs.getBoolean(dp.getColumn()));
                    break;
                default:
                    obj.setRaw(dp.getName(), rs.getString(dp.getColumn()));
            }
        }
        long id = (Long) obj.getPkValue();
        for (DynamicProperty dp : refs) {
            if (dp.getKind() == Kind.ENTRY || dp.getKind() == Kind.MREF) {
                DynamicObjectCollection rows = (DynamicObjectCollection) obj.get(dp.getName());
                DynamicObjectType rowType = rows.getDynamicObjectType();
                rows.clear();
                String order = rowType.getProperty("seq") != null ? " order by fseq" : " order by " + rowType.idColumn;
                try (PreparedStatement ps = connection().prepareStatement("select * from " + rowType.table + " where " + rowType.parentColumn + " = ?" + order)) {
                    ps.setLong(1, id);
                    try (ResultSet child = ps.executeQuery()) {
                        while (child.next()) {
                            DynamicObject row = new DynamicObject(rowType);
                            rows.add(row);
                            read(rowType, row, child);
                        }
                    }
                }
            } else {
                long refId = rs.getLong(dp.getColumn());
                obj.set(dp.getName(), refId == 0L ? null : refId);
            }
        }
    }

    static void execute(String sql, Object... args) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static List<Object> column(String sql, Object... args) {
        List<Object> values = new ArrayList<>();
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    values.add(rs.getObject(1));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return values;
    }
}
