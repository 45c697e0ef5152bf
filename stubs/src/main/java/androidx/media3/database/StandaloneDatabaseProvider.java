// Stand-in for androidx.media3.database.StandaloneDatabaseProvider: names the context its database
// would live in.
package androidx.media3.database;

import android.content.Context;

public final class StandaloneDatabaseProvider implements DatabaseProvider {
    public final Context context;

    public StandaloneDatabaseProvider(Context context) { this.context = context.getApplicationContext(); }
}
