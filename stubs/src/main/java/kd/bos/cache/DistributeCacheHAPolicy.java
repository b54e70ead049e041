// Stand-in for the host's DistributeCacheHAPolicy: the availability flags a cache region is asked with; one process here, so they change nothing.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean alwaysAvailable, boolean retryOnFailure) {
    }
}
