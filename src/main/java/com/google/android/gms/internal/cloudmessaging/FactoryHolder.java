/*
 * Keeps a volatile static Factory, set to a DefaultFactory at class load, for process-wide lookup.
 */
package com.google.android.gms.internal.cloudmessaging;

public final class FactoryHolder {
    private static final Factory defaultFactory = new DefaultFactory(null);
    private static volatile Factory factory = defaultFactory;

    public static Factory getFactory() {
        return factory;
    }
}
