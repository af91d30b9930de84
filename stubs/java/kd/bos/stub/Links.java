// Stand-in for the platform's BOTP link store: table ids, and the tracker rows recorded when a linked bill is saved.
package kd.bos.stub;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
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
        for (DynamicObject bill : bills) {
            String number = bill.getDynamicObjectType().getName();
            Object billId = bill.getPkValue();
            Long mainTableId = table(number, null).getTableId();
            Set<List<Object>> tracks = new LinkedHashSet<>();
            Set<List<Object>> traces = new LinkedHashSet<>();
            if (bill.containsProperty("billhead_lk")) {
                for (DynamicObject lk : bill.getDynamicObjectCollection("billhead_lk")) {
                    tracks.add(Arrays.asList(lk.get("stableid"), lk.get("sbillid")));
                }
            }
            for (IDataEntityProperty prop : bill.getDynamicObjectType().getProperties()) {
                String entry = prop.getName();
                if (!(prop instanceof EntryProp) || ((EntryProp) prop).getItemType().getProperty(entry + "_lk") == null) {
                    continue;
                }
                Long tableId = table(number, entry).getTableId();
                for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                    for (DynamicObject lk : row.getDynamicObjectCollection(entry + "_lk")) {
                        String source = table(lk.getLong("stableid")).getEntityNumber();
                        tracks.add(Arrays.asList(table(source, null).getTableId(), lk.get("sbillid")));
                        traces.add(Arrays.asList(tableId, lk.get("sbillid"), lk.get("stableid"), lk.get("sid"), row.getPkValue()));
                    }
                }
            }
            afterDelete(number, Arrays.asList(billId));
            for (List<Object> t : tracks) {
                Store.execute("insert into t_botp_billtracker (fid, fstableid, fsbillid, fttableid, ftbillid) values (?, ?, ?, ?, ?)",
                        Store.newId(), t.get(0), t.get(1), mainTableId, billId);
            }
            String tc = Meta.get(number).getString("tctable");
            for (List<Object> t : tc == null ? new LinkedHashSet<List<Object>>() : traces) {
                Store.execute("insert into " + tc + " (fid, ftbillid, fttableid, fsbillid, fstableid, fsid, ftid) values (?, ?, ?, ?, ?, ?, ?)",
                        Store.newId(), billId, t.get(0), t.get(1), t.get(2), t.get(3), t.get(4));
            }
        }
    }

    /** Removes the links of bills as targets. */
    public static void afterDelete(String number, List<Object> billIds) {
        String tc = Meta.get(number).getString("tctable");
        for (Object billId : billIds) {
            Store.execute("delete from t_botp_billtracker where fttableid = ? and ftbillid = ?", table(number, null).getTableId(), billId);
            if (tc != null) {
                Store.execute("delete from " + tc + " where ftbillid = ?", billId);
            }
        }
    }
}
