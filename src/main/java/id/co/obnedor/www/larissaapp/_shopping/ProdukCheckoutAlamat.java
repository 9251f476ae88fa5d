/*
 * Sends a getAlamat request for the current Firebase user through ResultArrayFetcher, turns each
 * returned JSON object into a ShippingAddress and lists them through AddressAdapter, whose row
 * taps come back to the activity via OnAddressClickListener. The response status decides whether
 * the not-found page, just a hidden spinner, or the list is shown. lastClickTime is shared by the
 * refresh button, the no-connection view and row taps, so taps within a second of the last
 * accepted one are dropped. The add menu item opens AlamatAddEdit with request code 9333, and a
 * returned status "ok" runs loadAddresses again.
 */
package id.co.obnedor.www.larissaapp._shopping;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.format.AppUtils;
import app.order.model.ShippingAddress;
import app.larissa.network.ResultArrayFetcher;

import id.co.obnedor.www.larissaapp.R;
import id.co.obnedor.www.larissaapp._alamat.AlamatAddEdit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's saved shipping addresses for checkout. Tapping one stores it with
 * AppHelper.setShippingAddress and closes the screen with result code 9311.
 */
public class ProdukCheckoutAlamat extends AppCompatActivity {

    public RecyclerView recyclerView;
    public SessionPrefs session;
    public ProgressBar progressBar;
    public View notFoundView;
    public View noConnectionView;
    /**
     * Elapsed-realtime milliseconds of the last accepted tap. Starting at zero lets the first tap
     * pass the one-second check.
     */
    public long lastClickTime = 0;

    /**
     * Replaced by a fresh adapter on every successful load, so rows from an earlier load never
     * linger.
     */
    public AddressAdapter adapter;

    /**
     * Setup Toolbar(ActionBar)
     */
    public final void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Alamat Pengiriman");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setStatusBarColor(this, R.color.grey_5);
        AppUtils.setLightStatusBar(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_produk_checkout_alamat);
        // Must run after setContentView, because initToolbar looks up the toolbar in this layout.
        initToolbar();

        session = new SessionPrefs(getApplicationContext());

        noConnectionView = findViewById(R.id.lyt_no_connection);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        notFoundView = findViewById(R.id.not_found_page);
        notFoundView.setVisibility(View.GONE);

