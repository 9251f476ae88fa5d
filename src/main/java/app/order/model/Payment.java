package app.order.model;

/**
 * No constructor, so every field stays null until assigned.
 */
public class Payment {
    public String name, email, phone, address, city, zip;
}
