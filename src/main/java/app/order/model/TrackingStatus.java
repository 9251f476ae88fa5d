/*
 * Holds the time and status of one tracking step. The constructor keeps only these two of its five
 * arguments.
 */
package app.order.model;

/**
 * Both status and time are kept as text, not parsed values.
 */
public class TrackingStatus {
    public String time, status;
    public TrackingStatus(String resi, String time, String status, String city, String statusCode) {
        this.time = time; this.status = status;
    }
}
