/*
 * Holds an address's name, phone and street as public fields.
 */
package app.order.model;

public class Address {
    public String name, phone, street;
    public Address(String name, String phone, boolean defaultAddr, String street) {
        this.name = name; this.phone = phone; this.street = street;
    }
}
