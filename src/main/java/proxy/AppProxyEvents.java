package proxy;

/**
 * EventBus events of the per-app proxy screen.
 */
public class AppProxyEvents {

    /** Posted when the per-app proxy screen closes, after its choice was saved. */
    public static class PageClosed {
    }
}
