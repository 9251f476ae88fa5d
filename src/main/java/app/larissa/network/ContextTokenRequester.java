/*
 * Runs the TokenRequester call and turns its empty-string failure into null before handing it on,
 * so an empty token sent by the server also arrives as null.
 */
package app.larissa.network;

import android.content.Context;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

/**
 * Same request as TokenRequester, queued on the caller's context. Any failure hands over null
 * and resets the views.
 */
public class ContextTokenRequester extends TokenRequester {

    public Context context;

    public ContextTokenRequester(ProgressBar progressBar, AlertDialog dialog, Context context) {
        super(progressBar, dialog);
        this.context = context;
    }

    public interface TokenCallback {
        void onToken(String token);
    }

    public void requestToken(TokenCallback callback) {
        // The nested TokenCallback here hides the inherited one, so this lambda is typed against
        // the parent's fetchToken parameter.
        fetchToken(token -> callback.onToken(token.isEmpty() ? null : token));
    }

    @Override
    protected Context queueContext() {
        return context;
    }
}
