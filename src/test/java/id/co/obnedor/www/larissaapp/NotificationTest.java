/*
 * Exercises the notification screens across two sources. Reservation notifications are written to
 * the Firebase database under the signed-in user's id, while promo, info and live notifications
 * are rows of the server's notifikasi table. Tests tap toolbar icons and rows as a user would,
 * then start each following screen from the intent the previous one issued, so request codes and
 * the result chain back to the main screen can be checked. Badge counts live in static AppHelper
 * fields and the Freshchat instance, which are reset before every test.
 */
package id.co.obnedor.www.larissaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.freshchat.consumer.sdk.Freshchat;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.home.AppHelper;
import id.co.obnedor.www.larissaapp._login.Daftars;
import id.co.obnedor.www.larissaapp._notification.Notifikasi;
import id.co.obnedor.www.larissaapp._notification.NotifikasiDetail;
import id.co.obnedor.www.larissaapp._notification.NotifikasiKategori;
import id.co.obnedor.www.larissaapp._notification.NotifikasiKategoriPromo;
import id.co.obnedor.www.larissaapp._notification.NotifikasiKategoriPromoDetail;
import id.co.obnedor.www.larissaapp._shopping.ProdukCartNew;
import ru.nikartm.support.ImageBadgeView;

/** Notification categories, reservation and promo notifications, the chat and the toolbar badges. */
public class NotificationTest extends AppTest {

    /**
     * Set by signIn in each test, and its uid keys both notification sources.
     */
    FirebaseUser user;

    @Before
    public void resetCounts() {
        // These are static, so without this they would carry counts from one test into the next.
        Freshchat.instance = null;
        AppHelper.setBadgeCount(0);
        AppHelper.pendingCount = 0;
    }

    /**
     * read is stored as the string true or false, and waktu, a millisecond number, orders the list
     * newest first.
     */
    void reservation(String key, String title, long waktu, String read) {
        Map<String, Object> notif = new HashMap<>();
        notif.put("title", title);
        notif.put("tagline", "Tagline " + title);
        notif.put("body", "<p>Datang <a href=\"https://clinic.example/jadwal\">10 menit</a> lebih awal.</p>");
        notif.put("waktu", waktu);
        notif.put("read", read);
        FirebaseDatabase.getInstance().getReference().child("notifikasi").child(user.getUid()).child(key).setValue(notif);
    }

    /**
     * tipe picks the category, is_read is a string flag and date_post is written year-month-day
     * with the time. The row is returned so a test can set further fields on it.
     */
    JSONObject notif(String id, String tipe, String datePost, String isRead) throws Exception {
        JSONObject row = new JSONObject().put("id", id).put("id_member", user.getUid()).put("tipe", tipe)
                .put("date_post", datePost).put("text_button", "").put("action_button", "TIDAK").put("body", "<p>Isi " + id + "</p>")
                .put("is_read", isRead).put("date_read", "").put("title", "Judul " + id).put("tag", "Tag " + id);
        server.table("notifikasi").add(row);
        return row;
    }

    /** Taps a toolbar icon of the main screen; taps less than a second apart are ignored. */
    void tapToolbar(MainActivity main, int id) {
        main.invalidateOptionsMenu();
        // Advancing 1500 ms keeps consecutive taps more than a second apart, so none is ignored.
        advance(1500);
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen another screen started, so it is not the root of its task. */
    <T extends Activity> T start(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        // Set before setup, so the screen already counts as started by another one during its
        // creation.
        shadowOf(controller.get()).setIsTaskRoot(false);
        return controller.setup().get();
    }

    String shown(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // A hidden view reads as an empty string, so tests compare hidden badges with "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void categoriesShowUnreadCounts() throws Exception {
        user = signIn("Dewi");
        reservation("r1", "Reservasi 1", 1714000000000L, "false");
        reservation("r2", "Reservasi 2", 1714100000000L, "false");
        reservation("r3", "Reservasi 3", 1714200000000L, "true");
        notif("p1", "promo", "2024-05-01 09:00:00", "false");
        notif("p2", "promo", "2024-05-02 09:00:00", "false");
        notif("i1", "info", "2024-05-03 09:00:00", "true");
        MainActivity main = launch(new Intent());
        // The bell starts the category screen for result with request code 2350, the same code
        // expected at each later step down and back.
        tapToolbar(main, R.id.ibv_icon);
        ShadowActivity.IntentForResult bell = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2350, bell.requestCode);
        NotifikasiKategori kategori = start(NotifikasiKategori.class, bell.intent);
        // Two unread promos give a promo badge of 2. The read info row and the empty live category
        // leave their badges hidden, and the shared count becomes 2.
        waitFor(() -> shown(kategori, R.id.txtBadgePromo).equals("2"));
        assertEquals("", shown(kategori, R.id.txtBadgeInfo));
        assertEquals("", shown(kategori, R.id.txtBadgeLive));
        assertEquals(2, AppHelper.getBadgeCount());

        // The reservation badge is checked on a second visit, after the first screen is left,
        // where two of the three reservations are unread.
        kategori.onBackPressed();
        tapToolbar(main, R.id.ibv_icon);
        NotifikasiKategori again = start(NotifikasiKategori.class, shadowOf(main).getNextStartedActivityForResult().intent);
        assertEquals("2", shown(again, R.id.txtBadgeReservasi));
        assertTrue(texts(again).containsAll(List.of("Reservasi", "Promo", "Info", "Live")));
    }

