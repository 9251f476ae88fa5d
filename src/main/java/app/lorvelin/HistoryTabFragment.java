/*
 * Shows the signed-in customer's transaction history and lets the user open rating or detail
 * screens for one transaction. onCreateView builds the views once and calls loadHistory.
 * loadHistory posts a "historyTransaksiTes" request and turns the reply into TransactionInfo rows
 * for a TransactionAdapter. A row click runs requestRating, which fetches that transaction's
 * "historyTransaksiRateJasa" rows as Product objects and hands them to openSheet. openSheet shows
 * a bottom sheet whose buttons start TransaksiRate or the detail activity, and a return from
 * rating closes the sheet and reloads the list. Two elapsed-time stamps give a 1000 ms tap guard,
 * and bottomSheetDialog is shared between openSheet and onActivityResult.
 */
package app.lorvelin;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.format.AppUtils;
import app.larissa.network.SecondaryResultArrayFetcher;
import app.order.model.Product;

import id.co.obnedor.www.larissaapp.R;
import id.co.obnedor.www.larissaapp._lorvelin.FragmentLorvelinTabTransaksiActivityDetail;
import id.co.obnedor.www.larissaapp._lorvelin.TransaksiRate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because rootView is kept in a field, views, listeners and the first load are set up only on the
 * first onCreateView call, and later calls return the same view tree.
 */
public class HistoryTabFragment extends Fragment {
    // session tools
    private SessionPrefs session;

    // UI tools
    private View rootView, lyt_not_found, no_connection_view;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;

    // time of the last list click, used to ignore repeated taps
    private long lastRefreshClick = 0;

    /**
     * Replaced by a new instance on every successful loadHistory, so it is null until the first
     * list reply arrives.
     */
    private TransactionAdapter adapter;

    public HistoryTabFragment() {
        // Empty constructor is required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the first pass inflates and wires views; a later onCreateView skips all of this and
        // does not reload the list.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_lorvelin_tab_transaksi, container, false);

            // load session tools
            session = new SessionPrefs(getActivity());
            progressBar = rootView.findViewById(R.id.progress_bar);

            // Looked up from the tab layout itself, separate from the BottomSheetDialog built in
            // openSheet; openSheet uses this behavior only to collapse it if it is expanded.
            bottomSheetView = rootView.findViewById(R.id.bottom_sheet);
            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);

