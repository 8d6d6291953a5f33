// Stand-in for the Div library's Assert (not served): fails only while Java assertions are enabled.
package com.yandex.div.internal;

public final class Assert {
    private Assert() {
    }

    public static boolean isEnabled() {
        return Assert.class.desiredAssertionStatus();
    }

    public static void fail(String message, Throwable cause) {
        throw new AssertionError(message, cause);
    }
}
