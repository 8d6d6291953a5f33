/*
 * Receives whether a consent form is needed once a consent check settles.
 */
package com.melnovio.common.ad;

public interface ConsentCallback {
    void onResult(boolean ready);
}
