// Stand-in for the platform's primary key sequence: gives new ids to objects and their rows.
package kd.bos.orm.sequence;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.Store;

public class SequenceReader {

    /**
     * The route is ignored here, unlike the platform, which draws ids from that database's
     * sequence; this stub takes each id from Store.newId().
     */
    public SequenceReader(DBRoute route) {
    }

    public void autoSetPrimaryKey(DynamicObject[] objects, IDataEntityType type) {
        for (DynamicObject obj : objects) {
            assign(obj);
        }
    }

    public void autoSetPrimaryKey(List<DynamicObject> objects, IDataEntityType type) {
        autoSetPrimaryKey(objects.toArray(new DynamicObject[0]), type);
    }

    private static void assign(DynamicObject obj) {
        if (DynamicObject.toLong(obj.getPkValue()) == 0L) {
            obj.set("id", Store.newId());
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : (DynamicObjectCollection) obj.get(p.getName())) {
                    assign(row);
                }
            }
        }
    }
}
