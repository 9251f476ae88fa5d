/*
 * Shows the signed-in user's orders with status "expire" as a paged list inside one tab of a
 * shared tab layout, and keeps that tab's badge at the number of orders loaded. onCreateView
 * builds the views once and calls loadOrders, which requests the first page and replaces the
 * adapter. The adapter's load-more callback advances offset and calls loadMoreOrders, which
 * appends a page after a delay. offset, pageSize, totalCount, adapter and lastClickTime are shared
 * by these paths, so refresh and retry reset offset to 0 and reload pageSize before calling
 * loadOrders, which would otherwise start from the last page reached.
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
import app.order.model.Order;
import app.ui.adapter.CancelledOrderAdapter;
import app.larissa.network.ResultArrayFetcher;

import id.co.obnedor.www.larissaapp.R;
import id.co.obnedor.www.larissaapp._pesanan.PesananDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpiredOrderFragment extends Fragment {

    /**
     * rootView is inflated once and kept, so when the fragment's view is recreated, the same tree,
     * listeners and list come back without a new request.
     */
    private View rootView, notFoundView, noConnectionView;

    /**
     * Session built from the host activity; it supplies the login check, the customer id and the
     * API token sent with every request.
     */
    private SessionPrefs session;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    /**
     * Replaced by a new instance on every non-empty first-page load; loadMoreOrders compares
     * against it to drop pages that belong to a list already replaced.
     */
    private CancelledOrderAdapter adapter;

    /**
     * Time of the last accepted click in elapsedRealtime milliseconds, shared by refresh, retry
     * and item clicks, so one click blocks retry and item clicks for the next 1000 ms.
     */
    private long lastClickTime = 0;
    /**
     * Tab index as a string from the "TAB" argument; it is parsed with Integer.valueOf each time
     * the badge is touched, so it must hold a decimal int that is a valid tab position.
     */
    private String tab;

    /**
     * Replaced by AppHelper.getLimitB() on create, refresh and retry; 10 applies only before
     * that.
     */
    private int pageSize = 10;
    /**
     * Row index of the next page to request: 0 for the first page, raised by pageSize before each
     * load-more request.
     */
    private int offset = 0;
    /**
     * Count shown on the tab badge: set to the first page's size, then raised by each appended
     * page, e.g. 10 then 10 + 7 = 17.
     */
    private int totalCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only the first call inflates and wires the views and starts loading; later calls return
        // the cached tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_pesanan_fragment_tab_batal, container, false);

            try {
                tab = getArguments().getString("TAB");

                // pageSize and offset are set before the first request so that it asks for rows
                // from 0 in pages of the configured size.
                pageSize = AppHelper.getLimitB();
                offset = 0;

                session = new SessionPrefs(getActivity());
                //===== LOADING BAR =====//
                progressBar = rootView.findViewById(R.id.progress_bar);

                // Refresh does not check the 1000 ms threshold but records the click time, hides
                // the empty and offline views and reloads from row 0. The listener reads
                // notFoundView and noConnectionView only when clicked, which is why they can be
                // assigned later in this method.
                rootView.findViewById(R.id.view_refresh).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        lastClickTime = SystemClock.elapsedRealtime();
                        progressBar.setVisibility(View.VISIBLE);
                        notFoundView.setVisibility(View.GONE);
                        noConnectionView.setVisibility(View.GONE);
                        pageSize = AppHelper.getLimitB();
                        offset = 0;
                        loadOrders();
                    }
                });

                // ===== NOT FOUND VIEW ====== //
                notFoundView = rootView.findViewById(R.id.not_found_page);
                notFoundView.setVisibility(View.GONE);

                // ===== CHECKING LOGIN AND CONNECTION ====== //
                if ((!session.isLoggedIn() || session.getCustomerId().length() != 13)
                        && AppHelper.isNetworkAvailable(getActivity())) {
                    // Reached when the session is not logged in or its customer id is not 13
                    // characters long, and only while a network is available; the empty page shows
                    // at once, though loadOrders still runs below.
                    progressBar.setVisibility(View.GONE);
                    notFoundView.setVisibility(View.VISIBLE);
                }

                // ===== NO INTERNET CONNECTION VIEW ===== //
                noConnectionView = rootView.findViewById(R.id.lyt_no_connection);
                noConnectionView.setVisibility(View.GONE);
                // Retry from the offline view is ignored within 1000 ms of the last accepted click
                // and otherwise reloads from the first page. With lastClickTime at 5000 ms, a tap
                // at 5600 ms is dropped and one at 6100 ms reloads.
                noConnectionView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // mis-clicking prevention, using threshold of 1000 ms
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                            return;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();

                        progressBar.setVisibility(View.VISIBLE);
                        noConnectionView.setVisibility(View.GONE);
                        pageSize = AppHelper.getLimitB();
                        offset = 0;
                        loadOrders();
                    }
                });

                //-_-_-_-_-_ ORDER RECYCLER VIEW -_-_-_-_-_-_-_-_-_-_-_-_//
                recyclerView = rootView.findViewById(R.id.recyclerView);
                // A one-column vertical staggered grid lays items out as a plain list; the list
                // stays hidden until a non-empty first page arrives.
                recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
                recyclerView.setHasFixedSize(true);
                recyclerView.setVisibility(View.GONE);

                // Called only after every view field is set, since the callback touches
                // progressBar, notFoundView, noConnectionView and recyclerView.
                loadOrders();
            }
            catch (Exception e) { }
        }

        return rootView;
    }

    /**
     * Requests the page at offset and pageSize and, on success with rows, builds a new adapter
     * that replaces the list. Without a signed-in Firebase user nothing is sent and the views stay
     * as they are.
     */
    private void loadOrders() {
        final FirebaseAuth mAuth = FirebaseAuth.getInstance();
        final FirebaseUser user = mAuth.getCurrentUser();

        if (user != null) {
            final HashMap<String, Object> orderObject = new HashMap<>();
            orderObject.put("funcName", "getPesanan");
            // The member id sent is the Firebase user's uid, not the session's customer id.
            orderObject.put("id_member", user.getUid());
            orderObject.put("status_pesanan", "expire");
            orderObject.put("start", String.valueOf(offset));
            // "end" carries the page size, not an end row: with offset 20 and pageSize 10 the
            // request has start "20" and end "10".
            orderObject.put("end", String.valueOf(pageSize));
            final JSONObject jsonObject = AppHelper.buildOlshopRequest(orderObject);
            // The fetcher gets the session's API token along with the progress bar and offline
            // view; every outcome, including a null result, arrives in onSuccess.
            new ResultArrayFetcher(jsonObject.toString(), session.getApiToken(), progressBar, null, noConnectionView, null)
                    .fetchResults(new ResultArrayFetcher.ArrayCallback() {
                        @Override
                        public void onSuccess(JSONArray result, String errorMsg) {
                            List<Order> orderList = new ArrayList<>();
                            if (result != null) {
                                // errorMsg is compared on every branch, so the fetcher must pass a
                                // non-null code. Code "112" shows the empty page and calls
                                // AppHelper.fetchApiToken with the session; the list request is
                                // not repeated here.
                                if (errorMsg.equals("112")) {
                                    progressBar.setVisibility(View.GONE);
                                    notFoundView.setVisibility(View.VISIBLE);
                                    AppHelper.fetchApiToken(session, progressBar, null);
                                } else {
                                    // Code "20" with a result also shows the empty page, leaving
                                    // any earlier list and badge as they were.
                                    if (errorMsg.equals("20")) {
                                        progressBar.setVisibility(View.GONE);
                                        notFoundView.setVisibility(View.VISIBLE);
                                    } else {
                                        // Any code other than "112", "20" and "-1" counts as
                                        // success and the rows are parsed.
                                        if (!errorMsg.equals("-1")) {
                                            progressBar.setVisibility(View.GONE);
                                            notFoundView.setVisibility(View.GONE);

                                            try {
                                                // getString throws when a key is missing, and the
                                                // catch sits outside the loop, so rows before the
                                                // first bad one are kept and the rest are dropped:
                                                // if the third row lacks "img", the list holds two
                                                // orders.
                                                for (int i = 0; i < result.length(); i++) {
                                                    JSONObject currentOrder = result.getJSONObject(i);
                                                    orderList.add(new Order(
                                                            currentOrder.getString("id_transaksi"),
                                                            currentOrder.getString("waktu_transaksi"),
                                                            currentOrder.getString("no_faktur"),
                                                            currentOrder.getString("id_member"),
                                                            currentOrder.getString("id_alamat"),
                                                            currentOrder.getString("grandtotal"),
                                                            currentOrder.getString("barangitems"),
                                                            currentOrder.getString("id_barang"),
                                                            currentOrder.getString("nama_barang"),
                                                            currentOrder.getString("subkategori"),
                                                            currentOrder.getString("img"),
                                                            currentOrder.getString("no_resi"),
                                                            currentOrder.getString("tracking_status"),
                                                            currentOrder.getString("payment_order_id"),
                                                            currentOrder.getString("cara_bayar_status"),
                                                            currentOrder.getString("status_pesanan"),
                                                            currentOrder.getString("deep_link_url"),
                                                            currentOrder.getString("nama"),
                                                            currentOrder.getString("alamat"),
                                                            currentOrder.getString("kecamatan"),
                                                            currentOrder.getString("kab_kota"),
                                                            currentOrder.getString("provinsi"),
                                                            currentOrder.getString("kode_pos"),
                                                            currentOrder.getString("email"),
                                                            currentOrder.getString("telp"),
                                                            currentOrder.getString("cara_bayar")
                                                    ));
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            if (orderList.size() > 0) {
                                                BadgeDrawable badge = AppHelper.getTabLayout().getTabAt(Integer.valueOf(tab)).getOrCreateBadge();
                                                // The badge shows the size of this first page, not a
                                                // server total, and totalCount restarts from it so
                                                // that later pages add on top.
                                                totalCount = orderList.size();
                                                badge.setNumber(totalCount);
                                                badge.setMaxCharacterCount(3);
                                                badge.setHorizontalOffset(5);


                                                // A new adapter per load drops the previous list;
                                                // pageSize is passed along with the rows.
                                                adapter = new CancelledOrderAdapter(getActivity(), pageSize, orderList);
                                                adapter.setLoadMoreListener(new CancelledOrderAdapter.OnLoadMoreListener() {
                                                    @Override
                                                    public void onLoadMore(int i) {
                                                        // offset moves one page ahead before the request, so
                                                        // with pageSize 10 it goes from 0 to 10, then to 20.
                                                        offset += pageSize;
                                                        loadMoreOrders();
                                                    }
                                                });
                                                adapter.setItemClickListener(new CancelledOrderAdapter.OnItemClickListener() {
                                                    @Override
                                                    public void onItemClick(View view, final Order currentOrder, int position) {
                                                        // mis-clicking prevention, using threshold of 1000 ms
                                                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                                                            return;
                                                        }

                                                        lastClickTime = SystemClock.elapsedRealtime();
                                                        // With no network the detail screen is not opened
                                                        // and a toast is shown instead; the click still
                                                        // counts toward the 1000 ms threshold.
                                                        if (!AppHelper.isNetworkAvailable(getActivity())) {
                                                            Toast.makeText(getActivity(), "Error in connection.", Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            // Opens the order detail with the transaction id and
                                                            // four flags set to "false", under request code
                                                            // 1927. Once a later page is appended, this listener
                                                            // is replaced by one that also sends the order
                                                            // status.
                                                            Intent intent = new Intent(getActivity(), PesananDetail.class);
                                                            intent.putExtra("id_transaksi", currentOrder.transactionId);
                                                            intent.putExtra("rate", "false");
                                                            intent.putExtra("lacak", "false");
                                                            intent.putExtra("batal", "false");
                                                            intent.putExtra("pengembalian", "false");
                                                            startActivityForResult(intent, 1927);
                                                        }
                                                    }
                                                });

                                                recyclerView.setAdapter(adapter);
                                                recyclerView.setVisibility(View.VISIBLE);
                                            } else {
                                                // The progress bar was already hidden above; the old
                                                // list and badge give way to the empty state.
                                                notFoundView.setVisibility(View.VISIBLE);
                                                recyclerView.setVisibility(View.GONE);
                                                AppHelper.getTabLayout().getTabAt(Integer.valueOf(tab)).removeBadge();
                                            }

                                        } else {
                                            // Code "-1" with a result only hides the progress and
                                            // empty views; the list and badge keep their last
                                            // state.
                                            progressBar.setVisibility(View.GONE);
                                            notFoundView.setVisibility(View.GONE);
                                        }

                                    }
                                }
                            } else {
                                // In the null-result branch orderList is still empty, so the
                                // checks below depend on errorMsg alone: "102" shows the empty
                                // page, and "20" also hides the list and removes the badge.
                                progressBar.setVisibility(View.GONE);
                                if (orderList.size() == 0 && errorMsg.equals("102")) {
                                    notFoundView.setVisibility(View.VISIBLE);
                                }
                                if (orderList.size() == 0 && errorMsg.equals("20")) {
                                    progressBar.setVisibility(View.GONE);
                                    notFoundView.setVisibility(View.VISIBLE);
                                    recyclerView.setVisibility(View.GONE);
                                    AppHelper.getTabLayout().getTabAt(Integer.valueOf(tab)).removeBadge();
                                }
                                // Checked last, so without a network the empty page is hidden even
                                // if a code above showed it.
                                if (!AppHelper.isNetworkAvailable(getActivity())) {
                                    notFoundView.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Requests the page at the already advanced offset and appends it to the current adapter
     * instead of replacing it. Without a signed-in Firebase user nothing is sent.
     */
    private void loadMoreOrders() {
        final FirebaseAuth mAuth = FirebaseAuth.getInstance();
        final FirebaseUser user = mAuth.getCurrentUser();

        if (user != null) {
            final HashMap<String, Object> orderObject = new HashMap<>();
            orderObject.put("funcName", "getPesanan");
            orderObject.put("id_member", user.getUid());
            orderObject.put("status_pesanan", "expire");
            orderObject.put("start", String.valueOf(offset));
            orderObject.put("end", String.valueOf(pageSize));
            final JSONObject jsonObject = AppHelper.buildOlshopRequest(orderObject);
            new ResultArrayFetcher(jsonObject.toString(), session.getApiToken(), progressBar, null, noConnectionView, null)
                    .fetchResults(new ResultArrayFetcher.ArrayCallback() {
                        @Override
                        public void onSuccess(JSONArray result, String errorMsg) {
                            // On "112" the token is fetched again without a progress bar; offset
                            // keeps its advanced value, so the next load-more asks for the page
                            // after the one that failed.
                            if (errorMsg.equals("112")) {
                                progressBar.setVisibility(View.GONE);
                                AppHelper.fetchApiToken(session, null, null);
                            } else if (errorMsg.equals("20") || result == null) {
                                progressBar.setVisibility(View.GONE);
                            } else {
                                final List<Order> orderList = new ArrayList<>();
                                try {
                                    // Parsing works as for the first page: a missing key ends the
                                    // loop and keeps the rows parsed so far.
                                    for (int i = 0; i < result.length(); i++) {
                                        JSONObject currentOrder = result.getJSONObject(i);
                                        Order order = new Order(currentOrder.getString("id_transaksi"),
                                                currentOrder.getString("waktu_transaksi"),
                                                currentOrder.getString("no_faktur"),
                                                currentOrder.getString("id_member"),
                                                currentOrder.getString("id_alamat"),
                                                currentOrder.getString("grandtotal"),
                                                currentOrder.getString("barangitems"),
                                                currentOrder.getString("id_barang"),
                                                currentOrder.getString("nama_barang"),
                                                currentOrder.getString("subkategori"),
                                                currentOrder.getString("img"),
                                                currentOrder.getString("no_resi"),
                                                currentOrder.getString("tracking_status"),
                                                currentOrder.getString("payment_order_id"),
                                                currentOrder.getString("cara_bayar_status"),
                                                currentOrder.getString("status_pesanan"),
                                                currentOrder.getString("deep_link_url"),
                                                currentOrder.getString("nama"),
                                                currentOrder.getString("alamat"),
                                                currentOrder.getString("kecamatan"),
                                                currentOrder.getString("kab_kota"),
                                                currentOrder.getString("provinsi"),
                                                currentOrder.getString("kode_pos"),
                                                currentOrder.getString("email"),
                                                currentOrder.getString("telp"),
                                                currentOrder.getString("cara_bayar")
                                        );
                                        orderList.add(order);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // show the loading item, then append the new page after a short delay
                                adapter.addProgressItem();
                                // The adapter is captured so that the delayed task can tell
                                // whether loadOrders replaced it during the 2000 ms wait.
                                final CancelledOrderAdapter pageAdapter = adapter;
                                // Posted to the main looper, so the append and the badge update
                                // run on the UI thread 2000 ms later.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A reload since replaced the list; this page was for the old one.
                                        if (adapter != pageAdapter) return;
                                        adapter.addItems(orderList);
                                        BadgeDrawable badge = AppHelper.getTabLayout().getTabAt(Integer.valueOf(tab)).getOrCreateBadge();
                                        // Adds this page to the running count, e.g. 10 from the
                                        // first page plus 4 here shows 14; an empty page still
                                        // runs this and leaves the count unchanged.
                                        totalCount += orderList.size();
                                        badge.setNumber(totalCount);
                                        badge.setMaxCharacterCount(3);
                                        badge.setHorizontalOffset(5);

                                        // Replaces the adapter's click listener for all rows with
                                        // one that also sends the order status; the 1000 ms
                                        // threshold and the network check match the first-page
                                        // listener.
                                        adapter.setItemClickListener(new CancelledOrderAdapter.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(View view, final Order currentOrder, int position) {
                                                // mis-clicking prevention, using threshold of 1000 ms
                                                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                                                    return;
                                                }

                                                lastClickTime = SystemClock.elapsedRealtime();
                                                if (!AppHelper.isNetworkAvailable(getActivity())) {
                                                    Toast.makeText(getActivity(), "Error in connection.", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Intent intent = new Intent(getActivity(), PesananDetail.class);
                                                    intent.putExtra("id_transaksi", currentOrder.transactionId);
                                                    intent.putExtra("status", currentOrder.status);
                                                    intent.putExtra("rate", "false");
                                                    intent.putExtra("lacak", "false");
                                                    intent.putExtra("batal", "false");
                                                    intent.putExtra("pengembalian", "false");
                                                    startActivityForResult(intent, 1927);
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
