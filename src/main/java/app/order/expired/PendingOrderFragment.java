/*
 * Shows the orders returned for a fixed status filter for the signed-in Firebase user, pages them
 * in from a remote order API, and counts them on this fragment's tab badge. onCreateView builds
 * the view once and calls fetchOrders, which replaces the adapter with the first page. The
 * adapter's load-more callback advances offset and calls appendOrders, which adds the next page
 * after a short delay. Tapping an order either opens its payment link in another app or, through
 * fetchOrderDetail, loads its items into AppHelper's cart and opens checkout. The methods share
 * offset, pageSize, loadedCount, adapter and lastClickTime, and every server callback branches on
 * the returned message code.
 */
package app.order.expired;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.badge.BadgeDrawable;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.order.model.CartItem;
import app.order.model.Order;
import app.larissa.network.ResultArrayFetcher;
import app.ui.adapter.PendingOrderAdapter;

import id.co.obnedor.www.larissaapp.R;
import id.co.obnedor.www.larissaapp._shopping.ProdukCheckout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View, paging and session state are kept in fields so they outlive a recreated view. The hosting
 * code must supply a TAB argument that holds this tab's integer index.
 */
public class PendingOrderFragment extends Fragment {
    private RecyclerView recyclerView;
    private View rootView;
    /**
     * Tab index kept as a string. It is parsed with Integer.valueOf every time the badge on that
     * tab changes, so it must hold a valid integer index into AppHelper's tab layout.
     */
    private String tabName;
    private View notFoundView;
    private View noConnectionView;
    private SessionPrefs session;
    private ProgressBar progressBar;
    /**
     * Set by fetchOrderDetail, and dismissed in every branch of that method's callback.
     */
    private AlertDialog loadingDialog;
    /**
     * Replaced wholesale by each successful first-page fetch. appendOrders compares against it so
     * it can drop pages fetched for an adapter that has since been replaced.
     */
    private PendingOrderAdapter adapter;
    /**
     * Shared debounce clock. Item taps and the retry view ignore a click within 1000 ms of the
     * last recorded time, and the refresh button also records its click time here.
     */
    private long lastClickTime = 0;
    /**
     * offset is the start index sent to the server, pageSize is the value sent as end, and
     * loadedCount is the running total shown on the badge. With pageSize 10, successive load-more
     * calls ask for starts 0, 10, 20.
     */
    private int pageSize=10, offset=0, loadedCount = 0;

