/*
 * Shows a rating form for a transaction's treatments and posts the ratings back to the server.
 * Each product gets a title and up to four star-and-comment rows, one per staff role. Products
 * come from AppHelper.getPromoProducts() when the launching intent has no "id_transaksi" extra;
 * otherwise loadHistory fetches them from the server. Both paths build the same views into
 * container and keep one RatingItem per product in a list that the row listeners edit in place.
 * The submit button serialises that list with buildRatingJson and sends it through
 * ResultMessageFetcher. Rows and the button stay editable only while a day count does not exceed
 * the maximum rate day count.
 */
package id.co.obnedor.www.larissaapp._lorvelin;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.appcompat.widget.Toolbar;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.order.model.Product;
import app.larissa.network.ProductPostRequest;
import app.larissa.network.ResultMessageFetcher;

import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the view and session state shared by onCreate, loadHistory, the submit listeners and
 * onDestroy. The result set on a reply of "9" matters only to a caller that asked for a result.
 */
public class TransaksiRate extends AppCompatActivity {

    /**
     * Host for every generated row, filled in this order: per product a title row and up to four
     * star rows, then one action row at the end. Nothing here clears it, so each build appends to
     * what is already there.
     */
    public LinearLayout container;
    /**
     * Spinner used only around the loadHistory request; each reply branch in onSuccess hides it
     * again.
     */
    public ProgressBar progressBar;
    /**
     * Loading dialog, created fresh on each accepted submit tap. The reply callback dismisses it
     * on every path except the success path, where onDestroy closes it after finish().
     */
    public androidx.appcompat.app.AlertDialog progressDialog;
    /**
     * Built in onCreate from the application context. It supplies the API token for both requests
     * and is passed to AppHelper.fetchApiToken when a reply is "112".
     */
    public SessionPrefs session;


