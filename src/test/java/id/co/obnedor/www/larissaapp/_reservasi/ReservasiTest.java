/*
 * Drives the reservation feature under Robolectric. It covers the home screen's reservation tab
 * with its history list and floating menu, the branch and treatment searches, the booking screen
 * with its date picker, slot dialog and quota checks, and the consultation web page. Tests seed
 * the test server's "reservasi", "cabang_libur" and member tables, then step through the screens
 * as a user would. Each search screen's result is fed back into the booking with receiveResult.
 * Dates come from ymd relative to the device clock, so expectations hold on any day. Helpers move
 * the clock 1500 ms before taps so the screens' tap guards accept them.
 */
package id.co.obnedor.www.larissaapp._reservasi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import app.home.AppHelper;
import app.home.ReservasiFragment;
import cn.pedant.SweetAlert.SweetAlertDialog;
import id.co.obnedor.www.larissaapp.AppTest;
import id.co.obnedor.www.larissaapp.MainActivity;
import id.co.obnedor.www.larissaapp.R;
import id.co.obnedor.www.larissaapp._login.Daftars;

public class ReservasiTest extends AppTest {

    /** The customer id AppTest.signIn gives the member. */
    static final String ID = "3404010100009";

    @Test
    public void historyTabListsReservationsAndRefreshes() throws Exception {
        signIn("Dewi");
        // One reservation never arrived and its date is long past, so it shows EXPIRED. The other
        // has an arrival time, so it shows SUDAH DATANG.
        server.table("reservasi").add(reservation("1", "LS01", "hitech", "2024-06-01 10:00:00", "2024-06-03 13:00:00", "-"));
        server.table("reservasi").add(reservation("2", "FC01", "reguler", "2024-07-01 09:00:00", "2024-07-02 10:00:00", "2024-07-02 09:50:00"));
        MainActivity main = reservasiTab();
        ReservasiFragment tab = tab(main);
        waitFor(() -> tab.recyclerView.getVisibility() == View.VISIBLE);
        advance(100);

        // Both rows are listed, the one ordered in July first, so the newer order heads the
        // history.
        assertEquals(2, tab.recyclerView.getAdapter().getItemCount());
        View arrived = tab.recyclerView.getChildAt(0);
        assertEquals(Arrays.asList("Klinik Semarang", "SUDAH DATANG", "Perawatan", "Facial Acne", "Tanggal pesan",
                "2024-07-01", "Tanggal reservasi", "2024-07-02", "Tanggal datang", "2024-07-02"), texts(arrived));
        // An arrived reservation's status is drawn in colorPrimary and an expired one in colorRed.
        assertEquals(ContextCompat.getColor(main, R.color.colorPrimary),
                ((TextView) arrived.findViewById(R.id.rh_status)).getCurrentTextColor());
        View expired = tab.recyclerView.getChildAt(1);
        assertEquals(Arrays.asList("Klinik Yogyakarta", "EXPIRED", "Perawatan", "Laser Rejuvenation", "Tanggal pesan",
                "2024-06-01", "Tanggal reservasi", "2024-06-03", "Tanggal datang", "-"), texts(expired));
        assertEquals(ContextCompat.getColor(main, R.color.colorRed),
                ((TextView) expired.findViewById(R.id.rh_status)).getCurrentTextColor());

        server.table("reservasi").clear();
        // After the table is emptied, a refresh must replace the list with the not-found view
        // rather than keep the old rows.
        pullToRefresh(tab.swipeRefresh);
        waitFor(() -> tab.notFoundView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tab.recyclerView.getVisibility());
    }

