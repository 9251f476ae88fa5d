/*
 * Reuses the whole AuthorizedResultPoster request and reply handling, overriding only its two
 * hooks: an empty header map and the context given to the constructor.
 */
package app.larissa.network;

import android.content.Context;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts a write request to the primary URL and reports the reply's status and message, like
 * AuthorizedResultPoster. Here the queue comes from the caller's context, and the request carries
 * no Authorization header.
 */
public class ResultPoster extends AuthorizedResultPoster {

    public Context context;

    public ResultPoster(Context context, String body, ProgressBar progressBar, AlertDialog dialog) {
        // The token is passed as null; it would only appear in headers(), which this class
        // replaces.
        super(body, null, progressBar, dialog);
        this.context = context;
    }

    public void postRequest(ResultCallback callback) {
        postWithToken(callback);
    }

    @Override
    protected Map<String, String> headers() {
        return new HashMap<String, String>();
    }

    @Override
    protected Context queueContext() {
        // If this context is null nothing is queued and the callback never runs.
        return context;
    }
}
