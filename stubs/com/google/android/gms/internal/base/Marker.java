// Stand-in for Play services' internal constructor marker type (not served): only its type is used,
// by EmptyConstantState's package constructor.
package com.google.android.gms.internal.base;

final class Marker {
    private Marker() {
    }
}
