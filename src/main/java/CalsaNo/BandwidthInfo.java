/*
 * Java handle for a native bandwidth record returned by CalsaNo.bandwidth1 and bandwidth10. The
 * object lives on the native side, and this class keeps only its reference number, registered with
 * Seq. getRx, getTimestamp and getTx read their values from that native object.
 */
package CalsaNo;

import go.Seq;

import java.util.Arrays;

public final class BandwidthInfo implements Seq.Proxy {
    static {
        // Forces CalsaNo's static block, so the native library is initialised before any method
        // here runs.
        CalsaNo.touch();
    }

    /**
     * Number that names the native object; Seq.trackGoRef in both constructors links it to this
     * handle.
     */
    private final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    BandwidthInfo(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    /**
     * Allocates a fresh native object through __New instead of wrapping an existing one.
     */
    public BandwidthInfo() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    

    public native long getRx();

    public native long getTimestamp();

    public native long getTx();

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof BandwidthInfo)) {
            return false;
        }
        BandwidthInfo that = (BandwidthInfo)o;
        
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {
            
        });
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("BandwidthInfo").append("{");
        
        return b.append("}").toString();
    }
}
