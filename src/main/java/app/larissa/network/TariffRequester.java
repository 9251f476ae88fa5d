/*
 * Sends the caller's JSON text to AppHelper.getAppApiUrl() as a Volley POST with no extra headers,
 * queued on this class's own shared queue, and unwraps the reply to its "data" array. Both
 * listeners hide the progress bar before calling back, and the result is either the array or null,
 * so callers need one null check.
 */
package app.larissa.network;

import android.view.View;
import android.widget.ProgressBar;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the primary URL for the courier's shipping tariff. The body is the caller's plain tariff
 * query (kota, area, weight in kg, productType), without the class/name envelope. The "data" rows
 * of the reply (each with a "cost") go to the callback; anything else, including a failed request
 * or an unreadable reply, hands over null.
 */
public class TariffRequester {

    /**
     * Separate from the queues of the other request classes; built on first use from the
     * application context.
     */
    public static RequestQueue requestQueue;
    public String body;
    public ProgressBar progressBar;

    public TariffRequester(String body, ProgressBar progressBar) {
        this.body = body;
        this.progressBar = progressBar;
    }

    public interface TariffCallback {
        void onTariffsReceived(JSONArray array);
    }

    public void fetchTariffs(TariffCallback callback) {
        Request<String> request = new StringRequest(Request.Method.POST, AppHelper.getAppApiUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONArray jsonDatas = null;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getString throws when "response" is missing, which lands in the catch and so
                    // also yields null.
                    JSONObject json_response = new JSONObject(jsonObject.getString("response"));
                    String status = json_response.getString("status");
                    // Only status "2" yields rows; any other status leaves jsonDatas null without
                    // an exception.
                    if (status.equals("2")) {
                        JSONObject outer_result = new JSONObject(json_response.getString("result"));
                        // Example: {"response":{"status":"2","result":{"data":[{"cost":...}]}}}
                        // hands over that one-row array; a result without "data" throws and gives
                        // null.
                        jsonDatas = outer_result.getJSONArray("data");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after the try, so the bar is hidden on every reply path, a parse failure
                // included, before the callback acts on the result.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                callback.onTariffsReceived(jsonDatas);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                callback.onTariffsReceived(null);

                if (requestQueue != null) {
                    requestQueue.cancelAll(this);
                }
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // A null body posts no body.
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
        };

        request.setTag("tag_json_post_tariff");

        // Without an application context nothing is queued.
        if (AppHelper.getAppContext() != null) {
            // When nothing is queued the callback is never called, so the progress bar stays as it
            // is.
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(AppHelper.getAppContext());
            requestQueue.add(request);
        }
    }
}