    @Test
    public void fabOpensBookingAndConsultation() throws Exception {
        signIn("Dewi");
        MainActivity main = reservasiTab();
        View menuBackDrop = tab(main).backDrop;
        // Before the fab is tapped, only the fab layout shows; the two options and the backdrop
        // stay hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.lyt_fab).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.lyt_reservasi).getVisibility());

        main.findViewById(R.id.fab_add).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.lyt_reservasi).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lyt_konsultasi).getVisibility());
        assertEquals(View.VISIBLE, menuBackDrop.getVisibility());
        advance(1500);
        // Choosing reservation starts the booking screen for a result; half a second later the
        // menu has collapsed and the backdrop is gone again.
        main.findViewById(R.id.lyt_reservasi).performClick();
        assertEquals(ReservasiPerawatan.class.getName(), nextScreen(main).getComponent().getClassName());
        advance(500);
        assertEquals(View.GONE, main.findViewById(R.id.lyt_reservasi).getVisibility());
        assertEquals(View.GONE, menuBackDrop.getVisibility());

        main.findViewById(R.id.fab_add).performClick();
        // The consultation option opens the WhatsApp consultation page.
        main.findViewById(R.id.lyt_konsultasi).performClick();
        assertEquals(KonsultasiWaOnline.class.getName(), nextScreen(main).getComponent().getClassName());
    }

    @Test
    public void reservationChoiceLeadsUnverifiedToAccountAndSignedOutToRegistration() throws Exception {
        signIn("Rina");
        // Clears id_customer on the last member row, relying on that row being the member signIn
        // just added. The member is then signed in but unverified.
        server.table("member").get(server.table("member").size() - 1).put("id_customer", "");
        MainActivity main = reservasiTab();
        main.findViewById(R.id.fab_add).performClick();
        advance(1500);
        main.findViewById(R.id.lyt_reservasi).performClick();
        SweetAlertDialog warning = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Informasi", warning.getTitleText());
        assertTrue(warning.getContentText().startsWith("Anda belum verifikasi member"));
        // Confirming the "not verified" notice takes the user to the account tab instead of the
        // booking.
        warning.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(main.accountFragment, main.currentFragment);

        // Clearing the login flag and signing out of Firebase makes the app treat the user as
        // signed out. The same choice then opens registration (Daftars).
        session.putBoolean("LOGIN_OK", false);
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut();
        main = reservasiTab();
        main.findViewById(R.id.fab_add).performClick();
        advance(1500);
        main.findViewById(R.id.lyt_reservasi).performClick();
        assertEquals(Daftars.class.getName(), nextScreen(main).getComponent().getClassName());
    }

    @Test
    public void findBranchSearchesByTypedTextAndSuggestion() throws Exception {
        signIn("Dewi");
        launch(new Intent());
        SearchCabang search = Robolectric.buildActivity(SearchCabang.class,
                new Intent(context, SearchCabang.class)).setup().get();
        // resultAdapter is only set once the first branch load returns; with no query it lists all
        // three branches.
        waitFor(() -> search.resultAdapter != null);
        assertEquals(3, search.resultAdapter.getItemCount());

        search.etSearch.setText("surabaya");
        // Calling onEditorAction with IME_ACTION_SEARCH stands in for the keyboard's search key.
        search.etSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> search.resultAdapter.getItemCount() == 1);
        search.etSearch.setText("semarang");
        search.etSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> search.resultAdapter.items.get(0).kodeCabang.equals("2"));

        // Touching the field opens the suggestion list of earlier searches, most recent first,
        // after a short delay.
        search.etSearch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        advance(500);
        assertEquals(Arrays.asList("semarang", "surabaya"), texts(search.recyclerSuggestion));
        // Tapping a suggestion re-runs that search and writes its text back into the field.
        row(search.recyclerSuggestion, 1).performClick();
        waitFor(() -> search.resultAdapter.items.get(0).kodeCabang.equals("3"));
        advance(500);
        assertEquals("surabaya", search.etSearch.getText().toString());
        assertEquals(Arrays.asList("Klinik Surabaya", "Jl. Raya Darmo No. 88, Surabaya", "3"),
                texts(search.recyclerSuggestionFound.getChildAt(0)));

        row(search.recyclerSuggestionFound, 0).performClick();
        // Picking a found branch finishes with result code 2146 and returns the branch code, name
        // and address as extras.
        assertEquals(2146, shadowOf(search).getResultCode());
        Intent result = shadowOf(search).getResultIntent();
        assertEquals("3", result.getStringExtra("kode_cabang"));
        assertEquals("Klinik Surabaya", result.getStringExtra("nama_cabang_info"));
        assertEquals("Jl. Raya Darmo No. 88, Surabaya", result.getStringExtra("alamat_cb"));
    }

    @Test
    public void findTreatmentOfTheBranchArea() throws Exception {
        signIn("Dewi");
        launch(new Intent());
        // The area extra "01" narrows treatments to that area; three are offered before filtering.
        SearchPerawatan search = Robolectric.buildActivity(SearchPerawatan.class,
                new Intent(context, SearchPerawatan.class).putExtra("area", "01")).setup().get();
        waitFor(() -> search.perawatanAdapter != null);
        assertEquals(3, search.perawatanAdapter.getItemCount());
        search.searchInput.setText("laser");
        search.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> search.perawatanAdapter.getItemCount() == 1);
        advance(500);

        View laser = search.recyclerFound.getChildAt(0);
        assertEquals(Arrays.asList("Laser Rejuvenation", "[Hi-Tech]", "LS", "01"), texts(laser));
        // The expand button reveals the treatment's description; the 1000 ms advance lets the
        // expand step finish.
        laser.findViewById(R.id.bt_expand).performClick();
        advance(1000);
        assertEquals(View.VISIBLE, laser.findViewById(R.id.lyt_expand).getVisibility());
        assertTrue(texts(laser).get(4).startsWith("Laser untuk peremajaan kulit."));

        row(search.recyclerFound, 0).performClick();
        assertEquals(2912, shadowOf(search).getResultCode());
        Intent result = shadowOf(search).getResultIntent();
        // The result joins the two codes shown in the row, LS and 01, into id_jasa_detail LS01,
        // and passes the category as its enum name.
        assertEquals("LS", result.getStringExtra("id_jasa"));
        assertEquals("LS01", result.getStringExtra("id_jasa_detail"));
        assertEquals("Laser Rejuvenation", result.getStringExtra("nama"));
        assertEquals("hitech", result.getStringExtra("kategori_enum"));
    }

    @Test
    public void bookingMakesTheReservationShownInHistory() throws Exception {
        signIn("Dewi");
        MainActivity main = reservasiTab();
        main.findViewById(R.id.fab_add).performClick();
        advance(1500);
        main.findViewById(R.id.lyt_reservasi).performClick();
        Intent opened = nextScreen(main);
        ReservasiPerawatan booking = Robolectric.buildActivity(ReservasiPerawatan.class, opened).setup().get();

        // With branch and date picked but no slot or treatment, submit must not even open the
        // confirm dialog; the latest dialog stays the same object.
        pickBranch(booking, 0);
        pickDate(booking, 3);
        Dialog before = ShadowDialog.getLatestDialog();
        advance(1500);
        booking.findViewById(R.id.btn_proses_reservasi_perawatan).performClick();
        assertSame(before, ShadowDialog.getLatestDialog());

        pickSlot(booking, 0);
        pickTreatment(booking, 0);
        assertEquals("09:00", text(booking, R.id.txtreservasi_cardview_pukul));
        assertEquals("Facial Acne", text(booking, R.id.txtreservasi_cardview_perawatan));
        // Slot 0 (09:00) and treatment 0 (Facial Acne) complete the form, so the confirm dialog
        // appears and the booking is posted.
        submit(booking);
        waitFor(booking::isFinishing);
        assertEquals(2176, shadowOf(booking).getResultCode());
        assertEquals("ok", shadowOf(booking).getResultIntent().getStringExtra("proses"));
        // The new booking is the table's last row: this member, the picked day at 09:00:00 and
        // treatment FC01.
        JSONObject made = server.table("reservasi").get(server.table("reservasi").size() - 1);
        assertEquals(ID, made.getString("id_customer"));
        assertEquals(ymd(3) + " 09:00:00", made.getString("waktu_reservasi"));
        assertEquals("FC01", made.getString("id_jasa_detail"));

        // Handing the booking result to MainActivity makes the reservation tab reload. The new
        // reservation then heads the list, ordered today for three days ahead and not yet arrived.
        shadowOf(main).receiveResult(opened, 2176, shadowOf(booking).getResultIntent());
        ReservasiFragment tab = tab(main);
        waitFor(() -> tab.recyclerView.getVisibility() == View.VISIBLE);
        advance(100);
        assertEquals(Arrays.asList("Klinik Yogyakarta", "BELUM DATANG", "Perawatan", "Facial Acne", "Tanggal pesan",
                ymd(0), "Tanggal reservasi", ymd(3), "Tanggal datang", "-"), texts(tab.recyclerView.getChildAt(0)));
    }

    @Test
    public void datePickerOffersTomorrowToAMonthAheadWithoutTheBranchOffDays() throws Exception {
        signIn("Dewi");
        launch(new Intent());
        // Branch 1 is closed for 3 days from day 20, so days 20 to 22 are refused and 23 is open.
        // The branch 2 closure must not touch branch 1's day 25.
        server.table("cabang_libur").add(new JSONObject().put("kode_cabang", "1").put("awal", ymd(20)).put("days", 3));
        server.table("cabang_libur").add(new JSONObject().put("kode_cabang", "1").put("awal", ymd(-25)).put("days", 60));
        server.table("cabang_libur").add(new JSONObject().put("kode_cabang", "2").put("awal", ymd(25)).put("days", 1));
        ReservasiPerawatan booking = Robolectric.buildActivity(ReservasiPerawatan.class,
                new Intent(context, ReservasiPerawatan.class)).setup().get();
        pickBranch(booking, 0);
        DatePickerDialog dates = openDates(booking);

        // Today up to day 14 is refused, day 15 to day 31 is open except the closure, and day 32
        // is past the last bookable day.
        assertTrue(outOfRange(dates, 0));
        assertTrue(outOfRange(dates, 14));
        assertFalse(outOfRange(dates, 15));
        assertTrue(outOfRange(dates, 20));
        assertTrue(outOfRange(dates, 22));
        assertFalse(outOfRange(dates, 23));
        assertFalse(outOfRange(dates, 25));
        assertFalse(outOfRange(dates, 31));
        assertTrue(outOfRange(dates, 32));
    }

    @Test
    public void pickedDateStaysTheDayPickedAfterTheDeviceZoneChanges() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Opens the booking under UTC+14, then moves the default zone to UTC-12 before the pick.
        // The shown date must still be the picked day, which catches a date converted through the
        // zone that was in force when the picker opened.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
        try {
            signIn("Dewi");
            launch(new Intent());
            ReservasiPerawatan booking = Robolectric.buildActivity(ReservasiPerawatan.class,
                    new Intent(context, ReservasiPerawatan.class)).setup().get();
            pickBranch(booking, 0);
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
            pickDate(booking, 3);
            assertEquals(ymd(3), text(booking, R.id.txtreservasi_cardview_tanggalval));
        } finally {
            // Restoring the default zone keeps later tests on the machine's zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void slotsShowTheQuotaLeftAndAFullCategoryIsRefused() throws Exception {
        signIn("Dewi");
        launch(new Intent());
        // Another customer's Hi-Tech booking at 09:00 on day 3 is enough to leave the 09:00 slot
        // with 0 Hi-Tech places.
        server.table("reservasi").add(reservation("1", "LS01", "hitech", ymd(0) + " 08:00:00", ymd(3) + " 09:00:00", "-")
                .put("id_customer", "3404010100001"));
        ReservasiPerawatan booking = Robolectric.buildActivity(ReservasiPerawatan.class,
                new Intent(context, ReservasiPerawatan.class)).setup().get();
        pickBranch(booking, 0);
        pickDate(booking, 3);
        ListView slots = openSlots(booking);
        assertEquals(3, slots.getAdapter().getCount());
        View nine = slots.getAdapter().getView(0, null, slots);
        assertEquals(Arrays.asList("09:00", "2", "Hi-Tech 0 slot, ", "Reguler 2 slot"), texts(nine));
        // A slot count of zero is drawn in red_A200, a count still open in green_900.
        assertEquals(ContextCompat.getColor(booking, R.color.red_A200),
                ((TextView) nine.findViewById(R.id.tvtext_item_sisa_ht)).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(booking, R.color.green_900),
                ((TextView) nine.findViewById(R.id.tvtext_item_sisa_reg)).getCurrentTextColor());
        slots.performItemClick(nine, 0, 0);
        // Treatment 2 is Hi-Tech, so the server refuses the booking with an "Informasi" notice
        // naming the category and time. The screen stays open and no row is added.
        pickTreatment(booking, 2);
        int reservations = server.table("reservasi").size();
        submit(booking);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText().equals("Informasi"));
        assertEquals("Kuota reservasi Hi-Tech pukul 09:00 sudah habis.",
                ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
        assertFalse(booking.isFinishing());
        assertEquals(reservations, server.table("reservasi").size());
    }

    @Test
    public void dayWithNoQuotaLeftSaysSo() throws Exception {
        signIn("Dewi");
        launch(new Intent());
        // A Reguler and a Hi-Tech booking at this branch on day 2 at 10:00 use up that day's
        // quota.
        server.table("reservasi").add(reservation("2", "FC01", "reguler", ymd(0) + " 08:00:00", ymd(2) + " 10:00:00", "-"));
        server.table("reservasi").add(reservation("2", "PL01", "hitech", ymd(0) + " 08:00:00", ymd(2) + " 10:00:00", "-"));
        ReservasiPerawatan booking = Robolectric.buildActivity(ReservasiPerawatan.class,
                new Intent(context, ReservasiPerawatan.class)).setup().get();
        pickBranch(booking, 1);
        pickDate(booking, 2);
        advance(1500);
        // Asking for slots on a full day shows the quota-exhausted notice instead of the slot
        // list, and the booking summary card stays hidden.
        booking.findViewById(R.id.card_pilih_pukul).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        assertEquals("Kuota reservasi sudah habis.", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
        assertEquals(View.GONE, booking.findViewById(R.id.cardviewReservasiPerawatan).getVisibility());
    }

    @Test
    public void slotLookupWithAnExpiredTokenRenewsItForTheNextTap() throws Exception {
        signIn("Dewi");
        launch(new Intent());
        ReservasiPerawatan booking = Robolectric.buildActivity(ReservasiPerawatan.class,
                new Intent(context, ReservasiPerawatan.class)).setup().get();
        pickBranch(booking, 0);
        pickDate(booking, 2);
        // An expired token makes the slot lookup fail. The app must fetch a token the server
        // accepts, close its loading dialog, and then list the three slots on the next tap.
        session.putString("API_TOKEN_JWT", "expired");
        advance(1500);
        booking.findViewById(R.id.card_pilih_pukul).performClick();
        waitFor(() -> server.tokens.contains(session.getApiToken()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, openSlots(booking).getAdapter().getCount());
    }

    @Test
    public void consultationShowsTheWidgetPage() {
        KonsultasiWaOnline page = Robolectric.buildActivity(KonsultasiWaOnline.class,
                new Intent(context, KonsultasiWaOnline.class)).setup().get();
        WebView web = page.findViewById(R.id.webviewKonsultasi);
        // The consultation page loads AppHelper's widget URL into its WebView and titles the
        // action bar "Konsultasi Online".
        assertEquals(AppHelper.getWidgetWhatsappUrl(), shadowOf(web).getLastLoadedUrl());
        assertEquals("Konsultasi Online", page.getSupportActionBar().getTitle());
    }

    // ---- helpers: the user's steps ----

    JSONObject reservation(String kodeCabang, String idJasaDetail, String kategori, String waktu, String reserved,
                           String arrived) throws Exception {
        // id_jasa is the first two characters of the detail id (LS01 gives LS). jam is the HH:mm
        // part of the reserved time: characters 11 to 16 of "2024-06-03 13:00:00" give "13:00".
        return new JSONObject().put("id_customer", ID).put("id_jasa", idJasaDetail.substring(0, 2))
                .put("id_jasa_detail", idJasaDetail).put("kode_cabang", kodeCabang).put("kategori", kategori)
                .put("jam", reserved.substring(11, 16)).put("waktu", waktu).put("waktu_reservasi", reserved)
                .put("waktu_datang", arrived);
    }

    static String ymd(int days) {
        // Dates use the default calendar and zone, the same ones the app reads, and a negative
        // offset gives a past day; ymd(3) is three calendar days after today.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        return new java.text.SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    MainActivity reservasiTab() throws Exception {
        MainActivity main = launch(new Intent());
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_reservasi);
        // Idling lets the tab switch's fragment work run, so the fragment exists when tab() looks
        // it up.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static ReservasiFragment tab(MainActivity main) {
        // Finds the reservation tab's fragment by the tag "2"; the lookup gives null if no
        // fragment carries that tag.
        return (ReservasiFragment) main.getSupportFragmentManager().findFragmentByTag("2");
    }

    static Intent nextScreen(Activity activity) {
        // Takes and consumes the next activity started for a result; this throws if nothing was
        // started.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row not yet laid out, which is why
        // callers advance the clock before using it.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.lyt_parent);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // SwipeRefreshLayout offers no public way to fire its listener. Reflection reads the
        // private mListener and calls onRefresh with the spinner shown, as a real pull would.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Opens the branch search from the booking, taps the row and hands the result back. */
    void pickBranch(ReservasiPerawatan booking, int position) throws Exception {
        advance(1500);
        booking.findViewById(R.id.card_pilih_cabang).performClick();
        Intent intent = nextScreen(booking);
        SearchCabang search = Robolectric.buildActivity(SearchCabang.class, intent).setup().get();
        waitFor(() -> search.resultAdapter != null);
        advance(500);
        row(search.recyclerSuggestionFound, position).performClick();
        // The search screen's result is handed back to the booking. The helper then waits for the
        // loading dialog the booking shows after a branch change to close.
        shadowOf(booking).receiveResult(intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    DatePickerDialog openDates(ReservasiPerawatan booking) {
        advance(1500);
        booking.findViewById(R.id.card_pilih_tanggal).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is a dialog fragment tagged "dtpDialog"; the result is null when the tap did
        // not open it.
        return (DatePickerDialog) booking.getSupportFragmentManager().findFragmentByTag("dtpDialog");
    }

    static boolean outOfRange(DatePickerDialog dates, int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        // Calendar.MONTH is zero-based, which is the form isOutOfRange takes, so no month
        // adjustment is needed.
        return dates.isOutOfRange(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    /** Opens the date picker and picks the day so many days from today, as the user's tap would. */
    void pickDate(ReservasiPerawatan booking, int days) {
        DatePickerDialog dates = openDates(booking);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        // Calls the date listener directly with the zero-based month instead of tapping a day
        // cell. A direct call does not close the dialog, so it is dismissed afterwards.
        dates.getOnDateSetListener().onDateSet(dates, day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                day.get(Calendar.DAY_OF_MONTH));
        dates.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    ListView openSlots(ReservasiPerawatan booking) throws Exception {
        advance(1500);
        booking.findViewById(R.id.card_pilih_pukul).performClick();
        // The slot list only exists once the slot lookup has returned; until then the latest
        // dialog has no listview_pukul.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.listview_pukul) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.listview_pukul);
    }

    void pickSlot(ReservasiPerawatan booking, int position) throws Exception {
        ListView slots = openSlots(booking);
        // A fresh row view is built for the click, and the position doubles as the item id.
        slots.performItemClick(slots.getAdapter().getView(position, null, slots), position, position);
    }

    void pickTreatment(ReservasiPerawatan booking, int position) throws Exception {
        advance(1500);
        booking.findViewById(R.id.card_pilih_perawatan).performClick();
        Intent intent = nextScreen(booking);
        SearchPerawatan search = Robolectric.buildActivity(SearchPerawatan.class, intent).setup().get();
        waitFor(() -> search.perawatanAdapter != null);
        advance(500);
        row(search.recyclerFound, position).performClick();
        shadowOf(booking).receiveResult(intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    }

    /** Taps the submit button and confirms "Proses Reservasi ?". */
    void submit(ReservasiPerawatan booking) {
        advance(1500);
        booking.findViewById(R.id.btn_proses_reservasi_perawatan).performClick();
        // The confirm dialog must be the latest one, titled "Konfirmasi"; pressing its confirm
        // button sends the booking.
        SweetAlertDialog confirm = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Konfirmasi", confirm.getTitleText());
        assertEquals("Proses Reservasi ?", confirm.getContentText());
        confirm.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
    }
}
