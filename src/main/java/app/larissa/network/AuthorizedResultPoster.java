/*
 * Builds a Volley POST whose JSON text body goes to AppHelper.getAppApiUrl(), queues it on one
 * queue shared by every instance and subclass, and turns the nested reply into a status and
 * message for ResultCallback. Subclasses change only two hooks: headers() for what is sent and
 * queueContext() for where it is queued, which is how ResultPoster drops the token and uses its
 * own context. On success the views are left to the callback; on failure they are reset here.
 */
package app.larissa.network;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import app.home.AppHelper;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a write request with a bearer token to the primary URL and reports the reply's status and
 * message ("9" = done, "112" = token rejected). The message also carries what a write hands back,
 * such as an order id or a file URL.
 */
public class AuthorizedResultPoster {

    /**
     * Static and created lazily: the first call that has a context builds the queue from that
     * context, and every later request of this class or its subclasses reuses it.
     */
    public static RequestQueue requestQueue;
    public String body, token;
    public ProgressBar progressBar;
    public AlertDialog dialog;

    public AuthorizedResultPoster(String body, String token, ProgressBar progressBar, AlertDialog dialog) {
        this.body = body;
        this.token = token;
        this.progressBar = progressBar;
        this.dialog = dialog;
    }

    public interface ResultCallback {
        void onResult(String status, String message);
    }

    public void postWithToken(ResultCallback callback) {
        Request<String> request = new StringRequest(Request.Method.POST, AppHelper.getAppApiUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // optString gives the nested value's text whether "response" is an object or a
                    // JSON-encoded string, and parsing it again yields the same object either way;
                    // a missing key gives empty text, whose parse throws into the catch below.
                    JSONObject json_response = new JSONObject(jsonObject.optString("response"));
                    // Example: {"response":{"status":"9","result":{"message":"42"}}} gives status
                    // "9" and message "42"; a missing status or message key also ends in the
                    // catch.
                    String status = json_response.getString("status");
                    JSONObject result_object = new JSONObject(json_response.optString("result"));
                    String message = result_object.getString("message");

                    // The dialog and progress bar are left as they are here, so the callback
                    // decides whether to keep showing them.
                    callback.onResult(status, message);
                } catch (JSONException e) {
                    // On a parse failure the callback is not called. Only the dialog and progress
                    // bar are reset.
                    resetViews();

                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request reports null for both status and message.
                callback.onResult(null, null);
                // The callback runs first, while the dialog is still showing, and the views are
                // reset after it returns.
                resetViews();

                if (getRequestQueue() != null) {
                    getRequestQueue().cancelAll(this);
                }
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // A null body sends the request with no body at all.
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
                // Goes through the overridable headers(), so a subclass replaces the whole header
                // map rather than adding to it.
                return headers();
            }
        };

        request.setTag("tag_json_post_result_token");

        // Without a context nothing is queued.
        if (queueContext() != null) {
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(queueContext());
            requestQueue.add(request);
        }
    }

    /** The request's headers: the bearer token. */
    protected Map<String, String> headers() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + token);
        return headers;
    }

    /** The context the request is queued on: the application context. */
    protected Context queueContext() {
        return AppHelper.getAppContext();
    }

    private void resetViews() {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
