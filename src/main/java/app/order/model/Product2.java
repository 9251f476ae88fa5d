package app.order.model;

/**
 * price is kept as text, while quantity is a plain int.
 */
public class Product2 {
    public String title, imageUrl, price;
    public int quantity;

    public Product2(String title, String imageUrl, int quantity, boolean isVariant, String price) {
        this.title = title; this.imageUrl = imageUrl; this.quantity = quantity; this.price = price;
    }
}