    @Test
    public void countsOverNinetyNineShowAsNinetyNinePlus() throws Exception {
        user = signIn("Dewi");
        // 100 unread live notifications and 100 unread reservations exceed the limit and show 99+.
        // The 99 unread rows typed INFO in capitals still count under Info and show exactly 99.
        for (int i = 0; i < 100; i++) {
            notif("l" + i, "live", "2024-05-01 09:00:00", "false");
            reservation("r" + i, "Reservasi " + i, 1714000000000L + i, "false");
        }
        for (int i = 0; i < 99; i++) {
            notif("i" + i, "INFO", "2024-05-01 09:00:00", "false");
        }
        launch(new Intent());
        // Opening and leaving the categories once updates the shared count, and the badges are
        // read on a second screen after the count reaches 100.
        Robolectric.buildActivity(NotifikasiKategori.class).setup().get().onBackPressed();
        waitFor(() -> AppHelper.getBadgeCount() == 100);
        NotifikasiKategori kategori = Robolectric.buildActivity(NotifikasiKategori.class).setup().get();
        waitFor(() -> !shown(kategori, R.id.txtBadgeLive).isEmpty());
        assertEquals("99+", shown(kategori, R.id.txtBadgeLive));
        assertEquals("99", shown(kategori, R.id.txtBadgeInfo));
        assertEquals("", shown(kategori, R.id.txtBadgePromo));
        assertEquals("99+", shown(kategori, R.id.txtBadgeReservasi));
    }

    @Test
    public void reservationNotificationsNewestFirstAndTapMarksReadAndOpensDetail() throws Exception {
        user = signIn("Dewi");
        reservation("r1", "Reservasi dikonfirmasi", 1714000000000L, "false");
        reservation("r2", "Pengingat perawatan", 1714100000000L, "true");
        MainActivity main = launch(new Intent());
        tapToolbar(main, R.id.ibv_icon);
        NotifikasiKategori kategori = start(NotifikasiKategori.class, shadowOf(main).getNextStartedActivityForResult().intent);
        kategori.findViewById(R.id.lyt_notifikasi_reservasi).performClick();
        ShadowActivity.IntentForResult row = shadowOf(kategori).getNextStartedActivityForResult();
        assertEquals(2350, row.requestCode);
        Notifikasi list = start(Notifikasi.class, row.intent);
        assertEquals("Reservasi", list.getSupportActionBar().getTitle());
        RecyclerView recycler = list.findViewById(R.id.recyclerView);
        // Rows load asynchronously. Waiting for text as well as two children avoids reading rows
        // that are not yet bound.
        waitFor(() -> recycler.getChildCount() == 2 && !texts(recycler).isEmpty());
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(recycler.getChildAt(i));
        }
        // Child order need not match screen order, so rows are sorted by their top edge. r2 has
        // the later waktu and must come first.
        rows.sort(Comparator.comparingInt(View::getTop));
        assertEquals("Pengingat perawatan", texts(rows.get(0)).get(0));
        assertEquals("Reservasi dikonfirmasi", texts(rows.get(1)).get(0));
        // The read row keeps a white background, and the unread one a green highlight.
        assertEquals(ContextCompat.getColor(context, R.color.white), background(rows.get(0)));
        assertEquals(ContextCompat.getColor(context, R.color.green_A100), background(rows.get(1)));

        // Passes the one-second tap guard before clicking the unread row. The click must set its
        // read flag to true and open the detail.
        advance(1500);
        rows.get(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Map<?, ?> mine = (Map<?, ?>) ((Map<?, ?>) FirebaseDatabase.getInstance().root.get("notifikasi")).get(user.getUid());
        assertEquals("true", ((Map<?, ?>) mine.get("r1")).get("read"));
        NotifikasiDetail detail = start(NotifikasiDetail.class, shadowOf(list).getNextStartedActivity());
        assertEquals("Reservasi dikonfirmasi", shown(detail, R.id.notif_title_detail));
        assertEquals("Tagline Reservasi dikonfirmasi", shown(detail, R.id.notif_tagline_detail));
        // The HTML body, link included, is shown as plain text.
        assertEquals("Datang 10 menit lebih awal.", shown(detail, R.id.notif_body_detail).trim());
    }

