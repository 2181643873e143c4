// Stand-in for CacheBase of the CWAC cache library (com.commonsware.cwac.cache), which no registry
// serves. The app only writes disk-cache policies against it.
package com.commonsware.cwac.cache;

import java.io.File;

public abstract class CacheBase {

    /** Decides which cached files are stale. */
    public interface DiskCachePolicy {
        /** True when the file should be removed from the cache. */
        boolean eject(File file);
    }
}
