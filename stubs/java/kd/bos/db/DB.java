// Stand-in for the platform's raw SQL access, on the same store as the ORM.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.stub.ListDataSet;
import kd.bos.stub.Store;

public class DB {

    /**
     * algoKey and route are ignored here; all SQL runs on one store connection, unlike the
     * platform, which picks the database by route.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return query(route, sql, new Object[0], rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return new ListDataSet(rows);
        });
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = Store.connection().prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * The route is ignored here too, so the batch runs on the same single connection.
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement ps = Store.connection().prepareStatement(sql)) {
            for (Object[] row : params) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, row[i] instanceof java.util.Date && !(row[i] instanceof java.sql.Timestamp)
                            ? new java.sql.Timestamp(((java.util.Date) row[i]).getTime()) : row[i]);
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
