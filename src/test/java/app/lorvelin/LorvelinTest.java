/*
 * Drives the Lorvelin history tab of MainActivity against the in-process BackendServer, whose
 * tables the tests edit before launching or while the tab is open. openTab signs a member in,
 * moves that member onto the seeded customer so the seeded transactions and consultations belong
 * to it, launches the app and waits until the chosen ViewPager page shows either its list or its
 * not-found page. The helpers page, row, openSheet and pull reach into that page, and the tests
 * read rows through texts() and check the server rows that the app writes back. Rating screens and
 * detail screens are built from the intents main started, and their results are handed back to
 * main by hand.
 */
package app.lorvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import backend.BackendServer;

import id.co.obnedor.www.larissaapp.AppTest;
import id.co.obnedor.www.larissaapp.MainActivity;
import id.co.obnedor.www.larissaapp.R;
import id.co.obnedor.www.larissaapp._lorvelin.FragmentLorvelinTabTransaksiActivityDetail;
import id.co.obnedor.www.larissaapp._lorvelin.TransaksiRate;

/** The Lorvelin tab: clinic transactions, their detail and staff rating; consultations and the doctor's rating. */
public class LorvelinTest extends AppTest {

    /**
     * Set by openTab, which every test calls first; page() and the checks on started activities
     * read it, so nothing else may run before openTab.
     */
    MainActivity main;

