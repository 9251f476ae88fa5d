/*
 * Builds the home screen: a swipeable slider with position dots and a caption, three horizontal
 * card lists, a greeting with the customer's name and avatar, and shortcuts to chat, consultation,
 * reservation, sign-up and a barcode scan. onCreateView creates the session and inflates the
 * layout, wires the views in initViews, then calls loadSliders and loadBeranda. Those two send
 * JSON requests through the fetcher classes and fill the pager and the RecyclerViews from their
 * callbacks; onResume repeats both loads through refreshContent. Slider data from a successful
 * fetch is cached in AppHelper, and built-in default slides are shown while nothing is cached. A
 * Timer refreshes the greeting every minute and a main-thread Handler advances the slider every 8
 * seconds; onDestroyView and onDestroy stop them.
 */
package app.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.balysv.materialripple.MaterialRippleLayout;
import com.freshchat.consumer.sdk.Freshchat;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mikhaellopez.circularimageview.CircularImageView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import app.format.AppUtils;
import app.format.FileUtils;
import app.larissa.network.ProfileImageLoader;
import app.larissa.network.ResultArrayFetcher;
import app.larissa.network.ResultObjectFetcher;
import app.order.model.Slide;
import app.order.model.Article;

import id.co.obnedor.www.larissaapp.R;
import id.co.obnedor.www.larissaapp._beranda.NewsArticle;
import id.co.obnedor.www.larissaapp._beranda.NewsArticleMore;
import id.co.obnedor.www.larissaapp._login.Daftars;
import id.co.obnedor.www.larissaapp._reservasi.KonsultasiWaOnline;
import id.co.obnedor.www.larissaapp._reservasi.ReservasiPerawatan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle order matters here: session and rootView are set in onCreateView before initViews
 * reads them, and refreshLayout exists only after initViews, so its listener is attached
 * afterwards.
 */
public class HomeFragment extends Fragment {

    /**
     * Static, so it is shared by all instances and points at the most recently inflated view; the
     * loadSliders callback and the page listener look up the title and brief views through it.
     */
    private static View rootView;
    private ViewPager pager;
    private SliderAdapter sliderAdapter;
    private LinearLayout dotsLayout;
    private RecyclerView articleRecycler;
    private ArticleAdapter articleAdapter;
    private RecyclerView tipsRecycler;
    private ArticleAdapter tipsAdapter;
    private RecyclerView promoRecycler;
    private ArticleAdapter promoAdapter;

    private View mainLayout;
    private View noConnectionView;
    private ProgressBar progressBar;
    /**
     * Created in onCreateView, or in refreshContent if that runs first. It supplies the login
     * state, customer name and ID, avatar and the API token sent with every request.
     */
    private SessionPrefs session;

    /**
     * Stays null until the first successful slider fetch schedules auto-scroll. The null check in
     * loadSliders keeps a later fetch from starting a second chain of posts, and onDestroy removes
     * this task from handler.
     */
    private Runnable autoScrollTask = null;
    /**
     * Main-thread handler that runs the auto-scroll chain; initViews makes its own local handler
     * for the greeting timer.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A new timer is created in each initViews call, and onDestroyView cancels it.
     */
    private Timer timer;

    private TextView nameText;
    private TextView greetingText;
    private CircularImageView profileImage;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Time of the last accepted tap, from SystemClock.elapsedRealtime(). It is shared by the
     * cards, the retry view and the three 'more' buttons, so a tap within 1000 ms of any of them
     * is dropped. Example: after an accepted tap at 5000 ms, a tap at 5600 gives 600 < 1000 and is
     * ignored, while one at 6100 gives 1100 and goes through.
     */
    private long lastClickTime = 0;

    /**
     * Placeholder drawables shown while a slide image loads. SliderAdapter picks one by page
     * position modulo this length.
     */
    static int[] sliderImages = {
            R.drawable.img_default, R.drawable.img_default, R.drawable.img_default, R.drawable.img_default
    };
    /**
     * Default slide image URLs, built once at class load from AppHelper.getApiBaseUrl(). The
     * default loop in loadSliders runs over this array's length and indexes sliderTitles and
     * sliderDescriptions with the same index, so all three arrays must stay the same length.
     */
    static String[] sliderUrls = {
            AppHelper.getApiBaseUrl() + "img_andro/sliders/1.jpg", AppHelper.getApiBaseUrl() + "img_andro/sliders/2.jpg",
            AppHelper.getApiBaseUrl() + "img_andro/sliders/3.jpg", AppHelper.getApiBaseUrl() + "img_andro/sliders/4.jpg"
    };
    /**
     * Captions for the default slides, paired with sliderUrls by index and shown in the title view
     * under the pager.
     */
    static String[] sliderTitles = {
            "Combination Treatment", "Green Tea Facial", "Intense Pulsed Light Acne", "Mesotherapy Acne"
    };
    /**
     * Subtitles for the default slides, paired with sliderUrls by index and shown in the brief
     * view under the pager.
     */
    static String[] sliderDescriptions = {"Dari namanya, combi treatment memang merupakan perpaduan 2 facial terbaik",
            "Facial yang diracik dari bahan alami yaitu ekstrak green tea ini sangat cocok buat kamu para pelajar",
            "Treatment wajah menggunakan alat fototerapi ini mengeluarkan spektrum cahaya berintensitas tinggi",
            "Facial jerawat yang satu ini merupakan facial dengan teknologi terbaik"
    };

