/*
 * Single-method listener; what triggers onFinished is decided by whoever calls it.
 */
package callback;

/**
 * 回调
 */
public interface Callback2 {
    void onFinished();
}