        ((View) findViewById(R.id.view_refresh)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The refresh button records the time but never checks it. It therefore always
                // reloads, yet it blocks the retry view and row taps for the next second.
                lastClickTime = SystemClock.elapsedRealtime();

                progressBar.setVisibility(View.VISIBLE);
                notFoundView.setVisibility(View.GONE);
                noConnectionView.setVisibility(View.GONE);
                loadAddresses();
            }
        });

        // When the user is signed out, or the customer id is not exactly 13 characters, the
        // not-found page is shown if the network is up. loadAddresses below hides it again only if
        // Firebase has a current user.
        if (!session.isLoggedIn() || session.getCustomerId().length() != 13) {
            if (AppHelper.isNetworkAvailable(getApplicationContext())) {
                progressBar.setVisibility(View.GONE);
                notFoundView.setVisibility(View.VISIBLE);
            }
        }

        // Starts hidden. The same view is handed to ResultArrayFetcher in loadAddresses.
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
                loadAddresses();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(AppHelper.getAppContext()));
        recyclerView.setHasFixedSize(true);
        // Stays hidden until a response with a usable status builds the adapter and shows the
        // list.
        recyclerView.setVisibility(View.GONE);

        // Initial load. Later loads come from the refresh button, the no-connection view and a
        // successful add.
        loadAddresses();
    }

    public final void loadAddresses() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // With no Firebase user nothing is requested, and the views keep whatever state they
        // already had.
        if (user != null) {
            notFoundView.setVisibility(View.GONE);
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("funcName", "getAlamat");
            params.put("id_", user.getUid());
            // The Firebase uid goes in as "id_". buildOlshopRequest turns these params into the
            // JSON body, which is sent as a string.
            JSONObject dataToSend = AppHelper.buildOlshopRequest(params);

            ResultArrayFetcher volleyService = new ResultArrayFetcher(
                    dataToSend.toString(), session.getApiToken(), progressBar, null, noConnectionView, null
            );

            volleyService.fetchResults(new ResultArrayFetcher.ArrayCallback() {
                @Override
                public void onSuccess(JSONArray resultArray, String status) {
                    // Built fresh on each response, so it is still empty in the null-array branch
                    // and only the status decides there.
                    List<ShippingAddress> addresses = new ArrayList<ShippingAddress>();
                    ShippingAddress address = null;

                    // Non-null array: "112" and "20" show the not-found page and stop. "-1" only
                    // hides the spinner and falls through to hide the not-found page. Any other
                    // status parses the array.
                    if (resultArray != null) {
                        if (status.equals("112")) {
                            ProdukCheckoutAlamat.this.progressBar.setVisibility(View.GONE);
                            ProdukCheckoutAlamat.this.notFoundView.setVisibility(View.VISIBLE);
                            // Besides showing the not-found page, status "112" passes the session
                            // to AppHelper.fetchApiToken.
                            AppHelper.fetchApiToken(session, ProdukCheckoutAlamat.this.progressBar, null);
                            return;
                        } else if (status.equals("20")) {
                            ProdukCheckoutAlamat.this.progressBar.setVisibility(View.GONE);
                            ProdukCheckoutAlamat.this.notFoundView.setVisibility(View.VISIBLE);
                            return;
                        } else if (status.equals("-1")) {
                            ProdukCheckoutAlamat.this.progressBar.setVisibility(View.GONE);
                        } else {
                            ProdukCheckoutAlamat.this.progressBar.setVisibility(View.GONE);
                            ProdukCheckoutAlamat.this.notFoundView.setVisibility(View.GONE);

                            // A JSONException on any item ends the loop. Items parsed before it
                            // are kept and still shown.
                            try {
                                for (int i = 0; i < resultArray.length(); i++) {
                                    JSONObject obj = resultArray.getJSONObject(i);

                                    // getString throws for a missing key, which ends parsing as
                                    // described above. For "default_", any value other than "0"
                                    // counts as default, so "1" and "2" both give true.
                                    address = new ShippingAddress(
                                            obj.getString("nama"),
                                            obj.getString("telpon"),
                                            obj.getString("id_alamat"),
                                            obj.getString("id_provinsi"),
                                            obj.getString("id_kota"),
                                            obj.getString("id_kecamatan"),
                                            obj.getString("alamat_detil"),
                                            obj.getString("kode_pos"),
                                            obj.getString("provinsi"),
                                            obj.getString("kota"),
                                            obj.getString("kecamatan"),
                                            !obj.getString("default_").equals("0"),
                                            obj.getString("kode_kota_jnt"),
                                            obj.getString("kota_jnt"),
                                            obj.getString("kecamatan_jnt"),
                                            obj.getString("kode_kecamatan_jnt")
                                    );

                                    addresses.add(address);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // set data and list adapter
                            adapter = new AddressAdapter(addresses);
                            recyclerView.setAdapter(adapter);

                            // on item list clicked
                            adapter.setListener(new OnAddressClickListener() {
                                @Override
                                public void onItemClick(View view, ShippingAddress obj, int position) {
                                    // Same one-second debounce as the retry view, measured from
                                    // the last accepted tap of any kind.
                                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                                        return;
                                    }
                                    lastClickTime = SystemClock.elapsedRealtime();

                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("status", "ok");
                                    // The chosen address travels through
                                    // AppHelper.setShippingAddress, not the intent. The caller
                                    // must read it there when it sees code 9311 with status "ok".
                                    setResult(9311, returnIntent);
                                    // Stored before finish, so it is already in place when the
                                    // caller handles the result.
                                    AppHelper.setShippingAddress(obj);
                                    finish();
                                }
                            });

                            // Shown even when the array was empty, leaving an empty list with the
                            // not-found page hidden.
                            recyclerView.setVisibility(View.VISIBLE);

                            return;
                        }
                    } else {
                        // Null array: the spinner is hidden, and "102" or "20" show the not-found
                        // page. With the network up the method returns and keeps that page;
                        // offline it falls through and the page is hidden again.
                        ProdukCheckoutAlamat.this.progressBar.setVisibility(View.GONE);

                        if (addresses.size() == 0 && status.equals("102")) {
                            ProdukCheckoutAlamat.this.notFoundView.setVisibility(View.VISIBLE);
                        }

                        if (addresses.size() == 0 && status.equals("20")) {
                            ProdukCheckoutAlamat.this.progressBar.setVisibility(View.GONE);
                            ProdukCheckoutAlamat.this.notFoundView.setVisibility(View.VISIBLE);
                        }

                        if (AppHelper.isNetworkAvailable(getApplicationContext())) {
                            return;
                        }
                    }

                    // Reached for status "-1" and for a null array while offline. Both end with
                    // the not-found page hidden.
                    ProdukCheckoutAlamat.this.notFoundView.setVisibility(View.GONE);
                }
            });
        }
    }

    public interface OnAddressClickListener {
        void onItemClick(View view, ShippingAddress obj, int pos);
    }

    /**
     * Binds ShippingAddress rows. It holds the very list passed to its constructor, not a copy.
     */
    public class AddressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public List<ShippingAddress> addresses = new ArrayList<ShippingAddress>();

        public OnAddressClickListener listener = null;

        public class AddressViewHolder extends RecyclerView.ViewHolder {

            public TextView mainLabel, nameText, phoneText, detailText, regionText, provinceText, postalCodeText;
            public View parentLayout;

            public AddressViewHolder(View v) {
                super(v);

                mainLabel = (TextView) v.findViewById(R.id.txt_alamat_utama);
                nameText = (TextView) v.findViewById(R.id.txt_alamat_nama);
                phoneText = (TextView) v.findViewById(R.id.txt_alamat_notelp);
                detailText = (TextView) v.findViewById(R.id.txt_alamat_detil);
                regionText = (TextView) v.findViewById(R.id.txt_alamat_kab_kec);
                provinceText = (TextView) v.findViewById(R.id.txt_alamat_provinsi);
                postalCodeText = (TextView) v.findViewById(R.id.txt_alamat_kodepos);
                parentLayout = v.findViewById(R.id.lyt_parent);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches row views itself. The parent
            // is still passed so the row's layout params apply.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_shop_produk_checkout_alamat_item, parent, false);
            return new AddressAdapter.AddressViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // onCreateViewHolder only creates AddressViewHolder, so this check passes for every
            // holder of this adapter.
            if (holder instanceof AddressViewHolder) {
                final AddressViewHolder view = (AddressViewHolder) holder;

                final ShippingAddress p = addresses.get(position);
                view.nameText.setText(p.name);
                view.phoneText.setText(p.phone);
                view.detailText.setText(p.detail);
                // District and city share one line. For example, district "A" and city "B" give "A
                // - B".
                view.regionText.setText(p.district + " - " + p.city);
                view.provinceText.setText(p.province);
                view.postalCodeText.setText(p.postalCode);

                // Reset before the check because holders are recycled. Without it, a row reused
                // from a default address would keep its badge.
                view.mainLabel.setVisibility(View.GONE);
                if (p.isDefault) {
                    view.mainLabel.setVisibility(View.VISIBLE);
                }

                // position is captured at bind time. It matches the list because this code never
                // changes the adapter's list after setAdapter.
                view.parentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rows tapped before setListener runs do nothing.
                        if (listener == null) return;
                        listener.onItemClick(v, p, position);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return addresses.size();
        }

        public AddressAdapter(List<ShippingAddress> addresses) {
            this.addresses = addresses;
        }

        public void setListener(OnAddressClickListener listener) {
            this.listener = listener;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the action_add item that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.menu_top_alamat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up closes without setResult, so the caller gets the default canceled result and no
            // status extra.
            finish();
        } else if (id == R.id.action_add) {
            Intent intent = new Intent(getApplicationContext(), AlamatAddEdit.class);
            intent.putExtra("is_edit", "false");
            // Request code 9333 is the one onActivityResult checks. "is_edit" is passed as the
            // string "false", not a boolean.
            startActivityForResult(intent, 9333);
        }

        // lain-lain
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            // Results with no Intent are skipped. Only request 9333 with status "ok" reloads the
            // list.
            if (requestCode == 9333 && data.getExtras().get("status").toString().equals("ok")) {
                loadAddresses();
            }
        }
    }

}
