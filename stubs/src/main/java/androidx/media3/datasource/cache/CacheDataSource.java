// Stand-in for androidx.media3.datasource.cache.CacheDataSource: reads through to the upstream source;
// the stand-in cache keeps no data.
package androidx.media3.datasource.cache;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;

public final class CacheDataSource implements DataSource {
    public final Cache cache;
    private final DataSource upstream;

    private CacheDataSource(Cache cache, DataSource upstream) {
        this.cache = cache;
        this.upstream = upstream;
    }

    @Override public long open(DataSpec dataSpec) throws IOException { return upstream.open(dataSpec); }

    @Override public void close() throws IOException { upstream.close(); }

    public static final class Factory implements DataSource.Factory {
        private Cache cache;
        private DataSource.Factory upstreamDataSourceFactory;

        public Factory setCache(Cache cache) {
            this.cache = cache;
            return this;
        }

        public Factory setUpstreamDataSourceFactory(DataSource.Factory upstream) {
            this.upstreamDataSourceFactory = upstream;
            return this;
        }

        @Override public CacheDataSource createDataSource() {
            // Throws NullPointerException without an upstream factory; media3 then builds a
            // cache-only source instead.
            return new CacheDataSource(cache, upstreamDataSourceFactory.createDataSource());
        }
    }
}
