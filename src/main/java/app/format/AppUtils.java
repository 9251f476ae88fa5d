/*
 * Static helpers that keep nothing between calls, so they can run in any order. They cover menu
 * tinting, Glide image loading, dp conversion, Indonesian-locale number and date text, status-bar
 * styling and arrow rotation. Tinting falls back to a PorterDuff filter on older releases, and the
 * status-bar helpers skip their work there. The string formatters parse raw text themselves, so
 * they expect numeric or yyyy-MM-dd input.
 */
package app.format;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import id.co.obnedor.www.larissaapp.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

    /**
     * color is an ARGB value, not a resource id. mutate gives each drawable its own state, so the
     * filter does not spread to other users of the same icon. Items without an icon are skipped.
     */
    public static void tintMenuIcons(Menu menu, int color) {
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                drawable.mutate();
                // BlendModeColorFilter exists from API 29; earlier releases get the same SRC_ATOP
                // mode through PorterDuff.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    drawable.setColorFilter(new BlendModeColorFilter(color, BlendMode.SRC_ATOP));
                } else {
                    drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
    }

    //loading image
    public static void loadImageLarge(Context context, ImageView imageView, String url, int placeholder) {
        // Loads at a fixed 1094 by 580 pixel size and keeps both the source and the resized image
        // in the disk cache. It shows the placeholder resource while loading and cross-fades the
        // image in. An exception while building the request is swallowed, leaving the view
        // unchanged.
        try {
            RequestBuilder<Drawable> request = Glide.with(context).load(url);
            request.apply(new RequestOptions().override(1094, 580).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(placeholder));
            request.transition(new DrawableTransitionOptions().crossFade());
            request.into(imageView);
        } catch (Exception e) {
        }
    }

    /**
     * Same request as loadImageLarge, resized to 300 by 300 pixels.
     */
    public static void loadImageSmall(Context context, ImageView imageView, String url, int placeholder) {
        try {
            RequestBuilder<Drawable> request = Glide.with(context).load(url);
            request.apply(new RequestOptions().override(300, 300).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(placeholder));
            request.transition(new DrawableTransitionOptions().crossFade());
            request.into(imageView);
        } catch (Exception e) {
        }
    }

    public static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        // 8 dp at density 2.75 gives 22 px; 3 dp gives 8.25, rounded to 8.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    //convert string datetime to first day of its month (2022-12-15 00:00:00 to 2022-12-01)
    public static String formatMonthStart(String datetime) {
        // Only the leading date is read, so a time after it, or none, makes no difference. On parse
        // failure the trace is printed and date stays null.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = dateFormat.parse(datetime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM");
        // The yyyy-MM pattern drops the day, and the suffix adds day 1: 2023-07-19 becomes
        // 2023-07-01.
        String out = dateFormat1.format(date);

        return out + "-01";
    }

    /**
     * Groups digits with the Indonesian locale's separators: 1500000 gives Rp 1.500.000 and 12.5
     * gives Rp 12,5. Empty input returns 0 without the prefix. Non-numeric text makes parseDouble
     * throw NumberFormatException.
     */
    public static String formatRupiah(String n) {
        Locale localeID = new Locale("in", "ID");
        if (!n.isEmpty()) {
            double amount = Double.parseDouble(n);

            return "Rp " + NumberFormat.getNumberInstance(localeID).format(amount);
        } else {
            return "0";
        }
    }

    /**
     * Works as formatRupiah does, without the prefix: 25000 gives 25.000.
     */
    public static String formatNumber(String n) {
        Locale localeID = new Locale("in", "ID");
        if (!n.isEmpty()) {
            double amount = Double.parseDouble(n);

            return NumberFormat.getNumberInstance(localeID).format(amount);
        } else {
            return "0";
        }
    }

    //convert 1220 to 1rb+ Terjual
    public static String formatSoldCount(String n) {
        // Math.round rounds halves up: 1220 gives 1rb+ Terjual, 1500 gives 2rb+ Terjual, 2500000
        // gives 3jt+ Terjual and 999 gives 999 Terjual. Empty input returns 0 with no suffix.
        if (!n.isEmpty()) {
            double amount = Double.parseDouble(n);
            if (amount >= 1000 && amount <= 9999) {
                return Math.round((amount / 1000)) + "rb+ Terjual";
            } else if (amount > 9999 && amount <= 999999) {
                return Math.round((amount / 1000)) + "rb+ Terjual";
            } else if (amount > 999999 && amount < 1000000000) {
                return Math.round((amount / 1000000)) + "jt+ Terjual";
            } else if (amount >= 1000000000) {
                return Math.round((amount / 1000000000)) + "M+ Terjual";
            } else {
                return Math.round(amount) + " Terjual";
            }
        } else {
            return "0";
        }
    }

    //calculate last day of month from string datetime 2022-12-15 00:00:00 to 2022-12-31
    public static String formatLastDayOfMonth(String datetime) {
        // Only the leading date is read, as in formatMonthStart.
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd");

        Date date = null;

        try {
            date = dateFormat2.parse(datetime);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Moving to the next month, then to its 1st, then back one day lands on the last day
            // of the original month whatever its length. For example, 2024-02-10 goes to
            // 2024-03-10, then 2024-03-01, then 2024-02-29.
            calendar.add(Calendar.MONTH, 1);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.DATE, -1);

            date = calendar.getTime();

        } catch (Exception e) {
            e.printStackTrace();
            date = null;
        }

        SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat1.format(date);
    }

    /**
     * timestamp is epoch milliseconds, shown in the device's default time zone and locale, so the
     * month abbreviation follows the device language. A null Long throws when unboxed.
     */
    public static String formatTimestamp(Long timestamp) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
        Date date = new Date(timestamp);
        return dateFormat.format(date);
    }

    /**
     * Takes the same steps as setStatusBarColor, using the colorPrimaryDark resource.
     */
    public static void setStatusBarPrimary(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
        }
    }

    /**
     * color is a resource id, resolved through ContextCompat. setStatusBarColor only takes effect
     * when the window draws system bar backgrounds and is not translucent, so the flags are
     * changed first.
     */
    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(activity, color));
        }
    }

    public static void setLightStatusBar(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View view = activity.findViewById(android.R.id.content);
            // OR-ing into the current flags keeps the other system UI flags set. The light flag
            // makes status bar icons draw dark and exists from API 23.
            int flags = view.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            view.setSystemUiVisibility(flags);
        }
    }

    //string to title case sample (hello world -> Hello World)
    public static String toTitleCase(String givenString) {
        String lower = givenString.toLowerCase();
        StringBuilder sb = new StringBuilder();
        boolean nextTitleCase = true;

        for (char c : lower.toCharArray()) {
            // Only Unicode space separators start a new word, so a tab does not. hELLO wORLD
            // becomes Hello World, but a tab before world leaves it lowercase.
            if (Character.isSpaceChar(c)) {
                nextTitleCase = true;
            } else if (nextTitleCase) {
                c = Character.toTitleCase(c);
                nextTitleCase = false;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public static boolean rotateArrow(boolean collapsed, View view) {
        return rotateArrowAnimated(collapsed, view, true);
    }

    /**
     * Rotation to 180 or 0 degrees is absolute, so repeated calls with the same flag leave the
     * view in place. collapsed is returned for the caller's toggle state, and animated false makes
     * the turn instant.
     */
    public static boolean rotateArrowAnimated(boolean collapsed, View view, boolean animated) {
        if (collapsed) {
            view.animate().setDuration(animated ? 200 : 0).rotation(180);
            return true;
        } else {
            view.animate().setDuration(animated ? 200 : 0).rotation(0);
            return false;
        }
    }
}
