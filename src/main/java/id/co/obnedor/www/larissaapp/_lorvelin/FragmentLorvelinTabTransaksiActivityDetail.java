/*
 * Shows the detail screen for one sales transaction. The header figures come from the launching
 * Intent's string extras and are shown at once in onCreate. The line items are fetched from the
 * server by loadDetail and drawn as rows under the service ("JASA") and goods ("BARANG") sections.
 * loadDetail reads the transactionId and session fields, so onCreate must set both before its
 * first call. The no-connection view calls loadDetail again as a retry. Item rows are built in
 * code and borrow the LayoutParams of the XML header views so that each value lines up under its
 * column title.
 */
package id.co.obnedor.www.larissaapp._lorvelin;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.format.AppUtils;
import app.larissa.network.SecondaryResultArrayFetcher;

import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity with no saved state of its own; every field is set up in onCreate and later read by
 * loadDetail and its callback.
 */
public class FragmentLorvelinTabTransaksiActivityDetail extends AppCompatActivity {
    /**
     * Read from the "id_transaksi" extra and sent as the lookup key on each fetch, including
     * retries.
     */
    public String transactionId;
    public SessionPrefs session;

    public TextView transactionIdText, timeText, cashierIdText, customerIdText, memberTypeText;
    public TextView totalText, paymentMethodText, giftCardText, edcFeeText, grandTotalText;
    public View separatorView;
    public LinearLayout serviceLayout, goodsLayout, headerLayout;
    public ProgressBar progressBar;
    public View mainLayout, noConnectionLayout;

