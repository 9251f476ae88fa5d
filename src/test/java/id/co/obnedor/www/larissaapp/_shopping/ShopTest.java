/*
 * Drives the shop screens end to end under Robolectric against the in-process server from AppTest,
 * whose tables ("barang", "cart", "favorit", "rating_produk") and named functions the tests edit
 * before or during a run. A test usually calls start to launch MainActivity with an accepted
 * token, then shopTab to show the shopping tab, then reads the product grid through grid(); detail
 * and reviews go one screen further. Each next screen is built with Robolectric from the very
 * intent the previous screen started for result, so the extras and request codes checked are the
 * ones the app really sends. The field main is shared by these helpers, so start or a direct
 * launch must come first.
 */
package id.co.obnedor.www.larissaapp._shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseUser;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.home.AppHelper;
import app.shopping.ui.ShoppingFragment;
import app.ui.shop.ProductListFragment;
import backend.BackendServer;
import id.co.obnedor.www.larissaapp.AppTest;
import id.co.obnedor.www.larissaapp.MainActivity;
import id.co.obnedor.www.larissaapp.R;
import id.co.obnedor.www.larissaapp._favorite.Favorite;
import id.co.obnedor.www.larissaapp._login.Daftars;

/**
 * server, session, context and the helpers launch, launchController, waitFor, advance, texts,
 * signIn and online are inherited from AppTest, not declared here.
 */
public class ShopTest extends AppTest {

    /**
     * Set by start() or by a test's own launch; shopTab, grid and detail read it, so they throw a
     * NullPointerException if called before it is set.
     */
    public MainActivity main;

    /**
     * Launches the app with an API token issued earlier and waits for the product grid it loads at
     * start (the tab is still hidden).
     */
    public void start() throws Exception {
        // A token the server already accepts is left in the session; otherwise one is registered
        // on the server and stored under API_TOKEN_JWT, so the app starts with an API token the
        // server knows either way.
        if (!server.tokens.contains(session.getApiToken())) {
            server.tokens.add("token-earlier");
            session.putString("API_TOKEN_JWT", "token-earlier");
        }
        main = launch(new Intent());
        // Waiting here means callers can use grid() straight away, although its tab is still
        // hidden.
        waitFor(() -> grid() != null);
    }

