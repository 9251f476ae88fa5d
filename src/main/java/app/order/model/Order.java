/*
 * Holds one order row for the order lists: the long constructor copies server values into public
 * text fields, and Order(boolean) builds the loading row whose text fields all stay null.
 */
package app.order.model;

/**
 * One order row of the order tabs. The tabs and their adapters read the same value under
 * several names (transactionId = id_transaksi = idTransaksi, total = totalValue,
 * image = imageUrl, status = status_pesanan), so the constructor sets each of them.
 */
public class Order {
    public String transactionId, id_transaksi, idTransaksi, invoiceNumber, total, totalValue, totalItems;
    public String name, subcategory, image, imageUrl, tracker, paymentOrderId, status, status_pesanan;
    public String paymentUrl, recipientName, address, district, city, province, email;
    public String recipientPhone, paymentMethod;
    /**
     * Both flags mark the loading row; only the boolean constructor sets them.
     */
    public boolean progress = false, isLoadingItem = false;

    /**
     * Arguments are positional and all String, so swapping two of them at a call site compiles and
     * silently lands a value in the wrong field.
     */
    public Order(String idTransaksi, String waktuTransaksi, String noFaktur, String idMember, String idAlamat,
                 String grandtotal, String barangitems, String idBarang, String namaBarang, String subkategori,
                 String img, String noResi, String trackingStatus, String paymentOrderId, String caraBayarStatus,
                 String statusPesanan, String deepLinkUrl, String nama, String alamat, String kecamatan,
                 String kabKota, String provinsi, String kodePos, String email, String telp, String caraBayar) {
        // Aliases are independent copies; reassigning status later leaves status_pesanan
        // unchanged, so code that updates a row must set every alias it reads.
        this.transactionId = idTransaksi; this.id_transaksi = idTransaksi; this.idTransaksi = idTransaksi;
        this.invoiceNumber = noFaktur;
        // total and totalValue keep grandtotal as text; nothing here parses or formats the amount.
        this.total = grandtotal; this.totalValue = grandtotal; this.totalItems = barangitems;
        this.name = namaBarang; this.subcategory = subkategori;
        this.image = img; this.imageUrl = img;
        this.tracker = trackingStatus; this.paymentOrderId = paymentOrderId;
        this.status = statusPesanan; this.status_pesanan = statusPesanan;
        this.paymentUrl = deepLinkUrl;
        this.recipientName = nama; this.address = alamat; this.district = kecamatan; this.city = kabKota;
        this.province = provinsi;
        // Handed on (unused) by the unpaid tab next to the name and phone.
        this.email = email;
        this.recipientPhone = telp; this.paymentMethod = caraBayar;
    }

    /**
     * Order(true) sets both loading flags, Order(false) gives a row with both false and every
     * field null.
     */
    public Order(boolean progress) { this.progress = progress; this.isLoadingItem = progress; }
}
