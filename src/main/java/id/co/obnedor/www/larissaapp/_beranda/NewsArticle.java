/*
 * Shows one news article from intent extras: the title, formatted time and tagline as text, a
 * header image loaded by Glide, and the HTML body in a WebView. onCreate must assign webView and
 * errorText before calling loadContent, because the WebView client reads both. The client carries
 * pageLoadFailed across callbacks: onPageStarted clears it, onReceivedError sets it, and
 * onPageFinished swaps the WebView for the error text when it is set. Links tapped in the article
 * open in other apps, never inside the WebView.
 */
package id.co.obnedor.www.larissaapp._beranda;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.home.AppHelper;
import app.format.AppUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import id.co.obnedor.www.larissaapp.R;

public class NewsArticle extends AppCompatActivity {
    public TextView errorText;
    public WebView webView;
    /**
     * Reset at the start of each page load, so only an error during the current load hides the
     * content.
     */
    public boolean pageLoadFailed = false;

    /**
     * Sets the clients and JavaScript, turns off long-press handling, then loads the HTML. The
     * clients are set before the load call so its callbacks reach them.
     */
    public void loadContent(String htmlContent) {
        webView.setWebViewClient(new ArticleWebViewClient(this));
        // The progress callback is left empty, so load progress is not shown.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });
        WebSettings webSettings;
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Returning true consumes the long press, so the WebView's own long-press handling never
        // runs.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);
        // content is the article body as inline HTML, not a URL, so it is loaded as is rather than
        // URL-decoded (a % or # in it stays text).
        webView.loadDataWithBaseURL(null, htmlContent, "text/html; charset=utf-8", "UTF-8", null);
    }

    /**
     * Inherits link handling from ExternalLinkWebViewClient and reports load failures through the
     * article it was given.
     */
    public class ArticleWebViewClient extends ExternalLinkWebViewClient {
        private final NewsArticle article;
        ArticleWebViewClient(NewsArticle article) {
            this.article = article;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            // onPageFinished still fires after an error, so the error view is swapped in here
            // rather than in onReceivedError.
            if (article.pageLoadFailed) {
                article.webView.setVisibility(View.GONE);
                article.errorText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            article.pageLoadFailed = false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This four-argument callback only sets the flag; onPageFinished acts on it.
            article.pageLoadFailed = true;
        }
    }

    public class ExternalLinkWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Every link the page follows is handed to another app through ACTION_VIEW; a link no
            // app opens is ignored. Returning true keeps the WebView on the article.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
            return true;
        }
    }

    public final void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getApplicationContext().getResources().getString(R.string.larissa_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setStatusBarColor(this, R.color.grey_5);
        AppUtils.setLightStatusBar(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_detail);

        initToolbar();

        // "image" is a file name; AppHelper.getNewsImageUrl turns it into the address loaded into the
        // header image.
        String namaFile = getIntent().getStringExtra("image");
        TextView txtTitle = (TextView) findViewById(R.id.article_title_detail);
        TextView txtTime = (TextView) findViewById(R.id.article_waktu_detail);
        TextView txtTagline = (TextView) findViewById(R.id.article_tagline_detail);
        ImageView feedImage = (ImageView) findViewById(R.id.article_image_detail);
        webView = (WebView) findViewById(R.id.article_content_detail);
        errorText = (TextView) findViewById(R.id.txtErrorWeb);
        errorText.setVisibility(View.GONE);

        // Shows img_default until the image arrives. Glide's ALL strategy caches both the source
        // and the center-cropped result on disk.
        RequestBuilder<Drawable> drawableRequestBuilder = Glide.with(getApplicationContext()).load(AppHelper.getNewsImageUrl(namaFile));
        drawableRequestBuilder.apply(new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.img_default));
        drawableRequestBuilder.into(feedImage);

        String title = getIntent().getStringExtra("title");
        String tagline = getIntent().getStringExtra("tagline");
        String content = getIntent().getStringExtra("content");
        String waktu = getIntent().getStringExtra("waktu");

        txtTitle.setText(title);
        // waktu is passed to AppHelper.formatDateTime instead of being shown raw.
        txtTime.setText(AppHelper.formatDateTime(waktu));
        txtTagline.setText(tagline);

        loadContent(content);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_article_share_save, menu);
        AppUtils.tintMenuIcons(menu, androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.grey_60));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled here; it closes the article. Other menu items go to the
        // superclass.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
