// Stand-in for Play services' internal stats options type (not served): only its type is used, by
// NoOpCloseable.create.
package com.google.android.gms.internal.stats;

public final class Options {
    private Options() {
    }
}
