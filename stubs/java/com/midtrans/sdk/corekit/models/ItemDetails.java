package com.midtrans.sdk.corekit.models;

/** Stand-in for the Midtrans SDK's ItemDetails: one line of the bill. */
public class ItemDetails {

    public String id, name;
    public Double price;
    public Integer quantity;

    public ItemDetails() {
    }

    public ItemDetails(String id, Double price, Integer quantity, String name) {
        this.id = id;
        this.price = price;
        this.quantity = quantity;
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }
}
