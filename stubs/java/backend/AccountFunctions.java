package backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Stand-in backend functions for account jobs: sign-in and sign-up rows, account and
 * profile edits, computed from the tables "member" (app accounts) and "customer" (the store's
 * customers, "member gerai"). Uploaded profile images are kept in the server's files, under
 * img_profile_new/.
 */
public class AccountFunctions {

    public static void register(BackendServer s) {
        s.functions.put("insertMembers", AccountFunctions::insertMembers);
        s.functions.put("selectMembersLoginNewVersion", AccountFunctions::selectMembersLoginNewVersion);
        s.functions.put("selectNama", (p, server) -> update(server, p.optString("uid"), "nama_akun", p.optString("nama")));
        s.functions.put("selectNoHandphone", (p, server) -> update(server, p.optString("uid"), "no_hp_akun", p.optString("no_handphone")));
        s.functions.put("selectEmail", (p, server) -> update(server, p.optString("uid"), "email_akun", p.optString("email")));
        s.functions.put("selectIdCustomer", AccountFunctions::selectIdCustomer);
        s.functions.put("updateImageProfileNew", AccountFunctions::updateImageProfileNew);
        s.functions.put("updateImageProfileFileName", AccountFunctions::updateImageProfileFileName);
    }

    /**
     * params uid, email, nama_akun, phone, auth (GOOGLE, PHONE or EMAIL_PASSWD), pass, token_id:
     * adds a member row for a new uid ("-" for a missing email or phone); a known uid keeps its
     * row. "9" either way.
     */
    static JSONObject insertMembers(JSONObject param, BackendServer server) throws JSONException {
        String uid = param.optString("uid");
        if (uid.isEmpty()) {
            return BackendServer.message("20", "uid kosong");
        }
        if (CoreFunctions.find(server.table("member"), "uid", uid) == null) {
            server.table("member").add(new JSONObject().put("uid", uid)
                    .put("nama_akun", param.optString("nama_akun"))
                    .put("nama_customer", "").put("id_customer", "")
                    .put("no_hp_akun", param.optString("phone").equals("-") ? "" : param.optString("phone"))
                    .put("email_akun", param.optString("email").equals("-") ? "" : param.optString("email"))
                    .put("tgl_lahir", "").put("avatar", "").put("auth", param.optString("auth")));
        }
        return BackendServer.message("9", "Berhasil");
    }

    /** param usr (email): rows {auth, nama_akun, avatar} of the members with that email; "20" when none. */
    static JSONObject selectMembersLoginNewVersion(JSONObject param, BackendServer server) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject member : server.table("member")) {
            if (member.optString("email_akun").equalsIgnoreCase(param.optString("usr"))) {
                rows.add(new JSONObject().put("auth", member.optString("auth", "EMAIL_PASSWD"))
                        .put("nama_akun", member.optString("nama_akun")).put("avatar", member.optString("avatar")));
            }
        }
        return BackendServer.rows(rows, "20");
    }

    /** Sets one field of the uid's member row: "9"; "20" when the uid has no row or another member holds the value. */
    static JSONObject update(BackendServer server, String uid, String field, String value) throws JSONException {
        JSONObject member = CoreFunctions.find(server.table("member"), "uid", uid);
        JSONObject holder = CoreFunctions.find(server.table("member"), field, value);
        if (member == null || value.isEmpty() || (holder != null && holder != member && !field.equals("nama_akun"))) {
            return BackendServer.message("20", "Data tidak valid");
        }
        member.put(field, value);
        return BackendServer.message("9", "Berhasil");
    }

    /**
     * params uid, id_customer, tgl_lahir: when a store customer has that id and birth date and no
     * other member holds the id, the member row takes id_customer, tgl_lahir and nama_customer:
     * "9"; otherwise "20".
     */
    static JSONObject selectIdCustomer(JSONObject param, BackendServer server) throws JSONException {
        String id = param.optString("id_customer");
        JSONObject member = CoreFunctions.find(server.table("member"), "uid", param.optString("uid"));
        JSONObject customer = CoreFunctions.find(server.table("customer"), "id_customer", id);
        JSONObject holder = CoreFunctions.find(server.table("member"), "id_customer", id);
        if (member == null || customer == null || !customer.optString("tgl_lahir").equals(param.optString("tgl_lahir"))
                || (holder != null && holder != member)) {
            return BackendServer.message("20", "Tgl Lahir/Id Customer tidak valid");
        }
        member.put("id_customer", id).put("tgl_lahir", customer.optString("tgl_lahir"))
                .put("nama_customer", customer.optString("nama_customer"));
        return BackendServer.message("9", "Berhasil");
    }

    /** params filename, image (Base64), id_ (uid): keeps the image as img_profile_new/{filename}.webp; "20" for an unknown uid or bad data. */
    static JSONObject updateImageProfileNew(JSONObject param, BackendServer server) throws JSONException {
        String name = param.optString("filename");
        if (CoreFunctions.find(server.table("member"), "uid", param.optString("id_")) == null || !name.matches("[A-Za-z0-9_.-]+")) {
            return BackendServer.message("20", "Gagal");
        }
        try {
            server.files.put("img_profile_new/" + name + ".webp", Base64.getMimeDecoder().decode(param.optString("image")));
        } catch (IllegalArgumentException e) {
            return BackendServer.message("20", "Gagal");
        }
        return BackendServer.message("9", "Berhasil");
    }

    /** params filename, id_: the member's avatar becomes {filename}.webp; "9"; "20" for an unknown uid. */
    static JSONObject updateImageProfileFileName(JSONObject param, BackendServer server) throws JSONException {
        JSONObject member = CoreFunctions.find(server.table("member"), "uid", param.optString("id_"));
        if (member == null) {
            return BackendServer.message("20", "Gagal");
        }
        member.put("avatar", param.optString("filename") + ".webp");
        return BackendServer.message("9", "Berhasil");
    }
}
