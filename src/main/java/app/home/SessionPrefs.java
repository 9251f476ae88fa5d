/*
 * Wraps one private SharedPreferences file holding the login session and customer profile, read
 * through getters that return defaults when a key is unset. Writes go through putString and
 * putBoolean, which commit synchronously. clearAll wipes the same file asynchronously with apply.
 * The avatar bitmap lives only in a static field, so it is shared by every instance and is not
 * written to the file.
 */
package app.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

public class SessionPrefs {

    public static Bitmap avatarBitmap;
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    public SessionPrefs(Context context) {
        prefs = context.getSharedPreferences("spLarissaAppJASJHBNAsu213", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Static, so it can be called without an instance; apply returns before the write reaches
     * disk.
     */
    public static void clearAll(Context mContext) {
        mContext.getSharedPreferences("spLarissaAppJASJHBNAsu213", Context.MODE_PRIVATE).edit().clear().apply(); // apply secara async
    }

    /**
     * commit blocks until the write finishes, so a caller on the main thread waits for disk.
     */
    public void putString(String key, String value){
        editor.putString(key, value);
        editor.commit();
    }

    public void putBoolean(String key, boolean value){
        editor.putBoolean(key, value);
        editor.commit();
    }

    public String getBadgeCount() {
        return prefs.getString("SP_BADGE_KERANJANG", "0");
    }

    public Bitmap getAvatarBitmap() {
        return avatarBitmap;
    }
    public void setAvatarBitmap(Bitmap bitmap) { avatarBitmap = bitmap; }

    public String getEmail() {
        return prefs.getString("EMAIL_VALUE", "");
    }
    /**
     * Returns "" when unset; ReservasiFragment treats any length other than 13 as not verified.
     */
    public String getCustomerId(){
        return prefs.getString("ID_CUST_VALUE", "");
    }
    public String getLoginAvatar() {
        return prefs.getString("LOGIN_AVATAR", "");
    }
    public String getCustomerName(){
        return prefs.getString("NAMA_CUST_VALUE", "");
    }
    public String getGeraiCustomerName() {
        return prefs.getString("NAMA_CUSTOMER_GERAI", "");
    }
    public String getPhoneNumber(){
        return prefs.getString("NO_HANPHONE_VALUE", "");
    }
    public String getLoginPhone(){
        return prefs.getString("LOGIN_PHONE_NUMBER", "");
    }
    public String getLoginType(){
        return prefs.getString("LOGIN_TYPE", "");
    }
    /**
     * Returns false when the flag has never been written.
     */
    public Boolean isLoggedIn(){
        return prefs.getBoolean("LOGIN_OK", false);
    }
    public String getLastSignIn(){
        return prefs.getString("SP_LOGIN_LAST_SIGNIN", "");
    }
    public String getBirthDate(){
        return prefs.getString("TGL_LAHIR_VALUE", "");
    }
    public String getApiToken(){
        return prefs.getString("API_TOKEN_JWT", "");
    }

}
