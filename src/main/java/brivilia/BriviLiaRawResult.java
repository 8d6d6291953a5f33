/*
 * Mutable holder for one ping run's average, packet counts, loss and error, returned by
 * UdpPinger.ping and copied field by field by BriviLiaLauncher.
 */
package brivilia;

public class BriviLiaRawResult {
    public long avg;
    public String error;
    public long lost;
    public long recvPacketCount;
    public long sendPacketCount;

    public BriviLiaRawResult(String error) {
        this.error = error;
    }

    @Override // java.lang.Object
    public String toString() {
        // Numeric fields print as zero when they were never set.
        return "BriviLiaResult{avg=" + this.avg + ", error='" + this.error + "', recvPacketCount=" + this.recvPacketCount + ", sendPacketCount=" + this.sendPacketCount + ", lost=" + this.lost + '}';
    }
}
