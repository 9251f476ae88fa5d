/*
 * Drives the orders screens end to end under Robolectric. A member is signed in and given every
 * row of the test server's "pesanan" table. Each test then opens Pesanan on a tab, taps through to
 * PesananDetail, and builds the cancel, return, rate or track screen from the intent that tap
 * started. Screen results are handed back with receiveResult so the detail screen's reload can be
 * checked. Outcomes are read from views, toasts and the server tables the screens wrote. Helpers
 * move the clock 1500 ms before each tap so the screens' tap guards accept it, and idle the main
 * looper so the started intent can be read.
 */
package id.co.obnedor.www.larissaapp._pesanan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.canhub.cropper.CropImage;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import app.home.AppHelper;
import app.order.model.CartItem;
import id.co.obnedor.www.larissaapp.AppTest;
import id.co.obnedor.www.larissaapp.MainActivity;
import id.co.obnedor.www.larissaapp.R;
import id.co.obnedor.www.larissaapp._shopping.ProdukCheckout;

/** The orders screens: the six tabs, detail, pay, cancel, return, rate and track. */
public class OrdersTest extends AppTest {

    /** Signs a member in, gives them the seed's orders and starts the app. */
    public MainActivity signInWithOrders() throws Exception {
        // Every order row is reassigned to the signed-in member's uid before the app starts, so
        // all seeded orders belong to this member when the screens query them.
        String uid = signIn("Dewi").getUid();
        for (JSONObject order : server.table("pesanan")) {
            order.put("id_member", uid);
        }
        MainActivity main = launch(new Intent());
        // Polls until the session holds a 13-character customer id, which means the start path has
        // finished loading the member; opening the orders screens earlier would query without a
        // customer.
        waitFor(() -> session.getCustomerId().length() == 13);
        // Drains every intent the start path queued so later calls to getNextStartedActivity see
        // only what the orders screens start. The empty body is deliberate: each test of the
        // condition pops one intent.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the start path's own requests (permissions) are not this area's
        }
        return main;
    }

    /**
     * Looks up an order by id_transaksi. get() throws NoSuchElementException when no row matches,
     * so a wrong id fails the test at once.
     */
    public static JSONObject order(List<JSONObject> orders, String id) {
        return orders.stream().filter(o -> o.optString("id_transaksi").equals(id)).findFirst().get();
    }

    /** Opens the orders screen as the account tab does (request 7711, no extras) on a tab. */
    public Pesanan openTab(int tab) throws Exception {
        // Builds Pesanan with a bare intent and runs it up to resumed. It then switches the pager
        // and waits for rows, so this helper only suits tabs that hold orders.
        Pesanan pesanan = Robolectric.buildActivity(Pesanan.class, new Intent(context, Pesanan.class)).setup().get();
        pesanan.viewPager.setCurrentItem(tab);
        waitFor(() -> list(pesanan, tab).getChildCount() > 0);
        return pesanan;
    }

    public static RecyclerView list(Pesanan pesanan, int tab) {
        // The tab fragment comes from the pager adapter; its getView() is null until the fragment
        // has created its view, so this only works for tabs the pager has already shown.
        return ((Fragment) pesanan.pagerAdapter.getItem(tab)).getView().findViewById(R.id.recyclerView);
    }

    /** Taps a row of a tab (past the tap guard) and gives the intent the tab started. */
    public Intent tapRow(Pesanan pesanan, int tab, int row) {
        // Jumping 1500 ms puts the tap past the row's tap guard, so a tap soon after an earlier
        // one is not ignored.
        advance(1500);
        list(pesanan, tab).getChildAt(row).findViewById(R.id.lyt_parent).performClick();
        // Idling runs the click's posted work so the started intent is recorded; the result is
        // null when the tap started nothing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(pesanan).getNextStartedActivity();
    }

    /** Opens the first order of a tab in PesananDetail, as the tab's row tap does. */
    public PesananDetail openDetail(int tab) throws Exception {
        Intent intent = tapRow(openTab(tab), tab, 0);
        // The detail screen loads its order asynchronously, and mainContent only becomes visible
        // once that load has finished.
        PesananDetail detail = Robolectric.buildActivity(PesananDetail.class, intent).setup().get();
        waitFor(() -> detail.mainContent.getVisibility() == View.VISIBLE);
        return detail;
    }

    /** Taps a button of a screen (past its tap guard) and gives the intent it started. */
    public Intent tap(Activity activity, View button) {
        advance(1500);
        button.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Finds a reason chip by its exact label among the flexbox children. Every child is cast to
     * Button, and when no label matches, the AssertionError names the missing text.
     */
    public static Button reason(Activity activity, String text) {
        ViewGroup flexbox = activity.findViewById(R.id.lyt_flexbox);
        for (int i = 0; i < flexbox.getChildCount(); i++) {
            if (((Button) flexbox.getChildAt(i)).getText().toString().equals(text)) {
                return (Button) flexbox.getChildAt(i);
            }
        }
        throw new AssertionError(text);
    }

    @Test
    public void eachTabListsItsOrdersWithBadge() throws Exception {
        MainActivity main = signInWithOrders();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_loginakun);
        // Opens the orders screen through the account tab's own row, so Pesanan gets the exact
        // intent the app builds.
        Intent intent = tap(main, main.accountFragment.getView().findViewById(R.id.lyt_akun_pesanan));
        Pesanan pesanan = Robolectric.buildActivity(Pesanan.class, intent).setup().get();
        // One expected first row per tab index 0 to 5: product name, transaction id with its
        // leading '#', and total. Only row 0 of each tab is checked.
        String[][] expected = {{"Sunscreen SPF 50", "#TRX2405110002", "Rp 140.000"}, {"Lip Balm Honey", "#TRX2405080003", "Rp 125.000"},
                {"Sunscreen SPF 50", "#TRX2405050004", "Rp 130.000"}, {"Facial Wash Gentle", "#TRX2404200005", "Rp 175.000"},
                {"Night Cream Brightening", "#TRX2404150006", "Rp 170.000"}, {"Facial Wash Gentle", "#TRX2404100007", "Rp 105.000"}};
        for (int tab = 0; tab < 6; tab++) {
            final int t = tab;
            pesanan.viewPager.setCurrentItem(tab);
            waitFor(() -> list(pesanan, t).getChildCount() > 0);
            List<String> row = texts(list(pesanan, tab).getChildAt(0));
            assertTrue(row.toString(), row.containsAll(List.of(expected[tab])));
            // Tab 0 holds two orders and every other tab one; the tab's badge must show that same
            // count.
            assertEquals(tab == 0 ? 2 : 1, list(pesanan, tab).getAdapter().getItemCount());
            View tabView = ((Fragment) pesanan.pagerAdapter.getItem(tab)).getView();
            assertEquals(View.GONE, tabView.findViewById(R.id.not_found_page).getVisibility());
            assertEquals(tab == 0 ? 2 : 1, pesanan.tabLayout.getTabAt(tab).getBadge().getNumber());
        }
    }

    @Test
    public void tabLoadsNextPageAtEndOfList() throws Exception {
        signInWithOrders();
        JSONObject packed = order(server.table("pesanan"), "TRX2405080003");
        // Adds eleven copies of tab 1's order (TRX2405070010 to TRX2405070020, times 10:10 to
        // 10:20). With the original, tab 1 then has 12 orders, more than one page.
        for (int i = 10; i < 21; i++) {
            server.table("pesanan").add(new JSONObject(packed.toString()).put("id_transaksi", "TRX24050700" + i)
                    .put("waktu_transaksi", "2024-05-07 10:" + i + ":00"));
        }
        Pesanan pesanan = openTab(1);
        RecyclerView list = list(pesanan, 1);
        // Only the first ten come back, and the badge counts the rows loaded so far rather than
        // the server total.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals(10, pesanan.tabLayout.getTabAt(1).getBadge().getNumber());
        list.scrollToPosition(9);
        // Scrolling to the last loaded row asks for the next page. Each poll moves the clock 500
        // ms so any delayed load can run, until the 12th row arrives.
        waitFor(() -> {
            advance(500);
            return list.getAdapter().getItemCount() == 12;
        });
        assertEquals(12, pesanan.tabLayout.getTabAt(1).getBadge().getNumber());
        // Once the last, two-row page is in, scrolling to the end and waiting 3 seconds must not
        // add or repeat rows.
        list.scrollToPosition(11);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        advance(3000);
        assertEquals(12, list.getAdapter().getItemCount());
    }

    @Test
    public void tabWithoutOrdersShowsNotFound() throws Exception {
        signInWithOrders();
        // Removing every order whose status is "failed" leaves tab 4 with nothing to list.
        server.table("pesanan").removeIf(order -> order.optString("status_pesanan").equals("failed"));
        Pesanan pesanan = Robolectric.buildActivity(Pesanan.class, new Intent(context, Pesanan.class)).setup().get();
        pesanan.viewPager.setCurrentItem(4);
        View tab = ((Fragment) pesanan.pagerAdapter.getItem(4)).getView();
        waitFor(() -> tab.findViewById(R.id.not_found_page).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tab.findViewById(R.id.progress_bar).getVisibility());
        // An empty tab carries no badge at all rather than a badge of zero.
        assertNull(pesanan.tabLayout.getTabAt(4).getBadge());
    }

    @Test
    public void tabRetriedAfterItsOrdersAreGoneDropsOldList() throws Exception {
        signInWithOrders();
        Pesanan pesanan = Robolectric.buildActivity(Pesanan.class, new Intent(context, Pesanan.class)).setup().get();
        // Every tab is loaded first, so each has an old list that the retry must drop.
        for (int tab = 0; tab < 6; tab++) {
            final int t = tab;
            pesanan.viewPager.setCurrentItem(tab);
            waitFor(() -> list(pesanan, t).getChildCount() > 0);
        }
        server.table("pesanan").clear();
        for (int tab = 0; tab < 6; tab++) {
            pesanan.viewPager.setCurrentItem(tab);
            View tabView = ((Fragment) pesanan.pagerAdapter.getItem(tab)).getView();
            advance(1500);
            // The no-connection layout is the retry control; with the table now empty, the tab
            // must switch to not-found.
            tabView.findViewById(R.id.lyt_no_connection).performClick();
            waitFor(() -> tabView.findViewById(R.id.not_found_page).getVisibility() == View.VISIBLE);
            // The stale rows are hidden and the badge removed, not left from the earlier load.
            assertEquals(View.GONE, list(pesanan, tab).getVisibility());
            assertNull(pesanan.tabLayout.getTabAt(tab).getBadge());
        }
    }

    @Test
    public void unpaidOrderOpensPaymentAppOrCheckout() throws Exception {
        signInWithOrders();
        Pesanan pesanan = openTab(0);
        // Row 1 of tab 0 is paid through an outside app. With nothing installed to open its link,
        // the tap starts nothing and shows a toast instead.
        assertNull(tapRow(pesanan, 0, 1));
        assertEquals("Aplikasi pembayaran tidak terinstall", ShadowToast.getTextOfLatestToast());

        String link = "gojek://gopay/merchanttransfer?tref=A1205100001";
        ResolveInfo gojek = new ResolveInfo();
        gojek.activityInfo = new ActivityInfo();
        gojek.activityInfo.packageName = "com.gojek.app";
        gojek.activityInfo.name = "com.gojek.app.PayActivity";
        // Registers an activity for exactly this VIEW intent, so the app's resolve check finds a
        // handler and the second tap starts the link.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), gojek);
        Intent pay = tapRow(pesanan, 0, 1);
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals(link, pay.getDataString());

        advance(1500);
        // Row 0 goes to checkout instead, and its intent only appears after asynchronous work. The
        // test polls with peekNextStartedActivity, which does not consume the intent, and then
        // takes it.
        list(pesanan, 0).getChildAt(0).findViewById(R.id.lyt_parent).performClick();
        waitFor(() -> shadowOf(pesanan).peekNextStartedActivity() != null);
        Intent checkout = shadowOf(pesanan).getNextStartedActivity();
        assertEquals(ProdukCheckout.class.getName(), checkout.getComponent().getClassName());
        assertEquals("true", checkout.getStringExtra("belum_bayar"));
        assertEquals("1715392800000", checkout.getStringExtra("payment_order_id"));
        // The order's lines are handed to checkout through AppHelper's cart; the first carries
        // product id, name, quantity 1 and weight 70.
        CartItem line = (CartItem) AppHelper.getCartItems().get(0);
        assertEquals(List.of("1002", "Sunscreen SPF 50", 1, 70), List.of(line.productId, line.name, line.quantity, line.weight));
    }

    @Test
    public void detailShowsOrderAndTheTabsButtons() throws Exception {
        signInWithOrders();
        PesananDetail detail = openDetail(2);
        List<String> shown = texts(detail);
        // The detail shows product, category, price, quantity, shipping, voucher code and
        // discount, total, payment id, order time, waybill, payment method and the multi-line
        // address block.
        assertTrue(shown.toString(), shown.containsAll(List.of("Sunscreen SPF 50", "Tabir Surya", "Rp 120.000", "x1",
                "Rp 2.000", "Rp 18.000", "HEMAT10 | Rp 10.000", "-Rp 10.000", "Rp 130.000", "17148816000004821",
                "05-05-2024 11:00:00", "JP1234567890", "GoPay e-wallet",
                "Dewi Lestari (081234567801)\nJl. Malioboro No. 10\nGondomanan - Kota Yogyakarta\nDI Yogyakarta\n55122")));
        // An order in tab 2 offers only tracking; a tab 3 order also offers return and rating.
        assertEquals(List.of(View.GONE, View.GONE, View.GONE, View.VISIBLE), List.of(detail.cancelButton.getVisibility(),
                detail.returnButton.getVisibility(), detail.rateButton.getVisibility(), detail.trackButton.getVisibility()));

        PesananDetail done = openDetail(3);
        assertEquals(List.of(View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE), List.of(done.cancelButton.getVisibility(),
                done.returnButton.getVisibility(), done.rateButton.getVisibility(), done.trackButton.getVisibility()));
        // The tab 3 order has two item rows, and its total is expected to read Rp 155.000.
        assertEquals(2, done.itemsLayout.getChildCount());
        assertTrue(texts(done).contains("Rp 155.000"));
    }

    @Test
    public void cancelOrderWithTypedReason() throws Exception {
        signInWithOrders();
        PesananDetail detail = openDetail(1);
        Intent intent = tap(detail, detail.cancelButton);
        PesananPembatalan cancel = Robolectric.buildActivity(PesananPembatalan.class, intent).setup().get();
        View submit = cancel.findViewById(R.id.lyt_proses_pembatalan);
        // Submitting before any reason is chosen is refused with the required-reason toast.
        tap(cancel, submit);
        assertEquals("Alasan pembatalan harus diisi", ShadowToast.getTextOfLatestToast());

        reason(cancel, "Lainnya").performClick();
        EditText typed = cancel.findViewById(R.id.item_barang_komentar);
        assertEquals(View.VISIBLE, cancel.findViewById(R.id.item_lyt_lainnya).getVisibility());
        // A typed reason of "abc " is refused too. Comparing toast counts proves a new toast was
        // shown, rather than the earlier one being read again.
        typed.setText("abc ");
        int toasts = ShadowToast.shownToastCount();
        tap(cancel, submit);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Alasan pembatalan harus diisi", ShadowToast.getTextOfLatestToast());

        typed.setText("Salah pilih ukuran");
        tap(cancel, submit);
        // On a valid reason the screen posts the cancellation and finishes; the server row then
        // holds the typed text as batal_keterangan.
        waitFor(cancel::isFinishing);
        assertEquals("Salah pilih ukuran", order(server.table("pesanan"), "TRX2405080003").getString("batal_keterangan"));
        // Hands the cancel screen's result to the detail as the framework would. The detail then
        // reloads, shows the pending-cancel text and disables its cancel button.
        shadowOf(detail).receiveResult(intent, shadowOf(cancel).getResultCode(), shadowOf(cancel).getResultIntent());
        waitFor(() -> detail.cancelText.getText().toString().equals("Dalam proses pembatalan"));
        assertFalse(detail.cancelButton.isEnabled());
    }

    @Test
    public void returnItemsWithPhotoAndReason() throws Exception {
        signInWithOrders();
        PesananDetail detail = openDetail(3);
        Intent intent = tap(detail, detail.returnButton);
        PesananPengembalian retur = Robolectric.buildActivity(PesananPengembalian.class, intent).setup().get();
        View submit = retur.findViewById(R.id.lyt_proses_pengembalian);
        tap(retur, submit);
        assertEquals("Qty pengembalian harus lebih dari 0", ShadowToast.getTextOfLatestToast());

        // Child 1 of the items layout is the order's second item, the one returned below.
        ViewGroup row = (ViewGroup) ((ViewGroup) retur.findViewById(R.id.lyt_pesanan_items)).getChildAt(1);
        // Three taps on plus leave the counter at 2, so the test expects it to stop there.
        for (int i = 0; i < 3; i++) {
            row.findViewById(R.id.btn_plus).performClick();
        }
        assertEquals("2", ((TextView) row.findViewById(R.id.item_qty_retur)).getText().toString());
        tap(retur, submit);
        assertEquals("Lampiran foto harus disertakan", ShadowToast.getTextOfLatestToast());

        // Writes a real 40x30 PNG into the cache dir so the upload has a readable file behind the
        // attached URI.
        File photo = new File(context.getCacheDir(), "rusak.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The attach button starts the crop screen. The test answers with a CropImage result whose
        // URI points at that photo, as the cropper itself would.
        Intent crop = tap(retur, row.findViewById(R.id.btnAddLampiran));
        shadowOf(retur).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT,
                new CropImage.ActivityResult(null, Uri.fromFile(photo), null, new float[0], null, 0, null, 1)));
        assertEquals(View.VISIBLE, row.findViewById(R.id.ac_lampiran).getVisibility());
        tap(retur, submit);
        assertEquals("Alasan pengembalian harus diisi", ShadowToast.getTextOfLatestToast());

        reason(retur, "Barang Rusak").performClick();
        tap(retur, submit);
        waitFor(retur::isFinishing);
        JSONObject order = order(server.table("pesanan"), "TRX2404200005");
        assertEquals("Barang Rusak", order.getString("pengembalian_keterangan"));
        // Only the second item gets qty_retur "2" and an uploaded image: a 32-character hex name
        // and a non-trivial URL. The untouched first item has no qty_retur.
        JSONObject line = order.getJSONArray("detail").getJSONObject(1);
        assertEquals("2", line.getString("qty_retur"));
        assertTrue(line.getString("img_name").matches("[0-9a-f]{32}") && line.getString("img_url").length() > 10);
        assertEquals("", order.getJSONArray("detail").getJSONObject(0).optString("qty_retur"));

        // Handing the result back makes the detail show the pending-return text and reveal the
        // return section of item 1 with quantity 2.
        shadowOf(detail).receiveResult(intent, shadowOf(retur).getResultCode(), shadowOf(retur).getResultIntent());
        waitFor(() -> detail.returnText.getText().toString().equals("Dalam proses pengembalian"));
        View returned = detail.itemsLayout.getChildAt(1);
        assertEquals(View.VISIBLE, returned.findViewById(R.id.lyt_retur_produk).getVisibility());
        assertEquals("2", ((TextView) returned.findViewById(R.id.item_qty_retur)).getText().toString());
    }

    /** Opens the rating of the first Selesai order from its detail. */
    public PesananRateComment openRating() throws Exception {
        // The rating screen lays out one row per item plus a final action row, so three children
        // means both items and the submit row are in place.
        PesananDetail detail = openDetail(3);
        Intent intent = tap(detail, detail.rateButton);
        PesananRateComment rate = Robolectric.buildActivity(PesananRateComment.class, intent).setup().get();
        waitFor(() -> rate.mainLayout.getChildCount() == 3);
        return rate;
    }

    @Test
    public void rateProductsWhileWindowIsOpen() throws Exception {
        signInWithOrders();
        // A delivery two days ago, in the server's own date format, puts the order inside the
        // rating window.
        String delivered = LocalDateTime.now().minusDays(2).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        order(server.table("pesanan"), "TRX2404200005").put("waktu_diterima", delivered);
        int reviews = server.table("rating_produk").size();
        PesananRateComment rate = openRating();
        View first = rate.mainLayout.getChildAt(0);
        ((RatingBar) first.findViewById(R.id.rate_star)).setRating(4);
        ((EditText) first.findViewById(R.id.rate_review)).setText("Lembut di kulit");
        tap(rate, rate.mainLayout.getChildAt(2).findViewById(R.id.submit_rating));
        waitFor(rate::isFinishing);
        assertEquals(2359, shadowOf(rate).getResultCode());
        assertEquals(reviews + 1, server.table("rating_produk").size());
        JSONObject saved = server.table("rating_produk").get(reviews);
        assertEquals(List.of("5005", "1001", "4", "Lembut di kulit", "Dewi Lestari"), List.of(saved.get("id_transaksi_detail"),
                saved.get("id_barang"), saved.get("rate"), saved.get("comment"), saved.get("profile_name")));

        // Reopening the rating shows the stored stars and text, so the screen reads back existing
        // reviews.
        View again = openRating().mainLayout.getChildAt(0);
        assertEquals(4f, ((RatingBar) again.findViewById(R.id.rate_star)).getRating(), 0);
        assertEquals("Lembut di kulit", ((EditText) again.findViewById(R.id.rate_review)).getText().toString());
    }

    @Test
    public void ratingPastWindowIsReadOnly() throws Exception {
        // Left with its seeded delivery time, the order is outside the window: stars are
        // indicator-only, review fields and submit disabled.
        signInWithOrders();
        PesananRateComment rate = openRating();
        for (int i = 0; i < 2; i++) {
            assertTrue(((RatingBar) rate.mainLayout.getChildAt(i).findViewById(R.id.rate_star)).isIndicator());
            assertFalse(rate.mainLayout.getChildAt(i).findViewById(R.id.rate_review).isEnabled());
        }
        LinearLayout action = (LinearLayout) rate.mainLayout.getChildAt(2);
        assertFalse(action.findViewById(R.id.submit_rating).isEnabled());
        // The expected label is built from the test's own clock, so it assumes the date does not
        // change while the test runs.
        String expiry = LocalDateTime.now().plusDays(14).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        assertEquals("* Expired " + expiry, ((TextView) action.findViewById(R.id.rate_expired_info)).getText().toString());
    }

    @Test
    public void trackShipmentNewestFirst() throws Exception {
        signInWithOrders();
        PesananDetail detail = openDetail(2);
        Intent intent = tap(detail, detail.trackButton);
        // The track intent carries the order's waybill as the no_resi extra.
        assertEquals("JP1234567890", intent.getStringExtra("no_resi"));
        PesananTrackOrder track = Robolectric.buildActivity(PesananTrackOrder.class, intent).setup().get();
        RecyclerView list = track.findViewById(R.id.recyclerView);
        // Three tracking events are listed newest first: the delivery run on top, the courier
        // pickup last.
        waitFor(() -> list.getChildCount() == 3);
        assertEquals(List.of("Paket sedang diantar ke alamat tujuan", "07-05-2024 08:10:00"), texts(list.getChildAt(0)));
        assertEquals(List.of("Paket telah diterima oleh kurir", "06-05-2024 09:00:00"), texts(list.getChildAt(2)));
        // The newest event's dot is tinted colorPrimary with SRC_ATOP; older ones use grey_10.
        int primary = ContextCompat.getColor(context, R.color.colorPrimary);
        int grey = ContextCompat.getColor(context, R.color.grey_10);
        assertEquals(new PorterDuffColorFilter(primary, PorterDuff.Mode.SRC_ATOP),
                ((android.widget.ImageView) list.getChildAt(0).findViewById(R.id.img_dot)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(grey, PorterDuff.Mode.SRC_ATOP),
                ((android.widget.ImageView) list.getChildAt(1).findViewById(R.id.img_dot)).getColorFilter());
    }
}
