/*
 * The send button checks the typed address, shows a loading dialog that cannot be cancelled, and
 * calls FirebaseAuth.sendPasswordResetEmail. The dialog is dismissed in the completion listener,
 * which either returns the result to Masuks or shows a failure snackbar and leaves the screen
 * open. lastClickTime guards the button against repeated taps while this happens.
 */
package id.co.obnedor.www.larissaapp._login;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import app.home.AppHelper;

import id.co.obnedor.www.larissaapp.R;

/**
 * Forgot-password screen, opened from Masuks under request 5435. It asks Firebase to mail a
 * password-reset link to the typed address. On success it returns a data intent, which Masuks
 * answers with its "Reset password sukses dikirim." notice, and closes.
 */
public class LupaPassword extends AppCompatActivity {
    /**
     * Time of the last accepted tap, on the elapsedRealtime clock. A tap less than 1000 ms after
     * it is dropped. For example, taps at 5000, 5600 and 6100 ms: the tap at 5600 is dropped and
     * the tap at 6100 is accepted.
     */
    public long lastClickTime = 0;
    /**
     * Set anew for each send and dismissed when Firebase answers, whether the send worked or
     * failed.
     */
    public AlertDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lupa_password);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("Lupa Password");
        }

        final EditText emailInput = findViewById(R.id.txt_lupa_email);
        AppCompatButton sendButton = findViewById(R.id.btn_lupa_kirim);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                // The time is stored only for accepted taps, so a burst of fast taps does not keep
                // pushing the window forward.
                lastClickTime = SystemClock.elapsedRealtime();

                final String email = emailInput.getText().toString().trim();
                // The address is trimmed before this check and before it is sent. An address that
                // fails the check stops here, before any dialog opens or any request goes out.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    AppHelper.showSnackbar(view, "Email tidak valid.");
                    return;
                }

                progressDialog = AppHelper.showLoadingDialog(LupaPassword.this);
                // With cancelling turned off, the dialog stays up until the completion listener
                // dismisses it.
                progressDialog.setCancelable(false);
                FirebaseAuth.getInstance().sendPasswordResetEmail(email)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                progressDialog.dismiss();
                                if (task.isSuccessful()) {
                                    Intent intent = new Intent();
                                    intent.putExtra("email", email);
                                    // The result code is 5435, the same number Masuks used as its
                                    // request code. The address goes back in the "email" extra.
                                    setResult(5435, intent);
                                    finish();
                                } else {
                                    // On failure the screen stays open, so the user can fix the
                                    // address and tap again.
                                    AppHelper.showSnackbar(view, "Gagal mengirim email reset password.");
                                }
                            }
                        });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // The result is true for every item, so every menu event stops here.
        return true;
    }
}
