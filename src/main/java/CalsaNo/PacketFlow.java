/*
 * Callback type taken by gtsStart, gtsStartWithFD and smartunStartWith.
 */
package CalsaNo;

public interface PacketFlow {
    boolean canReconn();
    void outputPacket(byte[] pack);
    void updateFD(long fd);
}
