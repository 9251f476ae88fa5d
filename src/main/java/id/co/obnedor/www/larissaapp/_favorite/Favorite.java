/*
 * Lists the signed-in Firebase user's favorite products in a two-column grid and opens a product's
 * detail page when one is tapped. onCreate finds the views, wires the refresh and no-connection
 * taps, sets up the hidden grid and calls loadFavorites; both taps call loadFavorites again.
 * loadFavorites sends a request only when Firebase has a current user, passing its uid as "id_"
 * with funcName "getFavorite". The callback picks between the not-found page, the product grid and
 * a token refresh, based on the result code and whether a record array came back. progressBar,
 * notFoundView and noConnectionView are shared fields toggled by both onCreate and the callback.
 */
package id.co.obnedor.www.larissaapp._favorite;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.format.AppUtils;
import app.larissa.network.ResultArrayFetcher;
import app.order.model.ShopProduct;
import app.ui.adapter.ProductAdapter;
import app.ui.grid.GridSpacingDecoration;

import id.co.obnedor.www.larissaapp.R;
import id.co.obnedor.www.larissaapp._shopping.ProdukDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Favorite extends AppCompatActivity {

    public SessionPrefs session;
    public ProductAdapter adapter;
    public RecyclerView recyclerView;
    /**
     * Elapsed-realtime of the last refresh or retry tap; the retry view ignores taps within 1000
     * ms of it.
     */
    public long lastClickTime = 0;

    public ProgressBar progressBar;
    public View notFoundView;
    public View noConnectionView;

    public final void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Favorit Saya");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setStatusBarColor(this, R.color.grey_5);
        AppUtils.setLightStatusBar(this);
    }

    /**
     * With no signed-in user the method does nothing, so the progress bar and the views keep
     * whatever state they already had.
     */
    public final void loadFavorites() {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = firebaseAuth.getCurrentUser();

        if (currentUser != null) {

            notFoundView.setVisibility(View.GONE);

            HashMap<String, Object> params = new HashMap<>();
            params.put("funcName", "getFavorite");
            // The Firebase uid, not the session's customer id, identifies the user in this
            // request.
            params.put("id_", currentUser.getUid());

            JSONObject request = AppHelper.buildOlshopRequest(params);

            ResultArrayFetcher fetcher = new ResultArrayFetcher(request.toString(), session.getApiToken(), progressBar,
                    null, noConnectionView, null);

            fetcher.fetchResults(new ResultArrayFetcher.ArrayCallback() {
                @Override
                public void onSuccess(JSONArray records, String resultCode) {
                    List<ShopProduct> items = new ArrayList<>();

                    // A non-null array is checked against result codes first, and only a code
                    // other than "112", "20" and "-1" builds the grid.
                    if (records != null) {
                        if (resultCode.equals("112")) {
                            progressBar.setVisibility(View.GONE);
                            notFoundView.setVisibility(View.VISIBLE);

                            // Code "112" shows the not-found page and refreshes the token;
                            // favorites are not requested again here.
                            AppHelper.fetchApiToken(session, progressBar, null);
                            return;
                        } else if (resultCode.equals("20")) {
                            progressBar.setVisibility(View.GONE);
                            notFoundView.setVisibility(View.VISIBLE);
                            return;
                        } else if (resultCode.equals("-1")) {
                            progressBar.setVisibility(View.GONE);
                        } else {
                            progressBar.setVisibility(View.GONE);
                            notFoundView.setVisibility(View.GONE);
                            try {
                                // getString and getInt throw on a missing key, and getInt also
                                // throws on a non-numeric qty or isEmptyStok. The catch ends the
                                // loop, and the products parsed before that record are still
                                // shown.
                                for (int i = 0; i < records.length(); i++) {
                                    JSONObject product = records.getJSONObject(i);

                                    // Each product gets the img1 drawable as its first argument;
                                    // the remaining values are taken field by field from the
                                    // record.
                                    ShopProduct favorite = new ShopProduct(
                                            ContextCompat.getDrawable(getApplicationContext(), R.drawable.img1),
                                            product.getString("id_lokasi"),
                                            product.getString("id_barang"),
                                            product.getString("nama"),
                                            product.getString("id_subkategori"),
                                            product.getString("subkategori"),
                                            product.getString("id_kategori"),
                                            product.getString("kategori"),
                                            product.getString("satuan"),
                                            product.getInt("qty"),
                                            product.getString("harga_jual"),
                                            product.getString("tagline"),
                                            product.getString("deskripsi"),
                                            product.getString("no_pom"),
                                            product.getString("netto"),
                                            product.getString("netto_gram"),
                                            product.getString("img_1"),
                                            product.getString("img_2"),
                                            product.getString("img_3"),
                                            product.getString("img"),
                                            product.getString("rate_total"),
                                            product.getString("transaksi_total"),
                                            product.getInt("isEmptyStok"),
                                            product.getString("transaksi_total_view")
                                    );
                                    items.add(favorite);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // A new adapter replaces the previous one on every successful load, so
                            // a refresh rebuilds the grid rather than appending to it.
                            adapter = new ProductAdapter(getApplicationContext(), items);
                            recyclerView.setAdapter(adapter);

                            //Event
                            adapter.setClickListener(new ProductAdapter.OnProductClickListener() {
                                @Override
                                public void onItemClick(View view, ShopProduct obj, int pos) {
                                    // Extras use their own key names; for example obj.label goes
                                    // out as "img_0" and obj.noBpom as "no_bpom".
                                    Intent intent = new Intent(getApplicationContext(), ProdukDetail.class);
                                    intent.putExtra("id_barang", obj.id);
                                    intent.putExtra("nama", obj.name);
                                    intent.putExtra("no_bpom", obj.noBpom);
                                    intent.putExtra("price", obj.price);
                                    intent.putExtra("description", obj.additional);
                                    intent.putExtra("ml", obj.ml);
                                    intent.putExtra("img_0", obj.label);
                                    intent.putExtra("img_1", obj.label1);
                                    intent.putExtra("img_2", obj.label2);
                                    intent.putExtra("img_3", obj.label3);
                                    intent.putExtra("rate_total", obj.rate);
                                    intent.putExtra("transaksi_total", obj.transaksiTotal);
                                    startActivityForResult(intent, 1314);
                                }
                            });

                            // The grid is hidden in onCreate and first becomes visible here.
                            recyclerView.setVisibility(View.VISIBLE);
                            return;
                        }
                    } else {
                        // With no array, codes "102" and "20" show the not-found page, looked up
                        // again by the same id as notFoundView.
                        progressBar.setVisibility(View.GONE);

                        if (items.size() == 0 && resultCode.equals("102")) {
                            findViewById(R.id.not_found_page).setVisibility(View.VISIBLE);
                        }

                        if (items.size() == 0 && resultCode.equals("20")) {
                            progressBar.setVisibility(View.GONE);
                            findViewById(R.id.not_found_page).setVisibility(View.VISIBLE);
                        }

                        // When the network is up, the method returns and the not-found page stays
                        // as set above. When it is down, control reaches the line below and the
                        // page is hidden again, so code "102" while offline ends with the page
                        // hidden.
                        if (AppHelper.isNetworkAvailable(getApplicationContext()))
                            return;
                    }


                    notFoundView.setVisibility(View.GONE);
                }
            });
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);

        initToolbar();

        View parentView = findViewById(R.id.parent_view);
        session = new SessionPrefs(getApplicationContext());

        noConnectionView = findViewById(R.id.lyt_no_connection);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // Hidden at start; the callback decides when to show it.
        notFoundView = findViewById(R.id.not_found_page);
        notFoundView.setVisibility(View.GONE);
        findViewById(R.id.view_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh taps are not guarded themselves, but they set lastClickTime, so a retry
                // tap on noConnectionView within the following second is ignored.
                lastClickTime = SystemClock.elapsedRealtime();
                progressBar.setVisibility(View.VISIBLE);

                notFoundView.setVisibility(View.GONE);
                noConnectionView.setVisibility(View.GONE);

                loadFavorites();
            }
        });

        // Shows the not-found page when the session is logged out or its customer id is not 13
        // characters long, but only while the network is available. loadFavorites below still runs
        // and may change these views.
        if ((!session.isLoggedIn() || session.getCustomerId().length() != 13) &&
                AppHelper.isNetworkAvailable(getApplicationContext())) {

            progressBar.setVisibility(View.GONE);

            notFoundView.setVisibility(View.VISIBLE);
        }

        // Hidden at start; this view is also passed to the fetcher in loadFavorites.
        noConnectionView.setVisibility(View.GONE);
        noConnectionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ignore repeated taps within one second
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                progressBar.setVisibility(View.VISIBLE);

                noConnectionView.setVisibility(View.GONE);

                loadFavorites();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Two columns, matching the span count given to GridSpacingDecoration, with 8 dp converted
        // to pixels for the spacing.
        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2));
        recyclerView.addItemDecoration(new GridSpacingDecoration(2, AppUtils.dpToPx(getApplicationContext(), 8), true));
        recyclerView.setHasFixedSize(true);
        recyclerView.setVisibility(View.GONE);

        // Called only after session and the views are assigned, because the callback touches
        // progressBar, notFoundView and recyclerView.
        loadFavorites();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) finish();
        // Up finishes the activity, and the item is still passed to super.
        return super.onOptionsItemSelected(item);
    }
}
