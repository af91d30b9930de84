// Stand-in for the platform's BOTP link store: table ids, and the tracker rows recorded when a linked bill is saved.
package kd.bos.stub;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.property.EntryProp;

public class Links {

    private static final Map<Long, TableDefine> TABLES = new HashMap<>();

    /** The table of an entity's header (entryKey null) or entry; its id is a stable hash of "entity.entry". */
    public static synchronized TableDefine table(String entityNumber, String entryKey) {
        String number = Meta.dataEntity(entityNumber);
        String name = entryKey == null ? number : number + "." + entryKey;
        Long id = (long) (name.hashCode() & 0x7fffffff);
        return TABLES.computeIfAbsent(id, k -> new TableDefine(k, number));
    }

    public static synchronized TableDefine table(Long tableId) {
        if (!TABLES.containsKey(tableId)) {
            for (String number : Meta.numbers()) {
                table(number, null);
                register(number, Meta.get(number));
            }
        }
        return TABLES.get(tableId);
    }

    private static void register(String number, JSONObject meta) {
        JSONObject entries = meta.getJSONObject("entries");
        for (String key : entries == null ? new LinkedHashSet<String>() : entries.keySet()) {
            table(number, key);
            register(number, entries.getJSONObject(key));
        }
    }

    /** The trace tables of the bill families ("tctable" in the metadata). */
    public static Set<String> tcTables() {
        Set<String> tables = new LinkedHashSet<>();
        for (String number : Meta.numbers()) {
            String tc = Meta.get(number).getString("tctable");
            if (tc != null) {
                tables.add(tc);
            }
        }
        return tables;
    }

    public static void createTables(Connection con) throws SQLException {
        try (Statement st = con.createStatement()) {
            st.execute("create table if not exists t_botp_billtracker (fid bigint, fstableid bigint, fsbillid bigint,"
                    + " fttableid bigint, ftbillid bigint)");
            for (String tc : tcTables()) {
                st.execute("create table if not exists " + tc + " (fid bigint, ftbillid bigint, fttableid bigint,"
                        + " fsbillid bigint, fstableid bigint, fsid bigint, ftid bigint)");
            }
        }
    }

    /** Records the links of saved bills: billhead_lk and entry links in t_botp_billtracker, entry links in the _tc table. */
    public static void afterSave(DynamicObject[] bills) {
        try {
            Connection con = Store.connection();
            for (DynamicObject bill : bills) {
                String number = bill.getDynamicObjectType().getName();
                String tc = Meta.get(number) == null ? null : Meta.get(number).getString("tctable");
                Object billId = bill.getPkValue();
                Long mainTableId = table(number, null).getTableId();
                Set<List<Object>> tracks = new LinkedHashSet<>();
                Set<List<Object>> traces = new LinkedHashSet<>();
                if (bill.getDynamicObjectType().getProperties().containsKey("billhead_lk")) {
                    for (DynamicObject lk : bill.getDynamicObjectCollection("billhead_lk")) {
                        tracks.add(java.util.Arrays.asList(lk.get("stableid"), lk.get("sbillid")));
                    }
                }
                for (IDataEntityProperty prop : bill.getDynamicObjectType().getProperties()) {
                    if (!(prop instanceof EntryProp) || !((EntryProp) prop).getItemType().getProperties().containsKey(prop.getName() + "_lk")) {
                        continue;
                    }
                    Long tableId = table(number, prop.getName()).getTableId();
                    for (DynamicObject row : bill.getDynamicObjectCollection(prop.getName())) {
                        for (DynamicObject lk : row.getDynamicObjectCollection(prop.getName() + "_lk")) {
                            TableDefine source = table(lk.getLong("stableid"));
                            tracks.add(java.util.Arrays.asList(table(source.getEntityNumber(), null).getTableId(), lk.get("sbillid")));
                            traces.add(java.util.Arrays.asList(tableId, lk.get("sbillid"), lk.get("stableid"), lk.get("sid"), row.getPkValue()));
                        }
                    }
                }
                execute(con, "delete from t_botp_billtracker where fttableid = ? and ftbillid = ?", mainTableId, billId);
                for (List<Object> t : tracks) {
                    execute(con, "insert into t_botp_billtracker (fid, fstableid, fsbillid, fttableid, ftbillid) values (?, ?, ?, ?, ?)",
                            Store.newId(), t.get(0), t.get(1), mainTableId, billId);
                }
                if (tc != null) {
                    execute(con, "delete from " + tc + " where ftbillid = ?", billId);
                    for (List<Object> t : traces) {
                        execute(con, "insert into " + tc + " (fid, ftbillid, fttableid, fsbillid, fstableid, fsid, ftid) values (?, ?, ?, ?, ?, ?, ?)",
                                Store.newId(), billId, t.get(0), t.get(1), t.get(2), t.get(3), t.get(4));
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void execute(Connection con, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }
}
