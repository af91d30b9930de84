// Stand-in for the platform's metadata cache: entity types built from the metadata files.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.Links;
import kd.bos.stub.Meta;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> types = new HashMap<>();
    private static final Map<DynamicProperty, DynamicObjectType> mrefRows = new HashMap<>();

    /** The entity type of a number (a layout form gives the type of the entity it shows), or null. */
    public static synchronized MainEntityType getDataEntityType(String number) {
        String entity = Meta.dataEntity(number);
        MainEntityType type = types.get(entity);
        JSONObject file = Meta.get(entity);
        if (type == null && file != null) {
            type = new MainEntityType(entity);
            type.table = file.containsKey("table") ? file.getString("table") : "t_" + entity;
            type.idColumn = file.containsKey("idcolumn") ? file.getString("idcolumn") : "fid";
            build(type, file);
            types.put(entity, type);
        }
        return type;
    }

    private static void build(EntityType type, JSONObject def) {
        type.addProperty(new DynamicProperty("id", Kind.LONG, null, "ID"));
        if (type.parentType != null) {
            type.addProperty(new DynamicProperty("seq", Kind.INT, null, "序号"));
        }
        JSONObject fields = def.getJSONObject("fields");
        for (String key : fields == null ? new ArrayList<String>() : fields.keySet()) {
            Object spec = fields.get(key);
            JSONObject opts = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
            String kind = spec instanceof JSONObject ? opts.getString("type") : (String) spec;
            DynamicProperty property = property(type, key, kind, opts);
            property.column = opts.getString("column");
            if (property instanceof BasedataProp && opts.containsKey("filter")) {
                com.alibaba.fastjson.JSONArray f = opts.getJSONArray("filter");
                ((BasedataProp) property).coreFilter = new kd.bos.orm.query.QFilter(f.getString(0), f.getString(1), f.get(2));
            }
            type.addProperty(property);
        }
        JSONObject entries = def.getJSONObject("entries");
        for (String key : entries == null ? new ArrayList<String>() : entries.keySet()) {
            JSONObject entryDef = entries.getJSONObject(key);
            EntryType entry = new EntryType(key);
            entry.parentType = type;
            entry.table = entryDef.containsKey("table") ? entryDef.getString("table") : type.table + "_" + key;
            entry.parentColumn = type.idColumn;
            entry.idColumn = type.parentType == null ? "fentryid" : "fentryid".equals(type.idColumn) ? "fdetailid" : "fpkid";
            build(entry, entryDef);
            type.addProperty(new EntryProp(key, entry));
        }
    }

    private static DynamicProperty property(EntityType owner, String key, String kind, JSONObject opts) {
        String name = opts.getString("name");
        switch (kind) {
            case "text":
                if (opts.containsKey("items")) {
                    List<ValueMapItem> items = new ArrayList<>();
                    JSONObject map = opts.getJSONObject("items");
                    for (String value : map.keySet()) {
                        items.add(new ValueMapItem(value, map.getString(value)));
                    }
                    return new ComboProp(key, name, items);
                }
                return new DynamicProperty(key, Kind.TEXT, null, name);
            case "int":
                return new DynamicProperty(key, Kind.INT, null, name);
            case "long":
                return new DynamicProperty(key, Kind.LONG, null, name);
            case "decimal":
                return new DynamicProperty(key, Kind.DECIMAL, null, name);
            case "boolean":
                return new DynamicProperty(key, Kind.BOOLEAN, null, name);
            case "date":
                return new DynamicProperty(key, Kind.DATE, null, name);
            default:
                if (kind.startsWith("@")) {
                    return new BasedataProp(key, Kind.ITEMREF, kind.substring(1), name);
                }
                if (kind.startsWith("[")) {
                    return new BasedataProp(key, Kind.MREF, kind.substring(1, kind.length() - 1), name);
                }
                return new BasedataProp(key, Kind.REF, kind, name);
        }
    }

    /** The row type of a multi-select basedata field: its rows hold "fbasedataid". */
    public static synchronized DynamicObjectType mrefRowType(DynamicProperty mref) {
        DynamicObjectType known = mrefRows.get(mref);
        if (known != null) {
            return known;
        }
        DynamicObjectType owner = mref.getParent();
        EntityType row = new EntityType(mref.getName());
        row.table = owner.table + "_" + mref.getName();
        row.idColumn = "fpkid";
        row.parentColumn = owner.idColumn;
        row.parentType = owner;
        row.addProperty(new DynamicProperty("id", Kind.LONG, null, "ID"));
        row.addProperty(new BasedataProp("fbasedataid", Kind.REF, mref.getTarget(), null));
        mrefRows.put(mref, row);
        return row;
    }

    public static TableDefine loadTableDefine(Long tableId) {
        return Links.table(tableId);
    }

    public static TableDefine loadMainTableDefine(String entityNumber) {
        return Links.table(entityNumber, null);
    }
}
