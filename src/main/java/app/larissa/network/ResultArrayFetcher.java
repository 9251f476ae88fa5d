/*
 * Posts a JSON body with a bearer token to the app API URL and returns the reply's "data" array
 * with its status through ArrayCallback. fetchResults builds one StringRequest whose listeners
 * parse the nested reply. The array is read only for status "2"; other statuses pass null. Parse
 * and network failures both hide the optional dialog and progress bar, show the empty view and
 * stop the refresh spinner. Only a network failure reaches the callback. All instances share the
 * static queue, made from the app context on the first fetch.
 */
package app.larissa.network;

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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultArrayFetcher {

    /**
     * Static and made on the first fetch, so all instances share that one queue.
     */
    public static RequestQueue requestQueue;
    /**
     * body is sent as given as the JSON payload, and token goes only into the Authorization
     * header.
     */
    public String body, token;
    public ProgressBar progressBar;
    public androidx.appcompat.app.AlertDialog dialog;
    public View emptyView;
    public SwipeRefreshLayout refreshLayout;

    public ResultArrayFetcher(String body, String token, ProgressBar progressBar, androidx.appcompat.app.AlertDialog dialog, View emptyView, SwipeRefreshLayout refreshLayout) {
        this.body = body;
        this.token = token;
        this.progressBar = progressBar;
        this.dialog = dialog;
        this.emptyView = emptyView;
        this.refreshLayout = refreshLayout;
    }

    public interface ArrayCallback {
        /**
         * array is set only for status "2"; a network error gives null and "-1", and a reply that
         * fails to parse calls nothing.
         */
        void onSuccess(JSONArray array, String status);
    }

    public void fetchResults(ArrayCallback callback) {
        // The URL is read each time fetchResults runs, so every call uses AppHelper's value at
        // that moment.
        Request<String> request = new StringRequest(Request.Method.POST, AppHelper.getAppApiUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray jsonDatas = null;

                    JSONObject jsonObject = new JSONObject(response);
                    // A missing "response" throws into the catch; a nested object is returned as
                    // JSON text, so an object or an encoded string both parse.
                    JSONObject json_response = new JSONObject(jsonObject.getString("response"));
                    String status = json_response.getString("status");

                    // Example: {"response":{"status":"2","result":{"data":[1,2]}}} gives [1,2] and
                    // "2"; any other status, such as "0", passes null and "0" and skips "result".
                    if (status.equals("2")) {
                        JSONObject outer_result = new JSONObject(json_response.getString("result"));
                        // A missing "result" or a "data" that is not an array throws here, ending
                        // in the catch with no callback.
                        jsonDatas = outer_result.getJSONArray("data");
                    }

                    // This is called on the queue's delivery thread, the main thread for a queue
                    // made by Volley.newRequestQueue.
                    callback.onSuccess(jsonDatas, status);

                } catch (JSONException e) {
                    // A parse failure hides and resets the UI as an error does, but the caller is
                    // never told.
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
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // status "-1" signals a failed request
                callback.onSuccess(null, "-1");
                // The callback has already run here, so UI it changed may then be hidden or reset
                // by these steps.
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
                    // A null body sends a POST with no payload; otherwise the string is encoded as
                    // UTF-8.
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
                // String concatenation turns a null token into "Bearer null".
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };

        request.setTag("tag_json_post_req_result_co_id");

        // With no app context the request is dropped before queueing, and no callback fires.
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
