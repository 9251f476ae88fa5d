/*
 * Requests courier options with getCourierShippingAddress through ResultArrayFetcher, builds a
 * Courier for each returned object and lists them through CourierAdapter, whose row taps reach the
 * activity via OnCourierClickListener. Only status "2" with a non-null array builds the list;
 * every other response hides the spinner and at most the not-found page. The views, the shared
 * lastClickTime debounce, and the refresh and no-connection handlers work as on the address
 * screen. A row tap while online finishes the screen with the chosen courier.
 */
package id.co.obnedor.www.larissaapp._shopping;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.format.AppUtils;
import app.order.model.Courier;
import app.larissa.network.ResultArrayFetcher;

import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * There is no options menu here, so onOptionsItemSelected only handles Up.
 */
public class ProdukCheckoutCourier extends AppCompatActivity {

    public RecyclerView recyclerView;
    public SessionPrefs session;
    public ProgressBar progressBar;
    public View notFoundView;
    public View noConnectionView;
    /**
     * One-second debounce stamp shared by refresh, retry and row taps. Zero lets the first tap
     * through.
     */
    public long lastClickTime = 0;

    /**
     * Rebuilt on each status "2" response.
     */
    public CourierAdapter adapter;

    /**
     * Setup Toolbar(ActionBar)
     */
    public final void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Jasa Pengiriman");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setStatusBarColor(this, R.color.grey_5);
        AppUtils.setLightStatusBar(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pilih_courier);
        // Must follow setContentView so the toolbar lookup finds it in this layout.
        initToolbar();
        session = new SessionPrefs(getApplicationContext());

        noConnectionView = findViewById(R.id.lyt_no_connection);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        notFoundView = findViewById(R.id.not_found_page);
        notFoundView.setVisibility(View.GONE);

