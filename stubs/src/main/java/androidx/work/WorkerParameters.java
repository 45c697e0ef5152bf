// Stand-in for androidx.work.WorkerParameters: what WorkManager hands a worker it creates.
package androidx.work;

import java.util.UUID;

public final class WorkerParameters {
    final UUID id;

    WorkerParameters(UUID id) { this.id = id; }
}
