/*
 * Provides a process-wide Factory from a volatile static field that starts as a DefaultFactory.
 */
package com.google.android.gms.internal.stats;

public final class ReplaceableFactoryHolder {
    private static final Factory defaultFactory = new DefaultFactory(null);

    private static volatile Factory factory = defaultFactory;

    public static Factory getFactory() {
        return factory;
    }
}
