package backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in backend functions of the app's start path (SplashScr, MainActivity): the signed-in
 * member's profile, that member's cart and the unread notification counts per category. Every
 * reply is computed from the tables "member", "cart", "barang" and "notifikasi".
 */
public class CoreFunctions {

    public static void register(BackendServer s) {
        s.functions.put("selectAkunNew", CoreFunctions::selectAkunNew);
        s.functions.put("getCart", CoreFunctions::getCart);
        s.functions.put("getNotifikasiKategoriCount", CoreFunctions::getNotifikasiKategoriCount);
    }

    /** param uid: the member row of that uid; "20" when the uid has none. */
    static JSONObject selectAkunNew(JSONObject param, BackendServer server) throws JSONException {
        String uid = param.optString("uid");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject member : server.table("member")) {
            if (member.optString("uid").equals(uid)) {
                rows.add(BackendServer.strings(member, "nama_akun", "nama_customer", "id_customer", "no_hp_akun", "email_akun", "tgl_lahir", "avatar"));
            }
        }
        return BackendServer.rows(rows, "20");
    }

    /** param id_ (uid): that member's cart lines joined with their products; "20" when empty. */
    static JSONObject getCart(JSONObject param, BackendServer server) throws JSONException {
        String uid = param.optString("id_");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject line : server.table("cart")) {
            if (!line.optString("id_").equals(uid)) {
                continue;
            }
            JSONObject barang = find(server.table("barang"), "id_barang", line.optString("id_barang"));
            if (barang == null) {
                continue;
            }
            rows.add(BackendServer.strings(barang, "id_barang", "nama", "kategori", "harga_jual")
                    .put("qty", line.optInt("qty"))
                    .put("img", barang.optString("img"))
                    .put("netto_gram", barang.optInt("netto_gram"))
                    // the same line under the names the older cart (ProdukCart) reads
                    .put("id_product", barang.optString("id_barang")).put("name", barang.optString("nama"))
                    .put("subkategori", barang.optString("subkategori")).put("price", barang.optString("harga_jual"))
                    .put("image", barang.optString("img")));
        }
        return BackendServer.rows(rows, "20");
    }

    /**
     * param id_member: one row {tipe, total} per notification category of that member, total being
     * the number of its notifications still unread (is_read "false"); "20" when it has none.
     */
    static JSONObject getNotifikasiKategoriCount(JSONObject param, BackendServer server) throws JSONException {
        String idMember = param.optString("id_member");
        Map<String, Integer> totals = new LinkedHashMap<>();
        for (JSONObject notif : server.table("notifikasi")) {
            if (!notif.optString("id_member").equals(idMember)) {
                continue;
            }
            String tipe = notif.optString("tipe");
            int unread = notif.optString("is_read").equals("false") ? 1 : 0;
            totals.put(tipe, totals.getOrDefault(tipe, 0) + unread);
        }
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<String, Integer> e : totals.entrySet()) {
            rows.add(new JSONObject().put("tipe", e.getKey()).put("total", String.valueOf(e.getValue())));
        }
        return BackendServer.rows(rows, "20");
    }

    static JSONObject find(List<JSONObject> table, String key, String value) {
        for (JSONObject row : table) {
            if (row.optString(key).equals(value)) {
                return row;
            }
        }
        return null;
    }
}
