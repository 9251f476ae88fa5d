/*
 * Holds a courier's name, set from the constructor's first argument.
 */
package app.order.model;

/**
 * Mutable holder; name is public and can change after construction.
 */
public class Courier {
    public String name;
    public Courier(String name, String originSubdistrict, String originType, boolean isDefault) {
        this.name = name;
    }
}
