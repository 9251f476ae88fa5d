package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in backend functions for cart, checkout and payment, computed from the tables
 * "cart", "barang", "kurir", "voucher", "tarif" and "pesanan".
 *
 * An order placed by insertTransPendingNew is one row of "pesanan": the fields the app sent
 * (no_faktur, waktu_transaksi, cara_bayar, cara_bayar_status, payment_id, payment_order_id,
 * id_member, id_alamat, nama, alamat, kecamatan, kab_kota, provinsi, kode_pos, telp, email,
 * subtotal, voucher_kode, voucher_total, total, ongkir, biaya_packing, grandtotal, kurir,
 * deep_link_url, ...), plus id_transaksi, status_pesanan "belumdibayar", no_resi,
 * tracking_status, batal_keterangan, pengembalian_keterangan (all "") and "detail": one object per
 * line {id_transaksi_detail, id_barang, nama_barang, subkategori, img, harga, qty (int), subtotal,
 * netto_gram}.
 */
public class CheckoutFunctions {

    public static void register(BackendServer s) {
        s.functions.put("addCartPlusMin", CheckoutFunctions::addCartPlusMin);
        s.functions.put("deleteCart", CheckoutFunctions::deleteCart);
        s.functions.put("getCourierShippingAddress", CheckoutFunctions::getCourierShippingAddress);
        s.functions.put("selectValidasiVoucherNew", CheckoutFunctions::selectValidasiVoucherNew);
        s.functions.put("insertTransPendingNew", CheckoutFunctions::insertTransPendingNew);
        s.functions.put("updateTrans", CheckoutFunctions::updateTrans);
        s.functions.put(TARIFF, CheckoutFunctions::tariff);
    }

    /** The name BackendServer gives the courier's tariff query, which comes without one. */
    public static final String TARIFF = "tarifJnt";