    /**
     * Empty public constructor so the framework can recreate the fragment; configuration arrives
     * through the argument bundle instead.
     */
    public PendingOrderFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflates and wires the view only the first time. Later calls return the cached rootView,
        // so the list and paging state are not reloaded when the tab's view is recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_pesanan_fragment_tab_pending, container, false);
            // An exception anywhere in this setup ends it at that point, and the view is still
            // returned.
            try {
                tabName = getArguments().getString("TAB");
                // Page size comes from AppHelper and is re-read on every reload, so a change there
                // takes effect on the next refresh or retry.
                pageSize = AppHelper.getLimitB();
                offset = 0;
                session = new SessionPrefs(getActivity());
                progressBar = rootView.findViewById(R.id.progress_bar);
                // This listener uses notFoundView and noConnectionView, which are assigned further
                // down. That works because a click can only arrive after setup has finished.
                rootView.findViewById(R.id.view_refresh).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Records the click time, so an item tap or retry within the next second
                        // is ignored.
                        lastClickTime = SystemClock.elapsedRealtime();
                        progressBar.setVisibility(View.VISIBLE);
                        notFoundView.setVisibility(View.GONE);
                        noConnectionView.setVisibility(View.GONE);
                        pageSize = AppHelper.getLimitB();
                        // Resetting offset to 0 makes fetchOrders request a fresh first page
                        // instead of continuing from the last loaded page.
                        offset = 0;
                        fetchOrders();
                    }
                });
                notFoundView = rootView.findViewById(R.id.not_found_page);
                notFoundView.setVisibility(View.GONE);
                // Shows the not-found page when the session is logged out or the stored customer
                // id is not exactly 13 characters long, but only while a network is available.
                // fetchOrders still runs below, and its result can replace this state.
                if ((!session.isLoggedIn() || session.getCustomerId().length()!=13) && AppHelper.isNetworkAvailable(getActivity())) {
                    progressBar.setVisibility(View.GONE);
                    notFoundView.setVisibility(View.VISIBLE);
                }
                noConnectionView = rootView.findViewById(R.id.lyt_no_connection);
                noConnectionView.setVisibility(View.GONE);
                noConnectionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Debounces taps: for example, taps at 5000 ms and 5600 ms trigger only
                        // one fetch.
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                            return;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();
                        progressBar.setVisibility(View.VISIBLE);
                        noConnectionView.setVisibility(View.GONE);
                        pageSize = AppHelper.getLimitB();
                        offset = 0;
                        fetchOrders();
                    }
                });
                recyclerView = rootView.findViewById(R.id.recyclerView);
                // A one-column vertical staggered grid, so items are laid out as a single list.
                recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
                recyclerView.setHasFixedSize(true);
                // Stays hidden until fetchOrders receives at least one order.
                recyclerView.setVisibility(View.GONE);
                fetchOrders();
            }catch (Exception ex) {
            }
        }
        return rootView;
    }

    /**
     * Requests the first page, with start set to offset and end set to pageSize, and rebuilds the
     * list from it. When no Firebase user is signed in it does nothing and leaves the views as
     * they are.
     */
    private void fetchOrders() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser!=null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("funcName", "getPesanan");
            params.put("id_member", firebaseUser.getUid());
            params.put("status_pesanan", "belumdibayar");
            params.put("start", String.valueOf(offset));
            params.put("end", String.valueOf(pageSize));

            // AppHelper wraps these parameters into the request body, which is sent as a JSON
            // string together with the session's API token.
            JSONObject json = AppHelper.buildOlshopRequest(params);

            ResultArrayFetcher resultArrayFetcher = new ResultArrayFetcher(json.toString(), session.getApiToken(), progressBar, null, noConnectionView, null);
            resultArrayFetcher.fetchResults(new ResultArrayFetcher.ArrayCallback() {
                @Override
                public void onSuccess(JSONArray jsonArray, String msg) {
                    // The callback splits on whether an array came back; inside each case, msg
                    // carries the server's code.
                    List<Order> orderList = new ArrayList<>();
                    if (jsonArray!=null) {
                        // Code 112 shows not-found and asks AppHelper for a new API token. The
                        // list is not requested again here, so a refresh is needed afterwards.
                        if (msg.equals("112")) {
                            progressBar.setVisibility(View.GONE);
                            notFoundView.setVisibility(View.VISIBLE);
                            AppHelper.fetchApiToken(session, progressBar, null);
                            return;
                        } else if (msg.equals("20")) {
                            progressBar.setVisibility(View.GONE);
                            notFoundView.setVisibility(View.VISIBLE);
                            return;
                        } else if (msg.equals("-1")) {
                            progressBar.setVisibility(View.GONE);
                        } else {
                            progressBar.setVisibility(View.GONE);
                            notFoundView.setVisibility(View.GONE);
                            // A JSONException stops parsing at the bad row; orders parsed before
                            // that row are still shown.
                            try {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    Order order = new Order(
                                            obj.getString("id_transaksi"),
                                            obj.getString("waktu_transaksi"),
                                            obj.getString("no_faktur"),
                                            obj.getString("id_member"),
                                            obj.getString("id_alamat"),
                                            obj.getString("grandtotal"),
                                            obj.getString("barangitems"),
                                            obj.getString("id_barang"),
                                            obj.getString("nama_barang"),
                                            obj.getString("subkategori"),
                                            obj.getString("img"),
                                            obj.getString("no_resi"),
                                            obj.getString("tracking_status"),
                                            obj.getString("payment_order_id"),
                                            obj.getString("cara_bayar_status"),
                                            obj.getString("status_pesanan"),
                                            obj.getString("deep_link_url"),
                                            obj.getString("nama"),
                                            obj.getString("alamat"),
                                            obj.getString("kecamatan"),
                                            obj.getString("kab_kota"),
                                            obj.getString("provinsi"),
                                            obj.getString("kode_pos"),
                                            obj.getString("email"),
                                            obj.getString("telp"),
                                            obj.getString("cara_bayar")
                                    );
                                    orderList.add(order);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (orderList.size() > 0) {
                                // The badge on this tab starts at this page's count. With a max
                                // character count of 3, the badge library shows numbers above 99
                                // as 99+.
                                BadgeDrawable badgeDrawable = AppHelper.getTabLayout().getTabAt(Integer.valueOf(tabName)).getOrCreateBadge();
                                loadedCount = orderList.size();
                                badgeDrawable.setNumber(loadedCount);
                                badgeDrawable.setMaxCharacterCount(3);
                                badgeDrawable.setHorizontalOffset(5);
                                // A new adapter replaces any earlier one. This discards pages
                                // appended to the old list and makes any still-delayed
                                // appendOrders page for the old adapter drop itself.
                                adapter = new PendingOrderAdapter(getActivity(), pageSize, orderList);
                                adapter.setLoadMoreListener(new PendingOrderAdapter.PendingOnLoadMoreListener() {
                                    @Override
                                    public void onLoadMore(int position) {
                                        // Advances to the next page before fetching it; with
                                        // pageSize 10, the first load-more asks for start 10.
                                        offset += pageSize;
                                        appendOrders();
                                    }
                                });
                                adapter.setItemClickListener(new PendingOrderAdapter.PendingOnItemClickListener() {
                                    @Override
                                    public void onItemClick(View v, Order obj, int position) {
                                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                                            return;
                                        }
                                        lastClickTime = SystemClock.elapsedRealtime();
                                        if (AppHelper.isNetworkAvailable(getActivity())) {
                                            // A link longer than 10 characters is opened only when
                                            // the payment method matches one of the two compared
                                            // method names, ignoring case. Other methods with a
                                            // long link do nothing on tap.
                                            if (obj.paymentUrl.length()>10) {
                                                if (obj.paymentMethod.toLowerCase().equals("shopeepay") || obj.paymentMethod.toLowerCase().equals("gopay")) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    intent.setData(Uri.parse(obj.paymentUrl));
                                                    // Checks that some installed app can handle the link
                                                    // before starting it. Otherwise it shows a toast,
                                                    // since startActivity with no handler would throw
                                                    // ActivityNotFoundException.
                                                    if (intent.resolveActivity(getActivity().getPackageManager()) != null)
                                                        startActivity(intent);
                                                    else
                                                        Toast.makeText(getActivity(), "Aplikasi pembayaran tidak terinstall", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                            else
                                            if (obj.paymentUrl.equals("-1")) {
                                                // A link of exactly -1 loads the order's items for
                                                // checkout; other short values are ignored. The
                                                // address lines are: name with phone, street,
                                                // district joined directly to city, then province.
                                                // For example, district X and city Y give XY on the
                                                // third line.
                                                String address = String.format("%s (%s)\n%s\n%s%s\n%s", obj.recipientName, obj.recipientPhone, obj.address, obj.district, obj.city, obj.province);
                                                fetchOrderDetail(obj.transactionId, obj.paymentOrderId, obj.invoiceNumber, obj.recipientName, obj.email, obj.recipientPhone, address);
                                            }
                                        }
                                        else {
                                            Toast.makeText(getActivity(), "Error in connection.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                recyclerView.setAdapter(adapter);
                                recyclerView.setVisibility(View.VISIBLE);
                                return;
                            } else {
                                // An empty result, including one cut short by a parse error on the
                                // first row, shows not-found and removes the tab badge.
                                notFoundView.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                                AppHelper.getTabLayout().getTabAt(Integer.valueOf(tabName)).removeBadge();
                                return;
                            }
                        }
                    }
                    else {
                        // With no array, code 102 shows not-found; code 20 also hides the list and
                        // removes the badge.
                        progressBar.setVisibility(View.GONE);
                        if (orderList.size()==0 && msg.equals("102")) {
                            notFoundView.setVisibility(View.VISIBLE);
                        }
                        if (orderList.size()==0 && msg.equals("20")) {
                            progressBar.setVisibility(View.GONE);
                            notFoundView.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                            AppHelper.getTabLayout().getTabAt(Integer.valueOf(tabName)).removeBadge();
                        }
                        // While online the callback ends here; only when offline does it fall
                        // through to the final line.
                        if (AppHelper.isNetworkAvailable(getActivity())) {
                            return;
                        }
                    }
                    // Reached only for code -1 with an array, or for a missing array while
                    // offline.
                    notFoundView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Shows a blocking loading dialog, fetches the items of one transaction, stores them as
     * AppHelper's cart and opens the checkout screen for that order's payment.
     */
    private void fetchOrderDetail(String transactionId, String paymentOrderId, String invoiceNumber, String recipientName, String email, String recipientPhone, String address) {
        loadingDialog = AppHelper.showLoadingDialog(getActivity());
        loadingDialog.setMessage("Please wait...");
        // The dialog is not cancelable, so no other order can be tapped while the request is in
        // flight. Each branch of the callback dismisses it.
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        HashMap<String, Object> params = new HashMap<>();
        params.put("funcName", "getPesananDetail");
        params.put("id_transaksi", transactionId);

        JSONObject json = AppHelper.buildOlshopRequest(params);

        // The loading dialog is passed to the fetcher where fetchOrders passes the progress bar
        // and no-connection view.
        ResultArrayFetcher resultArrayFetcher = new ResultArrayFetcher(json.toString(), session.getApiToken(), null, loadingDialog, null, null);
        resultArrayFetcher.fetchResults(new ResultArrayFetcher.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray jsonArray, String msg) {
                List<CartItem> cartItems = new ArrayList<>();
                if (jsonArray!=null) {
                    // Code 112 refreshes the API token without retrying, so the order has to be
                    // tapped again.
                    if (msg.equals("112")) {
                        loadingDialog.dismiss();
                        AppHelper.fetchApiToken(session, progressBar, null);
                        return;
                    } else if (msg.equals("20")) {
                        loadingDialog.dismiss();
                        return;
                    } else if (msg.equals("-1")) {
                        loadingDialog.dismiss();
                    } else {
                        loadingDialog.dismiss();
                        try {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.getJSONObject(i);
                                // Each row becomes a cart item with a null first field and the
                                // boolean flag set to true. qty and netto_gram must be numeric, or
                                // parsing stops at that row.
                                CartItem cartItem = new CartItem(
                                        null,
                                        obj.getString("id_barang"),
                                        obj.getString("nama_barang"),
                                        obj.getString("subkategori"),
                                        obj.getString("harga"),
                                        obj.getInt("qty"),
                                        obj.getString("img"),
                                        true,
                                        obj.getInt("netto_gram")
                                );
                                cartItems.add(cartItem);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Items reach checkout through AppHelper's shared cart rather than the
                        // intent, so they must be stored before the activity starts. A parse
                        // failure still sends the rows parsed up to that point.
                        AppHelper.setCartItems(cartItems);
                        Intent intent = new Intent(getActivity(), ProdukCheckout.class);
                        intent.putExtra("belum_bayar", "true");
                        intent.putExtra("payment_order_id", paymentOrderId);
                        // The checkout screen receives the string flag and the payment order id,
                        // and its result returns to this fragment under request code 1299.
                        startActivityForResult(intent, 1299);
                    }
                }
                else {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Fetches the page at the current offset and appends it to the existing adapter. adapter is
     * always set here, because the only caller is the load-more listener that fetchOrders
     * installs.
     */
    private void appendOrders() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser!=null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("funcName", "getPesanan");
            params.put("id_member", firebaseUser.getUid());
            params.put("status_pesanan", "belumdibayar");
            params.put("start", String.valueOf(offset));
            params.put("end", String.valueOf(pageSize));

            JSONObject json = AppHelper.buildOlshopRequest(params);

            ResultArrayFetcher resultArrayFetcher = new ResultArrayFetcher(json.toString(), session.getApiToken(), progressBar, null, noConnectionView, null);
            resultArrayFetcher.fetchResults(new ResultArrayFetcher.ArrayCallback() {
                @Override
                public void onSuccess(JSONArray jsonArray, String msg) {
                    // Unlike fetchOrders, code 112 refreshes the token without a progress bar and
                    // leaves the list unchanged.
                    if (msg.equals("112")) {
                        progressBar.setVisibility(View.GONE);
                        AppHelper.fetchApiToken(session, null, null);
                    }
                    else
                    if (msg.equals("20") || jsonArray==null){
                        // Code 20 or a missing array only hides the progress bar; nothing is
                        // appended.
                        progressBar.setVisibility(View.GONE);
                    }
                    else {
                        final List<Order> orderList = new ArrayList<>();
                        try {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.getJSONObject(i);
                                Order order = new Order(
                                        obj.getString("id_transaksi"),
                                        obj.getString("waktu_transaksi"),
                                        obj.getString("no_faktur"),
                                        obj.getString("id_member"),
                                        obj.getString("id_alamat"),
                                        obj.getString("grandtotal"),
                                        obj.getString("barangitems"),
                                        obj.getString("id_barang"),
                                        obj.getString("nama_barang"),
                                        obj.getString("subkategori"),
                                        obj.getString("img"),
                                        obj.getString("no_resi"),
                                        obj.getString("tracking_status"),
                                        obj.getString("payment_order_id"),
                                        obj.getString("cara_bayar_status"),
                                        obj.getString("status_pesanan"),
                                        obj.getString("deep_link_url"),
                                        obj.getString("nama"),
                                        obj.getString("alamat"),
                                        obj.getString("kecamatan"),
                                        obj.getString("kab_kota"),
                                        obj.getString("provinsi"),
                                        obj.getString("kode_pos"),
                                        obj.getString("email"),
                                        obj.getString("telp"),
                                        obj.getString("cara_bayar")
                                );
                                orderList.add(order);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A loading row appears at once, and the page is delivered 2000 ms later
                        // on the main thread.
                        adapter.addLoadingItem();
                        // Snapshot of the adapter that is current now. The runnable below compares
                        // it with the field, which fetchOrders may reassign during the delay.
                        final PendingOrderAdapter pageAdapter = adapter;
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A reload since replaced the list; this page was for the old one.
                                if (adapter != pageAdapter) return;
                                adapter.appendItems(orderList);
                                BadgeDrawable badgeDrawable = AppHelper.getTabLayout().getTabAt(Integer.valueOf(tabName)).getOrCreateBadge();
                                // Adds this page to the badge total: a first page of 10 plus 10
                                // here shows 20.
                                loadedCount+=orderList.size();
                                badgeDrawable.setNumber(loadedCount);
                                badgeDrawable.setMaxCharacterCount(3);
                                badgeDrawable.setHorizontalOffset(5);
                                // Installs the same click handling as fetchOrders again on the
                                // adapter after the append.
                                adapter.setItemClickListener(new PendingOrderAdapter.PendingOnItemClickListener() {
                                    @Override
                                    public void onItemClick(View v, Order obj, int position) {
                                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                                            return;
                                        }
                                        lastClickTime = SystemClock.elapsedRealtime();
                                        if (AppHelper.isNetworkAvailable(getActivity())) {
                                            if (obj.paymentUrl.length()>10) {
                                                if (obj.paymentMethod.toLowerCase().equals("shopeepay") || obj.paymentMethod.toLowerCase().equals("gopay")) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    intent.setData(Uri.parse(obj.paymentUrl));
                                                    if (intent.resolveActivity(getActivity().getPackageManager()) != null)
                                                        startActivity(intent);
                                                    else
                                                        Toast.makeText(getActivity(), "Aplikasi pembayaran tidak terinstall", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                            else
                                            if (obj.paymentUrl.equals("-1")) {
                                                String address = String.format("%s (%s)\n%s\n%s%s\n%s", obj.recipientName, obj.recipientPhone, obj.address, obj.district, obj.city, obj.province);
                                                fetchOrderDetail(obj.transactionId, obj.paymentOrderId, obj.invoiceNumber, obj.recipientName, obj.email, obj.recipientPhone, address);
                                            }
                                        }
                                        else {
                                            Toast.makeText(getActivity(), "Error in connection.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        }, 2000);
                    }
                }
            });
        }
    }
}
