package backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in backend functions for treatment reservations, computed from the tables
 * "cabang" (branches), "jasa" (treatments per area, the area being "0" + branch code),
 * "cabang_libur" (a branch's off days: from "awal", "days" days long), "slot_reservasi" (each
 * branch's hourly quota per category, Hi-Tech and Reguler) and "reservasi" (the reservations made,
 * per customer). Times are "yyyy-MM-dd HH:mm:ss", so they compare as text.
 */
public class ReservationFunctions {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static void register(BackendServer s) {
        s.functions.put("reservasiGetHistory", ReservationFunctions::reservasiGetHistory);
        s.functions.put("getCabangAll", ReservationFunctions::getCabangAll);
        s.functions.put("getJasaNew", ReservationFunctions::getJasa);
        s.functions.put("getJasa", ReservationFunctions::getJasa);
        s.functions.put("selectOffReservasiCabang", ReservationFunctions::selectOffReservasiCabang);
        s.functions.put("getSlotReservasi", ReservationFunctions::getSlotReservasi);
        s.functions.put("reservasiInsertAsync", ReservationFunctions::reservasiInsertAsync);
    }

    /**
     * param id_customer: that customer's reservations, newest first, with branch and treatment.
     * Status: "SUDAH DATANG" once arrived, "EXPIRED" when the reserved time has passed without
     * arrival, else "BELUM DATANG". "20" when there are none.
     */
    static JSONObject reservasiGetHistory(JSONObject param, BackendServer server) throws JSONException {
        String idCustomer = param.optString("id_customer");
        String now = LocalDateTime.now().format(TIME);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject r : server.table("reservasi")) {
            if (idCustomer.isEmpty() || !r.optString("id_customer").equals(idCustomer)) {
                continue;
            }
            JSONObject cabang = CoreFunctions.find(server.table("cabang"), "kode_cabang", r.optString("kode_cabang"));
            JSONObject jasa = CoreFunctions.find(server.table("jasa"), "id_jasa_detail", r.optString("id_jasa_detail"));
            String datang = r.optString("waktu_datang", "-");
            String status = !datang.equals("-") ? "SUDAH DATANG"
                    : r.optString("waktu_reservasi").compareTo(now) < 0 ? "EXPIRED" : "BELUM DATANG";
            rows.add(new JSONObject()
                    .put("status_datang", status)
                    .put("id_jasa", r.optString("id_jasa"))
                    .put("id_jasa_detail", r.optString("id_jasa_detail"))
                    .put("nama", jasa == null ? "" : jasa.optString("kategori"))
                    .put("nama_detail", jasa == null ? "" : jasa.optString("nama"))
                    .put("waktu_datang", datang)
                    .put("waktu", r.optString("waktu"))
                    .put("waktu_reservasi", r.optString("waktu_reservasi"))
                    .put("nm_cb_info", cabang == null ? "" : cabang.optString("nama_cabang_info"))
                    .put("alamat_cb", cabang == null ? "" : cabang.optString("alamat_cb")));
        }
        rows.sort((a, b) -> b.optString("waktu").compareTo(a.optString("waktu")));
        return BackendServer.rows(rows, "20");
    }

    /**
     * params nama_cabang_info (keyword), nama_cabang_first ("1": all branches, else those whose
     * name or address contains the keyword, ignoring case). Each row carries the server's date
     * "tanggal" (yyyy-MM-dd). "20" when none matches.
     */
    static JSONObject getCabangAll(JSONObject param, BackendServer server) throws JSONException {
        boolean all = param.optString("nama_cabang_first").equals("1");
        String keyword = param.optString("nama_cabang_info").toLowerCase(Locale.ROOT);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject c : server.table("cabang")) {
            String text = (c.optString("nama_cabang_info") + " " + c.optString("alamat_cb")).toLowerCase(Locale.ROOT);
            if (all || text.contains(keyword)) {
                rows.add(new JSONObject(c.toString()).put("tanggal", LocalDate.now().toString()));
            }
        }
        return BackendServer.rows(rows, "20");
    }

    /**
     * getJasaNew / getJasa. params area ("0" + branch code), nama (keyword; "" for all): the
     * treatments of that area whose name contains the keyword, ignoring case. "20" when none.
     */
    static JSONObject getJasa(JSONObject param, BackendServer server) throws JSONException {
        String area = param.optString("area");
        String keyword = param.optString("nama").toLowerCase(Locale.ROOT);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject j : server.table("jasa")) {
            if (j.optString("area").equals(area) && j.optString("nama").toLowerCase(Locale.ROOT).contains(keyword)) {
                rows.add(j);
            }
        }
        return BackendServer.rows(rows, "20");
    }

    /** param kode_cabang: that branch's off-day ranges {awal, days}; "20" when it has none. */
    static JSONObject selectOffReservasiCabang(JSONObject param, BackendServer server) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject off : server.table("cabang_libur")) {
            if (off.optString("kode_cabang").equals(param.optString("kode_cabang"))) {
                rows.add(new JSONObject().put("awal", off.optString("awal")).put("days", off.optInt("days")));
            }
        }
        return BackendServer.rows(rows, "20");
    }

    /**
     * params kode_cabang, awal, akhir (one day): each hour of the branch with what is left of its
     * Hi-Tech and Reguler quota after the reservations already made in that window; hours with
     * nothing left are left out. "20" when no hour has any left.
     */
    static JSONObject getSlotReservasi(JSONObject param, BackendServer server) throws JSONException {
        String kodeCabang = param.optString("kode_cabang");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject slot : server.table("slot_reservasi")) {
            if (!slot.optString("kode_cabang").equals(kodeCabang)) {
                continue;
            }
            String jam = slot.optString("jam");
            int ht = slot.optInt("kuota_ht") - booked(server, param, jam, false);
            int reg = slot.optInt("kuota_reg") - booked(server, param, jam, true);
            if (ht + reg > 0) {
                rows.add(new JSONObject().put("jam", jam)
                        .put("sisa_ht", String.valueOf(ht)).put("sisa_reg", String.valueOf(reg))
                        .put("sisa_slot_ht", String.valueOf(ht)).put("sisa_slot_reg", String.valueOf(reg)));
            }
        }
        return BackendServer.rows(rows, "20");
    }

    /** The reservations of the param's branch and awal..akhir window at that hour, of one category. */
    static int booked(BackendServer server, JSONObject param, String jam, boolean reguler) {
        int n = 0;
        for (JSONObject r : server.table("reservasi")) {
            String waktu = r.optString("waktu_reservasi");
            if (r.optString("kode_cabang").equals(param.optString("kode_cabang")) && r.optString("jam").equals(jam)
                    && waktu.compareTo(param.optString("awal")) >= 0 && waktu.compareTo(param.optString("akhir")) <= 0
                    && r.optString("kategori").equals("reguler") == reguler) {
                n++;
            }
        }
        return n;
    }

    /**
     * Books a slot: params id_customer, id_jasa, id_jasa_detail, waktu (the reserved time), awal,
     * akhir, awal_bulan, akhir_bulan (yyyy-MM-dd), kode_cabang, jam, kategori. "117" when the
     * customer already has a reservation still to come in that month; "5" when the hour has no
     * quota left for the treatment's category; else the reservation is kept and "9".
     */
    static JSONObject reservasiInsertAsync(JSONObject param, BackendServer server) throws JSONException {
        String monthStart = param.optString("awal_bulan");
        String monthEnd = param.optString("akhir_bulan") + " 23:59:59";
        String now = LocalDateTime.now().format(TIME);
        for (JSONObject r : server.table("reservasi")) {
            String waktu = r.optString("waktu_reservasi");
            if (r.optString("id_customer").equals(param.optString("id_customer")) && r.optString("waktu_datang").equals("-")
                    && waktu.compareTo(now) >= 0 && waktu.compareTo(monthStart) >= 0 && waktu.compareTo(monthEnd) <= 0) {
                return BackendServer.message("117", "Anda sudah memiliki reservasi di bulan ini.");
            }
        }
        boolean reguler = param.optString("kategori").equals("reguler");
        JSONObject slot = null;
        for (JSONObject s : server.table("slot_reservasi")) {
            if (s.optString("kode_cabang").equals(param.optString("kode_cabang")) && s.optString("jam").equals(param.optString("jam"))) {
                slot = s;
            }
        }
        int quota = slot == null ? 0 : slot.optInt(reguler ? "kuota_reg" : "kuota_ht");
        if (booked(server, param, param.optString("jam"), reguler) >= quota) {
            return BackendServer.message("5", "Kuota reservasi " + (reguler ? "Reguler" : "Hi-Tech")
                    + " pukul " + param.optString("jam") + " sudah habis.");
        }
        server.table("reservasi").add(BackendServer.strings(param, "id_customer", "id_jasa", "id_jasa_detail", "kode_cabang", "jam", "kategori")
                .put("waktu", LocalDateTime.now().format(TIME))
                .put("waktu_reservasi", param.optString("waktu"))
                .put("waktu_datang", "-"));
        return BackendServer.message("9", "Reservasi berhasil.");
    }
}
