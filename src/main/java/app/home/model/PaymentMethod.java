package app.home.model;

/**
 * A payment choice, the twin of Product2 and read under the same names: title is the method
 * ("GoPay"), imageUrl its label, quantity the icon's drawable id and price the caption.
 */
public class PaymentMethod {
    public String title, imageUrl, price;
    public int quantity;

    public PaymentMethod(String title, String imageUrl, int quantity, boolean isVariant, String price) {
        this.title = title; this.imageUrl = imageUrl; this.quantity = quantity; this.price = price;
    }
}
