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
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;

import f.i.a.c.n.c_2;
import f.i.a.c.n.e_2;
import f.i.a.c.n.g_2;
import f.i.d.m.f_2;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.larissa.network.ContextTokenRequester;
import app.larissa.network.ResultMessageFetcher;
import app.home.shared.core.common.ui.AppUtils;

import id.co.obnedor.www.larissaapp.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class VerificationCode extends AppCompatActivity {

    public String verificationId;
    public FirebaseAuth auth;

    /**
     * Only one timer runs at a time: resend is enabled only from onFinish, after the previous
     * timer has ended, and startCountdown is called again only from the resend click.
     */
    public CountDownTimer countdownTimer;
    public TextView countdownText;

    public SessionPrefs session;
    public String phoneNumber;

    /**
     * This is shared by both buttons. A click on either one within 1000 ms of the last recorded
     * click on resend or verify is ignored.
     */
    public long lastClickTime = 0L;

    /**
     * This is created only on the manual verify path. Sign-in can also start from the callback
     * above, when it may still be null, which is why every dismiss checks it first.
     */
    public c.b.k.b_2 progressDialog;

    public AppCompatButton verifyButton;
    public AppCompatButton resendButton;

    public final void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().r(null);
        getSupportActionBar().n(true);
        AppUtils.setSystemBarColor(this, android.R.color.white);
        AppUtils.setSystemBarLight(this);
    }

    public PhoneAuthProvider.a phoneAuthCallback = new PhoneAuthProvider.a() {

        @Override
        public void b(String s, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            super.b(s, forceResendingToken);
            // verifyCode depends on this value. Until this callback has run, verificationId stays
            // null.
            verificationId = s;
        }

        @Override
        public void c(PhoneAuthCredential phoneAuthCredential) {
            // A credential without a code is ignored here. Only a non-null code goes through
            // verifyCode and sign-in.
            String code = phoneAuthCredential.g1();
            if (code != null) {
                verifyCode(code);
            }
        }

        @Override
        public void d(FirebaseException e) {
            // The application context is used because this activity finishes right after the
            // toast.
            Toast.makeText(AppHelper.getAppContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            // Any failure reported through this callback ends the verification screen.
            VerificationCode.this.finish();
        }
    };

    public final void startCountdown() {

        // Runs 240000 ms (4 minutes) and ticks every 1000 ms. When it ends, verify is disabled, so
        // a code can only be submitted during this window.
        countdownTimer = new CountDownTimer(240000, 1000) {
            @Override
            public void onTick(long l) {
                // ganti format text
                String v = String.format(Locale.getDefault(), "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(l) % 60,
                        TimeUnit.MILLISECONDS.toSeconds(l) % 60
                );
                countdownText.setText(v);
            }

            @Override
            public void onFinish() {
                // The last onTick can land above zero, so the finished state is written here
                // explicitly.
                countdownText.setText("00:00");
                countdownText.setVisibility(View.GONE);

                resendButton.setEnabled(true);
                verifyButton.setEnabled(false);

            }
        }.start();

    }

    public final void sendVerificationCode() {


        // Uses the phoneNumber read from the intent in onCreate. This runs once at startup and
        // again on each resend.
        PhoneAuthProvider.b(f_2.a(auth)
                .d(phoneNumber)
                .e(60, TimeUnit.SECONDS)
                .b(this)
                .c(phoneAuthCallback)
                .a());

    }

    public final void signInWithPhoneAuthCredential(PhoneAuthCredential phoneAuthCredential) {

        auth.o(phoneAuthCredential)
                .c(new c_2<Object>() {
                    @Override
                    public void onComplete(g_2<Object> task) {
                        if (task.s()) {

                            final FirebaseUser user = FirebaseAuth.getInstance().g();

                            // On success, the steps run strictly in sequence: write the users
                            // document, request a token, then call insertMembers. A failed step
                            // stops the chain silently, because only success listeners are
                            // attached.
                            FirebaseInstanceId.b().c()
                                    .h(new e_2<f.i.d.w.a>() {
                                        @Override
                                        public void a(f.i.d.w.a result) {

                                            FirebaseFirestore db = FirebaseFirestore.e();
                                            Map<String, Object> user_data = new HashMap<>();

                                            user_data.put("email", "-");
                                            user_data.put("name", "-");
                                            // The same value is stored later as
                                            // SP_LOGIN_LAST_SIGNIN.
                                            user_data.put("token_device", result.a());

                                            // The document id is the signed-in user's i1(). The
                                            // email and name fields get "-" placeholders.
                                            db.a("users")
                                                    .a(user.i1())
                                                    .l(user_data)
                                                    .h(new e_2<Void>() {
                                                        @Override
                                                        public void a(Void aVoid) {
                                                            new ContextTokenRequester(
                                                                    null,
                                                                    progressDialog,
                                                                    getApplicationContext()).requestToken(new ContextTokenRequester.TokenCallback() {
                                                                @Override
                                                                public void onToken(String token) {
                                                                    // A null token dismisses the progress dialog. An
                                                                    // empty token falls through with nothing done and
                                                                    // the dialog left showing.
                                                                    if (token == null) {
                                                                        if (progressDialog != null) {
                                                                            progressDialog.dismiss();
                                                                        }
                                                                    } else {
                                                                        if (token.length() > 0) {

                                                                            FirebaseUser usr = FirebaseAuth.getInstance().g();

                                                                            HashMap<String, String> map = new HashMap<>();
                                                                            map.put("funcName", "insertMembers");
                                                                            map.put("uid", usr.i1());
                                                                            map.put("email", "-");
                                                                            map.put("pass", "-");
                                                                            map.put("nama_akun", "No Name");
                                                                            map.put("phone", phoneNumber);
                                                                            map.put("token_id", token);
                                                                            map.put("auth", "PHONE");

                                                                            JSONObject json_map = AppHelper.toJsonObject(map);

                                                                            new ResultMessageFetcher(
                                                                                    json_map.toString(),
                                                                                    token,
                                                                                    null,
                                                                                    progressDialog)
                                                                                    .fetch(new ResultMessageFetcher.MessageCallback() {
                                                                                        @Override
                                                                                        public void onMessage(String error_code, String message) {
                                                                                            // Only "9" writes the session and opens home. Any
                                                                                            // other code leaves the session untouched.
                                                                                            if (error_code.equals("9")) {

                                                                                                // set session
                                                                                                session.putBoolean("LOGIN_OK", true);
                                                                                                session.putString("LOGIN_TYPE", "PHONE");
                                                                                                session.putString("LOGIN_EMAIL", "");
                                                                                                session.putString("LOGIN_PHONE_NUMBER", phoneNumber);
                                                                                                session.putString("NAMA_CUST_VALUE", "No Name");
                                                                                                session.putString("NO_HANPHONE_VALUE", phoneNumber);
                                                                                                session.putString("EMAIL_VALUE", "");
                                                                                                session.putString("LOGIN_ID_CUST", "");
                                                                                                session.putString("TGL_LAHIR_VALUE", "");
                                                                                                // The token saved here is the same one sent as
                                                                                                // token_id in the request above.
                                                                                                session.putString("API_TOKEN_JWT", token);
                                                                                                session.putString("SP_LOGIN_LAST_SIGNIN", result.a());

                                                                                                // The application context is used, and this activity
                                                                                                // is not finished here.
                                                                                                AppHelper.startHomeActivity(AppHelper.getAppContext());
                                                                                            } else if (error_code.equals("112")) {
                                                                                            }
                                                                                        }
                                                                                    });
                                                                        }
                                                                    }
                                                                }
                                                            });

                                                        }
                                                    });
                                        }
                                    });


                        } else {

                            // The dialog is dismissed on every failure. A message appears only for
                            // invalid credentials; other failures show nothing.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }

                            if (task.n() instanceof FirebaseAuthInvalidCredentialsException) {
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

    public final void verifyCode(final String code) {
        try {
            PhoneAuthCredential credential = PhoneAuthProvider.a(verificationId, code);
            signInWithPhoneAuthCredential(credential);
        } catch (Exception e) {

        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_code);

        initToolbar();

        session = new SessionPrefs(getApplicationContext());

        auth = FirebaseAuth.getInstance();

        // This may be null if the extra is missing. It is later sent to the server and stored in
        // the session unchanged.
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        TextInputEditText editText = (TextInputEditText) findViewById(R.id.txt_kode_verifikasi_phone);
        countdownText = (TextView) findViewById(R.id.txt_countdown);

        // The timer starts before resendButton and verifyButton are assigned below. This works
        // because onFinish, the only callback that touches them, fires 240 s later.
        startCountdown();

        resendButton = (AppCompatButton) findViewById(R.id.btn_verify_ulang);
        // Resend stays disabled until the first countdown finishes.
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

                // The time is recorded after the send, unlike the verify button, which records it
                // before doing any work.
                lastClickTime = SystemClock.elapsedRealtime();

                countdownText.setVisibility(View.VISIBLE);
                resendButton.setEnabled(false);
                verifyButton.setEnabled(true);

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

                // The time is recorded before validation, so even a rejected code starts the 1000
                // ms window.
                lastClickTime = SystemClock.elapsedRealtime();

                String code = editText.getText().toString().trim();
                // Input is trimmed first. Anything shorter than 6 characters is rejected without
                // contacting the server; longer input is passed on unchanged.
                if (code.isEmpty() || code.length() < 6) {

                    AppHelper.showSnackbar(v, "Kode verifikasi tidak valid.");

                } else {

                    // verifiying the code entered manually
                    progressDialog = AppHelper.createProgressDialog(VerificationCode.this);
                    progressDialog.d("Please wait...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    verifyCode(code);
                }
            }
        });

        // The code is sent last, after the callback, the session and both buttons are set up.
        sendVerificationCode();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                // Every item other than home only shows its title. Both branches still reach the
                // superclass call.
                Toast.makeText(getApplicationContext(), menuItem.getTitle(), Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(menuItem);
    }

}
