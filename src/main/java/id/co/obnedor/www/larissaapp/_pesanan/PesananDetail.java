/*
 * Shows one order's details. It reads the order id and four action flags from the launching
 * intent, fetches the order's lines from the backend, and fills the item rows, totals, address,
 * payment, voucher and shipping-number views from them. onCreate binds views and click listeners
 * and then calls loadOrderDetail, whose callback uses the returned code to pick the not-found
 * page, the content, or neither. The cancel, return and rate buttons open child screens for a
 * result, and onActivityResult reloads the order when one of them reports success. Every listener
 * shares one click timestamp, so an accepted tap on any button blocks taps on all of them for one
 * second.
 */
package id.co.obnedor.www.larissaapp._pesanan;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.annimon.stream.Stream;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.format.AppUtils;
import app.order.model.OrderLine;
import app.home.model.PaymentMethod;
import app.larissa.network.ResultArrayFetcher;

import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are public fields bound in onCreate; loadOrderDetail and the click listeners read them, so
 * each must be bound before the first fetch or tap that uses it.
 */
public class PesananDetail extends AppCompatActivity {
    public View returnButton;
    public View cancelButton;
    public View rateButton;
    public View trackButton;
    public View notFoundPage;
    public View mainContent;
    public View noConnectionLayout;

    public TextView returnText;
    public TextView cancelText;

    public TextView subtotalText;
    public TextView packingText;
    public TextView shippingText;
    public TextView totalPaidText;
    public TextView transactionNoText;
    public TextView transactionTimeText;
    public TextView resiText;
    public TextView voucherText;
    public TextView totalVoucherText;

    public TextView addressText;
    public TextView payTitle;

    public ProgressBar progressBar;
    public ImageView payIcon;
    public LinearLayout itemsLayout;
    public SessionPrefs sessionManager;
    public View noResiLayout;

    /**
     * Time of the last accepted tap, from SystemClock.elapsedRealtime; every listener in this
     * screen reads and writes it, so the debounce spans buttons rather than applying per button.
     */
    public long lastClickTime = 0;
    public String orderId;

    /**
     * Set once in onCreate from intent extras; each one only decides whether its button is shown.
     */
    public boolean hasCancel = false;
    public boolean hasReturn = false;
    public boolean hasRate = false;
    public boolean canTrack = false;

