/*
 * Runs a step-by-step treatment booking screen: the user picks a branch, then a date, then a time
 * slot, then a treatment, and then confirms. Each step's card appears only after the previous
 * choice is made, and changing an earlier choice resets the later ones. The TextViews double as
 * the form's state: they hold both the labels shown and the raw values (branch code, yyyy-MM-dd
 * date, slot time, treatment ids, category) that requests read back. "-" marks a step that was
 * reset, and the submit check looks for it. Branch and treatment come back from SearchCabang and
 * SearchPerawatan through onActivityResult, while off days, time slots and the final insert go to
 * the server through the fetcher classes.
 */
package id.co.obnedor.www.larissaapp._reservasi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.format.AppUtils;
import app.larissa.network.AsyncResultMessageFetcher;
import app.larissa.network.SecondaryResultArrayFetcher;

import id.co.obnedor.www.larissaapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands a result back to its caller only after a successful insert, as result code 2176 with extra
 * "proses" = "ok". Every other outcome leaves the screen open so the user can retry or change
 * choices.
 */
public class ReservasiPerawatan extends AppCompatActivity {

    /**
     * Supplies the API token sent with every request and the customer id sent with the insert.
     */
    private SessionPrefs session;
    /**
     * Shared by the slot request and the insert request; their callbacks read this field when they
     * run, so they dismiss whichever loading dialog was created most recently.
     */
    private AlertDialog progressDialog;

    private TextView cabangText;
    private TextView alamatCabangText;
    /**
     * Holds the machine form of the chosen date (yyyy-MM-dd), which the slot query and the insert
     * read back, while tanggalText holds the readable label.
     */
    private TextView tanggalText;
    private TextView tanggalValText;
    private TextView pukulText;
    /**
     * Holds the chosen branch code, which the slot query, the treatment search and the insert all
     * read from this view.
     */
    private TextView kodeCabangText;
    /**
     * The treatment id is the last of the four values that must differ from "-" before the confirm
     * dialog is offered.
     */
    private TextView idPerawatanText;
    private TextView idPerawatanDetailText;
    private TextView perawatanText;
    private TextView kategoriPerawatanText;

    /**
     * These layouts show a choice once it is made; the CardViews below are the pickers for the
     * next step.
     */
    private LinearLayout layoutCabang;
    private LinearLayout layoutTanggal;
    private LinearLayout layoutPukul;
    private LinearLayout layoutPerawatan;

    private CardView cardTanggal;
    private CardView cardPukul;
    private CardView cardPerawatan;

    /**
     * One timestamp shared by every click handler, so a tap on any card or button within 1000 ms
     * of a tap on another is ignored too.
     */
    private long lastClickTime = 0;