    /**
     * Rebuilds the page indicator from scratch. Each call removes the old dots, adds dotsCount
     * outline circles of 15 by 15 pixels with 10 pixel side margins, then switches the one at
     * position to a filled circle. When dotsCount is positive, position must be below it or the
     * array access throws; with dotsCount 0 the layout is simply emptied.
     */
    private void drawDots(LinearLayout mainDots, int dotsCount, int position) {
        ImageView[] dots = new ImageView[dotsCount];
        mainDots.removeAllViews();
        for (int i = 0; i < dotsCount; i++) {
            dots[i] = new ImageView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(15, 15));
            params.setMargins(10, 0, 10, 0);
            dots[i].setLayoutParams(params);
            dots[i].setImageResource(R.drawable.shape_circle_outline);
            dots[i].setColorFilter(ContextCompat.getColor(getActivity(), R.color.grey_40), PorterDuff.Mode.SRC_ATOP);
            mainDots.addView(dots[i]);
        }
        // Guards the empty case, where dots has no element to fill.
        if (dotsCount > 0) {
            dots[position].setImageResource(R.drawable.shape_circle);
            dots[position].setColorFilter(ContextCompat.getColor(getActivity(), R.color.grey_40), PorterDuff.Mode.SRC_ATOP);
        }
    }
    /**
     * Finds the views that loadSliders and loadBeranda fill, sets all three card lists to
     * horizontal scrolling, writes the greeting and starts the one-minute timer. It needs rootView
     * and session already set, and it must run before either load and before the refresh listener
     * is attached.
     */
    private void initViews() {

        dotsLayout = rootView.findViewById(R.id.layout_dots);
        refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        pager = (ViewPager) rootView.findViewById(R.id.pager);

        articleRecycler = rootView.findViewById(R.id.recyclerViewArticle);
        // Lets RecyclerView skip re-measuring itself when its items change; the promo and tips
        // lists get the same setting.
        articleRecycler.setHasFixedSize(true);
        articleRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        promoRecycler = rootView.findViewById(R.id.recyclerViewPromo);
        promoRecycler.setHasFixedSize(true);
        promoRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        tipsRecycler = rootView.findViewById(R.id.recyclerViewTips);
        tipsRecycler.setHasFixedSize(true);
        tipsRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        profileImage = rootView.findViewById(R.id.image_profile);
        // A tap on the avatar switches the bottom navigation held by AppHelper to the account tab.
        profileImage.setOnClickListener(new OnClickAction()
        {
            @Override
            public void performClick(View v) {
                BottomNavigationView navigation = AppHelper.getBottomNavigation();
                navigation.setSelectedItemId(R.id.navigation_loginakun);
                navigation.performClick();
            }
        });
        nameText = rootView.findViewById(R.id.txtGroming1);
        greetingText = rootView.findViewById(R.id.txtGroming2);

        // When logged out, an empty name is passed, so both lines still come from buildGreeting.
        if(!session.isLoggedIn()) {
            String fullname = "";
            // buildGreeting returns at least two strings: index 0 goes to the name line and index
            // 1 to the greeting line.
            String[] nameGreeting = AppHelper.buildGreeting(fullname);

            nameText.setText(nameGreeting[0]);
            greetingText.setText(nameGreeting[1]);
        } else {
            String fullname = session.getCustomerName() ;
            String[] nameGreeting = AppHelper.buildGreeting(fullname);

            // If the name is the "No Name" placeholder, the name line is left blank.
            fullname = (!fullname.equals("No Name"))?nameGreeting[0]:"";
            nameText.setText(fullname);
            greetingText.setText(nameGreeting[1]);
        }

        // A local main-looper handler, needed because a TimerTask runs on the timer's own thread
        // while view text must be set on the main thread; each run therefore posts its update
        // here.
        final Handler handler = new Handler(Looper.getMainLooper());
        timer = new Timer(false);
        // The first run comes after 60,000 ms (1000*60), then it repeats every 60,000 ms until
        // onDestroyView cancels it. It re-reads the login state and name, so a login or logout
        // made elsewhere shows up without recreating the view.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Uses the same two branches as the first greeting above, so each refresh
                        // produces the same text as the initial set.
                        if(!session.isLoggedIn()) {
                            String fullname = "";
                            String[] nameGreeting = AppHelper.buildGreeting(fullname);

                            nameText.setText(nameGreeting[0]);
                            greetingText.setText(nameGreeting[1]);
                        } else {
                            String fullname = session.getCustomerName() ;
                            String[] nameGreeting = AppHelper.buildGreeting(fullname);

                            fullname = (!fullname.equals("No Name"))?nameGreeting[0]:"";
                            nameText.setText(fullname);
                            greetingText.setText(nameGreeting[1]);
                        }
                    }
                });
            }
        }, 1000*60, 1000*60);
    }

    /**
     * Requests slider data and shows it in the pager. The success callback parses every item into
     * parallel arrays, stores them in AppHelper's cache, then builds the slides from the cache and
     * resets the pager, dots, caption and page listener. After fetchResults returns, the built-in
     * defaults are shown only while the cache holds no images.
     */
    private void loadSliders() {

        HashMap<String, String> params = new HashMap<>();
        params.put("funcName", "selectSlider");
        params.put("nama", "xxxx");
        // AppHelper.buildAndroRequest turns the parameter map into the JSON object whose text is
        // sent, together with the session's API token.
        JSONObject jsonParams = AppHelper.buildAndroRequest(params);
        new ResultArrayFetcher(jsonParams.toString(), session.getApiToken(), null, null, null, null).fetchResults(new ResultArrayFetcher.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray array, String resultCode) {
                // A null array leaves the pager as it was.
                if(array != null)
                {
                    try {
                        // Four parallel arrays sized to the response, where index j of each
                        // belongs to the j-th item. A missing key makes getString throw, and the
                        // catch below drops the whole update, including the cache writes that come
                        // after this loop.
                        String[] image = new String[array.length()];
                        String[] title = new String[array.length()];
                        String[] brief = new String[array.length()];
                        String[] content = new String[array.length()];

                        for (int j = 0; j<array.length(); j++) {

                            JSONObject item = array.getJSONObject(j);
                            // Only an image name arrives; AppHelper.getSliderImageUrl turns it
                            // into the URL the adapter loads.
                            image[j] = AppHelper.getSliderImageUrl(item.getString("miniimage"));
                            title[j] = item.getString("title");
                            brief[j] = item.getString("minititle");
                            content[j] = item.getString("content");
                        }

                        // Once images are cached, later loadSliders calls skip the default slides,
                        // because the check after fetchResults tests getCachedSliderImages.
                        AppHelper.setCachedSliderImages(image);
                        AppHelper.setCachedSliderTitles(title);
                        AppHelper.setCachedSliderSubtitles(brief);
                        AppHelper.setCachedSliderContents(content);

                        sliderAdapter = new SliderAdapter(getActivity(), new ArrayList<Slide>());
                        // Slides are read back from the cache rather than from the local arrays;
                        // content is cached but is not placed in a Slide.
                        List<Slide> slides = new ArrayList<>();
                        for (int i=0; i<AppHelper.getCachedSliderImages().length; i++) {
                            Slide slide = new Slide();
                            slide.image = AppHelper.getCachedSliderImages()[i];
                            slide.title = AppHelper.getCachedSliderTitles()[i];
                            slide.description = AppHelper.getCachedSliderSubtitles()[i];
                            slides.add(slide);
                        }
                        sliderAdapter.setItems(slides);
                        // A new adapter rebuilds every page, and setCurrentItem(0) restarts from
                        // the first slide each time data arrives.
                        pager.setAdapter(sliderAdapter);
                        pager.setCurrentItem(0);

                        // dots
                        drawDots(dotsLayout, sliderAdapter.getCount(), 0);

                        // displaying selected slider title
                        TextView titleView = rootView.findViewById(R.id.title);
                        // With an empty response array, slides.get(0) throws. The catch then
                        // leaves the old caption in place, while the pager already holds the empty
                        // adapter and the dots are cleared.
                        titleView.setText(slides.get(0).title);

                        TextView briefView = rootView.findViewById(R.id.brief);
                        briefView.setText(slides.get(0).description);

                        // page change listener, replacing the one an earlier fetch added
                        pager.clearOnPageChangeListeners();
                        // The listener captures this fetch's slides list, so captions always come
                        // from the same data the adapter shows.
                        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            }

                            @Override
                            public void onPageSelected(int position) {
                                // displaying selected slider title
                                TextView title = rootView.findViewById(R.id.title);
                                // Views are looked up on each selection through the static
                                // rootView, and then every dot is redrawn so that only position is
                                // filled.
                                title.setText(slides.get(position).title);

                                TextView brief = rootView.findViewById(R.id.brief);
                                brief.setText(slides.get(position).description);

                                // update dot
                                drawDots(dotsLayout, sliderAdapter.getCount(), position);
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {

                            }
                        });

                        // start auto slide
                        if (autoScrollTask == null) {
                            // Passes the page count of this first successful fetch;
                            // scheduleAutoScroll wraps on that number.
                            scheduleAutoScroll(sliderAdapter.getCount());
                        }
                    } catch (Exception e) {
                        // Any exception, whether a parse error or an out-of-range index, is only
                        // printed, and the pager keeps whatever state it reached before it.
                        e.printStackTrace();
                    }
                }

            }
        });
        // default slides while no slider data is cached
        if(AppHelper.getCachedSliderImages() == null)
        {
            // Follows the same steps as the success path, but takes data from the static default
            // arrays and adds no page listener or auto-scroll. So the defaults do not advance on
            // their own, and the caption stays on the first slide.
            sliderAdapter = new SliderAdapter(getActivity(), new ArrayList<Slide>());
            List<Slide> slides = new ArrayList<>();
            for (int i=0; i< sliderUrls.length; i++) {
                Slide slide = new Slide();
                slide.image = sliderUrls[i];
                slide.title = sliderTitles[i];
                slide.description = sliderDescriptions[i];
                slides.add(slide);
            }
            sliderAdapter.setItems(slides);
            pager.setAdapter(sliderAdapter);
            pager.setCurrentItem(0);

            // dots
            drawDots(dotsLayout, sliderAdapter.getCount(), 0);

            // displaying selected slider title
            TextView title = rootView.findViewById(R.id.title);
            title.setText(slides.get(0).title);
            TextView brief = rootView.findViewById(R.id.brief);
            brief.setText(slides.get(0).description);
        }
    }

    /**
     * Fetches the home sections with start 0 and end 5, fills the three card lists and then resets
     * the avatar. The callback branches on resultCode: "112" hides the progress bar and calls
     * AppHelper.fetchApiToken with the session, "20" only hides the progress bar, and any other
     * code goes on to parse the object.
     */
    private void loadBeranda()
    {
        // Hides the no-connection view left by an earlier failure while this request runs.
        noConnectionView.setVisibility(View.GONE);
        HashMap<String, String> params = new HashMap<>();
        params.put("funcName", "selectBeranda");
        params.put("start", "0");
        params.put("end", "5");
        JSONObject jsonParams = AppHelper.buildAndroRequest(params);
        new ResultObjectFetcher(jsonParams.toString(), session.getApiToken(), progressBar, null, noConnectionView, refreshLayout).fetchObject(new ResultObjectFetcher.ObjectCallback() {
            @Override
            public void onObject(JSONObject object, String resultCode) {
                if(resultCode.equals("112"))
                {
                    progressBar.setVisibility(View.GONE);
                    AppHelper.fetchApiToken(session, progressBar, null);
                } else if(resultCode.equals("20")) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.GONE);
                    if (object != null) {
                        try {
                            // Each section arrives either as the literal string "[]" when empty or
                            // as an object whose "data" array holds the items. The "[]" case
                            // becomes null and then an empty JSONArray, which gives an empty list
                            // instead of an exception.
                            JSONObject jsonArticle = object.getString("article").equals("[]") ? null : object.getJSONObject("article");
                            JSONObject jsonPromoArticle = object.getString("promo").equals("[]") ? null : object.getJSONObject("promo");
                            JSONObject jsonEventArticle = object.getString("event").equals("[]") ? null : object.getJSONObject("event");
                            JSONObject jsonTipsArticle = object.getString("tips").equals("[]") ? null : object.getJSONObject("tips");

                            JSONArray jsonA = (jsonArticle!=null)?jsonArticle.getJSONArray("data") : new JSONArray();
                            JSONArray jsonP = (jsonPromoArticle!=null)?jsonPromoArticle.getJSONArray("data") : new JSONArray();
                            JSONArray jsonE = (jsonEventArticle!=null)?jsonEventArticle.getJSONArray("data") : new JSONArray();
                            JSONArray jsonT = (jsonTipsArticle!=null)?jsonTipsArticle.getJSONArray("data") : new JSONArray();

                            // Every item needs all six keys: id_news, title, published, tagline,
                            // content and featured. One missing key throws JSONException, which
                            // skips the rest of this try, so no adapter after the failing list is
                            // set and the final mainLayout.setVisibility does not run.
                            List<Article> itemList = new ArrayList<>();
                            for (int i = 0; i < jsonA.length(); i++) {
                                JSONObject news = jsonA.getJSONObject(i);
                                Article article = new Article(news.getString("id_news"), news.getString("title"), news.getString("published"), news.getString("tagline"), news.getString("content"), news.getString("featured"));
                                itemList.add(article);
                            }
                            List<Article> promoList = new ArrayList<>();
                            for (int j = 0; j < jsonP.length(); j++) {
                                JSONObject news = jsonP.getJSONObject(j);
                                Article article = new Article(news.getString("id_news"), news.getString("title"), news.getString("published"), news.getString("tagline"), news.getString("content"), news.getString("featured"));
                                promoList.add(article);
                            }
                            List<Article> eventList = new ArrayList<>();
                            for (int k = 0; k < jsonE.length(); k++) {
                                JSONObject news = jsonE.getJSONObject(k);
                                Article article = new Article(news.getString("id_news"), news.getString("title"), news.getString("published"), news.getString("tagline"), news.getString("content"), news.getString("featured"));
                                eventList.add(article);
                            }
                            List<Article> tipsList = new ArrayList<>();
                            for (int m = 0; m < jsonT.length(); m++) {
                                JSONObject news = jsonT.getJSONObject(m);
                                Article article = new Article(news.getString("id_news"), news.getString("title"), news.getString("published"), news.getString("tagline"), news.getString("content"), news.getString("featured"));
                                tipsList.add(article);
                            }
                            // Each load builds a new adapter and replaces the old one wholesale
                            // instead of updating its items.
                            articleAdapter = new ArticleAdapter(itemList);
                            articleRecycler.setAdapter(articleAdapter);
                            articleAdapter.setClickListener(new ArticleClickListener() {
                                @Override
                                public void onArticleClick(View view, Article obj, int position) {

                                    // The 1000 ms guard shares lastClickTime with the other cards
                                    // and buttons, so two quick taps open only one article screen.
                                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                                        return;
                                    }
                                    lastClickTime = SystemClock.elapsedRealtime();

                                    // The article screen receives the card's fields as extras,
                                    // with "waktu" carrying the value of getDate(); the promo and
                                    // tips lists below send the same extras and request code.
                                    Intent articleIntent = new Intent(getActivity(), NewsArticle.class);
                                    articleIntent.putExtra("title", obj.getTitle());
                                    articleIntent.putExtra("tagline", obj.getTagline());
                                    articleIntent.putExtra("content", obj.getContent());
                                    articleIntent.putExtra("image", obj.getImage());
                                    articleIntent.putExtra("waktu", obj.getDate());
                                    startActivityForResult(articleIntent, 1356);
                                }
                            });
                            articleRecycler.setVisibility(View.VISIBLE);

                            promoAdapter = new ArticleAdapter(promoList);
                            promoRecycler.setAdapter(promoAdapter);
                            promoAdapter.setClickListener(new ArticleClickListener() {
                                @Override
                                public void onArticleClick(View view, Article obj, int position) {

                                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                                        return;
                                    }
                                    lastClickTime = SystemClock.elapsedRealtime();

                                    Intent articleIntent = new Intent(getActivity(), NewsArticle.class);
                                    articleIntent.putExtra("title", obj.getTitle());
                                    articleIntent.putExtra("tagline", obj.getTagline());
                                    articleIntent.putExtra("content", obj.getContent());
                                    articleIntent.putExtra("image", obj.getImage());
                                    articleIntent.putExtra("waktu", obj.getDate());
                                    startActivityForResult(articleIntent, 1356);
                                }
                            });
                            promoRecycler.setVisibility(View.VISIBLE);

                            tipsAdapter = new ArticleAdapter(tipsList);
                            tipsRecycler.setAdapter(tipsAdapter);
                            tipsAdapter.setClickListener(new ArticleClickListener() {
                                @Override
                                public void onArticleClick(View view, Article obj, int position) {

                                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                                        return;
                                    }
                                    lastClickTime = SystemClock.elapsedRealtime();

                                    Intent articleIntent = new Intent(getActivity(), NewsArticle.class);
                                    articleIntent.putExtra("title", obj.getTitle());
                                    articleIntent.putExtra("tagline", obj.getTagline());
                                    articleIntent.putExtra("content", obj.getContent());
                                    articleIntent.putExtra("image", obj.getImage());
                                    articleIntent.putExtra("waktu", obj.getDate());
                                    startActivityForResult(articleIntent, 1356);
                                }
                            });
                            tipsRecycler.setVisibility(View.VISIBLE);
                            // mainLayout becomes visible only after all three lists are bound.
                            mainLayout.setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The anonymous picture is set first, so it stays for logged-out users or
                        // when the avatar does not load. This step runs even when the parsing
                        // above failed.
                        profileImage.setImageResource(R.drawable.anonymous_profile);
                        if(session.isLoggedIn()) {
                            // Trimmed avatar names shorter than 10 characters fall back to
                            // "default.jpg". Longer names go through FileUtils.removeExtension and
                            // get ".webp" appended. Example: "a.jpg" has 5 characters and gives
                            // "default.jpg".
                            String avatarFile = (session.getLoginAvatar().trim().length() < 10)? "default.jpg": FileUtils.removeExtension(session.getLoginAvatar().trim()) + ".webp";
                            ProfileImageLoader imgLoader = new ProfileImageLoader(getActivity(), avatarFile, null);
                            //Set the render callback
                            imgLoader.loadImage(
                                    new ProfileImageLoader.ImageCallback() {
                                        @Override
                                        public void onImageLoaded(String result) {
                                            // Only the result string "OK" counts as loaded. The
                                            // picture is then taken from session.getAvatarBitmap()
                                            // rather than from the callback.
                                            if (result.equals("OK")) {
                                                profileImage.setImageBitmap(session.getAvatarBitmap());
                                                profileImage.refreshDrawableState();
                                            }
                                        }
                                    }
                            );

                        }

                    } else {
                        // With no object, the content is hidden only when AppHelper reports no
                        // network, so an empty response on a working connection still shows
                        // whatever lists were bound before.
                        if(!AppHelper.isNetworkAvailable(AppHelper.getAppContext())) mainLayout.setVisibility(View.GONE);
                        else mainLayout.setVisibility(View.VISIBLE);
                    }
                    // Ends the pull-to-refresh spinner after a parsed or null response; the "112"
                    // and "20" branches do not reach this.
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            }
        });
    }

    // slider
    private void scheduleAutoScroll(final int pageCount) {
        // Builds a task that moves the pager one page forward and then reposts itself on handler,
        // so one call starts a chain that runs until onDestroy removes it. pageCount is fixed at
        // this call; with 4 pages, item 3 gives nextItem 4, which is >= 4, so it wraps to 0.
        autoScrollTask = new Runnable() {
            @Override
            public void run() {

                int currentItem = pager.getCurrentItem();
                int nextItem = currentItem + 1;
                if (nextItem >= pageCount) {
                    nextItem = 0;
                }
                pager.setCurrentItem(nextItem);

                // Reposting from inside run keeps the chain going. removeCallbacks(autoScrollTask)
                // stops it because this is the same Runnable object.
                handler.postDelayed(this, 8000);
            }
        };

        // The first move happens 8000 ms after scheduling, not at once.
        handler.postDelayed(autoScrollTask, 8000);
    }

    /**
     * instantiateItem adds every page to the container itself, as PagerAdapter requires.
     */
    public static class SliderAdapter extends PagerAdapter {

        /**
         * Used to get the layout inflater and passed to AppUtils.loadImageLarge; loadSliders
         * creates instances with getActivity().
         */
        private Activity context;

        /**
         * Replaced wholesale by setItems; getCount and instantiateItem read it directly.
         */
        private List<Slide> items;

        private SliderClickListener listener = null;

        public interface SliderClickListener {
            void onSliderClick(View view, Slide item);
        }

        public SliderAdapter(Activity context, List<Slide> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Slide item = this.items.get(position);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the view is added to the ViewPager explicitly further
            // down.
            View view = inflater.inflate(R.layout.item_slider_image, container, false);

            ImageView image = view.findViewById(R.id.image);
            MaterialRippleLayout lyt = (MaterialRippleLayout) view.findViewById(R.id.lyt_parent);

            // The placeholder is picked by page position from the four-entry sliderImages, wrapping
            // round for a fifth page and beyond.
            AppUtils.loadImageLarge(context, image, item .image, sliderImages[position % sliderImages.length]);

            lyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSliderClick(v, item);
                    }
                }
            });

            ((ViewPager) container).addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the root of item_slider_image to be a RelativeLayout, and
            // isViewFromObject makes the same cast.
            View view = (RelativeLayout) object;
            ((ViewPager) container).removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // matches a page to its view.
            return view == ((RelativeLayout) o);
        }

        /**
         * loadSliders calls this before setAdapter, so the new adapter already has its pages when
         * the pager first asks for them.
         */
        public void setItems(List<Slide> items) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    /**
     * Callback the three card lists use to hand the tapped article and its bound position back to
     * the fragment.
     */
    public interface ArticleClickListener {
        public void onArticleClick(View view, Article obj, int position);
    }

    /**
     * Inner rather than static, because onBindViewHolder loads images with
     * HomeFragment.this.getActivity(). onCreateViewHolder returns only ArticleViewHolder, so the
     * instanceof check in onBindViewHolder always passes.
     */
    public class ArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The constructor overwrites this initializer, so items is whatever list was passed in.
         */
        private List<Article> items = new ArrayList<>();
        private ArticleClickListener clickListener = null;

        public ArticleAdapter(List<Article> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Holds the card's image, title, tagline and its tappable lyt_parent container from
         * fragment_beranda_horizontal_card.
         */
        public class ArticleViewHolder extends RecyclerView.ViewHolder {
            public TextView titleText;
            public TextView taglineText;
            public ImageView articleImage;
            public View container;

            public ArticleViewHolder(View v) {
                super(v);
                articleImage = (ImageView) v.findViewById(R.id.article_image);
                titleText = (TextView) v.findViewById(R.id.article_title);
                taglineText = (TextView) v.findViewById(R.id.article_tagline);
                container = (View) v.findViewById(R.id.lyt_parent);
            }
        }

        public void setClickListener(ArticleClickListener onClickListener) {
            this.clickListener = onClickListener;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ArticleViewHolder) {

                final Article item = items.get(position);
                ((ArticleViewHolder) holder).titleText.setText(item.getTitle());
                ((ArticleViewHolder) holder).taglineText.setText(item.getTagline());

                // Glide loads the URL from AppHelper.getNewsImageUrl, center-cropped.
                // DiskCacheStrategy.ALL keeps both the source and the transformed image on disk,
                // and img_default shows until the image arrives.
                com.bumptech.glide.RequestBuilder<Drawable> requestBuilder = com.bumptech.glide.Glide.with(HomeFragment.this.getActivity()).load(AppHelper.getNewsImageUrl(item.getImage()));
                requestBuilder.apply(new com.bumptech.glide.request.RequestOptions().centerCrop().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).placeholder(R.drawable.img_default));
                requestBuilder.into(((ArticleViewHolder) holder).articleImage);
                ((ArticleViewHolder) holder).container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Taps are ignored until setClickListener has been called. position is the
                        // value captured when the holder was bound.
                        if (clickListener == null) return;
                        clickListener.onArticleClick(view, item, position);

                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the card itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_beranda_horizontal_card, parent, false);
            return new ArticleViewHolder(v);
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The session comes first because initViews reads the login state from it.
        session = new SessionPrefs(getActivity());

        // rootView must be set before initViews, which finds every view through it.
        rootView = inflater.inflate(R.layout.fragment_beranda, container, false);
        mainLayout = rootView.findViewById(R.id.lyt_main_beranda);
        progressBar = rootView.findViewById(R.id.progress_bar);
        noConnectionView = rootView.findViewById(R.id.lyt_no_connection);

        // initViews creates refreshLayout, so it must come before setOnRefreshListener below, and
        // loadSliders needs the pager and dotsLayout from it.
        initViews();
        loadSliders();

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Pull-to-refresh reloads both the slider and the sections; loadBeranda's callback
                // clears the spinner.
                noConnectionView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                loadSliders();
                loadBeranda();
            }
        });

        // Hidden at start; tapping it retries both loads behind the shared 1000 ms guard.
        noConnectionView.setVisibility(View.GONE);
        noConnectionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(SystemClock.elapsedRealtime() - lastClickTime < 1000) return;
                lastClickTime = SystemClock.elapsedRealtime();

                progressBar.setVisibility(View.VISIBLE);
                noConnectionView.setVisibility(View.GONE);
                loadSliders();
                loadBeranda();
            }
        });

        ((Button) rootView.findViewById(R.id.btn_more_acticle)) .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(SystemClock.elapsedRealtime() - lastClickTime < 1000) return;
                lastClickTime = SystemClock.elapsedRealtime();

                Intent articleIntent = new Intent(HomeFragment.this.getActivity(), NewsArticleMore.class);
                // The extras name the category: "article" with the label "Artikel" here, and
                // "promotion" and "tips" in the two buttons below, all with the same request code.
                articleIntent.putExtra("kategori", "article");
                articleIntent.putExtra("kategori_name", "Artikel");
                startActivityForResult(articleIntent, 3460);
            }
        });

        ((Button) rootView.findViewById(R.id.btn_more_promo)) .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(SystemClock.elapsedRealtime() - lastClickTime < 1000) return;
                lastClickTime = SystemClock.elapsedRealtime();

                Intent articleIntent = new Intent(HomeFragment.this.getActivity(), NewsArticleMore.class);
                articleIntent.putExtra("kategori", "promotion");
                articleIntent.putExtra("kategori_name", "Promosi");
                startActivityForResult(articleIntent, 3460);
            }
        });

        ((Button) rootView.findViewById(R.id.btn_more_tips)) .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(SystemClock.elapsedRealtime() - lastClickTime < 1000) return;
                lastClickTime = SystemClock.elapsedRealtime();

                Intent articleIntent = new Intent(HomeFragment.this.getActivity(), NewsArticleMore.class);
                articleIntent.putExtra("kategori", "tips");
                articleIntent.putExtra("kategori_name", "Tips");
                startActivityForResult(articleIntent, 3460);
            }
        });

        // Logged-in users open the chat conversation list through Freshchat.showConversations;
        // everyone else goes to the Daftars screen.
        rootView .findViewById(R.id.shortcutChat) .setOnClickListener(new OnClickAction()
        {
            @Override
            public void performClick(View v) {
                if (session .isLoggedIn()) {
                    Freshchat.showConversations(getActivity());
                } else {
                    Intent signupIntent = new Intent(HomeFragment.this.getActivity(), Daftars.class);
                    startActivityForResult(signupIntent, 111);
                }
            }
        });

        // Opens the online consultation screen with no login check, unlike the chat and
        // reservation shortcuts.
        rootView .findViewById(R.id.shortcutKonsultasi) .setOnClickListener(new OnClickAction()
        {
            @Override
            public void performClick(View v) {
                Intent consultationIntent = new Intent(HomeFragment.this.getActivity(), KonsultasiWaOnline.class);
                startActivityForResult(consultationIntent, 1028);
            }
        });

        rootView .findViewById(R.id.shortcutReservasi) .setOnClickListener(new OnClickAction()
        {
            @Override
            public void performClick(View v) {
                if (session .isLoggedIn()) {

                    // A logged-in customer whose ID is not exactly 13 characters gets a warning
                    // dialog instead of the reservation screen. Example: an ID of 8 characters
                    // shows the dialog, while one of 13 opens ReservasiPerawatan.
                    if(session.getCustomerId().length() != 13) {

                        final SweetAlertDialog dialog = new SweetAlertDialog(HomeFragment.this.getActivity(), SweetAlertDialog.WARNING_TYPE);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setTitleText("Informasi");
                        dialog.setContentText("Anda belum verifikasi member gerai belvara, Mohon verifikasi terlebih dahulu untuk melanjutkan atau daftar member secara online");
                        dialog.setConfirmText("Ok");
                        dialog.showCancelButton(true);
                        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog clickedDialog) {
                                // Confirming hides the dialog, calls AppHelper.setReady(true) and
                                // switches the bottom navigation to the account tab, the same
                                // switch the avatar tap makes.
                                dialog.hide();
                                AppHelper.setReady(true);
                                BottomNavigationView navigation = AppHelper.getBottomNavigation();
                                navigation.setSelectedItemId(R.id.navigation_loginakun);
                                navigation.performClick();
                            }
                        });
                        dialog.show();

                    } else {
                        Intent reservationIntent = new Intent(HomeFragment.this.getActivity(), ReservasiPerawatan.class);
                        startActivityForResult(reservationIntent, 2176);
                    }
                } else {
                    Intent signupIntent = new Intent(HomeFragment.this.getActivity(), Daftars.class);
                    startActivityForResult(signupIntent, 111);
                }
            }
        });

        rootView .findViewById(R.id.shortcutScanQr) .setOnClickListener(new OnClickAction()
        {
            @Override
            public void performClick(View v) {

                // Built with getActivity(), so the scan result goes to the host activity's
                // onActivityResult and not to this fragment.
                com.google.zxing.integration.android.IntentIntegrator integrator = new com.google.zxing.integration.android.IntentIntegrator(getActivity());

                // Accepts every barcode type the scanner supports, not only QR codes. The
                // orientation is locked, the beep is off, camera 0 is used and no barcode image is
                // saved.
                integrator.setDesiredBarcodeFormats(com.google.zxing.integration.android.IntentIntegrator.ALL_CODE_TYPES);
                integrator.setOrientationLocked(true);
                integrator.setBeepEnabled(false);
                integrator.setCameraId(0);
                integrator.setPrompt("Scan QRCode");
                integrator.setBarcodeImageEnabled(false);
                integrator.initiateScan();
            }
        });

        // The sections load last, after every view and listener exists, because their callback
        // touches mainLayout, the lists and profileImage.
        loadBeranda();

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // The greeting timer belongs to this view; onCreateView starts a new one.
        timer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        // Removing the same Runnable ends the auto-scroll chain. The null check covers a fragment
        // whose slider fetch never succeeded.
        if(autoScrollTask != null) handler.removeCallbacks(autoScrollTask);
        super.onDestroy();
    }

    public void refreshContent() {
        // session can be null when this is called before onCreateView has run, so it is created
        // here on demand.
        if(session == null) {
            session = new SessionPrefs(getActivity());
        }
        loadSliders();
        loadBeranda();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads the slider and the sections, including returns from the article,
        // reservation and other screens this fragment starts.
        refreshContent();
    }
}
