/*
 * Single-method callback that takes no arguments and returns nothing.
 */
package app.callbacks;

public interface ActionListener {
    void onDone();
}
