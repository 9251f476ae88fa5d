/*
 * Shows the signed-in customer's reservation history in a pull-to-refresh list, and runs a
 * floating menu that opens the booking or consultation screens. onCreateView inflates and wires
 * the view tree once, caches it in rootView, then calls loadHistory. loadHistory sends a
 * "reservasiGetHistory" request keyed by the stored customer ID and, based on the returned status
 * code, shows the list, the not-found view or neither. toggleMenu flips the shared isRotate flag
 * so the fab icon, backdrop and both menu entries open and close together. A reservation screen
 * started with request code 2176 triggers a reload when it returns "proses" equal to "ok".
 */
package app.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cn.pedant.SweetAlert.SweetAlertDialog;

import app.format.AnimUtils;
import app.larissa.network.SecondaryResultArrayFetcher;

import id.co.obnedor.www.larissaapp.MainActivity;
import id.co.obnedor.www.larissaapp.R;
import id.co.obnedor.www.larissaapp._login.Daftars;
import id.co.obnedor.www.larissaapp._reservasi.KonsultasiWaOnline;
import id.co.obnedor.www.larissaapp._reservasi.ReservasiPerawatan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReservasiFragment extends Fragment {

    /**
     * Replaced with a new instance on each successful load rather than updated in place.
     */
    public HistoryAdapter adapter;

    /**
     * reservasiLayout and konsultasiLayout are looked up on the hosting activity's layout, not
     * inside rootView.
     */
    public View rootView, reservasiLayout, konsultasiLayout, backDrop, noConnectionView, refreshView, notFoundView;
    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefresh;
    public SessionPrefs session;

    /**
     * elapsedRealtime of the last accepted click, shared by the refresh, no-connection and
     * reservation handlers, so an accepted click on one also blocks the others for 1000 ms.
     */
    public long lastClickTime = 0;
    /**
     * True while the floating menu is open; only toggleMenu changes it.
     */
    public boolean isRotate = false;
    public ProgressBar progressBar;

    public ReservasiFragment(){}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            if (requestCode == 2176) {
                String value = data.getExtras().get("proses").toString();
                if (value.equals("ok")) {
                    loadHistory();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Inflation and wiring run only on the first call; later calls return the cached
            // rootView, so listeners and the initial load are set up once per fragment instance.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.fragment_reservasi, container, false);
                notFoundView = rootView.findViewById(R.id.notfound_layout);
                notFoundView.setVisibility(View.GONE);

                backDrop = rootView.findViewById(R.id.back_drop);
                progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

                session = new SessionPrefs(getActivity());

                // When online, a customer who is not logged in or whose ID is not exactly 13
                // characters gets the not-found view at once; loadHistory, called further down,
                // hides it again until the response arrives.
                if(session.isLoggedIn()==false||session.getCustomerId().length()!=13){
                    if (AppHelper.isNetworkAvailable(getActivity())) {
                        notFoundView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }

                swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
                refreshView = rootView.findViewById(R.id.view_refresh);
                // noConnectionView is assigned a few lines below; this listener reads it only when
                // clicked, after setup has finished.
                refreshView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mis-clicking prevention, using threshold of 1000 ms
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                            return;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();

                        // Shows the progress bar and clears both status views before the new
                        // request.
                        progressBar.setVisibility(View.VISIBLE);
                        noConnectionView.setVisibility(View.GONE);
                        notFoundView.setVisibility(View.GONE);
                        loadHistory();
                    }
                });

                noConnectionView = (View) rootView.findViewById(R.id.lyt_no_connection);
                noConnectionView.setVisibility(View.GONE);
                noConnectionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mis-clicking prevention, using threshold of 1000 ms
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                            return;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();

                        progressBar.setVisibility(View.VISIBLE);
                        noConnectionView.setVisibility(View.GONE);

                        loadHistory();
                    }
                });

                // The cast requires the host activity to be MainActivity; the fabs and menu
                // entries live in its layout.
                final FloatingActionButton fabReservasiKonsultasi = (FloatingActionButton) ((MainActivity) getActivity()).findViewById(R.id.fab_reservasi_konsultasi);
                final FloatingActionButton fabAdd = (FloatingActionButton) ((MainActivity) getActivity()).findViewById(R.id.fab_add);

                reservasiLayout = (View) ((MainActivity) getActivity()).findViewById(R.id.lyt_reservasi);
                konsultasiLayout = (View) ((MainActivity) getActivity()).findViewById(R.id.lyt_konsultasi);

                recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
                recyclerView.setLayoutManager(new LinearLayoutManager(AppHelper.getAppContext()));
                recyclerView.setHasFixedSize(true);
                // Stays hidden until a response with list data arrives.
                recyclerView.setVisibility(View.GONE);

                // on swipe list
                swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        recyclerView.setVisibility(View.GONE);
                        loadHistory();
                    }
                });

                loadHistory();

                // The menu starts closed, which matches the initial isRotate value of false.
                AnimUtils.hide(reservasiLayout);
                AnimUtils.hide(konsultasiLayout);
                backDrop.setVisibility(View.GONE);

                fabAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleMenu(view);
                    }
                });
                // Tapping the backdrop closes the menu through the same toggle, so isRotate stays
                // in step with the icon rotation.
                backDrop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleMenu(fabAdd);
                    }
                });

                reservasiLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // mis-clicking prevention, using threshold of 1000 ms
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                            return;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();

                        // Closes the menu before any navigation or dialog.
                        toggleMenu(fabAdd);

                        // Three outcomes: logged in with a 13-character ID opens
                        // ReservasiPerawatan with request code 2176; logged in with any other ID
                        // length shows a warning whose confirm button switches the bottom
                        // navigation to the login-account tab; not logged in opens Daftars with
                        // code 111.
                        if(session.isLoggedIn()==true){
                            if(session.getCustomerId().length()!=13){
                                SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.setTitleText("Informasi");
                                dialog.setContentText("Anda belum verifikasi member gerai kenanga, Mohon verifikasi terlebih dahulu untuk melanjutkan atau daftar member secara online");
                                dialog.setConfirmText("Ok");
                                dialog.showCancelButton(true);
                                dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog alertDialog) {
                                        dialog.hide();
                                        AppHelper.setReady(true);
                                        BottomNavigationView navigationView = AppHelper.getBottomNavigation();
                                        navigationView.setSelectedItemId(R.id.navigation_loginakun);
                                        navigationView.performClick();
                                    }
                                });
                                dialog.show();
                                return;
                            }
                            Intent intent = new Intent(getActivity(), ReservasiPerawatan.class);
                            startActivityForResult(intent, 2176);
                        }
                        else {
                            Intent intent = new Intent(getActivity(), Daftars.class);
                            startActivityForResult(intent, 111);
                        }
                    }
                });
                // Unlike the reservation entry, this handler does not check lastClickTime itself.
                konsultasiLayout.setOnClickListener(new OnClickAction() {
                    @Override
                    public void performClick(View v) {
                        toggleMenu(fabAdd);
                        Intent intent = new Intent(getActivity(), KonsultasiWaOnline.class);
                        startActivityForResult(intent, 1028);
                    }
                });
            }
        }catch (Exception ignored){}

        return rootView;
    }

    /**
     * Requires onCreateView to have run, because it uses session, notFoundView, progressBar,
     * noConnectionView and swipeRefresh. It builds the request JSON from the params map and hands
     * it to the fetcher together with the stored API token and the status views.
     */
    public final void loadHistory() {

        notFoundView.setVisibility(View.GONE);
        HashMap<String, String> params = new HashMap<>();
        params.put("funcName", "reservasiGetHistory");
        params.put("id_customer", session.getCustomerId());
        JSONObject jsonObject = AppHelper.buildAndroRequest(params);

        SecondaryResultArrayFetcher fetcher = new SecondaryResultArrayFetcher(
                jsonObject.toString(),
                session.getApiToken(),
                progressBar,
                null,
                noConnectionView,
                swipeRefresh
        );


        fetcher.fetchResults(new SecondaryResultArrayFetcher.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray array, String statusCode) {
                // When array is null, items is still empty, so the size checks below reduce to
                // tests on the status code.
                List<ReservasiItem> items = new ArrayList<>();
                if (array == null) {
                    progressBar.setVisibility(View.GONE);
                    // With a null array, status "102" or "20" shows the not-found view. If the
                    // network is down, the code below then hides not-found and keeps the progress
                    // bar visible, whatever the code was.
                    if (items.size() == 0 && statusCode.equals("102")) {
                        notFoundView.setVisibility(View.VISIBLE);
                    }

                    if (items.size() == 0 && statusCode.equals("20")) {
                        progressBar.setVisibility(View.GONE);
                        notFoundView.setVisibility(View.VISIBLE);
                    }

                    if (!AppHelper.isNetworkAvailable(getActivity())) {
                        notFoundView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    // With a non-null array, status "112" shows not-found and requests a new API
                    // token through AppHelper.fetchApiToken; no reload of the history is started
                    // here.
                    if(statusCode.equals("112")) {
                        progressBar.setVisibility(View.GONE);
                        notFoundView.setVisibility(View.VISIBLE);
                        AppHelper.fetchApiToken(session, progressBar,null);
                    }
                    else if(statusCode.equals("20")) {
                        progressBar.setVisibility(View.GONE);
                        notFoundView.setVisibility(View.VISIBLE);
                    }
                    else if(statusCode.equals("-1")) {
                        progressBar.setVisibility(View.GONE);
                        notFoundView.setVisibility(View.GONE);
                    }
                    else {
                        progressBar.setVisibility(View.GONE);
                        notFoundView.setVisibility(View.GONE);
                        try {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                items.add(new ReservasiItem(
                                        obj.getString("status_datang"),
                                        obj.getString("id_jasa"),
                                        obj.getString("id_jasa_detail"),
                                        obj.getString("nama"),
                                        obj.getString("waktu_datang"),
                                        obj.getString("waktu"),
                                        obj.getString("waktu_reservasi"),
                                        obj.getString("nm_cb_info"),
                                        obj.getString("alamat_cb"),
                                        obj.getString("nama_detail")
                                ));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        adapter = new HistoryAdapter(items);
                        recyclerView.setAdapter(adapter);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                }
                // Runs on every branch, so the swipe indicator always stops once a response
                // arrives.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });

    }

    /**
     * Each call flips isRotate, so opening and closing must alternate. The fab, the backdrop and
     * both menu entries all route through here, which keeps the icon rotation, the slide state and
     * the backdrop consistent.
     */
    public final void toggleMenu(View v) {
        isRotate = !isRotate;
        AnimUtils.rotateIcon(v, isRotate);
        if (isRotate) {
            AnimUtils.slideIn(reservasiLayout);
            AnimUtils.slideIn(konsultasiLayout);
            backDrop.setVisibility(View.VISIBLE);
        } else {
            AnimUtils.slideOut(reservasiLayout);
            AnimUtils.slideOut(konsultasiLayout);
            backDrop.setVisibility(View.GONE);
        }
    }

    /**
     * Binds ReservasiItem rows into fragment_reservasi_item views using a single view type.
     */
    public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public List<ReservasiItem> items = new ArrayList<>();

        public HistoryAdapter(List<ReservasiItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // onCreateViewHolder only ever creates HistoryViewHolder, so this check always passes.
            if (holder instanceof HistoryViewHolder) {

                HistoryViewHolder viewHolder = (HistoryViewHolder) holder;
                ReservasiItem item = items.get(position);

                viewHolder.branchView.setText(item.branch);
                viewHolder.statusView.setText(item.status);
                // Sets the status colour by exact, case-sensitive match: "EXPIRED" is red, "SUDAH
                // DATANG" is the primary colour, and anything else is grey_60.
                if(item.status.equals("EXPIRED")) {
                    viewHolder.statusView.setTextColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.colorRed));
                }
                else if(item.status.equals("SUDAH DATANG")) {
                    viewHolder.statusView.setTextColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                }
                else {
                    viewHolder.statusView.setTextColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.grey_60));
                }

                viewHolder.dateView.setText(AppHelper.formatDate(item.time));
                viewHolder.reservationView.setText(AppHelper.formatDate(item.reservationTime));
                // "-" marks a missing arrival time and is shown as-is; any other value goes
                // through AppHelper.formatDate like the two dates above.
                if(!item.arrivalTime.equals("-"))   viewHolder.arrivalView.setText(AppHelper.formatDate(item.arrivalTime));
                else    viewHolder.arrivalView.setText(item.arrivalTime);
                viewHolder.serviceView.setText(item.serviceDetail);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_reservasi_item, parent, false);
            return new HistoryAdapter.HistoryViewHolder(view);
        }

        /**
         * Looks up the six TextViews once per holder, so binding does not search the view tree
         * again.
         */
        public class HistoryViewHolder extends RecyclerView.ViewHolder {
            public TextView dateView, reservationView, arrivalView, statusView, branchView, serviceView;

            public HistoryViewHolder(View v) {
                super(v);
                dateView = (TextView) v.findViewById(R.id.rh_tanggal);
                reservationView = (TextView) v.findViewById(R.id.rh_reservasi);
                arrivalView = (TextView) v.findViewById(R.id.rh_tanggal_datang);
                statusView = (TextView) v.findViewById(R.id.rh_status);
                branchView = (TextView) v.findViewById(R.id.rh_cabang);
                serviceView = (TextView) v.findViewById(R.id.rh_nama_jasa);
            }
        }
    }

    /**
     * Holds the values the list rows display; the constructor's argument order follows the order
     * of JSON fields read in loadHistory.
     */
    public class ReservasiItem {
        public String status, time, reservationTime, branch, serviceDetail, arrivalTime;

        public ReservasiItem(String status, String service, String subService,
                      String nama, String arrivalTime, String time, String reservationTime,
                      String branch, String addressBranch, String serviceDetail) {

            this.status = status;
            this.arrivalTime = arrivalTime;
            this.time = time;
            this.reservationTime = reservationTime;
            this.branch = branch;
            this.serviceDetail = serviceDetail;
        }
    }
}
