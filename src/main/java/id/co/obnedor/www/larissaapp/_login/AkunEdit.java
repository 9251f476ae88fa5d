/*
 * Lets a signed-in user change one account field, chosen by the launching intent's "mode" extra.
 * The modes are "no_handphone", "email", "nama", "passwd", or anything else for birth date plus
 * customer id. onCreate shows only that field's views, attaches date pickers and a save button,
 * and all of them share one debounce timestamp. Saving a password goes straight to FirebaseAuth;
 * every other mode builds a payload and sends it through ResultMessageFetcher with the session's
 * API token. A success status finishes the activity with a mode-specific result code and the new
 * value. A nested DaftarMember screen can also return a customer id and birth date that are passed
 * back up unchanged.
 */
package id.co.obnedor.www.larissaapp._login;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.larissa.network.ResultMessageFetcher;

import id.co.obnedor.www.larissaapp.R;
import id.co.obnedor.www.larissaapp._member.DaftarMember;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class AkunEdit extends AppCompatActivity {
    /**
     * Elapsed-realtime of the last accepted tap, shared by every listener here, so any tap within
     * 1000 ms of another accepted one is ignored across all controls.
     */
    private long lastClickTime = 0;
    /**
     * The normalized number is set during validation and read again in the async success callback,
     * which is why it is a field and not a local.
     */
    private String phoneNumber = "";
    /**
     * Supplies the API token sent with each server request.
     */
    private SessionPrefs session;
    /**
     * Created on each save that contacts the server, and dismissed at the end of the fetch
     * callback.
     */
    private AlertDialog progressDialog;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 3460 is the request code used when DaftarMember is started from the link below. On an
        // "ok" result its id_customer and tgl_lahir are copied into a new intent and returned
        // under the same code.
        if (requestCode == 3460) {
            Intent intents = new Intent();
            try {
                if (data != null) {
                    // A result without a "proses" extra makes equals throw here; the catch
                    // swallows it and the activity stays open.
                    if (data.getStringExtra("proses").equals("ok")) {
                        intents.putExtra("proses", "ok");
                        intents.putExtra("id_customer", data.getStringExtra("id_customer"));
                        intents.putExtra("tgl_lahir", data.getStringExtra("tgl_lahir"));
                        // The result code reuses the request code 3460, so the caller of this
                        // screen must check for that value.
                        setResult(3460, intents);
                        finish();
                    }
                }
            } catch (Exception ignore) {}
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_akun);
        session = new SessionPrefs(getApplicationContext());

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("Edit Akun");
        }

        // Callers must supply "mode": every equals call on it below would throw on null.
        String mode             = getIntent().getStringExtra("mode");

        View lyt_form   = findViewById(R.id.lyt_daftar_customer);
        // The wrapper layout is shown only for the exact "tgl_lahir" mode, while the field-level
        // switch further down treats every unmatched mode as the birth-date case.
        if (mode.equals("tgl_lahir")) {
            lyt_form.setVisibility(View.VISIBLE);
        } else {
            lyt_form.setVisibility(View.GONE);
        }

        EditText txt_hp         = (EditText)findViewById(R.id.txt_akun_handphone_edit);
        EditText txt_email      = (EditText)findViewById(R.id.txt_akun_email_edit);
        EditText txt_nama       = (EditText)findViewById(R.id.txt_akun_nama_edit);
        EditText txt_tgl_lahir  = (EditText)findViewById(R.id.txt_akun_tgllahir_edit);
        EditText txt_id_cust    = (EditText)findViewById(R.id.txt_akun_idcustomer_edit);

        View lyt_hp         = findViewById(R.id.lyt_akun_handphone_edit);
        View lyt_email      = findViewById(R.id.lyt_akun_email_edit);
        View lyt_nama       = findViewById(R.id.lyt_akun_nama_edit);
        View lyt_tgl_lahir  = findViewById(R.id.lyt_akun_tgl_lahir_edit);
        View lyt_id_cust    = findViewById(R.id.lyt_akun_idcustomer_edit);
        View lyt_passwd     = findViewById(R.id.lyt_akun_passwd_edit);
        EditText txt_passwd         = (EditText)findViewById(R.id.txt_akun_passwd_edit);
        EditText txt_passwd_ulang   = (EditText)findViewById(R.id.txt_akun_passwd_ulang_edit);

        TextView lnk_daftar_member = (TextView) findViewById(R.id.txt_akun_daftarmember);
        lnk_daftar_member.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Guards against opening DaftarMember twice from a double tap.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                Intent dm = new Intent(getApplicationContext(), DaftarMember.class);
                // The reply arrives in onActivityResult under request code 3460.
                startActivityForResult(dm, 3460);
            }
        });

        // A touch listener is needed in addition to the click listener. Because it returns false,
        // the same gesture can still reach the click listener, but the shared debounce drops those
        // later events, so one gesture opens one dialog.
        txt_tgl_lahir.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return false;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                // Captured by the date listener, which overwrites year, month and day with the
                // user's choice before formatting.
                final Calendar cal = Calendar.getInstance();

                DatePickerDialog datepick = new DatePickerDialog(AkunEdit.this,
                        android.R.style.Theme_Holo_Light_Dialog,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                                cal.set(Calendar.YEAR, year);
                                cal.set(Calendar.MONTH, monthOfYear);
                                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                String formatdate = "yyyy-MM-dd";
                                SimpleDateFormat sdf = new SimpleDateFormat(formatdate);

                                // Formats as yyyy-MM-dd, with the zero-based month adjusted:
                                // monthOfYear 0 and day 5 give "-01-05" after the year.
                                txt_tgl_lahir.setText(sdf.format(cal.getTime()));
                            }
                        }
                        , cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));

                // The picker opens on today's date; the maximum set next then caps what can be
                // chosen.
                datepick.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
                // The latest allowed birth date is exactly ten years before today. cal is moved
                // only after its fields were read for the initial date.
                cal.add(Calendar.YEAR, -10);
                datepick.getDatePicker().setMaxDate(cal.getTimeInMillis());

                datepick.show();

                // Returning false leaves the event unconsumed, so the field keeps its normal touch
                // handling.
                return false;
            }
        });
        txt_tgl_lahir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                final Calendar cal = Calendar.getInstance();

                DatePickerDialog datepick = new DatePickerDialog(AkunEdit.this,
                        android.R.style.Theme_Holo_Light_Dialog,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                                cal.set(Calendar.YEAR, year);
                                cal.set(Calendar.MONTH, monthOfYear);
                                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                String formatdate = "yyyy-MM-dd";
                                SimpleDateFormat sdf = new SimpleDateFormat(formatdate);

                                txt_tgl_lahir.setText(sdf.format(cal.getTime()));
                            }
                        }
                        , cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));

                datepick.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
                // The latest selectable date is 10 years before today, as for a touch.
                cal.add(Calendar.YEAR, -10);
                datepick.getDatePicker().setMaxDate(cal.getTimeInMillis());

                datepick.show();
            }
        });

        // Exactly one field group is made visible per mode; both the EditText and its wrapping
        // layout are toggled.
        if (mode.equals("no_handphone")) {
            txt_hp.setVisibility(View.VISIBLE);
            txt_email.setVisibility(View.GONE);
            txt_tgl_lahir.setVisibility(View.GONE);
            txt_id_cust.setVisibility(View.GONE);
            txt_nama.setVisibility(View.GONE);
            txt_passwd.setVisibility(View.GONE);
            txt_passwd_ulang.setVisibility(View.GONE);

            lyt_hp.setVisibility(View.VISIBLE);
            lyt_email.setVisibility(View.GONE);
            lyt_tgl_lahir.setVisibility(View.GONE);
            lyt_id_cust.setVisibility(View.GONE);
            lyt_nama.setVisibility(View.GONE);
            lyt_passwd.setVisibility(View.GONE);
        } else if (mode.equals("email")) {
            txt_hp.setVisibility(View.GONE);
            txt_email.setVisibility(View.VISIBLE);
            txt_tgl_lahir.setVisibility(View.GONE);
            txt_id_cust.setVisibility(View.GONE);
            txt_nama.setVisibility(View.GONE);
            txt_passwd.setVisibility(View.GONE);
            txt_passwd_ulang.setVisibility(View.GONE);

            lyt_hp.setVisibility(View.GONE);
            lyt_email.setVisibility(View.VISIBLE);
            lyt_tgl_lahir.setVisibility(View.GONE);
            lyt_id_cust.setVisibility(View.GONE);
            lyt_nama.setVisibility(View.GONE);
            lyt_passwd.setVisibility(View.GONE);
        } else if (mode.equals("nama")) {
            txt_hp.setVisibility(View.GONE);
            txt_email.setVisibility(View.GONE);
            txt_tgl_lahir.setVisibility(View.GONE);
            txt_id_cust.setVisibility(View.GONE);
            txt_nama.setVisibility(View.VISIBLE);
            txt_passwd.setVisibility(View.GONE);
            txt_passwd_ulang.setVisibility(View.GONE);

            lyt_hp.setVisibility(View.GONE);
            lyt_email.setVisibility(View.GONE);
            lyt_tgl_lahir.setVisibility(View.GONE);
            lyt_id_cust.setVisibility(View.GONE);
            lyt_nama.setVisibility(View.VISIBLE);
            lyt_passwd.setVisibility(View.GONE);
        } else if (mode.equals("passwd")) {
            txt_hp.setVisibility(View.GONE);
            txt_email.setVisibility(View.GONE);
            txt_tgl_lahir.setVisibility(View.GONE);
            txt_id_cust.setVisibility(View.GONE);
            txt_nama.setVisibility(View.GONE);
            txt_passwd.setVisibility(View.VISIBLE);
            txt_passwd_ulang.setVisibility(View.VISIBLE);

            lyt_hp.setVisibility(View.GONE);
            lyt_email.setVisibility(View.GONE);
            lyt_tgl_lahir.setVisibility(View.GONE);
            lyt_id_cust.setVisibility(View.GONE);
            lyt_nama.setVisibility(View.GONE);
            lyt_passwd.setVisibility(View.VISIBLE);
        } else {
            // Only this default branch prefills a value, taking the birth date from the intent's
            // "tgl_lahir" extra.
            txt_tgl_lahir.setText(getIntent().getStringExtra("tgl_lahir"));

            txt_hp.setVisibility(View.GONE);
            txt_email.setVisibility(View.GONE);
            txt_nama.setVisibility(View.GONE);
            txt_tgl_lahir.setVisibility(View.VISIBLE);
            txt_id_cust.setVisibility(View.VISIBLE);
            txt_passwd.setVisibility(View.GONE);
            txt_passwd_ulang.setVisibility(View.GONE);

            lyt_hp.setVisibility(View.GONE);
            lyt_email.setVisibility(View.GONE);
            lyt_nama.setVisibility(View.GONE);
            lyt_tgl_lahir.setVisibility(View.VISIBLE);
            lyt_id_cust.setVisibility(View.VISIBLE);
            lyt_passwd.setVisibility(View.GONE);
        }

        AppCompatButton btnAkunEdit = (AppCompatButton) findViewById(R.id.btnAkunEdit);
        btnAkunEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                // All fields are read up front; the success callback later uses these captured
                // values, not the views.
                String tgl_lahir    = txt_tgl_lahir.getText().toString().trim();
                String id_customer  = txt_id_cust.getText().toString().trim();
                String email        = txt_email.getText().toString().trim();
                String nama         = txt_nama.getText().toString().trim();
                try {
                    FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                    // With no signed-in Firebase user the tap does nothing and shows no message.
                    if (currentUser != null) {
                        HashMap<String, String> payload = new HashMap<>();
                        if (mode.equals("email")) {
                            // Uses Android's built-in email pattern; nothing is sent if it does
                            // not match.
                            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                                AppHelper.showSnackbar(findViewById(android.R.id.content), "Email tidak valid.");
                                return;
                            }

                            payload.put("funcName", "selectEmail");
                            payload.put("uid", currentUser.getUid());
                            payload.put("email", email);
                        } else if (mode.equals("no_handphone")) {
                            String hp = txt_hp.getText().toString().trim();
                            // At least 6 characters are required before the prefix is examined, so
                            // the substrings below stay in range.
                            if (hp.length() <= 5) {
                                AppHelper.showSnackbar(findViewById(android.R.id.content), "No. Handphone tidak valid.");
                                return;
                            }
                            // Normalize the number to the +62 prefix
                            String prefix_hp = hp.substring(0, 1);
                            // Worked cases: "08123456789" becomes "+628123456789", "8123456789"
                            // becomes "+628123456789", and "628123456789" takes the else branch
                            // and becomes "+628123456789".
                            if (prefix_hp.equals("0")) {
                                hp = "+62" + hp.substring(1);
                            }
                            if (prefix_hp.equals("8")) {
                                hp = "+62" + hp;
                            } else {
                                String prefix_intl = hp.substring(0, 2);
                                if (prefix_intl.equals("+62")) {
                                    hp = hp.substring(3);
                                } else if(prefix_intl.equals("62")) {
                                    hp = "+" + hp;
                                }
                            }

                            // Any result not already starting with +62 gets it prepended.
                            String real_prefix = hp.substring(0, 3);
                            if (!real_prefix.equals("+62")) {
                                hp = "+62" + hp;
                            }

                            phoneNumber = hp;

                            // Accepts an optional leading + followed by 10 to 13 digits. The
                            // pattern is checked against the field text as typed, while the
                            // normalized phoneNumber is what gets sent.
                            String hpregex = "^[+]?[0-9]{10,13}$";
                            if (!txt_hp.getText().toString().trim().matches(hpregex)) {
                                AppHelper.showSnackbar(findViewById(android.R.id.content), "No. Handphone tidak valid.");
                                return;
                            }

                            payload.put("funcName", "selectNoHandphone");
                            payload.put("uid", currentUser.getUid());
                            payload.put("no_handphone", phoneNumber);
                        } else if (mode.equals("nama")) {
                            // At least 4 characters after trimming.
                            if (nama.length() <= 3) {
                                AppHelper.showSnackbar(findViewById(android.R.id.content), "Nama minimal 4 karakter.");
                                return;
                            }

                            payload.put("funcName", "selectNama");
                            payload.put("uid", currentUser.getUid());
                            payload.put("nama", nama);
                        } else if (mode.equals("passwd")) {
                            String passwd = txt_passwd.getText().toString().trim();
                            // Needs at least 6 characters and an exact match with the retyped
                            // password, both compared after trimming. The snackbar reports the
                            // length problem first when both fail.
                            if (passwd.length() <= 5 || !passwd.equals(txt_passwd_ulang.getText().toString().trim())) {
                                AppHelper.showSnackbar(findViewById(android.R.id.content), passwd.length() <= 5 ? "Password minimal 6 karakter." : "Password tidak cocok.");
                                return;
                            }
                            // The password change is handled entirely by FirebaseAuth, with no
                            // server payload and no loading dialog. Success closes the activity
                            // with result code 3104 and no data.
                            currentUser.updatePassword(passwd).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        setResult(3104);
                                        finish();
                                    } else {
                                        AppHelper.showSnackbar(findViewById(android.R.id.content), "Password gagal diubah.");
                                    }
                                }
                            });
                            // Returning here keeps the password flow away from the request code
                            // below.
                            return;
                        } else {
                            // The default branch covers birth date plus customer id. The date
                            // needs more than 8 characters (the picker writes 10), and the id
                            // needs at least 13.
                            if (tgl_lahir.length() <= 8) {
                                AppHelper.showSnackbar(findViewById(android.R.id.content), "Tanggal lahir tidak valid.");
                                return;
                            }
                            if (id_customer.length() <= 12) {
                                AppHelper.showSnackbar(findViewById(android.R.id.content), "Id Customer tidak valid.");
                                return;
                            }

                            payload.put("funcName", "selectIdCustomer");
                            payload.put("uid", currentUser.getUid());
                            payload.put("id_customer", id_customer);
                            payload.put("tgl_lahir", tgl_lahir);
                        }

                        // AppHelper wraps the mode-specific payload (funcName, uid and the value)
                        // into the request JSON.
                        JSONObject jsonObject = AppHelper.buildAndroRequest(payload);

                        progressDialog = AppHelper.showLoadingDialog(AkunEdit.this);
                        progressDialog.setMessage("Please wait...");
                        // Not cancelable, so the user cannot leave the dialog until the callback
                        // dismisses it.
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        // The dialog is also handed to the fetcher. This activity dismisses it
                        // itself at the end of onMessage.
                        ResultMessageFetcher fetcher = new ResultMessageFetcher(jsonObject.toString(), session.getApiToken(), null, progressDialog);
                        fetcher.fetchMessage(new ResultMessageFetcher.MessageCallback() {
                            @Override
                            public void onMessage(String status, String message) {
                                if (status != null) {
                                    // Status "9" means success. Each mode returns its own result
                                    // code and value: tgl_lahir gives 5841 with both fields,
                                    // no_handphone 2146, nama 7823, and any other mode 8432 with
                                    // the email.
                                    if (status.equals("9")) {
                                        Intent result = new Intent();
                                        if (mode.equals("tgl_lahir")) {
                                            result.putExtra("tgl_lahir", tgl_lahir);
                                            result.putExtra("id_customer", id_customer);

                                            setResult(5841, result);
                                        } else if (mode.equals("no_handphone")) {
                                            result.putExtra("no_handphone", phoneNumber);

                                            setResult(2146, result);
                                        } else if (mode.equals("nama")) {
                                            result.putExtra("nama", nama);

                                            setResult(7823, result);
                                        } else {
                                            result.putExtra("email", email);

                                            setResult(8432, result);
                                        }
                                        finish();
                                    } else if (!status.equals("112")) {
                                        if (mode.equals("email")) {
                                            AppHelper.showSnackbar(findViewById(android.R.id.content), "Email tidak valid.");
                                        } else if (mode.equals("no_handphone")) {
                                            AppHelper.showSnackbar(findViewById(android.R.id.content), "No. Handphone tidak valid.");
                                        } else if (mode.equals("nama")) {
                                            AppHelper.showSnackbar(findViewById(android.R.id.content), "Nama tidak valid.");
                                        } else {
                                            AppHelper.showSnackbar(findViewById(android.R.id.content), "Tgl Lahir/Id Customer tidak valid.");
                                        }
                                    }
                                }
                                // Runs for every callback outcome, including a null status, so the
                                // dialog never stays on screen after a reply.
                                progressDialog.dismiss();
                            }
                        });
                    }
                } catch (Exception ex) {
                    // Any exception thrown while building or sending the request is shown as a
                    // short toast of its message.
                    Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow acts as Back. True is returned for every item, so no menu item is
        // passed on to other handlers.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
}
