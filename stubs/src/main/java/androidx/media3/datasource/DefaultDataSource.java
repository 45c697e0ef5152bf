// Stand-in for androidx.media3.datasource.DefaultDataSource: content, file and android.resource addresses
// are opened through the ContentResolver (their first byte is read); other addresses go to the base factory.
package androidx.media3.datasource;

import android.content.Context;

import androidx.media3.common.C;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class DefaultDataSource implements DataSource {
    private final Context context;
    private final DataSource base;
    private InputStream local;
    private boolean baseOpen;

    private DefaultDataSource(Context context, DataSource base) {
        this.context = context;
        this.base = base;
    }

    @Override public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        // A URI with no scheme goes to the base source here; media3 opens it as a local file.
        if (!"content".equals(scheme) && !"file".equals(scheme) && !"android.resource".equals(scheme)) {
            baseOpen = true;
            return base.open(dataSpec);
        }
        local = context.getContentResolver().openInputStream(dataSpec.uri);
        if (local == null) throw new FileNotFoundException(dataSpec.uri.toString());
        try {
            local.read();
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
        // Length is always unknown here; media3 reports the local source's length when known.
        return C.LENGTH_UNSET;
    }

    @Override public void close() throws IOException {
        if (baseOpen) base.close();
        baseOpen = false;
        if (local != null) local.close();
        local = null;
    }

    public static final class Factory implements DataSource.Factory {
        private final Context context;
        private final DataSource.Factory baseDataSourceFactory;

        public Factory(Context context, DataSource.Factory baseDataSourceFactory) {
            this.context = context.getApplicationContext();
            this.baseDataSourceFactory = baseDataSourceFactory;
        }

        @Override public DataSource createDataSource() {
            return new DefaultDataSource(context, baseDataSourceFactory.createDataSource());
        }
    }
}
