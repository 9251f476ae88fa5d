/*
 * Splash activity that shows the app version and then, if the network is available and a Firebase
 * user is signed in, loads that user's account data into SessionPrefs. onCreate calls
 * checkLoginAndRoute, which chains the instance-ID token lookup, the account request and, on
 * success, fetchCart. Every branch of the account callback ends in showProgressAndExitAnimated.
 * Both exit methods show a progress layout, fade it out and finish with result code 117. With no
 * network or no signed-in user the activity still finishes the same way.
 */
package id.co.obnedor.www.larissaapp;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.format.AnimUtils;
import app.order.model.CartItem;
import app.larissa.network.ResultArrayFetcher;
import app.larissa.network.SecondaryResultArrayFetcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  class SplashScr extends AppCompatActivity {


    /**
     * Created in onCreate before checkLoginAndRoute runs. The async callbacks read the API token
     * and write profile fields through it.
     */
    public SessionPrefs session;



    /**
     * Requires session to be set. Nothing here blocks: each step registers a callback, and the
     * activity finishes from inside the last one.
     */
    public final void checkLoginAndRoute() {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser user = mAuth.getCurrentUser();
        if (user != null) {
            // The device token is fetched first because it is sent as token_device in the account
            // request.
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<com.google.firebase.iid.InstanceIdResult>() {
                @Override
                public void onComplete(Task<com.google.firebase.iid.InstanceIdResult> task) {
                    // A failed task returns here, and the failure listener chained below then
                    // performs the exit.
                    if (!task.isSuccessful()) {
                        return;
                    }
                    // Get new Instance ID token
                    String tkn = task.getResult().getToken();
                    // Sent as version_app if the package lookup throws.
                    String versionName = "1.0";
                    try {
                        PackageInfo packageInfo = getPackageManager()
                                .getPackageInfo(getPackageName(), 0);
                        versionName =  packageInfo.versionName;
                    }
                    catch (PackageManager.NameNotFoundException ex) {

                    }

                    // funcName names the server operation, and AppHelper.buildAndroRequest turns
                    // this map into the JSON request.
                    HashMap<String, String> someData = new HashMap<>();
                    someData.put("funcName", "selectAkunNew");
                    someData.put("uid", user.getUid());
                    someData.put("token_device", tkn);
                    someData.put("version_app", versionName);

                    JSONObject accountRequest = AppHelper.buildAndroRequest(someData);


                    SecondaryResultArrayFetcher fetch = new SecondaryResultArrayFetcher(accountRequest.toString(),
                            session.getApiToken(), null, null, null, null);
                    fetch.fetchResults(new SecondaryResultArrayFetcher.ArrayCallback() {
                        @Override
                        public void onSuccess(JSONArray results, String textError) {

                            // textError carries a status code. 112 refreshes the API token through
                            // AppHelper.fetchApiToken, and 20 signs the user out, also from Google
                            // when the login type is GOOGLE. Both cases fall through to the exit
                            // at the end.
                            if (textError.equals("112")) {
                                AppHelper.fetchApiToken(session, null, null);
                            }
                            else if (textError.equals("20")) {
                                if (session.getLoginType().equals("GOOGLE")) {
                                    signOutGoogle();
                                }
                                mAuth.signOut();
                            }
                            else {
                                if (results != null) {
                                    try {
                                        // With several rows, each one overwrites the same keys, so
                                        // the last row's values remain.
                                        for (int i = 0; i < results.length(); i++) {
                                            JSONObject obj = results.getJSONObject(i);
                                            // An empty account name is stored as No Name.
                                            String getNama = obj.getString("nama_akun").equals("") ? "No Name" : obj.getString("nama_akun");
                                            session.putString("NAMA_CUST_VALUE", getNama);
                                            session.putString("NAMA_CUSTOMER_GERAI", obj.getString("nama_customer"));
                                            session.putString("ID_CUST_VALUE", obj.getString("id_customer"));
                                            session.putString("NO_HANPHONE_VALUE", obj.getString("no_hp_akun"));
                                            session.putString("EMAIL_VALUE",obj.getString("email_akun") );
                                            session.putString("TGL_LAHIR_VALUE", obj.getString("tgl_lahir"));
                                            session.putString("LOGIN_AVATAR", obj.getString("avatar"));
                                        }
                                        // The cart request runs asynchronously and is not awaited
                                        // before the exit timers start.
                                        fetchCart();
                                        showProgressAndExitAnimated();
                                    }
                                    catch (JSONException jx) {
                                        // A missing or mistyped field stops the loop, and
                                        // fetchCart is skipped. Fields already stored stay, and
                                        // the screen still exits.
                                        showProgressAndExitAnimated();
                                        jx.printStackTrace();
                                    }
                                    // Returning here prevents the second exit call at the bottom
                                    // of the callback.
                                    return;
                                }
                            }
                            showProgressAndExitAnimated();
                        }
                    });
                }
            })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // A failed token lookup still closes the splash.
                            showProgressAndExitAnimated();
                        }
                    });
        }
        else {
            // No signed-in user, so the splash closes without any network request.
            showProgressAndExitAnimated();
        }
    }

    /**
     * Used on the no-network path. It shows the progress layout at full opacity, fades it after
     * 1.5 s and finishes 0.4 s later.
     */
    public final void showProgressAndExit() {
        final LinearLayout progress = findViewById(R.id.lyt_progress);
        progress.setVisibility(View.VISIBLE);
        progress.setAlpha(1.0F);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimUtils.fadeOut(progress);
            }
        }, 1500L);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                // Both exit methods report 117 with an empty intent to the caller.
                setResult(117, intent);
                finish();
            }
        }, 1900L);
    }

    /**
     * Like showProgressAndExit, but it finishes at 1.6 s, only 0.1 s after the fade starts, and
     * overridePendingTransition(0, 0) turns off the exit animation.
     */
    public final void showProgressAndExitAnimated() {
        final LinearLayout progress = findViewById(R.id.lyt_progress);
        progress.setVisibility(View.VISIBLE);
        progress.setAlpha(1.0F);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimUtils.fadeOut(progress);
            }
        }, 1500L);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                setResult(117, intent);
                finish();
                overridePendingTransition(0,0);
            }
        }, 1600L);
    }

    /**
     * Loads the current user's cart through ResultArrayFetcher and stores the summed item quantity
     * as a string under SP_BADGE_KERANJANG.
     */
    public final void fetchCart() {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser user = mAuth.getCurrentUser();
        // The user is read again because this runs after the async account step. With no user,
        // nothing is requested.
        if (user != null) {
            HashMap<String, Object> someData = new HashMap<>();
            someData.put("funcName", "getCart");
            someData.put("id_", user.getUid());

            JSONObject cartDetails = AppHelper.buildOlshopRequest(someData);
            ResultArrayFetcher fetcher = new ResultArrayFetcher(cartDetails.toString(),
                    session.getApiToken(), null, null, null, null);
            fetcher.fetchResults(new ResultArrayFetcher.ArrayCallback() {
                @Override
                public void onSuccess(JSONArray results, String textError) {
                    List<CartItem> items = new ArrayList<CartItem>();
                    if (results != null) {
                        // Codes 112, 20 and -1 leave the stored badge untouched. Otherwise rows
                        // with qty 2 and 3 store "5", and an empty array stores "0".
                        if (!textError.equals("112") && !textError.equals("20") && !textError.equals("-1")) {
                            int qtyTotal = 0;
                            try {
                                for (int i = 0; i < results.length(); i++) {
                                    JSONObject obj = results.getJSONObject(i);
                                    CartItem cartItem = new CartItem(null,
                                            obj.getString("id_barang"),
                                            obj.getString("nama"),
                                            obj.getString("kategori"),
                                            obj.getString("harga_jual"),
                                            obj.getInt("qty"),
                                            obj.getString("img"),
                                            true,
                                            obj.getInt("netto_gram"));

                                    items.add(cartItem);
                                    qtyTotal += obj.getInt("qty");
                                }
                            }
                            catch (JSONException jx) {
                                // On a parse error, the quantities summed before the failing row
                                // are still stored below.
                                jx.printStackTrace();
                            }
                            session.putString("SP_BADGE_KERANJANG",
                                    String.valueOf(qtyTotal));
                        }

                    }
                }
            });


        }
    }


    /**
     * Back is ignored, so the splash closes only through its own timers.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Signs out the Google sign-in client obtained from AppHelper. The completion result is not
     * used.
     */
    public final void signOutGoogle() {
        AppHelper.getSignInClient().signOut()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                    }
                });
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Shown as 1.0 if the package lookup fails. On success it becomes Version followed by the
        // version name.
        String versionName = "1.0";
        try {
            PackageInfo packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            versionName = "Version " + packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException ex) {

        }
        setContentView(R.layout.activity_splash);
        session = new SessionPrefs(getApplicationContext());
        // AppHelper is given this activity as its context before any request is built.
        AppHelper.setAppContext(this);



        TextView txtVersion = findViewById(R.id.txtVersion);
        txtVersion.setText(versionName);
        // Without a network, the account check is skipped and the slower exit variant runs.
        if (!AppHelper.isNetworkAvailable(SplashScr.this)) {
            showProgressAndExit();
        }
        else {
            checkLoginAndRoute();
        }


    }


    @Override
    public void onDestroy() {


        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }



}
