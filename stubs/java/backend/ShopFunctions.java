package backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in backend functions for products, favourites and reviews, computed from the tables
 * "barang" (products, "qty" = stock), "cart" (id_, id_barang, qty), "favorit" (id_, id_barang) and
 * "review" (id_barang, uid, waktu_transaksi, rate, rate_date, comment; the reviewer's name and avatar
 * come from "member").
 */
public class ShopFunctions {

    public static void register(BackendServer s) {
        s.functions.put("getBarang", ShopFunctions::getBarang);
        s.functions.put("getBarangById", ShopFunctions::getBarangById);
        s.functions.put("addCart", ShopFunctions::addCart);
        s.functions.put("addFavorite", ShopFunctions::addFavorite);
        s.functions.put("getActiveButtonFavorite", ShopFunctions::getActiveButtonFavorite);
        s.functions.put("getFavorite", ShopFunctions::getFavorite);
        s.functions.put("selectReviewRateCommentTransaksi", ShopFunctions::selectReviewRateCommentTransaksi);
    }

    /** Every product; "20" when there are none. */
    static JSONObject getBarang(JSONObject param, BackendServer server) throws JSONException {
        return BackendServer.rows(new ArrayList<>(server.table("barang")), "20");
    }

    /** param id_barang: that product; "20" when unknown. */
    static JSONObject getBarangById(JSONObject param, BackendServer server) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        JSONObject barang = CoreFunctions.find(server.table("barang"), "id_barang", param.optString("id_barang"));
        if (barang != null) {
            rows.add(barang);
        }
        return BackendServer.rows(rows, "20");
    }

    /**
     * param data[0] {id_, id_barang, qty}: adds qty to that member's cart line of the product (a new
     * line when there is none); "21" when the product's stock is out, "0" when it is unknown.
     */
    static JSONObject addCart(JSONObject param, BackendServer server) throws JSONException {
        JSONObject item = param.getJSONArray("data").getJSONObject(0);
        String uid = item.optString("id_");
        String idBarang = item.optString("id_barang");
        JSONObject barang = CoreFunctions.find(server.table("barang"), "id_barang", idBarang);
        if (barang == null) {
            return BackendServer.message("0", "Produk tidak ditemukan");
        }
        if (barang.optInt("qty") < 1) {
            return BackendServer.message("21", "Stok kosong");
        }
        int qty = Integer.parseInt(item.optString("qty"));
        for (JSONObject line : server.table("cart")) {
            if (line.optString("id_").equals(uid) && line.optString("id_barang").equals(idBarang)) {
                line.put("qty", line.optInt("qty") + qty);
                return BackendServer.message("9", "Produk ditambahkan");
            }
        }
        server.table("cart").add(new JSONObject().put("id_", uid).put("id_barang", idBarang).put("qty", qty));
        return BackendServer.message("9", "Produk ditambahkan");
    }

    /** param id_, id_barang: marks the product as that member's favourite, or unmarks it when it is one. */
    static JSONObject addFavorite(JSONObject param, BackendServer server) throws JSONException {
        JSONObject favorite = favorite(param, server);
        if (favorite != null) {
            server.table("favorit").remove(favorite);
            return BackendServer.message("9", "Favorit dihapus");
        }
        server.table("favorit").add(new JSONObject().put("id_", param.optString("id_"))
                .put("id_barang", param.optString("id_barang")));
        return BackendServer.message("9", "Favorit ditambahkan");
    }

    /** param id_, id_barang: one row whose status_ is "1" when the product is that member's favourite, else "0". */
    static JSONObject getActiveButtonFavorite(JSONObject param, BackendServer server) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        rows.add(new JSONObject().put("id_barang", param.optString("id_barang"))
                .put("status_", favorite(param, server) != null ? "1" : "0"));
        return BackendServer.rows(rows, "20");
    }

    /** param id_: the products that member marked as favourites; "20" when none. */
    static JSONObject getFavorite(JSONObject param, BackendServer server) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject favorite : server.table("favorit")) {
            if (favorite.optString("id_").equals(param.optString("id_"))) {
                JSONObject barang = CoreFunctions.find(server.table("barang"), "id_barang", favorite.optString("id_barang"));
                if (barang != null) {
                    rows.add(barang);
                }
            }
        }
        return BackendServer.rows(rows, "20");
    }

    /**
     * param id_barang, start (offset), end (page size): that page of the product's reviews, each with
     * the reviewer's name and avatar and the product's name; "20" when the page is empty.
     */
    static JSONObject selectReviewRateCommentTransaksi(JSONObject param, BackendServer server) throws JSONException {
        String idBarang = param.optString("id_barang");
        JSONObject barang = CoreFunctions.find(server.table("barang"), "id_barang", idBarang);
        List<JSONObject> reviews = new ArrayList<>();
        for (JSONObject review : server.table("rating_produk")) {
            if (review.optString("id_barang").equals(idBarang)) {
                reviews.add(review);
            }
        }
        int start = Integer.parseInt(param.optString("start", "0"));
        int end = Math.min(reviews.size(), start + Integer.parseInt(param.optString("end", "10")));
        List<JSONObject> rows = new ArrayList<>();
        for (int i = start; i < end; i++) {
            JSONObject review = reviews.get(i);
            JSONObject member = CoreFunctions.find(server.table("member"), "uid", review.optString("id_member"));
            rows.add(new JSONObject()
                    .put("profile_name", member == null ? "" : member.optString("nama_akun"))
                    .put("avatar", member == null ? "" : member.optString("avatar"))
                    .put("waktu_transaksi", review.optString("waktu_transaksi"))
                    .put("id_barang", idBarang)
                    .put("nama_barang", barang == null ? "" : barang.optString("nama"))
                    .put("rate", review.optString("rate"))
                    .put("rate_date", review.optString("rate_date"))
                    .put("comment", review.optString("comment")));
        }
        return BackendServer.rows(rows, "20");
    }

    static JSONObject favorite(JSONObject param, BackendServer server) {
        for (JSONObject favorite : server.table("favorit")) {
            if (favorite.optString("id_").equals(param.optString("id_"))
                    && favorite.optString("id_barang").equals(param.optString("id_barang"))) {
                return favorite;
            }
        }
        return null;
    }
}