    /**
     * Sets up the layout, toolbar, progress bar and session first, because both branches below
     * need container and session. It then either hands off to the asynchronous loadHistory or
     * builds the form at once from the local product list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_history_transaksi_rate);

        container = findViewById(R.id.main_layout);

        // toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // The null check skips the title and up button if no action bar is available after
        // setSupportActionBar.
        if (ab != null) {
            // Taps on this up button arrive in onOptionsItemSelected as android.R.id.home.
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setTitle("Rate");
        }

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        session = new SessionPrefs(getApplicationContext());

        // Only the presence of the extra picks the branch. A present extra whose value is not a
        // String still reaches loadHistory, as null.
        if(getIntent().hasExtra("id_transaksi")) {
            loadHistory(getIntent().getStringExtra("id_transaksi"));
        } else {
            // One entry per product, added once per loop pass, so entry index equals loop index.
            // The listeners below use this to address their own entry through ratingPosition.
            final List<RatingItem> ratingDatas = new ArrayList<>();

            // Product source for this branch. An empty list builds no product rows, only the
            // action row, and the button is enabled because totalDays 0 <= expMaxRate 0.
            List<Product> pendingProducts = AppHelper.getPromoProducts();

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // These three are overwritten for each product. After the loop they hold the last
            // product's values, and those alone decide the button state and the expiry text.
            int expMaxRate = 0;
            String rateDate = "";
            int totalDays = 0;
            for (int i = 0; i < pendingProducts.size(); i++) {

                // Declared final so the anonymous listeners below can capture it; each product
                // gets its own item object.
                final RatingItem ratingItem = new RatingItem();

                final Product value = pendingProducts.get(i);

                ratingItem.idTransaksi = value.transaksiId;
                ratingItem.idJasa = value.jasaId;
                ratingItem.idKapster = value.kapsterId;
                ratingItem.idDokter = value.dokterId;
                ratingItem.idPencet = value.pencetId;
                ratingItem.idAm1 = value.am1Id;
                ratingItem.idAm2 = value.am2Id;
                ratingItem.idAm3 = value.am3Id;

                // Rates are copied as strings, exactly as the product holds them. A star change
                // later replaces them with whole-number strings.
                ratingItem.rateKapster = value.rateKapster;
                ratingItem.rateDokter = value.rateDokter;
                ratingItem.ratePencet = value.ratePencet;
                ratingItem.rateAm = value.rateAm;

                ratingItem.commentKapster = value.commentKapster;
                ratingItem.commentDokter = value.commentDokter;
                ratingItem.commentAm = value.commentAm;
                ratingItem.commentPencet = value.commentPencet;

                // Assigned before any row is built, so each row's check compares this product's
                // totalDays with this product's defaultMaxRate.
                expMaxRate = value.defaultMaxRate;
                rateDate = value.rateDate;
                totalDays = value.totalDays;

                // Final copy of i that the listeners can capture, since the changing loop variable
                // cannot be captured.
                final int ratingPosition = i;

                ratingDatas.add(ratingItem);

                // Heading
                LinearLayout v0 = (LinearLayout) inflater.inflate(R.layout.view_rate_title, null);
                TextView title = (TextView) v0.findViewById(R.id.rate_title);
                title.setText(value.title);
                container.addView(v0);

                // Kapster Rating
                if(value.namaKapster.length() > 2) {

                    // Reached only when the kapster name has more than two characters; a name of
                    // two characters or fewer hides the whole row.
                    LinearLayout v1 = (LinearLayout) inflater.inflate(R.layout.view_rate_star, null);

                    final EditText commentKapster = (EditText) v1.findViewById(R.id.rate_review);
                    // The preset text is written before the watcher is attached, so loading it
                    // does not fire onTextChanged. The item keeps the untrimmed stored comment
                    // until the user edits the field.
                    commentKapster.setText(value.commentKapster);
                    commentKapster.addTextChangedListener(new TextWatcher() {

                        public void afterTextChanged(Editable s) {
                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        // Runs on every change and stores the trimmed full text; for example "
                        // great " is stored as "great". The item is mutated in place, and that
                        // object is what buildRatingJson reads at submit time.
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            ratingItem.commentKapster = s.toString().trim();
                            // ratingPosition is this item's own index, so this stores the same
                            // object back into its own slot.
                            ratingDatas.set(ratingPosition, ratingItem);
                        }
                    });

                    RatingBar rateStar = (AppCompatRatingBar) v1.findViewById(R.id.rate_star);
                    // The stored rate must parse as a float; for example "4" shows four stars. The
                    // rating is set before the listener is attached, so this initial value is not
                    // written back into the item.
                    rateStar.setRating(Float.parseFloat(value.rateKapster));
                    rateStar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                        @Override
                        public void onRatingChanged(RatingBar ratingBar, float rating, boolean b) {
                            // Rounds to a whole star count before storing; for example 3.5 becomes
                            // 4 and 2.4 becomes 2. The submitted kapster rate is therefore always
                            // an integer string once the bar has moved.
                            int ratingNilai = Math.round(ratingBar.getRating());
                            ratingItem.rateKapster = String.valueOf(ratingNilai);
                            ratingDatas.set(ratingPosition, ratingItem);
                        }
                    });

                    // With totalDays 3 and expMaxRate 7 the bar and comment stay editable. With
                    // totalDays 8 the bar becomes a read-only indicator and the comment field is
                    // disabled, but both still show their stored values.
                    if (value.totalDays <= expMaxRate) {

                        rateStar.setIsIndicator(false);
                        commentKapster.setEnabled(true);

                    } else {

                        rateStar.setIsIndicator(true);
                        commentKapster.setEnabled(false);

                    }

                    // The label text is fixed per role; all four roles share the view_rate_star
                    // layout and differ only in label, name and which item fields they edit.
                    TextView position = (TextView) v1.findViewById(R.id.rate_position);
                    position.setText("Kapster");

                    TextView name = (TextView) v1.findViewById(R.id.rate_name);
                    name.setText(value.namaKapster);



                    container.addView(v1);
                }

                // Dokter Rating
                if(value.namaDokter.length() > 2) {

                    // Built the same way as the kapster row, but from the dokter name, rate and
                    // comment. It is shown only when namaDokter has more than two characters.
                    LinearLayout v2 = (LinearLayout) inflater.inflate(R.layout.view_rate_star, null);

                    final EditText commentDokter = (EditText) v2.findViewById(R.id.rate_review);
                    // Preset before the watcher exists, so only user edits reach commentDokter in
                    // the item.
                    commentDokter.setText(value.commentDokter);
                    commentDokter.addTextChangedListener(new TextWatcher() {

                        public void afterTextChanged(Editable s) {
                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            ratingItem.commentDokter = s.toString().trim();
                            ratingDatas.set(ratingPosition, ratingItem);
                        }
                    });

                    RatingBar rateStar = (AppCompatRatingBar) v2.findViewById(R.id.rate_star);
                    // value.rateDokter must parse as a float. Setting it before the listener is
                    // attached keeps the item's rateDokter as the stored string until the user
                    // moves the bar.
                    rateStar.setRating(Float.parseFloat(value.rateDokter));
                    rateStar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                        @Override
                        public void onRatingChanged(RatingBar ratingBar, float rating, boolean b) {
                            // Same rounding as the kapster row: a rating of 4.5 is stored as "5".
                            int ratingNilai = Math.round(ratingBar.getRating());
                            ratingItem.rateDokter = String.valueOf(ratingNilai);
                            ratingDatas.set(ratingPosition, ratingItem);
                        }
                    });

                    // The same per-product window test as the kapster row, applied to the dokter
                    // bar and comment.
                    if (value.totalDays <= expMaxRate) {

                        rateStar.setIsIndicator(false);
                        commentDokter.setEnabled(true);

                    } else {

                        rateStar.setIsIndicator(true);
                        commentDokter.setEnabled(false);

                    }

                    TextView position = (TextView) v2.findViewById(R.id.rate_position);
                    // This role's row is labelled "Tindakan Alat" while its name line shows
                    // namaDokter.
                    position.setText("Tindakan Alat");

                    TextView name = (TextView) v2.findViewById(R.id.rate_name);
                    name.setText(value.namaDokter);

                    container.addView(v2);
                }

                // Pencet Rating
                if(value.namaPencet.length() > 2) {

                    // Pencet row, shown only when namaPencet has more than two characters; it
                    // edits ratePencet and commentPencet.
                    LinearLayout v3 = (LinearLayout) inflater.inflate(R.layout.view_rate_star, null);

                    final EditText commentPencet = (EditText) v3.findViewById(R.id.rate_review);
                    commentPencet.setText(value.commentPencet);
                    commentPencet.addTextChangedListener(new TextWatcher() {

                        public void afterTextChanged(Editable s) {
                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            ratingItem.commentPencet = s.toString().trim();
                            ratingDatas.set(ratingPosition, ratingItem);
                        }
                    });

                    RatingBar rateStar = (AppCompatRatingBar) v3.findViewById(R.id.rate_star);
                    // value.ratePencet must parse as a float; it is applied before the listener so
                    // that loading the row does not overwrite the item.
                    rateStar.setRating(Float.parseFloat(value.ratePencet));
                    rateStar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                        @Override
                        public void onRatingChanged(RatingBar ratingBar, float rating, boolean b) {
                            // Stores a whole-number string, for example 2.5 becomes "3".
                            int ratingNilai = Math.round(ratingBar.getRating());
                            ratingItem.ratePencet = String.valueOf(ratingNilai);
                            ratingDatas.set(ratingPosition, ratingItem);
                        }
                    });

                    // Editable only while this product's totalDays is within its defaultMaxRate;
                    // otherwise it is display-only.
                    if (value.totalDays <= expMaxRate) {

                        rateStar.setIsIndicator(false);
                        commentPencet.setEnabled(true);

                    } else {

                        rateStar.setIsIndicator(true);
                        commentPencet.setEnabled(false);
                    }

                    TextView position = (TextView) v3.findViewById(R.id.rate_position);
                    position.setText("Pemencet (Extraction)");

                    TextView name = (TextView) v3.findViewById(R.id.rate_name);
                    name.setText(value.namaPencet);

                    container.addView(v3);
                }

                // Pengangkat Masker Rating
                if(value.am1Id.length() > 3 || value.am2Id.length() > 3 || value.am3Id.length() > 3) {

                    // Shown when any one of the three am ids is longer than three characters; for
                    // example ids "", "" and "A1234" still show it. All three ids share this
                    // single rate and comment.
                    LinearLayout v4 = (LinearLayout) inflater.inflate(R.layout.view_rate_star, null);

                    final EditText commentAm = (EditText) v4.findViewById(R.id.rate_review);
                    commentAm.setText(value.commentAm);
                    commentAm.addTextChangedListener(new TextWatcher() {

                        public void afterTextChanged(Editable s) {
                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            ratingItem.commentAm = s.toString().trim();
                            ratingDatas.set(ratingPosition, ratingItem);
                        }
                    });

                    RatingBar rateStar = (AppCompatRatingBar) v4.findViewById(R.id.rate_star);
                    // value.rateAm must parse as a float, for example "0" shows no stars.
                    rateStar.setRating(Float.parseFloat(value.rateAm));
                    rateStar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                        @Override
                        public void onRatingChanged(RatingBar ratingBar, float rating, boolean b) {
                            // The one rounded value goes into rateAm, covering every am id at
                            // once.
                            int ratingNilai = Math.round(ratingBar.getRating());
                            ratingItem.rateAm = String.valueOf(ratingNilai);
                            ratingDatas.set(ratingPosition, ratingItem);
                        }
                    });

                    // The same window test as the other rows, applied to the shared am rate and
                    // comment.
                    if (value.totalDays <= expMaxRate) {

                        rateStar.setIsIndicator(false);
                        commentAm.setEnabled(true);

                    } else {

                        rateStar.setIsIndicator(true);
                        commentAm.setEnabled(false);
                    }

                    TextView position = (TextView) v4.findViewById(R.id.rate_position);
                    position.setText("Pengangkat Masker");

                    TextView name = (TextView) v4.findViewById(R.id.rate_name);
                    // No single name is shown for up to three ids, so the name view is removed
                    // from the layout with GONE rather than left blank.
                    name.setVisibility(View.GONE);

                    container.addView(v4);

                }

            }

            // A single action row added after all product rows; it holds the submit button and the
            // expiry text.
            LinearLayout v9 = (LinearLayout) inflater.inflate(R.layout.view_rate_action, null);

            TextView info = (TextView) v9.findViewById(R.id.rate_expired_info);

            AppCompatButton action = (AppCompatButton) v9.findViewById(R.id.submit_rating);
            action.setOnClickListener(new View.OnClickListener() {
                // Reads ratingDatas at tap time, so every edit made before the tap is included in
                // the request.
                public void onClick(View v) {

                    // ignore repeated taps within one second
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                        return;
                    }
                    // Recorded only for accepted taps. With taps 400 ms apart, only the first gets
                    // through until a tap lands 1000 ms or more after the last accepted one.
                    lastClickTime = SystemClock.elapsedRealtime();

                    // Without a network the tap only shows a toast, though it still counts for the
                    // one-second guard.
                    if(AppHelper.isNetworkAvailable(getApplicationContext())){
                        // Each accepted tap assigns a new dialog to the field that the callback
                        // and onDestroy dismiss.
                        progressDialog = AppHelper.showLoadingDialog(TransaksiRate.this);
                        progressDialog.setMessage("Please wait...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();


                        // The envelope from buildRatingJson is sent as a string with the current
                        // API token; the null argument and the dialog are handed to the fetcher as
                        // they are.
                        ResultMessageFetcher messageFetcher = new ResultMessageFetcher(buildRatingJson(ratingDatas).toString(), session.getApiToken(), null, progressDialog);
                        messageFetcher.fetchMessage(new ResultMessageFetcher.MessageCallback() {
                            @Override
                            public void onMessage(String message, String resultData) {

                                // A null message only closes the dialog, leaving the form
                                // unchanged so the user can try again.
                                if(message!=null) {
                                    if (message.equals("112")) {

                                        // After dismissing, a new API token is requested. The
                                        // ratings are not resent here, so the user has to tap
                                        // again.
                                        progressDialog.dismiss();
                                        AppHelper.fetchApiToken(session, null, progressDialog);

                                    } else if(message.equals("9")) {

                                        // Success path: the caller receives result code 2359 with
                                        // "proses" set to "ok". The dialog is not dismissed here;
                                        // onDestroy closes it.
                                        Intent returnIntent = new Intent();
                                        returnIntent.putExtra("proses", "ok");
                                        setResult(2359, returnIntent);
                                        finish();

                                    } else {
                                        // Any other message only closes the dialog.
                                        progressDialog.dismiss();
                                    }
                                } else {
                                    progressDialog.dismiss();
                                }
                            }
                        });


                    }else{
                        Toast.makeText(getApplicationContext(), "Error in connection.", Toast.LENGTH_SHORT).show();
                    }

                }
            });

            // Uses the last product's values. For example, if the last product has totalDays 9 and
            // expMaxRate 7, the whole submit is disabled even when earlier products are still
            // within their window.
            if(totalDays <= expMaxRate) {

                action.setEnabled(true);
                // Below API 16 the older setBackgroundDrawable is used; both branches apply the
                // same primary drawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    action.setBackgroundDrawable( getApplicationContext().getDrawable(R.drawable.btn_rounded_primary) );
                } else {
                    action.setBackground(getApplicationContext().getDrawable(R.drawable.btn_rounded_primary));
                }

            } else {

                // The disabled button gets the grey drawable, so the disabled state is visible.
                action.setEnabled(false);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    action.setBackgroundDrawable( getApplicationContext().getDrawable(R.drawable.btn_rounded_grey) );
                } else {
                    action.setBackground(getApplicationContext().getDrawable(R.drawable.btn_rounded_grey));
                }
            }

            // Shows the last product's rateDate shifted by expMaxRate days, in the form
            // AppHelper.addDays returns it.
            info.setText("* Expired "+AppHelper.addDays(rateDate, expMaxRate));
            // Added last, so it sits below every product row.
            container.addView(v9);

        }

    }

    /**
     * Shared by both submit listeners. It starts at 0, and elapsedRealtime counts from boot, so
     * the first tap passes the guard.
     */
    public long lastClickTime = 0;

