/*
 * Plain holder of six text fields that callers assign one by one.
 */
package app.order.model;

/**
 * No constructor, so every field stays null until assigned.
 */
public class ProductRating {
    public String idTransaksiDetail, idBarang, rate, rateDate, comment, rateBefore;
}
