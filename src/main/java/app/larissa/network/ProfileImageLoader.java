/*
 * Builds a Volley ImageRequest for one file name, queues it on a queue shared by all loaders, and
 * on success writes the decoded bitmap into SessionPrefs before calling back. The callback text is
 * the only signal, so callers check for "OK" first.
 */
package app.larissa.network;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import app.home.AppHelper;
import app.home.SessionPrefs;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

/**
 * Downloads a profile image (AppHelper.getProfileImageUrl of the file name), keeps it as the
 * session's avatar bitmap and reports "OK"; callers then read SessionPrefs.getAvatarBitmap(). A
 * failed download reports "ERROR", keeps the earlier bitmap and dismisses the dialog.
 */
public class ProfileImageLoader {

    /**
     * Created from the first non-null activity and reused by every later loader.
     */
    public static RequestQueue requestQueue;
    public Activity activity;
    public String fileName;
    public AlertDialog dialog;

    public ProfileImageLoader(Activity activity, String fileName, AlertDialog dialog) {
        this.activity = activity;
        this.fileName = fileName;
        this.dialog = dialog;
    }

    public interface ImageCallback {
        void onImageLoaded(String result);
    }

    public void loadImage(ImageCallback callback) {
        ImageRequest request = new ImageRequest(AppHelper.getProfileImageUrl(fileName), new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                // Stored before the callback so that code reading the avatar inside onImageLoaded
                // already sees the new bitmap; the dialog is left open on this path.
                new SessionPrefs(activity).setAvatarBitmap(bitmap);
                callback.onImageLoaded("OK");
            }
        }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onImageLoaded("ERROR");
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        request.setTag("tag_image_profile");

        // Without an activity (e.g. a fragment already detached) nothing is queued.
        if (activity != null) {
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(activity);
            requestQueue.add(request);
        }
    }
}
