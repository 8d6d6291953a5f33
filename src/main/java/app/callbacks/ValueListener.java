/*
 * Single-method callback that receives one non-null String value.
 */
package app.callbacks;

import androidx.annotation.NonNull;

public interface ValueListener {
    void onValue(@NonNull String value);
}