    /**
     * Elapsed-realtime timestamp, in milliseconds, of the last retry click that was accepted;
     * starts at 0 so the first click passes.
     */
    public long lastClickTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_lorvelin_tab_transaksi_activity_detail);

        mainLayout = findViewById(R.id.main_layout);
        // The main content stays hidden until the fetch callback gets a non-null array, so a
        // failed first load never shows a half-filled screen.
        mainLayout.setVisibility(View.GONE);

        noConnectionLayout = findViewById(R.id.lyt_no_connection);
        noConnectionLayout.setVisibility(View.GONE);

        // The retry tap hides the no-connection view and fetches again. The header texts set in
        // onCreate are left as they are.
        noConnectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounce: a click less than 1000 ms after the last accepted one is dropped. For
                // example, with a click accepted at 5000, a tap at 5600 gives 600 and returns, and
                // a tap at 6100 gives 1100 and reloads.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                // Only accepted clicks update the timestamp, so a burst of rapid taps cannot keep
                // pushing the window forward.
                lastClickTime = SystemClock.elapsedRealtime();

                noConnectionLayout.setVisibility(View.GONE);
                loadDetail();
            }
        });

        // The same bar is given to the fetcher and is hidden again in every branch of the
        // callback.
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        session = new SessionPrefs(getApplicationContext());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("Detail Transaksi");
        }

        // getStringExtra returns null for any key the caller did not put in the Intent, and that
        // null is passed straight on to the views.
        Intent intent = getIntent();
        transactionId = intent.getStringExtra("id_transaksi");
        String transactionTime   = intent.getStringExtra("waktu");
        String cashierId         = intent.getStringExtra("id_kasir");
        String customerId        = intent.getStringExtra("id_customer");
        String memberType        = intent.getStringExtra("tipe_member");
        String subtotal          = intent.getStringExtra("subtotal");
        String paymentMethod     = intent.getStringExtra("cara_bayar");
        String giftCard          = intent.getStringExtra("gift_card");
        String edcFee            = intent.getStringExtra("edc_persen_rp");
        String total             = intent.getStringExtra("total");

        transactionIdText = findViewById(R.id.ht_id_transaksi);
        timeText          = findViewById(R.id.ht_waktu);
        cashierIdText     = findViewById(R.id.ht_id_kasir);
        customerIdText    = findViewById(R.id.ht_idcustomer);
        memberTypeText    = findViewById(R.id.ht_tipe_member);
        paymentMethodText = findViewById(R.id.ht_cara_bayar);
        totalText         = findViewById(R.id.ht_total);
        giftCardText      = findViewById(R.id.ht_gift_card);
        edcFeeText        = findViewById(R.id.ht_biaya_edc);
        grandTotalText    = findViewById(R.id.ht_grand_total);

        // The "subtotal" extra fills totalText, and the "total" extra fills grandTotalText; the
        // money values pass through AppUtils.formatNumber, while the gift card and payment method
        // are shown raw.
        paymentMethodText.setText(paymentMethod);
        totalText.setText(AppUtils.formatNumber(subtotal));
        giftCardText.setText(giftCard);
        edcFeeText.setText(AppUtils.formatNumber(edcFee));
        grandTotalText.setText(AppUtils.formatNumber(total));

        transactionIdText.setText(transactionId);
        timeText.setText(transactionTime);
        cashierIdText.setText(cashierId);
        customerIdText.setText(customerId);
        memberTypeText.setText(memberType);

        serviceLayout = findViewById(R.id.lyt_jasa);
        goodsLayout   = findViewById(R.id.lyt_barang);
        headerLayout  = findViewById(R.id.lyt_ht_id_transaksi);
        separatorView = findViewById(R.id.space_between_jasa_barang);

        // All three parts start hidden. The item loop in the callback shows only the sections
        // whose category actually appears in the response.
        separatorView.setVisibility(View.GONE);
        serviceLayout.setVisibility(View.GONE);
        goodsLayout.setVisibility(View.GONE);

        // Must come after the transactionId and session fields are set, because loadDetail reads
        // both.
        loadDetail();
    }

    /**
     * Builds a "historyTransaksiDetail" request for the current transactionId and hands it to a
     * SecondaryResultArrayFetcher. In its callback, it either handles a status code or turns the
     * returned array into item rows.
     */
    public final void loadDetail() {
        // prepare json to send
        HashMap<String, String> map  = new HashMap<>();
        map.put("funcName", "historyTransaksiDetail");
        map.put("id_transaksi", transactionId);

        // The map is turned into a JSONObject by AppHelper, and that object's string form is the
        // first argument to the fetcher.
        JSONObject jsonObject = AppHelper.buildAndroRequest(map);

        // The session's API token goes with the request. progressBar and noConnectionLayout are
        // the only views handed to the fetcher; the other two arguments are null.
        SecondaryResultArrayFetcher fetcher = new SecondaryResultArrayFetcher(
            jsonObject.toString(),
            session.getApiToken(),
            progressBar,
            null,
            noConnectionLayout,
            null
        );

        fetcher.fetchResults(new SecondaryResultArrayFetcher.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray jsonArray, String resultCode) {
                // A null array only hides the progress bar, so mainLayout stays hidden after that
                // response.
                if (jsonArray != null) {
                    // resultCode must be non-null whenever jsonArray is non-null, or equals
                    // throws. Only "112" is handed to AppHelper.fetchApiToken, "20" just stops
                    // the progress bar, and any other code is read as item data.
                    if (resultCode.equals("112")) {
                        progressBar.setVisibility(View.GONE);

                        // After the token refresh this callback does not call loadDetail again, so
                        // the items stay empty until the user opens the screen again.
                        AppHelper.fetchApiToken(session, progressBar, null);
                    } else if (resultCode.equals("20")) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.GONE);

                        // jsonArray to ArrayList
                        List<TransactionItem> itemList = new ArrayList<>();

                        // a parse error stops reading the remaining items
                        try {
                            // Each element must be an object with all nine string keys. getString
                            // throws JSONException on a missing key, which ends the loop at that
                            // element.
                            for(int index = 0; index < jsonArray.length(); index++) {
                                JSONObject tempJsonObject = jsonArray.getJSONObject(index);
                                TransactionItem transactionItem = new TransactionItem(
                                    tempJsonObject.getString("keterangan"),
                                    tempJsonObject.getString("nama"),
                                    tempJsonObject.getString("id_dokter"),
                                    tempJsonObject.getString("id_kapster"),
                                    tempJsonObject.getString("qty"),
                                    tempJsonObject.getString("harga"),
                                    tempJsonObject.getString("diskon"),
                                    tempJsonObject.getString("voucher"),
                                    tempJsonObject.getString("subtotal")
                                );

                                // Items parsed before a failure are kept. For example, if the
                                // third object lacks "voucher", the first two are still drawn.
                                itemList.add(transactionItem);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Rows are appended to these containers. Nothing is removed first, so each
                        // successful load adds rows after any that are already there.
                        LinearLayout bodyJasaLayout   = findViewById(R.id.lyt_body_jasa);
                        LinearLayout bodyBarangLayout = findViewById(R.id.lyt_body_barang);

                        // Items are drawn in response order. A category other than "JASA" or
                        // "BARANG" matches neither check and is skipped with no row.
                        for(int i = 0; i < itemList.size(); i++) {
                            TransactionItem item = itemList.get(i);

                            // The separator is shown only with a service item, so a goods-only
                            // transaction has no gap above the goods section.
                            if (item.category.equals("JASA")) {
                                serviceLayout.setVisibility(View.VISIBLE);
                                separatorView.setVisibility(View.VISIBLE);

                                // Its LayoutParams are looked up here only so the price row below
                                // can copy the service header's column row.
                                LinearLayout detailJasaLayout = findViewById(R.id.lyt_ht_jasa_detail);

                                LinearLayout bodyJasaName = new LinearLayout(FragmentLorvelinTabTransaksiActivityDetail.this);
                                // Name and detail rows reuse the LayoutParams object of the
                                // transaction-id header row. The same instance is set on every
                                // row, not a copy.
                                bodyJasaName.setLayoutParams(headerLayout.getLayoutParams());

                                LinearLayout bodyJasaDetail = new LinearLayout(FragmentLorvelinTabTransaksiActivityDetail.this);
                                bodyJasaDetail.setLayoutParams(headerLayout.getLayoutParams());

                                LinearLayout bodyJasaPrice = new LinearLayout(FragmentLorvelinTabTransaksiActivityDetail.this);
                                bodyJasaPrice.setLayoutParams(detailJasaLayout.getLayoutParams());

                                TextView tvBodyJasaName       = new TextView(FragmentLorvelinTabTransaksiActivityDetail.this);
                                TextView tvBodyJasaDetail     = new TextView(FragmentLorvelinTabTransaksiActivityDetail.this); // terapis dan dokter
                                TextView tvBodyJasaPrice      = new TextView(FragmentLorvelinTabTransaksiActivityDetail.this); // harga
                                TextView tvBodyJasaDiscount   = new TextView(FragmentLorvelinTabTransaksiActivityDetail.this);
                                TextView tvBodyJasaDisPlus    = new TextView(FragmentLorvelinTabTransaksiActivityDetail.this);
                                TextView tvBodyJasaPriceTotal = new TextView(FragmentLorvelinTabTransaksiActivityDetail.this);

                                // The cast assumes transactionIdText sits in a LinearLayout. If
                                // its parent type changes, this line throws ClassCastException.
                                LinearLayout.LayoutParams bodyJasaNameParam = (LinearLayout.LayoutParams) transactionIdText.getLayoutParams();

                                tvBodyJasaName.setLayoutParams(bodyJasaNameParam);
                                tvBodyJasaName.setText(item.itemName);
                                tvBodyJasaName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.green_600));
                                bodyJasaName.addView(tvBodyJasaName);

                                tvBodyJasaDetail.setLayoutParams(bodyJasaNameParam);
                                // Shows barberId (from "id_kapster") and then doctorId (from
                                // "id_dokter"), joined by four spaces and with no separator check,
                                // so an empty id leaves a trailing gap.
                                tvBodyJasaDetail.setText("Terapis - Dokter : " + item.barberId + "    " + item.doctorId);
                                tvBodyJasaDetail.setTextAppearance(FragmentLorvelinTabTransaksiActivityDetail.this, R.style.TextAppearance_AppCompat_Subhead);
                                bodyJasaDetail.addView(tvBodyJasaDetail);

                                TextView tvJasaHarga     = findViewById(R.id.ht_harga);
                                TextView tvJasaDiscount  = findViewById(R.id.ht_diskon);
                                TextView tvJasaDisplus   = findViewById(R.id.ht_diskonplus);
                                TextView tvJasaSubtotal  = findViewById(R.id.ht_subtotal);

                                // The four column headers give the widths for the four price
                                // cells, in the same order: price, discount, extra discount,
                                // subtotal.
                                LinearLayout.LayoutParams tvJasaHargaParam = (LinearLayout.LayoutParams) tvJasaHarga.getLayoutParams();
                                LinearLayout.LayoutParams tvJasaDiscountParam = (LinearLayout.LayoutParams) tvJasaDiscount.getLayoutParams();
                                LinearLayout.LayoutParams tvJasaDisplusParam = (LinearLayout.LayoutParams) tvJasaDisplus.getLayoutParams();
                                LinearLayout.LayoutParams tvJasaSubtotalParam = (LinearLayout.LayoutParams) tvJasaSubtotal.getLayoutParams();

                                tvBodyJasaPrice.setLayoutParams(tvJasaHargaParam);
                                tvBodyJasaPrice.setText(AppUtils.formatNumber(item.price));
                                tvBodyJasaPrice.setTextAppearance(FragmentLorvelinTabTransaksiActivityDetail.this, R.style.TextAppearance_AppCompat_Subhead);
                                tvBodyJasaPrice.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                                bodyJasaPrice.addView(tvBodyJasaPrice);

                                tvBodyJasaDiscount.setLayoutParams(tvJasaDiscountParam);
                                // discountPercent is the raw "diskon" string with "%" added; it is
                                // not parsed or formatted as a number, so "10" shows as "10%".
                                tvBodyJasaDiscount.setText(item.discountPercent + "%");
                                tvBodyJasaDiscount.setTextAppearance(FragmentLorvelinTabTransaksiActivityDetail.this, R.style.TextAppearance_AppCompat_Subhead);
                                tvBodyJasaDiscount.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                                bodyJasaPrice.addView(tvBodyJasaDiscount);

                                tvBodyJasaDisPlus.setLayoutParams(tvJasaDisplusParam);
                                // extraDiscountPercent comes from the "voucher" key, so "5" shows
                                // as "+ 5%".
                                tvBodyJasaDisPlus.setText("+ " + item.extraDiscountPercent + "%");
                                tvBodyJasaDisPlus.setTextAppearance(FragmentLorvelinTabTransaksiActivityDetail.this, R.style.TextAppearance_AppCompat_Subhead);
                                tvBodyJasaDisPlus.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                                bodyJasaPrice.addView(tvBodyJasaDisPlus);

                                tvBodyJasaPriceTotal.setLayoutParams(tvJasaSubtotalParam);
                                tvBodyJasaPriceTotal.setText(AppUtils.formatNumber(item.subtotal));
                                tvBodyJasaPriceTotal.setTextAppearance(FragmentLorvelinTabTransaksiActivityDetail.this, R.style.TextAppearance_AppCompat_Subhead);
                                tvBodyJasaPriceTotal.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                                bodyJasaPrice.addView(tvBodyJasaPriceTotal);

                                // A service item adds three rows in a fixed order: name,
                                // therapist/doctor line, then the price cells.
                                bodyJasaLayout.addView(bodyJasaName);
                                bodyJasaLayout.addView(bodyJasaDetail);
                                bodyJasaLayout.addView(bodyJasaPrice);
                            }

                            // Goods items get no doctor or therapist line. They get a quantity
                            // column instead, so each one adds two rows, not three.
                            if (item.category.equals("BARANG")) {
                                goodsLayout.setVisibility(View.VISIBLE);

                                LinearLayout detailBarangLayout = findViewById(R.id.lyt_ht_barang_detail);

                                LinearLayout barangNameLayout = new LinearLayout(FragmentLorvelinTabTransaksiActivityDetail.this);
                                barangNameLayout.setLayoutParams(headerLayout.getLayoutParams());

                                LinearLayout itemDetailLayout = new LinearLayout(FragmentLorvelinTabTransaksiActivityDetail.this);
                                // The cell row copies the goods header's detail row, so the five
                                // cells below follow its column layout.
                                itemDetailLayout.setLayoutParams(detailBarangLayout.getLayoutParams());

                                // The same LayoutParams instance as the service name text, taken
                                // from the transaction-id text, which keeps item names aligned
                                // across both sections.
                                LinearLayout.LayoutParams tvBarangNameParam = (LinearLayout.LayoutParams) transactionIdText.getLayoutParams();
                                TextView tvBarangName = new TextView(FragmentLorvelinTabTransaksiActivityDetail.this);

                                tvBarangName.setLayoutParams(tvBarangNameParam);
                                tvBarangName.setText(item.itemName);
                                tvBarangName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.green_600));
                                barangNameLayout.addView(tvBarangName);

                                TextView tvBarangQty      = new TextView(FragmentLorvelinTabTransaksiActivityDetail.this);
                                TextView tvBarangHarga    = new TextView(FragmentLorvelinTabTransaksiActivityDetail.this);
                                TextView tvBarangDiscount = new TextView(FragmentLorvelinTabTransaksiActivityDetail.this);
                                TextView tvBarangDisplus  = new TextView(FragmentLorvelinTabTransaksiActivityDetail.this);
                                TextView tvBarangSubtotal = new TextView(FragmentLorvelinTabTransaksiActivityDetail.this);

                                TextView tvBodyQtyBarang      = findViewById(R.id.ht_qty_barang);
                                TextView tvBodyHargaBarang    = findViewById(R.id.ht_harga_barang);
                                TextView tvBodyDiscountBarang = findViewById(R.id.ht_diskon_barang);
                                TextView tvBodyDisPlusBarang  = findViewById(R.id.ht_diskonplus_barang);
                                TextView tvBodySubtotalBarang = findViewById(R.id.ht_subtotal_barang);

                                // Five header columns, in this order: qty, price, discount, extra
                                // discount, subtotal. The cells added below must keep the same
                                // order to stay under their titles.
                                LinearLayout.LayoutParams tvBodyQtyBarangParam = (LinearLayout.LayoutParams) tvBodyQtyBarang.getLayoutParams();
                                LinearLayout.LayoutParams tvBodyHargaBarangParam = (LinearLayout.LayoutParams) tvBodyHargaBarang.getLayoutParams();
                                LinearLayout.LayoutParams tvBodyDiscountBarangParam = (LinearLayout.LayoutParams) tvBodyDiscountBarang.getLayoutParams();
                                LinearLayout.LayoutParams tvBodyDisPlusBarangParam = (LinearLayout.LayoutParams) tvBodyDisPlusBarang.getLayoutParams();
                                LinearLayout.LayoutParams tvBodySubtotalBarangParam = (LinearLayout.LayoutParams) tvBodySubtotalBarang.getLayoutParams();

                                tvBarangQty.setLayoutParams(tvBodyQtyBarangParam);
                                // Quantity is shown as the raw string with "x" after it, so "2"
                                // becomes "2x"; it is never multiplied into the price here.
                                tvBarangQty.setText(item.qty + "x");
                                tvBarangQty.setTextAppearance(FragmentLorvelinTabTransaksiActivityDetail.this, R.style.TextAppearance_AppCompat_Subhead);
                                tvBarangQty.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                                itemDetailLayout.addView(tvBarangQty);

                                tvBarangHarga.setLayoutParams(tvBodyHargaBarangParam);
                                tvBarangHarga.setText(AppUtils.formatNumber(item.price));
                                tvBarangHarga.setTextAppearance(FragmentLorvelinTabTransaksiActivityDetail.this, R.style.TextAppearance_AppCompat_Subhead);
                                tvBarangHarga.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                                itemDetailLayout.addView(tvBarangHarga);

                                tvBarangDiscount.setLayoutParams(tvBodyDiscountBarangParam);
                                tvBarangDiscount.setText(item.discountPercent + "%");
                                tvBarangDiscount.setTextAppearance(FragmentLorvelinTabTransaksiActivityDetail.this, R.style.TextAppearance_AppCompat_Subhead);
                                tvBarangDiscount.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                                itemDetailLayout.addView(tvBarangDiscount);

                                tvBarangDisplus.setLayoutParams(tvBodyDisPlusBarangParam);
                                tvBarangDisplus.setText("+ " + item.extraDiscountPercent + "%");
                                tvBarangDisplus.setTextAppearance(FragmentLorvelinTabTransaksiActivityDetail.this, R.style.TextAppearance_AppCompat_Subhead);
                                tvBarangDisplus.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                                itemDetailLayout.addView(tvBarangDisplus);

                                tvBarangSubtotal.setLayoutParams(tvBodySubtotalBarangParam);
                                // Subtotal is taken from the server as is, not worked out from
                                // qty, price and the discounts.
                                tvBarangSubtotal.setText(AppUtils.formatNumber(item.subtotal));
                                tvBarangSubtotal.setTextAppearance(FragmentLorvelinTabTransaksiActivityDetail.this, R.style.TextAppearance_AppCompat_Subhead);
                                tvBarangSubtotal.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                                itemDetailLayout.addView(tvBarangSubtotal);

                                // Name row first, then the detail row, so each item's name sits
                                // above its numbers.
                                bodyBarangLayout.addView(barangNameLayout);
                                bodyBarangLayout.addView(itemDetailLayout);
                            }
                        }
                    }
                    // Runs for every non-null array, including codes "112" and "20". In those
                    // cases the header from the Intent is shown with no item sections.
                    mainLayout.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's home (up) arrow is handled; it behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }
        // Returns true for every menu item, so none is passed on to the default handling.
        return true;
    }
    
    /**
     * Inner class that holds one response element as strings, exactly as parsed; no field is
     * checked or converted.
     */
    public class TransactionItem {
        public String category, itemName, doctorId, barberId, qty, price, discountPercent, extraDiscountPercent, subtotal;

        /**
         * Argument order follows the JSON keys read in loadDetail: keterangan, nama, id_dokter,
         * id_kapster, qty, harga, diskon, voucher, subtotal. Swapping two arguments would silently
         * show values in the wrong columns.
         */
        public TransactionItem(
            String _category,
            String _itemName,
            String _doctorId,
            String _barberId,
            String _qty,
            String _price,
            String _discountPercent,
            String _extraDiscountPercent,
            String _subtotal) {

            // category holds "keterangan", the value the item loop compares with "JASA" and
            // "BARANG" to pick a section.
            this.category  = _category;
            this.itemName  = _itemName;
            this.doctorId  = _doctorId;
            this.barberId  = _barberId;
            this.qty       = _qty;
            this.price     = _price;
            this.discountPercent = _discountPercent;
            this.extraDiscountPercent = _extraDiscountPercent;
            this.subtotal  = _subtotal;
        }
    }

}
