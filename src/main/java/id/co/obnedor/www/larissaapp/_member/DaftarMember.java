/*
 * Prefills the form from SessionPrefs. A date picker writes the birth date as yyyy-MM-dd. The
 * register button checks the three fields, turns the phone number into the +62 form, and posts
 * "daftarMember" with the Firebase uid through ResultMessageFetcher while a dialog that cannot be
 * cancelled is shown. The answer's status decides what happens next: return the result and close,
 * refresh the API token, or show a failure snackbar. One lastClickTime debounces both the date
 * field and the register button.
 */
package id.co.obnedor.www.larissaapp._member;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.larissa.network.ResultMessageFetcher;

import id.co.obnedor.www.larissaapp.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Store membership sign-up, opened from AkunEdit under request 3460. Sends name, phone and birth
 * date with "daftarMember"; on "9" the message holds the new customer id, which is returned with
 * "proses"="ok" and the birth date, as AkunEdit forwards them to AccountFragment.
 */
public class DaftarMember extends AppCompatActivity {
    /**
     * Shared by the date field and the register button. A tap on either one less than 1000 ms
     * after an accepted tap on the other is also dropped.
     */
    private long lastClickTime = 0;
    /**
     * Supplies the prefilled name and phone number and the API token for the request.
     */
    private SessionPrefs session;
    private AlertDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daftar_member);
        session = new SessionPrefs(getApplicationContext());

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("Daftar Member");
        }

        EditText txt_nama       = (EditText)findViewById(R.id.txt_member_nama);
        EditText txt_hp         = (EditText)findViewById(R.id.txt_member_handphone);
        EditText txt_tgl_lahir  = (EditText)findViewById(R.id.txt_member_tgllahir);

        // "No Name" is the placeholder of a phone sign-up, not a name to register.
        if (!session.getCustomerName().equals("No Name")) {
            txt_nama.setText(session.getCustomerName());
        }
        txt_hp.setText(session.getPhoneNumber());

        txt_tgl_lahir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                // The dialog opens on today's date from this calendar. The same calendar is then
                // moved back 10 years to set the latest date, and is later overwritten by the
                // chosen date.
                final Calendar cal = Calendar.getInstance();
                DatePickerDialog datepick = new DatePickerDialog(DaftarMember.this,
                        android.R.style.Theme_Holo_Light_Dialog,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                                cal.set(Calendar.YEAR, year);
                                cal.set(Calendar.MONTH, monthOfYear);
                                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                // The chosen date always comes out as 10 characters, for example
                                // "1990-05-07". This is what the length check on the register
                                // button expects.
                                txt_tgl_lahir.setText(new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()));
                            }
                        }
                        , cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
                // As in AkunEdit, the latest selectable birth date is 10 years before today.
                cal.add(Calendar.YEAR, -10);
                // The limit is read from the calendar after it is moved back 10 years. Moving it
                // before the dialog is built would change the date the dialog opens on.
                datepick.getDatePicker().setMaxDate(cal.getTimeInMillis());
                datepick.show();
            }
        });

        AppCompatButton btnDaftar = (AppCompatButton) findViewById(R.id.btn_member_daftar);
        btnDaftar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                String nama         = txt_nama.getText().toString().trim();
                String hp           = txt_hp.getText().toString().trim();
                String tgl_lahir    = txt_tgl_lahir.getText().toString().trim();
                // The trimmed name must have at least 4 characters. For example, "Ani" is rejected
                // and "Anna" passes.
                if (nama.length() <= 3) {
                    AppHelper.showSnackbar(findViewById(android.R.id.content), "Nama minimal 4 karakter.");
                    return;
                }
                // An optional leading + followed by 10 to 13 digits, with no spaces or dashes. For
                // example, "081234567890" and "+6281234567890" pass, and "0812-3456" fails.
                if (!hp.matches("^[+]?[0-9]{10,13}$")) {
                    AppHelper.showSnackbar(findViewById(android.R.id.content), "No. Handphone tidak valid.");
                    return;
                }
                // Any text of 8 characters or fewer is rejected, including an empty field. A date
                // written by the picker is always 10 characters long.
                if (tgl_lahir.length() <= 8) {
                    AppHelper.showSnackbar(findViewById(android.R.id.content), "Tanggal lahir tidak valid.");
                    return;
                }
                // Normalize the number to the +62 prefix
                if (hp.startsWith("0")) {
                    // "081234567890" becomes "+6281234567890", "6281234567890" becomes
                    // "+6281234567890" and "81234567890" becomes "+6281234567890". A number that
                    // already starts with + is kept as typed.
                    hp = "+62" + hp.substring(1);
                } else if (hp.startsWith("62")) {
                    hp = "+" + hp;
                } else if (!hp.startsWith("+")) {
                    hp = "+62" + hp;
                }
                try {
                    FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                    // With no signed-in user, nothing is sent.
                    if (currentUser != null) {
                        HashMap<String, String> payload = new HashMap<>();
                        payload.put("funcName", "daftarMember");
                        payload.put("uid", currentUser.getUid());
                        payload.put("nama", nama);
                        payload.put("no_handphone", hp);
                        payload.put("tgl_lahir", tgl_lahir);
                        JSONObject jsonObject = AppHelper.buildAndroRequest(payload);

                        progressDialog = AppHelper.showLoadingDialog(DaftarMember.this);
                        // With cancelling turned off, only the callback's dismiss closes the
                        // dialog, so the button cannot be reached again while the request runs.
                        progressDialog.setCancelable(false);

                        new ResultMessageFetcher(jsonObject.toString(), session.getApiToken(), null, progressDialog)
                                .fetchMessage(new ResultMessageFetcher.MessageCallback() {
                            @Override
                            public void onMessage(String status, String message) {
                                progressDialog.dismiss();
                                // With no status, the dialog closes and the screen stays as it is,
                                // with no message.
                                if (status == null) {
                                    return;
                                }
                                if (status.equals("9")) {
                                    Intent result = new Intent();
                                    result.putExtra("proses", "ok");
                                    result.putExtra("id_customer", message);
                                    result.putExtra("tgl_lahir", tgl_lahir);
                                    // The result code is 3460, the same number AkunEdit used as
                                    // its request code.
                                    setResult(3460, result);
                                    finish();
                                } else if (status.equals("112")) {
                                    // The stored API token expired: fetch a new one, the user taps again.
                                    AppHelper.fetchApiToken(session, null, progressDialog);
                                } else {
                                    AppHelper.showSnackbar(findViewById(android.R.id.content), "Pendaftaran member gagal.");
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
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
