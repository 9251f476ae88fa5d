package backend;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in backend function for registering a signed-in member as a store customer
 * ("member gerai", DaftarMember): it gives the member row of the "member" table a new 13-character
 * id_customer.
 */
public class MemberFunctions {

    public static void register(BackendServer s) {
        s.functions.put("daftarMember", MemberFunctions::daftarMember);
    }

    /**
     * params uid, nama, no_handphone, tgl_lahir: sets nama_customer, tgl_lahir and a new
     * id_customer on that uid's member row and answers "9" with the new id as the message. "20"
     * when the uid has no member row, or it or the phone number already belongs to a store member.
     */
    static JSONObject daftarMember(JSONObject param, BackendServer server) throws JSONException {
        String uid = param.optString("uid");
        String phone = param.optString("no_handphone");
        JSONObject member = CoreFunctions.find(server.table("member"), "uid", uid);
        if (member == null) {
            return BackendServer.message("20", "Akun tidak ditemukan");
        }
        long last = 3404010100000L;
        for (JSONObject row : server.table("member")) {
            String id = row.optString("id_customer");
            if (id.length() == 13 && (row == member || row.optString("no_hp_akun").equals(phone))) {
                return BackendServer.message("20", "Sudah terdaftar sebagai member");
            }
            if (id.length() == 13 && id.matches("[0-9]+")) {
                last = Math.max(last, Long.parseLong(id));
            }
        }
        String idCustomer = String.valueOf(last + 1);
        member.put("id_customer", idCustomer);
        member.put("nama_customer", param.optString("nama"));
        member.put("tgl_lahir", param.optString("tgl_lahir"));
        return BackendServer.message("9", idCustomer);
    }
}
