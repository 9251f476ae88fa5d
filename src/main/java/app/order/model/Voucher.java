/*
 * Holds one voucher's code, limits, discount, type and info as text.
 */
package app.order.model;

/**
 * No constructor, so every field stays null until assigned.
 */
public class Voucher {
    public String code, minTransaction, discount, maxDiscount, type, info;
}