    @Test
    public void deletedNotificationLeavesTheOtherListed() throws Exception {
        user = signIn("Dewi");
        reservation("r1", "Reservasi dikonfirmasi", 1714000000000L, "false");
        reservation("r2", "Pengingat perawatan", 1714100000000L, "true");
        Notifikasi list = Robolectric.buildActivity(Notifikasi.class).setup().get();
        RecyclerView recycler = list.findViewById(R.id.recyclerView);
        waitFor(() -> recycler.getChildCount() == 2 && !texts(recycler).isEmpty());
        // Removing r1 from the database must drop its row from the open list without reopening the
        // screen.
        FirebaseDatabase.getInstance().getReference().child("notifikasi").child(user.getUid()).child("r1").setValue(null);
        waitFor(() -> recycler.getChildCount() == 1);
        assertEquals("Pengingat perawatan", texts(recycler).get(0));
    }

    @Test
    public void listOpenedSignedOutStaysOnItsEmptyPageAfterSigningInElsewhere() throws Exception {
        ActivityController<Notifikasi> controller = Robolectric.buildActivity(Notifikasi.class).setup();
        // The screen is stopped while signed out, the user signs in, and the screen comes back; it
        // must still show its empty page.
        controller.pause().stop();
        user = signIn("Dewi");
        controller.restart().resume();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.not_found_page).getVisibility());
    }

    static int background(View row) {
        // Reads the row background as a ColorDrawable color so it can be compared with the
        // resource colors.
        return ((ColorDrawable) row.findViewById(R.id.lyt_main_notif).getBackground()).getColor();
    }

    @Test
    public void promoNotificationOpensDetailAndItsButtonSwitchesToShopping() throws Exception {
        user = signIn("Dewi");
        JSONObject promo = notif("p1", "promo", "2024-05-01 09:00:00", "false");
        // With action_button set to YA, the detail shows a button labelled with text_button. The
        // body keeps its inline styling and a hash sign.
        promo.put("action_button", "YA").put("text_button", "Belanja Sekarang");
        promo.put("body", "<p style=\"color:#e91e63\">Diskon 20% #promo</p>");
        MainActivity main = launch(new Intent());
        tapToolbar(main, R.id.ibv_icon);
        Intent bell = shadowOf(main).getNextStartedActivityForResult().intent;
        NotifikasiKategori kategori = start(NotifikasiKategori.class, bell);
        kategori.findViewById(R.id.lyt_notifikasi_promo).performClick();
        Intent promoIntent = shadowOf(kategori).getNextStartedActivityForResult().intent;
        NotifikasiKategoriPromo list = start(NotifikasiKategoriPromo.class, promoIntent);
        assertEquals("Promo", list.getSupportActionBar().getTitle());
        RecyclerView recycler = list.findViewById(R.id.recyclerView);
        waitFor(() -> recycler.getChildCount() == 1);
        // Each row shows the title, the tag and the post date, rewritten from year-month-day to
        // day-month-year with the time unchanged.
        assertEquals(List.of("Judul p1", "Tag p1", "01-05-2024 09:00:00"), texts(recycler));

        advance(1500);
        recycler.getChildAt(0).performClick();
        ShadowActivity.IntentForResult tapped = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(2350, tapped.requestCode);
        NotifikasiKategoriPromoDetail detail = start(NotifikasiKategoriPromoDetail.class, tapped.intent);
        waitFor(() -> detail.findViewById(R.id.lyt_detail_notifikasi).getVisibility() == View.VISIBLE);
        assertEquals("PROMO", detail.getSupportActionBar().getTitle());
        WebView web = detail.findViewById(R.id.article_content_detail);
        // The body reaches the WebView unchanged through loadDataWithBaseURL.
        assertEquals("<p style=\"color:#e91e63\">Diskon 20% #promo</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        // The button label is checked only after the page reports it has finished loading.
        shadowOf(web).getWebViewClient().onPageFinished(web, null);
        assertEquals("Belanja Sekarang", shown(detail, R.id.btn_notifikasiTextView));

        // The button finishes the detail with result 2350. Each result fed to the screen below
        // finishes that screen in turn, until the main screen switches to its shopping fragment.
        detail.findViewById(R.id.btn_notifikasi).performClick();
        assertTrue(detail.isFinishing());
        assertEquals(2350, shadowOf(detail).getResultCode());
        shadowOf(list).receiveResult(tapped.intent, 2350, shadowOf(detail).getResultIntent());
        assertTrue(list.isFinishing());
        shadowOf(kategori).receiveResult(promoIntent, 2350, shadowOf(list).getResultIntent());
        assertTrue(kategori.isFinishing());
        shadowOf(main).receiveResult(bell, 2350, shadowOf(kategori).getResultIntent());
        assertTrue(main.currentFragment == main.shoppingFragment);
    }

    @Test
    public void promoListPagesByTwentyNewestFirst() throws Exception {
        user = signIn("Dewi");
        for (int i = 10; i < 35; i++) {
            // Adds 25 info rows, n10 to n34, each posted one day after the one before, so n34 is
            // the newest.
            notif("n" + i, "info", String.format("2024-05-%02d 09:00:00", i - 9), "true");
        }
        launch(new Intent());
        NotifikasiKategoriPromo list = Robolectric.buildActivity(NotifikasiKategoriPromo.class,
                new Intent().putExtra("kategori", "info").putExtra("kategori_name", "Info")).setup().get();
        RecyclerView recycler = list.findViewById(R.id.recyclerView);
        waitFor(() -> recycler.getAdapter() != null);
        // The first page holds 20 items, newest on top.
        assertEquals(20, recycler.getAdapter().getItemCount());
        assertEquals("Judul n34", texts(recycler.getChildAt(0)).get(0));
        // Scrolling to the last loaded row first grows the list to 21 items. After two seconds the
        // remaining rows have arrived, making 25.
        recycler.scrollToPosition(19);
        waitFor(() -> recycler.getAdapter().getItemCount() == 21);
        advance(2000);
        assertEquals(25, recycler.getAdapter().getItemCount());
        // Reaching the end of all 25 loads nothing more.
        recycler.scrollToPosition(24);
        advance(2000);
        assertEquals(25, recycler.getAdapter().getItemCount());
    }

    @Test
    public void chatOpensTheFaqSignedInAndToolbarOpensSignUpSignedOut() throws Exception {
        MainActivity main = launch(new Intent());
        int[] icons = {R.id.ibv_icon, R.id.ibv_icon_chat, R.id.ibv_icon_keranjang};
        // Signed out, the bell, chat and cart icons each open the sign-up screen with request code
        // 111 instead of their own screens.
        for (int icon : icons) {
            tapToolbar(main, icon);
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(Daftars.class.getName(), started.intent.getComponent().getClassName());
            assertEquals(111, started.requestCode);
        }
        user = signIn("Dewi");
        main = launch(new Intent());
        tapToolbar(main, R.id.ibv_icon_chat);
        // Signed in, the chat icon opens the FAQs screen of Freshchat and the cart icon opens the
        // cart.
        assertEquals(List.of("FAQs"), Freshchat.getInstance(context).screensShown);
        tapToolbar(main, R.id.ibv_icon_keranjang);
        assertEquals(ProdukCartNew.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void toolbarBadgesShowTheCountsTheAppHolds() throws Exception {
        user = signIn("Dewi");
        // Cart quantities 2 and 3 sum to the session count and cart badge of 5.
        server.table("cart").add(new JSONObject().put("id_", user.getUid()).put("id_barang", "1001").put("qty", 2));
        server.table("cart").add(new JSONObject().put("id_", user.getUid()).put("id_barang", "1002").put("qty", 3));
        notif("p1", "promo", "2024-05-01 09:00:00", "false");
        notif("i1", "info", "2024-05-02 09:00:00", "false");
        notif("i2", "info", "2024-05-03 09:00:00", "false");
        reservation("r1", "Reservasi 1", 1714000000000L, "false");
        MainActivity main = launch(new Intent());
        waitFor(() -> session.getBadgeCount().equals("5"));
        main.invalidateOptionsMenu();
        // Before the categories are opened, the bell shows the three unread server notifications:
        // one promo and two info.
        waitFor(() -> badge(main, R.id.ibv_icon) == 3);
        assertEquals(5, badge(main, R.id.ibv_icon_keranjang));

        tapToolbar(main, R.id.ibv_icon);
        start(NotifikasiKategori.class, shadowOf(main).getNextStartedActivityForResult().intent).onBackPressed();
        // After the categories screen is visited and left, the unread reservation is added, giving
        // 4.
        waitFor(() -> badge(main, R.id.ibv_icon) == 4);
        // Two incoming chat messages show as a chat badge of 2.
        Freshchat.getInstance(context).receiveMessages(2);
        waitFor(() -> badge(main, R.id.ibv_icon_chat) == 2);
    }

    static int badge(MainActivity main, int id) {
        // Reads the value that the ImageBadgeView behind a toolbar icon currently displays.
        return ((ImageBadgeView) main.findViewById(id)).getBadgeValue();
    }
}
