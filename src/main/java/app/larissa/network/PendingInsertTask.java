/*
 * Adds only an entry name on top of AuthorizedResultPoster: runInsert posts the constructor's body
 * with its token, so reply parsing, failure handling and the shared queue all come from the
 * parent.
 */
package app.larissa.network;

import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

/**
 * Posts an insert of a pending record (a pending order, a cancellation) with a bearer token to the
 * primary URL, as AuthorizedResultPoster does, and reports the reply's status and message ("9" =
 * done, "112" = token rejected, other codes with the server's message).
 */
public class PendingInsertTask extends AuthorizedResultPoster {

    public PendingInsertTask(String body, String token, ProgressBar progressBar, AlertDialog dialog) {
        super(body, token, progressBar, dialog);
    }

    public void runInsert(ResultCallback callback) {
        postWithToken(callback);
    }
}