    /**
     * Off-day ranges for the current branch, each an object with "awal" (yyyy-MM-dd) and "days".
     * Null until loadReservasiCabang stores a usable response, and reset to null on each branch
     * change.
     */
    private JSONArray dateRanges = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservasi_perawatan);

        session = new SessionPrefs(getApplicationContext());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("Reservasi perawatan");
        }

        layoutCabang = (LinearLayout) findViewById(R.id.layout_reservasi_cabang);
        layoutTanggal = (LinearLayout) findViewById(R.id.layout_reservasi_tanggal);
        layoutPukul = (LinearLayout) findViewById(R.id.layout_reservasi_pukul);
        layoutPerawatan = (LinearLayout) findViewById(R.id.layout_reservasi_perawatan);

        // Every step starts hidden; choosing a branch is the only path that reveals the date card.
        layoutCabang.setVisibility(View.GONE);
        layoutTanggal.setVisibility(View.GONE);
        layoutPukul.setVisibility(View.GONE);
        layoutPerawatan.setVisibility(View.GONE);

        cardTanggal = (CardView) findViewById(R.id.cardviewReservasiTanggal);
        cardPukul = (CardView) findViewById(R.id.cardviewReservasiPukul);
        cardPerawatan = (CardView) findViewById(R.id.cardviewReservasiPerawatan);

        cardTanggal.setVisibility(View.GONE);
        cardPukul.setVisibility(View.GONE);
        cardPerawatan.setVisibility(View.GONE);

        cabangText = (TextView)findViewById(R.id.txtreservasi_cardview_cabang);
        alamatCabangText = (TextView)findViewById(R.id.txtreservasi_cardview_alamatcb);
        tanggalText = (TextView)findViewById(R.id.txtreservasi_cardview_tanggal);
        pukulText = (TextView)findViewById(R.id.txtreservasi_cardview_pukul);
        kodeCabangText = (TextView)findViewById(R.id.txtreservasi_cardview_kode_cabang);
        tanggalValText = (TextView)findViewById(R.id.txtreservasi_cardview_tanggalval);
        perawatanText = (TextView)findViewById(R.id.txtreservasi_cardview_perawatan);
        idPerawatanText = (TextView)findViewById(R.id.txtreservasi_cardview_id_perawatan);
        idPerawatanDetailText = (TextView)findViewById(R.id.txtreservasi_cardview_id_perawatan_detail);
        kategoriPerawatanText = (TextView)findViewById(R.id.txtreservasi_cardview_kategori_perawatan);


        LinearLayout cardCbg = (LinearLayout)findViewById(R.id.card_pilih_cabang);
        // Opens branch search; the chosen branch arrives in onActivityResult under request code
        // 2146.
        cardCbg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                Intent intent = new Intent(getApplicationContext(), SearchCabang.class);
                startActivityForResult(intent, 2146);
            }
        });

        LinearLayout cardTgl = (LinearLayout)findViewById(R.id.card_pilih_tanggal);
        cardTgl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                // Uses the time zone of AppHelper's birth calendar. This one calendar object feeds
                // the initial selection, the min/max bounds and the date the listener builds.
                final Calendar calendar = Calendar.getInstance(AppHelper.getBirthCalendar().getTimeZone());

                // On a chosen date, the listener writes both date formats, reveals the time card
                // and clears any slot and treatment picked for an earlier date, so they cannot be
                // submitted with the new day.
                DatePickerDialog dtpDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        // The readable label uses the month name, while the yyyy-MM-dd form below
                        // is what the requests concatenate with times.
                        SimpleDateFormat sdf1 = new SimpleDateFormat("dd MMMM yyyy");
                        sdf1.setTimeZone(calendar.getTimeZone());

                        tanggalText.setText(sdf1.format(calendar.getTime()));

                        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
                        sdf2.setTimeZone(calendar.getTimeZone());
                        tanggalValText.setText(sdf2.format(calendar.getTime()));

                        layoutTanggal.setVisibility(View.VISIBLE);
                        cardPukul.setVisibility(View.VISIBLE);

                        // Resets the slot and treatment views to "-" so the submit check fails
                        // until the user picks them again for this date.
                        layoutPukul.setVisibility(View.GONE);
                        pukulText.setText("-");
                        cardPerawatan.setVisibility(View.GONE);
                        layoutPerawatan.setVisibility(View.GONE);
                        idPerawatanText.setText("-");
                        idPerawatanDetailText.setText("-");
                        perawatanText.setText("-");
                        kategoriPerawatanText.setText("-");
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                /*reservasi-H+1*/
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                // The initial year, month and day were read before these adds, so the picker opens
                // on today. The same calendar then moves forward one day to set the earliest
                // selectable date.
                dtpDialog.setMinDate(calendar);

                // Moves another 30 days forward, so the selectable window runs from day +1 to day
                // +31 counted from today.
                calendar.add(Calendar.DAY_OF_MONTH, 30);
                dtpDialog.setMaxDate(calendar);
                dtpDialog.setThemeDark(true);

                /*mark the branch's off days, at most 40 days per range*/
                if(dateRanges!=null){
                    String dtStartStr;
                    int days;
                    // Each range expands into one disabled Calendar per day, starting at "awal".
                    for (int i = 0; i < dateRanges.length(); i++){
                        try{
                            JSONObject obj = dateRanges.getJSONObject(i);
                            dtStartStr = obj.getString("awal");
                            days = obj.getInt("days");

                            try{
                                // A range longer than 40 days is cut short; for example "days" =
                                // 55 disables only awal through awal + 39.
                                if(days>40) days = 40;
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                Calendar startCalendar = Calendar.getInstance();
                                // Parses in the default time zone. A date string that cannot be
                                // parsed lands in the surrounding catch, which skips only this
                                // range.
                                startCalendar.setTime(format.parse(dtStartStr));
                                Date mainDate = startCalendar.getTime();

                                // j runs from 0 to days - 1, so days = 3 with awal on day D
                                // disables D, D+1 and D+2; days of 0 or less disables nothing.
                                for (int j = 0; j < days; j++) {
                                    List<Calendar> extracalendar = new ArrayList<>();
                                    try {
                                        Calendar newDate = Calendar.getInstance();
                                        newDate.setTime(mainDate);
                                        if (days>0) newDate.add(Calendar.DATE, j);
                                        extracalendar.add(newDate);
                                        dtpDialog.setDisabledDays(extracalendar.toArray(new Calendar[extracalendar.size()]));
                                    }catch (Exception e){
                                    }
                                }

                            }catch (Exception e){
                            }

                        } catch (JSONException e) {
                            // A range missing "awal" or "days" ends the loop, so the ranges after
                            // it are not applied.
                            e.printStackTrace();
                            break;
                        }

                    }
                }

                // If the off-day request has not finished yet, dateRanges is still null and the
                // picker opens with no days disabled.
                dtpDialog.show(getSupportFragmentManager(), "dtpDialog");
            }
        });

        LinearLayout cardPkl = (LinearLayout)findViewById(R.id.card_pilih_pukul);
        cardPkl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                // Blocks input while the slot list loads; the callback dismisses it on every path.
                progressDialog = AppHelper.showLoadingDialog(ReservasiPerawatan.this);
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();

                // Covers the whole chosen day, so a date of 2000-01-05 queries from 2000-01-05
                // 00:00:00 to 2000-01-05 23:59:59.
                String awal = tanggalValText.getText().toString().concat(" 00:00:00");
                String akhir = tanggalValText.getText().toString().concat(" 23:59:59");
                String kodeCabang = kodeCabangText.getText().toString();

                HashMap<String, String> functionParams = new HashMap<>();
                functionParams.put("funcName", "getSlotReservasi");
                functionParams.put("awal", awal);
                functionParams.put("akhir", akhir);
                functionParams.put("kode_cabang", kodeCabang);
                JSONObject jsonObject = AppHelper.buildAndroRequest(functionParams);

                // The fetcher receives this loading dialog as well as the callback below.
                SecondaryResultArrayFetcher resultArrayFetcher = new SecondaryResultArrayFetcher(jsonObject.toString(), session.getApiToken(), null, progressDialog, null, null);
                resultArrayFetcher.fetchResults(new SecondaryResultArrayFetcher.ArrayCallback() {
                    @Override
                    public void onSuccess(JSONArray resultArray, String code) {
                        // Code 112 triggers a token refresh through AppHelper; the slot list is
                        // not requested again, so the user has to tap the card again.
                        if(code.equals("112")){
                            progressDialog.dismiss();
                            AppHelper.fetchApiToken(session, null, progressDialog);
                        }else{
                            // Code 20 means no reservation quota is left for the day; the user
                            // sees a warning and no slot list.
                            if(code.equals("20")){
                                progressDialog.dismiss();
                                SweetAlertDialog mConfirmDialog = new SweetAlertDialog(ReservasiPerawatan.this, SweetAlertDialog.WARNING_TYPE);
                                mConfirmDialog.setCanceledOnTouchOutside(false);
                                mConfirmDialog.setTitleText("Informasi");
                                mConfirmDialog.setContentText("Kuota reservasi sudah habis.");
                                mConfirmDialog.show();
                            }else{
                                // A null array with any other code just closes the loading dialog
                                // and shows nothing.
                                if(resultArray!=null){
                                    progressDialog.dismiss();
                                    ArrayList<SlotTime> listSlotTime = new ArrayList<>();
                                    try {
                                        for (int i = 0; i < resultArray.length(); i++) {
                                            JSONObject slotData = resultArray.getJSONObject(i);
                                            // Each remaining count arrives as a string. The total
                                            // shown is Hi-Tech plus regular, so sisa_ht "3" and
                                            // sisa_reg "2" display as 5.
                                            int sisa_ht = Integer.valueOf(slotData.getString("sisa_ht"));
                                            int sisa_reg = Integer.valueOf(slotData.getString("sisa_reg"));
                                            int sisa = sisa_ht+sisa_reg;
                                            int sisa_slot_reg = Integer.valueOf(slotData.getString("sisa_slot_reg"));
                                            int sisa_slot_ht = Integer.valueOf(slotData.getString("sisa_slot_ht"));
                                            // Counts are rebuilt with String.valueOf, so a zero is
                                            // always exactly "0", which SlotAdapter relies on to
                                            // pick the red color.
                                            listSlotTime.add(new SlotTime(slotData.getString("jam"), String.valueOf(sisa), String.valueOf(sisa_slot_ht), String.valueOf(sisa_slot_reg)));
                                        }

                                        AlertDialog.Builder builder = new AlertDialog.Builder(ReservasiPerawatan.this);
                                        LayoutInflater inflater = getLayoutInflater();
                                        View dialogView = inflater.inflate(R.layout.activity_search_reservasi_pukul_list, null);
                                        // The Cancel button has no action of its own; it only
                                        // closes the dialog and leaves the previous slot choice
                                        // unchanged.
                                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                                        builder.setView(dialogView);
                                        final ListView listView = (ListView) dialogView.findViewById(R.id.listview_pukul);

                                        // Created before the item listener is set so the listener
                                        // can close this exact dialog.
                                        final AlertDialog slotDialog = builder.create();

                                        SlotAdapter adapter = new SlotAdapter(ReservasiPerawatan.this, R.layout.activity_search_reservasi_pukul_list_item , listSlotTime);

                                        listView.setAdapter(adapter);
                                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                // Stores the slot time exactly as the server sent
                                                // it; the insert later appends ":00" to it.
                                                pukulText.setText(listSlotTime.get(position).jam);
                                                layoutPukul.setVisibility(View.VISIBLE);
                                                cardPerawatan.setVisibility(View.VISIBLE);
                                                slotDialog.cancel();
                                            }
                                        });

                                        slotDialog.show();

                                    } catch (JSONException e) {
                                        // A missing field in any slot entry aborts the list. The
                                        // loading dialog is already dismissed, so the user sees no
                                        // slot dialog.
                                        e.printStackTrace();
                                    }
                                }else{
                                    progressDialog.dismiss();
                                }
                            }
                        }
                    }
                });

            }
        });

        LinearLayout cardPerw = (LinearLayout)findViewById(R.id.card_pilih_perawatan);
        cardPerw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                String kodeCabang = kodeCabangText.getText().toString();
                Intent intent = new Intent(getApplicationContext(), SearchPerawatan.class);
                // The treatment search receives the branch code with a leading zero, so branch
                // "12" is passed as area "012". The result returns under request code 2912.
                intent.putExtra("area", "0"+kodeCabang);
                startActivityForResult(intent, 2912);

            }
        });

        AppCompatButton btnReservasi = (AppCompatButton) findViewById(R.id.btn_proses_reservasi_perawatan);
        btnReservasi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }

                lastClickTime = SystemClock.elapsedRealtime();

                // Values are read back from the views and trimmed, so a blank-padded "-" still
                // counts as unset.
                final String kodeCabang = kodeCabangText.getText().toString().trim();
                final String tanggal = tanggalValText.getText().toString().trim();
                final String pukul = pukulText.getText().toString().trim();
                final String idPerawatan = idPerawatanText.getText().toString().trim();
                final String idPerawatanDetail = idPerawatanDetailText.getText().toString().trim();
                final String kategori = kategoriPerawatanText.getText().toString().trim();

                // Only branch, date, slot and treatment id are checked against "-". The detail id
                // and category are sent as they are, and a failed check does nothing visible.
                if(!kodeCabang.equals("-") && !tanggal.equals("-") && !pukul.equals("-") && !idPerawatan.equals("-")){

                    SweetAlertDialog mConfirmDialog = new SweetAlertDialog(ReservasiPerawatan.this, SweetAlertDialog.WARNING_TYPE);
                    mConfirmDialog.setCanceledOnTouchOutside(false);
                    mConfirmDialog.setTitleText("Konfirmasi");
                    mConfirmDialog.setContentText("Proses Reservasi ?");
                    mConfirmDialog.setCancelText("Batal");
                    mConfirmDialog.setConfirmText("Ya");
                    mConfirmDialog.showCancelButton(true);

                    mConfirmDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dialog) {

                            // Created only after the user confirms, replacing any earlier loading
                            // dialog in the shared field.
                            progressDialog = AppHelper.showLoadingDialog(ReservasiPerawatan.this);

                            HashMap<String, String> functionParams = new HashMap<>();
                            functionParams.put("funcName", "reservasiInsertAsync");
                            functionParams.put("id_customer", session.getCustomerId());
                            functionParams.put("id_jasa", idPerawatan);
                            functionParams.put("id_jasa_detail", idPerawatanDetail);
                            // Joins date and slot into a timestamp, so 2000-01-05 with slot 09:30
                            // becomes 2000-01-05 09:30:00.
                            functionParams.put("waktu", tanggal+" "+pukul+":00");
                            functionParams.put("awal", tanggal+" 00:00:00");
                            functionParams.put("akhir", tanggal+" 23:59:59");
                            // The month bounds come from AppUtils helpers fed with the day's start
                            // and end strings.
                            String awalBulan = AppUtils.formatMonthStart(tanggal+" 00:00:00");
                            String akhirBulan = AppUtils.formatLastDayOfMonth(tanggal+" 23:59:59");
                            functionParams.put("awal_bulan", awalBulan);
                            functionParams.put("akhir_bulan", akhirBulan);
                            functionParams.put("kode_cabang", kodeCabang);
                            functionParams.put("jam", pukul);
                            functionParams.put("kategori", kategori);
                            JSONObject jsonObject = AppHelper.buildAndroRequest(functionParams);

                            // Runs asynchronously; the confirm dialog is cancelled right after
                            // this call, before any response arrives.
                            AsyncResultMessageFetcher resultMsgFetcher = new AsyncResultMessageFetcher(jsonObject.toString(), session.getApiToken(), null, progressDialog);
                            resultMsgFetcher.fetchMessageAsync(new AsyncResultMessageFetcher.AsyncMessageCallback() {
                                @Override
                                public void onMessage(String responseCode, String responseMsg) {
                                    if(responseCode!=null){

                                        if(responseCode.equals("9")){

                                            Intent intent = new Intent();
                                            intent.putExtra("proses", "ok");
                                            setResult(2176, intent);
                                            // Code 9 is success. finish() only schedules the
                                            // activity's end, so the dismiss after it still runs
                                            // in this callback.
                                            finish();
                                            // exit process
                                            progressDialog.dismiss();
                                            return;

                                        }else if(responseCode.equals("112")){

                                            // exit process
                                            AppHelper.fetchApiToken(session, null, progressDialog);
                                            // After a token refresh the reservation is not resent
                                            // here; the user must submit again.
                                            progressDialog.dismiss();
                                            return;

                                        }else if(responseCode.equals("5")){

                                            // exit process
                                            progressDialog.dismiss();
                                            // Code 5 shows the server's own message text.
                                            SweetAlertDialog mConfirmDialog = new SweetAlertDialog(ReservasiPerawatan.this, SweetAlertDialog.WARNING_TYPE);
                                            mConfirmDialog.setCanceledOnTouchOutside(false);
                                            mConfirmDialog.setTitleText("Informasi");
                                            mConfirmDialog.setContentText(responseMsg);
                                            mConfirmDialog.show();

                                        }else if(responseCode.equals("117")){

                                            progressDialog.dismiss();
                                            // Code 117 is handled the same way as 5, showing the
                                            // server message in a warning dialog.
                                            SweetAlertDialog mConfirmDialog = new SweetAlertDialog(ReservasiPerawatan.this, SweetAlertDialog.WARNING_TYPE);
                                            mConfirmDialog.setCanceledOnTouchOutside(false);
                                            mConfirmDialog.setTitleText("Informasi");
                                            mConfirmDialog.setContentText(responseMsg);
                                            mConfirmDialog.show();

                                        }else{
                                            // Any other code, and a null code below, closes the
                                            // loading dialog without telling the user anything.
                                            progressDialog.dismiss();
                                        }
                                    }else{
                                        progressDialog.dismiss();
                                    }
                                }
                            });
                            dialog.cancel();
                        }

                    });
                    mConfirmDialog.show();

                }
            }
        });
    }

    // load the branch's off days, used by the date picker
    private void loadReservasiCabang(String kode_cabang){
        // Cleared first, so a date picker opened while this request is pending, or after it fails,
        // shows no off days instead of the previous branch's.
        dateRanges = null;
        final AlertDialog dialog = AppHelper.showLoadingDialog(ReservasiPerawatan.this);
        dialog.setCanceledOnTouchOutside(false);

        HashMap<String, String> params = new HashMap<>();
        params.put("funcName", "selectOffReservasiCabang");
        params.put("kode_cabang", kode_cabang);

        JSONObject resultObj = AppHelper.buildAndroRequest(params);

        SecondaryResultArrayFetcher resultArrayFetcher = new SecondaryResultArrayFetcher(resultObj.toString(), session.getApiToken(), null, dialog, null, null);
        resultArrayFetcher.fetchResults(new SecondaryResultArrayFetcher.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray resultArray, String code) {
                // A null array skips every code check, including the token refresh, and only
                // dismisses the dialog.
                if(resultArray!=null){
                    // On 112, the token is refreshed and the off days are not requested again, so
                    // dateRanges stays null for this branch.
                    if(code.equals("112")){
                        dialog.dismiss();
                        AppHelper.fetchApiToken(session, null, dialog);
                        return;
                    }
                    // Codes 20 and -1 leave dateRanges null. Any other code with a non-null array
                    // becomes the off-day list the date picker reads.
                    if(!code.equals("20") && !code.equals("-1")){
                        dateRanges = resultArray;
                    }
                }
                dialog.dismiss();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the system back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // always return true, unless system will auto call return super(false)
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data is ignored whatever its result code; resultCode is never checked.
        if(data!=null){
            // A new branch reveals the date step and wipes every later choice, because off days
            // and slots depend on the branch.
            if(requestCode==2146){
                cabangText.setText(data.getExtras().get("nama_cabang_info").toString());
                alamatCabangText.setText(data.getExtras().get("alamat_cb").toString());
                // The code is kept in a view so later requests can read it back.
                kodeCabangText.setText(data.getExtras().get("kode_cabang").toString());

                layoutCabang.setVisibility(View.VISIBLE);
                cardTanggal.setVisibility(View.VISIBLE);
                /*default value, in case has been changed */
                tanggalText.setText("-");
                pukulText.setText("-");
                perawatanText.setText("-");
                idPerawatanText.setText("-");
                idPerawatanDetailText.setText("-");
                kategoriPerawatanText.setText("-");
                /*default value, in case has been changed */
                cardPukul.setVisibility(View.GONE);
                cardPerawatan.setVisibility(View.GONE);
                layoutTanggal.setVisibility(View.GONE);
                layoutPukul.setVisibility(View.GONE);
                layoutPerawatan.setVisibility(View.GONE);

                // Off days are fetched after the views reset, while the date card is already
                // visible.
                loadReservasiCabang(data.getExtras().get("kode_cabang").toString());

            }else if(requestCode==2912){
                // Fills the ids and category used by the insert; of these only id_jasa is checked
                // before confirming.
                idPerawatanText.setText(data.getExtras().get("id_jasa").toString());
                idPerawatanDetailText.setText(data.getExtras().get("id_jasa_detail").toString());
                perawatanText.setText(data.getExtras().get("nama").toString());
                kategoriPerawatanText.setText(data.getExtras().get("kategori_enum").toString());
                // Choosing a treatment reveals only its summary, since it is the last step before
                // the submit button.
                layoutPerawatan.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * One row of the slot list: the time as the server sent it plus three counts kept as display
     * strings.
     */
    private class SlotTime{
        public String jam;
        public String sisaTotal;
        public String sisaSlotHt;
        public String sisaSlotReg;

        /**
         * total is the sum of the Hi-Tech and regular remainders, computed by the caller.
         */
        public SlotTime(String jam, String total, String sisaSlotHt, String sisaSlotReg){
            this.jam = jam;
            this.sisaTotal = total;
            this.sisaSlotHt = sisaSlotHt;
            this.sisaSlotReg = sisaSlotReg;
        }
    }

    /**
     * Shows SlotTime rows with the Hi-Tech and regular counts colored by whether they are zero.
     */
    private class SlotAdapter extends ArrayAdapter <SlotTime> {
        private LayoutInflater inflater;
        private List <SlotTime> items;

        SlotAdapter(Context mContext, int textViewResourceId,
                    List <SlotTime> slots) {
            super(mContext, textViewResourceId, slots);
            // Keeps the same list passed to super, so position indexes match the list the item
            // click handler reads.
            items = slots;
            inflater = LayoutInflater.from(mContext);
        }

        @Override
        public View getView(int position, View viewIn, ViewGroup parent) {
            View view = viewIn;
            SlotViewHolder slotViewHolder;
            // A recycled row already carries its SlotViewHolder as its tag; only new rows inflate
            // the layout and look up the four views.
            if (view == null) {
                slotViewHolder = new SlotViewHolder();
                view = inflater.inflate(R.layout.activity_search_reservasi_pukul_list_item, null);
                slotViewHolder.textJam = (TextView) view.findViewById(R.id.tvtext_item);
                slotViewHolder.textSisaTotal = (TextView) view.findViewById(R.id.tvtext_item_sisa);
                slotViewHolder.textSisaHt = (TextView) view.findViewById(R.id.tvtext_item_sisa_ht);
                slotViewHolder.textSisaReg = (TextView) view.findViewById(R.id.tvtext_item_sisa_reg);
                view.setTag(slotViewHolder);
            } else {
                slotViewHolder = (SlotViewHolder) view.getTag();
            }

            slotViewHolder.textJam.setText(items.get(position).jam);
            slotViewHolder.textSisaTotal.setText(items.get(position).sisaTotal);
            // The two counts are phrased to read as one sentence, for example "Hi-Tech 2 slot, "
            // then "Reguler 0 slot".
            slotViewHolder.textSisaHt.setText("Hi-Tech "+items.get(position).sisaSlotHt+" slot, ");
            slotViewHolder.textSisaReg.setText("Reguler "+items.get(position).sisaSlotReg+" slot");

            // Color is set on both branches because rows are recycled; a red left over from a zero
            // row would otherwise stay on a row with slots.
            if(items.get(position).sisaSlotHt.equals("0")){
                slotViewHolder.textSisaHt.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red_A200));
            }else{
                slotViewHolder.textSisaHt.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.green_900));
            }

            if(items.get(position).sisaSlotReg.equals("0")){
                slotViewHolder.textSisaReg.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red_A200));
            }else{
                slotViewHolder.textSisaReg.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.green_900));
            }

            return view;
        }
    }

    /**
     * Caches a row's four TextViews in the row's tag so getView skips findViewById on reused rows.
     */
    private class SlotViewHolder {
        public TextView textJam;
        public TextView textSisaTotal;
        public TextView textSisaHt;
        public TextView textSisaReg;
    }
}
