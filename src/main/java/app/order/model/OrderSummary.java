package app.order.model;

public class OrderSummary {
    public String id, date, status, total, note;
    /**
     * Defaults to false; only the boolean constructor can set it true.
     */
    public boolean checked = false;
    public OrderSummary(String title, String id, String date, String status, String total, String note) {
        this.id = id; this.date = date; this.status = status; this.total = total; this.note = note;
    }
    /**
     * Leaves every string field null; only checked is set here.
     */
    public OrderSummary(boolean checked) { this.checked = checked; }
    public String getId() { return total; }
    public String getNote() { return note; }
    public String getDate() { return date; }
    public String getStatus() { return status; }
    public String getTotal() { return id; }
}
