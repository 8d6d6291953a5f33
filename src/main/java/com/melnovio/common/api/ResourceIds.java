package com.melnovio.common.api;

import okhttp3.EventListener;
import okhttp3.OkUtils;

/**
 * Shared OkHttp hooks of the main client.
 */
public final class ResourceIds {

    /** Records the address each call connects to (read back by RequestSnapshot). */
    public static final EventListener.Factory eventListenerFactory = OkUtils.ADDRESS_RECORDER;

    private ResourceIds() {
    }
}
