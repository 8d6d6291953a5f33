// Stand-in for the Div library's DivPreloader (not served): its callback and reference types.
package com.yandex.div.core;

public class DivPreloader {
    public interface Callback {
    }

    public interface PreloadReference {
        PreloadReference EMPTY = new PreloadReference() {
        };
    }
}
