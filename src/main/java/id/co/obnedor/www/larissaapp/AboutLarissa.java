/*
 * Activity that shows a web page in a WebView below a toolbar with an up button, and swaps the
 * WebView for an error text when loading fails. The WebViewClient callbacks share the hasPageError
 * flag: it is cleared when a page starts, set on a load error and read when the page finishes.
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

public class AboutLarissa extends AppCompatActivity {
    /**
     * A field rather than a local, because a local captured by the anonymous client would have to
     * be effectively final and could not be reassigned in its callbacks.
     */
    public boolean hasPageError = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("Tentang Serenia");
        }

        WebView webView = findViewById(R.id.webviewAbout);
        final TextView errorView = findViewById(R.id.txtErrorWeb);
        // The error text starts hidden and is only revealed from onPageFinished.
        errorView.setVisibility(View.GONE);

        webView.loadUrl(AppHelper.getAboutUrl());
        webView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                hasPageError = true;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                hasPageError = false;
            }

            public void onPageFinished(WebView view, String url) {
                // Once the WebView is hidden, nothing in this activity makes it visible again,
                // even if a later page loads.
                if (hasPageError) {
                    webView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button arrives as android.R.id.home. It simply finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