    /**
     * Requests the lines of one order and renders them in the result callback. The reload paths
     * hide the content, not-found and no-connection views and show the progress bar before
     * calling, so the callback only reveals the page that applies. progressBar and
     * noConnectionLayout are passed to the fetcher, so those fields must already be bound.
     */
    private void loadOrderDetail(String orderId) {
        HashMap<String, Object> params = new HashMap<>();
        // funcName selects the backend routine; AppHelper.buildOlshopRequest turns the map into
        // the JSON object whose text is sent.
        params.put("funcName", "getPesananDetail");
        params.put("id_transaksi", orderId);
        JSONObject jsonParams = AppHelper.buildOlshopRequest(params);

        ResultArrayFetcher fetcher = new ResultArrayFetcher(
                jsonParams.toString(),
                sessionManager.getApiToken(),
                progressBar,
                null,
                noConnectionLayout,
                null
        );
        fetcher.fetchResults(new ResultArrayFetcher.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray result, String code) {
                // Created before the null check, so the null-result branch can test its size,
                // which is always zero there.
                List<OrderLine> itemList = new ArrayList<>();

                // Dispatch on the code string: 112 and 20 show not-found, -1 only clears the
                // spinner and the not-found page, and every other code renders the lines.
                if (result != null) {
                    if (code.equals("112")) {
                        progressBar.setVisibility(View.GONE);
                        notFoundPage.setVisibility(View.VISIBLE);
                        // Besides showing not-found, code 112 asks AppHelper to fetch the
                        // session's API token again; this load itself is not retried.
                        AppHelper.fetchApiToken(sessionManager, progressBar, null);
                    } else if (code.equals("20")) {
                        progressBar.setVisibility(View.GONE);
                        notFoundPage.setVisibility(View.VISIBLE);
                    } else if (!code.equals("-1")) {
                        progressBar.setVisibility(View.GONE);
                        notFoundPage.setVisibility(View.GONE);
                        mainContent.setVisibility(View.VISIBLE);

                        try {
                            // getString throws JSONException for a missing key and getInt also for
                            // a value it cannot read as an int; the catch sits outside the loop,
                            // so the first bad row ends parsing and only the rows before it are
                            // rendered.
                            for (int i = 0; i < result.length(); i++) {
                                JSONObject obj = result.getJSONObject(i);
                                OrderLine item = new OrderLine(
                                        obj.getString("id_transaksi_detail"),
                                        obj.getString("id_transaksi"),
                                        obj.getString("waktu_transaksi"),
                                        obj.getString("no_faktur"),
                                        obj.getString("id_member"),
                                        obj.getString("id_alamat"),
                                        obj.getString("grandtotal"),
                                        obj.getString("id_barang"),
                                        obj.getString("nama_barang"),
                                        obj.getString("subkategori"),
                                        obj.getString("img"),
                                        obj.getString("no_resi"),
                                        obj.getString("tracking_status"),
                                        obj.getString("payment_order_id"),
                                        obj.getString("cara_bayar_status"),
                                        obj.getString("harga"),
                                        obj.getString("qty"),
                                        obj.getString("subtotal"),
                                        obj.getString("provinsi"),
                                        obj.getString("kota"),
                                        obj.getString("kecamatan"),
                                        obj.getString("alamat_detil"),
                                        obj.getString("telpon"),
                                        obj.getString("nama_penerima"),
                                        obj.getString("kode_pos"),
                                        obj.getString("cara_bayar"),
                                        obj.getString("biaya_packing"),
                                        obj.getString("ongkir"),
                                        obj.getString("rate"),
                                        obj.getString("rate_date"),
                                        obj.getString("comment"),
                                        obj.getString("rate_max"),
                                        obj.getString("date_now"),
                                        obj.getInt("total_hari"),
                                        obj.getInt("default_max_rate"),
                                        obj.getString("voucher_total"),
                                        obj.getString("voucher_kode"),
                                        obj.getString("batal_keterangan"),
                                        obj.getString("pengembalian_keterangan"),
                                        obj.getString("isretur"),
                                        obj.getString("qtyretur")
                                );
                                itemList.add(item);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The parsed list is handed to AppHelper even when a parse error left it
                        // short or empty.
                        AppHelper.setOrderLines(itemList);
                        // Clears rows from an earlier load; a reload after refresh or a child
                        // screen would otherwise append a second copy of every line.
                        itemsLayout.removeAllViews();

                        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        double totalAmount = 0;

                        for (int i = 0; i < itemList.size(); i++) {
                            OrderLine item = itemList.get(i);
                            // Inflated without a parent, so the row joins the screen only through
                            // the addView call below.
                            LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.view_item_produk_detail_pesanan, null);

                            ImageView imgItem = itemView.findViewById(R.id.item_image);
                            // Glide: load the product image
                            RequestBuilder<Drawable> glideRequest = Glide.with(getApplicationContext()).load(AppHelper.getProductImageUrl(item.image));
                            // Center-crops the image, caches both source and resized data on disk
                            // with DiskCacheStrategy.ALL, and shows the square placeholder until
                            // loading finishes.
                            glideRequest.apply(new com.bumptech.glide.request.RequestOptions().centerCrop().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).placeholder(R.drawable.image300_300));
                            glideRequest.into(imgItem);

                            TextView txtPrice = itemView.findViewById(R.id.item_price);
                            TextView txtQty = itemView.findViewById(R.id.item_qty);
                            TextView txtQtyDisplay = itemView.findViewById(R.id.item_qty_display);
                            TextView txtNama = itemView.findViewById(R.id.item_nama);
                            TextView txtKategori = itemView.findViewById(R.id.item_kategori);

                            txtNama.setText(item.productName);
                            txtKategori.setText(item.subcategory);
                            // Price goes through formatRupiah while the quantity is shown raw
                            // twice, once plain and once with an x prefix, for example 3 and x3.
                            txtPrice.setText(AppUtils.formatRupiah(item.price));
                            txtQty.setText(String.valueOf(item.quantity));
                            txtQtyDisplay.setText("x" + item.quantity);

                            // Only the exact string 1 shows the per-line return block; any other
                            // value, including 0 or an empty string, hides it.
                            if (item.isRetur.equals("1"))
                                itemView.findViewById(R.id.lyt_retur_produk).setVisibility(View.VISIBLE);
                            else
                                itemView.findViewById(R.id.lyt_retur_produk).setVisibility(View.GONE);

                            TextView txtQtyRetur = itemView.findViewById(R.id.item_qty_retur);
                            // The returned quantity is written even when its block is hidden.
                            txtQtyRetur.setText(item.qtyRetur);

                            itemsLayout.addView(itemView);

                            // The subtotal sums the per-line subtotal strings rather than price
                            // times quantity; each must parse as a double or parseDouble throws,
                            // and this callback has no catch for it. Example: lines with subtotals
                            // 50000 and 25000 give 75000.0.
                            totalAmount += Double.parseDouble(item.subtotal);
                        }

                        // String.valueOf on the double yields text such as 75000.0, and that is
                        // the form passed to formatRupiah.
                        subtotalText.setText(AppUtils.formatRupiah(String.valueOf(totalAmount)));
                        OrderLine firstItem;

                        // Order-wide fields such as fees, total, address, payment, voucher and
                        // shipping number come from the first line only; with no lines none of
                        // these views are touched and they keep their earlier text.
                        if (itemList.size() > 0) {
                            firstItem = itemList.get(0);

                            // The colour is set to the active red before the test, so each load
                            // recomputes it; a cancel reason of three or more characters after
                            // trimming greys the button, disables it and relabels it. Example: "
                            // ok " trims to length 2 and stays red, while "salah" greys and
                            // disables it.
                            cancelButton.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.red_300));
                            if (firstItem.cancelReason.trim().length() > 2) {
                                cancelButton.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.grey_20));
                                cancelButton.setEnabled(false);
                                cancelText.setText("Dalam proses pembatalan");
                            }

                            // Same rule for the return button: colorPrimary first, then grey,
                            // disabled and relabelled when the trimmed return reason has three or
                            // more characters.
                            returnButton.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                            if (firstItem.returnReason.trim().length() > 2) {
                                returnButton.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.grey_20));
                                returnButton.setEnabled(false);
                                returnText.setText("Dalam proses pengembalian");
                            }

                            // Example: recipient A, phone 0812, detail D, district K, city C,
                            // province P and postal code 12345 give "A (0812)", "D", "K - C", "P"
                            // and "12345" on five lines.
                            String addressFormatted = String.format("%s (%s)\n%s\n%s - %s\n%s\n%s",
                                    firstItem.recipientName,
                                    firstItem.phone,
                                    firstItem.addressDetail,
                                    firstItem.district,
                                    firstItem.city,
                                    firstItem.province,
                                    firstItem.postalCode);
                            addressText.setText(addressFormatted);

                            List<PaymentMethod> paymentMethods = new ArrayList<>();
                            paymentMethods.add(new PaymentMethod("GoPay", "GoPay e-wallet", R.drawable.gpay, false, "Bayar dengan GoPay e-wallet"));
                            paymentMethods.add(new PaymentMethod("ShopeePay", "ShopeePay e-wallet", R.drawable.shpe, false, "Bayar dengan ShopeePay e-wallet"));
                            paymentMethods.add(new PaymentMethod("Credit/Debit", "Kartu Kredit/Debit", R.drawable.creditdebitcard, false, "Bayar dengan Kartu Visa, MasterCard, JBC, atau Amex"));

                            // Compares the stored payment method with the three titles after
                            // lowercasing both, so GOPAY and gopay match alike, and shows the
                            // label of the match. single() in this stream library throws when no
                            // element or more than one element matches, so a method outside these
                            // three ends the callback here, before the fees and totals below are
                            // set.
                            String paymentTitle = Stream.of(paymentMethods)
                                    .filter(t -> t.title.toLowerCase().equals(firstItem.paymentMethod.toLowerCase()))
                                    .map(t -> t.label)
                                    .single();
                            payTitle.setText(paymentTitle);

                            // The icon uses the same lowercase comparison; a value matching none
                            // of the three leaves the icon as it was.
                            if (firstItem.paymentMethod.toLowerCase().equals("gopay")) {
                                payIcon.setImageResource(R.drawable.gpay);
                            } else if (firstItem.paymentMethod.toLowerCase().equals("shopeepay")) {
                                payIcon.setImageResource(R.drawable.shpe);
                            } else if (firstItem.paymentMethod.toLowerCase().equals("credit/debit")) {
                                payIcon.setImageResource(R.drawable.creditdebitcard);
                            }

                            // Fees and grand total are formatted straight from the first line's
                            // strings, not recomputed from the item subtotal above.
                            packingText.setText(AppUtils.formatRupiah(firstItem.packingFee));
                            shippingText.setText(AppUtils.formatRupiah(firstItem.shippingFee));
                            totalPaidText.setText(AppUtils.formatRupiah(firstItem.grandTotal));
                            transactionNoText.setText(firstItem.invoiceNumber);
                            transactionTimeText.setText(AppHelper.formatDateTime(firstItem.transactionTime));
                            resiText.setText(firstItem.resiNumber);

                            // A voucher code of five or more characters counts as applied and
                            // shows code, amount and discount; shorter codes, including an empty
                            // one, show a zero discount and leave voucherText as it was.
                            if (firstItem.voucherCode.length() > 4) {
                                voucherText.setText(firstItem.voucherCode + " | " + AppUtils.formatRupiah(firstItem.voucherTotal));
                                totalVoucherText.setText("-" + AppUtils.formatRupiah(firstItem.voucherTotal));
                            } else {
                                totalVoucherText.setText("-Rp 0");
                            }

                            // The shipping-number block appears for numbers longer than five
                            // characters; only onCreate hides it, so once shown it stays visible
                            // across reloads.
                            if (firstItem.resiNumber.length() > 5)
                                noResiLayout.setVisibility(View.VISIBLE);

                            trackButton = findViewById(R.id.btnLacak);
                        }
                    } else {
                        // Code -1 hides the spinner and the not-found page without showing the
                        // content.
                        progressBar.setVisibility(View.GONE);
                        notFoundPage.setVisibility(View.GONE);
                    }
                } else {
                    // Null result: no lines were parsed, so both size checks pass and only the
                    // code chooses; 102 and 20 show the not-found page.
                    progressBar.setVisibility(View.GONE);
                    if (itemList.size() == 0 && code.equals("102"))
                        notFoundPage.setVisibility(View.VISIBLE);
                    if (itemList.size() == 0 && code.equals("20")) {
                        progressBar.setVisibility(View.GONE);
                        notFoundPage.setVisibility(View.VISIBLE);
                    }
                    // With no network the not-found page is hidden again, even after code 102 or
                    // 20.
                    if (!AppHelper.isNetworkAvailable(getApplicationContext())) {
                        notFoundPage.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Each request code matches a child screen started in onCreate: 2359 for rating, 1820 for
     * cancellation and 1829 for return. On success the views go back to the loading state and the
     * order is fetched again. Code 1934 from tracking has no branch, so returning from tracking
     * leaves the screen as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2359 && data != null) {
            // The rating screen reports under the key proses and the other two under status, and
            // the value must be the string ok; getExtras() is used directly, so a result intent
            // reaching this check must carry extras.
            if (data.getExtras().get("proses").toString().equals("ok")) {
                progressBar.setVisibility(View.VISIBLE);
                mainContent.setVisibility(View.GONE);
                notFoundPage.setVisibility(View.GONE);
                noConnectionLayout.setVisibility(View.GONE);
                loadOrderDetail(orderId);
            }
        }

        if (requestCode == 1820 && data != null) {
            if (data.getExtras().get("status").toString().equals("ok")) {
                progressBar.setVisibility(View.VISIBLE);
                mainContent.setVisibility(View.GONE);
                notFoundPage.setVisibility(View.GONE);
                noConnectionLayout.setVisibility(View.GONE);
                loadOrderDetail(orderId);
            }
        }

        if (requestCode == 1829 && data != null) {
            if (data.getExtras().get("status").toString().equals("ok")) {
                progressBar.setVisibility(View.VISIBLE);
                mainContent.setVisibility(View.GONE);
                notFoundPage.setVisibility(View.GONE);
                noConnectionLayout.setVisibility(View.GONE);
                loadOrderDetail(orderId);
            }
        }
    }

    /**
     * Binds views, reads intent extras, wires listeners, then starts the first fetch. Everything
     * runs inside one try with an empty catch, so an exception such as a missing flag extra stops
     * setup at that statement without any message, leaving later views unbound and no fetch
     * started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pesanan_fragment_tab_detail);

        try {
            AppHelper.loadAppSettings();

            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setTitle("Rincian Pesanan");
            }

            // The order id sent with every fetch and passed to the cancel, return and rate
            // screens.
            orderId = getIntent().getStringExtra("id_transaksi");

            // Each flag is true for any extra other than the exact string false, so true, 1 or an
            // empty string all show the button; a missing extra gives null, and the equals call
            // then throws into the outer catch.
            hasCancel = !getIntent().getStringExtra("batal").equals("false");
            hasReturn = !getIntent().getStringExtra("pengembalian").equals("false");
            hasRate = !getIntent().getStringExtra("rate").equals("false");
            canTrack = !getIntent().getStringExtra("lacak").equals("false");

            returnText = findViewById(R.id.textAjukanPengembalian);
            cancelText = findViewById(R.id.textAjukanPembatalan);

            cancelButton = findViewById(R.id.btnAjukanBatal);
            cancelButton.setVisibility(hasCancel ? View.VISIBLE : View.GONE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Drops a tap that comes within 1000 ms of the last accepted tap on any button
                    // here. Example: an accepted tap at 5000 ms blocks taps until 6000 ms, and a
                    // tap at 5600 ms is dropped without moving the timestamp.
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();

                    // Checked before opening the child screen; offline, only a toast is shown and
                    // nothing is started.
                    if (AppHelper.isNetworkAvailable(getApplicationContext())) {
                        Intent intent = new Intent(getApplicationContext(), PesananPembatalan.class);
                        intent.putExtra("id_transaksi", orderId);
                        // onActivityResult reloads the order when this request code returns status
                        // ok.
                        startActivityForResult(intent, 1820);
                    } else {
                        Toast.makeText(getApplicationContext(), "Error in connection.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            returnButton = findViewById(R.id.btnAjukanPengembalian);
            returnButton.setVisibility(hasReturn ? View.VISIBLE : View.GONE);
            returnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();

                    if (AppHelper.isNetworkAvailable(getApplicationContext())) {
                        Intent intent = new Intent(getApplicationContext(), PesananPengembalian.class);
                        intent.putExtra("id_transaksi", orderId);
                        // Handled like 1820 in onActivityResult: status ok triggers a reload.
                        startActivityForResult(intent, 1829);
                    } else {
                        Toast.makeText(getApplicationContext(), "Error in connection.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            rateButton = findViewById(R.id.btnRateProduk);
            trackButton = findViewById(R.id.btnLacak);

            rateButton.setVisibility(hasRate ? View.VISIBLE : View.GONE);
            rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();

                    if (AppHelper.isNetworkAvailable(getApplicationContext())) {
                        Intent intent = new Intent(getApplicationContext(), PesananRateComment.class);
                        intent.putExtra("id_transaksi", orderId);
                        // This screen's result is read under the key proses rather than status.
                        startActivityForResult(intent, 2359);
                    } else {
                        Toast.makeText(getApplicationContext(), "Error in connection.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            trackButton.setVisibility(canTrack ? View.VISIBLE : View.GONE);
            trackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();

                    if (AppHelper.isNetworkAvailable(getApplicationContext())) {
                        Intent intent = new Intent(getApplicationContext(), PesananTrackOrder.class);
                        // Sends the shipping number as currently displayed, trimmed, so it
                        // reflects the last rendered load; before any load it is whatever text the
                        // layout starts with.
                        intent.putExtra("no_resi", resiText.getText().toString().trim());
                        startActivityForResult(intent, 1934);
                    } else {
                        Toast.makeText(getApplicationContext(), "Error in connection.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Bound after the listeners above, which read these fields only when tapped, not while
            // onCreate runs.
            subtotalText = findViewById(R.id.item_subtototal_produk);
            packingText = findViewById(R.id.item_biaya_packing);
            shippingText = findViewById(R.id.item_subtotal_pengiriman);
            totalPaidText = findViewById(R.id.item_total_bayar);
            transactionNoText = findViewById(R.id.item_no_transaksi);
            transactionTimeText = findViewById(R.id.item_waktu_transaksi);
            resiText = findViewById(R.id.item_no_resi);
            voucherText = findViewById(R.id.item_voucher);
            totalVoucherText = findViewById(R.id.item_total_voucher);
            noResiLayout = findViewById(R.id.lyt_noresi);

            // Both start hidden; loadOrderDetail reveals the content on success and the
            // shipping-number block only when a number is long enough.
            noResiLayout.setVisibility(View.GONE);
            mainContent = findViewById(R.id.lyt_main_pesanan);
            mainContent.setVisibility(View.GONE);

            sessionManager = new SessionPrefs(getApplicationContext());
            progressBar = findViewById(R.id.progress_bar);
            itemsLayout = findViewById(R.id.lyt_pesanan_items);

            addressText = findViewById(R.id.item_alamat_pengiriman);
            payIcon = findViewById(R.id.payicon);
            payTitle = findViewById(R.id.payicontitle);

            // Refresh returns every page to the loading state and fetches again, sharing the same
            // debounce timestamp.
            findViewById(R.id.view_refresh).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();

                    progressBar.setVisibility(View.VISIBLE);
                    mainContent.setVisibility(View.GONE);
                    notFoundPage.setVisibility(View.GONE);
                    noConnectionLayout.setVisibility(View.GONE);
                    loadOrderDetail(orderId);
                }
            });

            // Bound before the login check below, which may show it.
            notFoundPage = findViewById(R.id.not_found_page);
            notFoundPage.setVisibility(View.GONE);

            // When online, a session that is not logged in or whose customer id is not exactly 13
            // characters shows not-found; the fetch at the end still runs.
            if (!sessionManager.isLoggedIn() || sessionManager.getCustomerId().length() != 13) {
                if (AppHelper.isNetworkAvailable(getApplicationContext())) {
                    progressBar.setVisibility(View.GONE);
                    notFoundPage.setVisibility(View.VISIBLE);
                }
            }

            // Must be bound before loadOrderDetail, which passes it to the fetcher.
            noConnectionLayout = findViewById(R.id.lyt_no_connection);
            noConnectionLayout.setVisibility(View.GONE);
            noConnectionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();

                    // Unlike refresh, this path leaves notFoundPage as it is.
                    progressBar.setVisibility(View.VISIBLE);
                    mainContent.setVisibility(View.GONE);
                    noConnectionLayout.setVisibility(View.GONE);
                    loadOrderDetail(orderId);
                }
            });

            // Runs last so that every field the fetch and its callback read, such as progressBar,
            // noConnectionLayout, sessionManager and the text views, is already bound.
            loadOrderDetail(orderId);
        } catch (Exception e) {
        }
    }

    /**
     * Returns true for every menu item, consuming it; only the toolbar's home arrow acts, by going
     * back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
}