    /**
     * Requests the rating rows for one transaction and, on a normal reply, builds the same form as
     * onCreate's local branch. The request is asynchronous, so container stays without product
     * rows until onSuccess runs.
     */
    public final void loadHistory(String idTransaksi) {

        // Stays visible until one of the reply branches in onSuccess hides it.
        progressBar.setVisibility(View.VISIBLE);

        HashMap<String, String> params = new HashMap<String, String>();
        // The function name is sent inside the request body built by AppHelper.buildAndroRequest,
        // alongside the transaction id.
        params.put("funcName", "historyTransaksiRateJasaNoToken");

        params.put("id_transaksi", idTransaksi);

        // AppHelper.buildAndroRequest turns the params map into the JSON body sent below.
        JSONObject jsonObject = AppHelper.buildAndroRequest(params);

        // The progress bar is handed to the request along with the token; the three trailing nulls
        // are passed as they are.
        ProductPostRequest req = new ProductPostRequest(this, jsonObject.toString(), session.getApiToken(), progressBar, null, null, null);
        req.submitRequest(new ProductPostRequest.ResultListener() {
            @Override
            public void onSuccess(JSONArray resultArray, String message) {
                // Filled completely before any view is built, so a parse error leaves container
                // without product rows.
                List<Product> records = new ArrayList<Product>();

                if (resultArray != null) {

                    // Each of the three listed messages hides the spinner and builds nothing.
                    // "112" also requests a new token, without re-running loadHistory.
                    if (message.equals("112")) {
                        progressBar.setVisibility(View.GONE);
                        AppHelper.fetchApiToken(session, null, null);
                    }  else if (message.equals("20")) {
                        progressBar.setVisibility(View.GONE);
                    }  else if (message.equals("-1")) {
                        progressBar.setVisibility(View.GONE);
                    } else {

                        // Any other message is treated as data: the spinner is hidden and the
                        // array is parsed.
                        progressBar.setVisibility(View.GONE);

                        try {

                            // Every element must carry all of the keys below. getString throws
                            // JSONException for a missing key, which jumps to the catch at the
                            // end.
                            for (int i = 0; i < resultArray.length(); i++) {
                                JSONObject data = resultArray.getJSONObject(i);

                                // total_hari and default_max_rate arrive as strings and are parsed
                                // to int here, for example "5" becomes 5. The remaining values are
                                // passed on as strings.
                                Product product = new Product(
                                        data.getString("date_now"),
                                        data.getString("rate_kapster"),
                                        data.getString("rate_dokter"),
                                        data.getString("rate_pencet"),
                                        data.getString("rate_am"),
                                        data.getString("rate_date"),
                                        data.getString("rate_max"),
                                        Integer.parseInt(data.getString("total_hari")),
                                        Integer.parseInt(data.getString("default_max_rate")),
                                        data.getString("id_transaksi"),
                                        data.getString("id_jasa"),
                                        data.getString("nama"),
                                        data.getString("kategori"),
                                        data.getString("id_kapster"),
                                        data.getString("id_dokter"),
                                        data.getString("pencet"),
                                        data.getString("am1"),
                                        data.getString("am2"),
                                        data.getString("am3"),
                                        data.getString("nama_kapster"),
                                        data.getString("nama_dokter"),
                                        data.getString("nama_pencet"),
                                        data.getString("comment_kapster"),
                                        data.getString("comment_dokter"),
                                        data.getString("comment_am"),
                                        data.getString("comment_pencet")
                                );
                                records.add(product);

                            }

                            // From here the view building matches onCreate's local branch, using
                            // records instead of the local product list.
                            final List<RatingItem> ratingDatas = new ArrayList<>();

                            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                            // Overwritten per record; after the loop the last record decides the
                            // button state and the expiry text.
                            int expMaxRate = 0;
                            String rateDate = "";
                            int totalDays = 0;
                            for (int i = 0; i < records.size(); i++) {

                                // Final, so the row listeners for this record can capture and
                                // mutate it.
                                final RatingItem ratingItem = new RatingItem();

                                final Product value = records.get(i);

                                ratingItem.idTransaksi = value.transaksiId;
                                ratingItem.idJasa = value.jasaId;
                                ratingItem.idKapster = value.kapsterId;
                                ratingItem.idDokter = value.dokterId;
                                ratingItem.idPencet = value.pencetId;
                                ratingItem.idAm1 = value.am1Id;
                                ratingItem.idAm2 = value.am2Id;
                                ratingItem.idAm3 = value.am3Id;

                                ratingItem.rateKapster = value.rateKapster;
                                ratingItem.rateDokter = value.rateDokter;
                                ratingItem.ratePencet = value.ratePencet;
                                ratingItem.rateAm = value.rateAm;

                                ratingItem.commentKapster = value.commentKapster;
                                ratingItem.commentDokter = value.commentDokter;
                                ratingItem.commentAm = value.commentAm;
                                ratingItem.commentPencet = value.commentPencet;

                                // Set before the rows, so each row compares the record's own
                                // totalDays with its own defaultMaxRate.
                                expMaxRate = value.defaultMaxRate;
                                rateDate = value.rateDate;
                                totalDays = value.totalDays;

                                // Captured copy of the loop index; it equals this item's index in
                                // ratingDatas.
                                final int ratingPosition = i;

                                ratingDatas.add(ratingItem);

                                // Heading
                                LinearLayout v0 = (LinearLayout) inflater.inflate(R.layout.view_rate_title, null);
                                TextView title = (TextView) v0.findViewById(R.id.rate_title);
                                title.setText(value.title);
                                container.addView(v0);

                                // Kapster Rating
                                if(value.namaKapster.length() > 2) {

                                    // Shown only for a kapster name longer than two characters.
                                    LinearLayout v1 = (LinearLayout) inflater.inflate(R.layout.view_rate_star, null);

                                    final EditText commentKapster = (EditText) v1.findViewById(R.id.rate_review);
                                    // Set before the watcher, so the server comment is kept
                                    // untrimmed until the user edits it.
                                    commentKapster.setText(value.commentKapster);
                                    commentKapster.addTextChangedListener(new TextWatcher() {

                                        public void afterTextChanged(Editable s) {
                                        }

                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                        }

                                        // Stores the trimmed text in the captured item, which the
                                        // submit reads.
                                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                            ratingItem.commentKapster = s.toString().trim();
                                            ratingDatas.set(ratingPosition, ratingItem);
                                        }
                                    });

                                    RatingBar rateStar = (AppCompatRatingBar) v1.findViewById(R.id.rate_star);
                                    // value.rateKapster must parse as a float; it is applied
                                    // before the listener, so it is not written back.
                                    rateStar.setRating(Float.parseFloat(value.rateKapster));
                                    rateStar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                                        @Override
                                        public void onRatingChanged(RatingBar ratingBar, float rating, boolean b) {
                                            // Rounds half up to a whole star, for example 1.5
                                            // becomes 2.
                                            int ratingNilai = Math.round(ratingBar.getRating());
                                            ratingItem.rateKapster = String.valueOf(ratingNilai);
                                            ratingDatas.set(ratingPosition, ratingItem);
                                        }
                                    });

                                    // For example totalDays 10 with expMaxRate 7 makes this row
                                    // display-only.
                                    if (value.totalDays <= expMaxRate) {

                                        rateStar.setIsIndicator(false);
                                        commentKapster.setEnabled(true);

                                    } else {

                                        rateStar.setIsIndicator(true);
                                        commentKapster.setEnabled(false);

                                    }

                                    TextView position = (TextView) v1.findViewById(R.id.rate_position);
                                    position.setText("Kapster");

                                    TextView name = (TextView) v1.findViewById(R.id.rate_name);
                                    name.setText(value.namaKapster);



                                    container.addView(v1);
                                }

                                // Dokter Rating
                                if(value.namaDokter.length() > 2) {

                                    // Dokter row, labelled "Tindakan Alat", shown for a name
                                    // longer than two characters.
                                    LinearLayout v2 = (LinearLayout) inflater.inflate(R.layout.view_rate_star, null);

                                    final EditText commentDokter = (EditText) v2.findViewById(R.id.rate_review);
                                    commentDokter.setText(value.commentDokter);
                                    commentDokter.addTextChangedListener(new TextWatcher() {

                                        public void afterTextChanged(Editable s) {
                                        }

                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                        }

                                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                            ratingItem.commentDokter = s.toString().trim();
                                            ratingDatas.set(ratingPosition, ratingItem);
                                        }
                                    });

                                    RatingBar rateStar = (AppCompatRatingBar) v2.findViewById(R.id.rate_star);
                                    // value.rateDokter must parse as a float; the listener is
                                    // attached only after this.
                                    rateStar.setRating(Float.parseFloat(value.rateDokter));
                                    rateStar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                                        @Override
                                        public void onRatingChanged(RatingBar ratingBar, float rating, boolean b) {
                                            // The rounded value replaces rateDokter as an integer
                                            // string.
                                            int ratingNilai = Math.round(ratingBar.getRating());
                                            ratingItem.rateDokter = String.valueOf(ratingNilai);
                                            ratingDatas.set(ratingPosition, ratingItem);
                                        }
                                    });

                                    // Same window test as the kapster row.
                                    if (value.totalDays <= expMaxRate) {

                                        rateStar.setIsIndicator(false);
                                        commentDokter.setEnabled(true);

                                    } else {

                                        rateStar.setIsIndicator(true);
                                        commentDokter.setEnabled(false);

                                    }

                                    TextView position = (TextView) v2.findViewById(R.id.rate_position);
                                    position.setText("Tindakan Alat");

                                    TextView name = (TextView) v2.findViewById(R.id.rate_name);
                                    name.setText(value.namaDokter);

                                    container.addView(v2);
                                }

