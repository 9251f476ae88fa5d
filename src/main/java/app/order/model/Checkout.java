/*
 * Holds a checkout's id, date, amount, method and status; the boolean constructor sets only the
 * enabled flag, which otherwise stays false.
 */
package app.order.model;

public class Checkout {
    public String id, date, amount, method, status;
    public boolean enabled = false;
    public Checkout(String id, String date, String reference, String bank, String account, String amount, String method, String status) {
        this.id = id; this.date = date; this.amount = amount; this.method = method; this.status = status;
    }
    public Checkout(boolean enabled) { this.enabled = enabled; }
}
