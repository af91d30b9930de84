// Stand-in for the platform's metadata store: the JSON files under metadata/ on the classpath.
package kd.bos.stub;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class Meta {

    private static Map<String, JSONObject> files;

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
                        read.put(f.getName().substring(0, f.getName().length() - 5), JSON.parseObject(text));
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
}
