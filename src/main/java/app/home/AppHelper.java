/*
 * Keeps app-wide state in public static fields, read and written through plain getters and
 * setters, so any screen can share catalogue, cart, address, settings and UI references without
 * passing them around. Two Firebase Realtime Database listeners, started by listenNotifications
 * and loadAppSettings, refresh the unread badge count and the settings-derived fields each time
 * their data changes. The notification listener then asks the stored MainActivity to update its
 * badges. The rest are stateless helpers: JSON request envelopes of class, name and param,
 * fixed-pattern date conversion, time-of-day greetings, URL getters, and small dialog, snackbar
 * and text-highlighting utilities.
 */
package app.home;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.androidadvance.topsnackbar.TSnackbar;
import com.google.android.material.R;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import app.larissa.network.TokenRequester;
import app.order.model.ShippingAddress;
import app.order.model.CartItem;
import app.order.model.Voucher;
import app.order.model.OrderLine;
import app.home.model.PaymentMethod;
import app.order.model.Product;
import app.order.model.ShopProduct;
import app.home.model.ProductItem;
import app.order.model.Tag;

import id.co.obnedor.www.larissaapp.MainActivity;

import java.io.ByteArrayOutputStream;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.XMLReader;

public class AppHelper {

    /**
     * Reference that listenNotifications attaches its listener to; it stays null until that method
     * runs with a signed-in user.
     */
    public static DatabaseReference notifRef;
    /**
     * Used by logout to sign out of Google; getSignInClient returns null until setSignInClient has
     * been called, so it must be set before a Google-type session logs out.
     */
    public static GoogleSignInClient signInClient;
    /**
     * Reference to the settings node that loadAppSettings listens to; null until that method runs
     * with a signed-in user.
     */
    public static DatabaseReference appSettingsRef;
    public static BottomNavigationView bottomNavigation;
    public static TabLayout tabLayout;
    public static List<OrderLine>orderLines;
    /**
     * Target of the badge refresh calls in setPendingCount and the notification listener; while it
     * is null those calls throw and the exception is swallowed.
     */
    public static MainActivity mainActivity;
    public static String[]categories;

    /**
     * Set by setBirthDate; null until a date string parses.
     */
    public static Calendar birthCalendar;
    public static String deliveryCity;
    public static boolean transactionEnabled;
    public static boolean ready;
    public static Context appContext;
    /**
     * Default handling fee; loadAppSettings falls back to the same 5000 when the settings node has
     * no fee entry.
     */
    public static double handlingFee = 5000;

    /**
     * Bounds in HH:mm, both included by isTimeInRange. With the minute-level times buildGreeting
     * passes, the four ranges cover the whole day without overlap, so exactly one greeting
     * applies.
     */
    public static String [] morningRange = {"00:00","09:59"};
    public static String [] afternoonRange = {"10:00","14:59"};
    public static String [] eveningRange = {"15:00","18:59"};
    public static String [] nightRange ={"19:00","23:59"};
    public static String [] greetingTexts;
    /**
     * Second greeting lines, read by buildGreeting by index: 0 morning, 1 afternoon, 2 evening, 3
     * night. setSubtitles replaces the whole array, which then needs at least four entries for
     * every range to pick its line.
     */
    public static String [] subtitles = {"Salam kulit sehat Skinova", "Salam kulit sehat Skinova",
            "Salam kulit sehat Skinova", "Salam kulit sehat Skinova"};

    /**
     * Unread notification count, written by the notification listener through setBadgeCount.
     */
    public static int badgeCount=0;
    public static List<Tag> tags;
    public static List<ProductItem> productItems;
    public static List<PaymentMethod> paymentMethods;
    public static List<Voucher> vouchers;
    public static String [] labels;
    public static List<Product> promoProducts;
    public static List<ShopProduct> products;
    public static ShippingAddress shippingAddress;
    public static int pendingCount;
    public static List<CartItem> orderItems;
    public static List<CartItem> cartItems;

    public static void setSubtitles(String[] subtitles) {
        AppHelper.subtitles = subtitles;
    }

    /**
     * The count is stored first, so it survives even when the badge refresh fails, for example
     * while no MainActivity has been set and getMainActivity returns null.
     */
    public static void setPendingCount(int pendingCount) {
        AppHelper.pendingCount = pendingCount;
        try{
            getMainActivity().updateBadges();
        }catch (Exception ignored){

        }
    }

    public static int getPendingCount() {
        return pendingCount;
    }

    public static void setGreetingTexts(String[] greetingTexts) {
        AppHelper.greetingTexts = greetingTexts;
    }

