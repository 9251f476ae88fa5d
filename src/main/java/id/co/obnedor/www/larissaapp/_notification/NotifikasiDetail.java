/*
 * Shows one notification's title, tagline and HTML body, which arrive as intent extras from the
 * list screen. The body is parsed with Html.fromHtml using this activity as the image getter. For
 * each image, getDrawable returns a LevelListDrawable that starts on a loading placeholder. It
 * then queues work on a single-thread executor that posts a swap to level 1, holding the app's
 * reservasi_icon bitmap, back to the UI thread. The text is then set again so the TextView lays
 * out the new size. The executor is shut down in onDestroy.
 */
package id.co.obnedor.www.larissaapp._notification;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.format.AppUtils;

import id.co.obnedor.www.larissaapp.R;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NotifikasiDetail extends AppCompatActivity implements Html.ImageGetter {

    /**
     * Kept so the posted image swap can set the text again after a drawable changes size.
     */
    private TextView textBody;
    /**
     * Its only task per image is to post the swap to the UI thread.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Throws if the theme provides no action bar.
        Objects.requireNonNull(getSupportActionBar()).setTitle("Serenity Skin Clinic");
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        //set status bar
        AppUtils.setLightStatusBar(this);
    }

    @Override
    public Drawable getDrawable(String imageUrl) {

        //create a level list drawable, a level list drawable is a list of drawables
        final LevelListDrawable mDrawable = new LevelListDrawable();
        // Level 0 placeholder. Its intrinsic size sets the first bounds, so the text reserves room
        // before the image is ready.
        Drawable empty = ContextCompat.getDrawable(getApplicationContext(),R.drawable.loadinganim);
        mDrawable.addLevel(0, 0, empty);
        mDrawable.setBounds(0, 0, empty.getIntrinsicWidth(), empty.getIntrinsicHeight());

        // The bitmap comes from the bundled reservasi_icon resource, decoded on the calling
        // thread, whatever imageUrl holds.
        final Bitmap finalBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.reservasi_icon) ;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                //need ui thread so we can modify ui inside this thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // A failure is printed and leaves the drawable on its placeholder level.
                        try {
                            //load image depends on image size
                            //if image less then 900 px, load as it is
                            if (finalBitmap.getWidth()<900) {
                                // load image without scale
                                BitmapDrawable scaledDrawable = new BitmapDrawable(getApplicationContext().getResources(), finalBitmap );
                                mDrawable.addLevel(1, 1, scaledDrawable);
                                mDrawable.setBounds(0, 0, finalBitmap.getWidth(), finalBitmap.getHeight());
                                mDrawable.setLevel(1);

                                // Setting the same text again makes the TextView re-measure with
                                // the drawable's new bounds.
                                CharSequence t = textBody.getText();
                                textBody.setText(t);
                            } else {
                                DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
                                // The target width is the system screen width minus 80 px, and the
                                // height is scaled by the same ratio.
                                int targetWidth = metrics.widthPixels - 80 ;
                                String num = String.valueOf(targetWidth);
                                // Yields the same value as (double) targetWidth.
                                double targetWidthDouble = Double.parseDouble(num+".0");
                                double bitmapWidth = finalBitmap.getWidth();
                                Double scaleRatio = (targetWidthDouble / bitmapWidth);
                                // E.g. a 1080 px screen gives targetWidth 1000, so a 1200×800 bitmap
                                // scales by 0.833 to a height of 666.
                                int targetHeight = (int) ( finalBitmap.getHeight() * scaleRatio );

                                // Scales with filtering to the computed size.
                                Bitmap result = Bitmap.createScaledBitmap(finalBitmap, targetWidth, targetHeight, true);
                                // resizing
                                BitmapDrawable scaledDrawable = new BitmapDrawable(getApplicationContext().getResources(), result );
                                mDrawable.addLevel(1, 1, scaledDrawable);
                                mDrawable.setBounds(0, 0, targetWidth, targetHeight);
                                mDrawable.setLevel(1);

                                //notifying the text view to resize itself as per images size has changed
                                CharSequence t = textBody.getText();
                                // Sets the text as a spannable so the image and link spans stay
                                // usable.
                                textBody.setText(t, TextView.BufferType.SPANNABLE);

                            }

                            // Makes links in the body clickable. This runs again after each image
                            // swap.
                            textBody.setMovementMethod(LinkMovementMethod.getInstance());

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        });

        //return reference to mDrawable
        return mDrawable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_detail);

        //set toolbar
        initToolbar();

        String title = getIntent().getStringExtra("title");
        String tagline = getIntent().getStringExtra("tagline");
        String body = getIntent().getStringExtra("body");

        TextView textTitle = (TextView) findViewById(R.id.notif_title_detail);
        TextView textTagline = (TextView) findViewById(R.id.notif_tagline_detail);
        textBody = (TextView) findViewById(R.id.notif_body_detail);

        textTitle.setText(title);
        textTagline.setText(tagline);

        // fromHtml calls getDrawable once for each image tag while parsing.
        Spanned htmlSpan = Html.fromHtml(body, this, null); //using image getter
        textBody.setText(htmlSpan);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the executor from taking new tasks, while tasks already queued still run.
        executorService.shutdown();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes the screen, and the item is still passed to the superclass, whose result
            // is returned.
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
