// Stand-in for the platform's data tools: the console commands that seed and query the store.
package kd.bos.stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.orm.query.QFilter;

public class DataCommands {

    static void register() {
        Console.register("data", (c, w) -> c.print("data: " + load(new String(Files.readAllBytes(Paths.get(w[1])), StandardCharsets.UTF_8)) + " rows"));
        Console.register("query", DataCommands::query);
    }

    /** Seeds the store from {"entity": [{...}, ...]}: ids given, references by id, entries as arrays. */
    public static int load(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        List<DynamicObject> bills = new ArrayList<>();
        for (String entity : data.keySet()) {
            for (Object row : data.getJSONArray(entity)) {
                DynamicObject bill = new DynamicObject(Query.type(entity));
                fill(bill, (JSONObject) row);
                bills.add(bill);
            }
        }
        Store.save(bills.toArray(new DynamicObject[0]));
        return bills.size();
    }

    private static void fill(DynamicObject obj, JSONObject row) {
        List<String> later = new ArrayList<>();
        for (String key : row.keySet()) {
            DynamicProperty p = obj.getDataEntityType().getProperty(key);
            if (p == null) {
                throw new IllegalArgumentException("字段" + key + "不存在：" + obj.getDataEntityType().getName());
            }
            if (p.getKind() == Kind.ENTRY) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object item : (JSONArray) row.get(key)) {
                    fill(rows.addNew(), (JSONObject) item);
                }
            } else if (p.isReference() || p.getKind() == Kind.MREF) {
                later.add(key);
            } else {
                obj.set(key, row.get(key));
            }
        }
        for (String key : later) {
            obj.set(key, row.get(key));
        }
    }

    /** query ENTITY FIELDS [FIELD OP VALUE ...]: prints the flat rows; a value "a,b" is a list for "in". */
    private static void query(Console c, String[] w) {
        List<QFilter> filters = new ArrayList<>();
        for (int i = 3; i + 2 < w.length; i += 3) {
            Object value = w[i + 2].contains(",") ? Arrays.asList(w[i + 2].split(",")) : w[i + 2];
            filters.add(new QFilter(w[i], w[i + 1], value));
        }
        List<DynamicObject> rows = Query.query(w[1], w[2], filters.toArray(new QFilter[0]), null);
        for (DynamicObject row : rows) {
            StringBuilder line = new StringBuilder();
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                line.append(line.length() == 0 ? "" : ", ").append(p.getName()).append('=').append(Show.value(row.get(p.getName())));
            }
            c.print(line.toString());
        }
        c.print(rows.size() + " rows");
    }
}
