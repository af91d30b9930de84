// Stand-in for the platform's query service: flat rows from the store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.ListDataSet;
import kd.bos.stub.Query;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Query.query(entity, select, filters, orderBy, true);
        DynamicObjectCollection result = new DynamicObjectCollection(rows.isEmpty() ? null : rows.get(0).getDataEntityType());
        result.addAll(rows);
        return result;
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        List<DynamicObject> rows = Query.query(entity, select, filters, null, true);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * algoKey is ignored here, unlike the platform, which uses it to name the returned data set.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return ListDataSet.of(Query.query(entity, select, filters, orderBy, true));
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.ids(entity, filters).isEmpty();
    }
}
