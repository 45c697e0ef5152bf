/*
 * Records a generation, an index and a copy of an id list; matches is true only when all three are
 * equal again and the index falls inside the id list.
 */
package uk.co.cyvovel.auto.tube;

import java.util.List;

public final class RetrySnapshot {
    private final int generation;
    private final int index;
    private final List<String> ids;

    public RetrySnapshot(int generation, int index, List<String> ids) {
        this.generation = generation;
        this.index = index;
        // List.copyOf means later changes to the caller's list do not affect the record; a null id
        // throws.
        this.ids = List.copyOf(ids);
    }

    public boolean matches(int generation, int index, List<String> ids) {
        return this.generation == generation && this.index == index && index >= 0
                && index < ids.size() && this.ids.equals(ids);
    }
}
