package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in backend functions for orders, tracking, cancelling, returns and ratings,
 * computed from the tables. Dates are "yyyy-MM-dd HH:mm:ss"; every value is read as text.
 * <p>
 * Table "pesanan", one row per order (checkout's insertTransPendingNew adds its params as such a
 * row, plus id_transaksi, status_pesanan "belumdibayar" and an id_transaksi_detail per line):
 * id_transaksi, id_member (Firebase uid), waktu_transaksi, no_faktur, status_pesanan (belumdibayar,
 * dikemas, dikirim, diterima, failed or expire), cara_bayar (gopay, shopeepay or credit/debit),
 * cara_bayar_status, payment_order_id, deep_link_url ("-1" until a payment link exists),
 * id_alamat, nama, alamat, kecamatan, kab_kota, provinsi, kode_pos, telp, email, profile_name,
 * avatar, voucher_kode, voucher_total, ongkir, biaya_packing, grandtotal; optional: no_resi,
 * waktu_diterima (start of the rating window, else waktu_transaksi), batal_keterangan,
 * pengembalian_keterangan (set by the requests below); and "detail", the lines:
 * [{id_transaksi_detail, id_barang, nama_barang, harga, qty, subtotal; qty_retur, img_name,
 * img_url once returned}]. A line's subkategori, img and netto_gram come from table "barang".
 * <p>
 * Table "tracking_pesanan": {no_resi, waktu, status, kota, status_kode}, one row per event.
 * <p>
 * Table "rating_produk", one row per rated order line (insertRateProduct): id_transaksi_detail,
 * id_transaksi, id_barang, nama_barang, id_member, profile_name, avatar, waktu_transaksi, rate
 * ("1".."5"), rate_date, comment.
 */
public class OrderFunctions {

    /** Days after delivery (waktu_diterima) during which the products may be rated. */
    static final int DEFAULT_MAX_RATE = 14;
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static void register(BackendServer s) {
        s.functions.put("getPesanan", OrderFunctions::getPesanan);
        s.functions.put("getPesananDetail", OrderFunctions::getPesananDetail);
        s.functions.put("getPesananDetailNoToken", OrderFunctions::getPesananDetail);
        s.functions.put("selectTrackingHistory", OrderFunctions::selectTrackingHistory);
        s.functions.put("updateTransaksiPembatalan", OrderFunctions::updateTransaksiPembatalan);
        s.functions.put("updateTransaksiPengembalianBarang", OrderFunctions::updateTransaksiPengembalianBarang);
        s.functions.put("insertRateProduct", OrderFunctions::insertRateProduct);
    }

