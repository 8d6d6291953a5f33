/*
 * Robolectric shadow that backs each native UDPingResult accessor with the GoEngine result stored
 * under the object's refnum field. __New allocates a result in GoEngine and returns its number;
 * avg, error and the received and sent packet counts each look that result up again by refnum and
 * return one of its fields.
 */
package com.melnovio.common.connect.host;

import CalsaNo.UDPingResult;
import engine.GoEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/** Binds UDPingResult's native accessors to the engine stand-in's results (see ShadowCalsaNo). */
@Implements(className = "CalsaNo.UDPingResult", isInAndroidSdk = false)
public class ShadowUDPingResult {
    @RealObject
    private UDPingResult real;

    static int refnum(UDPingResult r) {
        return ReflectionHelpers.getField(r, "refnum");
    }

    private GoEngine.PingResult result() {
        return GoEngine.result(refnum(real));
    }

    @Implementation
    protected static int __New() {
        return GoEngine.newResult();
    }

    @Implementation
    protected long avg() {
        return result().avg;
    }

    @Implementation
    protected String error() {
        return result().error;
    }

    @Implementation
    protected long recvPacketCount() {
        return result().recv;
    }

    @Implementation
    protected long sendPacketCount() {
        return result().sent;
    }
}
