// Stand-in for the platform's metadata store: the JSON files under metadata/ on the classpath.
package kd.bos.stub;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public class Meta {

    private static Map<String, JSONObject> files;
    private static final Map<String, JSONObject> merged = new HashMap<>();

    public static synchronized Map<String, JSONObject> files() {
        if (files == null) {
            Map<String, JSONObject> read = new TreeMap<>();
            try {
                Enumeration<URL> dirs = Meta.class.getClassLoader().getResources("metadata");
                while (dirs.hasMoreElements()) {
                    File dir = new File(dirs.nextElement().toURI());
                    File[] list = dir.listFiles((d, n) -> n.endsWith(".json"));
                    for (File f : list == null ? new File[0] : list) {
                        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                        String number = f.getName().substring(0, f.getName().length() - 5);
                        read.put(number, JSON.parseObject(text, Feature.OrderedField));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("metadata: " + e.getMessage(), e);
            }
            files = read;
        }
        return files;
    }

    public static Set<String> numbers() {
        return files().keySet();
    }

    /** The file of a form or entity with its "base" merged in, or null. */
    public static synchronized JSONObject get(String number) {
        if (number == null || !files().containsKey(number)) {
            return null;
        }
        JSONObject done = merged.get(number);
        if (done == null) {
            JSONObject own = files().get(number);
            done = own.containsKey("base") ? merge(get(own.getString("base")), own) : own;
            merged.put(number, done);
        }
        return done;
    }

    private static JSONObject merge(JSONObject base, JSONObject own) {
        JSONObject result = new JSONObject(true);
        if (base != null) {
            result.putAll(base);
        }
        for (Map.Entry<String, Object> e : own.entrySet()) {
            Object old = result.get(e.getKey());
            if (old instanceof JSONObject && e.getValue() instanceof JSONObject
                    && ("fields".equals(e.getKey()) || "entries".equals(e.getKey()) || "operations".equals(e.getKey()))) {
                JSONObject both = new JSONObject(true);
                both.putAll((JSONObject) old);
                for (Map.Entry<String, Object> m : ((JSONObject) e.getValue()).entrySet()) {
                    Object o = both.get(m.getKey());
                    both.put(m.getKey(), "entries".equals(e.getKey()) && o instanceof JSONObject
                            ? merge((JSONObject) o, (JSONObject) m.getValue()) : m.getValue());
                }
                result.put(e.getKey(), both);
            } else {
                result.put(e.getKey(), e.getValue());
            }
        }
        result.remove("base");
        return result;
    }

    /** The entity whose data a form shows: its "entity", or the form itself. */
    public static String dataEntity(String formNumber) {
        JSONObject file = get(formNumber);
        return file != null && file.containsKey("entity") ? file.getString("entity") : formNumber;
    }
}