    /**
     * params id_member, status_pesanan, start (offset), end (page size): that member's orders in
     * that status, newest first, one row each with its first line's product; "20" when none.
     */
    static JSONObject getPesanan(JSONObject param, BackendServer server) throws JSONException {
        List<JSONObject> orders = new ArrayList<>();
        for (JSONObject order : server.table("pesanan")) {
            if (order.optString("id_member").equals(param.optString("id_member"))
                    && order.optString("status_pesanan").equals(param.optString("status_pesanan"))) {
                orders.add(order);
            }
        }
        orders.sort((a, b) -> b.optString("waktu_transaksi").compareTo(a.optString("waktu_transaksi")));
        int start = Math.min(param.optInt("start"), orders.size());
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject order : orders.subList(start, Math.min(start + param.optInt("end"), orders.size()))) {
            JSONArray lines = order.optJSONArray("detail");
            JSONObject first = lines.getJSONObject(0);
            JSONObject barang = barang(server, first.optString("id_barang"));
            int items = 0;
            for (int i = 0; i < lines.length(); i++) {
                items += lines.getJSONObject(i).optInt("qty");
            }
            JSONObject row = copy(order, "id_transaksi", "waktu_transaksi", "no_faktur", "id_member", "id_alamat",
                    "grandtotal", "no_resi", "payment_order_id", "cara_bayar_status", "status_pesanan", "deep_link_url",
                    "nama", "alamat", "kecamatan", "kab_kota", "provinsi", "kode_pos", "email", "telp", "cara_bayar");
            rows.add(row.put("barangitems", String.valueOf(items))
                    .put("id_barang", first.optString("id_barang"))
                    .put("nama_barang", first.optString("nama_barang"))
                    .put("subkategori", barang.optString("subkategori"))
                    .put("img", barang.optString("img"))
                    .put("tracking_status", trackingStatus(server, order.optString("no_resi"))));
        }
        return BackendServer.rows(rows, "20");
    }

    /**
     * param id_transaksi: one row per line of that order, with the order's values, the line's
     * rating and return, and the rating window (total_hari days since delivery, of
     * default_max_rate); "20" when there is no such order.
     */
    static JSONObject getPesananDetail(JSONObject param, BackendServer server) throws JSONException {
        JSONObject order = order(server, param.optString("id_transaksi"));
        List<JSONObject> rows = new ArrayList<>();
        if (order == null) {
            return BackendServer.rows(rows, "20");
        }
        LocalDateTime now = LocalDateTime.now().withNano(0);
        String delivered = order.optString("waktu_diterima");
        LocalDateTime base = LocalDateTime.parse(delivered.isEmpty() ? order.optString("waktu_transaksi") : delivered, TIME);
        JSONArray lines = order.getJSONArray("detail");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject barang = barang(server, line.optString("id_barang"));
            JSONObject rating = find(server.table("rating_produk"), "id_transaksi_detail", line.optString("id_transaksi_detail"));
            int qtyRetur = line.optInt("qty_retur");
            JSONObject row = copy(order, "id_transaksi", "waktu_transaksi", "no_faktur", "id_member", "id_alamat",
                    "grandtotal", "no_resi", "payment_order_id", "cara_bayar_status", "provinsi", "kecamatan", "kode_pos",
                    "cara_bayar", "biaya_packing", "ongkir", "voucher_total", "voucher_kode", "batal_keterangan",
                    "pengembalian_keterangan");
            rows.add(row.put("id_transaksi_detail", line.optString("id_transaksi_detail"))
                    .put("id_barang", line.optString("id_barang"))
                    .put("nama_barang", line.optString("nama_barang"))
                    .put("harga", line.optString("harga"))
                    .put("qty", line.optString("qty"))
                    .put("subtotal", line.optString("subtotal"))
                    .put("subkategori", barang.optString("subkategori"))
                    .put("img", barang.optString("img"))
                    .put("netto_gram", barang.optInt("netto_gram"))
                    .put("tracking_status", trackingStatus(server, order.optString("no_resi")))
                    .put("kota", order.optString("kab_kota"))
                    .put("alamat_detil", order.optString("alamat"))
                    .put("telpon", order.optString("telp"))
                    .put("nama_penerima", order.optString("nama"))
                    .put("rate", rating == null ? "0" : rating.optString("rate"))
                    .put("rate_date", rating == null ? "" : rating.optString("rate_date"))
                    .put("comment", rating == null ? "" : rating.optString("comment"))
                    .put("rate_max", base.plusDays(DEFAULT_MAX_RATE).format(TIME))
                    .put("date_now", now.format(TIME))
                    .put("total_hari", String.valueOf(ChronoUnit.DAYS.between(base.toLocalDate(), now.toLocalDate())))
                    .put("default_max_rate", String.valueOf(DEFAULT_MAX_RATE))
                    .put("isretur", qtyRetur > 0 ? "1" : "0")
                    .put("qtyretur", String.valueOf(qtyRetur)));
        }
        return BackendServer.rows(rows, "20");
    }

    /** param no_resi: that shipment's events, newest first; "20" when none. */
    static JSONObject selectTrackingHistory(JSONObject param, BackendServer server) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject event : server.table("tracking_pesanan")) {
            if (event.optString("no_resi").equals(param.optString("no_resi"))) {
                rows.add(event);
            }
        }
        rows.sort((a, b) -> b.optString("waktu").compareTo(a.optString("waktu")));
        return BackendServer.rows(rows, "20");
    }

    /** params id_transaksi, batal_keterangan: records the cancellation request; "20" when no such order. */
    static JSONObject updateTransaksiPembatalan(JSONObject param, BackendServer server) throws JSONException {
        JSONObject order = order(server, param.optString("id_transaksi"));
        if (order == null) {
            return BackendServer.message("20", "Pesanan tidak ditemukan");
        }
        order.put("batal_keterangan", param.optString("batal_keterangan"));
        return BackendServer.message("9", "Pengajuan pembatalan diterima");
    }

    /**
     * params id_transaksi, pengembalian_keterangan, detail [{id_transaksi_detail, qty_retur,
     * img_name, img_url}]: records the reason and each line's returned qty and photo.
     */
    static JSONObject updateTransaksiPengembalianBarang(JSONObject param, BackendServer server) throws JSONException {
        JSONObject order = order(server, param.optString("id_transaksi"));
        if (order == null) {
            return BackendServer.message("20", "Pesanan tidak ditemukan");
        }
        JSONArray returned = param.optJSONArray("detail");
        JSONArray lines = order.getJSONArray("detail");
        for (int i = 0; returned != null && i < returned.length(); i++) {
            JSONObject item = returned.getJSONObject(i);
            for (int j = 0; j < lines.length(); j++) {
                JSONObject line = lines.getJSONObject(j);
                if (line.optString("id_transaksi_detail").equals(item.optString("id_transaksi_detail"))) {
                    line.put("qty_retur", item.optString("qty_retur")).put("img_name", item.optString("img_name"))
                            .put("img_url", item.optString("img_url"));
                }
            }
        }
        order.put("pengembalian_keterangan", param.optString("pengembalian_keterangan"));
        return BackendServer.message("9", "Pengajuan pengembalian diterima");
    }

    /**
     * param items [{id_transaksi_detail, id_barang, rate, rate_before, rate_date, comment}]:
     * saves each rated line's stars and comment (dated now) in "rating_produk"; lines left at
     * 0 stars are not rated.
     */
    static JSONObject insertRateProduct(JSONObject param, BackendServer server) throws JSONException {
        JSONArray items = param.optJSONArray("items");
        String now = LocalDateTime.now().format(TIME);
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String detailId = item.optString("id_transaksi_detail");
            if (item.optInt("rate") == 0) {
                continue;
            }
            for (JSONObject order : server.table("pesanan")) {
                JSONObject line = find(toList(order.getJSONArray("detail")), "id_transaksi_detail", detailId);
                if (line == null) {
                    continue;
                }
                server.table("rating_produk").remove(find(server.table("rating_produk"), "id_transaksi_detail", detailId));
                JSONObject rating = copy(order, "id_transaksi", "id_member", "profile_name", "avatar", "waktu_transaksi");
                server.table("rating_produk").add(rating.put("id_transaksi_detail", detailId).put("id_barang", line.optString("id_barang"))
                        .put("nama_barang", line.optString("nama_barang")).put("rate", item.optString("rate"))
                        .put("rate_date", now).put("comment", item.optString("comment")));
            }
        }
        return BackendServer.message("9", "Rating tersimpan");
    }

    static JSONObject order(BackendServer server, String id) {
        return find(server.table("pesanan"), "id_transaksi", id);
    }

    static JSONObject barang(BackendServer server, String id) {
        JSONObject barang = find(server.table("barang"), "id_barang", id);
        return barang == null ? new JSONObject() : barang;
    }

    /** The newest tracking event's status of a shipment, or "" before it has one. */
    static String trackingStatus(BackendServer server, String noResi) throws JSONException {
        JSONObject rows = selectTrackingHistory(new JSONObject().put("no_resi", noResi), server);
        return rows.getString("status").equals("2")
                ? rows.getJSONObject("result").getJSONArray("data").getJSONObject(0).optString("status") : "";
    }

    static JSONObject copy(JSONObject from, String... keys) throws JSONException {
        JSONObject row = new JSONObject();
        for (String key : keys) {
            row.put(key, from.optString(key));
        }
        return row;
    }

    static List<JSONObject> toList(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    static JSONObject find(List<JSONObject> rows, String key, String value) {
        for (JSONObject row : rows) {
            if (row.optString(key).equals(value)) {
                return row;
            }
        }
        return null;
    }
}