            View view_refresh = rootView.findViewById(R.id.view_refresh);
            view_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The refresh view stamps lastRefreshClick but does not check it, so a list
                    // tap within 1000 ms after a refresh tap is ignored, while repeated refresh
                    // taps are not.
                    lastRefreshClick = SystemClock.elapsedRealtime();
                    progressBar.setVisibility(View.VISIBLE);
                    // lyt_not_found and no_connection_view are assigned further down, but this
                    // runs only on a click, after onCreateView has finished assigning them.
                    lyt_not_found.setVisibility(View.GONE);
                    no_connection_view.setVisibility(View.GONE);
                    loadHistory();
                }
            });

            lyt_not_found = rootView.findViewById(R.id.not_found_page);
            lyt_not_found.setVisibility(View.GONE);

            // check user session on app opening
            if ((!session.isLoggedIn() || session.getCustomerId().length() != 13)
                    && AppHelper.isNetworkAvailable(getActivity())) {
                // Reached when the user is not logged in or the customer id is not exactly 13
                // characters long, and the network is available. For example, a 12-character id
                // shows the not-found page here. The loadHistory call below hides it again at its
                // start and sends the request anyway.
                progressBar.setVisibility(View.GONE);
                lyt_not_found.setVisibility(View.VISIBLE);
            }

            no_connection_view = rootView.findViewById(R.id.lyt_no_connection);
            no_connection_view.setVisibility(View.GONE);
            no_connection_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps that come within 1000 ms of the last stamp. For example, a
                    // stamp at 5000 ms and a tap at 5600 ms gives 600 < 1000, so the tap returns
                    // without reloading.
                    if (SystemClock.elapsedRealtime() - lastRefreshClick < 1000){
                        return;
                    }
                    lastRefreshClick = SystemClock.elapsedRealtime();
                    progressBar.setVisibility(View.VISIBLE);
                    no_connection_view.setVisibility(View.GONE);
                    loadHistory();
                }
            });

            recyclerView = rootView.findViewById(R.id.recyclerView);
            // Uses the application context from AppHelper rather than the activity for the layout
            // manager.
            recyclerView.setLayoutManager(new LinearLayoutManager(AppHelper.getAppContext()));
            recyclerView.setHasFixedSize(true);
            // The list stays hidden until a successful reply installs an adapter; swipe refresh
            // hides it again before each reload.
            recyclerView.setVisibility(View.GONE);

            // The first load starts here, before swipeRefresh is looked up two lines below.
            loadHistory();

            swipeRefresh = rootView.findViewById(R.id.swipe_refresh);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Hiding the list first means that a reply ending in a not-found or empty
                    // state leaves no stale rows on screen.
                    recyclerView.setVisibility(View.GONE);
                    loadHistory();
                }
            });
        }
        return rootView;
    }

    /**
     * Builds the request from funcName and the session customer id, sends it with the session API
     * token, and settles the screen from the reply. A non-null array is branched on its status
     * code, and only codes other than "112", "20" and "-1" are parsed into rows. A null array
     * shows the not-found page only for "102" or "20", and hides it again when there is no
     * network. In every case the swipe spinner is stopped at the end.
     */
    private void loadHistory() {
        // Clears any earlier not-found state so that only this reply decides whether the page is
        // shown.
        lyt_not_found.setVisibility(View.GONE);

        HashMap<String, String> parameters = new HashMap<>();
        String funcName = "historyTransaksiTes";
        parameters.put("funcName", funcName);
        parameters.put("id_customer", session.getCustomerId());

        JSONObject jsonObj = AppHelper.buildAndroRequest(parameters);
        // The fetcher gets the progress bar, the no-connection view and the swipe layout along
        // with the request body and token; the loading dialog slot is null here.
        SecondaryResultArrayFetcher listTask = new SecondaryResultArrayFetcher(jsonObj.toString(), session.getApiToken(), progressBar, null, no_connection_view, swipeRefresh);
        listTask.fetchResults(new SecondaryResultArrayFetcher.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray jsonArray, String statusCode) {
                List<TransactionInfo> result_data = new ArrayList<>();

                if (jsonArray != null) {
                    // On "112" the not-found page is shown and a new API token is requested
                    // through AppHelper.fetchApiToken; the list is not reloaded here.
                    if (statusCode.equals("112")) {
                        progressBar.setVisibility(View.GONE);
                        lyt_not_found.setVisibility(View.VISIBLE);
                        AppHelper.fetchApiToken(session, progressBar, null);
                    }
                    else if (statusCode.equals("20")) {
                        progressBar.setVisibility(View.GONE);
                        lyt_not_found.setVisibility(View.VISIBLE);
                    }
                    else if (statusCode.equals("-1")) {
                        progressBar.setVisibility(View.GONE);
                        lyt_not_found.setVisibility(View.GONE);
                    }
                    else {
                        // Any other code is treated as data: each array element becomes one
                        // TransactionInfo, in array order.
                        progressBar.setVisibility(View.GONE);
                        lyt_not_found.setVisibility(View.GONE);

                        // If one element lacks a key or is not an object, the JSONException ends
                        // the loop. Rows parsed before it are kept and still shown, so a failure
                        // at index 3 of 10 shows 3 rows.
                        try {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.getJSONObject(i);

                                String id_transaksi = obj.getString("id_transaksi"),
                                        waktu = obj.getString("waktu"),
                                        nm_cb_info = obj.getString("nm_cb_info"),
                                        id_kasir = obj.getString("id_kasir"),
                                        subtotal = obj.getString("subtotal_1"),
                                        id_customer = obj.getString("id_customer"),
                                        nama = obj.getString("nama"),
                                        tipe_member = obj.getString("tipe_member"),
                                        gift_card = obj.getString("gift_card"),
                                        edc_persen_rp = obj.getString("edc_persen_rp"),
                                        total = obj.getString("total"),
                                        cara_bayar = obj.getString("cara_bayar"),
                                        total_rate = obj.getString("total_rate"),
                                        id_transaksi_jasa = obj.getString("id_transaksi_jasa");

                                // The arguments follow the constructor's parameter order, so
                                // nm_cb_info lands in branch and id_transaksi_jasa in serviceId.
                                result_data.add(new TransactionInfo(id_transaksi,
                                        waktu,
                                        nm_cb_info,
                                        id_kasir,
                                        subtotal,
                                        id_customer,
                                        nama,
                                        tipe_member,
                                        gift_card,
                                        edc_persen_rp,
                                        total,
                                        cara_bayar,
                                        total_rate,
                                        id_transaksi_jasa));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // set data and list adapter
                        adapter = new TransactionAdapter(result_data);
                        // A row tap shares the 1000 ms guard and the lastRefreshClick stamp with
                        // the refresh and no-connection views, then needs a live network before
                        // requestRating runs.
                        adapter.setListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, TransactionInfo obj, int pos) {
                                if (SystemClock.elapsedRealtime() - lastRefreshClick < 1000){
                                    return;
                                }
                                lastRefreshClick = SystemClock.elapsedRealtime();

                                if (!AppHelper.isNetworkAvailable(getActivity())) {
                                    Toast.makeText(getActivity(), "Error in connection.", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                requestRating(obj);
                            }
                        });
                        // An empty array still installs an empty adapter and makes the list
                        // visible, with the not-found page kept hidden.
                        recyclerView.setAdapter(adapter);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                } else {
                    progressBar.setVisibility(View.GONE);

                    // Nothing has been added to result_data on this path, so the size check always
                    // holds and only statusCode decides.
                    if(result_data.size() == 0 && statusCode.equals("102")) {
                        lyt_not_found.setVisibility(View.VISIBLE);
                    }
                    if(result_data.size() == 0 && statusCode.equals("20")) {
                        progressBar.setVisibility(View.GONE);
                        lyt_not_found.setVisibility(View.VISIBLE);
                    }
                    // Without a network the not-found page is hidden even for "102" or "20", which
                    // leaves the no-connection view to speak for the failure.
                    if (!AppHelper.isNetworkAvailable(getActivity())) {
                        lyt_not_found.setVisibility(View.GONE);
                    }
                }

                // Runs on every path, so a pull-to-refresh spinner stops whatever the reply was.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Bound in onCreateView and only read by openSheet to collapse the in-layout sheet before a
     * dialog opens.
     */
    private BottomSheetBehavior bottomSheetBehavior;
    private View bottomSheetView;
    /**
     * Holds the dialog built by the latest openSheet call; its dismiss listener sets it back to
     * null.
     */
    private BottomSheetDialog bottomSheetDialog;
    /**
     * Tap stamp for the sheet's rating and detail buttons, kept apart from lastRefreshClick so
     * that a list tap does not block the sheet buttons.
     */
    private long lastRatingClick = 0;
    private androidx.appcompat.app.AlertDialog loadingDialog;
    /**
     * Request codes for the two activities started from the sheet; only REQ_RATE_TRANSAKSI is
     * handled when a result comes back.
     */
    private static final int
            REQ_DETAIL_TRANSAKSI = 1531,
            REQ_RATE_TRANSAKSI = 2359;

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode,resultCode,data);

        if(requestCode == REQ_RATE_TRANSAKSI) {
            bottomSheetDialog.dismiss();

            loadHistory();
        }
    }

    /**
     * Shows a non-cancelable loading dialog, asks for the rating rows of ti_obj's transaction, and
     * always ends by calling openSheet. The list passed is null when nothing was parsed or the
     * array was null, so the sheet then hides its rating button.
     */
    private void requestRating(TransactionInfo ti_obj) {
        loadingDialog = AppHelper.showLoadingDialog(getActivity());
        loadingDialog.setMessage("Please wait...");
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        HashMap<String, String> parameters = new HashMap<>();
        String funcName = "historyTransaksiRateJasa";
        parameters.put("funcName", funcName);
        parameters.put("id_transaksi", ti_obj.transactionId);

        JSONObject jsonObj = AppHelper.buildAndroRequest(parameters);
        // Here the fetcher gets the loading dialog instead of the progress bar and no swipe
        // layout, because this request is started from a row tap rather than a refresh.
        SecondaryResultArrayFetcher listTask = new SecondaryResultArrayFetcher(jsonObj.toString(), session.getApiToken(), null, loadingDialog, no_connection_view, null);
        listTask.fetchResults(new SecondaryResultArrayFetcher.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray jsonArray, String statusCode) {
                Log.d("hasil FAAF", statusCode);

                List<Product> result_data = new ArrayList<>();
                if (jsonArray != null) {
                    if (statusCode.equals("112")) {
                        loadingDialog.dismiss();
                        // The token refresh is handed the list's progress bar, while this flow's
                        // own indicator is the loading dialog dismissed just above.
                        AppHelper.fetchApiToken(session, progressBar, null);
                    }
                    else if (statusCode.equals("20") || statusCode.equals("-1")) {
                        loadingDialog.dismiss();
                    }
                    else {
                        loadingDialog.dismiss();

                        try {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.getJSONObject(i);

                                // Every key listed must be present or the JSONException stops the
                                // loop; rows parsed before the failure are kept and passed on.
                                String date_now = obj.getString("date_now"),
                                        rate_kapster = obj.getString("rate_kapster"),
                                        rate_dokter = obj.getString("rate_dokter"),
                                        rate_pencet = obj.getString("rate_pencet"),
                                        rate_am = obj.getString("rate_am"),
                                        rate_date = obj.getString("rate_date"),
                                        rate_max = obj.getString("rate_max"),
                                        total_hari = obj.getString("total_hari"),
                                        default_max_rate = obj.getString("default_max_rate"),

                                        id_transaksi = obj.getString("id_transaksi"),
                                        id_jasa = obj.getString("id_jasa"),
                                        nama = obj.getString("nama"),
                                        kategori = obj.getString("kategori"),
                                        id_kapster = obj.getString("id_kapster"),
                                        id_dokter = obj.getString("id_dokter"),
                                        id_pencet = obj.getString("pencet"),
                                        id_am1 = obj.getString("am1"),
                                        id_am2 = obj.getString("am2"),
                                        id_am3 = obj.getString("am3"),

                                        nama_kapster = obj.getString("nama_kapster"),
                                        nama_dokter = obj.getString("nama_dokter"),
                                        nama_pencet = obj.getString("nama_pencet"),
                                        comment_kapster = obj.getString("comment_kapster"),
                                        comment_dokter = obj.getString("comment_dokter"),
                                        comment_am = obj.getString("comment_am"),
                                        comment_pencet = obj.getString("comment_pencet");

                                // total_hari and default_max_rate are converted with
                                // Integer.parseInt, so they must hold integer text. The catch
                                // below handles only JSONException.
                                result_data.add(new Product(date_now,
                                        rate_kapster,
                                        rate_dokter,
                                        rate_pencet, rate_am,
                                        rate_date, rate_max,
                                        Integer.parseInt(total_hari),
                                        Integer.parseInt(default_max_rate),
                                        id_transaksi,
                                        id_jasa,
                                        nama,
                                        kategori,
                                        id_kapster,
                                        id_dokter,
                                        id_pencet,
                                        id_am1,
                                        id_am2,
                                        id_am3,
                                        nama_kapster,
                                        nama_dokter,
                                        nama_pencet,
                                        comment_kapster, comment_dokter, comment_am, comment_pencet));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // An empty list becomes null so that openSheet can test a single null for the
                    // case where there is nothing to rate.
                    if (result_data.size() == 0) result_data = null;
                    openSheet(ti_obj, result_data);
                } else {
                    loadingDialog.dismiss();

                    openSheet(ti_obj, null);
                }
            }
        });
    }

    /**
     * Builds a new sheet view each time from the tapped transaction: its reference, a formatted
     * date and a formatted total. It wires close, rating and detail buttons, then shows it in a
     * fresh BottomSheetDialog stored in bottomSheetDialog. pr_obj is null when there are no rating
     * rows to pass on.
     */
    private void openSheet(final TransactionInfo ti_obj, final List<Product> pr_obj) {
        // Collapses the sheet embedded in the tab layout if it is fully expanded, so that it does
        // not sit open behind the dialog.
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        View view = getLayoutInflater().inflate(R.layout.fragment_history_sheet, null);

        ((TextView)view.findViewById(R.id.sheet_name)).setText("Ref. #" + ti_obj.transactionId);
        ((TextView)view.findViewById(R.id.sheet_waktu)).setText("Date   : " + AppHelper.formatDate(ti_obj.date));
        ((TextView)view.findViewById(R.id.sheet_total)).setText("Total  : " + AppUtils.formatNumber(ti_obj.total));

        view.findViewById(R.id.sheet_bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
            }
        });

        // the rating button is hidden when there is nothing to rate
        View bt_rating = view.findViewById(R.id.sheet_bt_rating);
        // The button is hidden but still gets a listener below; the listener stays unreachable
        // while the button is gone.
        if (pr_obj == null) {
            bt_rating.setVisibility(View.GONE);
        }

        bt_rating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares lastRatingClick with the detail button, so a tap on either button within
                // 1000 ms of the other is ignored.
                if (SystemClock.elapsedRealtime() - lastRatingClick < 1000){
                    return;
                }
                lastRatingClick = SystemClock.elapsedRealtime();

                if (!AppHelper.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), "Error in connection.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The Product list is stored through AppHelper before TransaksiRate starts,
                // because the intent itself carries no extras.
                AppHelper.setPromoProducts(pr_obj);

                Intent intent = new Intent(getActivity(), TransaksiRate.class);
                // Started for a result so that onActivityResult can close this sheet and reload
                // the list when the rating screen returns.
                startActivityForResult(intent, REQ_RATE_TRANSAKSI);
            }
        });

        view.findViewById(R.id.sheet_bt_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - lastRatingClick < 1000){
                    return;
                }
                lastRatingClick = SystemClock.elapsedRealtime();

                if (!AppHelper.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), "Error in connection.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The detail screen gets the transaction fields as string extras; branch,
                // totalRate and serviceId are not passed.
                Intent intent = new Intent(getActivity(), FragmentLorvelinTabTransaksiActivityDetail.class);

                intent.putExtra("id_transaksi", ti_obj.transactionId);
                intent.putExtra("waktu", ti_obj.date);
                intent.putExtra("id_kasir", ti_obj.cashierId);
                intent.putExtra("id_customer", ti_obj.customerId);
                intent.putExtra("tipe_member", ti_obj.memberType);
                intent.putExtra("subtotal", ti_obj.subtotal);
                intent.putExtra("total", ti_obj.total);
                intent.putExtra("edc_persen_rp", ti_obj.edcPercent);
                intent.putExtra("gift_card", ti_obj.giftCard);
                intent.putExtra("cara_bayar", ti_obj.paymentMethod);

                startActivityForResult(intent, REQ_DETAIL_TRANSAKSI);
            }
        });

        bottomSheetDialog = new BottomSheetDialog(getActivity());
        bottomSheetDialog.setContentView(view);
        // The translucent status flag is added to the dialog window only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) bottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        bottomSheetDialog.show();
        // The listener is attached after show(); dismissing by any means clears bottomSheetDialog,
        // so it holds a dialog only while one is open.
        bottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                bottomSheetDialog = null;
            }
        });
    }

    /**
     * One history row as returned by the server, with every field kept as the raw string from the
     * JSON. Formatting and number parsing happen where the fields are displayed.
     */
    public class TransactionInfo {
        public String
                transactionId,
                date,
                branch,
                cashierId,
                subtotal,
                customerId,
                memberType,
                giftCard,
                edcPercent,
                total,
                paymentMethod,
                totalRate,
                serviceId;

        /**
         * The parameter order matches the order in which loadHistory reads the JSON keys, so a
         * reordering must change both places together.
         */
        public TransactionInfo(String transactionId,
                               String date,
                               String branch,
                               String cashierId,
                               String subtotal,
                               String customerId,
                               String memberName,
                               String memberType,
                               String giftCard,
                               String edcPercent,
                               String total,
                               String paymentMethod,
                               String totalRate,
                               String id_transaksi_jasa) {

            this.transactionId = transactionId;
            this.date = date;
            this.branch = branch;
            this.cashierId = cashierId;
            this.subtotal = subtotal;
            this.customerId = customerId;
            this.memberType = memberType;
            this.giftCard = giftCard;
            this.edcPercent = edcPercent;
            this.total = total;
            this.paymentMethod = paymentMethod;
            this.totalRate = totalRate;
            this.serviceId = id_transaksi_jasa;
        }
    }

    /**
     * Binds TransactionInfo rows to item views and forwards row taps to the listener set by
     * loadHistory. It has a single view type, and the list handed to the constructor replaces the
     * default empty list.
     */
    public class TransactionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<TransactionInfo> items = new ArrayList<>();
        /**
         * Stays null until setListener is called; taps before that are ignored by the null check
         * in onBindViewHolder.
         */
        private HistoryTabFragment.OnItemClickListener listener = null;

        /**
         * Caches the item layout's text views, the clickable parent and the star display so that
         * binding does not search the layout again.
         */
        public class TransactionViewHolder extends RecyclerView.ViewHolder {
            public TextView idText;
            public TextView dateText;
            public TextView branchText;
            public TextView cashierText;
            public TextView totalText;
            public View parentLayout;
            public AppCompatRatingBar ratingBar;

            public TransactionViewHolder(View v) {
                super(v);
                idText = v.findViewById(R.id.ht_transaksi_id);
                dateText = v.findViewById(R.id.ht_transaksi_date);
                branchText = v.findViewById(R.id.ht_transaksi_cabang);
                cashierText = v.findViewById(R.id.ht_transaksi_kasir);
                totalText = v.findViewById(R.id.ht_transaksi_total);
                parentLayout = v.findViewById(R.id.lyt_parent);
                ratingBar = v.findViewById(R.id.rate_transaksi_star_display);
            }
        }

        public TransactionAdapter(List<TransactionInfo> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_lorvelin_tab_transaksi_item, parent, false);

            return new HistoryTabFragment.TransactionAdapter.TransactionViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            if ((viewHolder instanceof HistoryTabFragment.TransactionAdapter.TransactionViewHolder)) {
                HistoryTabFragment.TransactionAdapter.TransactionViewHolder v = (HistoryTabFragment.TransactionAdapter.TransactionViewHolder) viewHolder;

                final TransactionInfo obj = items.get(position);

                v.idText.setText(obj.transactionId);
                v.dateText.setText(AppHelper.formatDate(obj.date));
                v.branchText.setText(obj.branch);
                v.cashierText.setText(obj.cashierId);
                v.totalText.setText(AppUtils.formatNumber(obj.total));

                // The position is captured at bind time, so the value reported is the one from the
                // last bind of this holder.
                v.parentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener == null) return;
                        listener.onItemClick(v, obj, position);
                    }
                });

                // The star bar is shown only when serviceId is longer than 5 characters; for
                // example, a 6-character id shows it and a 5-character one hides it.
                if (obj.serviceId.length() > 5) {
                    v.ratingBar.setVisibility(View.VISIBLE);
                } else {
                    v.ratingBar.setVisibility(View.GONE);
                }
                // The rating is set even while the bar is hidden, so totalRate must parse as a
                // float for every row, not only for rows with a visible bar.
                v.ratingBar.setRating(Float.parseFloat(obj.totalRate));
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Called by loadHistory right after each adapter is built and before it is attached to the
         * list.
         */
        public void setListener(HistoryTabFragment.OnItemClickListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Implemented in loadHistory to debounce row taps, check the network and start requestRating
     * for the tapped transaction.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, HistoryTabFragment.TransactionInfo obj, int pos);
    }
}
