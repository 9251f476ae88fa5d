package backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in backend functions for notifications, computed from the table "notifikasi"
 * (rows of id, id_member, tipe, date_post, text_button, action_button, body, is_read, date_read,
 * title, tag). getNotifikasiKategoriCount is in CoreFunctions. A notification counts as read once
 * its detail has been fetched or updateNotifikasiKategori marked it.
 */
public class NotificationFunctions {

    public static void register(BackendServer s) {
        s.functions.put("getNotifikasiKategori", NotificationFunctions::getNotifikasiKategori);
        s.functions.put("getNotifikasiKategoriDetail", NotificationFunctions::getNotifikasiKategoriDetail);
        s.functions.put("updateNotifikasiKategori", NotificationFunctions::updateNotifikasiKategori);
    }

    /**
     * param id_member, kategori (tipe), start (offset), end (count): that window of the member's
     * notifications of that tipe, newest first; "20" past the end.
     */
    static JSONObject getNotifikasiKategori(JSONObject param, BackendServer server) throws JSONException {
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject notif : server.table("notifikasi")) {
            if (notif.optString("id_member").equals(param.optString("id_member"))
                    && notif.optString("tipe").equalsIgnoreCase(param.optString("kategori"))) {
                all.add(notif);
            }
        }
        all.sort((a, b) -> b.optString("date_post").compareTo(a.optString("date_post")));
        int start = param.optInt("start"), count = param.optInt("end");
        List<JSONObject> rows = new ArrayList<>();
        for (int i = start; i < all.size() && i < start + count; i++) {
            rows.add(row(all.get(i)));
        }
        return BackendServer.rows(rows, "20");
    }

    /** param id_member, id: that notification, which is then read; "20" when the member has none of that id. */
    static JSONObject getNotifikasiKategoriDetail(JSONObject param, BackendServer server) throws JSONException {
        JSONObject notif = find(param, server);
        List<JSONObject> rows = new ArrayList<>();
        if (notif != null) {
            rows.add(row(notif));
            markRead(notif);
        }
        return BackendServer.rows(rows, "20");
    }

    /** param id_member, id: marks that notification read ("9"); "20" when the member has none of that id. */
    static JSONObject updateNotifikasiKategori(JSONObject param, BackendServer server) throws JSONException {
        JSONObject notif = find(param, server);
        if (notif == null) {
            return BackendServer.message("20", "Data tidak ditemukan");
        }
        markRead(notif);
        return BackendServer.message("9", "Notifikasi dibaca");
    }

    static JSONObject find(JSONObject param, BackendServer server) {
        for (JSONObject notif : server.table("notifikasi")) {
            if (notif.optString("id_member").equals(param.optString("id_member"))
                    && notif.optString("id").equals(param.optString("id"))) {
                return notif;
            }
        }
        return null;
    }

    static void markRead(JSONObject notif) throws JSONException {
        if (notif.optString("is_read").equals("false")) {
            notif.put("is_read", "true").put("date_read",
                    new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        }
    }

    static JSONObject row(JSONObject notif) throws JSONException {
        JSONObject row = new JSONObject();
        for (String key : new String[] {"id", "tipe", "date_post", "text_button", "action_button", "body", "is_read",
                "date_read", "title", "tag"}) {
            row.put(key, notif.optString(key));
        }
        return row;
    }
}
