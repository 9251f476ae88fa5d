/*
 * Lets the user pick one province, regency or district from a list fetched from the server, and
 * returns the choice to the activity that opened it. The launching intent's "mode" extra ("prov",
 * "kota" or "kec") sets the toolbar title, the request function, the JSON fields read from each
 * row and the result code. onCreate wires the views and calls loadAddresses, whose fetch callback
 * either shows the not-found page or fills an AddressAdapter. Tapping a row puts the pick in the
 * result intent and finishes. The refresh, retry and row-tap handlers share lastClickTime, so taps
 * less than a second apart are dropped.
 */
package id.co.obnedor.www.larissaapp._alamat;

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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.format.AppUtils;
import app.order.model.Address;
import app.larissa.network.ResultArrayFetcher;

import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlamatPilih extends AppCompatActivity {

    public SessionPrefs sessionManager;
    public View noConnectionLayout;
    public View notFoundView;
    public ProgressBar progressBar;
    public AddressAdapter addressAdapter;
    public RecyclerView recyclerView;
    /**
     * Set once in onCreate and read by initToolbar, loadAddresses, the row parser and the row-tap
     * handler, all with equals, so it must not be null.
     */
    public String mode;

    /**
     * Elapsed-realtime milliseconds of the last accepted tap. For example, a tap at 5000 ms stores
     * 5000, and a retry or row tap at 5600 ms gives 600 < 1000 and is ignored.
     */
    public long lastClickTime = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alamat_pilih);

        // getExtras returns null when the intent carries no extras, so the launcher must supply
        // "mode". It is read before initToolbar because the title depends on it.
        Bundle bundle = getIntent().getExtras();
        mode = bundle.getString("mode");

        initToolbar();
        sessionManager = new SessionPrefs(getApplicationContext());
        noConnectionLayout = findViewById(R.id.lyt_no_connection);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        notFoundView = findViewById(R.id.not_found_page);
        notFoundView.setVisibility(View.GONE);
        // The refresh button records the time without checking it, so a retry or row tap within
        // the next second is ignored. It resets every page to the loading state before reloading.
        findViewById(R.id.view_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastClickTime = SystemClock.elapsedRealtime();
                progressBar.setVisibility(View.VISIBLE);
                notFoundView.setVisibility(View.GONE);
                noConnectionLayout.setVisibility(View.GONE);
                loadAddresses();
            }
        });

        // The first branch is empty: a logged-in user whose customer id has exactly 13 characters
        // goes straight to the load below. Anyone else, when the network is up, sees the not-found
        // page first.
        if(sessionManager.isLoggedIn() && sessionManager.getCustomerId().length() == 13) {

        }else {
            if(AppHelper.isNetworkAvailable(getApplicationContext())) {
                progressBar.setVisibility(View.GONE);
                notFoundView.setVisibility(View.VISIBLE);
            }
        }

        noConnectionLayout.setVisibility(View.GONE);
        noConnectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                progressBar.setVisibility(View.VISIBLE);
                noConnectionLayout.setVisibility(View.GONE);
                loadAddresses();
            }
        });

        // The list stays hidden until a successful response. It must be assigned before
        // loadAddresses runs, because the callback sets its adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(AppHelper.getAppContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setVisibility(View.GONE);

        loadAddresses();
    }

    public final void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        String pageTitle = "Alamat";
        if(mode.equals("prov")) {
            pageTitle = "Provinsi";
        }else if(mode.equals("kota")) {
            pageTitle = "Kota/Kabupaten";
        }else if(mode.equals("kec")) {
            pageTitle = "Kecamatan";
        }

        getSupportActionBar().setTitle(pageTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setStatusBarColor(this, R.color.grey_5);
        AppUtils.setLightStatusBar(this);
    }


    /**
     * Builds the parameter map for the current mode, wraps it with AppHelper.buildOlshopRequest
     * and fetches it with the session API token. The progress bar and the no-connection view are
     * handed to the fetcher. A mode other than the three known ones sends a map with no funcName.
     */
    public final void loadAddresses() {
        notFoundView.setVisibility(View.GONE);

        HashMap<String, Object> params = new HashMap<>();

        if(mode.equals("prov")) {
            params.put("funcName", "getProvinsi");
            params.put("id_", "xxxxx");
        }else {
            // kota berdasarkan provinsi, kecamatan berdasarkan kabupaten

            if(mode.equals("kota")) {
                params.put("funcName", "getKabupaten");
                // For "kota" and "kec" the parent id is the label of the first region tag.
                // getTags must hold at least one Tag before this screen opens in either
                // mode.
                String idProvinsi = AppHelper.getTags().get(0).label;
                params.put("id_provinsi", idProvinsi);
            }else if(mode.equals("kec")) {
                params.put("funcName", "getKecamatanWithKodePos");
                String idKab = AppHelper.getTags().get(0).label;
                params.put("id_kab", idKab);
            }

        }

        JSONObject request = AppHelper.buildOlshopRequest(params);
        new ResultArrayFetcher(request.toString(), sessionManager.getApiToken(), progressBar, null, noConnectionLayout, null).fetchResults(new ResultArrayFetcher.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray response, String code) {
                // The result code decides the screen. "112" and "20" show not-found, and "112"
                // also requests a fresh API token. "-1" hides both pages. Any other code is
                // treated as a list of rows.
                List<Address> addresses = new ArrayList<>();
                if(response != null) {
                    if(code.equals("112")) {
                        progressBar.setVisibility(View.GONE);
                        notFoundView.setVisibility(View.VISIBLE);

                        AppHelper.fetchApiToken(sessionManager, progressBar, null);
                    }else if(code.equals("20")) {
                        progressBar.setVisibility(View.GONE);
                        notFoundView.setVisibility(View.VISIBLE);
                    }else if (code.equals("-1")) {
                        progressBar.setVisibility(View.GONE);
                        notFoundView.setVisibility(View.GONE);
                    }else {
                        progressBar.setVisibility(View.GONE);
                        notFoundView.setVisibility(View.GONE);
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                // Every known mode reads "id" and "nama". Only "kec" also reads
                                // "kode_pos"; the others pass an empty string. An unknown mode
                                // leaves address null, so the row is skipped and the list ends up
                                // empty.
                                Address address = null;
                                JSONObject object = response.getJSONObject(i);

                                if(mode.equals("prov")) {
                                    address = new Address(object.getString("id"), object.getString("nama"), false, "");
                                }else if(mode.equals("kota")) {
                                    address = new Address(object.getString("id"), object.getString("nama"), false, "");
                                }else if(mode.equals("kec")) {
                                    address = new Address(object.getString("id"), object.getString("nama"), false, object.getString("kode_pos"));
                                }

                                if(address != null) {
                                    addresses.add(address);
                                }
                            }

                        } catch (JSONException e) {
                            // A bad row stops the loop, but the rows parsed before it are kept and
                            // still shown. For example, if row 3 of 5 lacks "nama", rows 1 and 2
                            // appear.
                            e.printStackTrace();
                        }

                        // Each successful load creates a new adapter and replaces the previous
                        // one.
                        addressAdapter = new AddressAdapter(addresses);
                        recyclerView.setAdapter(addressAdapter);
                        addressAdapter.setItemClickListener(new OnAddressClickListener() {
                            @Override
                            public void onItemClick(View v, Address address, int pos) {
                                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                                    return;
                                }
                                lastClickTime = SystemClock.elapsedRealtime();

                                // When offline, the toast shows and the screen stays open so the
                                // user can pick again.
                                if(!AppHelper.isNetworkAvailable(getApplicationContext())) {
                                    Toast.makeText(getApplicationContext(), "Error in connection." , Toast.LENGTH_SHORT).show();
                                }else {

                                    // The extras "id", "nama" and "kode_pos" are filled from the
                                    // tapped Address's fields name, phone and street, in that
                                    // order.
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("id", address.name);
                                    returnIntent.putExtra("nama", address.phone);
                                    returnIntent.putExtra("kode_pos", address.street);


                                    // Codes 7101, 7102 and 7103 tell the caller which level was
                                    // picked. An unknown mode sets no result before finish.
                                    if(mode.equals("prov")) {
                                        setResult(7101, returnIntent);
                                    }else if(mode.equals("kota")) {
                                        setResult(7102, returnIntent);
                                    }else if(mode.equals("kec")) {
                                        setResult(7103, returnIntent);
                                    }

                                    finish();
                                }
                            }
                        });
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                }else {
                    // A null response shows not-found for codes "102" and "20".
                    progressBar.setVisibility(View.GONE);
                    if(addresses.size() == 0 && code.equals("102")) {
                        notFoundView.setVisibility(View.VISIBLE);
                    }
                    if(addresses.size() == 0 && code.equals("20")) {
                        progressBar.setVisibility(View.GONE);
                        notFoundView.setVisibility(View.VISIBLE);
                    }
                    // With the network up, the not-found state set above is kept. With it down,
                    // not-found is hidden again, even for "102" or "20".
                    if(AppHelper.isNetworkAvailable(getApplicationContext())) {
                        return;
                    }
                    notFoundView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Keeps the list passed to its constructor as items and binds each row as an
     * AddressViewHolder.
     */
    public class AddressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public List<Address> items = new ArrayList<>();
        public OnAddressClickListener itemClickListener = null;

        public AddressAdapter(List<Address> addresses) {
            this.items = addresses;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void setItemClickListener(OnAddressClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof AddressViewHolder) {
                AddressViewHolder vItem = (AddressViewHolder) holder;
                final Address address = items.get(position);
                // The row label comes from the phone field, the same field returned as the "nama"
                // extra. The check button is hidden on every bind.
                vItem.nameText.setText(address.phone);

                vItem.checkButton.setVisibility(View.GONE);

                // itemClickListener is read at tap time, not at bind time, so setting it after
                // setAdapter still reaches every row. position is the one captured at bind.
                vItem.parentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener == null)
                        return;
                        itemClickListener.onItemClick(v, address, position);
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the row view itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_alamat_pilih_item, parent, false);
            return new AddressViewHolder(v);
        }

        public class AddressViewHolder extends RecyclerView.ViewHolder {

            public TextView nameText;
            public ImageButton checkButton;
            public View parentLayout;
            public AddressViewHolder(View v) {
                super(v);
                nameText = (TextView) v.findViewById(R.id.view_pilih_alamat_nama);
                checkButton = (ImageButton) v.findViewById(R.id.view_pilih_alamat_check);
                parentLayout = v.findViewById(R.id.lyt_parent);
            }
        }
    }

    /**
     * Receives the tapped row's view, its Address and its adapter position.
     */
    public interface OnAddressClickListener {
        void onItemClick(View view, Address address, int pos);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow finishes without calling setResult, so the caller gets RESULT_CANCELED.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
