/*
 * Shows the signed-in user's shipping addresses in a list and lets the user delete one or open
 * AlamatAddEdit to add or edit one. onCreate wires the views and calls loadAddresses.
 * loadAddresses posts a getAlamat request through ResultArrayFetcher and then, going by the result
 * code, either shows the not-found page or builds a new AddressAdapter. Row buttons call back into
 * the activity through OnItemClickListener: delete asks for confirmation and then calls
 * deleteAddress, and edit starts AlamatAddEdit. Add and edit share request code 9333, and
 * onActivityResult reloads the list when the child returns status ok.
 */
package id.co.obnedor.www.larissaapp._alamat;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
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

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import androidx.appcompat.app.AlertDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

import app.home.AppHelper;
import app.home.SessionPrefs;

import app.format.AppUtils;

import app.larissa.network.AuthorizedResultPoster;
import app.larissa.network.ResultArrayFetcher;

import app.order.model.ShippingAddress;

import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alamat extends AppCompatActivity {

    /**
     * Elapsed-realtime of the last accepted tap. The no-connection layout and the row listener
     * ignore taps that come less than 1000 ms after it, so a double tap starts only one reload or
     * one dialog.
     */
    public long lastClickTime = 0L;

    public SessionPrefs session;
    public View parentView;
    public View noConnectionLayout;
    public View notFoundPage;
    public ProgressBar progressBar;
    public RecyclerView recyclerView;
    /**
     * A new adapter replaces this one on each successful load; the existing adapter is not updated
     * in place.
     */
    public AddressAdapter adapter;

    /**
     * Set by each deleteAddress call and dismissed in that call's result callback.
     */
    public AlertDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alamat);
        initToolbar();

        parentView = findViewById(R.id.parent_view);

        session = new SessionPrefs(getApplicationContext());
        noConnectionLayout = findViewById(R.id.lyt_no_connection);
        progressBar = findViewById(R.id.progress_bar);
        notFoundPage = findViewById(R.id.not_found_page);


        notFoundPage.setVisibility(View.GONE);

        View retryButton = findViewById(R.id.view_refresh);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button records the tap time but does not check it. Its own taps are never
                // debounced, yet each one holds off the other debounced taps for one second.
                lastClickTime = SystemClock.elapsedRealtime();
                progressBar.setVisibility(View.VISIBLE);
                notFoundPage.setVisibility(View.GONE);
                noConnectionLayout.setVisibility(View.GONE);
                loadAddresses();
            }
        });

        //cek login
        if (!session.isLoggedIn() || session.getCustomerId().length() != 13) {
            // Reached when the session is logged out or the customer id is not exactly 13
            // characters long. The not-found page shows only while the network is up.
            // loadAddresses still runs at the end of onCreate, and if a Firebase user is signed in
            // it hides the page again.
            if (AppHelper.isNetworkAvailable(getApplicationContext())) {
                progressBar.setVisibility(View.GONE);
                notFoundPage.setVisibility(View.VISIBLE);
            }
        }

        //untuk set tombol jika koneksi gagal
        noConnectionLayout.setVisibility(View.GONE);
        // Tapping the no-connection layout retries the load. For example, a tap 400 ms after the
        // last accepted tap returns early, while a tap 1200 ms after it reloads.
        noConnectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }

                lastClickTime = SystemClock.elapsedRealtime();
                progressBar.setVisibility(View.VISIBLE);
                noConnectionLayout.setVisibility(View.GONE);

                loadAddresses();
            }
        });
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(AppHelper.getAppContext()));
        recyclerView.setHasFixedSize(true);
        // Stays hidden until a load returns rows under a code other than 112, 20 or -1.
        recyclerView.setVisibility(View.GONE);

        loadAddresses();
    }

    /**
     * Requests the address list for the current Firebase user. The request sends the Firebase uid
     * as id_, not the session customer id. The callback checks resultCode before it reads any
     * rows.
     */
    public final void loadAddresses(){
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // When user is null, no request is sent and every view is left as it was.
        if (user != null) {
            notFoundPage.setVisibility(View.GONE);

            HashMap<String, Object> params = new HashMap<>();
            params.put("funcName", "getAlamat");
            params.put("id_", user.getUid());
            JSONObject jsonobj = AppHelper.buildOlshopRequest(params);

            // The request body is the JSON string built by buildOlshopRequest, and the session API
            // token is sent with it. The progress bar and the no-connection layout are handed to
            // the fetcher.
            ResultArrayFetcher fetcher = new ResultArrayFetcher(
                    jsonobj.toString(),
                    session.getApiToken(),
                    progressBar, null, noConnectionLayout, null
            );

            ResultArrayFetcher.ArrayCallback arrayCallback = new ResultArrayFetcher.ArrayCallback() {
                @Override
                public void onSuccess(JSONArray result, String resultCode) {
                    // Only the non-error branch fills this list. In the null-result branch it is
                    // still empty, so there resultCode alone picks what to show.
                    List<ShippingAddress> items = new ArrayList<>();
                    if(result != null){

                        // Code 112 shows the not-found page and calls AppHelper.fetchApiToken. The
                        // list is not requested again in this method, so the old rows stay as they
                        // were.
                        if (resultCode.equals("112")) {
                            progressBar.setVisibility(View.GONE);
                            notFoundPage.setVisibility(View.VISIBLE);
                            AppHelper.fetchApiToken(session, progressBar, null);
                            return;
                        }

                        if (resultCode.equals("20")) {
                            progressBar.setVisibility(View.GONE);
                            notFoundPage.setVisibility(View.VISIBLE);
                            return;
                        }

                        // Code -1 hides both the progress bar and the not-found page. The list and
                        // its previous adapter are left untouched.
                        if (resultCode.equals("-1")) {
                            progressBar.setVisibility(View.GONE);
                            notFoundPage.setVisibility(View.GONE);

                        }else{
                            progressBar.setVisibility(View.GONE);
                            notFoundPage.setVisibility(View.GONE);

                            // A JSONException stops parsing at the bad row, but the rows parsed
                            // before it are still shown. For example, if the third of five rows
                            // lacks kode_pos, the list shows two addresses.
                            try {
                                JSONObject jo_fetch;
                                ShippingAddress cart;
                                for (int i = 0; i < result.length(); i++) {
                                    jo_fetch = result.getJSONObject(i);
                                    // The arguments are positional, so their order has to follow
                                    // the ShippingAddress constructor. default_ is true for any
                                    // string other than "0", so "1" and "2" both mark an address
                                    // as the main one.
                                    cart = new ShippingAddress(
                                            jo_fetch.getString("nama"),
                                            jo_fetch.getString("telpon"),
                                            jo_fetch.getString("id_alamat"),
                                            jo_fetch.getString("id_provinsi"),
                                            jo_fetch.getString("id_kota"),
                                            jo_fetch.getString("id_kecamatan"),
                                            jo_fetch.getString("alamat_detil"),
                                            jo_fetch.getString("kode_pos"),
                                            jo_fetch.getString("provinsi"),
                                            jo_fetch.getString("kota"),
                                            jo_fetch.getString("kecamatan"),
                                            jo_fetch.getString("default_").equals("0") ? false : true,
                                            jo_fetch.getString("kode_kota_jnt"),
                                            jo_fetch.getString("kota_jnt"),
                                            jo_fetch.getString("kecamatan_jnt"),
                                            jo_fetch.getString("kode_kecamatan_jnt")
                                    );
                                    items.add(cart);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            adapter = new AddressAdapter(items);
                            recyclerView.setAdapter(adapter);

                            // The row buttons read the listener when they are clicked, not when
                            // they are bound, so rows bound before this line still reach it.
                            adapter.setListener(new OnItemClickListener() {
                                @Override
                                public void onItemClick(View view, ShippingAddress address, int pos, boolean isEdit) {
                                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                                        return;
                                    }
                                    lastClickTime = SystemClock.elapsedRealtime();

                                    if (!isEdit){
                                        // A delete press only opens a confirmation dialog.
                                        // deleteAddress runs only when the user taps Ya, and it is
                                        // given the row's addressId.
                                        SweetAlertDialog dialog = new SweetAlertDialog(Alamat.this, SweetAlertDialog.WARNING_TYPE);
                                        dialog.setCanceledOnTouchOutside(false);
                                        dialog.setTitleText("Konfirmasi");
                                        dialog.setContentText("Hapus Alamat ?");
                                        dialog.setCancelText("Batal");
                                        dialog.setConfirmText("Ya");
                                        dialog.showCancelButton(true);
                                        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog conf) {
                                                deleteAddress(address.addressId);
                                                conf.cancel();

                                            }
                                        });
                                        dialog.show();
                                    }else{
                                        // Edit passes is_edit as the string "true" rather than a
                                        // boolean, along with the address id. The result comes
                                        // back under request code 9333.
                                        Intent intent = new Intent(Alamat.this.getApplicationContext(), AlamatAddEdit.class);
                                        intent.putExtra("is_edit", "true");
                                        intent.putExtra("id_alamat", address.addressId);
                                        startActivityForResult(intent, 9333);

                                    }

                                }
                            });

                            recyclerView.setVisibility(View.VISIBLE);
                        }
                    }else{
                        // With a null result, codes 102 and 20 show the not-found page and the
                        // list is left as it was. When the network is down, the page is hidden
                        // again, so only the connection views remain.
                        progressBar.setVisibility(View.GONE);
                        if ((items.size() == 0) && (resultCode.equals("102"))) {
                            notFoundPage.setVisibility(View.VISIBLE);
                        }
                        if ((items.size() == 0) && (resultCode.equals("20"))) {
                            progressBar.setVisibility(View.GONE);
                            notFoundPage.setVisibility(View.VISIBLE);
                        }

                        if (AppHelper.isNetworkAvailable(getApplicationContext())){
                            return;
                        }else{
                            notFoundPage.setVisibility(View.GONE);
                        }
                    }
                }
            };
            fetcher.fetchResults(arrayCallback);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads only for request 9333 when the status extra is ok. A child that returns no data
        // skips the reload. This code expects every 9333 result that has data to carry a status
        // extra.
        if (data != null)
            if (requestCode == 9333)
                if (data.getExtras().get("status").toString().equals("ok"))
                    loadAddresses();

    }

    public final void deleteAddress(String idAlamat){
        // The list is hidden while the delete runs. A successful delete reloads it through
        // loadAddresses, which makes it visible again; a failed one shows it again as it was.
        recyclerView.setVisibility(View.GONE);

        HashMap<String, Object> params = new HashMap<>();
        params.put("funcName", "deleteAlamat");
        params.put("id_alamat", idAlamat);
        JSONObject jsonobj = AppHelper.buildOlshopRequest(params);

        // The same dialog is passed to the poster and is dismissed in the callback once a result
        // arrives.
        loadingDialog = AppHelper.showLoadingDialog(this);

        AuthorizedResultPoster poster = new AuthorizedResultPoster
                (jsonobj.toString(), session.getApiToken(), null, loadingDialog);

        AuthorizedResultPoster.ResultCallback callback = new AuthorizedResultPoster.ResultCallback() {
            @Override
            public void onResult(String result, String resultCode) {
                // Success is judged on result, not resultCode. The string 9 reloads the list, 112
                // asks the user to try again, and anything else reports a plain failure. For
                // example, result 112 shows the retry snackbar and then makes the list visible
                // again.
                if (result != null) {
                    if (result.equals("9")){
                        loadAddresses();
                    }else{
                        if(result.equals("112")){
                            AppHelper.showSnackbar(parentView, "Gagal menghapus alamat. ulangi lagi");
                        }else{
                            AppHelper.showSnackbar(parentView, "Gagal menghapus alamat.");
                        }
                    }
                }
                if (result == null || !result.equals("9")) {
                    recyclerView.setVisibility(View.VISIBLE);
                }

                loadingDialog.dismiss();
            }
        };

        poster.postWithToken(callback);
    }

    /**
     * Sets the toolbar as the action bar and shows the up arrow. onOptionsItemSelected treats that
     * arrow (android.R.id.home) as finish.
     */
    public final void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Alamat Pengiriman");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setStatusBarColor(this, R.color.grey_5);
        AppUtils.setLightStatusBar(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_top_alamat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
        }else if(item.getItemId() == R.id.action_add){
            // Add passes is_edit as "false" and no id_alamat. It shares request code 9333 with
            // edit, so onActivityResult reloads the list after either one.
            Intent intent = new Intent(getApplicationContext(), AlamatAddEdit.class);
            intent.putExtra("is_edit", "false");
            startActivityForResult(intent, 9333);
        }

        return super.onOptionsItemSelected(item);
    }

    // Called from the delete (isEdit == false) and edit (isEdit == true) buttons of an address row
    public interface OnItemClickListener {
        void onItemClick(View view, ShippingAddress address, int pos, boolean isEdit);

    }

    /**
     * Holds the list given at construction and binds each ShippingAddress into one row. It has a
     * single view type, so every holder it creates is an AddressViewHolder.
     */
    public class AddressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public List<ShippingAddress> items = new ArrayList<>();
        public OnItemClickListener listener = null;

        public AddressAdapter(List<ShippingAddress> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void setListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof AddressViewHolder) {
                AddressViewHolder v = (AddressViewHolder) holder;

                ShippingAddress cart = items.get(position);

                v.txtAlamatNama.setText(cart.name);
                v.txtAlamatNoTelp.setText(cart.phone);
                v.txtAlamatDetil.setText(cart.detail);
                // District and city share one line, joined by " - ". For example, district A and
                // city B show as "A - B".
                v.txtAlamatKabKec.setText(cart.district + " - " + cart.city);
                v.txtAlamatProvinsi.setText(cart.province);
                v.txtAlamatKodePos.setText(cart.postalCode);

                // The badge is reset before the check because holders are recycled. Without the
                // reset, a holder reused from a main-address row would keep its badge.
                v.txtAlamatUtama.setVisibility(View.GONE);
                if(cart.isDefault)
                    v.txtAlamatUtama.setVisibility(View.VISIBLE);

                // The click listeners capture the address and position at bind time. The delete
                // and edit buttons differ only in the isEdit flag they pass.
                v.btnAlamatDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener == null) return;
                        listener.onItemClick(view, cart, position, false);
                    }
                });

                v.btnAlamatEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener == null) return;
                        listener.onItemClick(view, cart, position, true);
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            // Rows are inflated without attaching them to the parent, which leaves attaching to
            // the RecyclerView.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_alamat_item, parent, false);
            return new AddressViewHolder(v);
        }

        public class AddressViewHolder extends RecyclerView.ViewHolder {
            public TextView txtAlamatUtama;
            public TextView txtAlamatNama;
            public TextView txtAlamatNoTelp;
            public TextView txtAlamatDetil;
            public TextView txtAlamatKabKec;
            public TextView txtAlamatProvinsi;
            public TextView txtAlamatKodePos;

            public ImageButton btnAlamatDelete;
            public ImageButton btnAlamatEdit;

            /**
             * Looks up each row view once per holder, so that onBindViewHolder only sets text,
             * visibility and listeners.
             */
            public AddressViewHolder(View v) {
                super(v);
                txtAlamatUtama      = v.findViewById(R.id.txt_alamat_utama);
                txtAlamatNama       = v.findViewById(R.id.txt_alamat_nama);
                txtAlamatNoTelp     = v.findViewById(R.id.txt_alamat_notelp);
                txtAlamatDetil      = v.findViewById(R.id.txt_alamat_detil);
                txtAlamatKabKec     = v.findViewById(R.id.txt_alamat_kab_kec);
                txtAlamatProvinsi   = v.findViewById(R.id.txt_alamat_provinsi);
                txtAlamatKodePos    = v.findViewById(R.id.txt_alamat_kodepos);

                btnAlamatDelete     = v.findViewById(R.id.btn_alamat_delete);
                btnAlamatEdit       = v.findViewById(R.id.btn_alamat_edit);

                v.findViewById(R.id.lyt_parent);
            }
        }
    }
}