    /** param data[]: {id_, id_barang, qty}: sets each cart line's quantity; "20" when a line is not in the cart. */
    static JSONObject addCartPlusMin(JSONObject param, BackendServer server) throws JSONException {
        JSONArray data = param.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            JSONObject line = cartLine(server, item.optString("id_"), item.optString("id_barang"));
            if (line == null) {
                return BackendServer.message("20", "Produk tidak ada di keranjang");
            }
            line.put("qty", Integer.parseInt(item.optString("qty")));
        }
        return BackendServer.message("9", "Keranjang diperbarui");
    }

    /** params id_ and id_barang (the older cart sends id_product): removes that cart line; "20" when absent. */
    static JSONObject deleteCart(JSONObject param, BackendServer server) throws JSONException {
        JSONObject line = cartLine(server, param.optString("id_"), param.optString("id_barang", param.optString("id_product")));
        if (line == null) {
            return BackendServer.message("20", "Produk tidak ada di keranjang");
        }
        server.table("cart").remove(line);
        return BackendServer.message("9", "Produk dihapus dari keranjang");
    }

    /** The couriers the shop ships with (table "kurir"); "20" when there are none. */
    static JSONObject getCourierShippingAddress(JSONObject param, BackendServer server) throws JSONException {
        return BackendServer.rows(new ArrayList<>(server.table("kurir")), "20");
    }

    /**
     * param voucher_kode: the active voucher (status_ "1") with that code, info "y" while its quota
     * (total_voucher) lasts, else "n"; "20" for an unknown or inactive code.
     */
    static JSONObject selectValidasiVoucherNew(JSONObject param, BackendServer server) throws JSONException {
        JSONObject voucher = CoreFunctions.find(server.table("voucher"), "voucher_kode", param.optString("voucher_kode"));
        List<JSONObject> rows = new ArrayList<>();
        if (voucher != null && voucher.optString("status_").equals("1")) {
            rows.add(new JSONObject(voucher.toString()).put("info", voucher.optInt("total_voucher") > 0 ? "y" : "n"));
        }
        return BackendServer.rows(rows, "20");
    }

    /**
     * Places the order: "21" with a message when a line asks for more than the product's stock,
     * "22" when voucher_kode is sent and that voucher is unknown or used up. Otherwise it takes the
     * stock and one use of the voucher, adds the "pesanan" row, removes the ordered products from
     * the member's cart and answers "9" with the new id_transaksi.
     */
    static JSONObject insertTransPendingNew(JSONObject param, BackendServer server) throws JSONException {
        JSONArray detail = param.optJSONArray("detail");
        List<JSONObject> products = new ArrayList<>();
        for (int i = 0; detail != null && i < detail.length(); i++) {
            JSONObject line = detail.getJSONObject(i);
            JSONObject barang = CoreFunctions.find(server.table("barang"), "id_barang", line.optString("id_barang"));
            if (barang == null || barang.optInt("qty") < Integer.parseInt(line.optString("qty"))) {
                return BackendServer.message("21", "Stok " + line.optString("nama_barang") + " tidak mencukupi");
            }
            products.add(barang);
        }
        JSONObject voucher = null;
        if (param.has("voucher_kode")) {
            voucher = CoreFunctions.find(server.table("voucher"), "voucher_kode", param.optString("voucher_kode"));
            if (voucher == null || voucher.optInt("total_voucher") < 1) {
                return BackendServer.message("22", "Voucher tidak berlaku");
            }
            voucher.put("total_voucher", voucher.optInt("total_voucher") - 1);
        }
        List<JSONObject> orders = server.table("pesanan");
        long id = 10001;
        for (JSONObject order : orders) {
            id = Math.max(id, order.optLong("id_transaksi") + 1);
        }
        JSONObject order = new JSONObject(param.toString()).put("id_transaksi", String.valueOf(id))
                .put("status_pesanan", "belumdibayar").put("no_resi", "").put("tracking_status", "")
                .put("batal_keterangan", "").put("pengembalian_keterangan", "");
        JSONArray lines = new JSONArray();
        for (int i = 0; i < products.size(); i++) {
            JSONObject line = detail.getJSONObject(i);
            JSONObject barang = products.get(i);
            int qty = Integer.parseInt(line.optString("qty"));
            barang.put("qty", barang.optInt("qty") - qty);
            lines.put(new JSONObject().put("id_transaksi_detail", id + "-" + (i + 1))
                    .put("id_barang", barang.optString("id_barang")).put("nama_barang", line.optString("nama_barang"))
                    .put("subkategori", barang.optString("subkategori")).put("img", barang.optString("img"))
                    .put("harga", line.opt("harga")).put("qty", qty).put("subtotal", line.opt("subtotal"))
                    .put("netto_gram", barang.optInt("netto_gram")));
            server.table("cart").remove(cartLine(server, param.optString("id_member"), barang.optString("id_barang")));
        }
        orders.add(order.put("detail", lines));
        return BackendServer.message("9", String.valueOf(id));
    }

    /** params payment_order_id, cara_bayar_status, payment_id, deep_link_url: records them on that order; "20" when none. */
    static JSONObject updateTrans(JSONObject param, BackendServer server) throws JSONException {
        JSONObject order = CoreFunctions.find(server.table("pesanan"), "payment_order_id", param.optString("payment_order_id"));
        if (order == null) {
            return BackendServer.message("20", "Transaksi tidak ditemukan");
        }
        order.put("cara_bayar_status", param.optString("cara_bayar_status"));
        order.put("payment_id", param.optString("payment_id"));
        order.put("deep_link_url", param.optString("deep_link_url"));
        return BackendServer.message("9", "Transaksi diperbarui");
    }

    /**
     * The courier's tariff query {kota, area, weight (kg), productType}: one row {cost} = the
     * area's per_kg rate (table "tarif") times the weight rounded up to whole kilograms, at least 1;
     * "20" when the courier does not serve the area.
     */
    static JSONObject tariff(JSONObject param, BackendServer server) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject tarif : server.table("tarif")) {
            if (tarif.optString("area").equalsIgnoreCase(param.optString("area"))) {
                long kg = Math.max(1, (long) Math.ceil(param.optDouble("weight", 0)));
                rows.add(new JSONObject().put("area", tarif.optString("area")).put("weight", kg)
                        .put("cost", tarif.optLong("per_kg") * kg));
            }
        }
        return BackendServer.rows(rows, "20");
    }

    static JSONObject cartLine(BackendServer server, String uid, String idBarang) {
        for (JSONObject line : server.table("cart")) {
            if (line.optString("id_").equals(uid) && line.optString("id_barang").equals(idBarang)) {
                return line;
            }
        }
        return null;
    }
}
