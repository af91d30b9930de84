// Stand-in for the platform's entity cache manager; the stand-in reads the store directly and keeps no cache.
package kd.bos.orm.datamanager;

import kd.bos.entity.MainEntityType;

public class DataEntityCacheManager {

    public DataEntityCacheManager(MainEntityType type) {
    }

    /** Drops the cached objects of the type: there are none to drop. */
    public void removeByDt() {
    }
}
