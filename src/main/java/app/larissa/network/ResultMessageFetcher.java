/*
 * Posts a JSON body with a bearer token to the base API URL and reports the reply's status and
 * message through MessageCallback. fetchMessage builds the request on the calling thread and adds
 * it to a static queue shared by every instance, made from the app context on the first call. The
 * listeners parse the nested reply. Parse errors and network errors both hide the optional dialog
 * and progress bar, and only network errors reach the callback, with nulls.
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

import org.json.JSONException;
import org.json.JSONObject;

public class ResultMessageFetcher {

    /**
     * Null until the first fetch with an app context; every instance then reuses that queue.
     */
    public static RequestQueue requestQueue;
    public String body, token;
    public ProgressBar progressBar;
    public androidx.appcompat.app.AlertDialog dialog;

    public ResultMessageFetcher(String body, String token, ProgressBar progressBar, androidx.appcompat.app.AlertDialog dialog) {
        this.body = body;
        this.token = token;
        this.progressBar = progressBar;
        this.dialog = dialog;
    }

    public interface MessageCallback {
        /**
         * Both arguments are null after a network or server error; an unparseable reply never
         * reaches this method.
         */
        void onMessage(String status, String message);
    }

    public void fetchMessage(MessageCallback callback) {
        Request<String> request = new StringRequest(Request.Method.POST, AppHelper.getApiBaseUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // optString returns an empty string for a missing key, and parsing that throws
                    // into the catch; a nested object comes back as JSON text, so both forms
                    // parse.
                    JSONObject json_response = new JSONObject(jsonObject.optString("response"));
                    String status = json_response.getString("status");
                    // "result" must hold an object with a string-convertible "message", or
                    // getString throws and no callback follows.
                    JSONObject result_object = new JSONObject(json_response.optString("result"));
                    String message = result_object.getString("message");

                    // Runs on the queue's delivery thread, the main thread for a queue made by
                    // Volley.newRequestQueue.
                    callback.onMessage(status, message);
                } catch (JSONException e) {
                    // On a parse failure only the dialog and progress bar change; the callback is
                    // skipped.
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
                // Called before the dialog and progress bar are hidden.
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
                    // A null body posts nothing; otherwise the UTF-8 bytes of the string are sent.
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
                // A null token becomes "Bearer null" through concatenation.
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };

        request.setTag("tag_json_post_no_result");

        // Without an app context the request is built but never sent, so the callback never runs.
        if (AppHelper.getAppContext() != null) {
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(AppHelper.getAppContext());
            requestQueue.add(request);
        }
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
}
