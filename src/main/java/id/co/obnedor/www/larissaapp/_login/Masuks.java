/*
 * Signs a user in with either a Google account or a typed email or phone number plus password,
 * going through Firebase Auth first. After sign-in it stores the device's instance-ID token in the
 * Firestore "users" document for that uid, then asks the app's backend either to register the
 * member (Google) or to look the member up (password). Only a positive backend answer fills
 * SessionPrefs and restarts the app. Failures dismiss the shared loading dialog, and some also
 * sign the Firebase user out. A TextWatcher sets the phone or email flags that the sign-in button
 * reads, and all four click handlers share one debounce timestamp.
 */
package id.co.obnedor.www.larissaapp._login;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.larissa.network.ResultMessageFetcher;
import app.larissa.network.SecondaryResultArrayFetcher;
import app.larissa.network.TokenRequester;

import id.co.obnedor.www.larissaapp.KebijakanPrivasi;
import id.co.obnedor.www.larissaapp.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen with two routes: Google sign-in, and email or phone number with a password. Both
 * end by writing the session values to SessionPrefs and calling restartApp. progressDialog is
 * a field because the callbacks in both chains, and the fetchers it is handed to, work on the same
 * instance.
 */
public class Masuks extends AppCompatActivity {
    /**
     * Its first child view is cast to TextView. Its label is set to "Google" in onCreate, and the
     * click handler only starts sign-in while the label still reads exactly that.
     */
    public SignInButton googleSignInButton;
    /**
     * Built in onCreate before any listener is attached. Both sign-in routes write their session
     * keys into it, and the password route also reads the backend API token from it.
     */
    public SessionPrefs sessionManager;
    public FirebaseAuth firebaseAuth;
    /**
     * Replaced with a new dialog each time a sign-in or a verification send starts. Every callback
     * dismisses whichever instance is current, so it must be non-null before any of them runs.
     */
    public androidx.appcompat.app.AlertDialog progressDialog;
    /**
     * The click handler on this button runs the email or phone number plus password sign-in.
     */
    public AppCompatButton createAccountButton;
    /**
     * Shared by all four click listeners, so a click on any of them blocks the others for one
     * second as well.
     */
    public long lastClickTime = 0;
    /**
     * Written only by the user field's TextWatcher, which leaves at most one of the two true. The
     * sign-in button refuses to proceed when both are false.
     */
    public boolean emailLogin = false, phoneLogin = false;

