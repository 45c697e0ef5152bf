// Stand-in for androidx.media3.datasource.cache.CacheEvictor.
package androidx.media3.datasource.cache;

public interface CacheEvictor {}
