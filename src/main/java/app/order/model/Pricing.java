package app.order.model;

/**
 * Both price and discount are kept as text, not parsed numbers.
 */
public class Pricing {
    public String price, discount;
    public Pricing(String label, String price, String discount, String type, String note) {
        this.price = price; this.discount = discount;
    }
}
