/*
 * Shows a scrolling list of news articles for one category and pages more in from the server as
 * the list asks for them. onCreate reads the category from the intent and sets the toolbar title.
 * initComponent then lays out the list and calls load for the first page. load builds the adapter
 * and registers a load-more listener that advances offset by pageSize and calls loadMore, which
 * appends each later page to that same adapter. Both request paths send the same
 * "selectBerandaMores" parameters, refresh the API token on result code "112", and stop on code
 * "20" or a null record array.
 */
package id.co.obnedor.www.larissaapp._beranda;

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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.format.AppUtils;
import app.larissa.network.ResultArrayFetcher;
import app.order.model.Article;
import app.ui.adapter.ArticleAdapter;

import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are public and shared with the anonymous callbacks; loadMore relies on adapter having
 * been set by a successful load.
 */
public class NewsArticleMore extends AppCompatActivity {

    public ProgressBar progressBar;
    public RecyclerView recyclerView;
    public ArticleAdapter adapter;
    public SessionPrefs session;
    /**
     * Number of articles asked for per request, sent as "end" and also handed to the adapter.
     */
    public int pageSize = 3;
    /**
     * Start index of the next page to request; it begins at 0 and grows by pageSize on each
     * load-more, so it runs 0, 3, 6 and so on.
     */
    public int offset = 0;
    /**
     * Elapsed-realtime of the last accepted article tap, shared by the listeners set in load and
     * loadMore so the one-second guard spans both.
     */
    public long lastClickTime = 0;
    public String category = "";
    public String categoryName = "";

    /**
     * Must run after session and category are set, because it ends by calling load, which reads
     * both.
     */
    public final void initComponent() {
        progressBar = findViewById(R.id.progress_bar);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // One span in vertical orientation gives a single-column list.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setHasFixedSize(true);

        //set data and list adapter
        load();
    }

