package app.order.model;

/**
 * No constructor, so every field stays null until assigned.
 */
public class Shipping {
    public String name, email, phone, address, note;
}
