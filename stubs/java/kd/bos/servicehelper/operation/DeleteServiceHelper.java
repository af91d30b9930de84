// Stand-in for the platform's delete service: removes the matching bills from the store.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        List<Object> ids = Query.ids(entity, filters);
        Store.delete(Query.type(entity), ids);
        return ids.size();
    }
}
