/*
 * Sends one JSON POST to the API URL from AppHelper with a bearer token, and reports the reply
 * through ResultListener. The constructor stores the body, the token and the optional UI views.
 * submitRequest builds a Volley StringRequest and adds it to a single queue that all instances
 * share. A reply whose parsed status is "2" passes the nested data array, and every other status
 * passes null. A transport error calls the listener with null and "-1" and then resets the views.
 */
package app.larissa.network;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.home.AppHelper;

import androidx.appcompat.app.AlertDialog;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductPostRequest {
    public Context context;
    public ProgressBar progressBar;
    public AlertDialog dialog;
    public View noConnectionView;
    public SwipeRefreshLayout swipeRefresh;
    public String body;
    public String token;
    public static RequestQueue requestQueue;

    /**
     * Any of the four views may be null, because every reset step below checks for null before
     * touching one.
     */
    public ProductPostRequest(Context context, String body, String token, ProgressBar progressBar, AlertDialog dialog, View noConnectionView, SwipeRefreshLayout swipeRefresh) {
        this.context = context;
        this.body = body;
        this.token = token;
        this.progressBar = progressBar;
        this.dialog = dialog;
        this.noConnectionView = noConnectionView;
        this.swipeRefresh = swipeRefresh;
    }

    /**
     * Called both for a server reply and for a transport failure, so implementations must accept a
     * null array. The status is "-1" when the request itself failed.
     */
    public interface ResultListener {
        void onSuccess(JSONArray data, String status);
    }

public void submitRequest(ResultListener resultListener) {
    StringRequest jsonRequest = new StringRequest(Request.Method.POST, AppHelper.getAppApiUrl(), new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                JSONObject root = new JSONObject(response);
                // The "response" value is read as text and parsed again, so it may arrive either
                // as a nested object or as a string holding JSON.
                JSONObject result = new JSONObject(root.getString("response"));

                String status = result.getString("status");
                // Stays null for any status other than "2". For example, status "0" calls the
                // listener with (null, "0").
                JSONArray arrayData = null;

                if (status.equals("2")) {
                    JSONObject dataObj = new JSONObject(result.getString("result"));
                    arrayData = dataObj.getJSONArray("data");
                }

                resultListener.onSuccess(arrayData, status);

            } catch (JSONException e) {
                e.printStackTrace();

                if (dialog != null) {
                    dialog.dismiss();
                }

                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                if (noConnectionView != null) {
                    noConnectionView.setVisibility(View.VISIBLE);
                }

                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        }
    }, new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            // "-1" is set here and not taken from the server, which lets a caller tell a failed
            // request from a reply.
            resultListener.onSuccess(null,"-1");

            if (dialog != null) {
                dialog.dismiss();
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            if (noConnectionView != null) {
                noConnectionView.setVisibility(View.VISIBLE);
            }

            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }

            if (requestQueue != null) {
                requestQueue.cancelAll(this);
            }
        }
    }) {
        @Override
        public String getBodyContentType() {
            return "application/json";
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            try {
                // Sends the UTF-8 bytes of the stored JSON text, and a null body sends no payload.
                return body == null ? null : body.getBytes("utf-8");
            } catch (UnsupportedEncodingException uee) {
                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
                return null;
            }
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // Built on each call from the token stored at construction.
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", "Bearer " + token);
            return headers;
        }
    };

    // With this fixed tag, code holding the queue can cancel these requests by that string.
    jsonRequest.setTag("tag_json_post_req_result");

    // requestQueue is static and made on the first call, so all instances share that one queue.
    if (requestQueue == null) requestQueue = Volley.newRequestQueue(this.context);
    requestQueue.add(jsonRequest);
}
}
