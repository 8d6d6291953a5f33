package region;

/**
 * Region events the main screen reacts to by connecting (or reconnecting).
 */
public class RegionEvents {
    /** The region list has been refreshed. */
    public static class RegionListUpdateEvent {
    }

    /** The user switched to another region. */
    public static class RegionSwitchEvent {
    }
}