    /** A verified member (the seed's customer 3404010100001) opens the Lorvelin tab. */
    View openTab(int page) throws Exception {
        // signIn appends its member row to the end of the member table, so the last row is the one
        // just created; giving it the seeded id_customer ties the session to the seeded history
        // instead of the default id that signIn writes.
        signIn("Dewi");
        List<JSONObject> members = server.table("member");
        members.get(members.size() - 1).put("id_customer", "3404010100001");
        main = launch(new Intent());
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_lorvelin);
        ((ViewPager) main.findViewById(R.id.viewpager_histori)).setCurrentItem(page);
        // Runs 100 ms of looper time so the selected page's fragment is attached before page()
        // looks for it; page() throws if it finds none.
        advance(100);
        RecyclerView list = page(page).findViewById(R.id.recyclerView);
        // Either outcome ends the wait: a visible list when rows came back, or the not-found page
        // when the server returned none, which is the case noTransactionsShowsNotFoundPage relies
        // on.
        waitFor(() -> list.getVisibility() == View.VISIBLE || page(page).findViewById(R.id.not_found_page).isShown());
        advance(1500);
        return page(page);
    }

    /**
     * Page 0 is matched by the HistoryTabFragment type and any other number by KonsultasiFragment,
     * so only 0 and 1 mean anything; when no matching child fragment is attached it fails with an
     * AssertionError instead of returning null.
     */
    View page(int page) {
        for (Fragment fragment : main.historyFragment.getChildFragmentManager().getFragments()) {
            if (page == 0 ? fragment instanceof HistoryTabFragment : fragment instanceof KonsultasiFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("page " + page + " not shown");
    }

    /**
     * findViewByPosition returns null for a position that is not laid out, which is why the waits
     * below check row(...) != null before reading a row.
     */
    static View row(View page, int position) {
        return ((RecyclerView) page.findViewById(R.id.recyclerView)).getLayoutManager().findViewByPosition(position);
    }

    /**
     * Returns the first row whose field, read with optString so a missing key counts as empty
     * text, equals value. The result is the row object held in the server's table, so put() on it
     * changes what the server sends next.
     */
    JSONObject find(String table, String key, String value) {
        for (JSONObject row : server.table(table)) {
            if (row.optString(key).equals(value)) {
                return row;
            }
        }
        throw new AssertionError(value);
    }

    /**
     * Uses the server's yyyy-MM-dd HH:mm:ss form; called on the 10th at 09:00:00, daysAgo(2) gives
     * the 8th at 09:00:00. Tests use it to place a row inside or outside the rating window.
     */
    static String daysAgo(int days) {
        return LocalDateTime.now().minusDays(days).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** Taps a transaction row and waits for its sheet. */
    Dialog openSheet(View page, int position) throws Exception {
        // Recording the latest dialog first lets the wait tell a new sheet from one opened earlier
        // in the same test, and requiring sheet_name keeps any other dialog from ending the wait.
        Dialog before = ShadowDialog.getLatestDialog();
        row(page, position).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.sheet_name) != null);
        advance(1500);
        return ShadowDialog.getLatestDialog();
    }

    /** Pulls the list down. Robolectric does not play the spinner's animation, whose end calls the listener. */
    static void pull(SwipeRefreshLayout swipe) throws Exception {
        // mListener is the private field in which SwipeRefreshLayout keeps its listener.
        // setRefreshing(true) shows the spinner as a real pull would, so a test can later check
        // that the page turned it off.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void transactionsListedNewestFirstWithStarsWhereRated() throws Exception {
        View page = openTab(0);
        // Row 2 is compared only on its first six texts, the same fields that make up all of
        // unrated row 0; the star bar is shown only on the rated row, with 4 stars.
        assertEquals(List.of("LV2405010001", "2024-05-01", "Cabang Sudirman", "Kasir: ", "KSR01", "386.500"), texts(row(page, 0)));
        assertEquals(List.of("LV2403100003", "2024-03-10", "Cabang Sudirman", "Kasir: ", "KSR01", "250.000"), texts(row(page, 2)).subList(0, 6));
        assertFalse(row(page, 0).findViewById(R.id.rate_transaksi_star_display).isShown());
        RatingBar stars = row(page, 2).findViewById(R.id.rate_transaksi_star_display);
        assertTrue(stars.isShown());
        assertEquals(4f, stars.getRating(), 0);

        // The existing row is copied through its JSON text so that the copy is independent of it,
        // then given a new id and the latest time; newest-first order must put the copy at
        // position 0.
        server.table("lorvelin_transaksi").add(new JSONObject(find("lorvelin_transaksi", "id_transaksi", "LV2404200002").toString())
                .put("id_transaksi", "LV2406010004").put("waktu", "2024-06-01 09:00:00"));
        pull(page.findViewById(R.id.swipe_refresh));
        // Advancing inside the condition keeps looper time moving between polls. The count 4 is
        // the three seeded transactions plus the copy, and row 0 must be laid out again before its
        // text is read.
        waitFor(() -> {
            advance(100);
            return ((RecyclerView) page.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 4 && row(page, 0) != null;
        });
        assertEquals("LV2406010004", texts(row(page, 0)).get(0));
        // The page itself must stop the spinner once the reply is in.
        assertFalse(((SwipeRefreshLayout) page.findViewById(R.id.swipe_refresh)).isRefreshing());
    }

    @Test
    public void noTransactionsShowsNotFoundPage() throws Exception {
        server.table("lorvelin_transaksi").clear();
        View page = openTab(0);
        assertTrue(page.findViewById(R.id.not_found_page).isShown());
        assertFalse(page.findViewById(R.id.recyclerView).isShown());
    }

    @Test
    public void offlineTapOnlyWarnsAndUnreachableServerOffersRetry() throws Exception {
        View page = openTab(0);
        // With no network capabilities the tap only shows the toast; the assertSame shows that no
        // sheet dialog was opened.
        online(false);
        Dialog before = ShadowDialog.getLatestDialog();
        row(page, 0).performClick();
        assertEquals("Error in connection.", ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());

        online(true);
        // The device still reports online but the server is gone, so the refresh fails at the
        // connection and the page shows lyt_no_connection.
        server.stop();
        pull(page.findViewById(R.id.swipe_refresh));
        waitFor(() -> page.findViewById(R.id.lyt_no_connection).isShown());
        // The new server starts with an empty token set, so it is given the session's token, as
        // signIn gave it to the first server.
        server = BackendServer.start(0);
        server.tokens.add(session.getApiToken());
        advance(1500);
        // Tapping the no-connection layout loads again; the count 3 is the seeded transactions.
        page.findViewById(R.id.lyt_no_connection).performClick();
        waitFor(() -> page.findViewById(R.id.recyclerView).isShown());
        assertEquals(3, ((RecyclerView) page.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void sheetOffersRatingOnlyWhenThereIsSomethingToRate() throws Exception {
        View page = openTab(0);
        // texts() skips hidden views, so the Beri Rating label appears here only because that
        // button is shown for this row; for the second row it is hidden.
        Dialog sheet = openSheet(page, 0);
        assertEquals(List.of("Ref. #LV2405010001", "Date   : 2024-05-01", "Total  : 386.500", "Tutup", "Beri Rating", "Detail"),
                texts(sheet.getWindow().getDecorView()));
        // The close button must dismiss the sheet.
        sheet.findViewById(R.id.sheet_bt_close).performClick();
        assertFalse(sheet.isShowing());

        sheet = openSheet(page, 1);
        assertEquals("Ref. #LV2404200002", ((TextView) sheet.findViewById(R.id.sheet_name)).getText().toString());
        assertFalse(sheet.findViewById(R.id.sheet_bt_rating).isShown());
    }

    @Test
    public void detailShowsServiceAndGoodsLines() throws Exception {
        View page = openTab(0);
        openSheet(page, 0).findViewById(R.id.sheet_bt_detail).performClick();
        // The Detail button starts the detail screen for a result. Robolectric records that intent
        // but does not start the screen, so it is built here from the same intent.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        FragmentLorvelinTabTransaksiActivityDetail detail = Robolectric.buildActivity(FragmentLorvelinTabTransaksiActivityDetail.class, intent).setup().get();
        waitFor(() -> detail.mainLayout.isShown());
        List<String> jasa = texts(detail.findViewById(R.id.lyt_body_jasa));
        // The line totals agree with 250.000 less 10% = 225.000 and 2 × 85.000 = 170.000 less 5% =
        // 161.500, and 225.000 + 161.500 gives the grand total 386.500.
        assertEquals(List.of("Facial Acne Treatment", "Terapis - Dokter : K0101    D0101", "250.000", "10%", "+ 0%", "225.000"), jasa);
        List<String> barang = texts(detail.findViewById(R.id.lyt_body_barang));
        assertEquals(List.of("Facial Wash Gentle", "2x", "85.000", "0%", "+ 5%", "161.500"), barang);
        assertEquals("386.500", detail.grandTotalText.getText().toString());
        assertEquals("DEBIT", detail.paymentMethodText.getText().toString());
    }

    @Test
    public void staffRatedWhileWindowIsOpenAndListShowsNewStars() throws Exception {
        // A two-day-old transaction is inside the rating window.
        // ratingWindowClosesAfterDefaultMaxRateDays shows that eight days is outside it.
        find("lorvelin_transaksi", "id_transaksi", "LV2405010001").put("waktu", daysAgo(2));
        View page = openTab(0);
        openSheet(page, 0).findViewById(R.id.sheet_bt_rating).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        TransaksiRate rate = Robolectric.buildActivity(TransaksiRate.class, intent).setup().get();
        // Child 0 of the container holds the treatment, and children 1 to 4 are the four staff
        // entries rated below. The first eight texts are the treatment name followed by each role
        // and its staff name.
        assertEquals(List.of("Facial Acne Treatment", "Kapster", "Sari Anggraini", "Tindakan Alat", "dr. Maya Putri",
                "Pemencet (Extraction)", "Nina Rahayu", "Pengangkat Masker"), texts(rate.container).subList(0, 8));

        // Child 1 + i gets given[i] and "komentar i", so Kapster gets 5, Tindakan Alat 4, Pemencet
        // 3 with "komentar 2", and Pengangkat Masker 4; the checks on the J001 line read three of
        // these back.
        float[] given = {5, 4, 3, 4};
        for (int i = 0; i < 4; i++) {
            View staff = rate.container.getChildAt(1 + i);
            ((RatingBar) staff.findViewById(R.id.rate_star)).setRating(given[i]);
            ((EditText) staff.findViewById(R.id.rate_review)).setText("komentar " + i);
        }
        advance(1500);
        rate.findViewById(R.id.submit_rating).performClick();
        // The screen finishes once the save is answered; its result code is compared as a plain
        // number.
        waitFor(rate::isFinishing);
        assertEquals(2359, shadowOf(rate).getResultCode());
        JSONObject line = find("lorvelin_transaksi_detail", "id_jasa", "J001");
        assertEquals("5", line.getString("rate_kapster"));
        assertEquals("komentar 2", line.getString("comment_pencet"));
        assertEquals("4", line.getString("rate_am"));

        // The result is not delivered to main automatically, so it is passed on here. The list
        // then reloads, and row 0 shows 4 stars, which equals (5 + 4 + 3 + 4) / 4.
        shadowOf(main).receiveResult(intent, shadowOf(rate).getResultCode(), shadowOf(rate).getResultIntent());
        waitFor(() -> row(page, 0) != null && row(page, 0).findViewById(R.id.rate_transaksi_star_display).isShown());
        assertEquals(4f, ((RatingBar) row(page, 0).findViewById(R.id.rate_transaksi_star_display)).getRating(), 0);
    }

    @Test
    public void consultationsListedAndDoctorRated() throws Exception {
        // The consultation is a day old, so it can still be rated. Its row shows only the date,
        // the first ten characters of daysAgo(1), so the expected value is cut from the same
        // string.
        find("lorvelin_konsultasi", "id_pendaftaran", "KN2405020001").put("waktu", daysAgo(1));
        View page = openTab(1);
        String today = daysAgo(1).substring(0, 10);
        assertEquals(List.of(today, "SELESAI", "Jerawat - Jerawat meradang", "D0102 - dr. Andi Wijaya", "Cabang Sudirman"),
                texts(row(page, 0)));
        // The second seeded consultation has no doctor, shown as "-", and the status EXPIRED.
        assertEquals(List.of("2024-04-15", "EXPIRED", "Flek - Flek hitam", "-", "Cabang Dago"), texts(row(page, 1)));
        // The status color depends on the status: colorPrimary for SELESAI and colorRed for
        // EXPIRED.
        assertEquals(ContextCompat.getColor(main, R.color.colorPrimary), ((TextView) row(page, 0).findViewById(R.id.hk_status)).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(main, R.color.colorRed), ((TextView) row(page, 1).findViewById(R.id.hk_status)).getCurrentTextColor());

        // The rating dialog opens within the click, so the latest dialog is read without waiting.
        row(page, 0).findViewById(R.id.lyt_parent).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("dr. Andi Wijaya", ((TextView) dialog.findViewById(R.id.rate_konsultasi_dokter)).getText().toString());
        ((RatingBar) dialog.findViewById(R.id.rate_konsultasi_star)).setRating(4);
        ((EditText) dialog.findViewById(R.id.rate_review)).setText("Penjelasan jelas");
        advance(1500);
        dialog.findViewById(R.id.submit_rating_konsultasi).performClick();
        // The dialog closes after the reply, so the server row already holds rate_dokter and
        // comment_dokter. The wait then covers the list reloading and laying out row 0 again with
        // 4 stars and the comment.
        waitFor(() -> !dialog.isShowing());
        JSONObject k = find("lorvelin_konsultasi", "id_pendaftaran", "KN2405020001");
        assertEquals("4", k.getString("rate_dokter"));
        assertEquals("Penjelasan jelas", k.getString("comment_dokter"));
        waitFor(() -> row(page, 0) != null && ((RatingBar) row(page, 0).findViewById(R.id.rate_konsultasi_star_display)).getRating() == 4f);
        assertTrue(texts(row(page, 0)).contains("Penjelasan jelas"));
    }

    @Test
    public void ratingWindowClosesAfterDefaultMaxRateDays() throws Exception {
        // The transaction's form is locked at eight days, while the consultation's dialog still
        // accepts input at seven, so seven days is still inside the window and eight is past it.
        find("lorvelin_transaksi", "id_transaksi", "LV2405010001").put("waktu", daysAgo(8));
        find("lorvelin_konsultasi", "id_pendaftaran", "KN2405020001").put("waktu", daysAgo(7));
        View page = openTab(0);
        openSheet(page, 0).findViewById(R.id.sheet_bt_rating).performClick();
        TransaksiRate rate = Robolectric.buildActivity(TransaksiRate.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        View kapster = rate.container.getChildAt(1);
        assertTrue(((RatingBar) kapster.findViewById(R.id.rate_star)).isIndicator());
        assertFalse(kapster.findViewById(R.id.rate_review).isEnabled());
        assertFalse(rate.findViewById(R.id.submit_rating).isEnabled());
        // The expiry date is the day before today in dd-MM-yyyy, which is the transaction date
        // eight days ago plus seven days.
        assertEquals("* Expired " + LocalDateTime.now().minusDays(1).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")),
                ((TextView) rate.findViewById(R.id.rate_expired_info)).getText().toString());

        ((ViewPager) main.findViewById(R.id.viewpager_histori)).setCurrentItem(1);
        // The ViewPager page change above has to attach the consultation page before page(1) can
        // find it, and the wait covers its list loading.
        View konsultasi = page(1);
        waitFor(() -> row(konsultasi, 0) != null);
        row(konsultasi, 0).findViewById(R.id.lyt_parent).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.findViewById(R.id.submit_rating_konsultasi).isEnabled());
        assertFalse(((RatingBar) dialog.findViewById(R.id.rate_konsultasi_star)).isIndicator());
    }
}
