/*
 * Shows a product's ratings and comments as a paged list. onCreate reads the product id from the
 * intent, wires the views and calls loadReviews for the first page. loadReviews sends the offset
 * and limit, maps the reply's status code to progress and not-found visibility, builds Checkout
 * rows and installs a fresh adapter. That adapter's load-more listener advances offset and calls
 * appendReviews, which fetches the next page into the same adapter. Both retry handlers reset
 * offset to 0 and reload from the start.
 */
package id.co.obnedor.www.larissaapp._shopping;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.ui.adapter.RatingAdapter;
import app.order.model.Checkout;
import app.larissa.network.ResultArrayFetcher;
import app.format.AppUtils;

import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProdukReviewRateComment extends AppCompatActivity {

    /**
     * Shown when there are no reviews or for certain status codes; the retry handlers hide it
     * before reloading.
     */
    public View notFoundView;

    public SessionPrefs session;

    /* Layout */
    public View noConnectionView;
    public ProgressBar progressBar;
    public RecyclerView recyclerView;
    public RatingAdapter adapter;

    public String productId;
    /**
     * Both retry handlers set this, but only the no-connection handler reads it, for its 1000 ms
     * guard.
     */
    public long lastClickTime = 0L;
    /**
     * Page size, replaced by AppHelper.getLimitB() on create and on every retry; sent as "end" and
     * handed to the adapter.
     */
    public int limit = 10;
    /**
     * First row to fetch, sent as "start"; it is 0 on create and after a retry and grows by limit
     * on each load-more.
     */
    public int offset = 0;

    /** Toolbar **/
    public final void initToolbar() {
        // Home-as-up makes the up arrow send android.R.id.home, which onOptionsItemSelected
        // handles.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Rating dan komentar");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setStatusBarPrimary(this);
    }

    public final void loadReviews() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("funcName", "selectReviewRateCommentTransaksi");
        params.put("id_barang",productId);
        params.put("start",String.valueOf(offset));
        params.put("end",String.valueOf(limit));
        JSONObject parameter = AppHelper.buildOlshopRequest(params);
        // noConnectionView and progressBar are passed in here, so onCreate assigns both before its
        // first call to this method.
        ResultArrayFetcher fetcher = new ResultArrayFetcher(parameter.toString(),
                session.getApiToken(), progressBar, null, noConnectionView, null);

        fetcher.fetchResults(new ResultArrayFetcher.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray resultsArr, String resMsg) {
                List<Checkout> items = new ArrayList<>();

                if (resultsArr != null) {
                    // A non-null array is checked for status codes first: "112" shows not-found
                    // and asks AppHelper for a new API token without retrying the load, "20" shows
                    // not-found, "-1" hides both views. Any other code falls through to parsing.
                    if (resMsg.equals("112")) {
                        progressBar.setVisibility(View.GONE);
                        notFoundView.setVisibility(View.VISIBLE);
                        AppHelper.fetchApiToken(session, progressBar, null);
                        return;

                    } else if (resMsg.equals("20")) {
                        progressBar.setVisibility(View.GONE);
                        notFoundView.setVisibility(View.VISIBLE);
                        return;

                    } else if (resMsg.equals("-1")) {
                        progressBar.setVisibility(View.GONE);
                        notFoundView.setVisibility(View.GONE);
                        return;
                    }

                    progressBar.setVisibility(View.GONE);
                    notFoundView.setVisibility(View.GONE);

                    /** Data found **/
                    try {
                        // Every field is read with getString, so a missing key throws
                        // JSONException and ends the loop; rows parsed before it stay in items.
                        for (int i = 0; i < resultsArr.length(); i++) {
                            JSONObject rslt;
                            rslt = resultsArr.getJSONObject(i);
                            Checkout review = new Checkout(rslt.getString("profile_name"),
                                    rslt.getString("avatar"),
                                    rslt.getString("waktu_transaksi"),
                                    rslt.getString("id_barang"),
                                    rslt.getString("nama_barang"),
                                    rslt.getString("rate"),
                                    rslt.getString("rate_date"),
                                    rslt.getString("comment"));
                            items.add(review);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A new adapter is built on every full load, replacing the old one, so a retry
                    // starts the list again from offset 0.
                    if (items.size() > 0) {
                        // Init adapter
                        adapter = new RatingAdapter(getApplicationContext(), limit, items);
                        adapter.setLoadMoreListener(new RatingAdapter.RatingOnLoadMoreListener() {
                            @Override
                            public void onLoadMore(int page) {
                                // Menambah nilai $index untuk menunjukan halaman berikutnya
                                offset = offset + limit;
                                appendReviews();
                            }
                        });

                        recyclerView.setAdapter(adapter);
                        recyclerView.setVisibility(View.VISIBLE);
                        return;

                    } else {
                        // An empty array shows not-found; the progress bar was already hidden
                        // above.
                        notFoundView.setVisibility(View.VISIBLE);
                        return;
                    }

                } else {

                    progressBar.setVisibility(View.GONE);

                    // Nothing is parsed on this path, so items is always empty and only the status
                    // code decides whether not-found shows.
                    if (items.size() == 0 && resMsg.equals("102")) {
                        notFoundView.setVisibility(View.VISIBLE);
                    }

                    if (items.size() == 0 && resMsg.equals("20")) {
                        progressBar.setVisibility(View.GONE);
                        notFoundView.setVisibility(View.VISIBLE);
                    }

                    // When online the method ends here and keeps whatever the codes above set.
                    if (AppHelper.isNetworkAvailable(getApplicationContext())) return;
                }
                // This is reached only when resultsArr is null and the device is offline. It hides
                // the not-found view even if "102" or "20" just showed it.
                notFoundView.setVisibility(View.GONE);
            }
        });
    }

    public final void appendReviews() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("funcName", "selectReviewRateCommentTransaksi");
        params.put("id_barang",productId);
        params.put("start",String.valueOf(offset));
        params.put("end",String.valueOf(limit));
        JSONObject parameter = AppHelper.buildOlshopRequest(params);
        ResultArrayFetcher fetcher = new ResultArrayFetcher(parameter.toString(),
                session.getApiToken(), progressBar, null, noConnectionView, null);
        fetcher.fetchResults(new ResultArrayFetcher.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray resultsArr, String resMsg) {
                // Codes are checked before the null test. On "112" the token is refreshed without
                // a progress view and this page is not fetched again; offset keeps its advanced
                // value.
                if (resMsg.equals("112")) {
                    progressBar.setVisibility(View.GONE);
                    AppHelper.fetchApiToken(session, null, null);
                    return;

                } else if (resMsg.equals("20")) {
                    progressBar.setVisibility(View.GONE);
                    return;
                }

                // A null result with any other code adds nothing to the list.
                if (resultsArr == null) {
                    progressBar.setVisibility(View.GONE);
                    return;
                }
                final List<Checkout> items = new ArrayList<>();

                try {
                    for (int i = 0; i < resultsArr.length(); i++) {

                        JSONObject rslt;
                        rslt = resultsArr.getJSONObject(i);
                        Checkout review = new Checkout(rslt.getString("profile_name"),
                                rslt.getString("avatar"),
                                rslt.getString("waktu_transaksi"),
                                rslt.getString("id_barang"),
                                rslt.getString("nama_barang"),
                                rslt.getString("rate"),
                                rslt.getString("rate_date"),
                                rslt.getString("comment"));
                        items.add(review);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A loading row is added at once and the parsed rows 2000 ms later on the main
                // looper; items is final so the Runnable can capture it, and an empty page is
                // still passed to appendItems.
                adapter.addLoadingItem();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override public void run() {
                        adapter.appendItems(items);
                    }
                }, 2000);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_produk_detail_rating);

        session = new SessionPrefs(getApplicationContext());

        try {

            // Sent unchanged as "id_barang" in every request; it is null if the intent has no such
            // extra.
            productId = getIntent().getStringExtra("id_barang");

            initToolbar();

            limit = AppHelper.getLimitB();
            offset = 0;

            progressBar = (ProgressBar) findViewById(R.id.progress_bar);
            // This handler does not check the click interval but stamps lastClickTime. For
            // example, a refresh at 5000 ms means a no-connection click at 5600 ms is ignored.
            findViewById(R.id.view_refresh).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    lastClickTime = SystemClock.elapsedRealtime();
                    progressBar.setVisibility(View.VISIBLE);
                    notFoundView.setVisibility(View.GONE);
                    noConnectionView.setVisibility(View.GONE);
                    limit = AppHelper.getLimitB();
                    offset = 0;
                    loadReviews();
                }
            });
            notFoundView = findViewById(R.id.not_found_page);
            notFoundView.setVisibility(View.GONE);

            // When offline and either not logged in or the customer id is not 13 characters long,
            // not-found is shown early; loadReviews is still called below.
            if ((!session.isLoggedIn() ||
                    session.getCustomerId().length() != 13) &&
                    !AppHelper.isNetworkAvailable(getApplicationContext())) {
                progressBar.setVisibility(View.GONE);
                notFoundView.setVisibility(View.VISIBLE);
            }

            noConnectionView = findViewById(R.id.lyt_no_connection);
            noConnectionView.setVisibility(View.GONE);
            noConnectionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignores clicks under 1000 ms after the last stamped click: a click at 5000
                    // ms then one at 5600 ms runs only the first.
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return;
                    lastClickTime = SystemClock.elapsedRealtime();
                    progressBar.setVisibility(View.VISIBLE);
                    noConnectionView.setVisibility(View.GONE);
                    limit = AppHelper.getLimitB();
                    offset = 0;
                    loadReviews();
                }
            });

            recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            // One span with vertical orientation gives a single-column list.
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1,
                    StaggeredGridLayoutManager.VERTICAL));
            recyclerView.setHasFixedSize(true);
            // Stays hidden until loadReviews receives a page with at least one row.
            recyclerView.setVisibility(View.GONE);
            loadReviews();

        } catch (Exception ignored) {}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the activity, and the item still goes to the superclass.
        if (item.getItemId()  == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