                                // Pencet Rating
                                if(value.namaPencet.length() > 2) {

                                    // Pencet row, shown for a name longer than two characters.
                                    LinearLayout v3 = (LinearLayout) inflater.inflate(R.layout.view_rate_star, null);

                                    final EditText commentPencet = (EditText) v3.findViewById(R.id.rate_review);
                                    commentPencet.setText(value.commentPencet);
                                    commentPencet.addTextChangedListener(new TextWatcher() {

                                        public void afterTextChanged(Editable s) {
                                        }

                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                        }

                                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                            ratingItem.commentPencet = s.toString().trim();
                                            ratingDatas.set(ratingPosition, ratingItem);
                                        }
                                    });

                                    RatingBar rateStar = (AppCompatRatingBar) v3.findViewById(R.id.rate_star);
                                    // value.ratePencet must parse as a float before the listener
                                    // is attached.
                                    rateStar.setRating(Float.parseFloat(value.ratePencet));
                                    rateStar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                                        @Override
                                        public void onRatingChanged(RatingBar ratingBar, float rating, boolean b) {
                                            // Rounded to an integer string in the item.
                                            int ratingNilai = Math.round(ratingBar.getRating());
                                            ratingItem.ratePencet = String.valueOf(ratingNilai);
                                            ratingDatas.set(ratingPosition, ratingItem);
                                        }
                                    });

                                    // Same window test as the other rows.
                                    if (value.totalDays <= expMaxRate) {

                                        rateStar.setIsIndicator(false);
                                        commentPencet.setEnabled(true);

                                    } else {

                                        rateStar.setIsIndicator(true);
                                        commentPencet.setEnabled(false);
                                    }

                                    TextView position = (TextView) v3.findViewById(R.id.rate_position);
                                    position.setText("Pemencet (Extraction)");

                                    TextView name = (TextView) v3.findViewById(R.id.rate_name);
                                    name.setText(value.namaPencet);

                                    container.addView(v3);
                                }

                                // Pengangkat Masker Rating
                                if(value.am1Id.length() > 3 || value.am2Id.length() > 3 || value.am3Id.length() > 3) {

                                    // Shown when any of the three am ids exceeds three characters;
                                    // one shared rate and comment cover all three ids.
                                    LinearLayout v4 = (LinearLayout) inflater.inflate(R.layout.view_rate_star, null);

                                    final EditText commentAm = (EditText) v4.findViewById(R.id.rate_review);
                                    commentAm.setText(value.commentAm);
                                    commentAm.addTextChangedListener(new TextWatcher() {

                                        public void afterTextChanged(Editable s) {
                                        }

                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                        }

                                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                            ratingItem.commentAm = s.toString().trim();
                                            ratingDatas.set(ratingPosition, ratingItem);
                                        }
                                    });

                                    RatingBar rateStar = (AppCompatRatingBar) v4.findViewById(R.id.rate_star);
                                    // value.rateAm must parse as a float.
                                    rateStar.setRating(Float.parseFloat(value.rateAm));
                                    rateStar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                                        @Override
                                        public void onRatingChanged(RatingBar ratingBar, float rating, boolean b) {
                                            // The rounded value is stored once in rateAm for every
                                            // am id.
                                            int ratingNilai = Math.round(ratingBar.getRating());
                                            ratingItem.rateAm = String.valueOf(ratingNilai);
                                            ratingDatas.set(ratingPosition, ratingItem);
                                        }
                                    });

                                    // Same window test as the other rows.
                                    if (value.totalDays <= expMaxRate) {

                                        rateStar.setIsIndicator(false);
                                        commentAm.setEnabled(true);

                                    } else {

                                        rateStar.setIsIndicator(true);
                                        commentAm.setEnabled(false);
                                    }

                                    TextView position = (TextView) v4.findViewById(R.id.rate_position);
                                    position.setText("Pengangkat Masker");

                                    TextView name = (TextView) v4.findViewById(R.id.rate_name);
                                    // Hidden with GONE because this row has no single name to
                                    // show.
                                    name.setVisibility(View.GONE);

                                    container.addView(v4);

                                }

                            }

                            // Action row, added after every record's rows.
                            LinearLayout v9 = (LinearLayout) inflater.inflate(R.layout.view_rate_action, null);

                            TextView info = (TextView) v9.findViewById(R.id.rate_expired_info);

                            AppCompatButton action = (AppCompatButton) v9.findViewById(R.id.submit_rating);
                            action.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    // ignore repeated taps within one second
                                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                                        return;
                                    }
                                    // Only accepted taps move the timestamp, so the one-second
                                    // window counts from the last request attempt.
                                    lastClickTime = SystemClock.elapsedRealtime();

                                    // Offline taps only show a toast.
                                    if(AppHelper.isNetworkAvailable(getApplicationContext())){
                                        progressDialog = AppHelper.showLoadingDialog(TransaksiRate.this);
                                        progressDialog.setMessage("Please wait...");
                                        progressDialog.setCancelable(false);
                                        progressDialog.show();

                                        // Serialises the current ratingDatas, including all edits
                                        // made so far, with the current token.
                                        ResultMessageFetcher messageFetcher = new ResultMessageFetcher(buildRatingJson(ratingDatas).toString(), session.getApiToken(), null, progressDialog);
                                        messageFetcher.fetchMessage(new ResultMessageFetcher.MessageCallback() {
                                            @Override
                                            public void onMessage(String message, String resultData) {

                                                // A null message closes the dialog and leaves the
                                                // form for another try.
                                                if(message!=null) {
                                                    if (message.equals("112")) {

                                                        progressDialog.dismiss();
                                                        // Requests a new token after closing the dialog; the
                                                        // user has to submit again.
                                                        AppHelper.fetchApiToken(session, null, progressDialog);

                                                    } else if(message.equals("9")) {

                                                        // Returns result code 2359 with "proses"="ok" and
                                                        // finishes; onDestroy dismisses the still-open
                                                        // dialog.
                                                        Intent returnIntent = new Intent();
                                                        returnIntent.putExtra("proses", "ok");
                                                        setResult(2359, returnIntent);
                                                        finish();

                                                    } else {
                                                        progressDialog.dismiss();
                                                    }
                                                } else {
                                                    progressDialog.dismiss();
                                                }
                                            }
                                        });
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Error in connection.", Toast.LENGTH_SHORT).show();
                                    }

                                }
                            });

                            // Decided by the last record only: for example totalDays 4 with
                            // expMaxRate 7 enables the button.
                            if(totalDays <= expMaxRate) {

                                action.setEnabled(true);
                                // Both branches set the same primary drawable, using the older
                                // call below API 16.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    action.setBackgroundDrawable( getApplicationContext().getDrawable(R.drawable.btn_rounded_primary) );
                                } else {
                                    action.setBackground(getApplicationContext().getDrawable(R.drawable.btn_rounded_primary));
                                }

                            } else {

                                // The disabled state is shown with the grey drawable.
                                action.setEnabled(false);
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    action.setBackgroundDrawable( getApplicationContext().getDrawable(R.drawable.btn_rounded_grey) );
                                } else {
                                    action.setBackground(getApplicationContext().getDrawable(R.drawable.btn_rounded_grey));
                                }
                            }

                            // Expiry text built from the last record's rateDate plus expMaxRate
                            // days.
                            info.setText("* Expired "+AppHelper.addDays(rateDate, expMaxRate));
                            container.addView(v9);

                        } catch (JSONException e) {
                            // Logs the message under the tag "hasillllxxx", then prints the stack
                            // trace. Only the parse loop throws JSONException, so nothing has been
                            // added to container when this runs.
                            Log.d("hasillllxxx", e.getMessage());
                            e.printStackTrace();
                        }

                    }


                } else {
                    // A null result array only hides the spinner.
                    progressBar.setVisibility(View.GONE);
                }

            }
        });

    }

    /**
     * Wraps every RatingItem, in list order, as {"class":…, "name":…, "param":{"data":[…]}}. For
     * example, two items give a data array of two objects with up to sixteen keys each.
     */
    public final JSONObject buildRatingJson(List<RatingItem> ratingDatas) {
        JSONArray result = new JSONArray();
        JSONObject envelope = new JSONObject();

        try {
            // Both envelope keys hold fixed values, identical on every call.
            envelope.put("class", "_andro_app/Andro");
            envelope.put("name", "insertRatingPerawatanWithComment");

            for (RatingItem requestedProduct : ratingDatas) {

                JSONObject p = new JSONObject();
                // A failure inside one item is caught here, and that item is still appended with
                // whatever keys were set before the failure.
                try {
                    // On Android's org.json, putting a null value removes the key, so a null field
                    // is left out of the item rather than sent as null.
                    p.put("id_transaksi", requestedProduct.idTransaksi);
                    p.put("id_jasa", requestedProduct.idJasa);
                    p.put("id_kapster", requestedProduct.idKapster);
                    p.put("id_dokter", requestedProduct.idDokter);
                    p.put("id_pencet", requestedProduct.idPencet);
                    p.put("id_am1", requestedProduct.idAm1);
                    p.put("id_am2", requestedProduct.idAm2);
                    p.put("id_am3", requestedProduct.idAm3);

                    // Each rate is either the originally loaded string or a rounded whole-number
                    // string, if the user moved that bar.
                    p.put("rate_kapster", requestedProduct.rateKapster);
                    p.put("rate_dokter", requestedProduct.rateDokter);
                    p.put("rate_pencet", requestedProduct.ratePencet);
                    p.put("rate_am", requestedProduct.rateAm);

                    p.put("comment_kapster", requestedProduct.commentKapster);
                    p.put("comment_dokter", requestedProduct.commentDokter);
                    p.put("comment_pencet", requestedProduct.commentPencet);
                    p.put("comment_am", requestedProduct.commentAm);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Appended in list order, so the array position matches the product order on
                // screen.
                result.put(p);
            }


            // The list sits one level down, under param.data, not directly under param.
            JSONObject data = new JSONObject();
            try {
                data.put("data", result);
                envelope.put("param", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns the envelope unconditionally, even after a failed put, so the caller never
        // receives null.
        return envelope;
    }

    /**
     * Mutable per-product state edited by the row listeners and read by buildRatingJson. As an
     * inner (non-static) class, each instance is tied to this activity instance.
     */
    public class RatingItem {
        /**
         * The ids are copied once from the product and never changed by the listeners.
         */
        public String idTransaksi;
        public String idJasa;
        public String idKapster;
        public String idDokter;
        public String idPencet;
        public String idAm1;
        public String idAm2;
        public String idAm3;
        /**
         * Each rate starts as the loaded string and becomes String.valueOf of a rounded int after
         * a star change.
         */
        public String rateKapster;
        public String rateDokter;
        public String ratePencet;
        public String rateAm;
        /**
         * Comments are trimmed only when the user edits them; loaded comments stay as received.
         */
        public String commentKapster;
        public String commentDokter;
        public String commentPencet;
        public String commentAm;
    }

    /**
     * Closes any dialog still open, which covers the success path, where finish() runs without
     * dismissing it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null){
            progressDialog.dismiss();
        }
    }

    /**
     * Returns true for every menu item, consuming it. Only the home (up) item acts, behaving like
     * the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return true;
    }

}
