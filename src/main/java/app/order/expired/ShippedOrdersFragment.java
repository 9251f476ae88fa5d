/*
 * Shows the signed-in user's orders with status "dikirim" in a one-column list, loading them page
 * by page from the shop API through ResultArrayFetcher. onCreateView builds the view once, wires
 * the refresh and retry views, and calls fetchOrders, which requests the first page from offset 0,
 * builds a fresh ShippedOrderAdapter and sets the tab badge to the row count. When the adapter
 * calls its load-more listener, offset advances by limit and fetchMoreOrders appends the next page
 * after a two-second delay, adding its rows to the badge. Both fetches send nothing without a
 * Firebase user, and all callbacks share the limit, offset, totalCount, adapter and lastClickTime
 * fields.
 */
package app.order.expired;

import android.content.Intent;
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

import com.google.android.material.badge.BadgeDrawable;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.larissa.network.ResultArrayFetcher;
import app.order.model.Order;
import app.ui.adapter.ShippedOrderAdapter;

import id.co.obnedor.www.larissaapp.R;
import id.co.obnedor.www.larissaapp._pesanan.PesananDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShippedOrdersFragment extends Fragment {

    /**
     * Tab position passed as the "TAB" string argument; parsed with Integer.valueOf to pick the
     * TabLayout tab whose badge shows the order count, so "2" targets tab index 2.
     */
    public String tab;

    /**
     * Inflated only on the first onCreateView call and returned unchanged afterwards, so a
     * recreated view keeps its list and no new first-page fetch runs.
     */
    public View rootView;

    /**
     * Replaced by a new instance on each first-page load that has rows; fetchMoreOrders compares
     * against it to discard pages meant for an older list.
     */
    public ShippedOrderAdapter adapter;
    public RecyclerView recyclerView;

    /**
     * Elapsed-realtime stamp shared by the refresh view, the retry view and item clicks; the retry
     * and item handlers ignore a click less than 1000 ms after it, so a tap at 5000 ms followed by
     * one at 5600 ms is dropped.
     */
    public long lastClickTime = 0;

    public ProgressBar progressBar;
    public View notFoundView;
    public View noConnectionView;

    /**
     * The default of 10 is replaced by AppHelper.getLimitB() on setup and on every refresh or
     * retry.
     */
    public int limit = 10;
    /**
     * Sent as "start"; reset to 0 on every refresh or retry and advanced by limit for each extra
     * page, so with limit 10 the pages begin at 0, 10, 20.
     */
    public int offset = 0;
    /**
     * Count shown on the tab badge: set to the first page's row count, then increased by each
     * appended page.
     */
    public int totalCount = 0;

    /**
     * Supplies the login state, customer id and API token used by setup and both fetches.
     */
    public SessionPrefs sessionManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_pesanan_fragment_tab_dikirim, container, false);
            // Any exception, such as absent fragment arguments, ends setup at that point while the
            // inflated view is still returned, leaving the views after it unbound.
            try {
                tab = getArguments().getString("TAB");

                limit = AppHelper.getLimitB();
                offset = 0;

                sessionManager = new SessionPrefs(getActivity());
                progressBar = rootView.findViewById(R.id.progress_bar);
                // The listener reads notFoundView and noConnectionView only when clicked, after
                // they have been looked up further down.
                rootView.findViewById(R.id.view_refresh).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Refresh has no debounce of its own but stamps lastClickTime, so a retry
                        // or item tap within 1000 ms afterwards is ignored.
                        lastClickTime = SystemClock.elapsedRealtime();
                        progressBar.setVisibility(View.VISIBLE);
                        notFoundView.setVisibility(View.GONE);
                        noConnectionView.setVisibility(View.GONE);
                        // Resetting limit and offset makes the reload start again from the first
                        // page; fetchOrders then replaces the adapter.
                        limit = AppHelper.getLimitB();
                        offset = 0;
                        fetchOrders();
                    }
                });

                notFoundView = rootView.findViewById(R.id.not_found_page);
                notFoundView.setVisibility(View.GONE);
                // Without a login, or with a customer id of any length other than 13, the
                // not-found page replaces the spinner, but only while the network is up;
                // fetchOrders still runs below either way.
                if (!sessionManager.isLoggedIn() || sessionManager.getCustomerId().length() != 13) {
                    if (AppHelper.isNetworkAvailable(getActivity())) {
                        progressBar.setVisibility(View.GONE);
                        notFoundView.setVisibility(View.VISIBLE);
                    }
                }
                noConnectionView = rootView.findViewById(R.id.lyt_no_connection);
                noConnectionView.setVisibility(View.GONE);
                noConnectionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Preventing multiple clicks, using threshold of 1000 ms
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                            return;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();

                        // Same reset as the refresh view, applied only after the 1000 ms check
                        // above lets the click through.
                        progressBar.setVisibility(View.VISIBLE);
                        noConnectionView.setVisibility(View.GONE);
                        limit = AppHelper.getLimitB();
                        offset = 0;
                        fetchOrders();
                    }
                });

                recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
                // A single-span staggered grid lays the rows out as one vertical column.
                recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
                recyclerView.setHasFixedSize(true);
                // Stays hidden until a first page that parses to at least one order arrives.
                recyclerView.setVisibility(View.GONE);

                fetchOrders();
            } catch (Exception e) {};
        }
        return rootView;
    }

    public final void fetchOrders() {
        // With no signed-in Firebase user nothing is requested, no callback runs and the views
        // keep their current state.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("funcName", "getPesanan");
            params.put("id_member", firebaseUser.getUid());
            params.put("status_pesanan", "dikirim");
            // The server gets offset as "start" and the page size as "end"; a first page with
            // limit 10 sends start 0 and end 10.
            params.put("start", String.valueOf(offset));
            params.put("end", String.valueOf(limit));
            JSONObject object = AppHelper.buildOlshopRequest(params);
            // The fetcher is handed the request body, the API token, the spinner and the
            // no-connection view, and reports back through the callback with the array and a
            // result code.
            ResultArrayFetcher resultArrayFetcher = new ResultArrayFetcher (
                    object.toString(),
                    sessionManager.getApiToken(),
                    progressBar,
                    null,
                    noConnectionView,
                    null
            );
            resultArrayFetcher.fetchResults(new ResultArrayFetcher.ArrayCallback () {
                @Override
                public void onSuccess(JSONArray result, String resultCode) {
                    List<Order> orders = new ArrayList<>();
                    if (result != null) {
                        // Code 112 shows the not-found page and asks AppHelper.fetchApiToken for a
                        // new token; the list itself is not requested again here.
                        if (resultCode.equals("112")) {
                            progressBar.setVisibility(View.GONE);
                            notFoundView.setVisibility(View.VISIBLE);
                            AppHelper.fetchApiToken(sessionManager, progressBar, null);
                        } else if (resultCode.equals("20")) {
                            progressBar.setVisibility(View.GONE);
                            notFoundView.setVisibility(View.VISIBLE);
                        } else if (resultCode.equals("-1")) {
                            progressBar.setVisibility(View.GONE);
                            notFoundView.setVisibility(View.GONE);
                        } else {
                            progressBar.setVisibility(View.GONE);
                            notFoundView.setVisibility(View.GONE);
                            try {
                                // A JSONException, for example a missing field in the third
                                // object, stops parsing there; the first two orders are still kept
                                // and shown.
                                for (int i = 0; i < result.length(); i++) {
                                    JSONObject obj = result.getJSONObject(i);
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
                                    orders.add(order);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // An array that parsed to no orders is handled like an empty result:
                            // not-found page, hidden list and badge removed.
                            if (orders.size() > 0) {
                                BadgeDrawable badgeDrawable = AppHelper.getTabLayout().getTabAt(Integer.valueOf(tab)).getOrCreateBadge();

                                // The badge starts from this page's size, not a server total; a
                                // full first page with limit 10 shows 10.
                                totalCount = orders.size();
                                badgeDrawable.setNumber(totalCount);
                                // Three characters caps the badge text, so counts from 100 up
                                // display as "99+".
                                badgeDrawable.setMaxCharacterCount(3);
                                badgeDrawable.setHorizontalOffset(5);

                                // A new adapter per first-page load drops any rows appended to the
                                // previous one; the page size is passed along with the rows.
                                adapter = new ShippedOrderAdapter(getActivity(), limit, orders);
                                adapter.setLoadMoreListener(new ShippedOrderAdapter.OnLoadMoreListener() {
                                    @Override
                                    public void onLoadMore(int page) {
                                        // Offset advances before the request, so with limit 10 the
                                        // second page asks for start 10 and the third for start
                                        // 20.
                                        offset += limit;
                                        fetchMoreOrders();
                                    }
                                });
                                adapter.setClickListener(new ShippedOrderAdapter.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view, Order obj, int position) {
                                        // Preventing multiple clicks, using threshold of 1000 ms
                                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                                            return;
                                        }
                                        lastClickTime = SystemClock.elapsedRealtime();

                                        // Offline taps show a toast and open nothing, though they
                                        // still reset the 1000 ms window.
                                        if (!AppHelper.isNetworkAvailable(getActivity())) {
                                            Toast.makeText(getActivity(), "Error in connection.", Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        // Passes the transaction id plus fixed flag strings, only
                                        // "lacak" being "true", and starts the detail screen with
                                        // request code 1927.
                                        Intent intent = new Intent(getActivity(), PesananDetail.class);
                                        intent.putExtra("id_transaksi", obj.transactionId);
                                        intent.putExtra("rate", "false");
                                        intent.putExtra("lacak", "true");
                                        intent.putExtra("batal", "false");
                                        intent.putExtra("pengembalian", "false");
                                        startActivityForResult(intent, 1927);
                                    }
                                });
                                recyclerView.setAdapter(adapter);
                                recyclerView.setVisibility(View.VISIBLE);
                            } else {
                                notFoundView.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                                AppHelper.getTabLayout().getTabAt(Integer.valueOf(tab)).removeBadge();
                            }
                        }
                    } else {
                        // orders is still empty in this branch, so the result code alone picks the
                        // outcome: 102 shows the not-found page, while 20 also hides the list and
                        // removes the badge.
                        progressBar.setVisibility(View.GONE);
                        if (orders.size() == 0 && resultCode.equals("102")) {
                            notFoundView.setVisibility(View.VISIBLE);
                        }
                        if (orders.size() == 0 && resultCode.equals("20")) {
                            progressBar.setVisibility(View.GONE);
                            notFoundView.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                            AppHelper.getTabLayout().getTabAt(Integer.valueOf(tab)).removeBadge();
                        }
                        // With a network the chosen state stays; offline, the not-found page is
                        // hidden again, even after code 102 or 20.
                        if (AppHelper.isNetworkAvailable(getActivity())) {
                            return;
                        }
                        notFoundView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    public final void fetchMoreOrders() {
        // Builds the same request as fetchOrders but with the offset already advanced by the
        // load-more listener; with no Firebase user nothing is sent and offset stays advanced.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("funcName", "getPesanan");
            params.put("id_member", firebaseUser.getUid());
            params.put("status_pesanan", "dikirim");
            params.put("start", String.valueOf(offset));
            params.put("end", String.valueOf(limit));
            JSONObject object = AppHelper.buildOlshopRequest(params);
            ResultArrayFetcher resultArrayFetcher = new ResultArrayFetcher(
                    object.toString(),
                    sessionManager.getApiToken(),
                    progressBar,
                    null,
                    noConnectionView,
                    null
            );
            resultArrayFetcher.fetchResults(new ResultArrayFetcher.ArrayCallback() {
                @Override
                public void onSuccess(JSONArray result, String resultCode) {
                    // Codes 112 and 20 and a null array only clear the spinner and append nothing,
                    // leaving offset one page ahead; 112 also asks for a new API token without
                    // updating any spinner.
                    if (resultCode.equals("112")) {
                        progressBar.setVisibility(View.GONE);
                        AppHelper.fetchApiToken(sessionManager, null, null);
                    } else if (resultCode.equals("20")) {
                        progressBar.setVisibility(View.GONE);
                    } else if (result == null) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        // An empty array still passes through showLoading and an empty append, and
                        // leaves the badge count unchanged.
                        List<Order> orders = new ArrayList<>();
                        try {
                            for (int i = 0; i < result.length(); i++) {
                                JSONObject obj = result.getJSONObject(i);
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
                                orders.add(order);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The adapter shows its loading state, and the page is added two seconds
                        // later on the main thread; pageAdapter remembers which adapter asked so
                        // the delayed step can compare by identity.
                        adapter.showLoading();
                        final ShippedOrderAdapter pageAdapter = adapter;
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A reload since replaced the list; this page was for the old one.
                                if (adapter != pageAdapter) return;
                                adapter.addItems(orders);
                                BadgeDrawable badgeDrawable = AppHelper.getTabLayout().getTabAt(Integer.valueOf(tab)).getOrCreateBadge();
                                // Running total: after a first page of 10 and an appended page of
                                // 7 the badge shows 17.
                                totalCount += orders.size();
                                badgeDrawable.setNumber(totalCount);
                                badgeDrawable.setMaxCharacterCount(3);
                                badgeDrawable.setHorizontalOffset(5);
                                // The click listener is set again after each appended page; this
                                // one also passes the order status as "status", which the
                                // first-page listener does not.
                                adapter.setClickListener(new ShippedOrderAdapter.OnItemClickListener () {
                                    @Override
                                    public void onItemClick(View view, Order obj, int position) {
                                        // Preventing multiple clicks, using threshold of 1000 ms
                                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                                            return;
                                        }
                                        lastClickTime = SystemClock.elapsedRealtime();

                                        if (!AppHelper.isNetworkAvailable(getActivity())) {
                                            Toast.makeText(getActivity(), "Error in connection.", Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        Intent intent = new Intent(getActivity(), PesananDetail.class);
                                        intent.putExtra("id_transaksi", obj.transactionId);
                                        intent.putExtra("status", obj.status);
                                        intent.putExtra("rate", "false");
                                        intent.putExtra("lacak", "true");
                                        intent.putExtra("batal", "false");
                                        intent.putExtra("pengembalian", "false");
                                        startActivityForResult(intent, 1927);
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
