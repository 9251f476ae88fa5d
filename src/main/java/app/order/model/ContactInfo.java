package app.order.model;

/**
 * No constructor, so every field stays null until assigned.
 */
public class ContactInfo {
    public String name, email, phone;
}
