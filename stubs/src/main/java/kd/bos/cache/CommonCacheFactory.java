// Stand-in for the host's common cache factory: one in-memory sessionless cache per region.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommonCacheFactory {

    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    // One process, so the HA policy changes nothing here.
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }
}
