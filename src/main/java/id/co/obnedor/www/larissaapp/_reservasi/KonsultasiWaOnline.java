/*
 * A WebViewClient decides what happens on the page. It sends every navigation out to another app,
 * records load errors, and on page finish swaps the WebView for the error text if the latest load
 * failed. The back arrow closes the screen.
 */
package id.co.obnedor.www.larissaapp._reservasi;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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

import id.co.obnedor.www.larissaapp.R;

/**
 * Online consultation over WhatsApp: loads the clinic's WhatsApp widget page into a WebView. A
 * link tapped on the page (a chat with one of the consultants) is handed to another app through
 * ACTION_VIEW, and a load error swaps the page for the error text.
 */
public class KonsultasiWaOnline extends AppCompatActivity {
    /**
     * Set by onReceivedError and cleared by onPageStarted, so only an error in the latest load
     * hides the page.
     */
    public boolean hasPageError = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_konsultasi_wa_online);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("Konsultasi Online");
        }

        final WebView webView = findViewById(R.id.webviewKonsultasi);
        final TextView errorView = findViewById(R.id.txtErrorWeb);
        errorView.setVisibility(View.GONE);

        // The widget page is loaded with JavaScript turned on.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is handed to whatever app handles the URL, including links that
                // point back to the web. The WebView never loads a second page.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // A link that no installed app opens is ignored.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                // Returning true stops the WebView from loading the URL itself, even when no app
                // could open it.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // For a failing load the order is onPageStarted, then this method, then
                // onPageFinished, so the flag is already set when onPageFinished checks it.
                hasPageError = true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                hasPageError = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Once the page is hidden, nothing in this class shows it again for the rest of
                // this screen's life.
                if (hasPageError) {
                    webView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        });
        webView.loadUrl(AppHelper.getWidgetWhatsappUrl());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The back arrow finishes the screen directly.
            finish();
            return true;
        }
        // Other menu items go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
