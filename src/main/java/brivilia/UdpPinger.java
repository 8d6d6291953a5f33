package brivilia;

/**
 * BriviLiaLauncher checks isSupported before calling ping; ping may throw.
 */
public interface UdpPinger {
    boolean isSupported();

    BriviLiaRawResult ping(String host, int port, int count, int timeout) throws Exception;
}
