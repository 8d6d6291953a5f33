package com.melnovio.common.ad;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * The request's bundle as a map: each key with its value; empty while the request has no bundle.
 */
final class AdExtrasHelper {
    private AdExtrasHelper() {
    }

    static Map<String, Object> extrasOf(AdRequestInfo request) {
        Map<String, Object> extras = new HashMap<>();
        Bundle bundle = request.getBundle();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                extras.put(key, bundle.get(key));
            }
        }
        return extras;
    }
}
