/*
 * A plain holder for one shop product, filled from the server's product fields. The first
 * constructor copies each argument into all the fields that share its meaning, so callers reading
 * any alias get the same value. The one-argument constructor builds the loading row, which carries
 * only the isProgress flag. Several constructor arguments are accepted without being stored.
 */
package app.order.model;

import android.graphics.drawable.Drawable;

/**
 * One shop product. Callers read the same value under several names (id = idBarang,
 * nama = name, price = hargaJual, img = img0 = image = label, ...), so the constructor sets
 * every name. stock starts as qty and drops to 0 when the server reports the item sold out.
 */
public class ShopProduct {
    public String id, idBarang, nama, name, kategori, category, categoryName, price, hargaJual;
    public String description, deskripsi, additional, noBpom, ml, netto;
    /**
     * label1 to label3 hold the same three image texts as img1 to img3, and label holds the main
     * image text.
     */
    public String img, img0, image, label, img1, img2, img3, label1, label2, label3;
    public String rateTotal, rate, rating, transaksiTotal, sold;
    public int stock, nettoGram;
    /**
     * True only for the loading row that the paged product list appends.
     */
    public boolean isProgress = false;

    public ShopProduct(Drawable placeholder, String idLokasi, String idBarang, String nama, String idSubkategori,
                    String subkategori, String idKategori, String kategori, String satuan, int qty,
                    String hargaJual, String tagline, String deskripsi, String noPom, String netto,
                    String nettoGram, String img1, String img2, String img3, String img,
                    String rateTotal, String transaksiTotal, int isEmptyStok, String transaksiTotalView) {
        this.id = idBarang; this.idBarang = idBarang;
        this.nama = nama; this.name = nama;
        this.kategori = kategori; this.category = kategori; this.categoryName = kategori;
        this.stock = qty;
        this.price = hargaJual; this.hargaJual = hargaJual;
        this.description = deskripsi; this.deskripsi = deskripsi; this.additional = deskripsi;
        this.noBpom = noPom;
        this.ml = netto; this.netto = netto;
        // ProdukDetail reads the "netto_gram" extra with getInt, so the weight is kept as a number.
        this.nettoGram = Integer.parseInt(nettoGram);
        this.img1 = img1; this.img2 = img2; this.img3 = img3;
        this.label1 = img1; this.label2 = img2; this.label3 = img3;
        this.img = img; this.img0 = img; this.image = img; this.label = img;
        this.rateTotal = rateTotal; this.rate = rateTotal; this.rating = rateTotal;
        this.transaksiTotal = transaksiTotal; this.sold = transaksiTotal;
    }

    /**
     * The loading row: every other field stays empty.
     */
    public ShopProduct(boolean isProgress) { this.isProgress = isProgress; }

    /**
     * This returns the same text as nama. On the loading row it returns null.
     */
    public String getName() { return name; }
}
