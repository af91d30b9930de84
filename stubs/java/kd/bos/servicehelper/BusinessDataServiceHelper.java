// Stand-in for the platform's business data service: whole bills read from the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class BusinessDataServiceHelper {

    /**
     * selectProperties is ignored here and whole bills are loaded, while the platform loads only
     * the listed properties.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object id : Query.ids(entity, filters)) {
            bills.add(Store.load(Query.type(entity), id));
        }
        return bills.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(Query.type(entity), pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] bills = load(entity, selectProperties, filters);
        return bills.length == 0 ? null : bills[0];
    }

    /**
     * This stub uses no cache; each call reads the store, unlike the platform's cached loads.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, selectProperties, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> bills = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject bill = loadSingle(pk, entity);
            if (bill != null) {
                bills.put(bill.getPkValue(), bill);
            }
        }
        return bills;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> bills = new LinkedHashMap<>();
        for (DynamicObject bill : load(entity, selectProperties, filters)) {
            bills.put(bill.getPkValue(), bill);
        }
        return bills;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Query.type(entity));
    }
}
