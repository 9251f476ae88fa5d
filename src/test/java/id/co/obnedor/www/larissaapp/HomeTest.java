/*
 * Checks the home tab of MainActivity and the news screens against the BackendServer: the greeting
 * and slider, the article, promo and tips lists and their refresh, the shortcuts when signed out
 * and signed in, the greeting's hour ranges, the lifetime of the greeting timer, and the paged
 * list of more articles. Tests edit server tables or wrap server functions before launching, then
 * read views through home() and texts(). Screens that the app starts are built from the recorded
 * intents, because Robolectric only records them. A @Before clears static caches that would
 * otherwise carry slider images or the chat instance over from an earlier test.
 */
package id.co.obnedor.www.larissaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.freshchat.consumer.sdk.Freshchat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import app.home.AppHelper;
import backend.BackendServer;
import cn.pedant.SweetAlert.SweetAlertDialog;
import id.co.obnedor.www.larissaapp._beranda.NewsArticle;
import id.co.obnedor.www.larissaapp._beranda.NewsArticleMore;
import id.co.obnedor.www.larissaapp._login.Daftars;
import id.co.obnedor.www.larissaapp._reservasi.KonsultasiWaOnline;
import id.co.obnedor.www.larissaapp._reservasi.ReservasiPerawatan;

/** The home tab, its shortcuts and the news screens. */
public class HomeTest extends AppTest {

    @Before
    public void clearSliderCache() {
        // Both are static, so without this they would keep the previous test's slider images and
        // chat instance.
        AppHelper.cachedSliderImages = null;
        Freshchat.instance = null;
    }

    View home(MainActivity main) {
        return main.homeFragment.getView();
    }

