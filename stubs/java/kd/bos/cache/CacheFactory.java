// Stand-in for the platform's cache factory: in-memory caches, one per region name, shared by the whole JVM.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory() {
    };

    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /**
     * Values stay only in this JVM's memory, unlike the platform's cache, which is shared between
     * servers.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache() {
            private final Map<String, String> values = new ConcurrentHashMap<>();

            public String get(String key) {
                return values.get(key);
            }

            public void put(String key, String value) {
                values.put(key, value);
            }
        });
    }
}
