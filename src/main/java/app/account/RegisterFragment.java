/*
 * Runs the sign-up screen, showing a phone form or an email/password form depending on the "TAB"
 * argument, plus a Google button. The phone path normalises the number and passes it to
 * VerificationCode. The email path checks the address with Firebase and creates the user, then
 * writes a Firestore "users" document, fetches a JWT through TokenRequester and posts an
 * insertMembers request through ResultMessageFetcher before sending a verification mail. The
 * Google path runs the same Firestore and back-end steps after a credential sign-in, then stores
 * the session in SessionPrefs and restarts the app. The progressDialog field is shared across all
 * these asynchronous steps, and each final branch dismisses it.
 */
package app.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.SignInButton;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.SignInMethodQueryResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import androidx.appcompat.app.AlertDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.larissa.network.ResultMessageFetcher;
import app.larissa.network.TokenRequester;

import id.co.obnedor.www.larissaapp.KebijakanPrivasi;
import id.co.obnedor.www.larissaapp.R;
import id.co.obnedor.www.larissaapp._login.VerificationCode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterFragment extends Fragment {
    /**
     * Its first child is read as a TextView, relabelled "Google" on creation and checked again on
     * click.
     */
    public SignInButton googleButton;
    public FirebaseAuth auth;
    public AppCompatButton createAccountButton;
    /**
     * Replaced each time a sign-up starts and dismissed by whichever asynchronous step ends the
     * flow, so callbacks always act on the most recent dialog.
     */
    public AlertDialog progressDialog;
    /**
     * Shared by all three click listeners, so a click on any of them blocks every other for one
     * second.
     */
    public long lastClickTime = 0;
    /**
     * Written only by the phone field's watcher and read when the create button is pressed in the
     * phone tab.
     */
    public boolean phoneValid = false;
    /**
     * Receives the login session values only after a successful Google sign-up; the email path
     * stores nothing here.
     */
    public SessionPrefs prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The same layout holds both forms, and only their visibility differs between tabs.
        View v = inflater.inflate(R.layout.activity_daftar_fragment_tab, container, false);
        // The arguments must carry "TAB". The value "0" selects the phone form and any other value
        // the email form, and the click listener reuses this final value to choose its branch.
        final String tab = getArguments().getString("TAB");
        LinearLayout emailLayout = v.findViewById(R.id.layout_login_email); //hide show layout based on selected tab
        LinearLayout phoneLayout = v.findViewById(R.id.layout_login_nohp);
        createAccountButton = v.findViewById(R.id.btnLoginCreateAccount);
        if (tab.equals("0")) {
            phoneLayout.setVisibility(View.VISIBLE); //phone
            emailLayout.setVisibility(View.GONE);
        } else {
            emailLayout.setVisibility(View.VISIBLE); //email
            phoneLayout.setVisibility(View.GONE);
        }
        prefs = new SessionPrefs(getActivity());
        auth = FirebaseAuth.getInstance();
        googleButton = v.findViewById(R.id.btnSignGoogle);
        // Assumes the SignInButton's first child is a TextView. The text set here is the one
        // compared in the Google click listener, so changing it disables that listener.
        TextView tx = (TextView) googleButton.getChildAt(0);
        tx.setText("Google");
        TextView txtKebijakanPrivasi = v.findViewById(R.id.txtKebiajakanPrivasi);
        txtKebijakanPrivasi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Debounce: with a previous click at 5000 ms and this one at 5600 ms, the 600 ms
                // gap is under 1000 and the click is ignored.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                Intent i = new Intent(getActivity(), KebijakanPrivasi.class);
                // onActivityResult below acts only on request code 10, so this screen's result is
                // not read here.
                startActivityForResult(i, 3289);
            }
        });

        final AppCompatEditText noHP = (AppCompatEditText) v.findViewById(R.id.txt_daftar_nohp);
        noHP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty text skips the check, so clearing the field leaves phoneValid at its last
                // value.
                String str = editable.toString();
                if (!TextUtils.isEmpty(str)) {
                    // Allows an optional leading plus followed by 10 to 13 digits. "081234567890"
                    // (12 digits) passes, while "0812-3456-7890" fails because of the dashes.
                    phoneValid = str.matches("^[+]?[0-9]{10,13}$");
                }
            }
        });

        final EditText txtEmail = (EditText) v.findViewById(R.id.txt_daftar_email);
        final EditText txtPass = (EditText) v.findViewById(R.id.txt_daftar_email_pass);
        final EditText txtPass2 = (EditText) v.findViewById(R.id.txt_daftar_email_pass_confirm);

        googleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                TextView tx = (TextView) googleButton.getChildAt(0);
                if (tx.getText().toString().equals("Google")) {
                    // The sign-in screen (result under request code 10) and the silent sign-in
                    // both lead to registerWithGoogle.
                    Intent signInIntent = AppHelper.getSignInClient().getSignInIntent();
                    startActivityForResult(signInIntent, 10);
                    signInSilently();
                }
            }
        });

        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                // Uses the tab captured at view creation, so the form that is visible decides
                // which validation runs.
                if (tab.equals("0")) {
                    // phoneValid reflects the last non-empty text, and the trimmed text is read
                    // again below.
                    if (phoneValid) {
                        String phoneNumber = noHP.getText().toString().trim();
                        if (phoneNumber.length() > 5) {
                            // Leading zero: "081234567890" becomes "+6281234567890".
                            if (phoneNumber.substring(0, 1).equals("0")) {
                                phoneNumber = "+62" + phoneNumber.substring(1);
                            } else {
                                // Already "+…" stays unchanged. "6281234567890" gains only a plus
                                // to become "+6281234567890", and "81234567890" becomes
                                // "+6281234567890".
                                phoneNumber = phoneNumber.startsWith("+") ? phoneNumber : (phoneNumber.startsWith("62") ? "+" : "+62") + phoneNumber;
                            }
                            // Verification of the normalised number continues in VerificationCode;
                            // this fragment creates no account on the phone path.
                            Intent i = new Intent(getActivity(), VerificationCode.class);
                            i.putExtra("phoneNumber", phoneNumber);
                            startActivityForResult(i, 1934);
                        } else {
                            AppHelper.showSnackbar(view, "No. handphone tidak valid.");
                        }
                    } else {
                        AppHelper.showSnackbar(view, "No. handphone tidak valid.");
                    }
                } else {
                    // All three inputs are trimmed, so surrounding spaces are not part of the
                    // password that is compared, length-checked or sent to Firebase.
                    String email = txtEmail.getText().toString().trim();
                    String pass = txtPass.getText().toString().trim();
                    String pass2 = txtPass2.getText().toString().trim();

                    // Empty fields are reported before format checks, so an empty email gets the
                    // generic message rather than the address message.
                    if (!email.equals("") && !pass.trim().equals("") && !pass2.equals("")) {
                        if (android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                            if (pass.equals(pass2)) {
                                // More than 5 means at least 6 characters after trimming.
                                if (pass.length() > 5) {
                                    // The dialog opened here stays up through the availability
                                    // check and, if the address is free, through account creation
                                    // until a later step dismisses it.
                                    progressDialog = AppHelper.showLoadingDialog(getActivity());
                                    progressDialog.setMessage("Please wait...");
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();

                                    // pass2 equals pass at this point, so either value could be
                                    // passed.
                                    checkEmailAvailability(email, pass2, view);
                                } else {
                                    AppHelper.showSnackbar(view, "Password minimal 6 karakter.");
                                }
                            } else {
                                AppHelper.showSnackbar(view, "Password tidak cocok.");
                            }
                        } else {
                            AppHelper.showSnackbar(view, "Alamat email tidak valid.");
                        }
                    } else {
                        AppHelper.showSnackbar(view, "Data tidak valid.");
                    }
                }
            }
        });
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10 is handled, and an unsuccessful or cancelled Google result is
        // ignored with no message.
        super.onActivityResult(requestCode, resultCode, data);
        // result of the Google sign-in intent
        if (requestCode == 10) {
            // Reads the sign-in result carried in the returned intent, whether or not the user
            // completed the sign-in.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                registerWithGoogle(result.getSignInAccount());
            }
        }
    }

    /**
     * Only a successful silent sign-in continues; failure is ignored because the interactive
     * sign-in screen is also open.
     */
    public final void signInSilently() {
        AppHelper.getSignInClient().silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {

            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    registerWithGoogle(task.getResult());
                }
            }
        });
    }

    public final void registerWithGoogle(final GoogleSignInAccount acct) {
        // the silent sign-in and the sign-in screen can both bring an account: one sign-up at a time
        if (progressDialog != null && progressDialog.isShowing()) return;
        // Replaces the field, so the callbacks below and the dialog handed to TokenRequester and
        // ResultMessageFetcher all refer to this instance.
        progressDialog = AppHelper.showLoadingDialog(getActivity());
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Builds the Firebase credential from the Google ID token alone, with no access token.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        auth.signInWithCredential(credential)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // The instance ID is requested twice in nested calls, and the token
                            // from the inner call is the one stored as token_device and
                            // SP_LOGIN_LAST_SIGNIN.
                            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(getActivity(), new OnSuccessListener<InstanceIdResult>() {
                                @Override
                                public void onSuccess(InstanceIdResult instanceIdResult) {
                                    // The email is taken from the Google account, not from the
                                    // Firebase user, and is later saved as both LOGIN_EMAIL and
                                    // EMAIL_VALUE.
                                    final String email = acct.getEmail();
                                    // After a successful credential sign-in the current user is
                                    // the one just signed in; its uid names the Firestore document
                                    // and is sent as uid.
                                    final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                                    FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                                        @Override
                                        public void onSuccess(final InstanceIdResult instanceIdResult) {
                                            //write data to Firestore
                                            FirebaseFirestore db = FirebaseFirestore.getInstance();

                                            Map<String, Object> doc = new HashMap<>();
                                            doc.put("email", acct.getEmail());
                                            doc.put("name", acct.getDisplayName());
                                            doc.put("token_device", instanceIdResult.getToken());
                                            // The document id is the Firebase uid, and set
                                            // replaces any existing document for that uid with
                                            // these three fields.
                                            db.collection("users").document(user.getUid()).set(doc).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    //after success using firestore, then invoke back-end api
                                                    //insert key for this account, name,email,token_id, authType
                                                    final TokenRequester tokenRequester = new TokenRequester(null, progressDialog);
                                                    tokenRequester.fetchToken(new TokenRequester.TokenCallback() {
                                                        @Override
                                                        public void onTokenReceived(String jwtToken) {
                                                            // Only a non-empty token leads to the insertMembers
                                                            // request.
                                                            if (jwtToken.length() > 0) {
                                                                HashMap<String, String> data = new HashMap<>();
                                                                data.put("funcName", "insertMembers");
                                                                data.put("uid", user.getUid());
                                                                data.put("email", acct.getEmail());
                                                                data.put("nama_akun", acct.getDisplayName());
                                                                // Google accounts send "-" for password and phone,
                                                                // since neither exists for this sign-up type.
                                                                data.put("pass", "-");
                                                                data.put("phone", "-");
                                                                data.put("token_id", jwtToken);
                                                                data.put("auth", "GOOGLE");
                                                                // The map is wrapped by AppHelper, and its JSON
                                                                // string is posted together with the JWT.
                                                                JSONObject postingParam = AppHelper.buildAndroRequest(data);
                                                                ResultMessageFetcher resultMessage = new ResultMessageFetcher(postingParam.toString(), jwtToken, null, progressDialog);
                                                                resultMessage.fetchMessage(new ResultMessageFetcher.MessageCallback() {
                                                                    @Override
                                                                    public void onMessage(String resultCode, String resultMessage) {
                                                                        // A null code only closes the dialog and shows no
                                                                        // message, and the Firebase sign-in from above is
                                                                        // kept.
                                                                        if (resultCode != null) {
                                                                            // "9" is the only code treated as success; any other
                                                                            // non-null code runs googleSignUpFailed.
                                                                            if (resultCode.equals("9")) {
                                                                                //registration success.
                                                                                prefs.putBoolean("LOGIN_OK", true);
                                                                                // The phone and customer id values are stored empty
                                                                                // because the Google flow has none, and the JWT is
                                                                                // kept for later API calls.
                                                                                prefs.putString("LOGIN_TYPE", "GOOGLE");
                                                                                prefs.putString("LOGIN_EMAIL", email);
                                                                                prefs.putString("NAMA_CUST_VALUE", acct.getDisplayName());
                                                                                prefs.putString("LOGIN_PHONE_NUMBER", "");
                                                                                prefs.putString("NO_HANPHONE_VALUE", "");
                                                                                prefs.putString("EMAIL_VALUE", email);
                                                                                prefs.putString("LOGIN_ID_CUST", "");
                                                                                prefs.putString("API_TOKEN_JWT", jwtToken);
                                                                                prefs.putString("SP_LOGIN_LAST_SIGNIN", instanceIdResult.getToken());
                                                                                //proceed to home
                                                                                AppHelper.restartApp(AppHelper.getMainActivity());
                                                                            } else {
                                                                                // The Firestore document written above is not
                                                                                // removed here; only the sign-in is undone.
                                                                                googleSignUpFailed();
                                                                            }
                                                                        } else {
                                                                            progressDialog.dismiss();
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            }).addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(Exception e) {
                                                    // Reached when the Firestore write fails, before any
                                                    // back-end call is made.
                                                    googleSignUpFailed();
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        } else {
                            // A failed credential sign-in only closes the dialog and shows no
                            // message.
                            progressDialog.dismiss();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // On a failed task both the complete and the failure listener run, so
                        // dismiss is reached from each.
                        progressDialog.dismiss();
                    }
                });
    }

    // a Google sign-up whose profile or member record cannot be stored: the dialog goes and the account is signed out
    private void googleSignUpFailed() {
        // Unlike the email path, the Firebase account is kept, and the user is only signed out.
        progressDialog.dismiss();
        FirebaseAuth.getInstance().signOut();
        Toast.makeText(getActivity(), "account registration failed.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs with the loading dialog already shown. A non-empty list of sign-in methods means the
     * address is taken, and an empty or null list goes on to create the user. A failed lookup
     * shows a toast, and the dismiss at the end is reached only by the taken and failed branches.
     */
    public final void checkEmailAvailability(final String email, final String password, final View view) {
        auth.fetchSignInMethodsForEmail(email)
                .addOnCompleteListener(new OnCompleteListener<SignInMethodQueryResult>() {
                    public void onComplete(Task<SignInMethodQueryResult> task) {
                        if (task.isSuccessful()) {
                            SignInMethodQueryResult result = task.getResult();
                            if (result != null && result.getSignInMethods() != null) {
                                if (result.getSignInMethods().size() > 0) {
                                    // Any registered provider, including a Google sign-in for the
                                    // same address, counts as taken.
                                    AppHelper.showSnackbar(view, "Email sudah digunakan.");
                                } else {
                                    // email not in use yet: the dialog stays open while the account is created
                                    createEmailUser(email, password, view);
                                    return;
                                }
                            } else {
                                // A missing result or method list is treated like an unused
                                // address.
                                createEmailUser(email, password, view);
                                return;
                            }

                        } else {
                            Toast.makeText(getActivity(), "There is a problem, please try again later.", Toast.LENGTH_SHORT).show();
                        }
                        // Skipped by the two create branches through their return, which leaves
                        // the dialog open for createEmailUser.
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Creating the user also signs it in, which is why getCurrentUser below returns the new
     * account. On failure the dialog closes with a toast, and on success the Firestore, token and
     * back-end steps mirror the Google flow.
     */
    public final void createEmailUser(final String email, final String pass, final View view) {
        auth.createUserWithEmailAndPassword(email, pass)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {

                            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(getActivity(), new OnSuccessListener<InstanceIdResult>() {
                                @Override
                                public void onSuccess(InstanceIdResult instanceIdResult) {
                                    final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                                    FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                                        @Override
                                        public void onSuccess(InstanceIdResult instanceIdResult) {
                                            //write data to Firestore
                                            FirebaseFirestore db = FirebaseFirestore.getInstance();

                                            Map<String, Object> doc = new HashMap<>();
                                            doc.put("email", email);
                                            // Email accounts have no display name at this point,
                                            // so the same placeholder goes to Firestore and to the
                                            // back end as nama_akun.
                                            doc.put("name", "No Name");
                                            doc.put("token_device", instanceIdResult.getToken());
                                            db.collection("users").document(user.getUid()).set(doc).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    //after success using firestore, then invoke back-end api
                                                    //insert key for this account, name,email,token_id, authType
                                                    final TokenRequester tokenRequester = new TokenRequester(null, progressDialog);
                                                    tokenRequester.fetchToken(new TokenRequester.TokenCallback() {
                                                        @Override
                                                        public void onTokenReceived(String jwtToken) {
                                                            if (jwtToken.length() > 0) {
                                                                HashMap<String, String> data = new HashMap<>();
                                                                data.put("funcName", "insertMembers");
                                                                data.put("uid", user.getUid());
                                                                data.put("email", email);
                                                                data.put("nama_akun", "No Name");
                                                                data.put("pass", "-");
                                                                data.put("phone", "-");
                                                                data.put("token_id", jwtToken);
                                                                // Marks the member as an email/password account for
                                                                // the back end, whereas the Google path sends
                                                                // "GOOGLE".
                                                                data.put("auth", "EMAIL_PASSWD");
                                                                JSONObject postingParam = AppHelper.buildAndroRequest(data);
                                                                ResultMessageFetcher resultMessage = new ResultMessageFetcher(postingParam.toString(), jwtToken, null, progressDialog);
                                                                resultMessage.fetchMessage(new ResultMessageFetcher.MessageCallback() {
                                                                    @Override
                                                                    public void onMessage(String resultCode, String resultMessage) {
                                                                        if (resultCode != null) {
                                                                            // Success stores no session values; the user is sent
                                                                            // a verification mail instead and must sign in
                                                                            // later.
                                                                            if (resultCode.equals("9")) {
                                                                                //registration success.
                                                                                //send verification email
                                                                                requestVerificationEmail(view, email);
                                                                            } else {
                                                                                // Any other code removes the Firebase account
                                                                                // through emailSignUpFailed.
                                                                                emailSignUpFailed(user);
                                                                            }
                                                                        } else {
                                                                            // A null code only closes the dialog, and the newly
                                                                            // created account stays signed in.
                                                                            progressDialog.dismiss();
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            }).addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(Exception e) {
                                                    // A failed Firestore write removes the newly created
                                                    // account before any back-end call.
                                                    emailSignUpFailed(user);
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        } else {
                            // Covers every creation failure, such as a weak password or a network
                            // error, with the same message.
                            progressDialog.dismiss();
                            Toast.makeText(getActivity(), "account registration failed.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    // no member record: the new account is removed so the address can sign up again
    private void emailSignUpFailed(FirebaseUser user) {
        // The dialog is dismissed first so the failure toast is not shown behind it.
        progressDialog.dismiss();
        // The returned deletion task is not observed, so the toast appears whether or not the
        // deletion succeeds.
        user.delete();
        Toast.makeText(getActivity(), "account registration failed.", Toast.LENGTH_SHORT).show();
    }

    public final void requestVerificationEmail(final View view, final String email) {
        // The newly created account is still signed in here, because nothing since
        // createUserWithEmailAndPassword has signed it out.
        FirebaseAuth.getInstance().getCurrentUser().sendEmailVerification()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Signing out after the mail is sent means the user has to verify and
                            // then sign in again to get a session.
                            FirebaseAuth.getInstance().signOut();
                            progressDialog.dismiss();
                            // Built on the main activity rather than this fragment's activity,
                            // because that activity is finished just below.
                            SweetAlertDialog dialog = new SweetAlertDialog(AppHelper.getMainActivity(), SweetAlertDialog.SUCCESS_TYPE);
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setTitleText("Informasi");
                            dialog.setContentText("Email verifikasi terkirim. mohon cek email kembali.");
                            dialog.show();
                        } else {
                            progressDialog.dismiss();
                            // Uses the application context, which does not depend on this fragment
                            // still being attached.
                            Toast.makeText(AppHelper.getAppContext(), "Gagal mengirim email verifikasi.", Toast.LENGTH_SHORT).show();
                        }
                        // the user may have left the screen while the mail was sent
                        if (getActivity() != null) {
                            // Runs after both outcomes, so the registration screen closes whether
                            // or not the mail was sent.
                            getActivity().finish();
                        }
                    }
                });

    }
}
