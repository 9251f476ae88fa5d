/*
 * Plain holder of five text fields, each assigned directly by its caller.
 */
package app.order.model;

/**
 * No constructor, so every field stays null until assigned.
 */
public class ReturnItem {
    public String idTransaksiDetail, idBarang, qty, imageUrl, imageName;
}
