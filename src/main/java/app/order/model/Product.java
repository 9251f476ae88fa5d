/*
 * Serves two list rows: the long constructor fills the rating fields of a finished treatment, and
 * Product(true) the loading row; the shop fields are public and only set outside the constructors.
 */
package app.order.model;

/**
 * A treatment awaiting a rating (kapster, doctor, pencet and AM, each with rate and comment).
 * The product adapters also read the shop fields (name, image, price, sold, rating, stock) and
 * isProgress; the rating constructor leaves those empty, and Product(true) is their loading row.
 */
public class Product {
    public String rateKapster, rateDokter, ratePencet, rateAm, rateDate;
    /**
     * Day count and rating ceiling arrive as int; the rates themselves stay text.
     */
    public int totalDays, defaultMaxRate;
    public String transaksiId, jasaId, title, kapsterId, dokterId, pencetId, am1Id, am2Id, am3Id;
    public String namaKapster, namaDokter, namaPencet;
    public String commentKapster, commentDokter, commentAm, commentPencet;
    public String name, image, price, sold, rating;
    public int stock;
    /**
     * True only for the loading row; the rating constructor leaves it false.
     */
    public boolean isProgress = false;

    /**
     * Every argument but totalDays and defaultMaxRate is a positional String, so swapped
     * neighbours compile and land in the wrong fields.
     */
    public Product(String dateNow, String rateKapster, String rateDokter, String ratePencet, String rateAm,
                   String rateDate, String rateMax, int totalDays, int defaultMaxRate, String idTransaksi,
                   String idJasa, String nama, String kategori, String idKapster, String idDokter,
                   String idPencet, String idAm1, String idAm2, String idAm3, String namaKapster,
                   String namaDokter, String namaPencet, String commentKapster, String commentDokter,
                   String commentAm, String commentPencet) {
        this.rateKapster = rateKapster; this.rateDokter = rateDokter;
        this.ratePencet = ratePencet; this.rateAm = rateAm; this.rateDate = rateDate;
        this.totalDays = totalDays; this.defaultMaxRate = defaultMaxRate;
        // The treatment's name goes into title, not name.
        this.transaksiId = idTransaksi; this.jasaId = idJasa; this.title = nama;
        this.kapsterId = idKapster; this.dokterId = idDokter; this.pencetId = idPencet;
        this.am1Id = idAm1; this.am2Id = idAm2; this.am3Id = idAm3;
        this.namaKapster = namaKapster; this.namaDokter = namaDokter; this.namaPencet = namaPencet;
        this.commentKapster = commentKapster; this.commentDokter = commentDokter;
        this.commentAm = commentAm; this.commentPencet = commentPencet;
    }

    /**
     * The loading row: every other field stays empty.
     */
    public Product(boolean isProgress) { this.isProgress = isProgress; }

    /**
     * Returns the shop name, which neither constructor sets, so on a rating row it is null unless
     * assigned afterwards; the treatment name is in title.
     */
    public String getName() { return name; }
}