        ((View) findViewById(R.id.view_refresh)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stamps the time without checking it. Refresh therefore always runs, but it
                // blocks retry and row taps for a second.
                lastClickTime = SystemClock.elapsedRealtime();

                progressBar.setVisibility(View.VISIBLE);
                notFoundView.setVisibility(View.GONE);
                noConnectionView.setVisibility(View.GONE);
                loadCouriers();
            }
        });

        // Same session rule as the address screen. loadCouriers below hides the not-found page
        // again unless signed out, because it does not depend on a customer id.
        if (!session.isLoggedIn() || session.getCustomerId().length() != 13) {
            if (AppHelper.isNetworkAvailable(getApplicationContext())) {
                progressBar.setVisibility(View.GONE);
                notFoundView.setVisibility(View.VISIBLE);
            }
        }

        // Starts hidden and is handed to ResultArrayFetcher in loadCouriers.
        noConnectionView.setVisibility(View.GONE);
        noConnectionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ignore taps that follow the previous one within a second
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                progressBar.setVisibility(View.VISIBLE);
                noConnectionView.setVisibility(View.GONE);
                loadCouriers();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(AppHelper.getAppContext()));
        recyclerView.setHasFixedSize(true);
        // Hidden until a status "2" response fills the adapter.
        recyclerView.setVisibility(View.GONE);

        // Loads when signed in, or whenever offline. A signed-out user with the network up sends
        // no request, so the not-found page set above stays.
        if (session.isLoggedIn() || !AppHelper.isNetworkAvailable(getApplicationContext())) {
            loadCouriers();
        }
    }

    public final void loadCouriers() {
        // Unlike loadAddresses, there is no Firebase user check and no user id in the request. It
        // runs on every call and first clears the not-found page.
        notFoundView.setVisibility(View.GONE);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("funcName", "getCourierShippingAddress");
        // The body has only fixed parameters. The session contributes just the API token, which
        // goes to the fetcher.
        params.put("id", "YOUR_COURIER_SERVICE_ID");
        JSONObject dataToSend = AppHelper.buildOlshopRequest(params);

        ResultArrayFetcher volleyService = new ResultArrayFetcher(
                dataToSend.toString(), session.getApiToken(), progressBar, null, noConnectionView, null
        );

        volleyService.fetchResults(new ResultArrayFetcher.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray resultArray, String status) {
                List<Courier> couriers = new ArrayList<Courier>();
                Courier courier = null;

                // Non-null array with status "2" builds the list. Any other status hides the
                // spinner and falls through to hide the not-found page.
                if (resultArray != null) {
                    if (status.equals("2")) {
                        ProdukCheckoutCourier.this.progressBar.setVisibility(View.GONE);
                        ProdukCheckoutCourier.this.notFoundView.setVisibility(View.GONE);

                        // A JSONException on any item ends the loop, keeping the couriers parsed
                        // before it.
                        try {
                            for (int i = 0; i < resultArray.length(); i++) {
                                JSONObject obj = resultArray.getJSONObject(i);
                                // Only a "default_" of exactly "1" marks a default, so "2" gives
                                // false; the address screen instead counts anything but "0".
                                // getString throws for a missing key, which ends parsing as above.
                                courier = new Courier(
                                        obj.getString("courier"),
                                        obj.getString("origin_subdistrict"),
                                        obj.getString("origin_type"),
                                        obj.getString("default_").equals("1")
                                );
                                couriers.add(courier);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // set data and list adapter
                        adapter = new CourierAdapter(couriers);
                        recyclerView.setAdapter(adapter);

                        // on item list clicked
                        adapter.setListener(new OnCourierClickListener() {
                            @Override
                            public void onItemClick(View view, Courier obj, int position) {
                                // The debounce is checked first, and the stamp is set even when
                                // the offline check below then rejects the tap.
                                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                                    return;
                                }
                                lastClickTime = SystemClock.elapsedRealtime();
                                // Offline taps leave the screen open and return nothing. The stamp
                                // above still blocks another tap for a second.
                                if(!AppHelper.isNetworkAvailable(getApplicationContext())) {
                                    return;
                                }

                                Intent returnIntent = new Intent();
                                // The caller gets the courier's name as "courier". Result code
                                // 1233 with status "ok" marks a choice.
                                returnIntent.putExtra("courier", obj.name);
                                returnIntent.putExtra("status", "ok");
                                setResult(1233, returnIntent);
                                finish();
                            }
                        });

                        // Shown even for an empty array.
                        recyclerView.setVisibility(View.VISIBLE);

                        return;
                    } else {
                        ProdukCheckoutCourier.this.progressBar.setVisibility(View.GONE);
                    }
                } else {
                    // Null array: with the network up the method returns, leaving the not-found
                    // page hidden as loadCouriers set it. Offline it falls through.
                    ProdukCheckoutCourier.this.progressBar.setVisibility(View.GONE);

                    if (AppHelper.isNetworkAvailable(getApplicationContext())) {
                        return;
                    }
                }

                // Reached for statuses other than "2" and for a null array while offline.
                ProdukCheckoutCourier.this.notFoundView.setVisibility(View.GONE);
            }
        });
    }

    public interface OnCourierClickListener {
        void onItemClick(View view, Courier obj, int pos);
    }

    /**
     * Binds Courier rows to the list passed in, held as is rather than copied.
     */
    public class CourierAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public List<Courier> couriers = new ArrayList<Courier>();

        public OnCourierClickListener listener = null;

        public class CourierViewHolder extends RecyclerView.ViewHolder {

            public TextView nameText;
            public ImageButton checkButton;
            public View parentLayout;

            public CourierViewHolder(View v) {
                super(v);

                nameText = (TextView) v.findViewById(R.id.view_pilih_courier);
                checkButton = (ImageButton) v.findViewById(R.id.view_pilih_courier_check);
                parentLayout = v.findViewById(R.id.lyt_parent);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false so the RecyclerView attaches the row itself, while the parent
            // supplies its layout params.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_pilih_courier_item, parent, false);
            return new CourierAdapter.CourierViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof CourierViewHolder) {
                final CourierViewHolder view = (CourierViewHolder) holder;

                final Courier p = couriers.get(position);
                view.nameText.setText(p.name);
                // Hidden on every bind, so no row shows a check mark, whether or not its courier
                // is the default.
                view.checkButton.setVisibility(View.GONE);

                view.parentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps before setListener runs are ignored.
                        if (listener == null) return;
                        listener.onItemClick(v, p, position);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return couriers.size();
        }

        public CourierAdapter(List<Courier> couriers) {
            this.couriers = couriers;
        }

        public void setListener(OnCourierClickListener listener) {
            this.listener = listener;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up closes without setResult, so the caller sees the default canceled result and no
            // "courier" extra.
            finish();
        }

        // lain-lain
        return super.onOptionsItemSelected(item);
    }

}
