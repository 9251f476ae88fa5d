/*
 * Activity that opens a web page in a WebView beneath a toolbar with an up button and shows an
 * error text instead when loading fails. Three WebViewClient callbacks share the hasPageError
 * field: it is cleared on page start, set on error, and checked when the page finishes.
 */
package id.co.obnedor.www.larissaapp;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.home.AppHelper;

public class SyaratDanKetentuan extends AppCompatActivity {

    /**
     * A field because the anonymous client reassigns it, and a captured local would have to be
     * effectively final.
     */
    public boolean hasPageError = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syarat_dan_ketentuan);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("Syarat & Ketentuan");
        }


        WebView webView = findViewById(R.id.webviewKebijakanPrivasi);

        final TextView errorView = findViewById(R.id.txtErrorWeb);
        // The error text begins hidden and is revealed only from onPageFinished.
        errorView.setVisibility(View.GONE);

        webView.loadUrl(AppHelper.getTermsUrl());
        webView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                hasPageError = true;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                hasPageError = false;
            }

            public void onPageFinished(WebView view, String url) {


                // Once the WebView is hidden here, no code in this activity shows it again, even
                // if a later load succeeds.
                if (hasPageError) {
                    webView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's up button, and it just finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
