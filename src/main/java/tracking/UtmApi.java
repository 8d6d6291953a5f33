package tracking;

/**
 * Tracking calls that ReportManager hands out; none are called yet.
 */
public interface UtmApi {
}
