// Stand-in for the Cosmic page cache (kd.bos.mvc.cache.PageCache): one store per page id, shared by every PageCache of that page.
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {

    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();

    private final Map<String, String> values;

    public PageCache(String pageId) {
        values = PAGES.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>());
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
