/*
 * Shows a paged list of notifications for one category and opens a detail screen for the tapped
 * item. onCreate reads the "kategori" and "kategori_name" extras and the Firebase uid, then
 * initComponent prepares the RecyclerView and calls load. load fetches the first page and creates
 * a new NotificationAdapter. The adapter's load-more callback moves item_start_display forward by
 * one page and calls loadMore, which appends the next page after a 2 second delay. Item taps pass
 * a 1 second double-tap guard and open NotifikasiKategoriPromoDetail. A "perform_belanja" result
 * from the detail screen is passed back up to this screen's caller.
 */
package id.co.obnedor.www.larissaapp._notification;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.ui.adapter.NotificationAdapter;
import app.format.AppUtils;
import app.order.model.NotificationItem;
import app.larissa.network.ProductPostRequest;
import app.larissa.network.ResultArrayFetcher;

import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifikasiKategoriPromo extends AppCompatActivity {

    /**
     * Has the same value as NotifikasiKategori.REQUEST_NOTIFIKASI, so the result code forwarded
     * from here matches what the parent checks for.
     */
    public static final int REQUEST_NOTIFIKASI = 2350;

    private RecyclerView recyclerView;
    private NotificationAdapter mAdapter;
    private ProgressBar progress_bar;
    private View not_found_page;

    /**
     * These start empty. Without a "kategori" extra, or without a signed-in user, the requests
     * send empty strings for the category and member id.
     */
    private String strkategori= "";
    private String strkategoriName= "";
    private String strIdMember= "";

    private AlertDialog pDialog;
    private SessionPrefs sharePrefManager;

    /**
     * Page size. It is sent as "end" on every request and given to the adapter. item_start_display
     * is sent as "start" and grows by 20 per load-more: 0, then 20, then 40.
     */
    private int item_per_display = 20;
    private int item_start_display = 0;

    //prevent double click
    private long lastClickTime = 0;

    /**
     * Must run after not_found_page is assigned in onCreate, because the load callback shows and
     * hides that view.
     */
    private void initComponent() {
        progress_bar = (ProgressBar) findViewById(R.id.progress_bar);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // Initializing Grid Layout Manager
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        // Declares that the RecyclerView's size does not change with its content; appended pages
        // change only the items inside it.
        recyclerView.setHasFixedSize(true);

        load();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Uses strkategoriName, so it must run after onCreate has read the extras.
        getSupportActionBar().setTitle(strkategoriName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AppUtils.setStatusBarColor(this, R.color.grey_5);
        AppUtils.setLightStatusBar(this);
    }

    /**
     * Hides the list and shows the progress bar, then posts getNotifikasiKategori for the current
     * offset and page size. The callback creates a new adapter, which replaces any list already
     * shown.
     */
    private void load() {
        recyclerView.setVisibility(View.GONE);
        progress_bar.setVisibility(View.VISIBLE);

        HashMap<String, String> stringMap = new HashMap<>();
        stringMap.put("funcName", "getNotifikasiKategori");
        stringMap.put("kategori", strkategori);
        stringMap.put("start", String.valueOf(item_start_display));
        stringMap.put("end", String.valueOf(item_per_display));
        stringMap.put("id_member", strIdMember);
        JSONObject json_obj = AppHelper.buildAndroRequest(stringMap);

        ProductPostRequest productPostRequest = new ProductPostRequest(getApplicationContext(), json_obj.toString(), sharePrefManager.getApiToken(), progress_bar, null,null,null);

        productPostRequest.submitRequest(new ProductPostRequest.ResultListener() {
            @Override
            public void onSuccess(JSONArray result, String status) {
                // Statuses "112" and "20" end with the not-found page visible and the list hidden;
                // "112" also requests a new API token, but the page is not loaded again.
                if (status.equals("112")) {
                    progress_bar.setVisibility(View.GONE);
                    not_found_page.setVisibility(View.VISIBLE);
                    AppHelper.fetchApiToken(sharePrefManager, null, null);
                } else if (status.equals("20")) {
                    progress_bar.setVisibility(View.GONE);
                    not_found_page.setVisibility(View.VISIBLE);
                } else {

                    if (result != null) {
                        progress_bar.setVisibility(View.GONE);

                        // Rows are parsed in order. A JSONException stops the loop, and the rows
                        // parsed before it are still shown.
                        final List<NotificationItem> items = new ArrayList<>();
                        try {
                            for (int k = 0; k < result.length(); k++) {
                                JSONObject obj = result.getJSONObject(k);

                                // Each listed key must be present or getString throws; the eighth
                                // argument is always the empty string here.
                                NotificationItem notificationItem = new NotificationItem(
                                        obj.getString("id"),
                                        obj.getString("tipe"),
                                        obj.getString("date_post"),
                                        obj.getString("text_button"),
                                        obj.getString("action_button"),
                                        obj.getString("body"),
                                        obj.getString("is_read"),
                                        "",
                                        obj.getString("title"),
                                        obj.getString("tag")
                                );
                                items.add(notificationItem);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // On an empty result the recycler stays hidden from the start of load and
                        // only the not-found page is shown.
                        if (items.size() > 0) {
                            not_found_page.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        } else {
                            not_found_page.setVisibility(View.VISIBLE);
                        }

                        //  set data and list adapter
                        mAdapter = new NotificationAdapter(NotifikasiKategoriPromo.this, item_per_display, items);
                        // Replaces the adapter, so the load-more and click listeners below belong
                        // to this new adapter.
                        recyclerView.setAdapter(mAdapter);

                        // on load more
                        mAdapter.setLoadMoreListener(new NotificationAdapter.OnLoadMoreListener() {
                            @Override
                            public void onLoadMore(int page) {

                                // The offset moves before loadMore reads it, so the first
                                // load-more asks for start=20 with end=20.
                                item_start_display = item_start_display + item_per_display;

                                loadMore();
                            }
                        });

                        mAdapter.setItemClickListener(new NotificationAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, NotificationItem notification, int position) {

                                // Ignores a tap that comes less than 1000 ms after the last
                                // accepted tap. elapsedRealtime is not affected by changes to the
                                // wall clock.
                                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                                    return;
                                }
                                lastClickTime = SystemClock.elapsedRealtime();

                                Intent intent = new Intent(getApplicationContext(),NotifikasiKategoriPromoDetail.class);
                                // The detail screen receives the notification id and the member
                                // id, so it can work with the same member as this list.
                                intent.putExtra("id", notification.id);
                                intent.putExtra("id_member", strIdMember);
                                startActivityForResult(intent, REQUEST_NOTIFIKASI);
                            }
                        });
                    } else {
                        progress_bar.setVisibility(View.GONE);
                        not_found_page.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Sends the same request as load, but using the offset the load-more callback has already
     * moved. It appends to the existing adapter instead of replacing it and never changes the
     * not-found page. On statuses "112" and "20" the offset stays moved, so the next load-more
     * skips ahead by another page.
     */
    private void loadMore() {

        HashMap<String, String> stringMap = new HashMap<>();
        stringMap.put("funcName", "getNotifikasiKategori");
        stringMap.put("kategori", strkategori);
        stringMap.put("start", String.valueOf(item_start_display));
        stringMap.put("end", String.valueOf(item_per_display));
        stringMap.put("id_member", strIdMember);
        JSONObject json_obj = AppHelper.buildAndroRequest(stringMap);

        ProductPostRequest productPostRequest = new ProductPostRequest(getApplicationContext(), json_obj.toString(), sharePrefManager.getApiToken(), progress_bar, null,null,null);

        productPostRequest.submitRequest(new ProductPostRequest.ResultListener() {
            @Override
            public void onSuccess(JSONArray result, String status) {

                if (status.equals("112")) {
                    progress_bar.setVisibility(View.GONE);
                    AppHelper.fetchApiToken(sharePrefManager, null, null);
                } else if (status.equals("20")) {
                    progress_bar.setVisibility(View.GONE);
                } else {
                    if (result != null) {

                        final List<NotificationItem> items = new ArrayList<>();
                        try {
                            for (int k = 0; k < result.length(); k++) {
                                JSONObject obj = result.getJSONObject(k);

                                NotificationItem notificationItem = new NotificationItem(
                                        obj.getString("id"),
                                        obj.getString("tipe"),
                                        obj.getString("date_post"),
                                        obj.getString("text_button"),
                                        obj.getString("action_button"),
                                        obj.getString("body"),
                                        obj.getString("is_read"),
                                        "",
                                        obj.getString("title"),
                                        obj.getString("tag")
                                );
                                items.add(notificationItem);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        //  update adapter list
                        mAdapter.addProgressItem();

                        // delayed 2 seconds to add new items
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            // Runs on the main thread 2000 ms after addProgressItem. addItems
                            // receives the parsed page, which is empty when the server returned an
                            // empty array.
                            public void run() {
                                mAdapter.addItems(items);

                                // The click listener is set again after each append, with the same
                                // 1 second guard and detail launch as in load.
                                mAdapter.setItemClickListener(new NotificationAdapter.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view, NotificationItem notification, int position) {

                                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                                            return;
                                        }
                                        lastClickTime = SystemClock.elapsedRealtime();

                                        Intent intent = new Intent(getApplicationContext(),NotifikasiKategoriPromoDetail.class);
                                        intent.putExtra("id", notification.id);
                                        intent.putExtra("id_member", strIdMember);
                                        startActivityForResult(intent, REQUEST_NOTIFIKASI);
                                    }
                                });
                            }
                        }, 2000);
                    } else {
                        progress_bar.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Shows a blocking dialog and posts updateNotifikasiKategori for the given id through
     * ResultArrayFetcher. Status "9" opens the detail screen with request code 1278, which
     * onActivityResult does not act on.
     */
    private void updateStatusRead(final String id) {
        pDialog = AppHelper.showLoadingDialog(this);
        pDialog.setMessage("Please wait...");
        pDialog.setCancelable(false);
        pDialog.show();

        HashMap<String, String> stringMap = new HashMap<>();
        stringMap.put("funcName", "updateNotifikasiKategori");
        stringMap.put("id_member", strIdMember);
        stringMap.put("id", id);
        JSONObject json_obj = AppHelper.buildAndroRequest(stringMap);

        ResultArrayFetcher resultArrayFetcher = new ResultArrayFetcher(json_obj.toString(), sharePrefManager.getApiToken(), null, pDialog, null, null);

        resultArrayFetcher.fetchResults(new ResultArrayFetcher.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray result, String status) {
                if (status.equals("112")) {
                    pDialog.dismiss();
                    AppHelper.fetchApiToken(sharePrefManager, null, null);
                } else if (status.equals("20")) {
                    pDialog.dismiss();
                } else if (status.equals("9")) {
                    // On status "9" the dialog is not dismissed here; onResume dismisses pDialog
                    // when this screen comes back to the front.
                    Intent intent = new Intent(getApplicationContext(),NotifikasiKategoriPromoDetail.class);
                    intent.putExtra("id", id);
                    intent.putExtra("id_member", strIdMember);
                    startActivityForResult(intent, 1278);
                } else {
                    pDialog.dismiss();
                }
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The same forwarding as in NotifikasiKategori: a "perform_belanja" status from the detail
        // screen is passed upward with this request code, and then this screen finishes.
        if (requestCode == REQUEST_NOTIFIKASI) {
            if(data!=null) {
                if (data.getExtras().get("status").toString().equals("perform_belanja")) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("status", "perform_belanja");
                    setResult(REQUEST_NOTIFIKASI, returnIntent);

                    finish();
                }
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifikasi_kategori_promo);

        sharePrefManager = new SessionPrefs(getApplicationContext());

        // Both extras are read only when "kategori" is present; otherwise the empty defaults
        // remain.
        if(getIntent().hasExtra("kategori")) {
            strkategori = getIntent().getStringExtra("kategori");
            strkategoriName = getIntent().getStringExtra("kategori_name");
        }

        initToolbar();
        // The uid is read once here and then used for every request and every detail launch from
        // this screen.
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

        if(currentUser != null) {
            strIdMember = currentUser.getUid();
        }

        // Hidden until a load result decides between the list and the not-found page.
        not_found_page = findViewById(R.id.not_found_page);
        not_found_page.setVisibility(View.GONE);

        initComponent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_article_share_save, menu);
        // Tints the inflated menu icons with grey_60 so they match the grey toolbar.
        AppUtils.tintMenuIcons(menu, androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.grey_60));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen, and the event is still passed to the superclass for its return
        // value.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // pDialog is assigned only by updateStatusRead, so it stays null until that has run.
        if(pDialog != null) {
            pDialog.dismiss();
        }
    }

}
