/*
 * Shows a paged list of the signed-in member's orders with status "diterima" in one tab, fetching
 * pages from the shop API through ResultArrayFetcher and putting the loaded count on that tab's
 * badge. onCreateView builds the view only once, wires refresh and retry taps that reset offset
 * and pageSize, and calls loadOrders. loadOrders either replaces the adapter with the first page
 * or shows the not-found page, depending on the returned error code. The adapter's load-more
 * callback advances offset by pageSize and calls appendOrders, which appends the next page after a
 * 2000 ms delay and adds its size to the badge. lastClickTime is recorded by refresh, retry and
 * item taps, and retry and item taps within one second of it are dropped.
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
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.order.model.Order;
import app.ui.adapter.FailedOrderAdapter;
import app.larissa.network.ResultArrayFetcher;

import id.co.obnedor.www.larissaapp.R;
import id.co.obnedor.www.larissaapp._pesanan.PesananDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListFragment extends Fragment {

    /**
     * Inflated only on the first onCreateView call and then reused, so the views and fields below
     * keep their state when the fragment's view is recreated.
     */
    public View rootView;
    public SessionPrefs session;
    public ProgressBar progressBar;
    public View notFoundPage;
    public View noConnectionLayout;
    public RecyclerView recyclerView;
    /**
     * Replaced by a new instance on every successful first-page load; appendOrders compares
     * against it to drop pages meant for an older list.
     */
    public FailedOrderAdapter adapter;
    /**
     * Read from the "TAB" argument and parsed with Integer.valueOf as the tab index whose badge is
     * updated, so it must hold a numeric string.
     */
    public String tab;
    /**
     * Shared by the refresh, retry and item-click handlers; retry and item taps less than 1000 ms
     * after this time are ignored.
     */
    public long lastClickTime = 0;

    /**
     * Replaced by AppHelper.getLimitB() in onCreateView, on refresh and on retry, so 10
     * holds only until then.
     */
    public int pageSize = 10;
    /**
     * Start index sent as "start" in the next request; reset to 0 on every full reload and
     * advanced by pageSize before each appendOrders call.
     */
    public int offset = 0;
    /**
     * Running total shown on the tab badge: set to the first page's size, then each appended page
     * adds to it, e.g. 10 then 7 gives 17.
     */
    public int badgeCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup runs only when no view exists yet; on later calls the existing view is returned as
        // is and no new request is made.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_pesanan_fragment_tab_selesai, container, false);

            // If any step throws, for example because there are no arguments, the remaining setup
            // is skipped and the partly built view is still returned.
            try {
                tab = getArguments().getString("TAB");
                pageSize = AppHelper.getLimitB();
                offset = 0;

                session = new SessionPrefs(getActivity());

                progressBar = rootView.findViewById(R.id.progress_bar);

                // The listener reads notFoundPage and noConnectionLayout, which are assigned
                // further down; they are set by the time a tap can arrive.
                rootView.findViewById(R.id.view_refresh).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Unlike the retry handler, refresh does not check the one-second window,
                        // but it records the time so a retry or item tap right after it is
                        // ignored.
                        lastClickTime = SystemClock.elapsedRealtime();

                        progressBar.setVisibility(View.VISIBLE);
                        notFoundPage.setVisibility(View.GONE);
                        noConnectionLayout.setVisibility(View.GONE);

                        // The page size and offset are reset before reloading, so the new request
                        // starts again from the first page.
                        pageSize = AppHelper.getLimitB();
                        offset = 0;

                        loadOrders();
                    }
                });

                notFoundPage = rootView.findViewById(R.id.not_found_page);
                notFoundPage.setVisibility(View.GONE);

                // Without a logged-in member holding a 13-character id, show the not-found page while online
                if ((!session.isLoggedIn() || session.getCustomerId().length() != 13)) {
                    // Offline, the not-found page stays hidden. In both cases loadOrders still
                    // runs below, and it keys the request on the Firebase user rather than on the
                    // session's customer id.
                    if (AppHelper.isNetworkAvailable(getActivity())) {
                        progressBar.setVisibility(View.GONE);
                        notFoundPage.setVisibility(View.VISIBLE);
                    }
                }

                noConnectionLayout = rootView.findViewById(R.id.lyt_no_connection);
                noConnectionLayout.setVisibility(View.GONE);
                noConnectionLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Ignores a retry tap within 1000 ms of the last recorded tap, so a double
                        // tap does not send two requests.
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                            return;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();

                        progressBar.setVisibility(View.VISIBLE);
                        noConnectionLayout.setVisibility(View.GONE);

                        pageSize = AppHelper.getLimitB();
                        offset = 0;

                        loadOrders();
                    }
                });

                /*
                 * RecyclerView
                 * */
                recyclerView = rootView.findViewById(R.id.recyclerView);
                // One span in the vertical direction gives a single-column list.
                recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
                recyclerView.setHasFixedSize(true);
                // Kept hidden until loadOrders has a non-empty first page to show.
                recyclerView.setVisibility(View.GONE);

                // Called only after every view above is assigned, because the fetcher and the
                // callback both use progressBar, notFoundPage and noConnectionLayout.
                loadOrders();

            } catch (Exception ex) {
                // setup failures are ignored; the inflated view is still returned
            }

        }
        return rootView;
    }

    public final void loadOrders() {
        // Without a signed-in Firebase user no request is sent and the views are left as they are.
        FirebaseUser fbUser = FirebaseAuth.getInstance().getCurrentUser();
        if (fbUser != null) {
            HashMap<String, Object> myParams = new HashMap<>();
            myParams.put("funcName", "getPesanan");
            myParams.put("id_member", fbUser.getUid());
            myParams.put("status_pesanan", "diterima");
            myParams.put("start", String.valueOf(offset));
            // "end" carries the page size, not an end index: with pageSize 10 the first request
            // sends start 0, end 10 and the next sends start 10, end 10.
            myParams.put("end", String.valueOf(pageSize));

            JSONObject jsonObject = AppHelper.buildOlshopRequest(myParams);
            ResultArrayFetcher resultFetcher = new ResultArrayFetcher(
                    jsonObject.toString(), session.getApiToken(), progressBar, null,
                    noConnectionLayout, null);
            // The callback gets the array, which may be null, and an error code string; every
            // branch below is chosen from these two.
            resultFetcher.fetchResults(new ResultArrayFetcher.ArrayCallback() {
                @Override
                public void onSuccess(JSONArray jsonArray, String error) {
                    List<Order> orders = new ArrayList<>();
                    if (jsonArray != null) {

                        // Code "112" shows the not-found page and asks AppHelper to fetch a new
                        // API token; the list is not retried here.
                        if (error.equals("112")) {
                            progressBar.setVisibility(View.GONE);
                            notFoundPage.setVisibility(View.VISIBLE);
                            AppHelper.fetchApiToken(session, progressBar, null);
                            return;
                        }

                        if (error.equals("20")) {
                            progressBar.setVisibility(View.GONE);
                            notFoundPage.setVisibility(View.VISIBLE);
                            return;
                        }

                        // Any code other than "112", "20" and "-1" with a non-null array is
                        // treated as data. For "-1" only the spinner and not-found page are hidden
                        // and the current list is left in place.
                        if (!error.equals("-1")) {
                            progressBar.setVisibility(View.GONE);
                            notFoundPage.setVisibility(View.GONE);
                            try {
                                // A JSONException, for example from a missing key, ends the loop,
                                // and the orders parsed before it are still shown.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                                    Order data = new Order(
                                            jsonObj.getString("id_transaksi"),
                                            jsonObj.getString("waktu_transaksi"),
                                            jsonObj.getString("no_faktur"),
                                            jsonObj.getString("id_member"),
                                            jsonObj.getString("id_alamat"),
                                            jsonObj.getString("grandtotal"),
                                            jsonObj.getString("barangitems"),
                                            jsonObj.getString("id_barang"),
                                            jsonObj.getString("nama_barang"),
                                            jsonObj.getString("subkategori"),
                                            jsonObj.getString("img"),
                                            jsonObj.getString("no_resi"),
                                            jsonObj.getString("tracking_status"),
                                            jsonObj.getString("payment_order_id"),
                                            jsonObj.getString("cara_bayar_status"),
                                            jsonObj.getString("status_pesanan"),
                                            jsonObj.getString("deep_link_url"),
                                            jsonObj.getString("nama"),
                                            jsonObj.getString("alamat"),
                                            jsonObj.getString("kecamatan"),
                                            jsonObj.getString("kab_kota"),
                                            jsonObj.getString("provinsi"),
                                            jsonObj.getString("kode_pos"),
                                            jsonObj.getString("email"),
                                            jsonObj.getString("telp"),
                                            jsonObj.getString("cara_bayar"));

                                    orders.add(data);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // An empty or fully unparsable page takes the else branch, showing
                            // not-found and removing the badge.
                            if (orders.size() > 0) {

                                TabLayout tabLayout = AppHelper.getTabLayout();
                                BadgeDrawable badgeDrawable = tabLayout.getTabAt(Integer.valueOf(tab)).getOrCreateBadge();
                                badgeCount = orders.size();
                                badgeDrawable.setNumber(badgeCount);
                                // With at most three characters, the Material badge shows counts
                                // above 99 as "99+".
                                badgeDrawable.setMaxCharacterCount(3);
                                badgeDrawable.setHorizontalOffset(5);
                                // The adapter receives pageSize, the same value used to advance
                                // offset in onLoadMore.
                                adapter = new FailedOrderAdapter(
                                        getActivity(),
                                        pageSize,
                                        orders);
                                adapter.setLoadMoreListener(new FailedOrderAdapter.FailedOnLoadMoreListener() {
                                    @Override
                                    public void onLoadMore(int currentPage) {
                                        // Offset is advanced before the request, e.g. from 0 to 10
                                        // with pageSize 10, so appendOrders asks for the rows
                                        // after those already loaded.
                                        offset = offset + pageSize;
                                        appendOrders();
                                    }
                                });
                                adapter.setItemClickListener(new FailedOrderAdapter.FailedOnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view, Order order, int position) {
                                        // Shares lastClickTime with the retry and refresh
                                        // handlers, so an item tap within one second of either is
                                        // ignored.
                                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                                            return;
                                        }
                                        lastClickTime = SystemClock.elapsedRealtime();

                                        if (AppHelper.isNetworkAvailable(getActivity())) {
                                            // Opens the detail screen for the tapped transaction
                                            // with string flags "true"/"false" and request code
                                            // 1927.
                                            Intent intent = new Intent(getActivity(), PesananDetail.class);
                                            intent.putExtra("id_transaksi", order.transactionId);
                                            intent.putExtra("rate", "true");
                                            intent.putExtra("lacak", "true");
                                            intent.putExtra("batal", "false");
                                            intent.putExtra("pengembalian", "true");
                                            startActivityForResult(intent, 1927);
                                        } else {
                                            Toast.makeText(getActivity(), "Error in connection.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                                recyclerView.setAdapter(adapter);
                                recyclerView.setVisibility(View.VISIBLE);
                            } else {
                                notFoundPage.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                                // An empty result also clears the tab's badge so it does not show
                                // a stale count.
                                AppHelper.getTabLayout().getTabAt(Integer.valueOf(tab)).removeBadge();
                            }
                        } else {
                            progressBar.setVisibility(View.GONE);
                            notFoundPage.setVisibility(View.GONE);
                        }
                    } else {
                        progressBar.setVisibility(View.GONE);
                        // Here the list is still empty, so each check reduces to its error code:
                        // "102" shows not-found, and "20" also hides the list and clears the
                        // badge.
                        if (orders.size() == 0 && error.equals("102")) {
                            notFoundPage.setVisibility(View.VISIBLE);
                        }

                        if (orders.size() == 0 && error.equals("20")) {
                            progressBar.setVisibility(View.GONE);
                            notFoundPage.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                            AppHelper.getTabLayout().getTabAt(Integer.valueOf(tab)).removeBadge();
                        }

                        // Offline, the not-found page is hidden again even if a code above showed
                        // it.
                        if (!AppHelper.isNetworkAvailable(getActivity())) {
                            notFoundPage.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    public final void appendOrders() {
        FirebaseUser fbUser = FirebaseAuth.getInstance().getCurrentUser();
        if (fbUser != null) {
            HashMap<String, Object> myParams = new HashMap<>();
            myParams.put("funcName", "getPesanan");
            myParams.put("id_member", fbUser.getUid());
            myParams.put("status_pesanan", "diterima");
            myParams.put("start", String.valueOf(offset));
            myParams.put("end", String.valueOf(pageSize));

            JSONObject jsonObject = AppHelper.buildOlshopRequest(myParams);
            ResultArrayFetcher resultFetcher = new ResultArrayFetcher(
                    jsonObject.toString(), session.getApiToken(), progressBar, null,
                    noConnectionLayout, null);
            resultFetcher.fetchResults(new ResultArrayFetcher.ArrayCallback() {
                @Override
                public void onSuccess(JSONArray jsonArray, String error) {
                    // Unlike loadOrders, codes "112" and "20" are checked before the array's null
                    // check and leave the current list and badge unchanged.
                    if (error.equals("112")) {
                        progressBar.setVisibility(View.GONE);
                        AppHelper.fetchApiToken(session, null, null);
                        return;
                    }

                    if (error.equals("20")) {
                        progressBar.setVisibility(View.GONE);
                        return;
                    }

                    // As in loadOrders, a JSONException stops parsing and keeps the orders read
                    // before it.
                    List<Order> orders = new ArrayList<>();

                    if (jsonArray != null) {
                        try {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObj = jsonArray.getJSONObject(i);
                                Order data = new Order(
                                        jsonObj.getString("id_transaksi"),
                                        jsonObj.getString("waktu_transaksi"),
                                        jsonObj.getString("no_faktur"),
                                        jsonObj.getString("id_member"),
                                        jsonObj.getString("id_alamat"),
                                        jsonObj.getString("grandtotal"),
                                        jsonObj.getString("barangitems"),
                                        jsonObj.getString("id_barang"),
                                        jsonObj.getString("nama_barang"),
                                        jsonObj.getString("subkategori"),
                                        jsonObj.getString("img"),
                                        jsonObj.getString("no_resi"),
                                        jsonObj.getString("tracking_status"),
                                        jsonObj.getString("payment_order_id"),
                                        jsonObj.getString("cara_bayar_status"),
                                        jsonObj.getString("status_pesanan"),
                                        jsonObj.getString("deep_link_url"),
                                        jsonObj.getString("nama"),
                                        jsonObj.getString("alamat"),
                                        jsonObj.getString("kecamatan"),
                                        jsonObj.getString("kab_kota"),
                                        jsonObj.getString("provinsi"),
                                        jsonObj.getString("kode_pos"),
                                        jsonObj.getString("email"),
                                        jsonObj.getString("telp"),
                                        jsonObj.getString("cara_bayar"));

                                orders.add(data);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The loading item is added to the current adapter before the delayed
                        // append below.
                        adapter.addLoadingItem();
                        // Records which adapter this page belongs to, so the check below can tell
                        // if a reload has replaced it during the delay.
                        final FailedOrderAdapter pageAdapter = adapter;

                        // The page is applied on the main thread after 2000 ms. A reload in
                        // between creates a new adapter and this page is dropped.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A reload since replaced the list; this page was for the old one.
                                if (adapter != pageAdapter) return;
                                adapter.appendItems(orders);
                                TabLayout tabLayout = AppHelper.getTabLayout();
                                BadgeDrawable badgeDrawable = tabLayout.getTabAt(Integer.valueOf(tab)).getOrCreateBadge();
                                // Adds this page to the running badge total started by loadOrders.
                                badgeCount += orders.size();
                                badgeDrawable.setNumber(badgeCount);
                                badgeDrawable.setMaxCharacterCount(3);
                                badgeDrawable.setHorizontalOffset(5);

                                // Sets the same click behaviour as in loadOrders again: one-second
                                // debounce, then the detail screen or a connection toast.
                                adapter.setItemClickListener(new FailedOrderAdapter.FailedOnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view, Order order, int position) {
                                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                                            return;
                                        }
                                        lastClickTime = SystemClock.elapsedRealtime();

                                        if (AppHelper.isNetworkAvailable(getActivity())) {
                                            Intent intent = new Intent(getActivity(), PesananDetail.class);
                                            intent.putExtra("id_transaksi", order.transactionId);
                                            intent.putExtra("rate", "true");
                                            intent.putExtra("lacak", "true");
                                            intent.putExtra("batal", "false");
                                            intent.putExtra("pengembalian", "true");
                                            startActivityForResult(intent, 1927);
                                        } else {
                                            Toast.makeText(getActivity(), "Error in connection.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        }, 2000);
                    } else {
                        // A null array only hides the spinner; offset stays advanced, so the next
                        // load-more asks for the following page.
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

}
