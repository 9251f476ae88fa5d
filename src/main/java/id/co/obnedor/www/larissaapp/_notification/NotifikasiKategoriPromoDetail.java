/*
 * Shows the detail of one notification. onCreate binds the views, keeps the content layout and
 * action button hidden, and calls loadDetail only when the launching intent has an "id" extra and
 * a Firebase user is signed in, using that user's uid as the member id. loadDetail posts a request
 * through ProductPostRequest, parses the returned JSON array into NotificationItem objects, and
 * uses only the first one to set the toolbar title and pass its body to renderWebPage.
 * renderWebPage loads that body as HTML with a client that tracks isPageError, then shows either
 * the error text or the action button. The button, up and back paths open MainActivity when this
 * activity is the task root.
 */
package id.co.obnedor.www.larissaapp._notification;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import app.home.AppHelper;
import app.home.OnClickAction;
import app.home.SessionPrefs;
import app.format.AppUtils;
import app.order.model.NotificationItem;
import app.larissa.network.ProductPostRequest;

import id.co.obnedor.www.larissaapp.MainActivity;
import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifikasiKategoriPromoDetail extends AppCompatActivity {

    private WebView webViewContent;
    private SessionPrefs sharePrefManager;
    private TextView textError;
    private ProgressBar progress_bar;
    private String strId;
    private String strIdMember;
    private View lyt_detail_notifikasi;
    private View btn_notifikasi;
    private TextView btn_notifikasiTextView;
    /**
     * Shared by the WebViewClient callbacks in renderWebPage: onPageStarted clears it,
     * onReceivedError sets it, and onPageFinished reads it to choose between the error text and
     * the action button.
     */
    public boolean isPageError = false;
    /**
     * Passed to setResult as the result code, not as a request code, when the action button is
     * pressed and this activity is not the task root.
     */
    public static final int REQUEST_NOTIFIKASI = 2350;

    /**
     * Must run after setContentView, because it looks up R.id.toolbar; getSupportActionBar is only
     * non-null once that toolbar is installed.
     */
    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setStatusBarColor(this, R.color.grey_5);
        AppUtils.setLightStatusBar(this);
    }

    /**
     * Keeps the content hidden until a usable item arrives; depends on strIdMember and
     * sharePrefManager having been set in onCreate.
     */
    private void loadDetail(String id) {
        lyt_detail_notifikasi.setVisibility(View.GONE);

        //load API
        HashMap<String, String> params = new HashMap<>();
        params.put("funcName", "getNotifikasiKategoriDetail");
        params.put("id_member", strIdMember);
        params.put("id", id);

        JSONObject parameter = AppHelper.buildAndroRequest(params);

        // The progress bar is handed to the request, and every branch of onSuccess hides it again.
        ProductPostRequest postData = new ProductPostRequest(getApplicationContext(), parameter.toString(), sharePrefManager.getApiToken(), progress_bar, null, null, null);
        postData.submitRequest(new ProductPostRequest.ResultListener() {
            @Override
            public void onSuccess(JSONArray result, String status) {
                // Status "112" fetches a new API token through AppHelper.
                if (status.equals("112")) {
                    progress_bar.setVisibility(View.GONE);
                    AppHelper.fetchApiToken(sharePrefManager, null, null);
                } else if (status.equals("20") || result == null) {
                    progress_bar.setVisibility(View.GONE);
                } else {
                    progress_bar.setVisibility(View.GONE);
                    List<NotificationItem> results = new ArrayList<>();
                    NotificationItem item = null;
                    // getString throws JSONException when a key is missing, so one incomplete
                    // element abandons the whole response and leaves the layout hidden.
                    try {
                        for (int i = 0; i < result.length(); i++) {

                            JSONObject object = result.getJSONObject(i);


                            String id = object.getString("id");
                            String tipe = object.getString("tipe");
                            String datePost = object.getString("date_post");
                            String textButton = object.getString("text_button");
                            String actionButton = object.getString("action_button");
                            String body = object.getString("body");
                            String isRead = object.getString("is_read");
                            // The read date is not taken from the response; it is always empty
                            // here.
                            String dateRead = "";
                            String title = object.getString("title");
                            String tag = object.getString("tag");


                            item = new NotificationItem(id, tipe, datePost, textButton, actionButton, body, isRead, dateRead, title, tag);




                            results.add(item);
                        }


                        // Only the first item drives the screen; any further elements are parsed
                        // but ignored, and an empty array leaves the layout hidden.
                        if (results.size() > 0) {
                            // toUpperCase without a Locale uses the device's default locale.
                            getSupportActionBar().setTitle(results.get(0).tipe.toUpperCase());
                            // The comparison is exact and case-sensitive, so "YA" shows the button
                            // while "ya" or "Ya" hides it.
                            boolean isButtonAktif = results.get(0).actionButton.equals("YA");
                            renderWebPage(results.get(0).body, isButtonAktif, results.get(0).textButton);
                            lyt_detail_notifikasi.setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }

            }
        });

    }

    @Override
    public void onBackPressed() {


        // When no other activity of this task lies below, MainActivity is started first so that
        // going back opens the app instead of leaving it.
        if (isTaskRoot()) {
            Intent parentIntent = new Intent(this, MainActivity.class);
            startActivity(parentIntent);
        }

        super.onBackPressed();


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifikasi_kategori_promo_detail);


        initToolbar();
        sharePrefManager = new SessionPrefs(getApplicationContext());

        // Registers the device only when AppHelper holds no device token.
        if (AppHelper.getDeviceToken() == null) {

            AppHelper.registerDevice(this);

        }

        webViewContent = findViewById(R.id.article_content_detail);
        textError = findViewById(R.id.txtErrorWeb);
        textError.setVisibility(View.GONE);
        progress_bar = findViewById(R.id.progress_bar);
        lyt_detail_notifikasi = findViewById(R.id.lyt_detail_notifikasi);
        btn_notifikasiTextView = findViewById(R.id.btn_notifikasiTextView);
        progress_bar.setVisibility(View.VISIBLE);
        lyt_detail_notifikasi.setVisibility(View.GONE);

        btn_notifikasi = findViewById(R.id.btn_notifikasi);
        btn_notifikasi.setVisibility(View.GONE);

        btn_notifikasi.setOnClickListener(new OnClickAction(){
            @Override
            public void performClick(View v) {

                // As task root there is no caller to receive a result, so MainActivity is opened
                // with status "perform_belanja"; otherwise the same extra goes back to the caller
                // through setResult.
                if (isTaskRoot()) {
                    finish();
                    Intent parentIntent = new Intent(NotifikasiKategoriPromoDetail.this, MainActivity.class);
                    parentIntent.putExtra("status", "perform_belanja");
                    startActivity(parentIntent);
                } else {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("status", "perform_belanja");
                    setResult(REQUEST_NOTIFIKASI, returnIntent);
                    finish();
                }
            }
        });


        // Without an "id" extra or a signed-in user no request is made, so the progress bar stays
        // visible and the content stays hidden.
        if (getIntent().hasExtra("id")) {
            strId = getIntent().getStringExtra("id");

            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

            if (firebaseUser != null) {
                strIdMember = firebaseUser.getUid();

                loadDetail(strId);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_article_share_save, menu);
        AppUtils.tintMenuIcons(menu, ContextCompat.getColor(getApplicationContext(), R.color.grey_60));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // finish runs before startActivity, but the new activity still launches because finish
        // only schedules this one to close.
        if (id == android.R.id.home) {
            finish();
            if (isTaskRoot()) {
                Intent parentIntent = new Intent(this, MainActivity.class);
                startActivity(parentIntent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * The first argument is passed to loadDataWithBaseURL as HTML markup, not loaded as a URL.
     */
    public void renderWebPage(final String htmlToRender, final boolean isButtonAktif, final String textButton) {

        // A new client is installed on each call, and it extends ExternalLinkWebViewClient so link
        // clicks still open outside the WebView.
        webViewContent.setWebViewClient(new ExternalLinkWebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                isPageError = false;
            }


            @Override
            public void onPageFinished(WebView view, String url) {


                // isPageError only covers errors reported since the last onPageStarted.
                if (isPageError) {
                    webViewContent.setVisibility(View.GONE);
                    textError.setVisibility(View.VISIBLE);

                } else {
                    // Button visibility is decided only after a load finishes without error; its
                    // text is set even when the button stays hidden.
                    btn_notifikasi.setVisibility(isButtonAktif ? View.VISIBLE:View.GONE);

                    btn_notifikasiTextView.setText(textButton);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                isPageError = true;
            }
        });

        webViewContent.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });

        webViewContent.getSettings().setJavaScriptEnabled(true);
        // Consuming the long press by returning true blocks text selection and the context menu on
        // the content.
        webViewContent.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webViewContent.setLongClickable(false);
        webViewContent.setHapticFeedbackEnabled(false);

        // The body is loaded as inline HTML with no base URL or history URL, so the page begins
        // from this markup and not from a remote address.
        webViewContent.loadDataWithBaseURL(null, htmlToRender, "text/html", "UTF-8", null);
    }

    // Opens every clicked link in an external app instead of the WebView
    public class ExternalLinkWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any scheme the page links to, such as http or tel, is handed to the system as an
            // ACTION_VIEW intent.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            // Returning true keeps the WebView on the notification content while the link opens
            // through ACTION_VIEW, or stays put when no app opens it.
            return true;
        }
    }
}