    /** Opens the Belanja tab. */
    public ShoppingFragment shopTab() {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_belanja);
        // Gives the tab switch 100 ms of the test clock before main.shoppingFragment is read.
        advance(100);
        return main.shoppingFragment;
    }

    /**
     * Looked up by container on each call rather than cached, because a refresh or a category tap
     * may put a new fragment there; it is null until one is attached.
     */
    public ProductListFragment grid() {
        return (ProductListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container_shop);
    }

    /** The first text of each row shown in a list: the product names. */
    public static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Only rows laid out as child views are counted, not every adapter item, so off-screen
        // products are missing from the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            // Takes a row's first text; a row without any text makes get(0) throw
            // IndexOutOfBoundsException.
            titles.add(texts(list.getChildAt(i)).get(0));
        }
        return titles;
    }

    /**
     * Adds count copies of the first "barang" row with new ids and names: i = 0 gives id "3010"
     * and name "Toner 0", and i = 7 gives "3017" and "Toner 7"; every other field, such as price
     * and stock, stays that of the first row.
     */
    public void addProducts(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // Copying through toString gives a new object, so the put calls below leave the first
            // row unchanged.
            JSONObject p = new JSONObject(server.table("barang").get(0).toString());
            server.table("barang").add(p.put("id_barang", "30" + (10 + i)).put("nama", "Toner " + i));
        }
    }

    @Test
    public void productsTabShowsTenThenTheNextOnesAtTheEnd() throws Exception {
        // Eight extra products plus the four the grid shows in other tests make twelve, more than
        // the ten of a first load.
        addProducts(8);
        start();
        // Only the first ten are loaded at start.
        assertEquals(10, grid().adapter.getItemCount());
        shopTab();
        RecyclerView list = grid().recyclerView;
        // The remaining two rows arrive only after the tab is shown, so twelve child views means
        // the next page was fetched.
        waitFor(() -> list.getChildCount() == 12);
        // A row's texts are name, price and sold count, in that order.
        assertEquals(Arrays.asList("Facial Wash Gentle", "Rp 85.000", "120 Terjual"), texts(list.getChildAt(0)));
        assertEquals("Toner 7", titles(list).get(11));
    }

    @Test
    public void categoryButtonShowsItsCategoryAndFabOpensCategoryResults() throws Exception {
        start();
        ShoppingFragment shop = shopTab();
        // Every button labelled Bodycare is clicked; if the label is absent, nothing is clicked
        // and the assertion below fails.
        for (int i = 0; i < shop.categoryLayout.getChildCount(); i++) {
            TextView button = (TextView) shop.categoryLayout.getChildAt(i);
            if (button.getText().toString().equals("Bodycare")) {
                button.performClick();
            }
        }
        advance(100);
        // The grid now holds only that category's products.
        assertEquals(Arrays.asList("Lip Balm Honey"), titles(grid().recyclerView));

        shop.searchBodyButton.performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ProdukSearchKategori.class.getName(), started.getComponent().getClassName());
        // The extra is "Body", not the label Bodycare shown in the category row.
        assertEquals("Body", started.getStringExtra("searchKategori"));
    }

    @Test
    public void pullToRefreshReloadsProducts() throws Exception {
        start();
        ShoppingFragment shop = shopTab();
        // Four rows before the refresh; addProducts(1) then adds "Toner 0" only on the server, so
        // the list changes only once it reloads.
        assertEquals(4, grid().recyclerView.getChildCount());
        addProducts(1);
        advance(1500);
        // the pull gesture ends in the layout's listener
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is private in SwipeRefreshLayout, so reflection is the only way to reach it
        // here, and a rename in the library makes getDeclaredField throw NoSuchFieldException;
        // calling onRefresh directly stands for a finished pull without any touch events.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(shop.swipeRefresh)).onRefresh();
        // grid() is re-read on each check, since the refresh may replace the fragment.
        waitFor(() -> grid() != null && grid().recyclerView.getChildCount() == 5);
        // The new product comes fifth, after the four loaded before.
        assertEquals("Toner 0", titles(grid().recyclerView).get(4));
    }

    @Test
    public void productsReplyWithoutItsListShowsRetryInTabAndOlderScreen() throws Exception {
        // The original function is kept so it can be put back later in the test; the replacement
        // answers with code "2" and no product list.
        BackendServer.Function getBarang = server.functions.get("getBarang");
        server.functions.put("getBarang", (param, s) -> BackendServer.result("2", new JSONObject()));
        server.tokens.add("token-earlier");
        session.putString("API_TOKEN_JWT", "token-earlier");
        // Launched directly instead of through start(), which would wait for a grid that this
        // reply may never fill.
        main = launch(new Intent());
        ShoppingFragment shop = shopTab();
        waitFor(() -> shop.noConnectionView.getVisibility() == View.VISIBLE);
        // MainShop is checked separately: it too must show the retry view for the same reply.
        MainShop older = Robolectric.buildActivity(MainShop.class).setup().get();
        waitFor(() -> older.noConnectionView.getVisibility() == View.VISIBLE);

        // With the real function back, tapping the retry view must load the four products again.
        server.functions.put("getBarang", getBarang);
        advance(1500);
        shop.noConnectionView.performClick();
        waitFor(() -> grid() != null && grid().recyclerView.getChildCount() == 4);
    }

    @Test
    public void closingTheAppWhileProductsLoadLeavesTheReplyUnused() throws Exception {
        server.tokens.add("token-earlier");
        session.putString("API_TOKEN_JWT", "token-earlier");
        BackendServer.Function getBarang = server.functions.get("getBarang");
        // The latch holds the server's reply until the activity has been destroyed; answered shows
        // when the wrapped function has run.
        CountDownLatch closed = new CountDownLatch(1);
        AtomicBoolean answered = new AtomicBoolean();
        server.functions.put("getBarang", (param, s) -> {
            try {
                // The return value of await is not checked, so after 10 seconds without countDown
                // the reply goes ahead anyway.
                closed.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            answered.set(true);
            // The real getBarang still builds the reply, so it carries a normal product list.
            return getBarang.call(param, s);
        });
        ActivityController<MainActivity> app = launchController(new Intent());
        // The whole close sequence runs while the request is still held on the server.
        app.pause().stop().destroy();
        closed.countDown();
        waitFor(answered::get);
        // the reply reaches the closed tab and must not fail there
        long delivered = System.currentTimeMillis() + 500;
        // Waits half a second of wall-clock time, not test-clock time, for the reply to be
        // handled; the test passes as long as nothing throws in that time.
        waitFor(() -> System.currentTimeMillis() > delivered);
    }

    @Test
    public void searchSuggestsHighlightedNamesShowsResultsAndPopularSearches() throws Exception {
        start();
        advance(1500);
        main.findViewById(R.id.search_card).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // 191 is the request code for the search screen; the older shop screen below expects the
        // same code.
        assertEquals(191, started.requestCode);
        ProdukSearch search = Robolectric.buildActivity(ProdukSearch.class, started.intent).setup().get();

        // Submit false only types the query, which shows suggestions rather than opening results.
        search.searchView.setQuery("cream", false);
        waitFor(() -> search.recyclerView.getChildCount() == 1);
        TextView name = search.recyclerView.getChildAt(0).findViewById(R.id.item_nama);
        assertEquals("Night Cream Brightening", name.getText().toString());
        Spanned highlighted = (Spanned) name.getText();
        ForegroundColorSpan span = highlighted.getSpans(0, highlighted.length(), ForegroundColorSpan.class)[0];
        // The span covers the match in "Night Cream Brightening": "Night " is 6 characters, so
        // "Cream" runs from 6 to 11, and it is found although the query is lower case.
        assertEquals(6, highlighted.getSpanStart(span));
        assertEquals(11, highlighted.getSpanEnd(span));

        // Submit true opens a second ProdukSearch in the "tumbnail" mode, whose results are in
        // recyclerViewTumbnail, not recyclerView.
        search.searchView.setQuery("wash", true);
        Intent results = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals("tumbnail", results.getStringExtra("searchMode"));
        ProdukSearch grid = Robolectric.buildActivity(ProdukSearch.class, results).setup().get();
        assertEquals(Arrays.asList("Facial Wash Gentle"), titles(grid.recyclerViewTumbnail));

        advance(1500);
        // A popular-search button sends the word as searchKategori plus searchKategoriButton "ok",
        // which ProdukSearchKategori treats as a name search, as the next test shows.
        search.creamButton.performClick();
        Intent popular = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals("Cream", popular.getStringExtra("searchKategori"));
        assertEquals("ok", popular.getStringExtra("searchKategoriButton"));

        // Back finishes with result code 191, the same as the request code, and btn "ALL" in the
        // result intent.
        search.onBackPressed();
        assertTrue(search.isFinishing());
        assertEquals(191, shadowOf(search).getResultCode());
        assertEquals("ALL", shadowOf(search).getResultIntent().getStringExtra("btn"));
    }

    @Test
    public void categoryResultsMatchCategoryFromTabAndNameFromPopularSearch() throws Exception {
        start();
        ShoppingFragment shop = shopTab();
        // The category search is built from the intent the tab's button sent, which carries
        // searchKategori "Body".
        shop.searchBodyButton.performClick();
        ProdukSearchKategori byCategory = Robolectric.buildActivity(ProdukSearchKategori.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(Arrays.asList("Lip Balm Honey"), titles(byCategory.recyclerView));

        // The same screen started with the popular-search extras matches by product name instead
        // of category.
        Intent popular = new Intent(context, ProdukSearchKategori.class).putExtra("searchKategori", "Cream")
                .putExtra("searchKategoriButton", "ok");
        ProdukSearchKategori byName = Robolectric.buildActivity(ProdukSearchKategori.class, popular).setup().get();
        assertEquals(Arrays.asList("Night Cream Brightening"), titles(byName.recyclerView));
        advance(1500);
        byName.recyclerView.getChildAt(0).findViewById(R.id.lyt_parent).performClick();
        // Tapping a result passes the product id, "1003" for the night cream, to the next screen.
        assertEquals("1003", shadowOf(byName).getNextStartedActivityForResult().intent.getStringExtra("id_barang"));
    }

    /** Opens the shop tab and taps a product of the grid (0: Facial Wash Gentle, 2: the sold-out Night Cream). */
    public ProdukDetail detail(int position) throws Exception {
        start();
        shopTab();
        // position is an index among the grid's laid-out rows, so it must be one of the rows on
        // screen.
        grid().recyclerView.getChildAt(position).findViewById(R.id.lyt_parent).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        ProdukDetail detail = Robolectric.buildActivity(ProdukDetail.class, started.intent).setup().get();
        // Waits until the latest dialog, if any, is closed, so the detail has finished loading
        // before the caller reads it.
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        advance(1500);
        return detail;
    }

    @Test
    public void productDetailShowsTheProductAndSharesItsLink() throws Exception {
        ProdukDetail detail = detail(0);
        // The first five texts under the name's parent: name, price, sold count, registration
        // number and net content.
        assertEquals(Arrays.asList("Facial Wash Gentle", "Rp 85.000", "120 Terjual", "No Pom : NA18190100001",
                "Netto : 100 ml"), texts((View) detail.findViewById(R.id.item_nama).getParent()).subList(0, 5));
        assertEquals(4.8f, ((RatingBar) detail.findViewById(R.id.item_rate)).getRating(), 0.01);
        assertEquals(4, detail.imageAdapter.getCount());
        // Four images; the second is the product's image file with suffix _1.
        assertEquals(AppHelper.getProductImageUrl("1001_1.jpg"), detail.imageAdapter.items.get(1).image);
        assertTrue(detail.addToCartButton.isEnabled());

        shadowOf(detail).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Share sends the product link, ending in the id 1001, as plain text.
        assertEquals("https://shop.beauty-clinic.example/produkdetail/1001", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void soldOutProductShowsDisabledButtonAndSoldOutImages() throws Exception {
        ProdukDetail detail = detail(2);
        assertEquals("Night Cream Brightening", ((TextView) detail.findViewById(R.id.item_nama)).getText().toString());
        // Sold out, so adding to the cart is not possible from this screen.
        assertFalse(detail.addToCartButton.isEnabled());
        assertEquals("", detail.imageAdapter.items.get(0).image);
    }

    @Test
    public void addToCartPutsTheQuantityInTheCart() throws Exception {
        FirebaseUser user = signIn("Dewi");
        ProdukDetail detail = detail(0);
        // Quantity starts at 1, so two taps make 3, the qty that the cart row and the badge must
        // show.
        detail.findViewById(R.id.fab_qty_add).performClick();
        detail.findViewById(R.id.fab_qty_add).performClick();
        detail.addToCartButton.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        assertEquals("Produk berhasil ditambahkan.", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
        assertEquals("3", session.getBadgeCount());
        JSONObject line = server.table("cart").get(server.table("cart").size() - 1);
        // The newest cart row must belong to the signed-in user's uid, for product 1001 with
        // quantity 3.
        assertEquals(user.getUid() + " 1001 3", line.getString("id_") + " " + line.getString("id_barang") + " " + line.getInt("qty"));
    }

    @Test
    public void quantityStaysWithinOneAnd999() throws Exception {
        ProdukDetail detail = detail(0);
        // Subtracting at 1 keeps 1, the lower bound.
        detail.findViewById(R.id.fab_qty_sub).performClick();
        assertEquals("1", detail.qtyText.getText().toString());
        // A thousand taps from 1 would give 1001 without a bound; the text stops at 999.
        for (int i = 0; i < 1000; i++) {
            detail.findViewById(R.id.fab_qty_add).performClick();
        }
        assertEquals("999", detail.qtyText.getText().toString());
    }

    @Test
    public void addToCartWhenStockRanOutDisablesTheButton() throws Exception {
        signIn("Dewi");
        ProdukDetail detail = detail(0);
        // Stock is set to 0 on the server after the detail loaded, so the screen still shows the
        // product in stock when the button is tapped.
        server.table("barang").get(0).put("qty", 0);
        detail.addToCartButton.performClick();
        waitFor(() -> "Stok kosong...".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(detail.addToCartButton.isEnabled());
        // The app's product list takes the new stock for that product only; the second product
        // keeps its 10.
        assertEquals(0, AppHelper.getProducts().get(0).stock);
        assertEquals(10, AppHelper.getProducts().get(1).stock);
        // The cart table still has three rows, so no line was added.
        assertEquals(3, server.table("cart").size());
    }

    @Test
    public void addToCartSignedOutOpensSignUpAndOfflineSaysSo() throws Exception {
        ProdukDetail detail = detail(0);
        // Without a signed-in user, the button opens sign-up instead of adding to the cart.
        detail.addToCartButton.performClick();
        assertEquals(Daftars.class.getName(), shadowOf(detail).getNextStartedActivityForResult().intent.getComponent().getClassName());
        advance(1500);
        // Offline, the same button gives a connection toast.
        online(false);
        detail.addToCartButton.performClick();
        assertEquals("Error in connection.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void productAddedSinceTheListLoadedOpensInFull() throws Exception {
        FirebaseUser user = signIn("Dewi");
        start();
        // A product added after start() is not in the list the app loaded, so the detail must
        // fetch it in full to show its name and enable the button.
        server.table("barang").add(new JSONObject(server.table("barang").get(0).toString())
                .put("id_barang", "3001").put("nama", "Toner Baru"));
        // It is made a favourite so that the Favorite screen, which reads the server, offers a way
        // to open it.
        server.table("favorit").add(new JSONObject().put("id_", user.getUid()).put("id_barang", "3001"));
        Favorite favorite = Robolectric.buildActivity(Favorite.class).setup().get();
        waitFor(() -> favorite.recyclerView.getChildCount() == 1);
        favorite.recyclerView.getChildAt(0).findViewById(R.id.lyt_parent).performClick();
        ProdukDetail detail = Robolectric.buildActivity(ProdukDetail.class,
                shadowOf(favorite).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("Toner Baru", ((TextView) detail.findViewById(R.id.item_nama)).getText().toString());
        assertTrue(detail.addToCartButton.isEnabled());
        detail.findViewById(R.id.fab_qty_add).performClick();
        // The quantity control works for this product too: 1 plus one tap gives 2.
        assertEquals("2", detail.qtyText.getText().toString());
    }

    public static int icon(ImageButton button) {
        // Gives the drawable resource the button's image was made from, so it can be compared with
        // R.drawable ids.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void favouriteTogglesThroughTheServerAndShowsInTheAccountList() throws Exception {
        FirebaseUser user = signIn("Dewi");
        ProdukDetail detail = detail(0);
        // Not a favourite at first.
        assertEquals(R.drawable.ic_favorite_border, icon(detail.favoriteButton));
        detail.favoriteButton.performClick();
        waitFor(() -> icon(detail.favoriteButton) == R.drawable.ic_favorite_red);
        // Index 1 because one favourite row is already in the table; after the second tap below,
        // the size is back to 1, so this row is removed again.
        assertEquals(user.getUid(), server.table("favorit").get(1).getString("id_"));

        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_loginakun);
        advance(1500);
        // The favourites list is opened from the account tab, not from the shop.
        main.accountFragment.getView().findViewById(R.id.lyt_akun_favorite).performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        Favorite favorite = Robolectric.buildActivity(Favorite.class, started).setup().get();
        waitFor(() -> favorite.recyclerView.getChildCount() == 1);
        assertEquals(Arrays.asList("Facial Wash Gentle"), titles(favorite.recyclerView));
        favorite.recyclerView.getChildAt(0).findViewById(R.id.lyt_parent).performClick();
        assertEquals("1001", shadowOf(favorite).getNextStartedActivityForResult().intent.getStringExtra("id_barang"));

        advance(1500);
        // A second tap on the same detail screen undoes the favourite on the server.
        detail.favoriteButton.performClick();
        waitFor(() -> icon(detail.favoriteButton) == R.drawable.ic_favorite_border);
        assertEquals(1, server.table("favorit").size());
    }

    public ProdukReviewRateComment reviews(ProdukDetail detail) {
        // The review screen opens with request code 1720.
        detail.findViewById(R.id.btn_show_review).performClick();
        ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(1720, started.requestCode);
        return Robolectric.buildActivity(ProdukReviewRateComment.class, started.intent).setup().get();
    }

    @Test
    public void reviewsShowNameStarsDateAndComment() throws Exception {
        ProdukReviewRateComment reviews = reviews(detail(0));
        // The product has two reviews; a row's texts are name, date and comment, and its stars
        // come from the rating.
        waitFor(() -> reviews.recyclerView.getChildCount() == 2);
        assertEquals(Arrays.asList("Dewi Lestari", "06-04-2024 08:00:00", "Lembut di kulit, tidak bikin kering."),
                texts(reviews.recyclerView.getChildAt(0)));
        assertEquals(5f, ((RatingBar) reviews.recyclerView.getChildAt(0).findViewById(R.id.rate_star)).getRating(), 0.01);
    }

    @Test
    public void reviewsLoadTenAtATimeAndNoneShowsNotFound() throws Exception {
        // Ten copies of the second review, with comments "Ulasan 0" to "Ulasan 9", give 12 reviews
        // in all.
        for (int i = 0; i < 10; i++) {
            server.table("rating_produk").add(new JSONObject(server.table("rating_produk").get(1).toString()).put("comment", "Ulasan " + i));
        }
        ProdukDetail detail = detail(0);
        ProdukReviewRateComment reviews = reviews(detail);
        waitFor(() -> reviews.adapter != null);
        // The first load stops at ten.
        assertEquals(10, reviews.adapter.getItemCount());
        // Scrolling far past the end asks for the next page.
        reviews.recyclerView.scrollBy(0, 10000);
        // The count passes through 11 before the last two reviews are both in; after 2 more
        // seconds, all 12 are shown.
        waitFor(() -> reviews.adapter.getItemCount() == 11);
        advance(2000);
        assertEquals(12, reviews.adapter.getItemCount());
        // The comment is held in the adapter item's status field; the last copy is last in the
        // list.
        assertEquals("Ulasan 9", reviews.adapter.items.get(11).status);

        // With no reviews left, a fresh review screen must show its not-found view.
        server.table("rating_produk").clear();
        advance(1500);
        ProdukReviewRateComment none = reviews(detail);
        waitFor(() -> none.notFoundView.getVisibility() == View.VISIBLE);
    }

    @Test
    public void olderShopScreenListsProductsAndOpensDetailAndCart() throws Exception {
        start();
        // MainShop lists the same four products as the tab, built without going through the tab.
        MainShop shop = Robolectric.buildActivity(MainShop.class).setup().get();
        RecyclerView list = shop.findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == 4);
        assertEquals("Facial Wash Gentle", titles(list).get(0));
        list.getChildAt(3).findViewById(R.id.lyt_parent).performClick();
        Intent detail = shadowOf(shop).getNextStartedActivityForResult().intent;
        // The fourth row's product has id "2001".
        assertEquals("2001", detail.getStringExtra("id_barang"));
        // Building the detail from that intent checks that it starts without error.
        Robolectric.buildActivity(ProdukDetail.class, detail).setup();

        shadowOf(shop).clickMenuItem(R.id.action_cart);
        ShadowActivity.IntentForResult cart = shadowOf(shop).getNextStartedActivityForResult();
        assertEquals(ProdukCart.class.getName(), cart.intent.getComponent().getClassName());
        // The cart is opened for result with request code 1111.
        assertEquals(1111, cart.requestCode);
    }

    @Test
    public void olderShopScreenOpensSearchAndShowsTheTappedCategory() throws Exception {
        start();
        MainShop shop = Robolectric.buildActivity(MainShop.class).setup().get();
        RecyclerView all = shop.findViewById(R.id.recyclerView);
        waitFor(() -> all.getChildCount() == 4);
        advance(1500);
        shop.searchText.performClick();
        ShadowActivity.IntentForResult search = shadowOf(shop).getNextStartedActivityForResult();
        assertEquals(ProdukSearch.class.getName(), search.intent.getComponent().getClassName());
        // Its search field uses code 191, the same as the tab's search card.
        assertEquals(191, search.requestCode);

        for (int i = 0; i < shop.buttonGroup.getChildCount(); i++) {
            TextView button = (TextView) shop.buttonGroup.getChildAt(i);
            if (button.getText().toString().equals("Bodycare")) {
                button.performClick();
            }
        }
        advance(100);
        ProductListFragment category = (ProductListFragment) shop.getSupportFragmentManager().findFragmentById(R.id.main_container_shop);
        assertEquals(Arrays.asList("Lip Balm Honey"), titles(category.recyclerView));
        // Showing a category hides the all-products list and puts a ProductListFragment in
        // main_container_shop instead.
        assertEquals(View.GONE, all.getVisibility());
    }
}
