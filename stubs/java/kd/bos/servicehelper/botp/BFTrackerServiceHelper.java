// Stand-in for the BOTP tracker service: reads links up (t_botp_billtracker) and down (the families' _tc tables).
package kd.bos.servicehelper.botp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.stub.Links;
import kd.bos.stub.Store;

public class BFTrackerServiceHelper {

    /** Per bill id, its node with the source bills it was made from, up the whole chain. */
    public static Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(String entityNumber, Long[] billIds, boolean onlyDirtLink) {
        Map<Long, BFRowLinkUpNode> nodes = new LinkedHashMap<>();
        Long mainTableId = Links.table(entityNumber, null).getTableId();
        try {
            for (Long billId : billIds) {
                nodes.put(billId, upNode(Store.connection(), mainTableId, billId));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return nodes;
    }

    private static BFRowLinkUpNode upNode(Connection con, Long tableId, Long billId) throws SQLException {
        BFRowLinkUpNode node = new BFRowLinkUpNode(new BFRowId(tableId, billId, billId));
        List<Long[]> sources = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement(
                "select fstableid, fsbillid from t_botp_billtracker where fttableid = ? and ftbillid = ?")) {
            ps.setLong(1, tableId);
            ps.setLong(2, billId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    sources.add(new Long[] {rs.getLong(1), rs.getLong(2)});
                }
            }
        }
        for (Long[] source : sources) {
            BFRowLinkUpNode sNode = upNode(con, source[0], source[1]);
            node.getSNodes().put(sNode.getRowId(), sNode);
        }
        return node;
    }

    /** Per given source entry row, its node with the target entry rows made from it. */
    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entityNumber, String entryKey, Long[] billIds,
            Long[] entryIds, OperateOption option) {
        Long mainTableId = Links.table(entityNumber, null).getTableId();
        Long tableId = Links.table(entityNumber, entryKey).getTableId();
        Set<Long> bills = new HashSet<>(Arrays.asList(billIds));
        Map<Long, BFRowLinkDownNode> nodes = new LinkedHashMap<>();
        try {
            for (String tc : Links.tcTables()) {
                try (PreparedStatement ps = Store.connection().prepareStatement(
                        "select fsbillid, fsid, fttableid, ftbillid, ftid from " + tc + " where fstableid = ? and fsid = ?")) {
                    for (Long entryId : entryIds) {
                        ps.setLong(1, tableId);
                        ps.setLong(2, entryId);
                        try (ResultSet rs = ps.executeQuery()) {
                            while (rs.next()) {
                                Long billId = rs.getLong(1);
                                if (!bills.contains(billId)) {
                                    continue;
                                }
                                BFRowLinkDownNode node = nodes.computeIfAbsent(entryId,
                                        k -> new BFRowLinkDownNode(new BFRowId(mainTableId, billId, k)));
                                String target = Links.table(rs.getLong(3)).getEntityNumber();
                                BFRowId tRow = new BFRowId(Links.table(target, null).getTableId(), rs.getLong(4), rs.getLong(5));
                                node.getTNodes().put(tRow, new BFRowLinkDownNode(tRow));
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(nodes.values());
    }
}