    RecyclerView list(MainActivity main, int id) throws Exception {
        RecyclerView list = home(main).findViewById(id);
        // Returns once the first items are in, so callers can read counts without waiting on their
        // own.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }

    @Test
    public void homeTabShowsGreetingSliderAndNewsAndRefreshes() throws Exception {
        signIn("Dewi");
        MainActivity main = launch(new Intent());
        String greeting = ((TextView) home(main).findViewById(R.id.txtGroming1)).getText().toString();
        // The greeting word depends on the clock, so any of the four words is accepted; the name
        // comes from the signed-in member.
        assertTrue(greeting, greeting.matches("Selamat (pagi|siang|sore|malam), Dewi"));
        ViewPager pager = home(main).findViewById(R.id.pager);
        // The two slides are the seeded slider rows; with no rows the pager keeps its four
        // built-in slides.
        waitFor(() -> pager.getAdapter().getCount() == 2);
        assertEquals("Acne Peeling", ((TextView) home(main).findViewById(R.id.title)).getText().toString());
        assertEquals(4, list(main, R.id.recyclerViewArticle).getAdapter().getItemCount());
        assertEquals(1, list(main, R.id.recyclerViewPromo).getAdapter().getItemCount());
        assertEquals(1, list(main, R.id.recyclerViewTips).getAdapter().getItemCount());
        assertTrue(texts(main).contains("Mitos Jerawat"));

        // A new tips item is added on the server, and the pull must reload the lists, taking tips
        // from 1 item to 2.
        server.table("news").add(new JSONObject().put("id_news", "8").put("kategori", "tips").put("title", "Cuci Muka Sebelum Tidur")
                .put("published", "2024-05-20 08:00:00").put("tagline", "Rutin").put("content", "<p>Bersihkan riasan.</p>").put("featured", "n8.jpg"));
        pull(home(main).findViewById(R.id.swipeRefreshLayout));
        RecyclerView tips = home(main).findViewById(R.id.recyclerViewTips);
        waitFor(() -> tips.getAdapter().getItemCount() == 2);
        assertTrue(texts(main).contains("Cuci Muka Sebelum Tidur"));
    }

    /** The end of a pull calls the refresh listener from an animation, which never runs without drawing: called here. */
    void pull(SwipeRefreshLayout refresh) throws Exception {
        // Only the listener is called; the spinner is not set refreshing first.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    @Test
    public void builtInSlidesWhileNothingIsLoadedAndNoNameLine() throws Exception {
        // With no slider rows the four built-in slides stay, and an empty name leaves the greeting
        // line empty.
        server.table("slider").clear();
        signIn("");
        MainActivity main = launch(new Intent());
        ViewPager pager = home(main).findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(texts(home(main)).contains("Combination Treatment"));
        assertEquals("", ((TextView) home(main).findViewById(R.id.txtGroming1)).getText().toString());
    }

    @Test
    public void greetingFollowsTheTimeOfDay() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            // The bounds themselves belong to their range.
            String[][] cases = {{"00:01", "Selamat pagi, Ani"}, {"09:58", "Selamat pagi, Ani"}, {"09:59", "Selamat pagi, Ani"},
                    {"10:00", "Selamat siang, Ani"}, {"10:01", "Selamat siang, Ani"}, {"14:58", "Selamat siang, Ani"},
                    {"15:01", "Selamat sore, Ani"}, {"18:58", "Selamat sore, Ani"}, {"19:01", "Selamat malam, Ani"},
                    {"23:58", "Selamat malam, Ani"}, {"00:00", "Selamat pagi, Ani"}};
            // The cases test the minutes on each side of the bounds: 09:59 is still pagi and 10:00
            // is siang, and both 00:00 and 00:01 are pagi.
            for (String[] c : cases) {
                // at() holds only for the current minute, so buildGreeting is called right after
                // it; element 1 is fixed text whatever the hour.
                at(c[0]);
                assertEquals(c[0], c[1], AppHelper.buildGreeting("Ani")[0]);
                assertEquals("Salam kulit sehat Skinova", AppHelper.buildGreeting("Ani")[1]);
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Sets the default time zone so that the local clock reads hh:mm now. */
    void at(String hhmm) throws InterruptedException {
        // Waits out the last five seconds of a minute, so the minute cannot roll over between
        // setting the zone and reading the greeting.
        while (System.currentTimeMillis() / 1000 % 60 > 55) {
            Thread.sleep(200);
        }
        // utcMinutes counts minutes since midnight UTC, and wanted is hh × 60 + mm.
        long utcMinutes = System.currentTimeMillis() / 60000 % (24 * 60);
        long wanted = Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
        // The difference is folded into −720 to 719 so that it forms a valid GMT offset. For
        // example, wanted 09:58 (598) at 23:30 UTC (1410) gives floorMod(598 − 1410 + 720, 1440) −
        // 720 = 1348 − 720 = 628, so the zone is GMT+10:28.
        long offset = Math.floorMod(wanted - utcMinutes + 12 * 60, 24 * 60) - 12 * 60;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    @Test
    public void shortcutsOpenChatConsultationReservationAndScanner() throws Exception {
        MainActivity main = launch(new Intent());
        // Signed out, chat and reservation both lead to Daftars, while consultation and the
        // scanner open without signing in; the scanner is matched by its intent action.
        home(main).findViewById(R.id.shortcutChat).performClick();
        assertEquals(Daftars.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        home(main).findViewById(R.id.shortcutReservasi).performClick();
        assertEquals(Daftars.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        home(main).findViewById(R.id.shortcutKonsultasi).performClick();
        assertEquals(KonsultasiWaOnline.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        home(main).findViewById(R.id.shortcutScanQr).performClick();
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(main).getNextStartedActivity().getAction());

        // After signIn a new MainActivity is launched; chat now opens the Freshchat Conversations
        // screen instead of starting an activity.
        signIn("Dewi");
        main = launch(new Intent());
        home(main).findViewById(R.id.shortcutChat).performClick();
        assertTrue(Freshchat.getInstance(context).screensShown.contains("Conversations"));
        home(main).findViewById(R.id.shortcutReservasi).performClick();
        assertEquals(ReservasiPerawatan.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // An empty ID_CUST_VALUE makes reservation show the unverified-member warning, and
        // confirming it switches main to the account fragment.
        session.putString("ID_CUST_VALUE", "");
        advance(1500);
        home(main).findViewById(R.id.shortcutReservasi).performClick();
        SweetAlertDialog warning = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(warning.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("Anda belum verifikasi member")));
        warning.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertSame(main.accountFragment, main.currentFragment);
    }

    @Test
    public void articleCardOpensTheArticle() throws Exception {
        signIn("Dewi");
        MainActivity main = launch(new Intent());
        RecyclerView articles = list(main, R.id.recyclerViewArticle);
        advance(1500);
        // The card starts NewsArticle directly, with the image name as an extra.
        articles.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lyt_parent).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsArticle.class.getName(), intent.getComponent().getClassName());
        assertEquals("news_4.jpg", intent.getStringExtra("image"));

        NewsArticle article = Robolectric.buildActivity(NewsArticle.class, intent).setup().get();
        assertEquals("Mitos Jerawat", ((TextView) article.findViewById(R.id.article_title_detail)).getText().toString());
        // The published time is shown day first, as dd-MM-yyyy HH:mm:ss.
        assertEquals("23-04-2024 08:00:00", ((TextView) article.findViewById(R.id.article_waktu_detail)).getText().toString());
        assertEquals("Fakta di balik mitos", ((TextView) article.findViewById(R.id.article_tagline_detail)).getText().toString());
        assertEquals("<p>Cokelat bukan penyebab utama jerawat.</p>", shadowOf(article.webView).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void articleLinkThatNoAppOpensLeavesTheArticleOpen() throws Exception {
        Intent intent = new Intent(context, NewsArticle.class).putExtra("title", "Promo").putExtra("waktu", "2024-04-23 08:00:00")
                .putExtra("content", "<a href=\"whatsapp://send?phone=6281234567899\">Tanya admin</a>");
        NewsArticle article = Robolectric.buildActivity(NewsArticle.class, intent).setup().get();
        // checkActivities(true) makes Robolectric throw for intents that no activity resolves, so
        // the link cannot be opened. shouldOverrideUrlLoading must still return true, and the
        // article must stay open.
        shadowOf(article.getApplication()).checkActivities(true);
        assertTrue(shadowOf(article.webView).getWebViewClient()
                .shouldOverrideUrlLoading(article.webView, "whatsapp://send?phone=6281234567899"));
        assertFalse(article.isFinishing());
    }

    @Test
    public void fifthSlideFromTheServerIsShown() throws Exception {
        // Three rows are added to the two seeded slides, making five, and the fifth of them is
        // Microdermabrasion.
        for (String title : new String[]{"Chemical Peeling", "Laser Rejuvenation", "Microdermabrasion"}) {
            server.table("slider").add(new JSONObject().put("miniimage", "slide.jpg").put("title", title)
                    .put("minititle", "Baru").put("content", "<p>Baru.</p>"));
        }
        signIn("Dewi");
        MainActivity main = launch(new Intent());
        ViewPager pager = home(main).findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter().getCount() == 5);
        // onCreateView and onResume each load the slides: both replies are in once none comes for 0.5 s
        waitQuiet(500);
        // The page change is applied only after both replies are in, so a late reply cannot reset
        // the pager.
        pager.setCurrentItem(4);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Microdermabrasion", ((TextView) home(main).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void closedMainScreenStopsTheGreetingTimer() throws Exception {
        // Threads that existed before the launch are excluded, so only the timer that this
        // MainActivity starts is counted. The splash is skipped by handing result 117 back
        // directly.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent splash = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        shadowOf(main.get()).receiveResult(splash, 117, new Intent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<Thread> timers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads Timer- followed by a number.
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        assertEquals(1, timers.size());
        main.pause().stop().destroy();
        // Destroying the activity must end the timer thread within 2 s.
        timers.get(0).join(2000);
        assertFalse(timers.get(0).isAlive());
    }

    @Test
    public void moreArticlesPagesByThreeAndOpensTheArticle() throws Exception {
        signIn("Dewi");
        MainActivity main = launch(new Intent());
        advance(1500);
        // The more button starts NewsArticleMore with the kategori article, and the screen's title
        // is Artikel.
        home(main).findViewById(R.id.btn_more_acticle).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("article", intent.getStringExtra("kategori"));
        NewsArticleMore more = Robolectric.buildActivity(NewsArticleMore.class, intent).setup().get();
        assertEquals("Artikel", more.getSupportActionBar().getTitle());
        more.recyclerView.scrollToPosition(2);
        waitFor(() -> more.adapter != null && more.adapter.getItemCount() == 4);
        // Item 3 reports view type 0 at first and type 1 after 2 s of looper time.
        assertEquals(0, more.adapter.getItemViewType(3));
        advance(2000);
        assertEquals(1, more.adapter.getItemViewType(3));
        more.recyclerView.scrollToPosition(3);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(4, more.adapter.getItemCount());
        advance(1500);
        more.recyclerView.findViewHolderForAdapterPosition(3).itemView.performClick();
        ShadowActivity.IntentForResult article = shadowOf(more).getNextStartedActivityForResult();
        // The article is opened for a result, with a request code compared as a plain number.
        assertEquals(4570, article.requestCode);
        assertEquals("Merawat Kulit Berminyak", article.intent.getStringExtra("title"));
    }

    @Test
    public void newsPagesAdvanceByThreeAndStopPastTheEnd() throws Exception {
        List<String> windows = new ArrayList<>();
        // The wrapper records each start+end window the app asks for and then calls the original
        // function, so the replies are unchanged.
        BackendServer.Function select = server.functions.get("selectBerandaMores");
        server.functions.put("selectBerandaMores", (param, s) -> {
            windows.add(param.getString("start") + "+" + param.getString("end"));
            return select.call(param, s);
        });
        signIn("Dewi");
        launch(new Intent());
        NewsArticleMore more = Robolectric.buildActivity(NewsArticleMore.class,
                new Intent().putExtra("kategori", "article").putExtra("kategori_name", "Artikel")).setup().get();
        waitFor(() -> more.adapter != null);
        more.recyclerView.scrollToPosition(2);
        // The first scroll brings the second window, 3+3; with four seeded articles, 0+3 gives 3
        // items and 3+3 gives 1, so there are 4 in all.
        waitFor(() -> windows.size() == 2 && more.adapter.getItemCount() == 4);
        advance(2000);
        more.recyclerView.scrollToPosition(3);
        waitFor(() -> windows.size() == 3);
        advance(2000);
        more.recyclerView.scrollToPosition(3);
        advance(2000);
        // A third window, 6+3, returns nothing, and the scroll after it sends no further request,
        // so the list stays at 4 items.
        assertEquals(List.of("0+3", "3+3", "6+3"), windows);
        assertEquals(4, more.adapter.getItemCount());
        assertEquals(1, more.adapter.getItemViewType(3));
    }
}
