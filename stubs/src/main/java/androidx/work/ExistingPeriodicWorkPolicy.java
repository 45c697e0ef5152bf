// Stand-in for androidx.work.ExistingPeriodicWorkPolicy: what to do when unique work of that name exists.
package androidx.work;

public enum ExistingPeriodicWorkPolicy { UPDATE }
