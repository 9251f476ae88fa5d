package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in backend functions for treatment transactions, consultations and their ratings (issue
 * 11), computed from the tables "lorvelin_transaksi" (a member's clinic sales), "lorvelin_transaksi_detail"
 * (their JASA and BARANG lines; a JASA line names its staff and holds their ratings),
 * "lorvelin_karyawan" (staff names), "lorvelin_konsultasi" (a member's consultations and the doctor's
 * rating) and "member". A rating may be given for {@value #DEFAULT_MAX_RATE} days after the visit.
 */
public class LorvelinFunctions {

    static final int DEFAULT_MAX_RATE = 7;
    static final String[] RATES = {"rate_kapster", "rate_dokter", "rate_pencet", "rate_am"};
    static final String[] WRITABLE = {"rate_kapster", "rate_dokter", "rate_pencet", "rate_am",
            "comment_kapster", "comment_dokter", "comment_pencet", "comment_am"};

    public static void register(BackendServer s) {
        s.functions.put("historyTransaksiTes", LorvelinFunctions::historyTransaksiTes);
        s.functions.put("historyTransaksiRateJasa", LorvelinFunctions::historyTransaksiRateJasa);
        s.functions.put("historyTransaksiRateJasaNoToken", LorvelinFunctions::historyTransaksiRateJasa);
        s.functions.put("historyTransaksiDetail", LorvelinFunctions::historyTransaksiDetail);
        s.functions.put("insertRatingPerawatanWithComment", LorvelinFunctions::insertRatingPerawatanWithComment);
        s.functions.put("historyKonsultasi", LorvelinFunctions::historyKonsultasi);
        s.functions.put("insertRatingKonsultasiNewComment", LorvelinFunctions::insertRatingKonsultasiNewComment);
    }

    /**
     * param id_customer: that customer's transactions, newest first, with the customer's name,
     * total_rate (the mean of the staff ratings given on its JASA lines, "0" when none) and
     * id_transaksi_jasa (the transaction id once a rating was given, otherwise ""); "20" when none.
     */
    static JSONObject historyTransaksiTes(JSONObject param, BackendServer server) throws JSONException {
        String idCustomer = param.optString("id_customer");
        JSONObject member = CoreFunctions.find(server.table("member"), "id_customer", idCustomer);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject trx : newestFirst(server.table("lorvelin_transaksi"))) {
            if (!trx.optString("id_customer").equals(idCustomer)) {
                continue;
            }
            double sum = 0;
            int count = 0;
            for (JSONObject line : lines(server, trx.optString("id_transaksi"), "JASA")) {
                for (String rate : RATES) {
                    double value = Double.parseDouble(line.optString(rate, "0"));
                    if (value > 0) {
                        sum += value;
                        count++;
                    }
                }
            }
            rows.add(BackendServer.strings(trx, "id_transaksi", "waktu", "nm_cb_info", "id_kasir", "subtotal_1")
                    .put("id_customer", idCustomer)
                    .put("nama", member == null ? "" : member.optString("nama_customer"))
                    .put("tipe_member", trx.optString("tipe_member"))
                    .put("gift_card", trx.optString("gift_card"))
                    .put("edc_persen_rp", trx.optString("edc_persen_rp"))
                    .put("total", trx.optString("total"))
                    .put("cara_bayar", trx.optString("cara_bayar"))
                    .put("total_rate", String.valueOf(count == 0 ? 0 : sum / count))
                    .put("id_transaksi_jasa", count == 0 ? "" : trx.optString("id_transaksi")));
        }
        return BackendServer.rows(rows, "20");
    }

    /**
     * param id_transaksi: one row per JASA line of that transaction with its staff (ids and names),
     * their ratings and comments and the rating window (rate_date and rate_max: the visit,
     * total_hari: days since it, default_max_rate); "20" when the transaction has no JASA line.
     */
    static JSONObject historyTransaksiRateJasa(JSONObject param, BackendServer server) throws JSONException {
        String idTransaksi = param.optString("id_transaksi");
        JSONObject trx = CoreFunctions.find(server.table("lorvelin_transaksi"), "id_transaksi", idTransaksi);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject line : trx == null ? new ArrayList<JSONObject>() : lines(server, idTransaksi, "JASA")) {
            String waktu = trx.optString("waktu");
            rows.add(new JSONObject()
                    .put("date_now", now())
                    .put("rate_kapster", line.optString("rate_kapster", "0"))
                    .put("rate_dokter", line.optString("rate_dokter", "0"))
                    .put("rate_pencet", line.optString("rate_pencet", "0"))
                    .put("rate_am", line.optString("rate_am", "0"))
                    .put("rate_date", waktu)
                    .put("rate_max", waktu)
                    .put("total_hari", String.valueOf(daysSince(waktu)))
                    .put("default_max_rate", String.valueOf(DEFAULT_MAX_RATE))
                    .put("id_transaksi", idTransaksi)
                    .put("id_jasa", line.optString("id_jasa"))
                    .put("nama", line.optString("nama"))
                    .put("kategori", line.optString("kategori"))
                    .put("id_kapster", line.optString("id_kapster"))
                    .put("id_dokter", line.optString("id_dokter"))
                    .put("pencet", line.optString("pencet"))
                    .put("am1", line.optString("am1"))
                    .put("am2", line.optString("am2"))
                    .put("am3", line.optString("am3"))
                    .put("nama_kapster", staffName(server, line.optString("id_kapster")))
                    .put("nama_dokter", staffName(server, line.optString("id_dokter")))
                    .put("nama_pencet", staffName(server, line.optString("pencet")))
                    .put("comment_kapster", line.optString("comment_kapster"))
                    .put("comment_dokter", line.optString("comment_dokter"))
                    .put("comment_am", line.optString("comment_am"))
                    .put("comment_pencet", line.optString("comment_pencet")));
        }
        return BackendServer.rows(rows, "20");
    }

    /** param id_transaksi: the transaction's lines, JASA and BARANG, as sold; "20" when none. */
    static JSONObject historyTransaksiDetail(JSONObject param, BackendServer server) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject line : lines(server, param.optString("id_transaksi"), null)) {
            rows.add(BackendServer.strings(line, "keterangan", "nama", "id_dokter", "id_kapster", "qty", "harga", "diskon", "voucher", "subtotal"));
        }
        return BackendServer.rows(rows, "20");
    }

    /**
     * param data: [{id_transaksi, id_jasa, rate_*, comment_*, ...}]: writes the ratings and
     * comments sent (a key left out keeps its value) onto those JASA lines; "9", or "20" when a
     * line is not found (then nothing is written).
     */
    static JSONObject insertRatingPerawatanWithComment(JSONObject param, BackendServer server) throws JSONException {
        JSONArray data = param.optJSONArray("data");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            JSONObject line = null;
            for (JSONObject candidate : lines(server, item.optString("id_transaksi"), "JASA")) {
                if (candidate.optString("id_jasa").equals(item.optString("id_jasa"))) {
                    line = candidate;
                }
            }
            if (line == null) {
                return BackendServer.message("20", "Data tidak ditemukan");
            }
            found.add(line);
        }
        for (int i = 0; i < found.size(); i++) {
            JSONObject item = data.getJSONObject(i);
            for (String key : WRITABLE) {
                if (item.has(key)) {
                    found.get(i).put(key, item.getString(key));
                }
            }
        }
        return BackendServer.message("9", "Rating tersimpan");
    }

    /**
     * param id_customer: that customer's consultations, newest first, with the doctor's name, the
     * rating window (rate_max: the consultation, total_hari: days since it, default_max_rate) and
     * the doctor's rating and comment; "20" when none.
     */
    static JSONObject historyKonsultasi(JSONObject param, BackendServer server) throws JSONException {
        String idCustomer = param.optString("id_customer");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject k : newestFirst(server.table("lorvelin_konsultasi"))) {
            if (!k.optString("id_customer").equals(idCustomer)) {
                continue;
            }
            String waktu = k.optString("waktu");
            rows.add(new JSONObject()
                    .put("nm_cb_info", k.optString("nm_cb_info"))
                    .put("id_karyawan", k.optString("id_karyawan"))
                    .put("nama", staffName(server, k.optString("id_karyawan")))
                    .put("waktu", waktu)
                    .put("id_customer", idCustomer)
                    .put("mulai", k.optString("mulai"))
                    .put("selesai", k.optString("selesai"))
                    .put("kategori", k.optString("kategori"))
                    .put("status_konsultasi", k.optString("status_konsultasi"))
                    .put("kategori_detail", k.optString("kategori_detail"))
                    .put("total_hari", String.valueOf(daysSince(waktu)))
                    .put("default_max_rate", String.valueOf(DEFAULT_MAX_RATE))
                    .put("rate_dokter", k.optString("rate_dokter", "0"))
                    .put("rate_max", waktu)
                    .put("id_pendaftaran", k.optString("id_pendaftaran"))
                    .put("comment_dokter", k.optString("comment_dokter")));
        }
        return BackendServer.rows(rows, "20");
    }

    /**
     * params id_pendaftaran, rate_dokter ("00" for none), comment_dokter: writes them on that
     * consultation; "9", or "20" when it is not found.
     */
    static JSONObject insertRatingKonsultasiNewComment(JSONObject param, BackendServer server) throws JSONException {
        JSONObject k = CoreFunctions.find(server.table("lorvelin_konsultasi"), "id_pendaftaran", param.optString("id_pendaftaran"));
        if (k == null) {
            return BackendServer.message("20", "Data tidak ditemukan");
        }
        k.put("rate_dokter", String.valueOf(Integer.parseInt(param.optString("rate_dokter", "0"))));
        k.put("comment_dokter", param.optString("comment_dokter"));
        return BackendServer.message("9", "Rating tersimpan");
    }

    /** The lines of a transaction, of one kind (keterangan) or all when kind is null. */
    static List<JSONObject> lines(BackendServer server, String idTransaksi, String kind) {
        List<JSONObject> lines = new ArrayList<>();
        for (JSONObject line : server.table("lorvelin_transaksi_detail")) {
            if (line.optString("id_transaksi").equals(idTransaksi)
                    && (kind == null || line.optString("keterangan").equals(kind))) {
                lines.add(line);
            }
        }
        return lines;
    }

    static List<JSONObject> newestFirst(List<JSONObject> table) {
        List<JSONObject> sorted = new ArrayList<>(table);
        sorted.sort(Comparator.comparing((JSONObject row) -> row.optString("waktu")).reversed());
        return sorted;
    }

    static String staffName(BackendServer server, String id) {
        JSONObject staff = id.isEmpty() ? null : CoreFunctions.find(server.table("lorvelin_karyawan"), "id_karyawan", id);
        return staff == null ? "" : staff.optString("nama");
    }

    static long daysSince(String waktu) {
        return ChronoUnit.DAYS.between(LocalDate.parse(waktu.substring(0, 10)), LocalDate.now());
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
}
