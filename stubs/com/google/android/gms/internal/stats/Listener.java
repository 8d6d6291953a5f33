// Stand-in for Play services' internal stats listener type (not served): only its type is used, by
// NoOpCloseable's constructor.
package com.google.android.gms.internal.stats;

public interface Listener {
}
