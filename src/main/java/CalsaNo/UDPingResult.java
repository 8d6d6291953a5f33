/*
 * Java handle for a native ping result returned by CalsaNo.udPing. Only the reference number
 * registered with Seq is kept here, and avg, error, recvPacketCount and sendPacketCount read their
 * values from the native object.
 */
package CalsaNo;

import go.Seq;

import java.util.Arrays;

public final class UDPingResult implements Seq.Proxy {
    static {
        // Loading this class first loads CalsaNo, which runs the native init.
        CalsaNo.touch();
    }

    /**
     * Names the native object; Seq.trackGoRef in both constructors links it to this handle.
     */
    private final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps an existing native object; the public constructor instead allocates one through __New.
     */
    UDPingResult(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public UDPingResult() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    

    public native long avg();

    public native String error();

    public native long recvPacketCount();

    public native long sendPacketCount();

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof UDPingResult)) {
            return false;
        }
        UDPingResult that = (UDPingResult)o;
        
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {
            
        });
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("UDPingResult").append("{");
        
        return b.append("}").toString();
    }
}
