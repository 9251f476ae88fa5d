/*
 * Shows a two-column grid of products filtered by a single term received from the launching
 * intent. The term is matched against product names when the "searchKategoriButton" extra is
 * present, as every category button in ProdukSearch sends it, and against product categories
 * otherwise. Tapping a product opens ProdukDetail, and tapping the search bar opens ProdukSearch
 * on its popular panel. A shared click timestamp debounces both tap handlers.
 */
package id.co.obnedor.www.larissaapp._shopping;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.format.AppUtils;
import app.home.AppHelper;
import app.order.model.ShopProduct;
import app.ui.adapter.ProductAdapter;
import app.ui.grid.GridSpacingDecoration;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import id.co.obnedor.www.larissaapp.R;

import java.util.List;
import java.util.Locale;

public class ProdukSearchKategori extends AppCompatActivity {

    public RecyclerView recyclerView;
    public ProductAdapter tumbnailAdapter;
    /**
     * Only btn is initialised to "ALL"; category stays null until onCreate reads it from the
     * intent.
     */
    public String category, btn = "ALL";
    public CardView searchBar;
    /**
     * One timestamp for both the search bar and the product grid, so a tap on either blocks the
     * other for 1000 ms.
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
        setContentView(R.layout.activity_shop_produk_search_kategori);
        // The term filtered on by matchesName or matchesCategory; expects the launching intent to
        // carry an extras bundle.
        this.category = getIntent().getExtras().getString("searchKategori");
        initToolbar();
        initComponent();
    }

    public final void initComponent() {
        try {
            searchBar = (CardView) findViewById(R.id.search_bar);
            searchBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mis-clicking prevention, using threshold of 1000 ms
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    // Sends no searchMode, so the new ProdukSearch opens on its popular-category
                    // panel.
                    Intent intent = new Intent(getApplicationContext(), ProdukSearch.class);
                    intent.putExtra("btn", "ALL");
                    startActivityForResult(intent, 191);
                }
            });

            List<ShopProduct> filtered;

            // Chooses the match rule once, at setup; the grid is not refiltered afterwards.
            if (getIntent().getExtras().getString("searchKategoriButton") != null) {
                filtered = Stream.of(AppHelper.getProducts())
                        .filter(this::matchesName)
                        .collect(Collectors.toList());
            } else { // Handle the case when the extra is null
                filtered = Stream.of(AppHelper.getProducts())
                        .filter(this::matchesCategory)
                        .collect(Collectors.toList());
            }

            // The adapter receives the list filtered from AppHelper.getProducts at the moment the
            // screen was built.
            tumbnailAdapter = new ProductAdapter(this, filtered);
            tumbnailAdapter.setClickListener(new ProductAdapter.OnProductClickListener() {
                @Override
                public void onItemClick(View view,ShopProduct obj, int position) {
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
                    intent.putExtra("img_0",  obj.img0);
                    intent.putExtra("img_1", obj.img1);
                    intent.putExtra("img_2", obj.img2);
                    intent.putExtra("img_3", obj.img3);
                    intent.putExtra("rate_total", obj.rateTotal);
                    intent.putExtra("transaksi_total", obj.transaksiTotal);
                    startActivityForResult(intent, 1314);
                }
            });

            recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2));
            // Same two-column, 8 dp grid as the result grid in ProdukSearch.
            recyclerView.addItemDecoration(new GridSpacingDecoration(2, AppUtils.dpToPx(getApplicationContext(), 8), true));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(tumbnailAdapter);

        } catch (Exception e){
        }
    }

    /**
     * Case-insensitive substring test: category "Acne" keeps both "Acne Lotion" and "Anti Acne
     * Gel".
     */
    private boolean matchesName(ShopProduct product) {
        return product.nama.toLowerCase().contains(category.toLowerCase());
    }

    private boolean matchesCategory(ShopProduct product) {
        // Same test applied to the product's kategori field instead of its name.
        return product.kategori.toLowerCase().contains(category.toLowerCase());
    }

    public final void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setStatusBarPrimary(this);
    }

    public final void startVoiceSearch() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Try saying something");
        try {
            startActivityForResult(intent, 127);
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every returned result goes only to the superclass; no request code gets its own handling
        // in this screen.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("btn", btn);
        // Always returns "ALL" with result code 191, set before super.onBackPressed finishes the
        // activity.
        setResult(191, intent);
        super.onBackPressed();
    }

}
