/*
 * Presents a product search screen with four mutually exclusive panels: a panel of
 * popular-category buttons, a live-filtered suggestion list, a detail list, and a two-column
 * result grid. The launching intent's searchMode extra chooses the starting panel. Typing switches
 * to the live list, and submitting a query filters the shared product list held by AppHelper,
 * stores the matches back in AppHelper, then opens a new instance of this same activity in
 * "tumbnail" mode, which reads those matches. Category buttons open ProdukSearchKategori, and
 * tapped products open ProdukDetail. One shared click timestamp debounces every tap handler on the
 * screen.
 */
package id.co.obnedor.www.larissaapp._shopping;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.home.AppHelper;
import app.format.AppUtils;
import app.order.model.ShopProduct;
import app.ui.adapter.ProductAdapter;
import app.ui.adapter.ProductSearchAdapter;
import app.ui.grid.GridSpacingDecoration;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProdukSearch extends AppCompatActivity {

    /**
     * recyclerView shows live suggestions, recyclerViewDetail and recyclerViewTumbnail are the
     * other result panels; the code keeps at most one of them or popularPanel visible at a time.
     */
    public RecyclerView recyclerView, recyclerViewDetail, recyclerViewTumbnail;
    public ProductAdapter tumbnailAdapter;
    public ProductSearchAdapter productAdapter;
    public SearchView searchView;
    public Button acneButton, creamButton, shampooButton, milkCleanserButton, hijabButton, facialButton, faceButton, antiAcneButton;
    /**
     * btn is read from the launching intent and handed back unchanged in onBackPressed and in each
     * forwarded search; searchMode picks the starting panel in initComponent.
     */
    public String btn, searchMode;
    public View popularPanel;
    /**
     * Shared by every click handler, so the 1000 ms window spans all buttons and list items
     * together, not each one separately.
     */
    public long mLastClickTime = 0;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_shop_top_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar's up arrow goes through onBackPressed so the "btn" result is set before
            // the screen closes.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_mic:
                startVoiceSearch();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initToolbar and initComponent, since both look up views in
        // it.
        setContentView(R.layout.activity_shop_produk_search);
        // Expects the launching intent to carry an extras bundle; a caller that passes only "btn"
        // leaves searchMode null, which shows the popular panel.
        this.btn = getIntent().getExtras().getString("btn");
        this.searchMode = getIntent().getExtras().getString("searchMode");
        initToolbar();
        initComponent();
    }

    public final void initComponent() {
        // Any exception during setup ends up in the catch below, which closes the screen instead
        // of leaving it half built.
        try {
            popularPanel = findViewById(R.id.lyt_cari_produk_populer);
            // Visible from the start, so a searchMode value that matches none of the branches at
            // the end still leaves the popular panel showing.
            popularPanel.setVisibility(View.VISIBLE);

            // Each of the eight category buttons below follows the same pattern: debounce, check
            // the network, then open ProdukSearchKategori with a fixed search term.
            antiAcneButton = (Button) findViewById(R.id.btn_antijerawat);
            antiAcneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mis-clicking prevention, using threshold of 1000 ms
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    // With no network the category screen is not opened; only a short toast is
                    // shown.
                    if(AppHelper.isNetworkAvailable(getApplicationContext())) {
                        Intent intent = new Intent(getApplicationContext(), ProdukSearchKategori.class);
                        intent.putExtra("searchKategori", "Acne Lotion");
                        // Any non-null value makes ProdukSearchKategori match the term against
                        // product names instead of categories.
                        intent.putExtra("searchKategoriButton","ok");
                        // Request code 191 is not handled in onActivityResult, so whatever the
                        // category screen returns is ignored here.
                        startActivityForResult(intent, 191);
                    }else {
                        Toast.makeText(getApplicationContext(),"Error in connection.",Toast.LENGTH_SHORT).show();
                    }
                }
            });

            faceButton = (Button) findViewById(R.id.btn_face);
            faceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mis-clicking prevention, using threshold of 1000 ms
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    if(AppHelper.isNetworkAvailable(getApplicationContext())) {
                        Intent intent = new Intent(getApplicationContext(), ProdukSearchKategori.class);
                        intent.putExtra("searchKategori", "Face");
                        intent.putExtra("searchKategoriButton","ok");
                        startActivityForResult(intent, 191);
                    }else {
                        Toast.makeText(getApplicationContext(),"Error in connection.",Toast.LENGTH_SHORT).show();
                    }
                }
            });

            facialButton = (Button) findViewById(R.id.btn_facial);
            facialButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mis-clicking prevention, using threshold of 1000 ms
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    if(AppHelper.isNetworkAvailable(getApplicationContext())) {
                        Intent intent = new Intent(getApplicationContext(), ProdukSearchKategori.class);
                        intent.putExtra("searchKategori", "Facial");
                        intent.putExtra("searchKategoriButton","ok");
                        startActivityForResult(intent, 191);
                    }else {
                        Toast.makeText(getApplicationContext(),"Error in connection.",Toast.LENGTH_SHORT).show();
                    }
                }
            });

            hijabButton = (Button) findViewById(R.id.btn_hijab);
            hijabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mis-clicking prevention, using threshold of 1000 ms
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    if(AppHelper.isNetworkAvailable(getApplicationContext())) {
                        Intent intent = new Intent(getApplicationContext(), ProdukSearchKategori.class);
                        intent.putExtra("searchKategori", "Hijab");
                        intent.putExtra("searchKategoriButton","ok");
                        startActivityForResult(intent, 191);
                    }else {
                        Toast.makeText(getApplicationContext(),"Error in connection.",Toast.LENGTH_SHORT).show();
                    }
                }
            });

            milkCleanserButton = (Button) findViewById(R.id.btn_milkclean);
            milkCleanserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mis-clicking prevention, using threshold of 1000 ms
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    if(AppHelper.isNetworkAvailable(getApplicationContext())) {
                        Intent intent = new Intent(getApplicationContext(), ProdukSearchKategori.class);
                        intent.putExtra("searchKategori", "Milk Cleanser");
                        intent.putExtra("searchKategoriButton","ok");
                        startActivityForResult(intent, 191);
                    }else {
                        Toast.makeText(getApplicationContext(),"Error in connection.",Toast.LENGTH_SHORT).show();
                    }
                }
            });

            shampooButton = (Button) findViewById(R.id.btn_shampo);
            shampooButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mis-clicking prevention, using threshold of 1000 ms
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    if(AppHelper.isNetworkAvailable(getApplicationContext())) {
                        Intent intent = new Intent(getApplicationContext(), ProdukSearchKategori.class);
                        // The lowercase term still matches mixed-case names because
                        // ProdukSearchKategori lowercases both sides before comparing.
                        intent.putExtra("searchKategori", "shampo");
                        intent.putExtra("searchKategoriButton","ok");
                        startActivityForResult(intent, 191);
                    }else {
                        Toast.makeText(getApplicationContext(),"Error in connection.",Toast.LENGTH_SHORT).show();
                    }
                }
            });

            acneButton = (Button) findViewById(R.id.btn_acne);
            acneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mis-clicking prevention, using threshold of 1000 ms
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    if(AppHelper.isNetworkAvailable(getApplicationContext())) {
                        Intent intent = new Intent(getApplicationContext(), ProdukSearchKategori.class);
                        intent.putExtra("searchKategori", "Acne");
                        intent.putExtra("searchKategoriButton","ok");
                        startActivityForResult(intent, 191);
                    }else {
                        Toast.makeText(getApplicationContext(),"Error in connection.",Toast.LENGTH_SHORT).show();
                    }
                }
            });

            creamButton = (Button) findViewById(R.id.btn_cream);
            creamButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mis-clicking prevention, using threshold of 1000 ms
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    if(AppHelper.isNetworkAvailable(getApplicationContext())) {
                        Intent intent = new Intent(getApplicationContext(), ProdukSearchKategori.class);
                        intent.putExtra("searchKategori", "Cream");
                        intent.putExtra("searchKategoriButton","ok");
                        startActivityForResult(intent, 191);
                    }else {
                        Toast.makeText(getApplicationContext(),"Error in connection.",Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Falls back to an empty list so the suggestion adapter is never built on null when
            // AppHelper holds no products.
            List<ShopProduct> allProducts = new ArrayList<>();

            if (AppHelper.getProducts() != null) {
                allProducts = AppHelper.getProducts();
            }

            productAdapter = new ProductSearchAdapter(this, allProducts);
            productAdapter.setClickListener(new ProductSearchAdapter.OnSearchItemClickListener() {
                @Override
                public void onItemClick(View view, ShopProduct obj, int position) {
                    // mis-clicking prevention, using threshold of 1000 ms
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    // Hands the tapped product to the detail screen field by field as extras under
                    // fixed keys.
                    Intent intent = new Intent(getApplicationContext(), ProdukDetail.class);
                    intent.putExtra("id_barang", obj.idBarang);
                    intent.putExtra("nama", obj.nama);
                    intent.putExtra("no_bpom", obj.noBpom);
                    intent.putExtra("price", obj.price);
                    intent.putExtra("description", obj.description);
                    intent.putExtra("ml", obj.ml);
                    intent.putExtra("netto_gram", obj.nettoGram);
                    intent.putExtra("img_0", obj.img0);
                    intent.putExtra("img_1", obj.img1);
                    intent.putExtra("img_2", obj.img2);
                    intent.putExtra("img_3", obj.img3);
                    intent.putExtra("rate_total", obj.rateTotal);
                    intent.putExtra("transaksi_total", obj.transaksiTotal);
                    // Request code 1314 is not handled in onActivityResult either.
                    startActivityForResult(intent, 1314);
                }
            });

            recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            // Hidden until the user types; onQueryTextChange shows it.
            recyclerView.setVisibility(View.GONE);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(productAdapter);

            searchView = (SearchView) findViewById(R.id.et_search);
            searchView.setFocusable(true);
            // Expands the search field immediately, while clearFocus keeps it from holding focus
            // when the screen opens.
            searchView.setIconified(false);
            searchView.clearFocus();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String text) {
                    // Filtering and forwarding happen only when the network check passes;
                    // otherwise the query is dropped with a toast.
                    if(AppHelper.isNetworkAvailable(getApplicationContext())) {
                        // Case-insensitive substring match on the product name: query "CREAM"
                        // keeps a product named "Night Cream" because both are lowercased before
                        // contains.
                        List<ShopProduct> filtered = Stream.of(AppHelper.getProducts())
                                .filter(product3 -> product3.nama.toLowerCase()
                                        .contains(text.toLowerCase()))
                                .collect(Collectors.toList());

                        // Must run before the new activity starts, since that instance reads the
                        // list back through AppHelper.getFilteredProducts in its "tumbnail"
                        // branch.
                        AppHelper.setFilteredProducts(filtered);

                        // Opens another copy of this activity on top of the current one, with the
                        // result grid as its starting panel, and forwards btn unchanged.
                        Intent intent = new Intent(getApplicationContext(), ProdukSearch.class);
                        intent.putExtra("searchMode","tumbnail");
                        intent.putExtra("btn",btn);
                        startActivityForResult(intent, 191);
                    }else {
                        Toast.makeText(getApplicationContext(),"Error in connection.",Toast.LENGTH_SHORT).show();
                    }
                    // Returning true marks the submit as handled by this listener.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String text) {
                    // Any non-empty text shows the live list, and clearing the field restores the
                    // popular panel.
                    if (text.length() > 0){
                        recyclerView.setVisibility(View.VISIBLE);
                        popularPanel.setVisibility(View.GONE);
                        recyclerViewDetail.setVisibility(View.GONE);
                        recyclerViewTumbnail.setVisibility(View.GONE);
                    }else{
                        recyclerView.setVisibility(View.GONE);
                        recyclerViewDetail.setVisibility(View.GONE);
                        recyclerViewTumbnail.setVisibility(View.GONE);
                        popularPanel.setVisibility(View.VISIBLE);
                    }
                    // Runs on every keystroke, including the empty string, so the adapter's filter
                    // sees the cleared state too.
                    productAdapter.getFilter().filter(text);
                    return true;
                }

            });


            // Assigned after the query listener above is registered; the listener touches these
            // views only when text changes, so they must be set before any query is typed or set.
            recyclerViewDetail = (RecyclerView) findViewById(R.id.recyclerViewDetail);
            recyclerViewDetail.setVisibility(View.GONE);
            recyclerViewDetail.setLayoutManager(new LinearLayoutManager(this));
            recyclerViewDetail.setHasFixedSize(true);

            recyclerViewTumbnail =(RecyclerView) findViewById(R.id.recyclerViewTumbnail);
            recyclerViewTumbnail.setVisibility(View.GONE);
            recyclerViewTumbnail.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2));
            // Two-column grid whose item gaps are 8 dp converted to pixels for the current screen
            // density.
            recyclerViewTumbnail.addItemDecoration(new GridSpacingDecoration(2, AppUtils.dpToPx(getApplicationContext(), 8), true));
            recyclerViewTumbnail.setHasFixedSize(true);

            // Picks the starting panel from searchMode: null shows the popular buttons,
            // "adapterClick" shows only the detail list, and "tumbnail" builds and shows the
            // result grid.
            if (searchMode == null) {
                recyclerView.setVisibility(View.GONE);
                recyclerViewDetail.setVisibility(View.GONE);
                recyclerViewTumbnail.setVisibility(View.GONE);
                popularPanel.setVisibility(View.VISIBLE);
            }else if (searchMode.equals("adapterClick")) {
                recyclerView.setVisibility(View.GONE);
                recyclerViewDetail.setVisibility(View.VISIBLE);
                recyclerViewTumbnail.setVisibility(View.GONE);
                popularPanel.setVisibility(View.GONE);
            }else if (searchMode.equals("tumbnail")) {
                // Built from the list stored by the submitting instance through
                // AppHelper.setFilteredProducts.
                tumbnailAdapter = new ProductAdapter(getApplicationContext(), AppHelper.getFilteredProducts());
                tumbnailAdapter.setClickListener(new ProductAdapter.OnProductClickListener() {
                    @Override
                    public void onItemClick(View view, ShopProduct obj, int position) {
                        // mis-clicking prevention, using threshold of 1000 ms
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        Intent intent = new Intent(getApplicationContext(), ProdukDetail.class);
                        intent.putExtra("id_barang", obj.idBarang);
                        intent.putExtra("nama", obj.nama);
                        intent.putExtra("no_bpom", obj.noBpom);
                        intent.putExtra("price", obj.price);
                        intent.putExtra("description", obj.description);
                        intent.putExtra("ml", obj.ml);
                        intent.putExtra("netto_gram", obj.nettoGram);
                        intent.putExtra("img_0", obj.img0);
                        intent.putExtra("img_1", obj.img1);
                        intent.putExtra("img_2", obj.img2);
                        intent.putExtra("img_3", obj.img3);
                        intent.putExtra("rate_total", obj.rateTotal);
                        intent.putExtra("transaksi_total", obj.transaksiTotal);
                        startActivityForResult(intent, 1314);
                    }
                });
                recyclerViewTumbnail.setAdapter(tumbnailAdapter);
                recyclerView.setVisibility(View.GONE);
                recyclerViewTumbnail.setVisibility(View.VISIBLE);
                recyclerViewDetail.setVisibility(View.GONE);
                popularPanel.setVisibility(View.GONE);
            }
        } catch (Exception e){
            // Any failure in setup closes the screen instead of showing a partly wired layout.
            finish();
        }
    }
    /**
     * Clears the title and turns on the up arrow, which onOptionsItemSelected routes to
     * onBackPressed; setSupportActionBar must come first so getSupportActionBar refers to this
     * toolbar.
     */
    public final void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setStatusBarPrimary(this);
    }

    public final void startVoiceSearch() {
        // Asks for free-form speech in the device's default language; the reply comes back under
        // request code 127.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Try saying something");
        try {
            // If no activity can take the speech intent, the exception is swallowed and the mic
            // tap simply does nothing.
            startActivityForResult(intent, 127);
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 127:
                // Ignores cancelled or empty recognizer replies.
                if (resultCode == RESULT_OK && data != null){
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Takes the first candidate phrase, and submit=true fires onQueryTextSubmit,
                    // so a spoken query goes straight to the result grid like a typed one.
                    searchView.setQuery(result.get(0), true);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("btn", btn);
        // Returns result code 191 with the btn value; this must precede super.onBackPressed, which
        // finishes the activity.
        setResult(191, intent);
        super.onBackPressed();
    }

}
