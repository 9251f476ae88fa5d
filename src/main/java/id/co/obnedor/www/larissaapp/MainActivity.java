/*
 * Hosts the app's main screen. onCreate shows only a splash layout and launches a splash activity
 * under request code 117, and the real setup runs when that activity returns. The setup switches
 * six tab fragments inside one container by hiding and showing them from the bottom navigation. It
 * also wires toolbar badge buttons, opens a product when launched with a data URI, and starts the
 * payment SDK, update check, sensor service and location permission request. Click handlers share
 * one debounce timestamp and the session object, and currentFragment records which tab is visible.
 */
package id.co.obnedor.www.larissaapp;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.freshchat.consumer.sdk.FaqOptions;
import com.freshchat.consumer.sdk.Freshchat;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.midtrans.sdk.corekit.callback.TransactionFinishedCallback;
import com.midtrans.sdk.corekit.core.MidtransSDK;
import com.midtrans.sdk.corekit.core.UIKitCustomSetting;
import com.midtrans.sdk.corekit.core.themes.CustomColorTheme;
import com.midtrans.sdk.corekit.models.snap.TransactionResult;

import com.midtrans.sdk.uikit.SdkUIFlowBuilder;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.ViewHolder;

import app.home.AppHelper;
import app.home.HomeFragment;
import app.home.ReservasiFragment;
import app.home.SessionPrefs;
import app.home.UpdateChecker;
import app.account.AccountFragment;
import app.account.LoginFragment;
import app.format.AppUtils;
import app.lorvelin.HistoryFragment;
import app.order.model.ShopProduct;
import app.larissa.network.ProductPostRequest;
import app.larissa.network.ResultArrayFetcher;
import app.ui.shop.PaymentSuccessDialog;
import app.shopping.ui.ShoppingFragment;

import id.co.obnedor.www.larissaapp._login.Daftars;
import id.co.obnedor.www.larissaapp._more.CabangMaps;
import id.co.obnedor.www.larissaapp._notification.NotifikasiKategori;
import id.co.obnedor.www.larissaapp._services.SensorService;
import id.co.obnedor.www.larissaapp._shopping.ProdukCartNew;
import id.co.obnedor.www.larissaapp._shopping.ProdukDetail;
import id.co.obnedor.www.larissaapp._shopping.ProdukSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.nikartm.support.ImageBadgeView;

/**
 * Implements the UpdateChecker listener so that each buildAndCheck call made here can call back
 * into onUpdateRequired with a download address.
 */
public class MainActivity extends AppCompatActivity implements UpdateChecker.UpdateListener {

    /**
     * Assigned in initComponent and handed to AppHelper right after, so it stays null until the
     * splash result has been handled.
     */
    public BottomNavigationView bottomNav;
    private CardView searchCard;
    public ActionBar actionBar;
    private SessionPrefs session;

    /**
     * Each tab fragment is created once with the activity and added to the container once by
     * initFragments; later tab switches only hide and show these same instances.
     */
    ReservasiFragment reservasiFragment = new ReservasiFragment();
    public HomeFragment homeFragment = new HomeFragment();
    public LoginFragment loginFragment = new LoginFragment();
    public AccountFragment accountFragment = new AccountFragment();
    public HistoryFragment historyFragment = new HistoryFragment();
    public ShoppingFragment shoppingFragment = new ShoppingFragment();
    /**
     * Obtained at construction time and used for every tab transaction below.
     */
    final FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Starts as homeFragment because initFragments leaves home as the only fragment it does not
     * hide; every tab switch hides this one and then reassigns it.
     */
    public Fragment currentFragment = homeFragment;
    /**
     * Shared by the search card and the chat, notification and cart badges. A tap on any one of
     * them blocks taps on all four for one second.
     */
    private long lastClickTime = 0;
    /**
     * True for two seconds after the first back press; a second press in that window finishes the
     * activity.
     */
    private boolean exitPending = false;
    /**
     * Remembers whether the bottom bar is slid away, so repeated scroll events in the same
     * direction do not restart the animation.
     */
    private boolean navHidden = false;

    /**
     * Kept so onDestroy can stop the service it starts; null until the splash result has been
     * handled.
     */
    Intent sensorIntent;
    SensorService sensorService;
    /**
     * The four badge views come from the toolbar menu's action views and stay null until
     * onPrepareOptionsMenu runs, which is why onResume and updateBadges check them for null.
     */
    private ImageBadgeView badgeNotification;
    private ImageBadgeView badgeCart;
    private ImageBadgeView badgeChat;
    private ImageBadgeView badgeMore;

