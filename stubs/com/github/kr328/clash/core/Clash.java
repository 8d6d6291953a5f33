// Stand-in for the Clash core's JNI entry: the byte totals of the running core stand-in.
package com.github.kr328.clash.core;

import com.github.kr328.clash.service.ClashRuntime;

public class Clash {
    /** Bytes the core received for the device (download). */
    public static long importTraffic() {
        ClashRuntime rt = ClashRuntime.getCurrent();
        return rt == null ? 0 : rt.getRx();
    }

    /** Bytes the core sent out for the device (upload). */
    public static long nativeTraffic() {
        ClashRuntime rt = ClashRuntime.getCurrent();
        return rt == null ? 0 : rt.getTx();
    }
}
