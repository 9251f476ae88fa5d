/*
 * Shows a rating form for every line of an order, lets the user set a star rating and a review
 * comment per product, and posts all of them in one JSON request. The order lines come either from
 * the server, when the intent carries "id_transaksi", or from AppHelper.getOrderLines(). Each row
 * is backed by a ProductRating object that the row's text and star listeners update in place. The
 * submit button reads that list through buildRatePayload. Both paths build the same rows and
 * action panel, but they post through different posters and handle response codes differently. On
 * code "9" the activity returns result 2359 with extra "proses"="ok" and closes.
 */
package id.co.obnedor.www.larissaapp._pesanan;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.format.AppUtils;
import app.order.model.OrderLine;
import app.order.model.ProductRating;
import app.larissa.network.AuthorizedResultPoster;
import app.larissa.network.ContextResultFetcher;
import app.larissa.network.ResultPoster;

import id.co.obnedor.www.larissaapp.MainActivity;
import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PesananRateComment extends AppCompatActivity {

    /**
     * Container that receives one inflated row per order line, followed by the action panel with
     * the submit button; both onCreate and fetchTransactionDetail append to it.
     */
    public LinearLayout mainLayout;
    /**
     * Reassigned with a fresh loading dialog on every accepted submit tap; the response callbacks
     * dismiss whichever dialog is current.
     */
    public AlertDialog progressDialog;
    /**
     * Supplies the login state, the customer id checked in onCreate and the API token used by the
     * authorized poster.
     */
    public SessionPrefs session;
    public ProgressBar progressBar;
    /**
     * Hidden at start and handed to ContextResultFetcher; tapping it retries the server fetch.
     */
    public View noConnectionLayout;
    /**
     * Shown for the not-logged-in case and for several error codes from the server fetch.
     */
    public View notFoundPage;

    /**
     * Shared debounce timestamp for the retry tap and both submit buttons. A tap counts only if at
     * least 1000 ms have passed since the last accepted one: a tap at 5000 ms followed by one at
     * 5600 ms ignores the second, and a tap at 6100 ms is accepted.
     */
    public long lastClickTime = 0;

    /**
     * Builds the whole screen synchronously when the order lines are local, or starts the server
     * fetch and leaves the row building to its callback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pesanan_rate_comment);

        session = new SessionPrefs(this.getApplicationContext());

        mainLayout = findViewById(R.id.main_layout_rate);
        // Both status views start hidden so that only the branch taken below decides what becomes
        // visible.
        noConnectionLayout =  (View) findViewById(R.id.lyt_no_connection);
        noConnectionLayout.setVisibility(View.GONE);

        // Retry handler: it hides the no-connection view, shows the spinner and repeats the same
        // fetch for the intent's transaction id.
        noConnectionLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                // progressBar is assigned further down in onCreate, but a click can only arrive
                // after onCreate returns, so it is set by then.
                progressBar.setVisibility(View.VISIBLE);
                noConnectionLayout.setVisibility(View.GONE);
                // Without the extra there is nothing to refetch, so the tap only toggles the
                // views.
                if (getIntent().hasExtra("id_transaksi")) {
                    String id_transaksi = getIntent().getStringExtra("id_transaksi");
                    fetchTransactionDetail(id_transaksi);
                }
            }
        });

        progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);

        notFoundPage = (View) findViewById(R.id.not_found_page);
        notFoundPage.setVisibility(View.GONE);

        // Because && binds tighter than ||, the form opens when the user is logged in with a
        // 13-character customer id, or whenever no network is available. With no network the id
        // length is not checked at all. A logged-in user with a 12-character id and a working
        // network gets the not-found page.
        if (session.isLoggedIn() && session.getCustomerId().length() == 13 ||
                !AppHelper.isNetworkAvailable(getApplicationContext())) {
            // AVAIL TOOLBAR
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setTitle("Rate");
            }

            // A transaction id means the lines are loaded from the server. The rows are then built
            // later in fetchTransactionDetail's callback, not here.
            if (getIntent().hasExtra("id_transaksi")) {
                String id_transaksi = getIntent().getStringExtra("id_transaksi");
                fetchTransactionDetail(id_transaksi);
            } else {
                // Local path: the rows come from AppHelper.getOrderLines(). productRatings holds
                // one entry per row, at the same index, in the same order as the rows.
                List<ProductRating> productRatings = new ArrayList<>();
                List<OrderLine> navItems = AppHelper.getOrderLines();

                // After the loop these hold the last line's total_hari, default_max_rate and
                // date_now, and the submit button and expiry text use only those. With no lines
                // they stay 0, so 0 <= 0 and the button is enabled.
                int expired, maxExpired;
                String date = "";
                expired = maxExpired = 0;

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                for (int i = 0; i < navItems.size(); i++) {
                    ProductRating productRating = new ProductRating();
                    OrderLine item = navItems.get(i);
                    productRating.idTransaksiDetail = item.transactionDetailId;
                    productRating.idBarang = item.productId;
                    // The stored rating fills both rate and rateBefore, so the payload carries the
                    // value the user started from next to the one being submitted.
                    String savedRating = item.productRate;
                    productRating.rate = savedRating;
                    productRating.rateBefore = savedRating;
                    productRating.rateDate = item.productRateDate;
                    productRating.comment = item.productRateComment;
                    expired = item.totalDay;
                    maxExpired = item.defaultMaxRate;
                    date = item.dateNow;

                    productRatings.add(productRating);

                    // Inflated without a parent and added to mainLayout at the end of the
                    // iteration, so the rows appear in list order.
                    LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.view_rate_pesanan, null);
                    ImageView img = (ImageView) layout.findViewById(R.id.item_image);
                    TextView nama = (TextView) layout.findViewById(R.id.item_nama);
                    TextView subkategori = (TextView) layout.findViewById(R.id.item_subkategori);
                    TextView harga = (TextView) layout.findViewById(R.id.item_harga);
                    EditText review = (EditText) layout.findViewById(R.id.rate_review);
                    RatingBar rate = (RatingBar) layout.findViewById(R.id.rate_star);

                    // Glide loads the product image cropped to the view and shows the placeholder
                    // drawable until the image arrives.
                    Glide.with(getApplicationContext()).load(AppHelper.getProductImageUrl(item.productImg))
                            .apply(new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.image300_300))
                            .into(img);
                    nama.setText(item.productName);
                    subkategori.setText(item.productSubcategory);
                    harga.setText(AppUtils.formatRupiah(item.productPrice));
                    // Pre-filling the review happens before the watcher is attached, so the
                    // initial text does not go through onTextChanged.
                    review.setText(item.productRateComment);

                    // Copied into a final local so each listener updates its own slot in
                    // productRatings.
                    final int index = i;
                    review.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable editable) {
                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        // Every keystroke stores the trimmed text on this row's ProductRating. The
                        // payload built at submit time therefore sees the latest edit without
                        // reading the EditText. A comment of "  bagus " is sent as "bagus".
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            productRating.comment = s.toString().trim();
                            productRatings.set(index, productRating);
                        }
                    });
                    ((AppCompatRatingBar) rate).setRating(Float.parseFloat(savedRating));
                    ((AppCompatRatingBar) rate).setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                        // setRating above parses the saved rating with Float.parseFloat, so a rate
                        // value that is not numeric throws before the row is added.
                        @Override
                        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                            rating = ratingBar.getRating();
                            // The bar's value is rounded to a whole star before it is stored as
                            // text. For example, 3.5 becomes "4" and 2.4 becomes "2".
                            int roundRating = Math.round(rating);
                            productRating.rate = String.valueOf(roundRating);
                            productRatings.set(index, productRating);
                        }
                    });
                    // Each row is checked against its own line's values. With totalDay 5 and
                    // defaultMaxRate 7 the stars and review stay editable. With totalDay 8 the bar
                    // becomes indicator-only and the review field is disabled.
                    if (item.totalDay <= maxExpired) {
                        ((AppCompatRatingBar) rate).setIsIndicator(false);
                        review.setEnabled(true);
                    } else {
                        ((AppCompatRatingBar) rate).setIsIndicator(true);
                        review.setEnabled(false);
                    }

                    mainLayout.addView(layout);
                }

                // Action panel holding the expiry note and the submit button, added after all
                // rows.
                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.view_rate_action, null);
                TextView expiredInfo = (TextView) layout.findViewById(R.id.rate_expired_info);
                AppCompatButton btnSubmitRating = (AppCompatButton)layout.findViewById(R.id.submit_rating);
                btnSubmitRating.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same 1000 ms debounce as the retry tap, shared through lastClickTime.
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                            return;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();

                        // Checked before any dialog is shown, so an offline tap only shows a
                        // toast.
                        if (!AppHelper.isNetworkAvailable(getApplicationContext())) {
                            Toast.makeText(getApplicationContext(),
                                    "Error in connection.", Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }

                        // Made non-cancelable so the user cannot dismiss it while the post is
                        // running. Every branch of the callback dismisses it.
                        progressDialog = AppHelper.showLoadingDialog(PesananRateComment.this);
                        progressDialog.setMessage("Please wait...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        // The payload is built when the user taps, from the shared ProductRating
                        // objects, so it includes every edit made up to that moment.
                        JSONObject postRateData = buildRatePayload(productRatings);
                        // Local-path submit: the post carries the session's API token.
                        AuthorizedResultPoster rateTokenRequest = new AuthorizedResultPoster(
                                postRateData.toString(),
                                session.getApiToken(),
                                null,
                                progressDialog);
                        rateTokenRequest.postWithToken(new AuthorizedResultPoster.ResultCallback() {
                            @Override
                            public void onResult(String code, String url) {
                                // A null code and any code other than "112" or "9" only dismiss
                                // the dialog and leave the form open with its edits.
                                if (code != null) {
                                    // For "112" the dialog is dismissed and
                                    // AppHelper.fetchApiToken is called with the session. This
                                    // handler itself sends nothing again, so a new tap is needed
                                    // to resubmit.
                                    if (code.equals("112")) {
                                        progressDialog.dismiss();
                                        AppHelper.fetchApiToken(session,
                                                null,
                                                progressDialog);
                                    } else if (code.equals("9")) {
                                        // Code "9" ends the screen and hands the caller a result.
                                        progressDialog.dismiss();
                                        Intent i = new Intent();
                                        i.putExtra("proses", "ok");
                                        // The caller receives request result 2359 with extra
                                        // "proses" set to "ok".
                                        setResult(2359, i);
                                        PesananRateComment.this.finish();
                                    } else {
                                        progressDialog.dismiss();
                                    }
                                } else {
                                    progressDialog.dismiss();
                                }
                            }
                        });
                    }
                });
                // Enabling follows the last line's totalDay against its default_max_rate, even
                // when earlier rows were locked on their own values. The button also switches
                // between the primary and grey drawables.
                if (expired <= maxExpired) {
                    btnSubmitRating.setEnabled(true);
                    // Below API 16 (JELLY_BEAN) the older setBackgroundDrawable setter is used;
                    // from API 16 on, setBackground is used.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        btnSubmitRating.setBackgroundDrawable(getApplicationContext().getDrawable(R.drawable.btn_rounded_primary));
                    } else {
                        btnSubmitRating.setBackground(getApplicationContext().getDrawable(R.drawable.btn_rounded_primary));
                    }
                } else {
                    btnSubmitRating.setEnabled(false);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        btnSubmitRating.setBackgroundDrawable(getApplicationContext().getDrawable(R.drawable.btn_rounded_grey));
                    } else {
                        btnSubmitRating.setBackground(getApplicationContext().getDrawable(R.drawable.btn_rounded_grey));
                    }
                }
                // The note adds default_max_rate days to the last line's date_now, using
                // AppHelper.addDays.
                String msg = "* Expired " + AppHelper.addDays(date, maxExpired);
                expiredInfo.setText(msg);
                mainLayout.addView(layout);
            }
        } else {
            // Reached only when the user is logged out or has a customer id of the wrong length
            // while online.
            progressBar.setVisibility(View.GONE);
            notFoundPage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toolbar Up closes the screen. If this activity is the task root, MainActivity is started so
     * the user does not leave the app. finish() only schedules the close, so isTaskRoot() still
     * reflects this activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                if (isTaskRoot()) {
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // MainActivity is started before the default back handling finishes this activity, so a
        // screen opened as the task root does not end the task.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    /**
     * Asks the server for the transaction's line details and, in the callback, builds the same
     * rows and action panel as the local path in onCreate. It is called from onCreate and from the
     * no-connection retry. Each call appends rows to mainLayout without clearing what is already
     * there.
     */
    public final void fetchTransactionDetail(final String id_transaksi) {
        progressBar.setVisibility(View.VISIBLE);
        HashMap<String, Object> arguments = new HashMap<>();
        // The request names the server function and passes the transaction id.
        // AppHelper.buildOlshopRequest turns these arguments into the JSON body.
        arguments.put("funcName", "getPesananDetailNoToken");
        arguments.put("id_transaksi", id_transaksi);
        JSONObject fetchURL = AppHelper.buildOlshopRequest(arguments);
        // The fetcher receives the spinner and the no-connection view along with the request body.
        ContextResultFetcher fetchRequest = new ContextResultFetcher(PesananRateComment.this,
                fetchURL.toString(),
                progressBar,
                null,
                noConnectionLayout,
                null);
        fetchRequest.fetchResults(new ContextResultFetcher.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray result, String error) {
                // Starts empty on every callback and is filled only on the success path.
                List<OrderLine> navItems = new ArrayList<>();
                if (result != null) {
                    // Codes "112" and "20" both show the not-found page and build no rows.
                    if (error.equals("112")) {
                        progressBar.setVisibility(View.GONE);
                        notFoundPage.setVisibility(View.VISIBLE);
                    } else if (error.equals("20")) {
                        progressBar.setVisibility(View.GONE);
                        notFoundPage.setVisibility(View.VISIBLE);
                    } else {
                        // Code "-1" hides both status views and builds nothing, which leaves the
                        // screen blank.
                        if (!error.equals("-1")) {
                            progressBar.setVisibility(View.GONE);
                            notFoundPage.setVisibility(View.GONE);
                            // Every listed key must be present: getString and getInt throw on a
                            // missing key. A failure stops the loop, but lines parsed before it
                            // are still rendered.
                            try {
                                for (int i = 0; i < result.length(); i++) {
                                    JSONObject data = result.getJSONObject(i);
                                    // Only a few of these values reach the form: detail id,
                                    // product id, name, subcategory, image, price, rate,
                                    // rate_date, comment, date_now, total_hari and
                                    // default_max_rate.
                                    navItems.add(new OrderLine(
                                            data.getString("id_transaksi_detail"),
                                            data.getString("id_transaksi"),
                                            data.getString("waktu_transaksi"),
                                            data.getString("no_faktur"),
                                            data.getString("id_member"),
                                            data.getString("id_alamat"),
                                            data.getString("grandtotal"),
                                            data.getString("id_barang"),
                                            data.getString("nama_barang"),
                                            data.getString("subkategori"),
                                            data.getString("img"),
                                            data.getString("no_resi"),
                                            data.getString("tracking_status"),
                                            data.getString("payment_order_id"),
                                            data.getString("cara_bayar_status"),
                                            data.getString("harga"),
                                            data.getString("qty"),
                                            data.getString("subtotal"),
                                            data.getString("provinsi"),
                                            data.getString("kota"),
                                            data.getString("kecamatan"),
                                            data.getString("alamat_detil"),
                                            data.getString("telpon"),
                                            data.getString("nama_penerima"),
                                            data.getString("kode_pos"),
                                            data.getString("cara_bayar"),
                                            data.getString("biaya_packing"),
                                            data.getString("ongkir"),
                                            data.getString("rate"),
                                            data.getString("rate_date"),
                                            data.getString("comment"),
                                            data.getString("rate_max"),
                                            data.getString("date_now"),
                                            data.getInt("total_hari"),
                                            data.getInt("default_max_rate"),
                                            data.getString("voucher_total"),
                                            data.getString("voucher_kode"),
                                            data.getString("batal_keterangan"),
                                            data.getString("pengembalian_keterangan"),
                                            data.getString("isretur"),
                                            data.getString("qtyretur")));
                                }
                            } catch (JSONException e) {
                                // The error is only logged; the method goes on to build rows from
                                // whatever was parsed.
                                e.printStackTrace();
                            }

                            // From here on, the row building matches the local path in onCreate:
                            // the same last-item expiry values, the same per-row listeners and the
                            // same per-row lock.
                            List<ProductRating> productRatings = new ArrayList<>();

                            int expired, maxExpired;
                            String date = "";
                            expired = maxExpired = 0;

                            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                            for (int i = 0; i < navItems.size(); i++) {

                                ProductRating productRating = new ProductRating();
                                OrderLine item = navItems.get(i);
                                productRating.idTransaksiDetail = item.transactionDetailId;
                                productRating.idBarang = item.productId;
                                String savedRating = item.productRate;
                                productRating.rate = savedRating;
                                productRating.rateBefore = savedRating;
                                productRating.rateDate = item.productRateDate;
                                productRating.comment = item.productRateComment;
                                expired = item.totalDay;
                                maxExpired = item.defaultMaxRate;
                                date = item.dateNow;

                                productRatings.add(productRating);

                                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.view_rate_pesanan, null);
                                ImageView img = (ImageView) layout.findViewById(R.id.item_image);
                                TextView nama = (TextView) layout.findViewById(R.id.item_nama);
                                TextView subkategori = (TextView) layout.findViewById(R.id.item_subkategori);
                                TextView harga = (TextView) layout.findViewById(R.id.item_harga);
                                EditText review = (EditText) layout.findViewById(R.id.rate_review);
                                RatingBar rate = (RatingBar) layout.findViewById(R.id.rate_star);

                                Glide.with(getApplicationContext()).load(AppHelper.getProductImageUrl(item.productImg))
                                        .apply(new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.image300_300))
                                        .into(img);
                                nama.setText(item.productName);
                                subkategori.setText(item.productSubcategory);
                                harga.setText(AppUtils.formatRupiah(item.productPrice));
                                review.setText(item.productRateComment);

                                final int index = i;
                                review.addTextChangedListener(new TextWatcher() {
                                    public void afterTextChanged(Editable editable) {
                                    }

                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                    }

                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        // Same as the local path: the trimmed comment is written
                                        // onto this row's shared ProductRating.
                                        productRating.comment = s.toString().trim();
                                        productRatings.set(index, productRating);
                                    }
                                });
                                ((AppCompatRatingBar) rate).setRating(Float.parseFloat(savedRating));
                                ((AppCompatRatingBar) rate).setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                                    @Override
                                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                                        // The bar value is read back and rounded to a whole star,
                                        // so 4.5 is stored as "5".
                                        rating = ratingBar.getRating();
                                        int roundRating = Math.round(rating);
                                        productRating.rate = String.valueOf(roundRating);
                                        productRatings.set(index, productRating);
                                    }
                                });
                                // Each row is locked independently when its total_hari exceeds its
                                // default_max_rate.
                                if (item.totalDay <= maxExpired) {
                                    ((AppCompatRatingBar) rate).setIsIndicator(false);
                                    review.setEnabled(true);
                                } else {
                                    ((AppCompatRatingBar) rate).setIsIndicator(true);
                                    review.setEnabled(false);
                                }

                                mainLayout.addView(layout);
                            }

                            // The action panel is appended after the fetched rows and uses the
                            // last fetched line's expiry values.
                            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.view_rate_action, null);
                            TextView expiredInfo = (TextView) layout.findViewById(R.id.rate_expired_info);
                            AppCompatButton btnSubmitRating = (AppCompatButton)layout.findViewById(R.id.submit_rating);
                            btnSubmitRating.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Shares the 1000 ms debounce with the retry tap and with the
                                    // local-path submit.
                                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                                        return;
                                    }
                                    lastClickTime = SystemClock.elapsedRealtime();

                                    if (!AppHelper.isNetworkAvailable(getApplicationContext())) {
                                        Toast.makeText(getApplicationContext(),
                                                "Error in connection.", Toast.LENGTH_SHORT)
                                                .show();
                                        return;
                                    }

                                    progressDialog = AppHelper.showLoadingDialog(PesananRateComment.this);
                                    progressDialog.setMessage("Please wait...");
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();

                                    // The payload is built at tap time from the productRatings
                                    // list created in this callback.
                                    JSONObject postData = buildRatePayload(productRatings);

                                    // Unlike the local path, this post goes through ResultPoster
                                    // with the activity context and no session token.
                                    ResultPoster rateRequest = new ResultPoster(PesananRateComment.this,
                                            postData.toString(),
                                            null,
                                            progressDialog);
                                    rateRequest.postRequest(new ResultPoster.ResultCallback() {
                                        @Override
                                        public void onResult(String code, String url) {
                                            if (code != null) {
                                                // Here "112" only dismisses the dialog; no token
                                                // refresh is attempted.
                                                if (code.equals("112")) {
                                                    progressDialog.dismiss();
                                                } else if (code.equals("9")) {
                                                    // On "9" the same 2359 result is set, and
                                                    // MainActivity is then opened if this activity was
                                                    // the task root.
                                                    progressDialog.dismiss();
                                                    Intent i = new Intent();
                                                    i.putExtra("proses", "ok");
                                                    setResult(2359, i);
                                                    PesananRateComment.this.finish();
                                                    if (isTaskRoot()) {
                                                        Intent intent = new Intent(PesananRateComment.this, MainActivity.class);
                                                        startActivity(intent);
                                                    }
                                                } else {
                                                    progressDialog.dismiss();
                                                }
                                            } else {
                                                progressDialog.dismiss();
                                            }
                                        }
                                    });
                                }
                            });
                            // The same enable and drawable choice as the local path, driven by the
                            // last fetched line.
                            if (expired <= maxExpired) {
                                btnSubmitRating.setEnabled(true);
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    btnSubmitRating.setBackgroundDrawable(getApplicationContext().getDrawable(R.drawable.btn_rounded_primary));
                                } else {
                                    btnSubmitRating.setBackground(getApplicationContext().getDrawable(R.drawable.btn_rounded_primary));
                                }
                            } else {
                                btnSubmitRating.setEnabled(false);
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    btnSubmitRating.setBackgroundDrawable(getApplicationContext().getDrawable(R.drawable.btn_rounded_grey));
                                } else {
                                    btnSubmitRating.setBackground(getApplicationContext().getDrawable(R.drawable.btn_rounded_grey));
                                }
                            }

                            // The expiry note is computed from the last fetched line's date_now
                            // and default_max_rate.
                            String msg = "* Expired " + AppHelper.addDays(date, maxExpired);
                            expiredInfo.setText(msg);
                            mainLayout.addView(layout);
                        } else {
                            // Path for code "-1": both status views are hidden and nothing is
                            // added.
                            progressBar.setVisibility(View.GONE);
                            notFoundPage.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // A null result always hides the spinner before the error code is checked.
                    progressBar.setVisibility(View.GONE);
                    // navItems is still empty on this branch, so the checks for codes "102" and
                    // "20" always run.
                    if (navItems.size() == 0) {
                        if (error.equals("102")) {
                            notFoundPage.setVisibility(View.VISIBLE);
                        }
                        if (error.equals("20")) {
                            progressBar.setVisibility(View.GONE);
                            notFoundPage.setVisibility(View.VISIBLE);
                        }
                    }
                    // When the device is offline, the not-found page is hidden again, even if code
                    // "102" or "20" just showed it.
                    if (!AppHelper.isNetworkAvailable(getApplicationContext())) {
                        notFoundPage.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Wraps all ratings into one request of the form {"class":..., "name":"insertRateProduct",
     * "param":{"items":[...]}}. There is one item per ProductRating, in list order, each with the
     * detail id, product id, new and previous rate, rate date and comment. With two rows, items
     * has two objects, in the same order as the rows on screen.
     */
    public final JSONObject buildRatePayload(List<ProductRating> ratings) {
        JSONArray items = new JSONArray();
        JSONObject root = new JSONObject();
        try {
            // The class and method names identify the server handler that stores the ratings.
            root.put("class", "_ol_shop/Olshop");
            root.put("name", "insertRateProduct");
            for (ProductRating productRating : ratings) {
                JSONObject itemJson = new JSONObject();
                // Each item has its own try block: an item that fails part way is logged, is still
                // appended with the fields put so far, and the loop continues.
                try {
                    itemJson.put("id_transaksi_detail", productRating.idTransaksiDetail);
                    itemJson.put("id_barang", productRating.idBarang);
                    // The rate is sent as the string produced by the rating listener or loaded
                    // from the server, not as a number.
                    itemJson.put("rate", productRating.rate);
                    itemJson.put("rate_before", productRating.rateBefore);
                    itemJson.put("rate_date", productRating.rateDate);
                    // A null comment removes the key under JSONObject.put, so that item is sent
                    // without "comment".
                    itemJson.put("comment", productRating.comment);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                items.put(itemJson);
            }
            // The items array is nested under "param" rather than placed at the top level.
            JSONObject param = new JSONObject();
            param.put("items", items);
            root.put("param", param);
        } catch (JSONException e) {
            // If a top-level put fails, the partly filled root is still returned and posted.
            e.printStackTrace();
        }
        return root;
    }
}
