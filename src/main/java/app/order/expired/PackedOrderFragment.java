/*
 * Shows the signed-in Firebase user's orders with status "dikemas" as a paged list, backed by an
 * order request sent through ResultArrayFetcher. onCreateView inflates and wires the screen once,
 * then calls loadOrders. loadOrders fetches the first page and builds a fresh PackedOrderAdapter.
 * The adapter's load-more callback advances pageStart by pageSize and calls appendOrders, which
 * adds the next page to that same adapter after a two-second delay. The handlers share pageStart,
 * pageSize, loadedCount (shown as the tab badge number), lastClickTime (a one-second tap debounce)
 * and the current orderAdapter.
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
import app.ui.adapter.PackedOrderAdapter;

import id.co.obnedor.www.larissaapp.R;
import id.co.obnedor.www.larissaapp._pesanan.PesananDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackedOrderFragment extends Fragment {

    /**
     * Shared debounce timestamp from SystemClock.elapsedRealtime(). The retry view and the item
     * clicks ignore a tap that comes within 1000 ms of it; the refresh button only stamps it.
     */
    public long lastClickTime = 0;

    /**
     * Cached so onCreateView inflates and wires the screen only on its first call; later calls
     * return this same view without reloading.
     */
    public View rootView;

    /**
     * Read from the "TAB" argument and later parsed with Integer.valueOf as an index into
     * AppHelper.getTabLayout(), so it must hold a decimal tab position.
     */
    public String tabName;
    public RecyclerView recyclerView;
    public PackedOrderAdapter orderAdapter;

    public SessionPrefs session;

    /**
     * The default of 10 is replaced by AppHelper.getLimitB() in onCreateView and on each
     * refresh.
     */
    public int pageSize = 10;
    /**
     * Offset sent as the "start" parameter. It is reset to 0 by refresh and retry and grows by
     * pageSize on each load-more; with pageSize 10 the requests use 0, 10, 20 and so on.
     */
    public int pageStart = 0;
    /**
     * Running total of rows shown, used as the badge number. loadOrders sets it to the first
     * page's size and appendOrders adds each page, so pages of 10 and then 7 rows give 17.
     */
    public int loadedCount = 0;

    /**
     * noConnectionView is also handed to ResultArrayFetcher, and tapping it retries from the first
     * page.
     */
    public View noConnectionView, notFoundView;
    public ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Guard so that recreating the fragment's view reuses the existing hierarchy and does not
        // send a second first-page request.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_pesanan_fragment_tab_dikemas, container, false);

            // Any exception during setup is caught and ignored, so the steps after the failing one
            // are skipped and the partly wired view is still returned.
            try {
                this.tabName = getArguments().getString("TAB");
                this.pageSize = AppHelper.getLimitB();
                this.pageStart = 0;
                session = new SessionPrefs(getActivity());

                this.progressBar = rootView.findViewById(R.id.progress_bar);

                rootView.findViewById(R.id.view_refresh).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Refresh does not check the one-second window. It only stamps it, so a
                        // retry or item tap within a second after a refresh is ignored.
                        lastClickTime = SystemClock.elapsedRealtime();
                        progressBar.setVisibility(View.VISIBLE);
                        notFoundView.setVisibility(View.GONE);
                        noConnectionView.setVisibility(View.GONE);
                        // Refresh and retry both start over at offset 0 with a freshly read page
                        // size, so loadOrders replaces the whole list.
                        pageSize = AppHelper.getLimitB();
                        pageStart = 0;
                        loadOrders();
                    }
                });

                // Not Found View
                notFoundView = rootView.findViewById(R.id.not_found_page);
                notFoundView.setVisibility(View.GONE);
                // A logged-in session whose customer id is exactly 13 characters leaves the
                // not-found view hidden. Otherwise the not-found view replaces the spinner, but
                // only when a network is available. loadOrders is still called below in both
                // cases.
                if (session.isLoggedIn() && session.getCustomerId().length() == 13){
                    // logged in with a valid member id: nothing to show here
                } else {
                    if (AppHelper.isNetworkAvailable(getActivity())) {
                        progressBar.setVisibility(View.GONE);
                        notFoundView.setVisibility(View.VISIBLE);
                    }
                }

                noConnectionView = rootView.findViewById(R.id.lyt_no_connection);
                noConnectionView.setVisibility(View.GONE);
                noConnectionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps within 1000 ms of the last stamped click are dropped, so a double
                        // tap sends only one request.
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return;
                        lastClickTime = SystemClock.elapsedRealtime();
                        progressBar.setVisibility(View.VISIBLE);
                        noConnectionView.setVisibility(View.GONE);
                        pageSize = AppHelper.getLimitB();
                        pageStart = 0;
                        loadOrders();
                    }
                });

                // Definisi RecyclerView
                recyclerView = rootView.findViewById(R.id.recyclerView);
                // This creates a single-span vertical layout.
                recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
                // Declares that item changes do not change the RecyclerView's own size, letting it
                // skip relayout of itself on adapter updates.
                recyclerView.setHasFixedSize(true);
                // Kept hidden until a first page with at least one row arrives.
                recyclerView.setVisibility(View.GONE);

                // Must run after every view field above is assigned, because the fetch callback
                // uses progressBar, notFoundView, noConnectionView and recyclerView.
                loadOrders();
            } catch (Exception e) {
                // ignore error
            }
        }
        return rootView;
    }

    /**
     * Requests the first page at pageStart and, on a parsed result, replaces the adapter, list and
     * badge. If no Firebase user is signed in, nothing is sent and the views keep their current
     * state.
     */
    public final void loadOrders() {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        final FirebaseUser user = mAuth.getCurrentUser();
        if (user != null) {
            final HashMap<String, Object> params = new HashMap<>();
            params.put("funcName", "getPesanan");
            params.put("id_member", user.getUid());
            params.put("status_pesanan", "dikemas");
            // "start" carries the offset and "end" carries pageSize itself, not pageStart +
            // pageSize. With pageStart 20 and pageSize 10 the request has start "20" and end "10".
            params.put("start", String.valueOf(pageStart));
            params.put("end", String.valueOf(pageSize));

            JSONObject request = AppHelper.buildOlshopRequest(params);

            new ResultArrayFetcher(request.toString(), session.getApiToken(), progressBar, null, noConnectionView, null)
                    .fetchResults(new ResultArrayFetcher.ArrayCallback() {
                        @Override
                        public void onSuccess(JSONArray jsonArray, String error) {
                            List<Order> orders = new ArrayList<>();
                            // A non-null array goes through the result-code checks. A null array
                            // takes the fallback branch at the end, where the codes are rechecked.
                            if (jsonArray != null) {
                                // Result code 112 shows the not-found view and hands the session
                                // to AppHelper.fetchApiToken before returning. No rows are
                                // parsed.
                                if (error.equals("112")) {
                                    progressBar.setVisibility(View.GONE);
                                    notFoundView.setVisibility(View.VISIBLE);
                                    AppHelper.fetchApiToken(session, progressBar, null);
                                    return;
                                }
                                // Code "20" shows the not-found view like "112" but does not
                                // refresh the token.
                                if (error.equals("20")) {
                                    progressBar.setVisibility(View.GONE);
                                    notFoundView.setVisibility(View.VISIBLE);
                                    return;
                                }
                                // Code "-1" only hides the spinner and the not-found view and
                                // leaves the current list and badge untouched. Every other code is
                                // treated as data.
                                if (!error.equals("-1")) {

                                    progressBar.setVisibility(View.GONE);
                                    notFoundView.setVisibility(View.GONE);
                                    try {
                                        // getString throws JSONException for a missing key.
                                        // Because the catch wraps the whole loop, parsing stops at
                                        // the first bad row and the rows before it are still
                                        // shown.
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject ja_data = jsonArray.getJSONObject(i);

                                            Order order = new Order(
                                                    ja_data.getString("id_transaksi"),
                                                    ja_data.getString("waktu_transaksi"),
                                                    ja_data.getString("no_faktur"),
                                                    ja_data.getString("id_member"),
                                                    ja_data.getString("id_alamat"),
                                                    ja_data.getString("grandtotal"),
                                                    ja_data.getString("barangitems"),
                                                    ja_data.getString("id_barang"),
                                                    ja_data.getString("nama_barang"),
                                                    ja_data.getString("subkategori"),
                                                    ja_data.getString("img"),
                                                    ja_data.getString("no_resi"),
                                                    ja_data.getString("tracking_status"),
                                                    ja_data.getString("payment_order_id"),
                                                    ja_data.getString("cara_bayar_status"),
                                                    ja_data.getString("status_pesanan"),
                                                    ja_data.getString("deep_link_url"),
                                                    ja_data.getString("nama"),
                                                    ja_data.getString("alamat"),
                                                    ja_data.getString("kecamatan"),
                                                    ja_data.getString("kab_kota"),
                                                    ja_data.getString("provinsi"),
                                                    ja_data.getString("kode_pos"),
                                                    ja_data.getString("email"),
                                                    ja_data.getString("telp"),
                                                    ja_data.getString("cara_bayar")
                                            );
                                            orders.add(order);
                                        }

                                    } catch(JSONException e) {
                                        e.printStackTrace();
                                    }

                                    if (orders.size() > 0) {
                                        // set tab notif
                                        final com.google.android.material.tabs.TabLayout.Tab tab = AppHelper.getTabLayout().getTabAt(Integer.valueOf(tabName));
                                        final BadgeDrawable badgeDrawable = tab.getOrCreateBadge();
                                        // Reset rather than added to, because this path always
                                        // rebuilds the list from the first page.
                                        loadedCount = orders.size();
                                        badgeDrawable.setNumber(loadedCount);
                                        // With a maximum of three characters, the Material badge
                                        // shows counts above 99 as "99+".
                                        badgeDrawable.setMaxCharacterCount(3);
                                        badgeDrawable.setHorizontalOffset(5);


                                        // set adapter
                                        orderAdapter = new PackedOrderAdapter(getActivity(), pageSize, orders);
                                        orderAdapter.setLoadMoreListener(new PackedOrderAdapter.OnLoadMoreListener() {
                                            @Override
                                            public void onLoadMore(int position) {
                                                // The offset is advanced before the request and is
                                                // not rolled back if the page fails, so the next
                                                // load-more asks for the page after it.
                                                pageStart = pageStart + pageSize;
                                                appendOrders();
                                            }
                                        });

                                        // item click opens the order detail
                                        orderAdapter.setClickListener(new PackedOrderAdapter.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(View view, Order obj, int pos) {
                                                // Same one-second debounce as the retry view, shared
                                                // through lastClickTime.
                                                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return;
                                                lastClickTime = SystemClock.elapsedRealtime();

                                                if (!AppHelper.isNetworkAvailable(getActivity())) {
                                                    Toast.makeText(getActivity(), "Error in connection.", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    // The extras are the strings "true" and "false", not
                                                    // booleans. From this tab only "batal" is "true".
                                                    // This path sends no "status" extra, while the
                                                    // handler set in appendOrders adds one.
                                                    Intent intent = new Intent(getActivity(), PesananDetail.class);
                                                    intent.putExtra("id_transaksi", obj.id_transaksi);
                                                    intent.putExtra("rate", "false");
                                                    intent.putExtra("lacak", "false");
                                                    intent.putExtra("batal", "true");
                                                    intent.putExtra("pengembalian", "false");
                                                    // Request code 1927 identifies this launch in any
                                                    // result delivered back to the fragment.
                                                    startActivityForResult(intent, 1927);
                                                }
                                            }
                                        });

                                        recyclerView.setAdapter(orderAdapter);
                                        recyclerView.setVisibility(View.VISIBLE);

                                    } else {
                                        // An empty page, including one where the first row failed
                                        // to parse, shows not-found, hides the list and removes
                                        // the tab badge. loadedCount keeps its previous value.
                                        notFoundView.setVisibility(View.VISIBLE);
                                        recyclerView.setVisibility(View.GONE);
                                        AppHelper.getTabLayout().getTabAt(Integer.valueOf(tabName)).removeBadge();
                                    }

                                } else {
                                    // Code "-1" with an array: the list and badge stay as they
                                    // were.
                                    progressBar.setVisibility(View.GONE);
                                    notFoundView.setVisibility(View.GONE);
                                }
                            } else {
                                progressBar.setVisibility(View.GONE);
                                // With a null array, "102" and "20" both show not-found, and only
                                // "20" also hides the list and removes the badge. Other codes
                                // leave not-found as it was.
                                if (orders.size() == 0 && error.equals("102")) notFoundView.setVisibility(View.VISIBLE);
                                if (orders.size() == 0 && error.equals("20")) {
                                    progressBar.setVisibility(View.GONE);
                                    notFoundView.setVisibility(View.VISIBLE);
                                    recyclerView.setVisibility(View.GONE);
                                    AppHelper.getTabLayout().getTabAt(Integer.valueOf(tabName)).removeBadge();
                                }
                                // Applied last so that when offline, the not-found view is hidden
                                // even if a code above had just shown it.
                                if (!AppHelper.isNetworkAvailable(getActivity())) {
                                    notFoundView.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Fetches the page at the already advanced pageStart and appends it to the current adapter. It
     * never rebuilds the list or the adapter. It needs orderAdapter to have been set by a
     * successful loadOrders, because the success path calls it directly.
     */
    public final void appendOrders() {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        final FirebaseUser user = mAuth.getCurrentUser();
        if (user != null) {
            final HashMap<String, Object> params = new HashMap<>();
            params.put("funcName", "getPesanan");
            params.put("id_member", user.getUid());
            params.put("status_pesanan", "dikemas");
            params.put("start", String.valueOf(pageStart));
            params.put("end", String.valueOf(pageSize));

            JSONObject request = AppHelper.buildOlshopRequest(params);

            new ResultArrayFetcher(request.toString(), session.getApiToken(), progressBar, null, noConnectionView, null)
                    .fetchResults(new ResultArrayFetcher.ArrayCallback() {
                        @Override
                        public void onSuccess(JSONArray jsonArray, String error) {
                            // Code "112" refreshes the API token without showing not-found or
                            // touching the list. The skipped page is not requested again.
                            if (error.equals("112")) {
                                progressBar.setVisibility(View.GONE);
                                AppHelper.fetchApiToken(session, null, null);
                            } else if (error.equals("20")) {
                                progressBar.setVisibility(View.GONE);
                            } else {
                                // Unlike loadOrders, this path does not treat "-1" specially. Any
                                // non-null array with another code is parsed and appended.
                                if (jsonArray != null) {

                                    final List<Order> orders = new ArrayList<>();
                                    try {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject ja_data = jsonArray.getJSONObject(i);

                                            Order order = new Order(
                                                    ja_data.getString("id_transaksi"),
                                                    ja_data.getString("waktu_transaksi"),
                                                    ja_data.getString("no_faktur"),
                                                    ja_data.getString("id_member"),
                                                    ja_data.getString("id_alamat"),
                                                    ja_data.getString("grandtotal"),
                                                    ja_data.getString("barangitems"),
                                                    ja_data.getString("id_barang"),
                                                    ja_data.getString("nama_barang"),
                                                    ja_data.getString("subkategori"),
                                                    ja_data.getString("img"),
                                                    ja_data.getString("no_resi"),
                                                    ja_data.getString("tracking_status"),
                                                    ja_data.getString("payment_order_id"),
                                                    ja_data.getString("cara_bayar_status"),
                                                    ja_data.getString("status_pesanan"),
                                                    ja_data.getString("deep_link_url"),
                                                    ja_data.getString("nama"),
                                                    ja_data.getString("alamat"),
                                                    ja_data.getString("kecamatan"),
                                                    ja_data.getString("kab_kota"),
                                                    ja_data.getString("provinsi"),
                                                    ja_data.getString("kode_pos"),
                                                    ja_data.getString("email"),
                                                    ja_data.getString("telp"),
                                                    ja_data.getString("cara_bayar")
                                            );
                                            orders.add(order);
                                        }
                                    } catch(JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Shows the adapter's loading indicator for the two-second
                                    // wait before the rows are added.
                                    orderAdapter.showLoading();
                                    // Captures the adapter this page was fetched for, so the
                                    // delayed task can tell whether a reload replaced it in the
                                    // meantime.
                                    final PackedOrderAdapter pageAdapter = orderAdapter;
                                    // append the new page after a short delay
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A reload since replaced the list; this page was for the old one.
                                            if (orderAdapter != pageAdapter) return;
                                            // Rows go to the end of the existing list. An empty or
                                            // partly parsed page still runs the badge update with
                                            // its row count.
                                            orderAdapter.addItems(orders);
                                            final com.google.android.material.tabs.TabLayout.Tab tab = AppHelper.getTabLayout().getTabAt(Integer.valueOf(tabName));
                                            final BadgeDrawable badgeDrawable= tab.getOrCreateBadge();
                                            // The badge is cumulative: a first page of 10 and an
                                            // appended page of 10 show 20.
                                            loadedCount += orders.size();
                                            badgeDrawable.setNumber(loadedCount);
                                            badgeDrawable.setMaxCharacterCount(3);
                                            badgeDrawable.setHorizontalOffset(5);


                                            // item click opens the order detail
                                            orderAdapter.setClickListener(new PackedOrderAdapter.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(View view, Order obj, int pos) {
                                                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return;
                                                    lastClickTime = SystemClock.elapsedRealtime();

                                                    if (!AppHelper.isNetworkAvailable(getActivity())) {
                                                        Toast.makeText(getActivity(), "Error in connection.", Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        Intent intent = new Intent(getActivity(), PesananDetail.class);
                                                        intent.putExtra("id_transaksi", obj.id_transaksi);
                                                        intent.putExtra("status", obj.status_pesanan);
                                                        intent.putExtra("rate", "false");
                                                        intent.putExtra("lacak", "false");
                                                        intent.putExtra("batal", "true");
                                                        intent.putExtra("pengembalian", "false");
                                                        startActivityForResult(intent, 1927);
                                                    }
                                                }
                                            });
                                        }
                                    }, 2000);

                                } else {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        }
                    });

        }
    }

}
