/*
 * Shows the shop's product catalogue as a two-column grid with category tabs, a search box and a
 * cart menu entry. onCreate sets the layout, session and toolbar, then initComponent styles the
 * tabs and calls loadProducts. loadProducts sends a getBarang request through ResultArrayFetcher,
 * parses each returned object into a ShopProduct, stores the list through AppHelper.setProducts
 * and binds a ProductAdapter to the grid. A tab tap puts a ProductListFragment for that category
 * into main_container_shop and hides the grid. Search, detail and cart screens open with
 * startActivityForResult, but their results only reach super.
 */
package id.co.obnedor.www.larissaapp._shopping;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.ui.adapter.ProductAdapter;
import app.ui.shop.ProductListFragment;
import app.order.model.ShopProduct;
import app.larissa.network.ResultArrayFetcher;
import app.format.AppUtils;
import app.ui.grid.GridSpacingDecoration;

import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainShop extends AppCompatActivity {

    /**
     * Created in onCreate before initComponent, because loadProducts reads its API token for every
     * request and hands it to the session-expired handler.
     */
    public SessionPrefs session;
    /**
     * Shared by the search box and the retry view, so a tap on either within 1000 ms of the last
     * accepted tap on either one is ignored.
     */
    public long lastClickTime = 0;
    public ProgressBar progressBar;
    public TextView searchText;
    /**
     * The tab row lyt_button, hidden until a response arrives.
     */
    public ViewGroup buttonGroup;

    /**
     * Retry view passed to ResultArrayFetcher and also shown here after a parse error or a null
     * array; a tap on it reloads.
     */
    public View noConnectionView;

    /**
     * Sent to ProdukSearch as the "btn" extra; the shown code only ever gives it the initial empty
     * string.
     */
    public String category = "";

    public MainShop() {
        getSupportFragmentManager();
    }

    /**
     * The grid of the category last tapped; each tap puts a new one with its category in
     * main_container_shop, in place of the list of all products.
     */
    public ProductListFragment categoryFragment = new ProductListFragment();

    /**
     * Must run after setContentView and after session is set, since it looks up views and ends by
     * starting the first load.
     */
    public final void initComponent() {

        searchText = findViewById(R.id.et_search);
        searchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same one-second debounce as the retry view, on the shared timestamp.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                    return;

                lastClickTime = SystemClock.elapsedRealtime();
                Intent i = new Intent(getApplicationContext(), ProdukSearch.class);
                i.putExtra("btn", category);
                i.putExtra("search", "first");
                // Request code 191; onActivityResult only forwards to super, so closing the search
                // screen changes nothing here.
                startActivityForResult(i, 191);

            }
        });
        progressBar = findViewById(R.id.progress_bar);
        buttonGroup = (ViewGroup) findViewById(R.id.lyt_button);
        buttonGroup.setVisibility(View.GONE);

        // Every Button in the row starts outlined with green text; the one whose label lowercases
        // to "all" (e.g. "All" or "ALL") gets the filled style, so it starts selected.
        for (int i = 0; i < buttonGroup.getChildCount(); i++) {
            View child = buttonGroup.getChildAt(i);
            if (child instanceof Button) {
                Button button = (Button) child;
                button.setBackgroundResource(R.drawable.btn_rounded_green_line);
                button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.light_green_500));
                button.setAllCaps(false);
                if (button.getText().toString().toLowerCase().equals("all")) {
                    button.setBackgroundResource(R.drawable.btn_rounded_green);
                    button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                }
            }
        }

        noConnectionView = findViewById(R.id.lyt_no_connection);
        noConnectionView.setVisibility(View.GONE);
        noConnectionView.setOnClickListener(v -> {
            // ignore repeated taps within one second
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                return;

            lastClickTime = SystemClock.elapsedRealtime();
            progressBar.setVisibility(View.VISIBLE);
            noConnectionView.setVisibility(View.GONE);
            loadProducts();
        });

        // loaded once the retry view that the fetcher shows on a failed load is looked up
        loadProducts();

    }


    public final void loadProducts() {

        // Names the server function getBarang and carries a fresh random UUID as id, so each load,
        // retries included, sends a different id.
        HashMap<String, Object> map = new HashMap<>();
        map.put("funcName","getBarang");
        map.put("id", UUID.randomUUID().toString());

        JSONObject jsonProduk = AppHelper.buildOlshopRequest(map);
        // Takes the serialized request, the session's API token, the spinner and the retry view;
        // results arrive through the callback below.
        ResultArrayFetcher fetcher = new ResultArrayFetcher(jsonProduk.toString(), session.getApiToken(),progressBar,null,noConnectionView,null);
        fetcher.fetchResults(new ResultArrayFetcher.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray jsonArray, String status) {

                // Tabs become visible for every response, before any status check; only the
                // null-array branch hides them again.
                buttonGroup.setVisibility(View.VISIBLE);

                // For status "112" only the session-expired handler runs; no list is built and
                // the cache is untouched.
                if (status.equals("112")) {
                    AppHelper.fetchApiToken(session,null,null);
                    progressBar.setVisibility(View.GONE);
                    return;
                }

                // For status "20" only the spinner is hidden; the grid and cache keep their
                // previous contents.
                if (status.equals("20")) {
                    progressBar.setVisibility(View.GONE);
                    return;
                }

                // Every other status hides the spinner before parsing, so a parse error leaves
                // only the retry view on screen.
                progressBar.setVisibility(View.GONE);

                if (jsonArray != null) {

                    List<ShopProduct> products = new ArrayList<>();

                    try {

                        // A missing or mistyped field in any element throws JSONException and
                        // aborts the whole loop, so no product from that response is kept.
                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            // Each product gets the same placeholder drawable img1; qty and
                            // isEmptyStok are read as ints, every other field as a string.
                            ShopProduct product =
                                    new ShopProduct(
                                            ContextCompat.getDrawable(getApplicationContext(), R.drawable.img1),
                                            jsonObject.getString("id_lokasi"),
                                            jsonObject.getString("id_barang"),
                                            jsonObject.getString("nama"),
                                            jsonObject.getString("id_subkategori"),
                                            jsonObject.getString("subkategori"),
                                            jsonObject.getString("id_kategori"),
                                            jsonObject.getString("kategori"),
                                            jsonObject.getString("satuan"),
                                            jsonObject.getInt("qty"),
                                            jsonObject.getString("harga_jual"),
                                            jsonObject.getString("tagline"),
                                            jsonObject.getString("deskripsi"),
                                            jsonObject.getString("no_pom"),
                                            jsonObject.getString("netto"),
                                            jsonObject.getString("netto_gram"),
                                            jsonObject.getString("img_1"),
                                            jsonObject.getString("img_2"),
                                            jsonObject.getString("img_3"),
                                            jsonObject.getString("img"),
                                            jsonObject.getString("rate_total"),
                                            jsonObject.getString("transaksi_total"),
                                            jsonObject.getInt("isEmptyStok"),
                                            jsonObject.getString("transaksi_total_view")
                                    );

                            products.add(product);

                        }

                        // Reached only when every element parsed, so a failed parse keeps the
                        // previous cache. The old list object is emptied in place before the new
                        // one is stored.
                        if (AppHelper.getProducts() != null)
                            AppHelper.getProducts().clear();

                        AppHelper.setProducts(products);

                        // An empty array still replaces the cache with an empty list, but it
                        // leaves the grid untouched and shows no retry view.
                        if (products.size() > 0) {

                            RecyclerView recyclerView = findViewById(R.id.recyclerView);
                            recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2));
                            // Two columns, with 8 dp of spacing converted to pixels for the
                            // device.
                            recyclerView.addItemDecoration(new GridSpacingDecoration(2, AppUtils.dpToPx(getApplicationContext(), 8), true));
                            recyclerView.setHasFixedSize(true);

                            // The "All" tab shows every product.
                            List<ShopProduct> allProducts = Stream.of(AppHelper.getProducts())
                                    .collect(Collectors.toList());

                            // The adapter gets a new list collected from the cache, so the clear()
                            // on the next successful load does not empty the grid's items.
                            ProductAdapter productAdapter = new ProductAdapter(getApplicationContext(), allProducts);

                            recyclerView.setAdapter(productAdapter);

                            productAdapter.setClickListener(new ProductAdapter.OnProductClickListener() {
                                @Override
                                public void onItemClick(View view, ShopProduct product, int position) {

                                    // ProdukDetail receives the product only through these extras.
                                    // Some keys differ from the JSON names, e.g. "no_bpom" and
                                    // "price". Request code 1314's result only reaches super.
                                    Intent i = new Intent(getApplicationContext(), ProdukDetail.class);
                                    i.putExtra("id_barang",product.idBarang);
                                    i.putExtra("nama",product.nama);
                                    i.putExtra("no_bpom",product.noBpom);
                                    i.putExtra("price",product.price);
                                    i.putExtra("description",product.description);
                                    i.putExtra("ml",product.ml);
                                    i.putExtra("netto_gram",product.nettoGram);
                                    i.putExtra("img_0",product.img0);
                                    i.putExtra("img_1",product.img1);
                                    i.putExtra("img_2",product.img2);
                                    i.putExtra("img_3",product.img3);
                                    i.putExtra("rate_total",product.rateTotal);
                                    i.putExtra("transaksi_total",product.transaksiTotal);

                                    startActivityForResult(i, 1314);
                                }
                            });

                        }

                    } catch (JSONException e) {
                        // The error is logged and, the spinner being hidden above, the retry view
                        // shows.
                        e.printStackTrace();
                        noConnectionView.setVisibility(View.VISIBLE);
                    }

                } else {
                    // A null array shows the retry view and hides the tabs, whereas the
                    // parse-error path leaves the tabs visible.
                    noConnectionView.setVisibility(View.VISIBLE);
                    buttonGroup.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Only forwards to super, so results for request codes 191, 1314 and 1111 are not handled in
     * this class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Tab click handler; v must be a Button. The label is passed through AppUtils.toTitleCase and
     * compared with each Button in lyt_button. Buttons that differ are outlined. A match is
     * filled, opens a ProductListFragment with the label under "kategori" and hides the grid. The
     * "All" tab takes this same path.
     */
    public void onButtonTabClick(View v) {

        String text = AppUtils.toTitleCase(((Button) v).getText().toString());

        ViewGroup group = (ViewGroup) findViewById(R.id.lyt_button);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button) {
                Button button = (Button) child;
                if (!button.getText().equals(text)) {
                    button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.light_green_500));
                    button.setBackgroundResource(R.drawable.btn_rounded_green_line);
                } else {
                    button.setBackgroundResource(R.drawable.btn_rounded_green);
                    button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));

                    Bundle bundle = new Bundle();
                    bundle.putString("kategori", text);
                    // Each tap builds a new fragment and stores it in categoryFragment; the
                    // replace below drops the one from the previous tap.
                    categoryFragment = new ProductListFragment();
                    categoryFragment.setArguments(bundle);

                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(
                            android.R.animator.fade_in, android.R.animator.fade_out
                    );

                    ft.replace(R.id.main_container_shop, categoryFragment);
                    ft.commit();
                    // The grid is hidden so the fragment shows in its place; no code in this class
                    // makes it visible again.
                    findViewById(R.id.recyclerView).setVisibility(View.GONE);

                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);

        session = new SessionPrefs(getApplicationContext());
        findViewById(R.id.main_content);

        initToolbar();

        initComponent();

    }

    /**
     * Empty title with an up arrow, which onOptionsItemSelected handles by finishing.
     */
    public final void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setStatusBarPrimary(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_shop_top, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item other than up opens the cart with request code 1111; both paths then return
        // super's result.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            Intent intent = new Intent(getApplicationContext(), ProdukCart.class);
            startActivityForResult(intent, 1111);
        }

        return super.onOptionsItemSelected(item);
    }

}
