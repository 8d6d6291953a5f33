package com.melnovio.common.callback;

/**
 * Told when the user confirms or closes a reward result dialog.
 */
public interface RewardCallback {
    void onConfirm();
}
