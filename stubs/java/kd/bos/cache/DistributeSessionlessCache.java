// Stand-in for the platform's distributed cache: string values by key within one region.
package kd.bos.cache;

public interface DistributeSessionlessCache {

    String get(String key);

    void put(String key, String value);
}
