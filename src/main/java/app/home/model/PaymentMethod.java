/*
 * Holds one payment option's display values; nothing is derived or checked, so each field is
 * exactly the argument given to the constructor.
 */
package app.home.model;

/**
 * A payment choice: title is the method ("GoPay"), label its name as shown, iconRes the icon's
 * drawable id and caption the line under it.
 */
public class PaymentMethod {
    public String title, label, caption;
    public int iconRes;

    public PaymentMethod(String title, String label, int iconRes, boolean isVariant, String caption) {
        this.title = title; this.label = label; this.iconRes = iconRes; this.caption = caption;
    }
}
