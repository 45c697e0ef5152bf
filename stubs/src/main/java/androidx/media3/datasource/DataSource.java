// Stand-in for androidx.media3.datasource.DataSource: opens and closes the address of a DataSpec.
package androidx.media3.datasource;

import java.io.IOException;

public interface DataSource {
    /** Opens the address; returns the length when known, else C.LENGTH_UNSET. */
    long open(DataSpec dataSpec) throws IOException;

    void close() throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
