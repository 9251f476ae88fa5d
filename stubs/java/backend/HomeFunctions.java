package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in backend functions for home tab, news and branch map, computed from the tables
 * "slider", "news" (kategori article, promotion, event or tips) and "lokasi_cabang".
 */
public class HomeFunctions {

    public static void register(BackendServer s) {
        s.functions.put("selectSlider", HomeFunctions::selectSlider);
        s.functions.put("selectBeranda", HomeFunctions::selectBeranda);
        s.functions.put("selectBerandaMores", HomeFunctions::selectBerandaMores);
        s.functions.put("selectMapsCabang", HomeFunctions::selectMapsCabang);
    }

    /** The slides: miniimage, title, minititle, content; "20" when there are none. */
    static JSONObject selectSlider(JSONObject param, BackendServer server) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject slide : server.table("slider")) {
            rows.add(BackendServer.strings(slide, "miniimage", "title", "minititle", "content"));
        }
        return BackendServer.rows(rows, "20");
    }

    /**
     * param start, end (count): {article, promo, event, tips}, each {"data": [..]} with that window
     * of the category's news, newest first, or the text "[]" when it has none.
     */
    static JSONObject selectBeranda(JSONObject param, BackendServer server) throws JSONException {
        int start = param.optInt("start"), count = param.optInt("end");
        JSONObject result = new JSONObject();
        String[][] sections = {{"article", "article"}, {"promo", "promotion"}, {"event", "event"}, {"tips", "tips"}};
        for (String[] section : sections) {
            List<JSONObject> rows = news(server, section[1], start, count);
            result.put(section[0], rows.isEmpty() ? "[]" : new JSONObject().put("data", new JSONArray(rows)));
        }
        return BackendServer.result("2", result);
    }

    /** param kategori, start (offset), end (count): that window of the category's news; "20" past the end. */
    static JSONObject selectBerandaMores(JSONObject param, BackendServer server) throws JSONException {
        return BackendServer.rows(news(server, param.optString("kategori"), param.optInt("start"), param.optInt("end")), "20");
    }

    /** Every branch: kode_cabang, nm_cb, lati, longi; "20" when there are none. */
    static JSONObject selectMapsCabang(JSONObject param, BackendServer server) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject cabang : server.table("lokasi_cabang")) {
            rows.add(BackendServer.strings(cabang, "kode_cabang", "nm_cb", "lati", "longi"));
        }
        return BackendServer.rows(rows, "20");
    }

    /** The news of one kategori, newest published first, from offset start, at most count rows. */
    static List<JSONObject> news(BackendServer server, String kategori, int start, int count) throws JSONException {
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject news : server.table("news")) {
            if (news.optString("kategori").equals(kategori)) {
                all.add(news);
            }
        }
        all.sort((a, b) -> b.optString("published").compareTo(a.optString("published")));
        List<JSONObject> rows = new ArrayList<>();
        for (int i = start; i < all.size() && i < start + count; i++) {
            JSONObject news = all.get(i);
            rows.add(BackendServer.strings(news, "id_news", "title", "published", "tagline", "content", "featured"));
        }
        return rows;
    }
}
