/*
 * Builds the token request body once from AppHelper.buildTokenRequest(), posts it to
 * AppHelper.getApiBaseUrl() on a queue shared with ContextTokenRequester, and unwraps the nested
 * reply to its token. queueContext() is the one hook a subclass changes; because the queue is
 * static, only the context of the first queued request is used to build it.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the secondary URL for a new API token (generateTokenAndro, body from
 * AppHelper.buildTokenRequest) and hands the JWT to the callback. Any failure hands over an empty
 * string and resets the views; on success the views are left to the caller, which usually goes on
 * with the same dialog.
 */
public class TokenRequester {

    public static RequestQueue requestQueue;
    public ProgressBar progressBar;
    public AlertDialog dialog;

    public TokenRequester(ProgressBar progressBar, AlertDialog dialog) {
        this.progressBar = progressBar;
        this.dialog = dialog;
    }

    public interface TokenCallback {
        void onTokenReceived(String token);
    }

    public void fetchToken(TokenCallback callback) {
        // Built once per fetchToken call and captured by getBody, so Volley's retries resend the
        // same text.
        final String body = AppHelper.buildTokenRequest().toString();
        Request<String> request = new StringRequest(Request.Method.POST, AppHelper.getApiBaseUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Example reply: {"response":{"status":"2","result":{"token":"<jwt>"}}}.
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject json_response = new JSONObject(jsonObject.getString("response"));
                    String status = json_response.getString("status");
                    // Only status "2" counts as success; any other status falls through to the
                    // empty-string path below.
                    if (status.equals("2")) {
                        JSONObject result_object = new JSONObject(json_response.getString("result"));
                        callback.onTokenReceived(result_object.getString("token"));
                        // The return keeps the failure path below from also running after a token
                        // has been handed over.
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached on a non-"2" status and on a parse failure alike; the callback runs
                // before the views are reset.
                callback.onTokenReceived("");
                resetViews();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onTokenReceived("");
                resetViews();

                if (requestQueue != null) {
                    requestQueue.cancelAll(this);
                }
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return body.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };

        request.setTag("tag_json_post_token");

        // Without a context nothing is queued.
        if (queueContext() != null) {
            // When nothing is queued the callback is never called, so a waiting dialog stays open.
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(queueContext());
            requestQueue.add(request);
        }
    }

    /** The context the request is queued on: the application context. */
    protected Context queueContext() {
        return AppHelper.getAppContext();
    }

    /**
     * Each view is optional; a null dialog or bar is skipped.
     */
    private void resetViews() {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
