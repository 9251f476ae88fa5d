/*
 * Carries one detail line as plain public fields filled once by the constructor; nothing is
 * computed or checked, so every value is exactly what the caller passed.
 */
package app.order.model;

/**
 * One product line of an order's detail, with the order-level values repeated on every line.
 * PesananDetail, PesananRateComment and PesananPengembalian each read it under their own names
 * (productName, namaBarang; image, productImg, gambar; ...), so the constructor sets them all.
 * qty and qtyRetur stay text; totalDay and defaultMaxRate are numbers.
 */
public class OrderLine {
    public String transactionDetailId, idTransaksiDetail, transactionId, transactionTime, invoiceNumber;
    public String grandTotal, productId, idBarang, productName, namaBarang;
    public String subcategory, productSubcategory, kategori, image, productImg, gambar, resiNumber;
    public String price, productPrice, harga, quantity, qty, subtotal;
    public String province, city, district, addressDetail, phone, recipientName, postalCode;
    public String paymentMethod, packingFee, shippingFee;
    public String productRate, productRateDate, productRateComment, dateNow;
    /**
     * These two arrive as int; every other rating value, such as productRate, stays as passed
     * text.
     */
    public int totalDay, defaultMaxRate;
    public String voucherTotal, voucherCode, cancelReason, returnReason, isRetur, qtyRetur;

    /**
     * Forty-one positional arguments, all String except totalHari and defaultMaxRate, so a call
     * that swaps two neighbouring strings still compiles and silently shifts values into the wrong
     * fields.
     */
    public OrderLine(String idTransaksiDetail, String idTransaksi, String waktuTransaksi, String noFaktur,
                   String idMember, String idAlamat, String grandtotal, String idBarang, String namaBarang,
                   String subkategori, String img, String noResi, String trackingStatus, String paymentOrderId,
                   String caraBayarStatus, String harga, String qty, String subtotal, String provinsi,
                   String kota, String kecamatan, String alamatDetil, String telpon, String namaPenerima,
                   String kodePos, String caraBayar, String biayaPacking, String ongkir, String rate,
                   String rateDate, String comment, String rateMax, String dateNow, int totalHari,
                   int defaultMaxRate, String voucherTotal, String voucherKode, String batalKeterangan,
                   String pengembalianKeterangan, String isretur, String qtyretur) {
        // Alias fields are independent copies made here; changing namaBarang later leaves
        // productName as it was, so an edit must reach every alias the screens read.
        this.transactionDetailId = idTransaksiDetail; this.idTransaksiDetail = idTransaksiDetail;
        this.transactionId = idTransaksi; this.transactionTime = waktuTransaksi; this.invoiceNumber = noFaktur;
        this.grandTotal = grandtotal;
        this.productId = idBarang; this.idBarang = idBarang;
        this.productName = namaBarang; this.namaBarang = namaBarang;
        // subkategori feeds three fields, so kategori here holds the subcategory text.
        this.subcategory = subkategori; this.productSubcategory = subkategori; this.kategori = subkategori;
        this.image = img; this.productImg = img; this.gambar = img;
        this.resiNumber = noResi;
        this.price = harga; this.productPrice = harga; this.harga = harga;
        this.quantity = qty; this.qty = qty; this.subtotal = subtotal;
        this.province = provinsi; this.city = kota; this.district = kecamatan; this.addressDetail = alamatDetil;
        this.phone = telpon; this.recipientName = namaPenerima; this.postalCode = kodePos;
        this.paymentMethod = caraBayar; this.packingFee = biayaPacking; this.shippingFee = ongkir;
        this.productRate = rate; this.productRateDate = rateDate; this.productRateComment = comment;
        this.dateNow = dateNow; this.totalDay = totalHari; this.defaultMaxRate = defaultMaxRate;
        this.voucherTotal = voucherTotal; this.voucherCode = voucherKode;
        this.cancelReason = batalKeterangan; this.returnReason = pengembalianKeterangan;
        // isRetur and qtyRetur are kept as given text; no flag or count is derived from them here.
        this.isRetur = isretur; this.qtyRetur = qtyretur;
    }
}
