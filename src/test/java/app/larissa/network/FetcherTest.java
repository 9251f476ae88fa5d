/*
 * Exercises the network fetchers against the test backend from AppTest. fetchCart builds fresh
 * views and posts a getCart request. The callback stores [results, status] in answer, and each
 * test waits for answer or a view change before asserting. The tests cover a normal reply, a
 * refused connection, the shared request queue, and a reply that has a status but no rows.
 */
package app.larissa.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.RequestQueue;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;

import app.home.AppHelper;
import id.co.obnedor.www.larissaapp.AppTest;

public class FetcherTest extends AppTest {

    public ProgressBar progressBar;
    public TextView emptyView;
    public SwipeRefreshLayout refresh;
    /**
     * Set to null before each request, so that waitFor only returns once this request's callback
     * has run.
     */
    public Object[] answer;

    /** Posts getCart for a uid through ResultArrayFetcher, as SplashScr does. */
    public void fetchCart(String uid) throws Exception {
        AppHelper.setAppContext(context);
        progressBar = new ProgressBar(context);
        emptyView = new TextView(context);
        emptyView.setVisibility(View.GONE);
        refresh = new SwipeRefreshLayout(context);
        refresh.setRefreshing(true);
        HashMap<String, Object> data = new HashMap<>();
        data.put("funcName", "getCart");
        data.put("id_", uid);
        String token = "token-1";
        // The token is registered with the test backend. A token that was never added, like
        // "not-issued" below, is answered with status 112.
        server.tokens.add(token);
        answer = null;
        new ResultArrayFetcher(AppHelper.buildOlshopRequest(data).toString(), token, progressBar, null, emptyView, refresh)
                .fetchResults((JSONArray results, String status) -> answer = new Object[]{results, status});
    }

    @Test
    public void rowsComeOnlyWithStatus2() throws Exception {
        server.table("cart").add(new JSONObject().put("id_", "u1").put("id_barang", "1001").put("qty", 4));
        fetchCart("u1");
        waitFor(() -> answer != null);
        assertEquals("2", answer[1]);
        assertEquals(4, ((JSONArray) answer[0]).getJSONObject(0).getInt("qty"));

        // An unknown uid has no cart rows. The status is then "20" and the results are null.
        fetchCart("nobody");
        waitFor(() -> answer != null);
        assertEquals("20", answer[1]);
        assertNull(answer[0]);
    }

    @Test
    public void failedRequestGivesMinusOneAndResetsViews() throws Exception {
        server.stop();
        // With the backend stopped, the request goes to port 1, where nothing listens. The fetcher
        // reports "-1" and resets the views.
        System.setProperty("larissa.backend", "http://127.0.0.1:1");
        fetchCart("u1");
        waitFor(() -> answer != null);
        assertEquals("-1", answer[1]);
        assertNull(answer[0]);
        assertEquals(View.GONE, progressBar.getVisibility());
        assertEquals(View.VISIBLE, emptyView.getVisibility());
        assertFalse(refresh.isRefreshing());
        // The backend is started again on a free port so later tests still have one.
        server = backend.BackendServer.start(0);
    }

    @Test
    public void asyncMessagesReuseOneRequestQueue() throws Exception {
        AppHelper.setAppContext(context);
        HashMap<String, String> data = new HashMap<>();
        data.put("funcName", "reservasiInsertAsync");
        RequestQueue[] queues = new RequestQueue[2];
        for (int i = 0; i < queues.length; i++) {
            answer = null;
            new AsyncResultMessageFetcher(AppHelper.buildAndroRequest(data).toString(), "not-issued", null, null)
                    .fetchMessageAsync((status, message) -> answer = new Object[]{status, message});
            waitFor(() -> answer != null);
            // Status 112 comes back because the token was never issued.
            assertEquals("112", answer[0]);
            queues[i] = AsyncResultMessageFetcher.getRequestQueue();
        }
        // Both calls return the same queue, so the async fetcher creates it once and reuses it.
        assertSame(queues[0], queues[1]);
    }

    @Test
    public void replyWithoutResponseOnlyResetsViews() throws Exception {
        // A throwaway server answers every request with status "2" and no row array.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            byte[] out = "{\"status\":\"2\"}".getBytes();
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        other.start();
        try {
            System.setProperty("larissa.backend", "http://127.0.0.1:" + other.getAddress().getPort());
            fetchCart("u1");
            // The callback is never called here, so the test waits for the empty view instead.
            waitFor(() -> emptyView.getVisibility() == View.VISIBLE);
            assertNull(answer);
            assertEquals(View.GONE, progressBar.getVisibility());
            assertFalse(refresh.isRefreshing());
        } finally {
            other.stop(0);
        }
    }
}
