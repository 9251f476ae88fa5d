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
 * Posts a write request to the primary URL and reports the reply's status and message, like
 * AuthorizedResultPoster. Here the queue comes from the caller's context, and the request carries
 * no Authorization header.
 */
public class ResultPoster {

    public static RequestQueue requestQueue;
    public Context context;
    public String body;
    public ProgressBar progressBar;
    public AlertDialog dialog;

    public ResultPoster(Context context, String body, ProgressBar progressBar, AlertDialog dialog) {
        this.context = context;
        this.body = body;
        this.progressBar = progressBar;
        this.dialog = dialog;
    }

    public interface ResultCallback {
        void onResult(String status, String message);
    }

    public void postRequest(ResultCallback callback) {
        Request<String> request = new StringRequest(Request.Method.POST, AppHelper.getAppApiUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject json_response = new JSONObject(jsonObject.optString("response"));
                    String status = json_response.getString("status");
                    JSONObject result_object = new JSONObject(json_response.optString("result"));
                    String message = result_object.getString("message");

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
                resetViews();

                if (requestQueue != null) {
                    requestQueue.cancelAll(this);
                }
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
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

        request.setTag("tag_json_post_result");

        // A null context means nothing is queued.
        if (context != null) {
            requestQueue = Volley.newRequestQueue(context);
            requestQueue.add(request);
        }
    }

    private void resetViews() {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
