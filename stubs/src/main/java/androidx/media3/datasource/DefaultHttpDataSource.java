// Stand-in for androidx.media3.datasource.DefaultHttpDataSource: holds the HTTP settings; opening does
// not reach the network here (the stand-in player decodes nothing), so the length is unknown.
package androidx.media3.datasource;

import androidx.media3.common.C;

import java.util.HashMap;
import java.util.Map;

public final class DefaultHttpDataSource implements DataSource {
    public final int connectTimeoutMs;
    public final int readTimeoutMs;
    public final boolean allowCrossProtocolRedirects;
    public final Map<String, String> requestProperties;

    private DefaultHttpDataSource(Factory f) {
        connectTimeoutMs = f.connectTimeoutMs;
        readTimeoutMs = f.readTimeoutMs;
        allowCrossProtocolRedirects = f.allowCrossProtocolRedirects;
        requestProperties = new HashMap<>(f.defaultRequestProperties);
    }

    /**
     * Never connects or throws, so an unreachable or failing HTTP address still counts as opened;
     * media3 would throw an HttpDataSourceException.
     */
    @Override public long open(DataSpec dataSpec) { return C.LENGTH_UNSET; }

    @Override public void close() {}

    public static final class Factory implements DataSource.Factory {
        private int connectTimeoutMs = 8_000;
        private int readTimeoutMs = 8_000;
        private boolean allowCrossProtocolRedirects;
        private final Map<String, String> defaultRequestProperties = new HashMap<>();

        public Factory setConnectTimeoutMs(int connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        public Factory setReadTimeoutMs(int readTimeoutMs) {
            this.readTimeoutMs = readTimeoutMs;
            return this;
        }

        public Factory setAllowCrossProtocolRedirects(boolean allow) {
            this.allowCrossProtocolRedirects = allow;
            return this;
        }

        public Factory setDefaultRequestProperties(Map<String, String> properties) {
            defaultRequestProperties.clear();
            defaultRequestProperties.putAll(properties);
            return this;
        }

        @Override public DefaultHttpDataSource createDataSource() { return new DefaultHttpDataSource(this); }
    }
}
