/*
 * Activity that loads a web page into a WebView under a toolbar with an up button and replaces the
 * page with an error text when loading fails. The client callbacks coordinate through
 * hasPageError: onPageStarted clears it, onReceivedError sets it, and onPageFinished reads it.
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

public class KebijakanPrivasi extends AppCompatActivity {
    /**
     * Kept as a field because a captured local would have to be effectively final and could not be
     * reassigned from the anonymous client.
     */
    public boolean hasPageError = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kebijakan_privacy);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("Kebijakan Privasi");
        }

        WebView webView = findViewById(R.id.webviewKebijakanPrivasi);
        final TextView errorView = findViewById(R.id.txtErrorWeb);
        // The error text is hidden at start and only shown from onPageFinished.
        errorView.setVisibility(View.GONE);

        webView.loadUrl(AppHelper.getPrivacyPolicyUrl());
        webView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                hasPageError = true;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                hasPageError = false;
            }

            public void onPageFinished(WebView view, String url) {
                // After this branch hides the WebView, nothing here shows it again, even if a
                // later load succeeds.
                if (hasPageError) {
                    webView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button is reported as android.R.id.home and just finishes the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
