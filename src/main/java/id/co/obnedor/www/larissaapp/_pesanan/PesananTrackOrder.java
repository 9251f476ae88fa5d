/*
 * Shows the shipment tracking history for one receipt number that arrives in the launching intent
 * under "no_resi". onCreate sets up the toolbar, views and two retry listeners, then calls
 * fetchTrackingHistory. That method sends a "selectTrackingHistory" request through
 * ResultArrayFetcher, but only while a Firebase user is signed in. Its callback picks the screen
 * state from the returned status code: the not-found page, an empty screen, or a list of
 * TrackingStatus rows. The progress bar, not-found page, no-connection layout and lastClickTime
 * are fields shared by both listeners and the callback.
 */
package id.co.obnedor.www.larissaapp._pesanan;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.ui.adapter.OrderTrackingAdapter;
import app.order.model.TrackingStatus;
import app.larissa.network.ResultArrayFetcher;
import app.format.AppUtils;

import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PesananTrackOrder extends AppCompatActivity {

    // Initializing RecyclerView to Be Used
    private RecyclerView recyclerView;
    private OrderTrackingAdapter adapter;
    private ProgressBar progressBar;
    private View noConnectionLayout, notFoundPage;
    private SessionPrefs sessionManager;

    /**
     * Time of the last retry tap, in SystemClock.elapsedRealtime milliseconds. The no-connection
     * listener ignores taps within 1000 ms of it, while the refresh button only records it.
     */
    private long lastClickTime = 0;


    /**
     * With no signed-in Firebase user nothing is requested and no view is touched, so a progress
     * bar made visible by a retry tap stays visible.
     */
    private void fetchTrackingHistory(String resi){

        // Check Firebase UID
        if (FirebaseAuth.getInstance().getCurrentUser() != null){

            // Clears a not-found page left by an earlier attempt before the new response decides
            // what to show.
            notFoundPage.setVisibility(View.GONE);

            HashMap<String, Object> params = new HashMap<>();

            // Fetch tracking history
            params.put("funcName", "selectTrackingHistory");
            params.put("no_resi", resi);
            JSONObject jsonObject = AppHelper.buildOlshopRequest(params);
            // The request body is the JSON built from params, and the API token is read from the
            // session prefs on every call.
            new ResultArrayFetcher(jsonObject.toString(), sessionManager.getApiToken(), progressBar, null, noConnectionLayout, null).fetchResults(new ResultArrayFetcher.ArrayCallback() {
                @Override
                public void onSuccess(JSONArray array, String statusCodes) {

                    // Created fresh for each response, so in the null-array branch it is still
                    // empty and both size checks there pass whenever they are reached.
                    List<TrackingStatus> statuses = new ArrayList<>();


                    if (array != null){
                        // Code "112" shows the not-found page and asks AppHelper.fetchApiToken for
                        // a new token, but this callback does not request the history again.
                        if (statusCodes.equals("112")){
                            progressBar.setVisibility(View.GONE);
                            notFoundPage.setVisibility(View.VISIBLE);
                            AppHelper.fetchApiToken(sessionManager, progressBar, null);
                        }else if (statusCodes.equals("20")){
                            progressBar.setVisibility(View.GONE);
                            notFoundPage.setVisibility(View.VISIBLE);
                        }else if (!statusCodes.equals("-1")){
                            progressBar.setVisibility(View.GONE);
                            notFoundPage.setVisibility(View.GONE);

                            try{
                                // Each element needs all five string keys. getString throws on a
                                // missing key and the catch ends the loop, so rows parsed before
                                // the bad element are still shown.
                                for (int i = 0; i < array.length(); i++){
                                    JSONObject object = array.getJSONObject(i);

                                    TrackingStatus status = new TrackingStatus(object.getString("no_resi"),
                                            object.getString("waktu"),
                                            object.getString("status"),
                                            object.getString("kota"),
                                            object.getString("status_kode")
                                    );

                                    statuses.add(status);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Each successful fetch builds a new adapter, which replaces the
                            // previously shown list rather than adding to it.
                            adapter = new OrderTrackingAdapter(getApplicationContext(), statuses);
                            recyclerView.setAdapter(adapter);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                        else {
                            // For "-1" the progress bar and not-found page are both hidden and the
                            // list is left as it was.
                            progressBar.setVisibility(View.GONE);
                            notFoundPage.setVisibility(View.GONE);
                        }
                    }else {
                        // With a null array, "102" and "20" show the not-found page, and any other
                        // code leaves only the progress bar hidden.
                        progressBar.setVisibility(View.GONE);

                        if (statuses.size() == 0){
                            if (statusCodes.equals("102")){
                                notFoundPage.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statuses.size() == 0){
                            if (statusCodes.equals("20")){
                                progressBar.setVisibility(View.GONE);
                                notFoundPage.setVisibility(View.VISIBLE);
                            }
                        }


                        // Without a connection the no-connection layout is shown instead
                        if (!AppHelper.isNetworkAvailable(getApplicationContext())){
                            notFoundPage.setVisibility(View.GONE);
                        }

                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pesanan_track_order);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Status pengiriman");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setStatusBarPrimary(this);

        Intent intent = getIntent();
        String resi = intent.getStringExtra("no_resi");

        sessionManager = new SessionPrefs(getApplicationContext());

        // Vars
        noConnectionLayout = findViewById(R.id.lyt_no_connection);
        progressBar = findViewById(R.id.progress_bar);
        notFoundPage = findViewById(R.id.not_found_page);
        notFoundPage.setVisibility(View.GONE);

        findViewById(R.id.view_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records the tap so that a no-connection tap within the next second is ignored.
                lastClickTime = SystemClock.elapsedRealtime();
                progressBar.setVisibility(View.VISIBLE);
                notFoundPage.setVisibility(View.GONE);
                noConnectionLayout.setVisibility(View.GONE);
                fetchTrackingHistory(resi);
            }
        });

        // A missing login, or a customer id not exactly 13 characters long, shows the not-found
        // page at once when online. The fetch below still runs and clears that page again if a
        // Firebase user is signed in.
        if (!sessionManager.isLoggedIn() || sessionManager.getCustomerId().length() != 13){
            if (AppHelper.isNetworkAvailable(getApplicationContext())){
                progressBar.setVisibility(View.GONE);
                notFoundPage.setVisibility(View.VISIBLE);
            }
        }

        // Just incase No Network connection
        noConnectionLayout.setVisibility(View.GONE);
        noConnectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For example, a tap at 5000 ms after an earlier tap at 4400 ms gives 600 < 1000,
                // so it is dropped.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                progressBar.setVisibility(View.VISIBLE);
                noConnectionLayout.setVisibility(View.GONE);
                fetchTrackingHistory(resi);
            }
        });



        // Priming on the RecyclerView
        // RecyclerView
        recyclerView = findViewById(R.id.recyclerView);

        // Setting Linearlayout
        recyclerView.setLayoutManager(new LinearLayoutManager(AppHelper.getAppContext()));
        recyclerView.setHasFixedSize(true);
        // Stays hidden until a response with a data status code fills and reveals it.
        recyclerView.setVisibility(View.GONE);

        // Runs last so that every view the callback touches is already assigned.
        fetchTrackingHistory(resi);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen, and the item is still passed to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
