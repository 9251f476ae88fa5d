/*
 * Lets the user cancel an order. Tapping a reason button in the flexbox runs onButtonBatalClick,
 * which stores that button's title-cased text in selectedReason and, for "lainnya", reveals a
 * free-text field. Tapping the submit area ignores rapid repeats, checks connectivity and the
 * reason, then calls requestCancellation. requestCancellation posts the transaction id and reason
 * through PendingInsertTask behind a loading dialog. A reply of "9" finishes the screen with
 * result code 1820 and a "status" extra of "ok"; any other non-null reply shows a retry toast.
 */
package id.co.obnedor.www.larissaapp._pesanan;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.flexbox.FlexboxLayout;

import app.format.AppUtils;
import app.home.AppHelper;
import app.home.SessionPrefs;
import app.larissa.network.PendingInsertTask;

import id.co.obnedor.www.larissaapp.R;

import java.util.HashMap;

import org.json.JSONObject;

public class PesananPembatalan extends AppCompatActivity {

    private SessionPrefs sessionManager;
    private FlexboxLayout reasonFlexbox;
    private EditText commentEditText;
    private View lainnyaLayout;
    private View submitLayout;
    private AlertDialog progressDialog;
    private long lastClickTime = 0;
    /**
     * Holds the title-cased text of the chosen reason button; empty means nothing is chosen, which
     * fails the length check on submit.
     */
    private String selectedReason = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pesanan_fragment_tab_ajukanbatal);

        sessionManager = new SessionPrefs(getApplicationContext());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("Pengajuan Pembatalan");
        }

        Intent intent = getIntent();
        // Read once here and captured by the click listener, which passes it to the request as is.
        final String idTransaksi = intent.getStringExtra("id_transaksi");

        reasonFlexbox = findViewById(R.id.lyt_flexbox);
        lainnyaLayout = findViewById(R.id.item_lyt_lainnya);
        submitLayout = findViewById(R.id.lyt_proses_pembatalan);
        commentEditText = findViewById(R.id.item_barang_komentar);
        // The free-text field stays hidden until the "lainnya" button is picked.
        lainnyaLayout.setVisibility(View.GONE);

        submitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps less than 1000 ms after the last accepted tap are dropped, so a double tap
                // cannot send two requests; lastClickTime starts at 0, so a first tap normally
                // passes.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                if (AppHelper.isNetworkAvailable(getApplicationContext())) {

                    // selectedReason is title-cased, e.g. "Lainnya", so it is lower-cased before
                    // comparing.
                    if (selectedReason.toLowerCase().equals("lainnya")){
                        if (commentEditText.getText().toString().trim().length() < 5) {
                            Toast.makeText(getApplicationContext()
                                    , "Alasan pembatalan harus diisi"
                                    , Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The typed text is sent below in place of "lainnya", so the server receives the
                        // user's own reason.
                    } else {
                        // Preset reasons have at least two characters, so this mainly rejects the
                        // empty value left when no button was chosen.
                        if (selectedReason.length() < 2) {
                            Toast.makeText(getApplicationContext()
                                    , "Alasan pembatalan harus diisi"
                                    , Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    requestCancellation(idTransaksi, selectedReason.toLowerCase().equals("lainnya") ? commentEditText.getText().toString().trim() : selectedReason);

                } else {
                    Toast.makeText(getApplicationContext(), "Error in connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Builds the request map, shows a loading dialog and hands both to PendingInsertTask; the
     * dialog is kept in a field so the callback can dismiss it.
     */
    private void requestCancellation(String idTransaksi,String ketBatal){
        HashMap<String, Object> params = new HashMap<>();
        params.put("funcName","updateTransaksiPembatalan");
        params.put("id_transaksi",idTransaksi);
        params.put("batal_keterangan",ketBatal);
        JSONObject jsonBody = AppHelper.buildOlshopRequest(params);
        progressDialog = AppHelper.showLoadingDialog(this);
        PendingInsertTask process = new PendingInsertTask(jsonBody.toString(),sessionManager.getApiToken()
                ,null,progressDialog);
        process.runInsert(new PendingInsertTask.ResultCallback() {
            @Override
            public void onResult(String message, String urlfile) {
                if (message != null){
                    // Only "9" counts as success; the caller receives result code 1820 with status
                    // "ok".
                    if (message.equals("9")){
                        Intent intent = new Intent();
                        intent.putExtra("status","ok");
                        setResult(1820,intent);
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext()
                                , "Tidak dapat diproses, ulangi lagi"
                                , Toast.LENGTH_SHORT).show();
                    }
                }
                // Runs for success, failure and a null message alike, so the dialog does not stay
                // open after a reply.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Handler for the reason buttons; it resets the selection first, so if no button text matches,
     * selectedReason stays empty.
     */
    public void onButtonBatalClick(View view) {

        selectedReason = "";
        lainnyaLayout.setVisibility(View.GONE);

        // get selected button
        Button selectedButton = (Button) view;
        String selectedText = AppUtils.toTitleCase(selectedButton.getText().toString());

        // iterate over the flexbox to find all buttons and compare their text to the selected text
        for (int i = 0; i < reasonFlexbox.getChildCount(); i++) {
            View v = reasonFlexbox.getChildAt(i);
            if (v instanceof Button) {
                for (int j = 0; j < reasonFlexbox.getChildCount(); j++) {
                    View child = reasonFlexbox.getChildAt(j);
                    if (child instanceof Button) {
                        Button btn  = (Button) child;
                        String buttonText = AppUtils.toTitleCase(btn.getText().toString().trim());//This is the text of the button
                        if (buttonText.equals(selectedText)) {
                            selectedReason = buttonText;
                            btn.setBackgroundResource(R.drawable.btn_rounded_green);
                            btn.setTextColor(ContextCompat.getColor(getApplicationContext()
                                    ,R.color.white));
                        } else {
                            // update button text color and background resource
                            btn.setTextColor(ContextCompat.getColor(getApplicationContext()
                                    ,R.color.light_green_500));
                            btn.setBackgroundResource(R.drawable.btn_rounded_green_line);
                        }
                    }
                }
            }
        }
        if (selectedText.toLowerCase().equals("lainnya")){
            lainnyaLayout.setVisibility(View.VISIBLE);
        } else {
            // Picking a preset reason clears any text typed for "lainnya", so it cannot carry over
            // to a later choice.
            commentEditText.setText("");
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, so all menu selections count as handled; only the home
        // arrow acts, by going back.
        return true;
    }

}
