/*
 * Shows the signed-in user's failed orders as a paged list inside one tab. onCreateView inflates
 * the view once and wires a refresh view and a retry view, and each of them resets offset to 0 and
 * calls loadOrders. loadOrders fetches the first page and builds a new FinishedOrderAdapter. That
 * adapter's load-more listener advances offset by limit and calls loadMoreOrders, which appends
 * each later page after a two-second delay. The callbacks share offset, limit, adapter, badgeCount
 * and lastClickTime, and badgeCount is mirrored on the tab badge whose index comes from the "TAB"
 * argument.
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
import app.ui.adapter.FinishedOrderAdapter;

import id.co.obnedor.www.larissaapp.R;
import id.co.obnedor.www.larissaapp._pesanan.PesananDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FailedOrdersFragment extends Fragment {
	private SessionPrefs session;
	private String tab;
	/**
	 * limit is the page size, taken from AppHelper.getLimitB(), and offset is the start index of
	 * the next request. badgeCount is the running number of rows loaded so far.
	 */
	private int badgeCount = 0, limit = 10, offset;
	private ProgressBar progressBar;
	private RecyclerView recyclerView;
	private FinishedOrderAdapter adapter;
	private View rootView, noConnectionLayout, notFoundPage;
	/**
	 * Holds an elapsedRealtime timestamp, so a retry or row click within 1000 ms of the last
	 * recorded click is ignored.
	 */
	private long lastClickTime = 0;

	public FailedOrdersFragment() {
		// Required empty public constructor
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Setup runs only on the first call; later calls return the same cached view without
		// fetching again.
		if(rootView == null) {
			rootView = inflater.inflate(R.layout.activity_pesanan_fragment_tab_gagal_terkirim, container, false);
			// Any exception during setup, for example from missing arguments, is caught and
			// ignored, and whatever view was built so far is still returned.
			try{
				// Must hold a number, because the badge code parses it with Integer.valueOf to
				// pick the tab.
				tab = getArguments().getString("TAB");
				limit = AppHelper.getLimitB();
				offset = 0;
				session = new SessionPrefs(getActivity());
				progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
				// The listener reads notFoundPage and noConnectionLayout, which are assigned
				// further down; this works because a click can only arrive after onCreateView
				// finishes.
				rootView.findViewById(R.id.view_refresh).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Refresh is not throttled itself, but it starts the one-second window for
						// the retry and row clicks.
						lastClickTime = SystemClock.elapsedRealtime();

						progressBar.setVisibility(View.VISIBLE);
						notFoundPage.setVisibility(View.GONE);
						noConnectionLayout.setVisibility(View.GONE);

						limit = AppHelper.getLimitB();
						offset = 0;

						loadOrders();
					}
				});
				notFoundPage = rootView.findViewById(R.id.not_found_page);
				notFoundPage.setVisibility(View.GONE);

				// Without a valid session, show the not-found page while online
				if(!session.isLoggedIn() || session.getCustomerId().length() != 13){
					if(AppHelper.isNetworkAvailable(getActivity())) {
						progressBar.setVisibility(View.GONE);
						notFoundPage.setVisibility(View.VISIBLE);
					}
				}

				noConnectionLayout = rootView.findViewById(R.id.lyt_no_connection);
				noConnectionLayout.setVisibility(View.GONE);
				noConnectionLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						// Example: a click at 5000 ms followed by one at 5600 ms gives 600, which
						// is under 1000, so the second click is dropped.
						if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
							return;
						lastClickTime = SystemClock.elapsedRealtime();

						progressBar.setVisibility(View.VISIBLE);
						noConnectionLayout.setVisibility(View.GONE);

						limit = AppHelper.getLimitB();
						offset = 0;

						loadOrders();
					}
				});

				recyclerView = rootView.findViewById(R.id.recyclerView);
				// A staggered grid with a single column behaves as a plain vertical list.
				recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
				recyclerView.setHasFixedSize(true);
				recyclerView.setVisibility(View.GONE);

				loadOrders();
			}catch(Exception e){}
		}
		return rootView;
	}
	
	/**
	 * Does nothing when no Firebase user is signed in, so the view keeps whatever state it already
	 * had. "end" carries limit rather than offset plus limit, so with limit 10 the second page
	 * sends start "10" and end "10".
	 */
	private void loadOrders(){
		FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
		if (user != null) {
			HashMap<String, Object> map = new HashMap<>();
			map.put("funcName", "getPesanan");
			map.put("id_member", user.getUid());
			map.put("status_pesanan", "failed");
			map.put("start", String.valueOf(offset));
			map.put("end", String.valueOf(limit));

			JSONObject req = AppHelper.buildOlshopRequest(map);
			ResultArrayFetcher fetcher = new ResultArrayFetcher(req.toString(), session.getApiToken(), progressBar, null, noConnectionLayout, null);
			fetcher.fetchResults(new ResultArrayFetcher.ArrayCallback() {
				@Override
				public void onSuccess(JSONArray ja, String err) {
					// The callback runs with and without data, and err carries a status code that
					// picks the branch below.
					List<Order> orderList = new ArrayList<>();
					if (ja != null) {
						// "112" shows the not-found page and requests a new API token; the list is
						// not reloaded after that, so the user has to refresh.
						if (err.equals("112")) {
							progressBar.setVisibility(View.GONE);
							notFoundPage.setVisibility(View.VISIBLE);
							AppHelper.fetchApiToken(session, progressBar, null);
						} else if (err.equals("20")) {
							progressBar.setVisibility(View.GONE);
							notFoundPage.setVisibility(View.VISIBLE);
						} else if(err.equals("-1")) {
							progressBar.setVisibility(View.GONE);
							notFoundPage.setVisibility(View.GONE);
						} else {
							progressBar.setVisibility(View.GONE);
							notFoundPage.setVisibility(View.GONE);

							try {
								// A JSONException on any row ends the loop, and the rows parsed
								// before it are still shown.
								for (int i = 0; i < ja.length(); i++) {
									JSONObject r = ja.getJSONObject(i);

									Order order = new Order(
											r.getString("id_transaksi"),
											r.getString("waktu_transaksi"),
											r.getString("no_faktur"),
											r.getString("id_member"),
											r.getString("id_alamat"),
											r.getString("grandtotal"),
											r.getString("barangitems"),
											r.getString("id_barang"),
											r.getString("nama_barang"),
											r.getString("subkategori"),
											r.getString("img"),
											r.getString("no_resi"),
											r.getString("tracking_status"),
											r.getString("payment_order_id"),
											r.getString("cara_bayar_status"),
											r.getString("status_pesanan"),
											r.getString("deep_link_url"),
											r.getString("nama"),
											r.getString("alamat"),
											r.getString("kecamatan"),
											r.getString("kab_kota"),
											r.getString("provinsi"),
											r.getString("kode_pos"),
											r.getString("email"),
											r.getString("telp"),
											r.getString("cara_bayar")
									);
									orderList.add(order);
								}
							} catch (JSONException je) {
								je.printStackTrace();
							}
							if (orderList.size() > 0) {
								// The badge shows only the size of this first page, and later
								// pages add to it.
								BadgeDrawable badge = AppHelper.getTabLayout().getTabAt(Integer.valueOf(tab)).getOrCreateBadge();
								badgeCount = orderList.size();
								badge.setNumber(badgeCount);
								badge.setMaxCharacterCount(3);
								badge.setHorizontalOffset(5); // in pixels
								// Each first-page load makes a fresh adapter, and loadMoreOrders
								// compares against that reference to drop pages meant for a list
								// that has been replaced.
								adapter = new FinishedOrderAdapter(getActivity(), limit, orderList);
								adapter.setLoadMoreListener(new FinishedOrderAdapter.OnLoadMoreListener() {
									@Override
									public void onLoadMore(int page) {
										// offset grows before the request is sent, so with limit
										// 10 successive pages start at 0, 10 and 20.
										offset = offset + limit;
										loadMoreOrders();
									}
								});
								adapter.setClickListener(new FinishedOrderAdapter.OnItemClickListener() {
									@Override
									public void onItemClick(View view, Order order, int pos) {
										if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
											return;
										lastClickTime = SystemClock.elapsedRealtime();

										if (!AppHelper.isNetworkAvailable(getActivity())) {
											Toast.makeText(getActivity(), "Error in connection.", Toast.LENGTH_SHORT).show();
											return;
										}

										Intent i = new Intent(getActivity(), PesananDetail.class);
										i.putExtra("id_transaksi", order.idTransaksi);
										i.putExtra("rate", "false");
										i.putExtra("lacak", "true");
										i.putExtra("batal", "false");
										i.putExtra("pengembalian", "false");
										startActivityForResult(i, 1927);
									}
								});
								recyclerView.setAdapter(adapter);
								recyclerView.setVisibility(View.VISIBLE);
							} else {
								notFoundPage.setVisibility(View.VISIBLE);
								recyclerView.setVisibility(View.GONE);
								AppHelper.getTabLayout().getTabAt(Integer.valueOf(tab)).removeBadge();
							}
						}
					} else {
						// With no data, codes "102" and "20" show the not-found page, and "20"
						// also hides the list and clears the badge.
						progressBar.setVisibility(View.GONE);
						if(orderList.size() == 0 && err.equals("102")) {
							notFoundPage.setVisibility(View.VISIBLE);
						}
						if(orderList.size() == 0 && err.equals("20")) {
							progressBar.setVisibility(View.GONE);
							notFoundPage.setVisibility(View.VISIBLE);
							recyclerView.setVisibility(View.GONE);
							AppHelper.getTabLayout().getTabAt(Integer.valueOf(tab)).removeBadge();
						}
						// When offline the not-found page is hidden again, so it is not shown next
						// to the no-connection layout.
						if (!AppHelper.isNetworkAvailable(getActivity())) {
							notFoundPage.setVisibility(View.GONE);
						}
					}
				}
			});
		}
	}

	/**
	 * Sends the same request with the advanced offset and appends the result. On "112", "20" or
	 * null data it only hides the progress bar, and offset is not rolled back, so the next
	 * load-more asks for the page after this one.
	 */
	private void loadMoreOrders() {
		FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
		if (user != null) {
			HashMap<String, Object> map = new HashMap<>();
			map.put("funcName", "getPesanan");
			map.put("id_member", user.getUid());
			map.put("status_pesanan", "failed");
			map.put("start", String.valueOf(offset));
			map.put("end", String.valueOf(limit));

			JSONObject req = AppHelper.buildOlshopRequest(map);
			ResultArrayFetcher fetcher = new ResultArrayFetcher(req.toString(), session.getApiToken(), progressBar, null, noConnectionLayout, null);
			fetcher.fetchResults(new ResultArrayFetcher.ArrayCallback() {
				@Override
				public void onSuccess(JSONArray ja, String err) {
					if (err.equals("112")) {
						progressBar.setVisibility(View.GONE);
						AppHelper.fetchApiToken(session, null, null);
					} else if (err.equals("20") || ja == null) {
						progressBar.setVisibility(View.GONE);
					} else {
						List<Order> items = new ArrayList<>();
						try {
							for (int i = 0; i < ja.length(); i++) {
								JSONObject r = ja.getJSONObject(i);

								Order order = new Order(
										r.getString("id_transaksi"),
										r.getString("waktu_transaksi"),
										r.getString("no_faktur"),
										r.getString("id_member"),
										r.getString("id_alamat"),
										r.getString("grandtotal"),
										r.getString("barangitems"),
										r.getString("id_barang"),
										r.getString("nama_barang"),
										r.getString("subkategori"),
										r.getString("img"),
										r.getString("no_resi"),
										r.getString("tracking_status"),
										r.getString("payment_order_id"),
										r.getString("cara_bayar_status"),
										r.getString("status_pesanan"),
										r.getString("deep_link_url"),
										r.getString("nama"),
										r.getString("alamat"),
										r.getString("kecamatan"),
										r.getString("kab_kota"),
										r.getString("provinsi"),
										r.getString("kode_pos"),
										r.getString("email"),
										r.getString("telp"),
										r.getString("cara_bayar")
								);

								items.add(order);
							}
						} catch (JSONException je) {
							je.printStackTrace();
						}

						// The loading row stays visible for 2000 ms before the new rows are added.
						adapter.showLoading();
						// Captures the adapter that asked for this page, so the delayed task can
						// tell whether a reload has replaced it.
						final FinishedOrderAdapter pageAdapter = adapter;
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								// A reload since replaced the list; this page was for the old one.
								if (adapter != pageAdapter) return;
								// Runs even when items is empty, in which case nothing is appended
								// and the badge stays the same.
								adapter.addItems(items);
								BadgeDrawable badge = AppHelper.getTabLayout().getTabAt(Integer.valueOf(tab)).getOrCreateBadge();
								// Adds to the total, so pages of 10 give 10 and then 20. With a
								// maximum character count of 3, totals above 99 display as "99+".
								badgeCount = badgeCount + items.size();
								badge.setNumber(badgeCount);
								badge.setMaxCharacterCount(3);
								badge.setHorizontalOffset(5); // in pixels
								// The listener is set again on every appended page, with the same
								// throttle, connectivity check and detail extras as on the first
								// page.
								adapter.setClickListener(new FinishedOrderAdapter.OnItemClickListener() {
									@Override
									public void onItemClick(View view, Order order, int pos) {
										if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
											return;
										lastClickTime = SystemClock.elapsedRealtime();

										if (!AppHelper.isNetworkAvailable(getActivity())) {
											Toast.makeText(getActivity(), "Error in connection.", Toast.LENGTH_SHORT).show();
											return;
										}

										Intent i = new Intent(getActivity(), PesananDetail.class);
										i.putExtra("id_transaksi", order.idTransaksi);
										i.putExtra("rate", "false");
										i.putExtra("lacak", "true");
										i.putExtra("batal", "false");
										i.putExtra("pengembalian", "false");
										startActivityForResult(i, 1927);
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
