/*
 * Shows the session customer's consultation history as a list and lets the user rate a
 * consultation and leave a comment. loadHistory posts a historyKonsultasi request through
 * SecondaryResultArrayFetcher. Its callback chooses between the not-found view, an empty state and
 * a freshly built ConsultationAdapter, and it ends any pull-to-refresh. Tapping a row opens
 * showRateDialog, whose submit posts the rating and reloads the list on code 9. The fields rating,
 * comment and mLastClickTime are shared state: the dialog seeds and updates the first two, and
 * every debounced click reads and writes the last.
 */
package app.lorvelin;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.home.AppHelper;
import app.home.SessionPrefs;

import app.larissa.network.ResultMessageFetcher;
import app.larissa.network.SecondaryResultArrayFetcher;

import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KonsultasiFragment extends Fragment {
    /**
     * Cached root plus the two state overlays; loadHistory and the click handlers switch the
     * overlays between VISIBLE and GONE.
     */
    public View view, noConnectionView, notFoundView;
    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefresh;
    public SessionPrefs session;
    public ConsultationAdapter adapter;
    public ProgressBar progressBar;

    /**
     * Rating and comment of the open rate dialog. showRateDialog seeds them from the item, its
     * listeners change them, and submit reads them.
     */
    public String rating, comment;
    public androidx.appcompat.app.AlertDialog loadingDialog;

    /**
     * Time of the last accepted click, in elapsedRealtime milliseconds, shared by the debounced
     * handlers in this fragment, so a tap within 1000 ms of any of them is dropped. Example: a
     * click accepted at 5000 and a tap at 5600 give 600 < 1000, so the tap returns early.
     */
    public long mLastClickTime = 0;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates and wires the view only once; a later call returns the cached view with its
        // listeners and list intact.
        if(view==null)
        {
            view = inflater.inflate(R.layout.fragment_lorvelin_tab_konsultasi, container, false);

            notFoundView = view.findViewById(R.id.not_found_page);
            notFoundView.setVisibility(View.GONE);

            progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
            session = new SessionPrefs(getActivity());


            noConnectionView = (View)view.findViewById(R.id.lyt_no_connection);

            ((View)view.findViewById(R.id.view_refresh)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stamps the click time without the 1000 ms check, so this button always
                    // reloads, but it also blocks the other debounced taps for the next second.
                    mLastClickTime = SystemClock.elapsedRealtime();
                    progressBar.setVisibility(View.VISIBLE);
                    notFoundView.setVisibility(View.GONE);
                    noConnectionView.setVisibility(View.GONE);
                    loadHistory();

                }
            });

            // Shows the not-found view when there is no session or the customer id is not exactly
            // 13 characters, but only while a network is available.
            if(!session.isLoggedIn() || session.getCustomerId().length() != 13){
                if (AppHelper.isNetworkAvailable(getActivity())) {
                    progressBar.setVisibility(View.GONE);
                    notFoundView.setVisibility(View.VISIBLE);
                }
            }

            noConnectionView.setVisibility(View.GONE);
            noConnectionView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {

                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    progressBar.setVisibility(View.VISIBLE);
                    noConnectionView.setVisibility(View.GONE);
                    loadHistory();
                }
            });


            swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);

            recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(AppHelper.getAppContext()));
            // Tells RecyclerView that adapter changes do not alter its own size, so it can skip a
            // full relayout on updates.
            recyclerView.setHasFixedSize(true);
            // The list stays hidden until loadHistory parses a response and makes it visible.
            recyclerView.setVisibility(View.GONE);


            loadHistory();

            /**
             * Listener used to handle the result after doing the pull refresh
             */
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public void onRefresh() {
                    // Hidden while reloading; the callback shows the list again only for a parsed
                    // response and stops the refresh spinner.
                    recyclerView.setVisibility(View.GONE);
                    loadHistory();
                }
            });
        }
        return view;
    }

    /**
     * On a parsed response the adapter is replaced rather than updated, so the list shows only the
     * latest response's rows.
     */
    public final void loadHistory()
    {
        notFoundView.setVisibility(View.GONE);


        HashMap<String, String> params = new HashMap<String, String>();
        params.put("funcName", "historyKonsultasi");
        params.put("id_customer", session.getCustomerId());

        // The request body is the params map passed through AppHelper.buildAndroRequest, and it is
        // sent with the session's API token.
        JSONObject jsonObject = AppHelper.buildAndroRequest(params);
        SecondaryResultArrayFetcher secondaryResultArrayFetcher = new SecondaryResultArrayFetcher(jsonObject.toString(), session.getApiToken(), progressBar, null, noConnectionView, swipeRefresh);
        secondaryResultArrayFetcher.fetchResults(new SecondaryResultArrayFetcher.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray jsonArray, String statusCode) {

                // Filled only in the parse branch. In the null-array branch it stays empty, so the
                // size checks there always pass and statusCode alone decides.
                List<ConsultationItem> items = new ArrayList<>();

                if (jsonArray != null) {

                    // Codes 112 and 20 both show the not-found view; 112 also asks
                    // AppHelper.fetchApiToken for a new token, but the list request is not
                    // repeated here.
                    if(statusCode.equals("112")) {
                        progressBar.setVisibility(View.GONE);
                        notFoundView.setVisibility(View.VISIBLE);
                        AppHelper.fetchApiToken(session, progressBar, null);
                    }
                    else if(statusCode.equals("20")) {
                        progressBar.setVisibility(View.GONE);
                        notFoundView.setVisibility(View.VISIBLE);
                    }
                    else if(statusCode.equals("-1"))
                    {
                        // Code -1 hides both the progress bar and the not-found view, which leaves
                        // the list hidden with no message.
                        progressBar.setVisibility(View.GONE);
                        notFoundView.setVisibility(View.GONE);
                    }
                    else
                    {
                        progressBar.setVisibility(View.GONE);
                        notFoundView.setVisibility(View.GONE);
                        // A JSONException on any row, such as a missing key, stops the loop but
                        // keeps the rows already added: a failure at index 2 still shows rows 0
                        // and 1.
                        try {
                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject jo_inside = jsonArray.getJSONObject(i);

                                // Every key is read with getString, so each must be present;
                                // numeric values come back in their string form.
                                items.add(new ConsultationItem(
                                        jo_inside.getString("nm_cb_info"),
                                        jo_inside.getString("id_karyawan"),
                                        jo_inside.getString("nama"),
                                        jo_inside.getString("waktu"),
                                        jo_inside.getString("id_customer"),
                                        jo_inside.getString("mulai"),
                                        jo_inside.getString("selesai"),
                                        jo_inside.getString("kategori"),
                                        jo_inside.getString("status_konsultasi"),
                                        jo_inside.getString("kategori_detail"),
                                        jo_inside.getString("total_hari"),
                                        jo_inside.getString("default_max_rate"),
                                        jo_inside.getString("rate_dokter"),
                                        jo_inside.getString("rate_max"),
                                        jo_inside.getString("id_pendaftaran"),
                                        jo_inside.getString("comment_dokter")
                                ));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        adapter = new ConsultationAdapter(items);
                        recyclerView.setAdapter(adapter);
                        // Row click handlers read the listener field at tap time, so setting it
                        // after setAdapter still reaches every row.
                        adapter.setListener(new OnItemClickListener() {
                            public void onItemClick(View view, ConsultationItem obj, int p) {

                                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                                    return;
                                }
                                mLastClickTime = SystemClock.elapsedRealtime();

                                // Only rows whose employee id is longer than 4 characters open the
                                // rating dialog; taps on other rows are ignored.
                                if (obj.employeeId.length() >4){
                                    if (AppHelper.isNetworkAvailable(getActivity())) {

                                        showRateDialog(obj);

                                    } else {

                                        Toast.makeText(getActivity(), "Error in connection.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });

                        recyclerView.setVisibility(View.VISIBLE);
                    }

                }
                else
                {

                    progressBar.setVisibility(View.GONE);

                    // No array: status 102 or 20 shows the not-found view.
                    if (items.size() == 0 && statusCode.equals("102")) {
                        notFoundView.setVisibility(View.VISIBLE);
                    }

                    if (items.size() == 0 && statusCode.equals("20")) {
                        progressBar.setVisibility(View.GONE);
                        notFoundView.setVisibility(View.VISIBLE);
                    }

                    // With no network the not-found view is hidden again, overriding the two
                    // checks above.
                    if (AppHelper.isNetworkAvailable(getActivity())) {

                    }else{
                        notFoundView.setVisibility(View.GONE);
                    }

                }

                // Ends a pull-to-refresh for every outcome of this callback.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
    }

    public class ConsultationItem
    {
        /**
         * Every value stays a string as read from JSON; numeric ones are parsed where they are
         * used.
         */
        public String branch, registrationId, employeeId, doctorName, date, category, categoryDetail, status, totalDays, defaultMaxRate, rateDokter, rateMax, commentDokter;

        /**
         * Maps JSON keys to fields: nm_cb_info to branch, id_karyawan to employeeId, nama to
         * doctorName, id_pendaftaran to registrationId, and rate_dokter and comment_dokter to the
         * saved rating and comment.
         */
        public ConsultationItem(String branchName, String id_dokter, String doctor, String date, String cust, String start, String stop, String kategori, String status_konsultasi, String kategori_detail, String tot_hari, String default_max_rate, String rate_dokter, String rate_max, String id_pendaftaran, String comment_dokter)
        {
            this.branch = branchName;
            this.employeeId = id_dokter;
            this.doctorName = doctor;
            this.date = date;
            this.category = kategori;
            this.categoryDetail = kategori_detail;
            this.status = status_konsultasi;
            this.totalDays = tot_hari;
            this.defaultMaxRate = default_max_rate;
            this.rateDokter = rate_dokter;
            this.rateMax = rate_max;
            this.registrationId = id_pendaftaran;
            this.commentDokter = comment_dokter;
        }
    }

    public class ConsultationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Holds the list passed to the constructor, which replaces this empty default.
         */
        public List<ConsultationItem> items = new ArrayList<ConsultationItem>();
        public OnItemClickListener listener = null;

        public class ConsultationViewHolder extends RecyclerView.ViewHolder {
            public TextView timeText, categoryText, statusText, doctorText, branchText;
            public View parentLayout;
            public View rateLayout, reviewLayout;
            public AppCompatRatingBar ratingBar;
            public EditText reviewEdit;

            public ConsultationViewHolder(View v) {
                super(v);
                timeText = v.findViewById(R.id.hk_waktu);
                categoryText = v.findViewById(R.id.hk_kategori);
                doctorText = v.findViewById(R.id.hk_dokter);
                branchText = v.findViewById(R.id.hk_cabang);
                statusText = v.findViewById(R.id.hk_status);
                parentLayout = v.findViewById(R.id.lyt_parent);
                rateLayout = v.findViewById(R.id.lyt_rate_konsultasi);
                ratingBar = (AppCompatRatingBar)v.findViewById(R.id.rate_konsultasi_star_display);
                reviewLayout = v.findViewById(R.id.lyt_rate_review);
                reviewEdit = (EditText)v.findViewById(R.id.rate_review);
            }
        }

        public ConsultationAdapter(List<ConsultationItem> items) {
            this.items = items;
        }


        @Override
        public int getItemCount()
        {
            return items.size();
        }

        public void setListener(OnItemClickListener listener) {
            this.listener = listener;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ConsultationViewHolder) {
                ConsultationViewHolder consultationViewHolder = (ConsultationViewHolder) holder;
                final ConsultationItem consultationItem = items.get(position);
                consultationViewHolder.timeText.setText(AppHelper.formatDate(consultationItem.date));
                // An empty category shows a dash; otherwise category and detail are joined, so A
                // and B give A - B. The doctor line below follows the same rule with employeeId
                // and doctorName.
                String text = consultationItem.category.equals("")?"-":consultationItem.category + " - "+consultationItem.categoryDetail;
                consultationViewHolder.categoryText.setText(text);

                text = consultationItem.employeeId.equals("")?"-":consultationItem.employeeId+" - "+consultationItem.doctorName;
                consultationViewHolder.doctorText.setText(text);


                consultationViewHolder.branchText.setText(consultationItem.branch);
                consultationViewHolder.statusText.setText(consultationItem.status);
                // Only these two statuses set a color. Any other status gets the layout's grey
                // back, as a recycled row may carry one of the two.
                if (consultationItem.status.equals("EXPIRED"))
                    consultationViewHolder.statusText.setTextColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.colorRed));
                else if (consultationItem.status.equals("SELESAI"))
                    consultationViewHolder.statusText.setTextColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                else
                    consultationViewHolder.statusText.setTextColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.grey_60));

                // Captures this item and its position at bind time, while the listener field is
                // read at tap time.
                consultationViewHolder.parentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener == null) return;
                        listener.onItemClick(v, consultationItem, position);
                    }
                });

                // Tests the displayed doctor text, not employeeId. An empty id shows a dash of
                // length 1, so the rating rows are hidden, while 7 - Ana has length 7 and shows
                // them.
                if (consultationViewHolder.doctorText.length() > 4)
                {
                    consultationViewHolder.rateLayout.setVisibility(View.VISIBLE);
                    consultationViewHolder.reviewLayout.setVisibility(View.VISIBLE);
                    consultationViewHolder.reviewEdit.setText(consultationItem.commentDokter);
                    // rateDokter must parse as a float here or binding throws
                    // NumberFormatException; setIsIndicator makes the row's stars read-only.
                    consultationViewHolder.ratingBar.setRating(Float.parseFloat(consultationItem.rateDokter));
                    consultationViewHolder.ratingBar.setIsIndicator(true);
                }
                else
                {
                    // Both rows are hidden explicitly because a recycled holder may have shown
                    // them.
                    consultationViewHolder.rateLayout.setVisibility(View.GONE);
                    consultationViewHolder.reviewLayout.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // There is a single view type, so every holder is a ConsultationViewHolder and the
            // instanceof check in onBindViewHolder passes.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_lorvelin_tab_konsultasi_item, parent, false);

            return new ConsultationViewHolder(v);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View v, ConsultationItem obj, int position);
    }

    /**
     * Builds a fresh dialog on each call and reseeds the shared rating and comment fields from the
     * item, so submit sends the item's stored values unless the user edits them.
     */
    public final void showRateDialog(final ConsultationItem consultationItem)
    {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_rate_konsultasi);
        dialog.setCancelable(true);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Starts from the window's own attributes, so only width and height differ when the
        // attributes are applied after show.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        rating = consultationItem.rateDokter;
        ((TextView)dialog.findViewById(R.id.rate_konsultasi_dokter)).setText(consultationItem.doctorName);
        ((TextView)dialog.findViewById(R.id.rate_konsultasi_date)).setText("Date     : "+ AppHelper.formatDate(consultationItem.date));
        ((TextView)dialog.findViewById(R.id.rate_konsultasi_kategori)).setText("Kategori : "+consultationItem.category+" - "+consultationItem.categoryDetail);

        final EditText reviewEdit = (EditText)dialog.findViewById(R.id.rate_review);
        reviewEdit.setText(consultationItem.commentDokter);
        comment = consultationItem.commentDokter;
        reviewEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {

                // Edits are stored trimmed, but the value seeded from commentDokter is sent
                // untrimmed if it is never edited.
                comment = cs.toString().trim();
            }
        });


        AppCompatRatingBar rb=(AppCompatRatingBar)dialog.findViewById(R.id.rate_konsultasi_star);
        rb.setRating(Float.parseFloat(rating));
        rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                // Stores whole stars, so 3.5 rounds to 4. If the bar is never moved, rating keeps
                // the item's rateDokter string unchanged.
                rating = String.valueOf(Math.round(ratingBar.getRating()));
            }
        });

        dialog.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        AppCompatButton submitRating = (AppCompatButton)dialog.findViewById(R.id.submit_rating_konsultasi);

        // Rating stays open only while totalDays is at most defaultMaxRate, both parsed as ints.
        // For example, 3 and 7 enable the button and review field, while 10 and 7 disable them and
        // give the button a grey background.
        if (Integer.parseInt(consultationItem.totalDays) <= Integer.parseInt(consultationItem.defaultMaxRate)) {
            submitRating.setEnabled(true);
            reviewEdit.setEnabled(true);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                submitRating.setBackgroundDrawable(getActivity().getDrawable(R.drawable.btn_rounded_primary));
            } else {
                submitRating.setBackground(getActivity().getDrawable(R.drawable.btn_rounded_primary));
            }
        }
        else
        {
            reviewEdit.setEnabled(false);
            submitRating.setEnabled(false);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                submitRating.setBackgroundDrawable(getActivity().getDrawable(R.drawable.btn_rounded_grey));
            } else {
                submitRating.setBackground(getActivity().getDrawable(R.drawable.btn_rounded_grey));
            }
        }

        // The same condition decides whether the stars can be changed or are shown read-only.
        if (Integer.parseInt(consultationItem.totalDays) <= Integer.parseInt(consultationItem.defaultMaxRate)) {
            rb.setIsIndicator(false);
        }
        else
        {
            rb.setIsIndicator(true);
        }

        ((TextView)dialog.findViewById(R.id.rate_expired_info)).setText("* Expired "+ AppHelper.addDays(consultationItem.rateMax, Integer.parseInt(consultationItem.defaultMaxRate)));


        submitRating.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                if (AppHelper.isNetworkAvailable(getActivity())) {
                    // Kept in a field so the callback below can dismiss it.
                    loadingDialog = AppHelper.showLoadingDialog(getActivity());

                    HashMap<String, String> params = new HashMap<String, String>();

                    params.put("funcName", "insertRatingKonsultasiNewComment");
                    params.put("id_pendaftaran", consultationItem.registrationId);
                    // A zero rating is sent as 00; any other value is sent as is, for example 4.
                    params.put("rate_dokter", rating.equals("0") ? "00" : rating);
                    params.put("comment_dokter", comment);


                    JSONObject jsonObject = AppHelper.buildAndroRequest(params);
                    ResultMessageFetcher messageFetcher = new ResultMessageFetcher(jsonObject.toString(), session.getApiToken(), null, loadingDialog);
                    messageFetcher.fetchMessage(new ResultMessageFetcher.MessageCallback() {
                        @Override
                        public void onMessage(String msgCode, String msg) {

                            // A null msgCode only closes the loading dialog and leaves the rate
                            // dialog open for another try.
                            if(msgCode == null){
                                loadingDialog.dismiss();
                            }
                            else if(msgCode.equals("112")) {
                                loadingDialog.dismiss();
                                // Requests a new token after closing the loading dialog; the
                                // rating is not resent here.
                                AppHelper.fetchApiToken(session, null, loadingDialog);
                            }
                            else {

                                // Code 9 closes both dialogs and reloads the list, hiding it until
                                // the new response arrives. Any other code closes only the loading
                                // dialog, so the user can submit again.
                                if (msgCode.equals("9")){
                                    dialog.dismiss();
                                    loadingDialog.dismiss();
                                    recyclerView.setVisibility(View.GONE);
                                    loadHistory();
                                }
                                else {
                                    loadingDialog.dismiss();
                                }
                            }
                        }
                    });
                } else {

                    Toast.makeText(getActivity(), "Error in connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
        // Applied after show to give the dialog window full width and a height that fits its
        // content.
        dialog.getWindow().setAttributes(lp);
    }

}
