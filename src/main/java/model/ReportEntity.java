package model;

/**
 * Marker for the server's JSON entities.
 */
public interface ReportEntity {
}
