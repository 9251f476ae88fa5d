/*
 * Turns one cart row's arguments into public fields that cart screens read and change directly.
 */
package app.order.model;

import android.graphics.drawable.Drawable;

/**
 * One cart line. Callers read the same value under several names (id = productId,
 * qty = quantity, image = imageUrl, netto = nettoGram = weight), so the constructor sets each.
 * qty is an Integer because the cart screens call qty.toString().
 */
public class CartItem {
    public String id, productId, name, category, price, image, imageUrl;
    public Integer qty, netto, nettoGram;
    public int quantity, weight;
    public boolean checked;

    public CartItem(Drawable placeholder, String idBarang, String name, String category, String price,
                    int qty, String image, boolean checked, int nettoGram) {
        // The alias fields are separate copies: changing qty after construction does not update
        // quantity, so code that edits one must set the others too.
        this.id = idBarang; this.productId = idBarang;
        this.name = name; this.category = category; this.price = price;
        // The int is boxed into qty and copied as a primitive into quantity, so qty is never null
        // right after construction.
        this.qty = qty; this.quantity = qty;
        this.image = image; this.imageUrl = image;
        this.checked = checked;
        this.netto = nettoGram; this.nettoGram = nettoGram; this.weight = nettoGram;
    }

    public void setChecked(boolean checked) { this.checked = checked; }
}
