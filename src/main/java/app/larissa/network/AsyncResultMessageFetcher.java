/*
 * Sends a POST with a JSON body and a bearer token to the base API URL and reports the reply's
 * status and message through AsyncMessageCallback. fetchMessageAsync gives the building and
 * queueing of the request to one static single-thread executor. Volley then calls the listeners,
 * which parse the nested reply or, on failure, report nulls and hide the optional dialog and
 * progress bar. Every instance shares the static request queue, which setRequestQueue can replace
 * before a fetch.
 */
package app.larissa.network;

import android.view.View;
import android.widget.ProgressBar;

import app.home.AppHelper;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncResultMessageFetcher {

    /**
     * Stays null until the first fetch runs or setRequestQueue is called.
     */
    public static RequestQueue requestQueue;
    public String body, token;
    public ProgressBar progressBar;
    public androidx.appcompat.app.AlertDialog dialog;
    /**
     * One background thread for all instances runs tasks one at a time in the order they were
     * submitted, so requests reach the queue in the order fetchMessageAsync was called.
     */
    public static ExecutorService executor = Executors.newSingleThreadExecutor();

    public AsyncResultMessageFetcher(String body, String token, ProgressBar progressBar, androidx.appcompat.app.AlertDialog dialog) {
        this.body = body;
        this.token = token;
        this.progressBar = progressBar;
        this.dialog = dialog;
    }

    public interface AsyncMessageCallback {
        /**
         * On success this gets the reply's status and message, and on a network or server error it
         * gets null for both; it is not called when the reply cannot be parsed.
         */
        void onMessage(String status, String message);
    }

    /**
     * Returns at once; the result arrives later through the callback, never as a return value.
     */
    public void fetchMessageAsync(AsyncMessageCallback callback) {
        Runnable task = () -> {
            final Request<String>[] request = new StringRequest[]{null};
            request[0] = new StringRequest(Request.Method.POST, AppHelper.getApiBaseUrl(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // optString yields an empty string when "response" is missing, and parsing
                        // that throws into the catch; a nested object also comes back as its JSON
                        // text, so the field may be an object or an encoded string.
                        JSONObject json_response = new JSONObject(jsonObject.optString("response"));
                        String status = json_response.getString("status");
                        JSONObject result_object = new JSONObject(json_response.optString("result"));
                        String message = result_object.getString("message");

                        // This runs on the queue's delivery thread, not the executor; for a queue
                        // made by Volley.newRequestQueue that is the main thread.
                        callback.onMessage(status, message);
                    } catch (JSONException e) {
                        // On a parse failure the callback is skipped, so hiding the dialog and
                        // progress bar here is the only visible outcome.
                        if (getDialog() != null) {
                            getDialog().dismiss();
                        }
                        if (getProgressBar() != null) {
                            getProgressBar().setVisibility(View.GONE);
                        }

                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The callback runs before the dialog and progress bar are hidden, so it still
                    // sees them showing.
                    callback.onMessage(null, null);
                    if (getDialog() != null) {
                        getDialog().dismiss();
                    }
                    if (getProgressBar() != null) {
                        getProgressBar().setVisibility(View.GONE);
                    }

                    if(getRequestQueue() != null) {
                        getRequestQueue().cancelAll(this);
                    }
                }
            }) {
                @Override
                public byte[] getBody() throws AuthFailureError {
                    try {
                        // A null body sends a POST with no payload; otherwise the string goes out
                        // as UTF-8 bytes, labelled application/json by getBodyContentType.
                        return body == null ? null : body.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
                        return null;
                    }
                }

                @Override
                public String getBodyContentType() {
                    return "application/json";
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    // A null token yields the header value "Bearer null".
                    headers.put("Authorization", "Bearer " + token);
                    return headers;
                }
            };

            request[0].setTag("tag_json_post_no_result_async"); // Assign a tag for the request.
            // The shared static queue is made on the first fetch, or is the one set through
            // setRequestQueue, and every later fetch reuses it.
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(AppHelper.getAppContext());
            // The executor thread only enqueues; Volley does the network call on its own threads.
            requestQueue.add(request[0]);
        };

        executor.execute(task);
    }

    private androidx.appcompat.app.AlertDialog getDialog() {
        return dialog;
    }

    private ProgressBar getProgressBar() {
        return progressBar;
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * A queue set here is used by every later fetch.
     */
    public static void setRequestQueue(RequestQueue requestQueue) {
        // Replaces the queue for every instance, including fetches already submitted to the
        // executor but not yet run.
        AsyncResultMessageFetcher.requestQueue = requestQueue;
    }
}
