/*
 * Immutable pairing of a label marked non-null with an int count, set once by the constructor and
 * read back through getters.
 */
package app.util;

import androidx.annotation.NonNull;

public final class Tally {
    private final String label;
    private final int count;

    public Tally(@NonNull String label, int count) {
        this.label = label;
        this.count = count;
    }

    public String getLabel() {
        return label;
    }

    public int getCount() {
        return count;
    }
}