    /**
     * Wires the bottom navigation, the scroll-driven hiding of that bar and the status bar look.
     * It relies on setContentView(activity_main) having run and on initFragments having added
     * every fragment it shows.
     */
    public void initComponent() {
        findViewById(R.id.search_bar);
        final View lytFab = findViewById(R.id.lyt_fab);

        // Inisialisasi bar bawah
        bottomNav = findViewById(R.id.navigation);
        // Must run after bottomNav is assigned, because it walks the bar's child views.
        removeLabelPadding();

        // Handle saat elemen bar bawah diklik
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Each tab case hides whatever is in currentFragment, shows its own fragment,
                // commits, then updates currentFragment. Returning true lets the bar mark the item
                // selected.
                switch (item.getItemId()) {
                    case R.id.navigation_beranda:
                        lytFab.setVisibility(View.GONE);
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        // Fragments are hidden rather than replaced, so each tab keeps its view
                        // state while another tab is showing.
                        fragmentTransaction.hide(currentFragment);
                        fragmentTransaction.show(homeFragment);
                        fragmentTransaction.commit();
                        currentFragment = homeFragment;
                        setActionBarTitle("Beranda");
                        return true;
                    case R.id.navigation_reservasi:
                        // The floating action layout is visible only on the reservation tab; every
                        // other case sets it to GONE.
                        lytFab.setVisibility(View.VISIBLE);
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(currentFragment);
                        fragmentTransaction.show(reservasiFragment);
                        fragmentTransaction.commit();
                        currentFragment = reservasiFragment;
                        setActionBarTitle("Reservasi");
                        return true;
                    case R.id.navigation_belanja:
                        lytFab.setVisibility(View.GONE);
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(currentFragment);
                        fragmentTransaction.show(shoppingFragment);
                        fragmentTransaction.commit();
                        // No title is set in this case, so the action bar keeps the title of the
                        // previously shown tab.
                        currentFragment = shoppingFragment;
                        return true;
                    case R.id.navigation_lorvelin:
                        lytFab.setVisibility(View.GONE);
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(currentFragment);
                        fragmentTransaction.show(historyFragment);
                        fragmentTransaction.commit();
                        currentFragment = historyFragment;
                        setActionBarTitle("Lorvelin");
                        return true;
                    case R.id.navigation_loginakun:
                        lytFab.setVisibility(View.GONE);
                        // The account tab shows either the login fragment or the account fragment,
                        // depending on the session. The logged-out path returns early and leaves
                        // the title unchanged.
                        if (!session.isLoggedIn()) {
                            fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.hide(currentFragment);
                            fragmentTransaction.show(loginFragment);
                            fragmentTransaction.commit();
                            currentFragment = loginFragment;
                            return true;
                        } else {
                            setActionBarTitle("Akun");
                        }

                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(currentFragment);
                        fragmentTransaction.show(accountFragment);
                        fragmentTransaction.commit();
                        currentFragment = accountFragment;
                        return true;
                }
                // Unknown item ids return false, so the bar does not change its selection.
                return false;
            }
        });

        NestedScrollView scrollView = findViewById(R.id.nested_scroll_view);
        // Scrolling up (scrollY drops) shows the bar and scrolling down hides it. An event with an
        // unchanged scrollY does nothing. setBottomNavHidden itself ignores these calls on any tab
        // other than home.
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if (scrollY < oldScrollY) {
                setBottomNavHidden(false);
            }
            if (scrollY > oldScrollY) {
                setBottomNavHidden(true);
            }
        });
        // Overrides the grey_1000 colour that initToolbar sets, because initComponent runs after
        // initToolbar during setup.
        AppUtils.setStatusBarColor(MainActivity.this,R.color.grey_5);
        AppUtils.setLightStatusBar(MainActivity.this);
    }

    /**
     * Must run before any setActionBarTitle call, because it is the only place that assigns
     * actionBar.
     */
    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle("Beranda");
        AppUtils.setStatusBarColor(MainActivity.this,R.color.grey_1000);
    }

    /**
     * Checks only fine location, the same permission that requestLocationPermission asks for.
     */
    private boolean hasLocationPermission() {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Looks up one product by id, stores the parsed list in AppHelper and opens its detail screen.
     * A blocking progress dialog stays up until the callback dismisses it on each result code.
     */
    private void fetchBarangDetail(final String barangId) {
        final AlertDialog progressDialog = AppHelper.showLoadingDialog(MainActivity.this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        HashMap<String, Object> postData = new HashMap<>();
        postData.put("funcName", "getBarangById");
        postData.put("id_barang", barangId);
        JSONObject data = AppHelper.buildOlshopRequest(postData);
        // The progress dialog is also passed to the fetcher, along with the session's API token.
        ResultArrayFetcher fetcher = new ResultArrayFetcher(data.toString(), session.getApiToken(), null, progressDialog, null, null);
        fetcher.fetchResults(new ResultArrayFetcher.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray results, String resultCode) {
                // On result code "112" the API token is fetched again and the results are dropped.
                // On "20" the dialog is only closed. Any other code is treated as data.
                if (resultCode.equals("112")) {
                    AppHelper.fetchApiToken(session, null, null);
                    progressDialog.dismiss();
                } else if (resultCode.equals("20")) {
                    progressDialog.dismiss();
                } else {
                    progressDialog.dismiss();
                    if (results != null) {
                        List<ShopProduct> productList = new ArrayList<>();
                        JSONObject productObject;
                        try {
                            for (int i=0; i<results.length(); i++) {
                                productObject = results.getJSONObject(i);

                                // A missing key makes getString or getInt throw JSONException,
                                // which is caught below. The list is then never stored and no
                                // detail screen opens.
                                ShopProduct product = new ShopProduct(
                                        ContextCompat.getDrawable(getApplicationContext(), R.drawable.img1),
                                        productObject.getString("id_lokasi"),
                                        productObject.getString("id_barang"),
                                        productObject.getString("nama"),
                                        productObject.getString("id_subkategori"),
                                        productObject.getString("subkategori"),
                                        productObject.getString("id_kategori"),
                                        productObject.getString("kategori"),
                                        productObject.getString("satuan"),
                                        productObject.getInt("qty"),
                                        productObject.getString("harga_jual"),
                                        productObject.getString("tagline"),
                                        productObject.getString("deskripsi"),
                                        productObject.getString("no_pom"),
                                        productObject.getString("netto"),
                                        productObject.getString("netto_gram"),
                                        productObject.getString("img_1"),
                                        productObject.getString("img_2"),
                                        productObject.getString("img_3"),
                                        productObject.getString("img"),
                                        productObject.getString("rate_total"),
                                        productObject.getString("transaksi_total"),
                                        productObject.getInt("isEmptyStok"),
                                        productObject.getString("transaksi_total_view")
                                );
                                // Add everything to list
                                productList.add(product);
                            }
                            // Populate product list upon successful retrieval
                            if (AppHelper.getProducts() != null) {
                                // Empties the existing shared list before a new one replaces it,
                                // so any other holder of the old list sees it empty.
                                AppHelper.getProducts().clear();
                            }
                            AppHelper.setProducts(productList);

                            // Goto first data
                            ShopProduct product = AppHelper.getProducts().get(0);
                            // Only the first product in the stored list is opened. Its fields
                            // travel as string extras, with img stored under the key img_0.
                            Intent intent = new Intent(getApplicationContext(), ProdukDetail.class);
                            intent.putExtra("id_barang", product.idBarang);
                            intent.putExtra("nama", product.nama);
                            intent.putExtra("no_bpom", product.noBpom);
                            intent.putExtra("price", product.hargaJual);
                            intent.putExtra("description", product.deskripsi);
                            intent.putExtra("ml", product.netto);
                            intent.putExtra("netto_gram", product.nettoGram);
                            intent.putExtra("rate_total", product.rateTotal);
                            intent.putExtra("transaksi_total", product.transaksiTotal);
                            intent.putExtra("img_0", product.img);
                            intent.putExtra("img_1", product.img1);
                            intent.putExtra("img_2", product.img2);
                            intent.putExtra("img_3", product.img3);
                            startActivityForResult(intent, 1314);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Adds all six fragments to main_container, each in its own committed transaction, with every
     * one hidden except home. The isAdded guard on accountFragment keeps a second call from adding
     * the same instances again.
     */
    private void initFragments() {
        if(!accountFragment.isAdded()) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.main_container, accountFragment,"6");
            ft.hide(accountFragment);
            ft.commit();

            FragmentTransaction ft1 = fragmentManager.beginTransaction();
            ft1.add(R.id.main_container, loginFragment,"5");
            ft1.hide(loginFragment);
            ft1.commit();

            FragmentTransaction ft2 = fragmentManager.beginTransaction();
            ft2.add(R.id.main_container, historyFragment,"4");
            ft2.hide(historyFragment);
            ft2.commit();

            FragmentTransaction ft3 = fragmentManager.beginTransaction();
            ft3.add(R.id.main_container, shoppingFragment,"3");
            ft3.hide(shoppingFragment);
            ft3.commit();

            FragmentTransaction ft4 = fragmentManager.beginTransaction();
            ft4.add(R.id.main_container, reservasiFragment,"2");
            ft4.hide(reservasiFragment);
            ft4.commit();

            FragmentTransaction ft5 = fragmentManager.beginTransaction();
            // Home is added last and is not hidden, which matches the initial value of
            // currentFragment.
            ft5.add(R.id.main_container, homeFragment,"1");
            ft5.commit();
        }
    }

    /**
     * Builds a Google sign-in client that requests an ID token for the web client id from
     * resources plus the user's email, and stores it in AppHelper for use elsewhere.
     */
    private void setupGoogleSignIn() {
        // Configure GSignIn
        String googleKeyId = getApplicationContext().getString(R.string.default_web_client_id);

        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(googleKeyId)
                .requestEmail()
                .build();

        AppHelper.setSignInClient(com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(this, googleSignInOptions));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 117) {
            // Swaps the splash layout for the main layout. Every findViewById below depends on
            // this running first.
            setContentView(R.layout.activity_main);
            session = new SessionPrefs(getApplicationContext());
            Intent intent = getIntent();
            // When the activity was started with a data URI, its last path segment is used as the
            // product id. For example, a path ending in /items/42 gives "42".
            Uri uri = intent.getData();
            if (uri != null) {
                // Ambil ID barang dari URL
                String barangId = uri.getLastPathSegment();
                fetchBarangDetail(barangId);
            }

            // Initialize midtrans sdk
            setupMidtrans();

            // Check for app updates
            UpdateChecker.Builder builder = UpdateChecker.builder(this);
            // The listener is this activity, so a required update arrives in onUpdateRequired.
            builder.setListener(this);
            builder.buildAndCheck();

            // Inisialisasi komponen dan mengatur klik
            searchCard = findViewById(R.id.search_card);
            // Opens product search with "ALL" as the btn extra, guarded by the shared one-second
            // debounce.
            searchCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignore clicks within one second of the previous one
                    if (((SystemClock.elapsedRealtime() - lastClickTime) < 1000L)) {
                        // Example: a previous tap at elapsed 10,000 ms and this tap at 10,600 ms
                        // differ by 600, which is under 1000, so the tap is ignored.
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();
                    Intent intent = new Intent(getApplicationContext(), ProdukSearch.class);
                    intent.putExtra("btn", "ALL");
                    startActivityForResult(intent, 191);
                }
            });

            // Registers this activity and its context in AppHelper's static state so that other
            // classes can reach them.
            AppHelper.setMainActivity(this);

            AppHelper.setAppContext(this);

            initToolbar();

            // Must come before initComponent, because the tab listener shows and hides fragments
            // that have to be added already.
            initFragments();

            // Refresh session
            AppHelper.fetchApiToken(session, null, null);

            if (!AppHelper.isReady() && accountFragment == null) {
                initFragments();
            }

            // Assigns bottomNav, so the setBottomNavigation call below must come after it.
            initComponent();

            // Konfigurasikan sign-in Google
            setupGoogleSignIn();

            AppHelper.setBottomNavigation(bottomNav);

            // Memulai layanan sensor
            sensorService = new SensorService(getApplicationContext());
            // The intent is built even when the service is already running, so onDestroy will stop
            // the service either way.
            sensorIntent = new Intent(getApplicationContext(), sensorService.getClass());
            // Starts the service only if no running service has the same class name.
            if (!isServiceRunning(sensorService.getClass())) {
                startService(sensorIntent);
            }

            // Minta izin lokasi
            if (!hasLocationPermission()) {
                requestLocationPermission();
            }

            // Restore session
            Context context = getApplicationContext();
            if (session.isLoggedIn()) {
                AppHelper.logout(session, context);
            } else {
                AppHelper.clearCartData();
            }
        }

        // The cart screen reports a finished order with status "ok". Its extras (time, invoice
        // number, phone, recipient, total and pending state) are passed to the success dialog, and
        // the time is formatted first.
        if (requestCode == 1299) {
            if (data != null && data.getExtras().get("status").toString().equals("ok"))
            {
                String fWaktu = AppHelper.formatDateTime(data.getExtras().get("waktu").toString());
                String noFaktur = data.getExtras().get("no_faktur").toString();
                String notelp = data.getExtras().get("telp").toString();
                String penerima = data.getExtras().get("penerima").toString();
                String total = data.getExtras().get("total").toString();
                String state = data.getExtras().get("pending").toString();
                FragmentManager manager = getSupportFragmentManager();
                PaymentSuccessDialog successDialog = new PaymentSuccessDialog(fWaktu, noFaktur, notelp, penerima, total, state);
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Added as a fragment over android.R.id.content and put on the back stack, so the
                // back key removes it.
                transaction.add(android.R.id.content, successDialog);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }

        // Status "perform_belanja" from the notification screen switches to the shopping tab.
        if (requestCode == 2350) {
            if (data != null && data.getExtras().get("status").toString().equals("perform_belanja"))
            {
                // setSelectedItemId calls the navigation listener, which hides the current
                // fragment and shows shoppingFragment.
                bottomNav.setSelectedItemId(R.id.navigation_belanja);
                bottomNav.performClick();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first press only shows a toast and arms exitPending. A second press within 2000 ms
        // falls through to the default back behaviour.
        if (exitPending) {
            super.onBackPressed();
        } else {
            exitPending = true;
            Toast.makeText(this, "Tekan sekali lagi untuk keluar", Toast.LENGTH_SHORT).show();

            //Gunakan basis port untuk menunda
            new Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        // Disarms the exit after two seconds, so a later single press starts the
                        // cycle again.
                        public void run() {
                            exitPending = false;
                        }
                    },
                    2000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing else is set up here. All initialization waits for the splash activity to return
        // with request code 117.
        startActivityForResult(new Intent(getApplicationContext(), SplashScr.class), 117);
        setContentView(R.layout.activity_splash);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu; ini menambahkan elemen ke toolbar jika ada
        getMenuInflater().inflate(R.menu.menu_toolbar_top, menu);
        // Returning true makes the inflated menu visible. Its items carry the custom action views
        // that onPrepareOptionsMenu reads badges from.
        return true;
    }

    @Override
    public void onDestroy() {
        // Null when the activity is destroyed before the splash result was handled, in which case
        // no service was started.
        if (sensorIntent != null) {
            stopService(sensorIntent);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No menu item is handled here, because each badge view gets its own click listener in
        // onPrepareOptionsMenu.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Mendapatkan referensi di action bar item menu
        final MenuItem notificationItem = menu.findItem(R.id.action_notification);
        // Each item's action view holds an ImageBadgeView. These views replace the four badge
        // fields every time the menu is prepared.
        final MenuItem cartItem = menu.findItem(R.id.action_cart);
        final MenuItem moreItem = menu.findItem(R.id.action_more);
        final MenuItem chatItem = menu.findItem(R.id.action_chat);

        // The badge fields are filled here, so updateBadges, called right after, can set their
        // values.
        badgeNotification = notificationItem.getActionView().findViewById(R.id.ibv_icon);
        badgeCart = cartItem.getActionView().findViewById(R.id.ibv_icon_keranjang);
        badgeMore = moreItem.getActionView().findViewById(R.id.ibv_icon_more);
        badgeChat = chatItem.getActionView().findViewById(R.id.ibv_icon_chat);

        // Memperbarui jumlah badge
        updateBadges();

        // Handler badge chat klik
        badgeChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore clicks within one second of the previous one
                if (((SystemClock.elapsedRealtime() - lastClickTime) < 1000L)) {
                    return;
                }
                // Chat, notification and cart all route logged-out users to Daftars with request
                // code 111 instead of their own screen.
                lastClickTime = SystemClock.elapsedRealtime();

                // Logged-in users get the Freshchat FAQ list, shown as a list rather than a grid,
                // with contact-us available on the FAQ screens.
                if (session.isLoggedIn()) {
                    // Hanya tampilkan FAQ
                    FaqOptions faqOptions = new FaqOptions()
                            .showFaqCategoriesAsGrid(false)
                            .showContactUsOnFaqScreens(true);
                    Freshchat.showFAQs(getApplicationContext(), faqOptions);
                } else {
                    Intent intent = new Intent(getApplicationContext(), Daftars.class);
                    startActivityForResult(intent, 111);
                }
            }
        });

        // Handler klik badge notifikasi
        badgeNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore clicks within one second of the previous one
                if (((SystemClock.elapsedRealtime() - lastClickTime) < 1000L)) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                // The notification screen is opened with request code 2350, so its
                // "perform_belanja" result can switch tabs.
                if (session.isLoggedIn()) {
                    Intent intent = new Intent(getApplicationContext(), NotifikasiKategori.class);
                    startActivityForResult(intent, 2350);
                } else {
                    Intent intent = new Intent(getApplicationContext(), Daftars.class);
                    startActivityForResult(intent, 111);
                }
            }
        });

        // Handler klik badge keranjang
        badgeCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore clicks within one second of the previous one
                if (((SystemClock.elapsedRealtime() - lastClickTime) < 1000L)) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                // The cart screen is opened with request code 1299, so a finished order can show
                // the payment success dialog.
                if (session.isLoggedIn()) {
                    Intent intent = new Intent(getApplicationContext(), ProdukCartNew.class);
                    startActivityForResult(intent, 1299);
                } else {
                    Intent intent = new Intent(getApplicationContext(), Daftars.class);
                    startActivityForResult(intent, 111);
                }
            }
        });

        // Handler klik more
        badgeMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The more button has no debounce, so quick repeated taps can open several
                // dialogs.
                ViewHolder contentHolder = new ViewHolder(R.layout.alert_more_content);
                com.orhanobut.dialogplus.DialogPlusBuilder noticeDialog = com.orhanobut.dialogplus.DialogPlus.newDialog(MainActivity.this);
                noticeDialog.setContentHolder(contentHolder);
                noticeDialog.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(com.orhanobut.dialogplus.DialogPlus dialog, View v) {
                        // Any TextView click closes the dialog without navigating.
                        if (v instanceof TextView) {
                            dialog.dismiss();
                        }

                        // LinearLayout rows start their matching screen by view id and then close
                        // the dialog. A row with an unmatched id only closes it.
                        if (v instanceof LinearLayout) {
                            if (v.getId() == R.id.view_more_cabanglarissa) {
                                Intent intent = new Intent(getApplicationContext(), CabangMaps.class);
                                startActivityForResult(intent, 3941);
                            }

                            if (v.getId() == R.id.view_more_syaratketentuan) {
                                Intent intent = new Intent(getApplicationContext(), SyaratDanKetentuan.class);
                                startActivityForResult(intent, 3211);
                            }

                            if (v.getId() == R.id.view_more_kebijakanprivasi) {
                                Intent intent = new Intent(getApplicationContext(), KebijakanPrivasi.class);
                                startActivityForResult(intent, 3289);
                            }

                            if (v.getId() == R.id.view_more_tentanglarissa) {
                                Intent intent = new Intent(getApplicationContext(), AboutLarissa.class);
                                startActivityForResult(intent, 1701);
                            }
                            dialog.dismiss();
                        }
                    }
                });
                // The dialog is anchored at the top of the screen and opens in its collapsed
                // state.
                noticeDialog.setExpanded(false);
                noticeDialog.setGravity(Gravity.TOP);
                com.orhanobut.dialogplus.DialogPlus dialogPlus = noticeDialog.create();
                dialogPlus.show();
            }
        });
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 34, the location request, is handled.
        if (requestCode == 34) {
            // An empty grantResults array, which can come from an interrupted request, is ignored.
            // A grant is also silent; only a denial shows the snackbar.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Tampilkan Izin yang ditolak pesan
                Snackbar.make(findViewById(R.id.activity_main),
                        "Permission was denied, but is needed for functionality",
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction("Settings", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Buka pengaturan aplikasi
                                Intent intent = new Intent();
                                // Opens the system details page for this package, where the
                                // permission can be granted by hand. The snackbar stays until that
                                // action is tapped.
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    protected void onResume() {
        // Refreshes the cart and chat counts after returning from another screen. The badges are
        // null until the menu has been prepared.
        super.onResume();
        if (badgeCart != null) {
            // The session stores the cart count as a string, so it is parsed to an int before
            // display.
            int cartAmount = Integer.parseInt(session.getBadgeCount());
            badgeCart.setBadgeValue(cartAmount);
        }
        if (badgeChat != null) {
            badgeChat.setBadgeValue(AppHelper.getPendingCount());
        }
    }

    /**
     * Compares class names against ActivityManager's running-service list, with Integer.MAX_VALUE
     * as the limit so that no entry is cut off.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The dialog blocks the app. Touching outside does not close it, the back key is consumed, and
     * the only button opens the update address.
     */
    @Override
    public void onUpdateRequired(String url) {
        // This will force the user to update app
        Dialog dialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle("New version available")
                .setMessage("Please, update app to new version to continue.")
                .setPositiveButton("Update",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // The AlertDialog closes itself when the button is pressed, and
                                // openUrl then runs the update check again, which can call this
                                // method and show a new dialog.
                                openUrl(url);
                            }
                        }).create();
        // Stops a touch outside the dialog from dismissing it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                // Returning true for the back key consumes it, so the dialog cannot be closed that
                // way. All other keys pass through.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        dialog.show();
    }

    /**
     * Configures the Midtrans UI kit with a client key, merchant base URL, Indonesian language and
     * a three-colour theme. It must run before any payment flow starts.
     */
    private void setupMidtrans() {
        //SDK InitRequest
        CustomColorTheme colorTheme = new CustomColorTheme("#44b54b", "#303F9F", "#44b54b");
        SdkUIFlowBuilder.init()
                .setClientKey("YOUR_MIDTRANS_CLIENT_KEY")
                .setContext(this)
                .setTransactionFinishedCallback(new TransactionFinishedCallback() {
                    @Override
                    public void onTransactionFinished(TransactionResult result) {
                    }
                })
                .setMerchantBaseUrl("https://shop.example/lumenmidstrans/public/payproduction/")
                .enableLog(true)
                .setColorTheme(colorTheme)
                .setLanguage("id")
                .buildSDK();

        // buildSDK has to run first, because the singleton whose settings are read here is created
        // by that call.
        final UIKitCustomSetting uiSetting = MidtransSDK.getInstance().getUIKitCustomSetting();
        // Skips the customer details pages, hides the payment status screen and turns animations
        // off. The changed setting is then written back to the SDK.
        uiSetting.setSkipCustomerDetailsPages(true);
        uiSetting.setShowPaymentStatus(false);
        uiSetting.setEnabledAnimation(false);
        MidtransSDK.getInstance().setUIKitCustomSetting(uiSetting);
    }

    /**
     * Launches the address in an external viewer, using NEW_TASK so it opens in its own task.
     */
    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        // Do the check here again
        UpdateChecker.Builder builder = UpdateChecker.builder(this);
        // Runs the check again right away, so the blocking dialog comes back if an update is still
        // required.
        builder.setListener(this);
        builder.buildAndCheck();
    }

    /**
     * Removes the padding from each tab's large label.
     */
    public void removeLabelPadding() {
        // Assumes the bar's first child is its menu view, and that each child of the menu view is
        // an item view.
        ViewGroup menuView = (BottomNavigationMenuView) bottomNav.getChildAt(0);
        int bottomNavigationMenuCount = menuView.getChildCount();
        for (int i = 0; i < bottomNavigationMenuCount; i++) {
            View bottomTab = menuView.getChildAt(i);
            BottomNavigationItemView itemView = (BottomNavigationItemView) bottomTab;
            View largeLabel = itemView.findViewById(R.id.navigation_bar_item_large_label_view);
            // The instanceof check skips items whose large label is missing or is not a TextView.
            if (largeLabel instanceof TextView) largeLabel.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Both branches ask for fine location with request code 34, which is the code that
     * onRequestPermissionsResult handles.
     */
    private void requestLocationPermission() {
        // When the system says a rationale should be shown, a snackbar explains the need first,
        // and the request fires only once OK is tapped.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            Snackbar.make(findViewById(R.id.activity_main),
                    "Location permission is needed for core functionality",
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION},
                                    34);
                        }
                    })
                    .show();
        } else {
            // Mendapatkan izin
            ActivityCompat.requestPermissions(this,
                    new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION},
                    34);
        }
    }

    /**
     * When logged in, the notification count is fetched from the network and the cart and chat
     * counts are read from stored values. When logged out, each badge that exists is set to zero.
     */
    public void updateBadges() {
        if (session.isLoggedIn()) {
            // This can show a blocking progress dialog, and onPrepareOptionsMenu reaches it on
            // every menu preparation.
            fetchNotificationCount();
            if (badgeCart != null) {
                int cartAmount = Integer.parseInt(session.getBadgeCount());
                badgeCart.setBadgeValue(cartAmount);
            }
            if (badgeChat != null) {
                badgeChat.setBadgeValue(AppHelper.getPendingCount());
            }
        } else {
            if (badgeNotification != null) {
                badgeNotification.setBadgeValue(0);
            }
            if (badgeCart != null) {
                badgeCart.setBadgeValue(0);
            }
            if (badgeChat != null) {
                badgeChat.setBadgeValue(0);
            }
        }
    }

    /**
     * Shows the stored notification count at once, then requests per-category counts for the
     * signed-in Firebase user. The final badge is the stored count plus the sum from the response.
     * Without a Firebase user, nothing happens.
     */
    private void fetchNotificationCount() {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser user  = mAuth.getCurrentUser();

        if (user != null) {
            String uid = user.getUid();

            // Set existing badge amount first
            if (badgeNotification != null) {
                // The badge shows the stored value while the request is in flight.
                badgeNotification.setBadgeValue(AppHelper.getBadgeCount());
            }

            final AlertDialog progressDialog = AppHelper.showLoadingDialog(MainActivity.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();

            HashMap<String, String> postData = new HashMap<>();
            postData.put("funcName", "getNotifikasiKategoriCount");
            postData.put("id_member", uid);
            // The Firebase uid is sent as the member id. Here the request is built with
            // buildAndroRequest, unlike the product lookup.
            JSONObject data = AppHelper.buildAndroRequest(postData);
            ProductPostRequest productPostRequest = new ProductPostRequest(getApplicationContext(), data.toString(), session.getApiToken(), null, progressDialog, null, null);
            productPostRequest.submitRequest(new ProductPostRequest.ResultListener() {
                @Override
                public void onSuccess(JSONArray results, String resultCode) {
                    // Result codes are handled as in the product lookup: "112" refreshes the API
                    // token, "20" only closes the dialog, and any other code is parsed.
                    if (resultCode.equals("112")) {
                        progressDialog.dismiss();
                        AppHelper.fetchApiToken(session, null, null);
                    } else if (resultCode.equals("20")) {
                        progressDialog.dismiss();
                    } else {
                        progressDialog.dismiss();
                        if (results != null) {
                            int totalN = 0;
                            JSONObject notifObject = null;
                            try {
                                for (int i=0; i<results.length(); i++) {
                                    notifObject = results.getJSONObject(i);
                                    // Each entry's "total" arrives as a string and is parsed to an
                                    // int before it is added.
                                    totalN += Integer.parseInt(notifObject.getString("total"));
                                }
                            } catch (JSONException e) {
                                // After a JSON error, the sum keeps whatever entries were added
                                // before the failure, and the badge is still updated with it.
                                e.printStackTrace();
                            }

                            // Example: a stored count of 3 and totals "2" and "5" give 3 + 7 = 10
                            // on the badge.
                            int totalNFinal = AppHelper.getBadgeCount() + totalN;
                            if (badgeNotification != null) {
                                badgeNotification.setBadgeValue(totalNFinal);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Throws if called before initToolbar has assigned actionBar.
     */
    public void setActionBarTitle(String title) {
        actionBar.setTitle(title);
    }

    /**
     * Acts only while the home tab is current, so the bar never slides on other tabs.
     */
    public void setBottomNavHidden(boolean hidden) {
        if (currentFragment == homeFragment) {
            // A request that matches the current state returns at once, so a stream of scroll
            // events animates only once per direction change.
            if ((navHidden && hidden) || (!navHidden && !hidden)) {
                return;
            } else {
                navHidden = hidden;
            }
            int translationY;
            if (hidden) {
                // Moves the bar down by twice its height, for example 2 × 56 px = 112 px, which is
                // enough to push it fully off screen.
                translationY = bottomNav.getHeight() * 2;
            } else {
                translationY = 0;
            }
            // Animates after a 100 ms delay over 300 ms. Showing the bar animates it back to
            // translation 0.
            bottomNav.animate()
                    .translationY(translationY)
                    .setStartDelay(100)
                    .setDuration(300).start();
        }
    }
}
