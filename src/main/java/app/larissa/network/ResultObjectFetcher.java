/*
 * Posts a JSON body with a bearer token to the app API URL and hands back the reply's whole
 * "result" object, with its status, through ObjectCallback. fetchObject builds one request and
 * adds it to a static queue that all instances share, made from the app context on the first call.
 * The object is parsed only for status "2"; other statuses pass null. Parse and network failures
 * both hide the optional dialog and progress bar, show the empty view and stop the refresh
 * spinner, but only network failures reach the callback.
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

import org.json.JSONException;
import org.json.JSONObject;

public class ResultObjectFetcher {

    /**
     * Static, made on the first fetch and shared across instances.
     */
    public static RequestQueue requestQueue;
    /**
     * body goes out as the JSON payload; token is used only in the Authorization header.
     */
    public String body, token;
    public ProgressBar progressBar;
    public androidx.appcompat.app.AlertDialog dialog;
    public View emptyView;
    public SwipeRefreshLayout refreshLayout;

    public ResultObjectFetcher(String body, String token, ProgressBar progressBar, androidx.appcompat.app.AlertDialog dialog, View emptyView, SwipeRefreshLayout refreshLayout) {
        this.body = body;
        this.token = token;
        this.progressBar = progressBar;
        this.dialog = dialog;
        this.emptyView = emptyView;
        this.refreshLayout = refreshLayout;
    }

    public interface ObjectCallback {
        /**
         * obj is set only when status is "2"; a network error gives null and "-1", and a reply
         * that fails to parse calls nothing.
         */
        void onObject(JSONObject obj, String status);
    }

    public void fetchObject(ObjectCallback callback) {
        // The URL is read when fetchObject runs, so each call uses AppHelper's value at that time.
        Request<String> request = new StringRequest(Request.Method.POST, AppHelper.getAppApiUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jsonDatas = null;

                    JSONObject jsonObject = new JSONObject(response);
                    // getString throws for a missing "response", which lands in the catch; a
                    // nested object is returned as its JSON text.
                    JSONObject json_response = new JSONObject(jsonObject.getString("response"));
                    String status = json_response.getString("status");
                    // Example: {"response":{"status":"2","result":{"name":"x"}}} gives
                    // {"name":"x"} and "2", while status "0" gives null and "0" without touching
                    // "result".
                    if(status.equals("2")) {
                        // Status "2" with a missing "result", or one that is not an object, throws
                        // here and ends in the catch with no callback.
                        jsonDatas = new JSONObject(json_response.getString("result"));
                    }

                    // Called on the queue's delivery thread, the main thread for a queue from
                    // Volley.newRequestQueue.
                    callback.onObject(jsonDatas, status);

                } catch (JSONException e) {
                    // A parse failure resets the UI as an error would, but does not notify the
                    // caller.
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
                callback.onObject(null, "-1");
                // The callback has run by now, so it sees the dialog, progress bar and spinner
                // still in their loading state.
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
                    // A null body gives a POST with no payload; otherwise the string is encoded as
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
                // A null token produces the header value "Bearer null".
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };

        request.setTag("tag_api_lrsapp");

        // With no app context nothing is queued and the callback never fires.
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
