// Stand-in for androidx.media3.database.DatabaseProvider.
package androidx.media3.database;

public interface DatabaseProvider {}
