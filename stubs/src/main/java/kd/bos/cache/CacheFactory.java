// Stand-in for the host's CacheFactory: gives the common cache factory of this JVM.
package kd.bos.cache;

public class CacheFactory {

    private static final CommonCacheFactory COMMON = new CommonCacheFactory();

    public static CommonCacheFactory getCommonCacheFactory() {
        return COMMON;
    }
}