    public final void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle( categoryName );
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setStatusBarColor(this, R.color.grey_5);
        AppUtils.setLightStatusBar(this);
    }


    /**
     * Requests the first page and installs a new adapter built from it. With the defaults it sends
     * start 0 and end 3.
     */
    public final void load() {

        HashMap<String, String> params = new HashMap<>();
        params.put("funcName", "selectBerandaMores");
        params.put("kategori", category);
        params.put("start", String.valueOf(offset));
        params.put("end", String.valueOf(pageSize));

        JSONObject beranda = AppHelper.buildAndroRequest(params);

        // The branches below hide progressBar themselves for code "112", code "20" and a null
        // array.
        ResultArrayFetcher fetcher = new ResultArrayFetcher(beranda.toString(), session.getApiToken(), progressBar,
                null, null, null);

        fetcher.fetchResults(new ResultArrayFetcher.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray records, String resultCode) {
                if (resultCode.equals("112") ) {
                    progressBar.setVisibility(View.GONE);
                    // Code "112" only refreshes the stored API token; no adapter is set in this
                    // case and the page is not requested again here.
                    AppHelper.fetchApiToken(session, null, null);
                } else if (resultCode.equals("20") || records == null) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    List<Article> items = new ArrayList<>();
                    try {
                        // Every field is read with getString, so a record lacking any of the six
                        // keys throws. The catch below then ends the loop, and the articles parsed
                        // before that record are still shown.
                        for (int i = 0; i < records.length(); i++) {
                            JSONObject orderObject = records.getJSONObject(i);
                            Article article = new Article(
                                    orderObject.getString("id_news"),
                                    orderObject.getString("title"),
                                    orderObject.getString("published"),
                                    orderObject.getString("tagline"),
                                    orderObject.getString("content"),
                                    orderObject.getString("featured")
                            );

                            items.add(article);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    adapter = new ArticleAdapter(NewsArticleMore.this, pageSize, items);
                    recyclerView.setAdapter(adapter);
                    // The listener ignores the page number it receives and advances offset by
                    // pageSize instead, so the first load-more sends start 3 and end 3.
                    adapter.setLoadMoreListener(new ArticleAdapter.OnLoadMoreListener() {
                        @Override
                        public void onLoadMore(int page) {

                            offset += pageSize;
                            loadMore();
                        }
                    });

                    //Event
                    adapter.setItemClickListener(new ArticleAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, Article obj, int position) {

                            // ignore repeated taps within one second
                            if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                                return;
                            }
                            lastClickTime = SystemClock.elapsedRealtime();

                            // The article's fields go out as extras so NewsArticle can show it;
                            // detail launches from this first page use request code 2356.
                            Intent intent = new Intent(getApplicationContext(), NewsArticle.class);
                            intent.putExtra("title", obj.getTitle() );
                            intent.putExtra("tagline", obj.getTagline() );
                            intent.putExtra("content", obj.getContent());
                            intent.putExtra("image", obj.getImage());
                            intent.putExtra("waktu", obj.getDate());

                            startActivityForResult(intent,  2356 );
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches the page at the current offset and appends it to the existing adapter. It requires
     * load to have set adapter already.
     */
    public final void loadMore() {

        HashMap<String, String> params = new HashMap<>();
        params.put("funcName", "selectBerandaMores");
        params.put("kategori", category);
        params.put("start", String.valueOf(offset));
        params.put("end", String.valueOf(pageSize));

        JSONObject beranda = AppHelper.buildAndroRequest(params);

        ResultArrayFetcher fetcher = new ResultArrayFetcher(beranda.toString(), session.getApiToken(), progressBar,
                null, null, null);

        fetcher.fetchResults(new ResultArrayFetcher.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray records, String resultCode) {
                if (resultCode.equals("112") ) {
                    progressBar.setVisibility(View.GONE);
                    AppHelper.fetchApiToken(session, null, null);
                } else if (resultCode.equals("20") || records == null) {
                    progressBar.setVisibility(View.GONE);
                } else {

                    List<Article> items = new ArrayList<>();
                    try {
                        for (int i = 0; i < records.length(); i++) {
                            JSONObject orderObject = records.getJSONObject(i);

                            Article article = new Article(
                                    orderObject.getString("id_news"),
                                    orderObject.getString("title"),
                                    orderObject.getString("published"),
                                    orderObject.getString("tagline"),
                                    orderObject.getString("content"),
                                    orderObject.getString("featured")
                            );

                            items.add(article);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A progress row is added at once, and the parsed page is appended 2000 ms
                    // later on the main thread, where adapter changes must happen.
                    adapter.addProgressItem();
                    // append the new page after a short delay
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Add items
                            adapter.addItems(items);
                            // The item listener is registered again after each appended page, and
                            // from then on taps open NewsArticle with request code 4570 instead of
                            // 2356.
                            adapter.setItemClickListener(new ArticleAdapter.OnItemClickListener() {
                                @Override
                                public void onItemClick(View view, Article obj, int position) {

                                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                                        return;
                                    }
                                    lastClickTime = SystemClock.elapsedRealtime();

                                    Intent intent = new Intent(getApplicationContext(), NewsArticle.class);
                                    intent.putExtra("title", obj.getTitle() );
                                    intent.putExtra("tagline", obj.getTagline() );
                                    intent.putExtra("content", obj.getContent());
                                    intent.putExtra("image", obj.getImage());
                                    intent.putExtra("waktu", obj.getDate());

                                    startActivityForResult(intent,  4570 );
                                }
                            });
                        }
                    }, 2000);

                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);

        // session and the category extras are set before initToolbar and initComponent, because
        // the toolbar title and the first request read them. Without a "kategori" extra, both
        // values stay empty strings.
        session = new SessionPrefs(getApplicationContext());
        if (getIntent().hasExtra("kategori")) {
            category = getIntent().getStringExtra("kategori");
            categoryName = getIntent().getStringExtra("kategori_name");
        }

        initToolbar();
        initComponent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_article_share_save, menu);

        // Menu icons are tinted grey_60, and returning true keeps the menu displayed.
        int iconColor = ContextCompat.getColor(getApplicationContext(), R.color.grey_60);
        AppUtils.tintMenuIcons(menu, iconColor);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) finish();
        // The up arrow finishes the activity, but the event is still passed to super and its
        // result is returned.
        return super.onOptionsItemSelected(item);
    }
}
