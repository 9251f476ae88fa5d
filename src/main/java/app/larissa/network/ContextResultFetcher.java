/*
 * Posts the caller's token as the raw JSON body to the app API URL and hands back the "data" array
 * of the reply, with the reply's status, through ArrayCallback. No Authorization header is sent.
 * The static request queue is built from the Context given to whichever instance fetches first.
 * The listeners parse the nested reply. On a parse error or a network error they hide the optional
 * dialog and progress bar, show the empty view and stop the refresh spinner.
 */
package app.larissa.network;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContextResultFetcher {

    /**
     * Static and made on the first fetch, so it is shared by all instances.
     */
    public static RequestQueue requestQueue;
    public String token;
    /**
     * Serves only to create the queue and to gate sending; when it is null, fetchResults builds
     * the request but never queues it, so no callback fires.
     */
    public Context context;
    public ProgressBar progressBar;
    public androidx.appcompat.app.AlertDialog dialog;
    public View emptyView;
    public SwipeRefreshLayout refreshLayout;

    public ContextResultFetcher(Context context, String token, ProgressBar progressBar, androidx.appcompat.app.AlertDialog dialog, View emptyView, SwipeRefreshLayout refreshLayout) {
        this.context = context;
        this.token = token;
        this.progressBar = progressBar;
        this.dialog = dialog;
        this.emptyView = emptyView;
        this.refreshLayout = refreshLayout;
    }

    public interface ArrayCallback {
        /**
         * array is non-null only when status is "2"; a network failure gives null with "-1", and
         * an unparseable reply calls nothing.
         */
        void onSuccess(JSONArray array, String status);
    }

    public void fetchResults(ArrayCallback callback) {
        Request<String> request = new StringRequest(Request.Method.POST, AppHelper.getAppApiUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray jsonDatas = null;

                    JSONObject jsonObject = new JSONObject(response);
                    // getString throws when "response" is missing, which ends in the catch; a
                    // nested object also comes back as JSON text, so either form parses.
                    JSONObject json_response = new JSONObject(jsonObject.getString("response"));
                    String status = json_response.getString("status");

                    // Example: {"response":{"status":"2","result":{"data":[{"a":1}]}}} gives the
                    // one-element array and "2", while a status of "0" gives null and "0" without
                    // reading "result".
                    if (status.equals("2")) {
                        JSONObject outer_result = new JSONObject(json_response.getString("result"));
                        // A missing or non-array "data" throws here, so a status of "2" with no
                        // array reaches the catch and no callback.
                        jsonDatas = outer_result.getJSONArray("data");
                    }

                    callback.onSuccess(jsonDatas, status);

                } catch (JSONException e) {
                    // A parse failure resets the UI the same way as a network error, but the
                    // callback is not called.
                    if (getDialog() != null) {
                        getDialog().dismiss();
                    }
                    if (getProgressBar() != null) {
                        getProgressBar().setVisibility(View.GONE);
                    }
                    if (getEmptyView() != null) {
                        getEmptyView().setVisibility(View.VISIBLE);
                    }
                    if (getRefreshLayout() != null) {
                        getRefreshLayout().setRefreshing(false);
                    }

                    e.printStackTrace();

                    Log.d("hasilll 222 ", e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("hasilll 11", String.valueOf(error.getMessage()));
                // status "-1" signals a failed request
                callback.onSuccess(null, "-1");
                // The callback runs first, so it sees the dialog, progress bar and spinner still
                // showing.
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
                if (getProgressBar() != null) {
                    getProgressBar().setVisibility(View.GONE);
                }
                if (getEmptyView() != null) {
                    getEmptyView().setVisibility(View.VISIBLE);
                }
                if (getRefreshLayout() != null) {
                    getRefreshLayout().setRefreshing(false);
                }

                if(getRequestQueue() != null) {
                    getRequestQueue().cancelAll(this);
                }
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // The token itself is the payload, sent as UTF-8; a null token sends a POST
                    // with no body.
                    return token == null ? null : token.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", token, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };

        request.setTag("tag_json_post_req_result_co_id");

        if (context != null) {
            // Once made, the queue keeps the first Context passed to it; later instances' contexts
            // only decide whether the request is added.
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
            requestQueue.add(request);
        }
    }

    private androidx.appcompat.app.AlertDialog getDialog() {
        return dialog;
    }

    private ProgressBar getProgressBar() {
        return progressBar;
    }

    private View getEmptyView() {
        return emptyView;
    }

    private SwipeRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
