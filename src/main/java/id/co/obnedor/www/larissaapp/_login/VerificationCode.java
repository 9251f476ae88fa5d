/*
 * Verifies the phone number passed in the "phoneNumber" intent extra through Firebase phone
 * authentication, then registers the signed-in user and opens a logged-in session. The screen
 * sends a code as soon as it is created, and a four-minute countdown decides when the verify and
 * resend buttons are enabled. The Firebase callbacks store the verification id that verifyCode
 * later pairs with the typed code to build a credential. A successful sign-in runs a chain of
 * calls: a Firestore users write, a backend token request, an insertMembers call, then session
 * prefs are saved and the app restarts. Both buttons share one click timestamp and one progress
 * dialog.
 */
package id.co.obnedor.www.larissaapp._login;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.PhoneAuthOptions;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.larissa.network.ContextTokenRequester;
import app.larissa.network.ResultMessageFetcher;
import app.format.AppUtils;

import id.co.obnedor.www.larissaapp.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class VerificationCode extends AppCompatActivity {

    /**
     * Null until onCodeSent runs. verifyCode relies on it, so a code typed before any code has
     * been sent cannot be turned into a credential.
     */
    public String verificationId;
    public FirebaseAuth auth;

    /**
     * Replaced on every startCountdown call. onDestroy cancels whichever timer is stored here
     * last.
     */
    public CountDownTimer countdownTimer;
    public TextView countdownText;

    public SessionPrefs session;
    public String phoneNumber;

    /**
     * Shared by both buttons, so one debounce window covers them together. For example, a verify
     * click 500 ms after a resend click is dropped.
     */
    public long lastClickTime = 0L;

    /**
     * Only the verify button creates this dialog. On the automatic onVerificationCompleted path it
     * can still be null, which is why every dismiss below checks for null first.
     */
    public androidx.appcompat.app.AlertDialog progressDialog;

    public AppCompatButton verifyButton;
    public AppCompatButton resendButton;

    /**
     * Sets up an untitled toolbar with an up arrow and a white, light-style status bar.
     * onOptionsItemSelected handles the up arrow as android.R.id.home and finishes the screen.
     */
    public final void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setStatusBarColor(this, android.R.color.white);
        AppUtils.setLightStatusBar(this);
    }

    /**
     * Firebase phone-auth callbacks passed to every verifyPhoneNumber request. They record the
     * verification id, complete sign-in automatically when Firebase can, or close the screen on
     * failure.
     */
    public PhoneAuthProvider.OnVerificationStateChangedCallbacks phoneAuthCallback = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

        @Override
        public void onCodeSent(String sentVerificationId, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            super.onCodeSent(sentVerificationId, forceResendingToken);
            // Each send or resend overwrites the id, so only the newest code's id is used by
            // verifyCode.
            verificationId = sentVerificationId;
        }

        @Override
        public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
            // A credential with a code goes through verifyCode; one without a code (instant
            // verification) signs in as it is.
            String code = phoneAuthCredential.getSmsCode();
            if (code != null) {
                verifyCode(code);
            } else {
                signInWithPhoneAuthCredential(phoneAuthCredential);
            }
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            // The application context is used for the toast because the activity finishes right
            // after.
            Toast.makeText(AppHelper.getAppContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            VerificationCode.this.finish();
        }
    };

    /**
     * Shows a four-minute mm:ss countdown that ticks once per second, then switches the screen to
     * resend mode. It is called from onCreate and again after each resend.
     */
    public final void startCountdown() {

        // 240000 ms is four minutes, refreshed every 1000 ms. This is separate from the 60-second
        // auto-retrieval timeout set in sendVerificationCode.
        countdownTimer = new CountDownTimer(240000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // ganti format text
                String remaining = String.format(Locale.getDefault(), "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60,
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60
                );
                // For example, 125000 ms left gives toMinutes 2 and toSeconds 125 % 60 = 5, shown
                // as "02:05".
                countdownText.setText(remaining);
            }

            @Override
            public void onFinish() {
                // Runs after four minutes, using the buttons onCreate assigns after this timer
                // starts. Verify stays disabled until the user requests a new code.
                countdownText.setText("00:00");
                countdownText.setVisibility(View.GONE);

                resendButton.setEnabled(true);
                verifyButton.setEnabled(false);

            }
        }.start();

    }

    /**
     * Asks Firebase to send an SMS code to phoneNumber. The result comes back through
     * phoneAuthCallback, with up to 60 seconds allowed for automatic retrieval on this activity.
     */
    public final void sendVerificationCode() {


        PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(auth)
                .setPhoneNumber(phoneNumber)
                .setTimeout(60L, TimeUnit.SECONDS)
                .setActivity(this)
                .setCallbacks(phoneAuthCallback)
                .build());

    }

    /**
     * Signs in with the credential and, on success, runs the registration chain. On failure it
     * dismisses the dialog and shows a toast only when the credential was rejected as invalid; any
     * other sign-in error closes the dialog without a message.
     */
    public final void signInWithPhoneAuthCredential(PhoneAuthCredential phoneAuthCredential) {

        auth.signInWithCredential(phoneAuthCredential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {

                            // Read once sign-in has succeeded, so getUid below is taken for the
                            // user just signed in.
                            final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                            // A failed step dismisses the dialog, signs out and shows why.
                            final OnFailureListener failed = new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    FirebaseAuth.getInstance().signOut();
                                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            };

                            // On success, the steps run strictly in sequence: write the users
                            // document, request a token, then call insertMembers. A failed step
                            // stops the chain through the failure listener above.
                            FirebaseInstanceId.getInstance().getInstanceId()
                                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                                        @Override
                                        public void onSuccess(InstanceIdResult result) {

                                            FirebaseFirestore db = FirebaseFirestore.getInstance();
                                            Map<String, Object> user_data = new HashMap<>();

                                            user_data.put("email", "-");
                                            user_data.put("name", "-");
                                            // The device's instance-id token is stored with the
                                            // user and later saved in session as
                                            // SP_LOGIN_LAST_SIGNIN.
                                            user_data.put("token_device", result.getToken());

                                            // The document id is the signed-in user's getUid(). The
                                            // email and name fields get "-" placeholders.
                                            db.collection("users")
                                                    .document(user.getUid())
                                                    .set(user_data)
                                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                        @Override
                                                        public void onSuccess(Void aVoid) {
                                                            // Starts only after the Firestore write succeeds.
                                                            // The dialog is handed over so the requester can use
                                                            // it while the request runs.
                                                            new ContextTokenRequester(
                                                                    null,
                                                                    progressDialog,
                                                                    getApplicationContext()).requestToken(new ContextTokenRequester.TokenCallback() {
                                                                @Override
                                                                public void onToken(String token) {
                                                                    // A null token ends the chain with the dialog
                                                                    // dismissed. An empty token matches neither branch,
                                                                    // so nothing further happens.
                                                                    if (token == null) {
                                                                        if (progressDialog != null) {
                                                                            progressDialog.dismiss();
                                                                        }
                                                                    } else {
                                                                        if (token.length() > 0) {

                                                                            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

                                                                            HashMap<String, String> map = new HashMap<>();
                                                                            // The backend call name and the fields the
                                                                            // insertMembers call receives. The placeholder
                                                                            // email, pass and nama_akun values match the "-" and
                                                                            // "No Name" used in Firestore and in the session.
                                                                            map.put("funcName", "insertMembers");
                                                                            map.put("uid", currentUser.getUid());
                                                                            map.put("email", "-");
                                                                            map.put("pass", "-");
                                                                            map.put("nama_akun", "No Name");
                                                                            map.put("phone", phoneNumber);
                                                                            map.put("token_id", token);
                                                                            map.put("auth", "PHONE");

                                                                            JSONObject request = AppHelper.buildAndroRequest(map);

                                                                            // Sends the built request with the backend token and
                                                                            // reports back through onMessage with a status and a
                                                                            // message.
                                                                            new ResultMessageFetcher(
                                                                                    request.toString(),
                                                                                    token,
                                                                                    null,
                                                                                    progressDialog)
                                                                                    .fetchMessage(new ResultMessageFetcher.MessageCallback() {
                                                                                        @Override
                                                                                        public void onMessage(String status, String message) {
                                                                                            // Only status "9" logs the user in. Any other
                                                                                            // non-null status goes through the failed listener,
                                                                                            // which signs the user out and shows the message. A
                                                                                            // null status does nothing here.
                                                                                            if ("9".equals(status)) {

                                                                                                // set session
                                                                                                session.putBoolean("LOGIN_OK", true);
                                                                                                // These session keys mark a phone login with empty
                                                                                                // email, id and birth date. The backend token is
                                                                                                // saved as API_TOKEN_JWT.
                                                                                                session.putString("LOGIN_TYPE", "PHONE");
                                                                                                session.putString("LOGIN_EMAIL", "");
                                                                                                session.putString("LOGIN_PHONE_NUMBER", phoneNumber);
                                                                                                session.putString("NAMA_CUST_VALUE", "No Name");
                                                                                                session.putString("NO_HANPHONE_VALUE", phoneNumber);
                                                                                                session.putString("EMAIL_VALUE", "");
                                                                                                session.putString("LOGIN_ID_CUST", "");
                                                                                                session.putString("TGL_LAHIR_VALUE", "");
                                                                                                session.putString("API_TOKEN_JWT", token);
                                                                                                session.putString("SP_LOGIN_LAST_SIGNIN", result.getToken());

                                                                                                // The app is restarted only after every session key
                                                                                                // has been written, so the restarted app sees the
                                                                                                // logged-in state.
                                                                                                AppHelper.restartApp(AppHelper.getAppContext());
                                                                                            } else if (status != null) {
                                                                                                failed.onFailure(new Exception(message));
                                                                                            }
                                                                                        }
                                                                                    });
                                                                        }
                                                                    }
                                                                }
                                                            });

                                                        }
                                                    }).addOnFailureListener(failed);
                                        }
                                    }).addOnFailureListener(failed);


                        } else {

                            // Dismissed for every failed sign-in, whatever the exception type.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }

                            // Only rejected-credential failures, such as a wrong code, get this
                            // toast.
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                Toast.makeText(
                                        getApplicationContext(),
                                        "Kode verifikasi tidak valid.",
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }

                        }
                    }
                });

    }

    /**
     * Pairs the typed or auto-retrieved code with the stored verificationId and signs in. Any
     * exception while building the credential is handled like an invalid code.
     */
    public final void verifyCode(final String code) {
        try {
            // Uses the latest verificationId, so a code from an earlier SMS is checked against the
            // newest request.
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
            signInWithPhoneAuthCredential(credential);
        } catch (Exception e) {
            // no credential yet (the code was not sent): the dialog goes and the code is refused
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Toast.makeText(getApplicationContext(), "Kode verifikasi tidak valid.", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar and the view lookups below.
        setContentView(R.layout.activity_verification_code);

        initToolbar();

        session = new SessionPrefs(getApplicationContext());

        auth = FirebaseAuth.getInstance();

        // The number used for the SMS, the insertMembers call and the session keys. It is read
        // only from the launching intent.
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        // A local variable, because only the verify click listener reads it.
        TextInputEditText codeInput = (TextInputEditText) findViewById(R.id.txt_kode_verifikasi_phone);
        countdownText = (TextView) findViewById(R.id.txt_countdown);

        // The countdown starts before the buttons are assigned. Its onFinish uses them only after
        // four minutes, by which time onCreate has finished.
        startCountdown();

        resendButton = (AppCompatButton) findViewById(R.id.btn_verify_ulang);
        // Resend starts disabled and is enabled only by the countdown's onFinish.
        resendButton.setEnabled(false);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                long currentClickTime = SystemClock.elapsedRealtime();

                // preventing double, using threshold of 1000 ms
                if (currentClickTime - lastClickTime < 1000) {
                    return;
                }

                sendVerificationCode();

                AppHelper.showSnackbar(v, "Kode verifikasi telah dikirim.");

                // Stamped after the send call, so a verify tap within a second of resending is
                // dropped.
                lastClickTime = SystemClock.elapsedRealtime();

                countdownText.setVisibility(View.VISIBLE);
                resendButton.setEnabled(false);
                // Restores the state onFinish changed: the countdown is shown again, resend is
                // locked and verify is enabled.
                verifyButton.setEnabled(true);

                // Starts a new four-minute timer and stores it in countdownTimer.
                startCountdown();

            }
        });

        verifyButton = (AppCompatButton) findViewById(R.id.btn_verify);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                long currentClickTime = SystemClock.elapsedRealtime();

                // preventing double, using threshold of 1000 ms
                if (currentClickTime - lastClickTime < 1000) {
                    return;
                }

                // Stamped before validation, so even a rejected code starts the one-second window.
                lastClickTime = SystemClock.elapsedRealtime();

                String code = codeInput.getText().toString().trim();
                // Any trimmed code shorter than six characters is refused without a network call,
                // for example "12345". "123456" and longer codes go on to verifyCode.
                if (code.isEmpty() || code.length() < 6) {

                    AppHelper.showSnackbar(v, "Kode verifikasi tidak valid.");

                } else {

                    // verifiying the code entered manually
                    progressDialog = AppHelper.showLoadingDialog(VerificationCode.this);
                    // Not cancelable, so the user cannot dismiss it. Only the dismiss calls in the
                    // failure paths and the token requester close it.
                    progressDialog.setMessage("Please wait...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    verifyCode(code);
                }
            }
        });

        // Sends the first code once the callbacks, buttons and countdown are in place.
        sendVerificationCode();
    }

    @Override
    public void onDestroy() {
        // the countdown holds this screen's views: it ends with the screen
        countdownTimer.cancel();
        // The countdown is cancelled before the superclass tears the activity down.
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow finishes the screen. Any other item shows its own title as a toast.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                Toast.makeText(getApplicationContext(), menuItem.getTitle(), Toast.LENGTH_SHORT).show();
        }
        // Returns the superclass result for every item, including the up arrow.
        return super.onOptionsItemSelected(menuItem);
    }

}
