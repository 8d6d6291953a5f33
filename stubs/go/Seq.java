// Stand-in for gomobile's go.Seq (the Java half of the Go <-> Java reference bridge). The real class
// loads the native "gojni" library; here the Go side is the Java engine behind CalsaNo, so Seq only
// keeps the Java objects that are handed to it alive under their reference numbers.
package go;

import java.util.HashMap;
import java.util.Map;

public class Seq {
    private static final Map<Integer, Object> refs = new HashMap<>();
    private static int next = 1;

    /** A Java object that stands for a value held on the Go side. */
    public interface Proxy {
        int incRefnum();
    }

    /** Forces this class to load; the bridge needs no other setup here. */
    public static void touch() {
    }

    /** A new reference number for a Go-side value. */
    public static synchronized int newRefnum() {
        return next++;
    }

    public static synchronized void trackGoRef(int refnum, Proxy obj) {
        refs.put(refnum, obj);
    }

    public static synchronized void incGoRef(int refnum, Proxy obj) {
        refs.put(refnum, obj);
    }

    public static synchronized Object getRef(int refnum) {
        return refs.get(refnum);
    }
}
