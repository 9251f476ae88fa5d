package app.larissa.network;

import android.view.View;
import android.widget.ProgressBar;

import app.home.AppHelper;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import f.b.a.i_2;
import f.b.a.j_2;
import f.b.a.m_2;
import f.b.a.o.o_2;
import f.b.a.o.r_2;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the request and reply like the synchronous message fetcher, but the request is built and
 * queued from a background executor.
 */
public class AsyncResultMessageFetcher {

    public static i_2 requestQueue;
    public String body, token;
    public ProgressBar progressBar;
    public c.b.k.b_2 dialog;
    /**
     * One static single-thread executor serves every instance, so queued fetches start one after
     * another in submission order.
     */
    public static ExecutorService executor = Executors.newSingleThreadExecutor();

    public AsyncResultMessageFetcher(String body, String token, ProgressBar progressBar, c.b.k.b_2 dialog) {
        this.body = body;
        this.token = token;
        this.progressBar = progressBar;
        this.dialog = dialog;
    }

    public interface AsyncMessageCallback {
        void onMessage(String status, String message);
    }

    public void fetchMessageAsync(AsyncMessageCallback callback) {
        Runnable task = () -> {
            final Request<String>[] request = new o_2[]{null};
            request[0] = new o_2(Request.Method.POST, AppHelper.getSecondaryUrl(), new j_2.b_2<String>() {
                @Override
                public void a(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A missing "response" or "result" gives a value the JSONObject
                        // constructor rejects. It lands in the catch just like malformed JSON.
                        JSONObject json_response = new JSONObject(jsonObject.optString("response"));
                        String status = json_response.getString("status");
                        JSONObject result_object = new JSONObject(json_response.optString("result"));
                        String message = result_object.getString("message");

                        callback.onMessage(status, message);
                    } catch (JSONException e) {
                        // The callback is skipped on parse failure. Only the dialog and progress
                        // bar are reset.
                        if (getDialog() != null) {
                            getDialog().dismiss();
                        }
                        if (getProgressBar() != null) {
                            getProgressBar().setVisibility(View.GONE);
                        }

                        e.printStackTrace();
                    }
                }
            }, new j_2.a() {
                @Override
                public void a(VolleyError error) {
                    // A failed request reports a null status and a null message.
                    callback.onMessage(null, null);
                    if (getDialog() != null) {
                        getDialog().dismiss();
                    }
                    if (getProgressBar() != null) {
                        getProgressBar().setVisibility(View.GONE);
                    }

                    if(getRequestQueue() != null) {
                        getRequestQueue().d(this);
                    }
                }
            }) {
                @Override
                public byte[] q() throws AuthFailureError {
                    try {
                        return body == null ? null : body.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        m_2.f("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
                        return null;
                    }
                }

                @Override
                public String r() {
                    return "application/json";
                }

                @Override
                public Map<String, String> v() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer " + token);
                    return headers;
                }
            };

            request[0].a0("tag_json_post_no_result_async"); // Assign a tag for the request.
            // Reassigns the shared static queue on every fetch, replacing anything set through
            // setRequestQueue.
            requestQueue = r_2.a(AppHelper.getAppContext());
            requestQueue.a(request[0]);
        };

        // Returns as soon as the task is submitted. The callback fires later.
        executor.execute(task);
    }

    private c.b.k.b_2 getDialog() {
        return dialog;
    }

    private ProgressBar getProgressBar() {
        return progressBar;
    }

    public static i_2 getRequestQueue() {
        return requestQueue;
    }

    /**
     * A queue set here lasts only until the next fetch, which overwrites it.
     */
    public static void setRequestQueue(i_2 requestQueue) {
        AsyncResultMessageFetcher.requestQueue = requestQueue;
    }
}
