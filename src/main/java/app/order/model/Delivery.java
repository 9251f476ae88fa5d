package app.order.model;

/**
 * No constructor, so every field stays null until assigned.
 */
public class Delivery {
    public String name, email, phone, address, city, zip;
}
