package backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in backend functions for shipping addresses and regions, computed from the tables:
 * "alamat" (one row per address, owner uid in id_), and the regions "provinsi", "kabupaten"
 * (id_provinsi) and "kecamatan" (id_kab, its comma-separated postcodes and its J&T codes).
 */
public class AddressFunctions {

    /** The fields of an address row as the app reads them. */
    static final String[] FIELDS = {"nama", "telpon", "id_alamat", "id_provinsi", "id_kota", "id_kecamatan",
            "alamat_detil", "kode_pos", "provinsi", "kota", "kecamatan", "default_",
            "kode_kota_jnt", "kota_jnt", "kecamatan_jnt", "kode_kecamatan_jnt"};

    /** Written by addEditAlamat from the request; the four *_jnt fields come from the district. */
    static final String[] SENT = {"nama", "telpon", "id_provinsi", "id_kota", "id_kecamatan",
            "alamat_detil", "kode_pos", "provinsi", "kota", "kecamatan", "default_"};

    static final String[] JNT = {"kode_kota_jnt", "kota_jnt", "kecamatan_jnt", "kode_kecamatan_jnt"};

    public static void register(BackendServer s) {
        s.functions.put("getAlamat", AddressFunctions::getAlamat);
        s.functions.put("getAlamatUtama", AddressFunctions::getAlamatUtama);
        s.functions.put("getAlamatEdit", AddressFunctions::getAlamatEdit);
        s.functions.put("addEditAlamat", AddressFunctions::addEditAlamat);
        s.functions.put("deleteAlamat", AddressFunctions::deleteAlamat);
        s.functions.put("getProvinsi", (param, server) -> regions(server, "provinsi", null, null));
        s.functions.put("getKabupaten",
                (param, server) -> regions(server, "kabupaten", "id_provinsi", param.optString("id_provinsi")));
        s.functions.put("getKecamatanWithKodePos",
                (param, server) -> regions(server, "kecamatan", "id_kab", param.optString("id_kab")));
    }

    /** param id_ (uid): that member's addresses; "20" when there are none. */
    static JSONObject getAlamat(JSONObject param, BackendServer server) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject alamat : server.table("alamat")) {
            if (alamat.optString("id_").equals(param.optString("id_"))) {
                rows.add(row(alamat));
            }
        }
        return BackendServer.rows(rows, "20");
    }

    /** param id_ (uid): that member's main address (default_ not "0"); "20" when there is none. */
    static JSONObject getAlamatUtama(JSONObject param, BackendServer server) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject alamat : server.table("alamat")) {
            if (alamat.optString("id_").equals(param.optString("id_")) && !alamat.optString("default_").equals("0")) {
                rows.add(row(alamat));
                break;
            }
        }
        return BackendServer.rows(rows, "20");
    }

    /** param id_alamat: that address, with kode_pos_pilihan = its district's postcodes; "20" when unknown. */
    static JSONObject getAlamatEdit(JSONObject param, BackendServer server) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        JSONObject alamat = CoreFunctions.find(server.table("alamat"), "id_alamat", param.optString("id_alamat"));
        if (alamat != null) {
            JSONObject kecamatan = CoreFunctions.find(server.table("kecamatan"), "id", alamat.optString("id_kecamatan"));
            rows.add(row(alamat).put("kode_pos_pilihan", kecamatan == null ? alamat.optString("kode_pos")
                    : kecamatan.optString("kode_pos")));
        }
        return BackendServer.rows(rows, "20");
    }

    /**
     * params id_alamat, id_ (uid) and the fields of SENT: adds the address, or replaces the one with
     * that id_alamat, taking the *_jnt fields from the district's row. A main address (default_ not
     * "0") makes the member's other addresses not main. "20" when the district is unknown.
     */
    static JSONObject addEditAlamat(JSONObject param, BackendServer server) throws JSONException {
        JSONObject kecamatan = CoreFunctions.find(server.table("kecamatan"), "id", param.optString("id_kecamatan"));
        if (kecamatan == null) {
            return BackendServer.message("20", "Kecamatan tidak ditemukan");
        }
        List<JSONObject> table = server.table("alamat");
        JSONObject alamat = CoreFunctions.find(table, "id_alamat", param.optString("id_alamat"));
        if (alamat == null) {
            alamat = new JSONObject().put("id_alamat", param.optString("id_alamat"));
            table.add(alamat);
        }
        alamat.put("id_", param.optString("id_"));
        for (String field : SENT) {
            alamat.put(field, param.optString(field));
        }
        for (String field : JNT) {
            alamat.put(field, kecamatan.optString(field));
        }
        if (!alamat.optString("default_").equals("0")) {
            for (JSONObject other : table) {
                if (other != alamat && other.optString("id_").equals(alamat.optString("id_"))) {
                    other.put("default_", "0");
                }
            }
        }
        return BackendServer.message("9", "Alamat tersimpan");
    }

    /** param id_alamat: removes that address; "20" when there is none. */
    static JSONObject deleteAlamat(JSONObject param, BackendServer server) throws JSONException {
        JSONObject alamat = CoreFunctions.find(server.table("alamat"), "id_alamat", param.optString("id_alamat"));
        if (alamat == null) {
            return BackendServer.message("20", "Alamat tidak ditemukan");
        }
        server.table("alamat").remove(alamat);
        return BackendServer.message("9", "Alamat dihapus");
    }

    /** Rows {id, nama} (districts also kode_pos) of a region table, those whose parent key matches; "20" when none. */
    static JSONObject regions(BackendServer server, String table, String parentKey, String parentId)
            throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject region : server.table(table)) {
            if (parentKey == null || region.optString(parentKey).equals(parentId)) {
                JSONObject row = new JSONObject().put("id", region.optString("id")).put("nama", region.optString("nama"));
                if (region.has("kode_pos")) {
                    row.put("kode_pos", region.optString("kode_pos"));
                }
                rows.add(row);
            }
        }
        return BackendServer.rows(rows, "20");
    }

    static JSONObject row(JSONObject alamat) throws JSONException {
        JSONObject row = new JSONObject();
        for (String field : FIELDS) {
            row.put(field, alamat.optString(field));
        }
        return row;
    }
}