    /**
     * Tries to get the Google account without showing UI. A successful result goes through the
     * same firebaseAuthWithGoogle path as the interactive sign-in result in onActivityResult.
     */
    public final void startGoogleSignIn(){
        AppHelper.getSignInClient()
                .silentSignIn()
                .addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        // A silent sign-in that does not succeed leads to nothing further from
                        // this method.
                        if(task.isSuccessful()){
                            firebaseAuthWithGoogle(task.getResult());
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                    }
                });
    }

    // a Google sign-in that cannot be stored: the dialog goes and the account is signed out
    private void googleSignInFailed() {
        progressDialog.dismiss();
        FirebaseAuth.getInstance().signOut();
        Toast.makeText(getApplicationContext(), "Login gagal.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Links a Google account to Firebase, then chains several steps: instance-ID token, Firestore
     * user document, backend JWT, and the backend insertMembers call. Each step starts only from
     * the previous step's success callback, so the loading dialog stays up across all of them.
     */
    public final void firebaseAuthWithGoogle(final GoogleSignInAccount account){
        // The silent sign-in and the sign-in screen can both bring an account: the one that
        // comes while a sign-in is running is dropped.
        if (progressDialog != null && progressDialog.isShowing()) return;
        // The dialog is created after the guard above, so the isShowing check can catch a second
        // account that arrives while this one is still being processed.
        progressDialog = AppHelper.showLoadingDialog(Masuks.this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Only the Google ID token is passed; the access-token argument is null.
        AuthCredential credential = GoogleAuthProvider
                .getCredential(account.getIdToken(), null);
        firebaseAuth
                .signInWithCredential(credential)
                .addOnCompleteListener(Masuks.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if(task.isSuccessful()){

                            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(Masuks.this,
                                    new OnSuccessListener<InstanceIdResult>() {
                                        @Override
                                        public void onSuccess(InstanceIdResult instanceIdResult) {
                                            // The email is read from the Google account, not from
                                            // the Firebase user, and is reused for both session
                                            // keys written at the end.
                                            final String email = account.getEmail();
                                            // Read after signInWithCredential has succeeded, so
                                            // the uid used for the Firestore document belongs to
                                            // the account just signed in.
                                            final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                                            FirebaseInstanceId.getInstance()
                                                    .getInstanceId()
                                                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                                                        @Override
                                                        public void onSuccess(InstanceIdResult tokenResult) {
                                                            // The document holds the email, the display name and
                                                            // the instance-ID token under token_device.
                                                            final Map<String, Object> doc = new HashMap<>();
                                                            doc.put("email", account.getEmail());
                                                            doc.put("name", account.getDisplayName());
                                                            doc.put("token_device", tokenResult.getToken());
                                                            // set without merge options replaces the whole
                                                            // users/{uid} document with these three fields on
                                                            // every Google sign-in.
                                                            FirebaseFirestore.getInstance()
                                                                    .collection("users")
                                                                    .document(user.getUid())
                                                                    .set(doc)
                                                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                        @Override
                                                                        public void onSuccess(Void aVoid) {
                                                                            // Gets the backend token that authorises the
                                                                            // following request. The same token is later saved
                                                                            // as API_TOKEN_JWT.
                                                                            new TokenRequester(null, progressDialog).fetchToken(new TokenRequester.TokenCallback() {
                                                                                @Override
                                                                                public void onTokenReceived(String token) {
                                                                                    // An empty token ends the chain in this callback,
                                                                                    // and nothing here dismisses the dialog.
                                                                                    if (token.length() > 0){
                                                                                        HashMap<String, String> maps = new HashMap<>();
                                                                                        // Registers the Google member with the backend.
                                                                                        // Password and phone are sent as "-" and auth as
                                                                                        // "GOOGLE", since this route has neither.
                                                                                        maps.put("funcName", "insertMembers");
                                                                                        maps.put("uid", user.getUid());
                                                                                        maps.put("email", account.getEmail());
                                                                                        maps.put("nama_akun", account.getDisplayName());
                                                                                        maps.put("pass", "-");
                                                                                        maps.put("phone", "-");
                                                                                        maps.put("token_id", token);
                                                                                        maps.put("auth", "GOOGLE");
                                                                                        // The key-value map is wrapped by
                                                                                        // AppHelper.buildAndroRequest and sent as a JSON
                                                                                        // string along with the backend token.
                                                                                        final JSONObject request = AppHelper.buildAndroRequest(maps);
                                                                                        new ResultMessageFetcher(request.toString(), token,
                                                                                                null, progressDialog)
                                                                                                .fetchMessage(new ResultMessageFetcher.MessageCallback() {
                                                                                                    @Override
                                                                                                    public void onMessage(String status, String message) {
                                                                                                        // A null status only closes the dialog: the Firebase
                                                                                                        // user stays signed in and no message is shown.
                                                                                                        if(status != null){
                                                                                                            // Only status "9" counts as success here: it writes
                                                                                                            // the session and restarts.
                                                                                                            if(status.equals("9")){

                                                                                                                sessionManager.putBoolean("LOGIN_OK", true);
                                                                                                                sessionManager.putString("LOGIN_TYPE", "GOOGLE");
                                                                                                                sessionManager.putString("LOGIN_EMAIL", email);
                                                                                                                sessionManager.putString("NAMA_CUST_VALUE", account.getDisplayName());
                                                                                                                // Phone and customer-ID keys are cleared to empty
                                                                                                                // strings, so values from an earlier session do not
                                                                                                                // carry over.
                                                                                                                sessionManager.putString("LOGIN_PHONE_NUMBER", "");
                                                                                                                sessionManager.putString("NO_HANPHONE_VALUE", "");
                                                                                                                sessionManager.putString("EMAIL_VALUE", email);
                                                                                                                sessionManager.putString("LOGIN_ID_CUST", "");
                                                                                                                // The backend token and the instance-ID token are
                                                                                                                // both kept. API_TOKEN_JWT is the token that
                                                                                                                // authorised insertMembers, and SP_LOGIN_LAST_SIGNIN
                                                                                                                // is the device token also written to Firestore.
                                                                                                                sessionManager.putString("API_TOKEN_JWT", token);
                                                                                                                sessionManager.putString("SP_LOGIN_LAST_SIGNIN", tokenResult.getToken());
                                                                                                                // Restarts through the application context rather
                                                                                                                // than finishing this activity. The session values
                                                                                                                // must be written before this call.
                                                                                                                AppHelper.restartApp(AppHelper.getAppContext());
                                                                                                            }
                                                                                                            else{
                                                                                                                // Any non-null status other than "9" goes here. It
                                                                                                                // differs from the null case by also signing out of
                                                                                                                // Firebase and showing "Login gagal.".
                                                                                                                googleSignInFailed();
                                                                                                            }
                                                                                                        }
                                                                                                        else{
                                                                                                            progressDialog.dismiss();
                                                                                                        }
                                                                                                    }
                                                                                                });
                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                    })
                                                                    .addOnFailureListener(new OnFailureListener() {
                                                                        @Override
                                                                        public void onFailure(Exception e) {
                                                                            // If the Firestore write fails, no backend call is
                                                                            // made and the Firebase sign-in is undone.
                                                                            googleSignInFailed();
                                                                        }
                                                                    });
                                                        }
                                                    });
                                        }
                                    });
                        }
                        else{
                            // An unsuccessful sign-in task only closes the dialog, with no
                            // message. The failure listener below does the same on an exception.
                            progressDialog.dismiss();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Sends a verification mail to the current Firebase user. Two preconditions hold for its one
     * caller in the unverified-email dialog: a signed-in user must exist and progressDialog must
     * already be showing, since both branches dismiss it.
     */
    public final void sendVerificationEmail(){
        FirebaseAuth.getInstance().getCurrentUser()
                .sendEmailVerification()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if(task.isSuccessful()){
                            // The user is signed out once the mail is sent, so the next password
                            // sign-in checks the verification flag again.
                            FirebaseAuth.getInstance().signOut();
                            progressDialog.dismiss();
                            SweetAlertDialog dialog = new SweetAlertDialog(Masuks.this, SweetAlertDialog.SUCCESS_TYPE);
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setTitleText("Informasi");
                            dialog.setContentText("Email verifikasi terkirim. mohon cek email kembali.");
                            dialog.show();
                        }
                        else{
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Gagal mengirim email verifikasi.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 5435 is the request code used when LupaPassword is opened. Any non-null result data is
        // shown as a sent reset email, whatever resultCode is.
        if(requestCode == 5435 && data != null){
            SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitleText("Informasi");
            dialog.setContentText("Reset password sukses dikirim.\nMohon cek kembali email anda.");
            dialog.show();
        }
        // 10 is the request code of the Google sign-in intent started from the sign-in button.
        if (requestCode == 10){
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // A cancelled or failed interactive sign-in is ignored here, with no message.
            if(result.isSuccess()){
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = result.getSignInAccount();
                firebaseAuthWithGoogle(account);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // firebaseAuth and sessionManager are set before any listener is attached, because the
        // click handlers and callbacks use both.
        setContentView(R.layout.activity_masuk);
        firebaseAuth = FirebaseAuth.getInstance();
        sessionManager = new SessionPrefs(getApplicationContext());
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar){
            // With the up arrow enabled, onOptionsItemSelected maps android.R.id.home to
            // onBackPressed.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("Masuk");
        }

        TextView txtKebiajakanPrivasi = findViewById(R.id.txtKebiajakanPrivasi);
        txtKebiajakanPrivasi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore clicks within one second of the previous one
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                // The timestamp is recorded before starting the activity, so a second tap within
                // one second is dropped.
                lastClickTime = SystemClock.elapsedRealtime();
                Intent i = new Intent(getApplicationContext(), KebijakanPrivasi.class);
                // 3289 has no branch in onActivityResult, so the privacy screen's result is not
                // acted on.
                startActivityForResult(i, 3289);
            }
        });

        googleSignInButton = findViewById(R.id.btnSignGoogle);
        // The label is changed by finding the TextView inside SignInButton as child 0. This relies
        // on that child layout.
        TextView textView = (TextView) googleSignInButton.getChildAt(0);
        textView.setText("Google");
        googleSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                TextView textView = (TextView) googleSignInButton.getChildAt(0);
                // Sign-in starts only while the label reads "Google", the text set just above.
                if (textView.getText().toString().equals("Google")){
                    Intent signInIntent = AppHelper.getSignInClient()
                            .getSignInIntent();
                    // Both the interactive intent and the silent sign-in are started. Either may
                    // deliver an account, and firebaseAuthWithGoogle drops one that arrives while
                    // the dialog is showing.
                    startActivityForResult(signInIntent, 10);
                    startGoogleSignIn();
                }
            }
        });

        final AppCompatEditText userInput = findViewById(R.id.txt_masuk_user);
        final EditText passwordInput = findViewById(R.id.txt_masuk_password);

        userInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit reclassifies the whole text, so the flags always describe the current
                // field content, not the text as it stood when typing began.
                String textForm = editable.toString();
                if(!TextUtils.isEmpty(textForm)){
                    // An optional leading "+" and then 10 to 13 digits. "081234567890" (12 digits)
                    // counts as a phone number, while "0812345" (7 digits) and "0812-3456-7890" do
                    // not.
                    if(textForm.matches("^[+]?[0-9]{10,13}$")){
                        phoneLogin = true;
                    }
                    else if(Patterns.EMAIL_ADDRESS.matcher(textForm).matches()){
                        phoneLogin = false;
                        emailLogin = true;
                        // The return skips the line below, which would otherwise clear emailLogin
                        // again.
                        return;
                    }
                    else{
                        phoneLogin = false;
                    }
                    // Reached from both the phone branch and the neither branch, so email is off
                    // in both.
                    emailLogin = false;

                }
                else{
                    phoneLogin = false;
                    emailLogin = false;
                }
            }
        });

        createAccountButton = findViewById(R.id.btnLoginMasukCreateAccount);
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                // Both fields are trimmed before validation, so surrounding spaces neither count
                // toward the six-character minimum nor reach Firebase.
                String usernameText = userInput.getText().toString().trim();
                String password = passwordInput.getText().toString().trim();
                String errMessage;

                // Both flags false means the text was empty, or was neither a 10 to 13 digit
                // number nor an email address.
                if(!phoneLogin && !emailLogin){
                    errMessage = "Email/Password tidak valid.";
                }
                else {
                    // More than 5 means at least six characters after trimming. For example,
                    // "abc12" gives the error below, while "abc123" proceeds.
                    if(password.length() > 5){
                        // A new dialog replaces any earlier one in the shared field, so the
                        // callbacks below dismiss this one.
                        progressDialog = AppHelper.showLoadingDialog(Masuks.this);
                        progressDialog.setMessage("Please wait...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        // Phone numbers are sent in +62 format
                        if(phoneLogin){
                            String phoneNumber;
                            // Phone numbers are rewritten with the +62 prefix. For example,
                            // "081234567890", "81234567890" and "6281234567890" become
                            // "+6281234567890"; a number with "+" is kept.
                            if(usernameText.substring(0, 1).equals("0")){
                                phoneNumber = "+62"+usernameText.substring(1);
                            }
                            else{
                                // Text starting with "0" took the branch above. Here "+" is kept
                                // as is, "62" gets only "+" in front, and anything else gets
                                // "+62".
                                phoneNumber = usernameText.startsWith("+") ? usernameText : (usernameText.startsWith("62") ? "+" : "+62")+usernameText;
                            }
                            usernameText = phoneNumber;
                        }

                        // Whether it is an email or a rewritten phone number, the user text is
                        // passed to Firebase as the email of an email-and-password sign-in.
                        firebaseAuth.signInWithEmailAndPassword(usernameText, password)
                                .addOnCompleteListener(Masuks.this, new OnCompleteListener<AuthResult>() {
                                    @Override
                                    public void onComplete(Task<AuthResult> task) {
                                        SweetAlertDialog dialog;
                                        if(task.isSuccessful()){
                                            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                                            // Only a verified email continues to the Firestore and
                                            // backend steps; an unverified one is offered a new
                                            // verification mail.
                                            if(user.isEmailVerified()){
                                                final String email = user.getEmail();
                                                FirebaseInstanceId.getInstance()
                                                        .getInstanceId()
                                                        .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>(
                                                        ) {
                                                            @Override
                                                            public void onSuccess(InstanceIdResult tokenResult) {
                                                                final Map<String, Object> doc = new HashMap<>();
                                                                doc.put("email", email);
                                                                // Unlike the Google route, the document written here
                                                                // has no name, and set replaces any name stored
                                                                // earlier.
                                                                doc.put("token_device", tokenResult.getToken());
                                                                FirebaseFirestore.getInstance()
                                                                        .collection("users")
                                                                        .document(user.getUid())
                                                                        .set(doc)
                                                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                            @Override
                                                                            public void onSuccess(Void aVoid) {

                                                                                HashMap<String, String> maps = new HashMap<>();
                                                                                // Looks the member up by the Firebase email through
                                                                                // selectMembersLoginNewVersion. The backend token
                                                                                // comes from SessionPrefs, not from a new
                                                                                // TokenRequester call.
                                                                                maps.put("funcName", "selectMembersLoginNewVersion");
                                                                                maps.put("usr", email);
                                                                                final JSONObject request = AppHelper.buildAndroRequest(maps);

                                                                                new SecondaryResultArrayFetcher(
                                                                                        request.toString(),
                                                                                        sessionManager.getApiToken(),
                                                                                        null,
                                                                                        progressDialog,
                                                                                        null,
                                                                                        null
                                                                                ).fetchResults(new SecondaryResultArrayFetcher.ArrayCallback() {
                                                                                    @Override
                                                                                    public void onSuccess(JSONArray rows, String status) {
                                                                                        // For status "112" the sign-in is undone and
                                                                                        // AppHelper.fetchApiToken is called with the session
                                                                                        // store, with no message shown. The user has to
                                                                                        // press the button again.
                                                                                        if(status.equals("112")){
                                                                                            progressDialog.dismiss();
                                                                                            FirebaseAuth.getInstance().signOut();
                                                                                            AppHelper.fetchApiToken(sessionManager,
                                                                                                    null,
                                                                                                    progressDialog);
                                                                                        }
                                                                                        else if(status.equals("20")){
                                                                                            progressDialog.dismiss();
                                                                                            FirebaseAuth.getInstance().signOut();
                                                                                            SweetAlertDialog dialog = new SweetAlertDialog(Masuks.this, SweetAlertDialog.WARNING_TYPE);
                                                                                            dialog.setCanceledOnTouchOutside(false);
                                                                                            dialog.setTitleText("Informasi");
                                                                                            dialog.setContentText("Login tidak terdaftar.");
                                                                                            dialog.show();
                                                                                        }
                                                                                        else if(rows != null){
                                                                                            try {
                                                                                                int rowCount = rows.length();

                                                                                                // Each row overwrites the same session keys and
                                                                                                // calls AppHelper.restartApp, so the values from the last
                                                                                                // row are the ones kept.
                                                                                                for (int i = 0; i < rowCount; i++){
                                                                                                    JSONObject childObject = rows.getJSONObject(i);

                                                                                                    sessionManager.putBoolean("LOGIN_OK", true);
                                                                                                    // The login type is taken from the row's "auth"
                                                                                                    // value, unlike the Google route, which always
                                                                                                    // writes "GOOGLE".
                                                                                                    sessionManager.putString("LOGIN_TYPE", childObject.getString("auth"));
                                                                                                    sessionManager.putString("LOGIN_EMAIL", email);
                                                                                                    sessionManager.putString("NAMA_CUST_VALUE", childObject.getString("nama_akun"));
                                                                                                    sessionManager.putString("LOGIN_PHONE_NUMBER", "");
                                                                                                    sessionManager.putString("NO_HANPHONE_VALUE", "");
                                                                                                    sessionManager.putString("EMAIL_VALUE", email);
                                                                                                    sessionManager.putString("LOGIN_ID_CUST", "");
                                                                                                    // LOGIN_AVATAR is written only on this route; the
                                                                                                    // Google route leaves whatever value was stored
                                                                                                    // before.
                                                                                                    sessionManager.putString("LOGIN_AVATAR", childObject.getString("avatar"));
                                                                                                    sessionManager.putString("SP_LOGIN_LAST_SIGNIN", tokenResult.getToken());
                                                                                                    AppHelper.restartApp(AppHelper.getAppContext());
                                                                                                }
                                                                                            } catch (JSONException e) {
                                                                                                e.printStackTrace();
                                                                                            }
                                                                                        }
                                                                                        else{
                                                                                            progressDialog.dismiss();
                                                                                        }
                                                                                    }
                                                                                });
                                                                            }
                                                                        })
                                                                        .addOnFailureListener(new OnFailureListener() {
                                                                            @Override
                                                                            public void onFailure(Exception e) {
                                                                                // If the Firestore write fails, no backend lookup is
                                                                                // made and the Firebase sign-in is undone.
                                                                                progressDialog.dismiss();
                                                                                FirebaseAuth.getInstance().signOut();

                                                                            }
                                                                        });

                                                            }
                                                        }).addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(Exception e) {
                                                        // A failed instance-ID request also undoes the
                                                        // Firebase sign-in before anything is written.
                                                        progressDialog.dismiss();
                                                        FirebaseAuth.getInstance().signOut();

                                                    }
                                                });
                                                // The return keeps control away from dialog.show()
                                                // below, since no SweetAlertDialog is assigned on
                                                // this path.
                                                return;
                                            }
                                            else{
                                                // The unverified user is not signed out here.
                                                // sendVerificationEmail signs them out only after
                                                // the mail is sent.
                                                progressDialog.dismiss();
                                                dialog = new SweetAlertDialog(Masuks.this, SweetAlertDialog.WARNING_TYPE);
                                                dialog.setCanceledOnTouchOutside(false);
                                                dialog.setTitleText("Informasi");
                                                dialog.setContentText("Email belum terverifikasi, kirim verifikasi ?");
                                                dialog.setCancelText("Batal");
                                                dialog.setConfirmText("Ya");
                                                dialog.showCancelButton(true);
                                                dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog dialog) {
                                                        // A fresh loading dialog is set up because
                                                        // sendVerificationEmail dismisses progressDialog in
                                                        // both of its outcomes.
                                                        progressDialog = AppHelper.showLoadingDialog(Masuks.this);
                                                        progressDialog.setMessage("Please wait...");
                                                        progressDialog.setCancelable(false);
                                                        progressDialog.show();
                                                        sendVerificationEmail();
                                                        dialog.cancel();
                                                    }
                                                });}
                                        }
                                        else{
                                            // Any unsuccessful sign-in, whether a wrong password
                                            // or an unknown account, gets the same "Login tidak
                                            // terdaftar." message.
                                            progressDialog.dismiss();
                                            dialog = new SweetAlertDialog(Masuks.this, SweetAlertDialog.WARNING_TYPE);
                                            dialog.setCanceledOnTouchOutside(false);
                                            dialog.setTitleText("Informasi");
                                            dialog.setContentText("Login tidak terdaftar.");                                        }
                                        // Shows whichever dialog the branch above built: the
                                        // verification prompt or the failure notice.
                                        dialog.show();
                                    }
                                });
                        // This return skips the snackbar below, whose message is never assigned on
                        // this path.
                        return;
                    }
                    else{
                        // With a recognised user field, the password being too short is the only
                        // remaining reason for an error.
                        errMessage = "Password minimal 6 karakter.";
                    }
                }
                // Reached only on validation errors; the sign-in itself reports through dialogs.
                AppHelper.showSnackbar(view, errMessage);
            }
        });

        TextView txt_lupa_pwd = findViewById(R.id.txt_lupa_pwd);
        txt_lupa_pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                Intent i = new Intent(getApplicationContext(), LupaPassword.class);
                // Uses the same request code, 5435, that onActivityResult checks to show the
                // reset-sent notice.
                startActivityForResult(i, 5435);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, so no selection is passed on to the superclass.
        return true;
    }
}