    public static String[] getGreetingTexts() {
        return greetingTexts;
    }

    public static List<Product> getPromoProducts() {
        return promoProducts;
    }

    public static void setPromoProducts(List<Product> promoProducts) {
        AppHelper.promoProducts = promoProducts;
    }

    public static void setProductItems(List<ProductItem> productItems) {
        AppHelper.productItems = productItems;
    }

    public static List<ProductItem> getProductItems() {
        return productItems;
    }

    public static List<ShopProduct> getProducts() {
        return products;
    }

    public static void setProducts(List<ShopProduct> products) {
        AppHelper.products = products;
    }

    public static void listenNotifications(){
        // Nothing is attached when nobody is signed in, so this must run after sign-in for the
        // badge to track that user.
        FirebaseUser usr = FirebaseAuth.getInstance().getCurrentUser();
        if(usr!=null){
            String uid = usr.getUid();
            notifRef = FirebaseDatabase.getInstance().getReference().child("notifikasi").child(uid);
            // The listener stays registered and runs once with the current data and again on every
            // change under this user's node.
            notifRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    int count = 0;
                    // Counts the children whose read field, as a string, is exactly false; read
                    // true or any other value is not counted. Children with read false, true,
                    // false give a count of 2.
                    for(DataSnapshot child : snapshot.getChildren()){
                        String read = child.child("read").getValue().toString();
                        if(read.equals("false"))count ++;
                    }
                    // The count is stored before the refresh, so it is kept even when the refresh
                    // throws.
                    AppHelper.setBadgeCount(count);
                    try{
                        AppHelper.getMainActivity().updateBadges();
                    }catch (Exception ignored){

                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {

                }
            });
        }
    }

    public static List<CartItem> getCartItems() {
        return cartItems;
    }

    public static void setCartItems(List<CartItem> cartItems) {
        AppHelper.cartItems = cartItems;
    }

    public static String[] cachedSliderImages;
    public static String[] cachedSliderTitles;
    public static String[] cachedSliderSubtitles;
    public static String[] cachedSliderContents;
    public static List<ShopProduct> filteredProducts;
    public static String deviceToken;

    public static String[] getCachedSliderImages() {
        return cachedSliderImages;
    }

    public static void setCachedSliderImages(String[] cachedSliderImages) {
        AppHelper.cachedSliderImages = cachedSliderImages;
    }

    public static String[] getCachedSliderTitles() {
        return cachedSliderTitles;
    }

    public static void setCachedSliderTitles(String[] cachedSliderTitles) {
        AppHelper.cachedSliderTitles = cachedSliderTitles;
    }

    public static String[] getCachedSliderSubtitles() {
        return cachedSliderSubtitles;
    }

    public static void setCachedSliderSubtitles(String[] cachedSliderSubtitles) {
        AppHelper.cachedSliderSubtitles = cachedSliderSubtitles;
    }

    public static void setCachedSliderContents(String[] cachedSliderContents) {
        AppHelper.cachedSliderContents = cachedSliderContents;
    }

    public static List<ShopProduct> getFilteredProducts() {
        return filteredProducts;
    }

    public static void setFilteredProducts(List<ShopProduct> filteredProducts) {
        AppHelper.filteredProducts = filteredProducts;
    }

    /**
     * The push token kept by registerDevice; null until it is known.
     */
    public static String getDeviceToken() {
        return deviceToken;
    }

    /**
     * Asks for the push token and keeps it for getDeviceToken; a failed task leaves it as it was.
     */
    public static void registerDevice(Activity activity) {
        // The listener is bound to the activity, so the Tasks API drops it when that activity
        // stops, and a result arriving after that is not stored.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(activity, new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (task.isSuccessful()) {
                    deviceToken = task.getResult().getToken();
                }
            }
        });
    }

    /**
     * Empties the cart items kept in memory (MainActivity calls it when nobody is logged in).
     */
    public static void clearCartData() {
        // A new list is assigned, so code still holding the old list keeps its items.
        AppHelper.cartItems = new ArrayList<>();
    }

    public static ShippingAddress getShippingAddress() {
        return shippingAddress;
    }

    public static void setShippingAddress(ShippingAddress shippingAddress) {
        AppHelper.shippingAddress = shippingAddress;
    }

    public static List<CartItem> getOrderItems() {
        return orderItems;
    }

    public static void setOrderItems(List<CartItem> orderItems) {
        AppHelper.orderItems = orderItems;
    }

    public static void setTabLayout(TabLayout tabLayout) {
        AppHelper.tabLayout = tabLayout;
    }

    public static TabLayout getTabLayout() {
        return tabLayout;
    }

    public static String[] getLabels() {
        return labels;
    }

    public static void setLabels(String[] labels) {
        AppHelper.labels = labels;
    }

    public static boolean isTransactionEnabled() {
        return transactionEnabled;
    }

    public static List<Voucher> getVouchers() {
        return vouchers;
    }

    public static void setVouchers(List<Voucher> vouchers) {
        AppHelper.vouchers = vouchers;
    }

    public static double getHandlingFee() {
        return handlingFee;
    }

    public static void setHandlingFee(double handlingFee) {
        AppHelper.handlingFee = handlingFee;
    }

    public static String getDeliveryCity() {
        return deliveryCity;
    }

    public static void setDeliveryCity(String deliveryCity) {
        AppHelper.deliveryCity = deliveryCity;
    }

    public static void setTransactionEnabled(boolean transactionEnabled) {
        AppHelper.transactionEnabled = transactionEnabled;
    }

    public static List<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public static void setPaymentMethods(List<PaymentMethod> paymentMethods) {
        AppHelper.paymentMethods = paymentMethods;
    }

    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    public static void setMainActivity(MainActivity mainActivity) {
        AppHelper.mainActivity = mainActivity;
    }

    public static String[] getCategories() {
        return categories;
    }

    public static void setCategories(String[] categories) {
        AppHelper.categories = categories;
    }

    public static BottomNavigationView getBottomNavigation() {
        return bottomNavigation;
    }

    public static void setBottomNavigation(BottomNavigationView bottomNavigation) {
        AppHelper.bottomNavigation = bottomNavigation;
    }

    public static List<OrderLine> getOrderLines() {
        return orderLines;
    }

    public static void setOrderLines(List<OrderLine> orderLines) {
        AppHelper.orderLines = orderLines;
    }

    public static Calendar getBirthCalendar() {
        return birthCalendar;
    }

    /**
     * Expects yyyy-MM-dd. On a parse failure the stack trace is printed and birthCalendar keeps
     * its previous value, which is null if no date was ever parsed.
     */
    public static void setBirthDate(String birthDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = format.parse(birthDate);
            birthCalendar = Calendar.getInstance();
            birthCalendar.setTime(date);
        } catch (ParseException err) {
            err.printStackTrace();
        }
    }

    public static List<Tag> getTags() {
        return tags;
    }

    public static void setTags(List<Tag> tags) {
        AppHelper.tags = tags;
    }

    // True when checkTime lies between the bounds, both included; a range whose start is after its end wraps past midnight
    public static boolean isTimeInRange(String startTime, String endTime, String checkTime) {
        long current = parseTimeSeconds(checkTime);
        long start = parseTimeSeconds(startTime);
        long end = parseTimeSeconds(endTime);
        // Each factor is positive when its left term is larger. For 00:00 to 09:59 (0 to 35940 s)
        // at 01:00 (3600 s) the product is (-3600)(32340)(-35940), positive, so true; at 11:06
        // (39960 s) it is (-39960)(-4020)(-35940), negative, so false. A time on either bound
        // gives zero and matches; equal bounds also give zero and match every time. Values up to
        // 86399 s keep the product within long range.
        return (start - current) * (end - current) * (start - end) >= 0;
    }

    /**
     * Does nothing without a signed-in user. Otherwise the session is torn down only after the
     * user's Firestore document has been read, and the sequence ends by restarting the app.
     */
    public static void logout(SessionPrefs sp,Context context){
        FirebaseUser usr = FirebaseAuth.getInstance().getCurrentUser();
        if(usr!=null){
            String uid = usr.getUid();
            FirebaseFirestore.getInstance().collection("users").document(uid).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(Task<DocumentSnapshot> task) {
                    String tokenUsed;
                    // A missing token_device field is treated the same as an empty one.
                    if(task.getResult().get("token_device")==null){
                        tokenUsed = "";
                    }else{
                        tokenUsed = task.getResult().get("token_device").toString();
                    }
                    if(!tokenUsed.equals("")){
                        // When the stored device token equals the session's last sign-in value,
                        // the callback returns here and none of the clearing below happens.
                        if(tokenUsed.equals(sp.getLastSignIn())){
                            return;
                        }
                        // Google sign-out is started but not waited on; its listener is empty and
                        // the clearing below runs straight away.
                        if(sp.getLoginType().equals("GOOGLE")){
                            getSignInClient().signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {

                                }
                            });
                        }
                    }else{
                        // With no stored token the same Google sign-out runs, and the clearing
                        // below follows just as in the mismatch case.
                        if(sp.getLoginType().equals("GOOGLE")){
                            getSignInClient().signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {

                                }
                            });
                        }
                    }

                    // Session keys are blanked and the prefs cleared before signing out of
                    // Firebase and restarting, because restartApp ends the process and nothing
                    // after it runs.
                    sp.putBoolean("LOGIN_OK",false);
                    sp.putString("NAMA_CUST_VALUE","");
                    sp.putString("NAMA_CUSTOMER_GERAI","");
                    sp.putString("ID_CUST_VALUE","");
                    sp.putString("NO_HANPHONE_VALUE","");
                    sp.putString("EMAIL_VALUE","");
                    sp.putString("TGL_LAHIR_VALUE","");
                    sp.putString("LOGIN_AVATAR","");
                    SessionPrefs.clearAll(context);
                    FirebaseAuth.getInstance().signOut();
                    restartApp(context);
                }
            });
        }
    }

    public static long parseTimeSeconds(String time) {
        // Each part is weighted by 60 to the power of 2 minus its index: "09:59" gives 9*3600 +
        // 59*60 = 35940 and "01:02:03" gives 3723. The double product is narrowed back to long by
        // the compound assignment. A non-numeric part throws NumberFormatException.
        String[] units = time.split("\\:"); //will break the string up into an array
        long seconds = 0;
        for (int i = 0; i < units.length; i++) {
            seconds += Long.valueOf(units[i]) * Math.pow(60, 2 - i);
        }
        return seconds;
    }

    public static Spanned fromHtml(String val) {
        // Both branches use a fresh HtmlListTagHandler, since the handler carries list state
        // between tags and must start clean for each string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(val, Html.FROM_HTML_MODE_LEGACY, null,
                    new HtmlListTagHandler());
        } else {
            return Html.fromHtml(val, null, new HtmlListTagHandler());
        }
    }

    public static void highlightView(final View view, final Context activity) {

        int colorFrom = Color.WHITE;
        int colorTo = Color.GREEN;

        // Animates white to green and back over the same 2200 ms used by the delayed reset below;
        // ArgbEvaluator blends each colour channel, so the intermediate values are real colours
        // and not plain integer steps.
        final ObjectAnimator a = ObjectAnimator.ofInt(view, "backgroundColor", colorFrom, colorTo, colorFrom);
        a.setDuration(2200);
        a.setEvaluator(new ArgbEvaluator());
        a.start();

        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one, normally the main thread.
        Handler h = new Handler();
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                a.cancel();
                // cancel animator and restore the selectable background
                final TypedValue value = new TypedValue();
                activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
                view.setBackgroundResource(value.resourceId);

            }
        };

        // The reset is scheduled for the animation's length, so the full white-green-white cycle
        // normally plays before the background is replaced.
        h.postDelayed(r, 2200);
    }

    /**
     * Only a non-empty token overwrites API_TOKEN_JWT; an empty one leaves any previously stored
     * value in place. The progress bar and dialog are handed to TokenRequester as they are.
     */
    public static void fetchApiToken(SessionPrefs sp, ProgressBar pb, final AlertDialog dialog){
        TokenRequester apiRequester = new TokenRequester(pb,dialog);
        apiRequester.fetchToken(new TokenRequester.TokenCallback() {
            @Override
            public void onTokenReceived(String token) {
                if(token.length()>0){
                    sp.putString("API_TOKEN_JWT",token);
                }
            }
        });
    }

    public static void restartApp(Context context){
        // Uses the package's own launch intent; makeRestartActivityTask starts its main activity
        // as the root of a cleared task.
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        ComponentName componentName = intent.getComponent();
        Intent mainIntent = Intent.makeRestartActivityTask(componentName);
        context.startActivity(mainIntent);
        // Exiting the process also wipes every static field in this class, so state held here must
        // be loaded again after the restart.
        Runtime.getRuntime().exit(0);
    }

    public static String bitmapToBase64(Bitmap bmp){
        String base64 = "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // WEBP at quality 100; Base64.DEFAULT wraps the output with line breaks, so callers that
        // need a single line must strip them.
        bmp.compress(Bitmap.CompressFormat.WEBP,100,baos);
        byte [] arr = baos.toByteArray();
        base64 = Base64.encodeToString(arr,Base64.DEFAULT);
        return base64;
    }

    // Renders <li> items as bullets inside <ul> and as numbered lines inside <ol>
    public static class HtmlListTagHandler implements Html.TagHandler {
        /**
         * first, parent and index carry state across handleTag calls during one parse, which is
         * why fromHtml creates a new handler each time.
         */
        public boolean first = true;
        public String parent = null;
        public int index = 1;
        @Override
        public void handleTag(final boolean opening,final String tag, Editable output, final XMLReader xmlReader) {

            // parent follows the most recent ul or ol tag seen, whether opening or closing, so an
            // li is treated as part of whichever list tag came last. Each ol opened counts from 1.
            if (tag.equals("ul")) parent = "ul";
            else if (tag.equals("ol")) parent = "ol";
            if (tag.equals("ol") && opening) index = 1;
            // handleTag runs once for the opening tag and once for the closing tag. first flips on
            // every li call, so only every other call writes. This assumes each li opens and
            // closes in pairs; the opening argument is not consulted for li.
            if (tag.equals("li")) {
                if (parent.equals("ul")) {
                    if(first){
                        output.append("\n\t•");
                        first= false;
                    }else{
                        first = true;
                    }
                }
                else {
                    if(first){
                        // Inside one ol with two li: opening li 1 writes "\n\t1. " and moves index
                        // to 2, its closing call only flips first back, and opening li 2 writes
                        // "\n\t2. ".
                        output.append("\n\t"+index+". ");
                        first= false;
                        index++;
                    }else{
                        first = true;
                    }
                }
            }
        }
    }

    public static String [] buildGreeting(String name) {
        String [] greetingStr = new String[2];
        // Defaults used when no range matches or an exception is thrown; the name is not included
        // in this fallback.
        greetingStr[0] = "Hi, ";
        greetingStr[1] = "Salam kulit sehat Skinova";
        try {
            // Current time as HH:mm, so a range end such as 09:59 covers the whole of that minute.
            String timeStr = new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime());
            // Each range is tested in turn and a later match overwrites an earlier one; with the
            // default ranges only one matches. Any exception, such as a subtitles array shorter
            // than four, is swallowed and keeps whatever was written up to that point.
            if (isTimeInRange(morningRange[0], morningRange[1], timeStr)) {
                greetingStr[0] = "Selamat pagi, " + name;
                greetingStr[1] = subtitles[0];
            }
            if (isTimeInRange(afternoonRange[0], afternoonRange[1], timeStr)) {
                greetingStr[0] = "Selamat siang, " + name;
                greetingStr[1] = subtitles[1];
            }
            if (isTimeInRange(eveningRange[0], eveningRange[1], timeStr)) {
                greetingStr[0] = "Selamat sore, " + name;
                greetingStr[1] = subtitles[2];
            }
            if (isTimeInRange(nightRange[0], nightRange[1], timeStr)) {
                greetingStr[0] = "Selamat malam, " + name;
                greetingStr[1] = subtitles[3];
            }
        }catch (Exception err){

        }
        return greetingStr;
    }

    /**
     * Returns the value it stored so callers can use it inline.
     */
    public static int setBadgeCount(int value){
        AppHelper.badgeCount = value;
        return value;
    }

    public static int getBadgeCount(){
        return AppHelper.badgeCount;
    }

    public static int getLimitA(){
        return 15;
    }

    public static int getLimitB(){
        return 10;
    }

    public static String getProductDetailUrl(String slug){
        return "https://shop.beauty-clinic.example/produkdetail/" + slug;
    }

    /**
     * Turns yyyy-MM-dd HH:mm:ss into yyyy-MM-dd by parsing with one pattern and formatting with
     * another, so the time part is dropped.
     */
    public static String formatDate(String date){
        SimpleDateFormat curFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date dateObj = null;
        try {
            dateObj = curFormat.parse(date);
        }catch(Exception err){
            err.printStackTrace();
        }
        return dateFormat.format(dateObj);
    }

    public static String addDays(String date,int value){
        // Parses yyyy-MM-dd HH:mm:ss, adds value days through Calendar so month and year roll over
        // (a negative value goes back), and returns dd-MM-yyyy without the time. One day added to
        // the last day of a month gives the first of the next.
        SimpleDateFormat curFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        Date dateObj = null;
        Calendar c = null;
        try {
            dateObj = curFormat.parse(date);
            c = Calendar.getInstance();
            c.setTime(dateObj);
            c.add(Calendar.DATE,value);
             dateObj = c.getTime();
        }catch(Exception err){
            err.printStackTrace();
        }
        return dateFormat.format(dateObj);
    }

    public static String formatDateTime(String date){
        // Same input pattern as formatDate, with day and year swapped in the output and the time
        // kept.
        SimpleDateFormat curFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Date dateObj = null;
        try {
            dateObj = curFormat.parse(date);
        }catch(Exception err){
            err.printStackTrace();
        }
        return dateFormat.format(dateObj);
    }

    public static String getCurrentDateTime(){
        // Produces the yyyy-MM-dd HH:mm:ss pattern that formatDate, addDays and formatDateTime
        // parse, in the device's default time zone.
        Date now = new Date();
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context appContext) {
        AppHelper.appContext = appContext;
    }

    public static GoogleSignInClient getSignInClient() {
        return signInClient;
    }

    public static void setSignInClient(GoogleSignInClient signInClient) {
        AppHelper.signInClient = signInClient;
    }

    /**
     * Copies every entry except funcName into param as its toString value and puts funcName as
     * name, under a fixed class. funcName must be present and every value non-null: a null here
     * throws NullPointerException, which the JSONException catch does not stop. A map of funcName
     * getX and id 7 gives name getX and param {id: "7"}.
     */
    public static JSONObject buildOlshopRequest(Map<String,Object> objects){
        JSONObject root = new JSONObject();
        try{
            String funcName = objects.get("funcName").toString();
            JSONObject param = new JSONObject();
            for(Map.Entry<String,Object> m:objects.entrySet()){
                String key = m.getKey();
                String value = m.getValue().toString();
                if(!key.equals("funcName")){
                    param.put(key,value);
                }
            }
            root.put("class","_ol_shop/Olshop");
            root.put("name",funcName);
            root.put("param",param);
        }catch (JSONException err){

        }
        return  root;
    }

    /**
     * Same envelope as buildOlshopRequest, for string maps and under a different class. A missing
     * funcName gives null, and JSONObject.put with a null value removes the key, so the result
     * then has no name.
     */
    public static JSONObject buildAndroRequest(HashMap<String,String> objects){
        JSONObject root = new JSONObject();
        try{
            String funcName = objects.get("funcName");
            JSONObject param = new JSONObject();
            for(Map.Entry<String,String> m:objects.entrySet()){
                String key = m.getKey();
                String value = m.getValue();
                if(!key.equals("funcName")){
                    param.put(key,value);
                }
            }
            root.put("class","_andro_app/Andro");
            root.put("name",funcName);
            root.put("param",param);
        }catch (JSONException err){

        }
        return  root;
    }

    public static JSONObject buildTokenRequest(){
        JSONObject root = new JSONObject();
        try{
            // Fresh random UUIDs on every call, so no two token requests carry the same usr and
            // pwd.
            String usr = UUID.randomUUID().toString();
            String pwd = UUID.randomUUID().toString();
            JSONObject param = new JSONObject();
            param.put("usr",usr);
            param.put("pwd",pwd);
            root.put("class","_andro_app/Andro");
            root.put("name","generateTokenAndro");
            root.put("param",param);
        }catch (JSONException err){

        }
        return  root;
    }

    /**
     * Takes class and name from the arguments and builds a param.data array with one object per
     * cart item, each tagged with the same id and status 1, quantity as a string. An empty list
     * gives an empty data array. A JSONException on one item is logged and that item is still
     * added with the fields set so far.
     */
    public static JSONObject buildOrderJson(List<CartItem>itemsCart,String id,String classStr,String namaStr){
        JSONArray array = new JSONArray();
        JSONObject root = new JSONObject();
        try{
            root.put("class",classStr);
            root.put("name",namaStr);
            for(CartItem ci:itemsCart){
                JSONObject orderItem = new JSONObject();
                try {
                    orderItem.put("id_", id);
                    orderItem.put("id_barang", ci.productId);
                    orderItem.put("qty", String.valueOf(ci.quantity));
                    orderItem.put("status", "1");
                }catch (JSONException err){
                    err.printStackTrace();
                }
                array.put(orderItem);
            }
            JSONObject param = new JSONObject();
            param.put("data",array);
            root.put("param",param);

        }catch(JSONException err){
            err.printStackTrace();
        }
        return root;
    }

    public static void showSnackbar(View v,String message){
        TSnackbar snackbar = TSnackbar.make(v, message, TSnackbar.LENGTH_SHORT);
        snackbar.setActionTextColor(Color.WHITE);
        View snackbarView = snackbar.getView();
        // Background and text colours are set on the snackbar's own view; the text view is found
        // by the snackbar_text id from the imported material R class.
        snackbarView.setBackgroundColor(Color.parseColor("#00838F"));
        ((TextView) snackbarView.findViewById(R.id.snackbar_text)).setTextColor(Color.YELLOW);
        snackbar.show();
    }

    /**
     * Returns the item text with each occurrence of the query coloured blue, or the plain string
     * when the query is null, empty or not found. Matching runs on an accent-stripped, lowercased
     * copy of the item while the query is used as given, so the query should be lowercase and
     * unaccented.
     */
    public static CharSequence highlightMatch(String queryString, String itemString)
    {
        if (queryString == null) return itemString;
        if (queryString.equalsIgnoreCase("")) return itemString;
        // NFD splits accented letters into a base letter plus combining marks, which the next line
        // removes: "Crème" becomes "Creme", then "creme", and the query "creme" matches at 0.
        String fixedText = Normalizer.normalize(itemString, Normalizer.Form.NFD);
        fixedText = fixedText.replaceAll("\\p{InCombiningDiacriticalMarks}+","");
        fixedText = fixedText.toLowerCase();
        int startPos = fixedText.indexOf(queryString);
        if (startPos < 0) return itemString;
        Spannable word = new SpannableString(itemString);
        while (startPos >= 0) {
            // Offsets found in the stripped copy are applied to the original; the clamps keep a
            // span inside the original when the two lengths differ.
            int spanStart = Math.min(startPos, itemString.length());
            int spanEnd = Math.min(startPos + queryString.length(), itemString.length());
            word.setSpan(new ForegroundColorSpan(Color.parseColor("#0000FF")), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The next search starts at the end of this span, so matches do not overlap: "aaaa"
            // with "aa" colours 0-2 and 2-4.
            startPos = fixedText.indexOf(queryString, spanEnd);
        }
        return word;
    }

    /**
     * Builds a wrap-content dialog with a progress bar beside a fixed message; it is already
     * showing when returned and the caller dismisses it.
     */
    public static AlertDialog showLoadingDialog(Context context){

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(30, 30, 30, 30);
        layout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layout.setLayoutParams(layoutParams);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setPadding(0, 0, 30, 0);
        progressBar.setLayoutParams(layoutParams);
        progressBar.setIndeterminate(false);

        LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parm.gravity = Gravity.CENTER;


        TextView tvText = new TextView(context);
        tvText.setText("Please wait...");
        tvText.setTextColor(Color.parseColor("#000000"));
        tvText.setTextSize(15);
        tvText.setLayoutParams(parm);
        layout.addView(progressBar);
        layout.addView(tvText);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        AlertDialog dialog = builder.create();
        dialog.show();
        // The window size is set to wrap content after show(), replacing the width and height the
        // dialog window had at that point.
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams1 = new WindowManager.LayoutParams();
            layoutParams1.copyFrom(dialog.getWindow().getAttributes());
            layoutParams1.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams1.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(layoutParams1);
        }
        return dialog;
    }

    public static String getAboutUrl(){
        return "https://beauty-clinic.example/abt/";
    }

    public static String getTermsUrl(){
        return "https://beauty-clinic.example/term-condition/";
    }
    public static String getPrivacyPolicyUrl(){
        return "https://beauty-clinic.example/privacy-policy/";
    }
    /**
     * Only this URL, getApiBaseUrl and getProfileImageUrl go through backendUrl; the other getters
     * always return their fixed host.
     */
    public static String getAppApiUrl(){
        return backendUrl("https://app-api.example/lacapi/");
    }
    public static String getApiBaseUrl(){
        return backendUrl("https://beauty-clinic.example/000.2.254.2/");
    }

    /**
     * When the system property "larissa.backend" is set (e.g. "http://127.0.0.1:12345"), it
     * replaces the URL's scheme and host and the path is kept; otherwise the URL is returned as
     * given.
     */
    private static String backendUrl(String url){
        String backend = System.getProperty("larissa.backend");
        if(backend==null || backend.isEmpty()) return url;
        // Only the raw path is appended, so any query or fragment of the given URL would be
        // dropped; a backend value ending in a slash gives a double slash before the path.
        return backend + java.net.URI.create(url).getRawPath();
    }
    public static String getMidtransUrl(String data){
        return "https://beauty-clinic.example/lumenmidstrans/public/" + data;
    }

    public static String getWidgetWhatsappUrl(){
        return "https://beauty-clinic.example/widgetwhats";
    }

    public static String getSliderImageUrl(String file) {
        return "https://beauty-clinic.example/upload/slider/" + file;
    }

    public static String getNewsImageUrl(String file) {
        return "https://beauty-clinic.example/upload/news/" + file;
    }

    public static String getProfileImageUrl(String file) {
        String url = "https://beauty-clinic.example/000.2.254.2/img_profile_new/" + file;
        return backendUrl(url);
    }

    public static String getProductImageUrl(String file) {
        return "https://beauty-clinic.example/shop/public/storage/produk/" + file;
    }

    /**
     * Runs only with a signed-in user; the listener then rewrites the settings-derived fields on
     * every change to the settings node.
     */
    public static void loadAppSettings(){
        FirebaseUser usr = FirebaseAuth.getInstance().getCurrentUser();
        if(usr!=null){
            appSettingsRef = FirebaseDatabase.getInstance().getReference().child("appsettings");
            appSettingsRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // Transactions are enabled only when the stored value reads exactly true.
                    AppHelper.setTransactionEnabled(snapshot.child("enabletransactionproses").getValue().toString().equals("true"));
                    AppHelper.setHandlingFee(snapshot.child("biayapenanganan").getValue()==null?5000:Double.parseDouble(snapshot.child("biayapenanganan").getValue().toString()));
                    AppHelper.setDeliveryCity(snapshot.child("kotapengiriman").getValue()==null?"SLEMAN":snapshot.child("kotapengiriman").getValue().toString());
                    // Absent payment entries default to the inactive value, so only an entry
                    // reading exactly aktif adds its method.
                    String paymentGopay = snapshot.child("paymentgopay").getValue()==null?"tidakaktif":snapshot.child("paymentgopay").getValue().toString();
                    String paymentShopeePay = snapshot.child("paymentshopeepay").getValue()==null?"tidakaktif":snapshot.child("paymentshopeepay").getValue().toString();
                    String paymentCreditDebit = snapshot.child("paymentcc").getValue()==null?"tidakaktif":snapshot.child("paymentcc").getValue().toString();
                    // The list is rebuilt on each change in a fixed order, so a method switched
                    // off disappears from the next list.
                    List<PaymentMethod> paymentList = new ArrayList<>();
                    if(paymentGopay.equals("aktif"))paymentList.add(new PaymentMethod("GoPay","GoPay e-wallet", id.co.obnedor.www.larissaapp.R.drawable.gpay,false,"Bayar dengan GoPay e-wallet"));
                    if(paymentShopeePay.equals("aktif"))paymentList.add(new PaymentMethod("ShopeePay","ShopeePay e-wallet", id.co.obnedor.www.larissaapp.R.drawable.shpe,false,"Bayar dengan ShopeePay e-wallet"));
                    if(paymentCreditDebit.equals("aktif"))paymentList.add(new PaymentMethod("Credit/Debit","Kartu Kredit/Debit", id.co.obnedor.www.larissaapp.R.drawable.creditdebitcard,false,"Bayar dengan Kartu Visa, MasterCard, JBC, atau Amex"));
                    AppHelper.setPaymentMethods(paymentList);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

        }
    }

    public static void setReady(boolean ready) {
        AppHelper.ready = ready;
    }

    public static boolean isReady() {
        return ready;
    }

    /**
     * True when the active network uses Wi-Fi or cellular transport. It does not check that the
     * network actually reaches the internet, and other transports such as Ethernet count as
     * unavailable.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean wifiAvailable = false;
        boolean mobileAvailable = false;
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
           // API 23 and up read the active network's capabilities, where Wi-Fi is tested before
           // cellular; older versions switch on the legacy NetworkInfo type.
           if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.M){
               Network network = connMgr.getActiveNetwork();
               final NetworkCapabilities nc = connMgr.getNetworkCapabilities(network);
               if(nc==null){
                   wifiAvailable = false;
                   mobileAvailable = false;
               }else{
                   if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                       wifiAvailable = true;
                   }else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                           mobileAvailable = true;
                    }else {
                          wifiAvailable = false;
                          mobileAvailable = false;
                    }
               }
           }else{
           	   NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
           	   if(networkInfo==null){
           	   	    wifiAvailable = false;
           	   	    mobileAvailable = false;
			   }else{
				   switch (networkInfo.getType()){
					   case ConnectivityManager.TYPE_WIFI:
						   wifiAvailable = true;
						   break;
					   case ConnectivityManager.TYPE_MOBILE:
						   mobileAvailable = true;
						   break;
					   default:
						   wifiAvailable = false;
                           mobileAvailable = false;
					       break;
				   }
			   }
		   }

        } catch (Exception unused) {
            // Any exception while querying, such as a missing network-state permission, counts as
            // no network.
            wifiAvailable = false;
            mobileAvailable = false;
        }
        return wifiAvailable || mobileAvailable;
    }
}
