// Stand-in for androidx.work.NetworkType: the network a worker needs.
package androidx.work;

public enum NetworkType { NOT_REQUIRED, CONNECTED, UNMETERED }
