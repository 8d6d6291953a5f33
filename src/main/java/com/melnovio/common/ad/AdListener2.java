/*
 * Declares the single onClose callback that an ad listener must implement.
 */
package com.melnovio.common.ad;

public interface AdListener2 {
    void onClose();
}
