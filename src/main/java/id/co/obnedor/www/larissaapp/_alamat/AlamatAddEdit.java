/*
 * Collects a shipping address (name, phone, province, city, district, postal code, detail text and
 * a default flag) and submits it to the backend as an "addEditAlamat" request. Province, city and
 * district are chosen in the AlamatPilih screen, started for a result. onActivityResult stores
 * each pick as an [id, name] pair in provinsiIds, kotaIds or kecamatanIds and clears the levels
 * below it. When the launching intent carries is_edit "true", loadAddress fetches the stored
 * address by id_alamat and fills the same views and lists. The submit handler reads index 0 of
 * each list as the id and index 1 as the name, so all three must be filled, in order, before a
 * save is sent.
 */
package id.co.obnedor.www.larissaapp._alamat;

import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.format.AppUtils;
import app.order.model.ShippingAddress;
import app.order.model.Tag;
import app.larissa.network.AuthorizedResultPoster;
import app.larissa.network.ResultArrayFetcher;

import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlamatAddEdit extends AppCompatActivity {

    public EditText namaEdit;
    public EditText teleponEdit;
    public EditText detailEdit;
    public TextView kotaText;
    public TextView kecamatanText;
    public TextView provinsiText;
    public SwitchCompat utamaSwitch;
    public AutoCompleteTextView kodePosEdit;
    public View parentView;
    /**
     * Replaced each time loadAddress or the submit handler opens a loading dialog, and the
     * callbacks dismiss whichever dialog was stored last.
     */
    public androidx.appcompat.app.AlertDialog progressDialog;


    /**
     * Supplies the API token sent with every request here, and is handed to
     * AppHelper.fetchApiToken when a load answers with code "112".
     */
    public SessionPrefs apiHelper;
    /**
     * Either empty or holding two entries, the chosen province id followed by its name. Emptiness
     * is what the city picker and the submit handler check.
     */
    public List<String> provinsiIds = new ArrayList<>();
    /**
     * The same [id, name] shape for the city. It is cleared whenever a new province is picked, so
     * a city from the previous province is not kept.
     */
    public List<String> kotaIds = new ArrayList<>();
    /**
     * The [id, name] pair for the district, cleared whenever the province or the city changes.
     */
    public List<String> kecamatanIds = new ArrayList<>();
    /**
     * Mirrors the postal codes handed to the dropdown adapter, filled by splitting a
     * comma-separated string.
     */
    public List<String> kodePosList = new ArrayList<>();

    /**
     * Set only from the "id_alamat" intent extra in edit mode. It is used both to load the address
     * and as the id sent when an edit is saved.
     */
    public String addressId;
    /**
     * Decides whether a save reuses addressId or sends a freshly generated id.
     */
    public boolean isEdit = false;


    /**
     * The up arrow enabled here arrives in onOptionsItemSelected as android.R.id.home.
     */
    public final void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Alamat Pengiriman");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setStatusBarColor(this, R.color.grey_5);
        AppUtils.setLightStatusBar(this);
    }

    /**
     * Does nothing when no Firebase user is signed in, so no dialog appears. Otherwise it sends a
     * "getAlamatEdit" request for addressId and copies the first returned address into the form.
     */
    public final void loadAddress(){
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user!=null){
            progressDialog = AppHelper.showLoadingDialog(this);
            HashMap<String, Object> loginInfo = new HashMap<String, Object>();

            loginInfo.put("funcName", "getAlamatEdit");
            loginInfo.put("id_alamat",addressId );
            JSONObject loginData = AppHelper.buildOlshopRequest(loginInfo);

            // Code "112" triggers a token refresh without retrying the load, and "20" only closes
            // the dialog. A null response or code "-1" shows a no-connection snackbar, and any
            // other code is parsed as address rows.
            new ResultArrayFetcher(loginData.toString(), apiHelper.getApiToken(), null, progressDialog, null, null).fetchResults(new ResultArrayFetcher.ArrayCallback() {
                @Override
                public void onSuccess(JSONArray response, String responseCode) {
                    List<ShippingAddress> addresList = new ArrayList<>();
                    if (response!=null){
                        if (responseCode.equals("112")) {
                            progressDialog.dismiss();
                            AppHelper.fetchApiToken(apiHelper, null, progressDialog);
                        } else if (responseCode.equals("20")) {
                            progressDialog.dismiss();
                        } else if (!responseCode.equals("-1")) {
                            // Ends up holding the "kode_pos_pilihan" value of the last row parsed,
                            // while the form fields come from row 0. With a single row the two
                            // match.
                            String kode_pos = "";
                            try {
                                for (int i = 0; i < response.length(); i++) {
                                    JSONObject jsonObject = response.getJSONObject(i);
                                    ShippingAddress address = new ShippingAddress(jsonObject.getString("nama"),
                                            jsonObject.getString("telpon"),
                                            jsonObject.getString("id_alamat"),
                                            jsonObject.getString("id_provinsi"),
                                            jsonObject.getString("id_kota"),
                                            jsonObject.getString("id_kecamatan"),
                                            jsonObject.getString("alamat_detil"),
                                            jsonObject.getString("kode_pos"),
                                            jsonObject.getString("provinsi"),
                                            jsonObject.getString("kota"),
                                            jsonObject.getString("kecamatan"),
                                            !jsonObject.getString("default_").equals("0"),
                                            jsonObject.getString("kode_kota_jnt"),
                                            jsonObject.getString("kota_jnt"),
                                            jsonObject.getString("kecamatan_jnt"),
                                            jsonObject.getString("kode_kecamatan_jnt")
                                    );
                                    addresList.add(address);
                                    kode_pos = jsonObject.getString("kode_pos_pilihan");
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // An empty array leaves the form untouched, and the dialog is only
                            // dismissed.
                            if (addresList.size()>0){
                                namaEdit.setText(addresList.get(0).nama);
                                teleponEdit.setText(addresList.get(0).telpon);


                                kodePosEdit.setText(addresList.get(0).kodePos);
                                detailEdit.setText(addresList.get(0).alamatDetil);


                                // Rebuilt as an [id, name] pair in the same shape onActivityResult
                                // stores, so the submit handler reads loaded and picked values
                                // alike.
                                provinsiIds.clear();
                                provinsiIds.add(addresList.get(0).idProvinsi);
                                provinsiIds.add(addresList.get(0).provinsi);



                                // Repeats the reset order used for a new province pick. The adds
                                // that follow leave each list with exactly one pair.
                                kotaIds.clear();
                                kecamatanIds.clear();
                                kotaText.setText("");
                                kecamatanText.setText("");

                                provinsiText.setText(addresList.get(0).provinsi);
                                kotaIds.clear();
                                kotaIds.add(addresList.get(0).idKota);
                                kotaIds.add(addresList.get(0).kota);

                                kecamatanIds.clear();
                                kecamatanText.setText("");

                                kotaText.setText(addresList.get(0).kota);
                                kecamatanIds.clear();
                                kecamatanIds.add(addresList.get(0).idKecamatan);
                                kecamatanIds.add(addresList.get(0).kecamatan);

                                kecamatanText.setText(addresList.get(0).kecamatan);
                                kodePosList.clear();
                                // For example, "40115,40116" gives two dropdown entries, and an
                                // empty string gives one empty entry.
                                String[] kode_string = kode_pos.split(",");
                                for (int i=0; i<kode_string.length; i++){
                                    kodePosList.add(kode_string[i]);
                                }
                                ArrayAdapter<String> kodePosAdapter=new ArrayAdapter<String>(getApplicationContext(), R.layout.dropdown_menu_popup_item, kode_string);
                                kodePosEdit.setAdapter(kodePosAdapter);
                                // Opens the suggestions at once, so the loaded choices are visible
                                // without typing.
                                kodePosEdit.showDropDown();


                                utamaSwitch.setChecked(addresList.get(0).isDefault);
                            }
                            progressDialog.dismiss();
                        } else {
                            progressDialog.dismiss();
                            AppHelper.showSnackbar(parentView, "No Internet Connection");
                        }
                    } else {
                        progressDialog.dismiss();
                        AppHelper.showSnackbar(parentView, "No Internet Connection");
                    }
                }
            });
        }
    }

    /**
     * Results that come back without data are ignored. Each branch matches the request code passed
     * by one of the three picker listeners in onCreate.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // check for the results
        if (data != null) {
            // Code 7101 comes from the province row. A new province makes the city, district and
            // postal code meaningless, so all of them are blanked.
            if (requestCode==7101){
                String id = data.getExtras().get("id").toString();
                String nama = data.getExtras().get("nama").toString();
                provinsiIds.clear();
                provinsiIds.add(id);
                provinsiIds.add(nama);

                kotaIds.clear();
                kecamatanIds.clear();
                kotaText.setText("");
                kecamatanText.setText("");
                kodePosEdit.setText("");

                provinsiText.setText(nama);
                kodePosList.clear();


            }else if (requestCode==7102){
                String id = data.getExtras().get("id").toString();
                String nama = data.getExtras().get("nama").toString();
                kotaIds.clear();
                kotaIds.add(id);
                kotaIds.add(nama);

                kecamatanIds.clear();
                kecamatanText.setText("");
                kodePosEdit.setText("");

                kotaText.setText(nama);
                kodePosList.clear();
            }else if (requestCode==7103){
                String id = data.getExtras().get("id").toString();
                String nama = data.getExtras().get("nama").toString();
                kecamatanIds.clear();
                kecamatanIds.add(id);
                kecamatanIds.add(nama);

                kecamatanText.setText(nama);
                kodePosEdit.setText("");

                String kode_pos = data.getExtras().get("kode_pos").toString();
                kodePosList.clear();
                String[] kode_pos_string = kode_pos.split(",");
                for (int i=0; i<kode_pos_string.length; i++){
                    kodePosList.add(kode_pos_string[i]);
                }
                ArrayAdapter<String> kodePosAdapter=new ArrayAdapter<String>(getApplicationContext(), R.layout.dropdown_menu_popup_item, kode_pos_string);
                kodePosEdit.setAdapter(kodePosAdapter);
                // With threshold 1, suggestions filter after the first typed character.
                kodePosEdit.setThreshold(1);
                kodePosEdit.showDropDown();
            }
        }
    }

    /**
     * Wires the views and the three picker rows, installs the submit validation, and only then
     * checks for edit mode. That order lets loadAddress write into views that are already bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alamat_addedit);
        initToolbar();
        parentView = findViewById(R.id.parent_view);

        apiHelper = new SessionPrefs(getApplicationContext());
        provinsiText = (TextView) findViewById(R.id.txt_add_alamat_provinsi);
        kotaText = (TextView) findViewById(R.id.txt_add_alamat_kota);
        kecamatanText = (TextView) findViewById(R.id.txt_add_alamat_kecamatan);
        // Province is the top level, so its picker needs no prior choice and runs in "prov" mode.
        findViewById(R.id.view_add_alamat_provinsi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent search = new Intent(getApplicationContext(), AlamatPilih.class);
                search.putExtra("mode", "prov");
                startActivityForResult(search, 7101);
            }
        });

        findViewById(R.id.view_add_alamat_kota).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A city can only be picked after a province. The province id is stored as a
                // "province" tag through AppHelper.setTags just before AlamatPilih starts in
                // "kota" mode.
                if (provinsiIds.size()==0){
                    AppHelper.showSnackbar(parentView, "Provinsi belum dipilih.");
                }else{
                    List<Tag> tagList = new ArrayList<>();
                    Tag tag = new Tag("province", provinsiIds.get(0));
                    tagList.add(tag);
                    AppHelper.setTags(tagList);

                    Intent search = new Intent(getApplicationContext(), AlamatPilih.class);
                    search.putExtra("mode", "kota");
                    startActivityForResult(search, 7102);
                }

            }
        });

        findViewById(R.id.view_add_alamat_kecamatan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A district requires a city. The city id is passed as a "city" tag before
                // AlamatPilih starts in "kec" mode.
                if (kotaIds.size()==0){
                    AppHelper.showSnackbar(parentView, "Kota/Kabupaten belum dipilih.");
                }else{
                    List<Tag> tagList = new ArrayList<>();
                    Tag tag = new Tag("city", kotaIds.get(0));
                    tagList.add(tag);
                    AppHelper.setTags(tagList);

                    Intent search = new Intent(getApplicationContext(), AlamatPilih.class);
                    search.putExtra("mode", "kec");
                    startActivityForResult(search, 7103);
                }

            }
        });
        namaEdit = (EditText) findViewById(R.id.txt_add_alamat_nama);
        namaEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean in) {
                // The hint is hidden while the field has focus and restored when focus leaves.
                namaEdit.setHint(in ? "" : "Masukkan Nama");
            }
        });
        namaEdit.setSelection(0);
        // Puts the caret after whatever text the field holds at this point.
        Selection.setSelection(namaEdit.getText(), namaEdit.getText().toString().length());

        teleponEdit = (EditText) findViewById(R.id.txt_add_alamat_notelp);
        teleponEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean in) {
                teleponEdit.setHint(in ? "" : "Masukkan No. Telepon");
            }
        });
        teleponEdit.setSelection(0);
        Selection.setSelection(teleponEdit.getText(), teleponEdit.getText().toString().length());

        kodePosEdit = (AutoCompleteTextView) findViewById(R.id.txt_add_alamat_kodepos);
        kodePosEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean in) {
                kodePosEdit.setHint(in ? "" : "Masukkan Kode Pos");
                if(in)
                {
                    // Gaining focus reopens the suggestions from the last adapter set by
                    // loadAddress or a district pick.
                    kodePosEdit.showDropDown();
                }
            }
        });
        kodePosEdit.setSelection(0);
        Selection.setSelection(kodePosEdit.getText(), kodePosEdit.getText().toString().length());

        detailEdit = (EditText) findViewById(R.id.txt_add_alamat_detail);

        utamaSwitch = (SwitchCompat) findViewById(R.id.switch_add_alamat_utama);

        // The checks run in this order: name, phone length, phone pattern, province, city,
        // district, detail length, postal code. The first failure shows a snackbar and sends
        // nothing.
        findViewById(R.id.lyt_alamat_proses).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String kodepos = kodePosEdit.getText().toString().trim();
                String detil = detailEdit.getText().toString().trim();
                String telpon;
                String nama = namaEdit.getText().toString().trim();
                if (nama.length() < 1) {
                    // error, nama harus diisi
                    AppHelper.showSnackbar(parentView, "Nama harus diisi");
                } else {
                    telpon = teleponEdit.getText().toString().trim();
                    // Numbers of five characters or fewer are rejected before formatting, which
                    // also keeps the substring calls below within range.
                    if (telpon.length() > 5) {
                        // format telpon
                        String firstDigit = telpon.substring(0, 1);
                        // Traces: "081234567890" becomes "+6281234567890", and "81234567890" also
                        // becomes "+6281234567890" through the "8" branch. "6281234567890" gains a
                        // leading "+" in the "62" branch.
                        String formatted = firstDigit.equals("0") ? "+62" + telpon.substring(1) : telpon;
                        if (firstDigit.equals("8")) {
                            formatted = "+62" + formatted;
                        } else {
                            String prefix = formatted.substring(0, 2);
                            if (prefix.equals("+62")) {
                                formatted = formatted.substring(3);
                            } else if (prefix.equals("62")) {
                                formatted = "+" + formatted;
                            }
                        }
                        // Final guard that prefixes "+62" to any result not already starting with
                        // it.
                        if (!formatted.substring(0, 3).equals("+62")) {
                            formatted = "+62" + formatted;
                        }
                        // the raw input is validated, the formatted number is sent
                        if (telpon.matches("^[+]?[0-9]{10,13}$")) {
                            // format telpon benar
                            if (provinsiIds.size()==0){
                                // The province, city and district lists are checked again here,
                                // because the picker rows enforce order only when they are tapped.
                                AppHelper.showSnackbar(parentView, "Provinsi belum dipilih.");
                            }else if (kotaIds.size()==0){
                                AppHelper.showSnackbar(parentView, "Kota/Kabupaten belum dipilih.");
                            }else if (kecamatanIds.size()==0){
                                AppHelper.showSnackbar(parentView, "Kecamatan belum dipilih.");
                            }else if (detil.length()<5){
                                AppHelper.showSnackbar(parentView, "Alamat detail minimal 5 karakter");
                            }else if (kodepos.length()<4){
                                // Any postal code shorter than four characters is rejected,
                                // whether typed in or picked.
                                AppHelper.showSnackbar(parentView, "Kode Pos harus diisi");
                            }else{
                                // Without a signed-in Firebase user the click does nothing and
                                // shows no message.
                                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                                if (user!=null){


                                    HashMap<String, Object> loginInfo = new HashMap<String, Object>();
                                    loginInfo.put("funcName", "addEditAlamat");
                                    // A new 32-character hex id, a UUID with its dashes removed,
                                    // is made on every click but sent only when not editing.
                                    String newAddressId = UUID.randomUUID().toString().replace("-", "");
                                    loginInfo.put("id_alamat", isEdit ? addressId : newAddressId);
                                    loginInfo.put("id_", user.getUid());
                                    loginInfo.put("id_provinsi", provinsiIds.get(0));
                                    loginInfo.put("id_kota", kotaIds.get(0));
                                    loginInfo.put("id_kecamatan", kecamatanIds.get(0));
                                    kodepos = kodepos.equals("") ? "-" : kodepos;
                                    loginInfo.put("kode_pos", kodepos);
                                    // Index 1 of each list holds the name stored by a picker
                                    // result or by loadAddress.
                                    loginInfo.put("provinsi", provinsiIds.get(1));
                                    loginInfo.put("kota", kotaIds.get(1));
                                    loginInfo.put("kecamatan", kecamatanIds.get(1));
                                    loginInfo.put("alamat_detil", detil);
                                    // The default flag is sent as the integer 1 or 0.
                                    loginInfo.put("default_", utamaSwitch.isChecked() ? 1 : 0);
                                    loginInfo.put("telpon", formatted);
                                    loginInfo.put("nama", nama);
                                    JSONObject loginData = AppHelper.buildOlshopRequest(loginInfo);

                                    // The loading dialog appears only after every check has
                                    // passed.
                                    progressDialog = AppHelper.showLoadingDialog(AlamatAddEdit.this);
                                    new AuthorizedResultPoster(loginData.toString(), apiHelper.getApiToken(), null, progressDialog).postWithToken(new AuthorizedResultPoster.ResultCallback() {
                                        @Override
                                        public void onResult(String response, String responseCode) {
                                            if (response!=null){
                                                // Success is recognised by the response body "9".
                                                // The caller then receives result code 9333 with
                                                // status "ok", and the screen closes.
                                                if (response.equals("9")){
                                                    Intent intent=new Intent();
                                                    intent.putExtra("status","ok");
                                                    setResult(9333,intent);
                                                    finish();
                                                }else{
                                                    // A "112" body gets a retry message, and any other
                                                    // body gets a generic failure message. A null
                                                    // response shows no message and only closes the
                                                    // dialog.
                                                    if (response.equals("112")) {
                                                        AppHelper.showSnackbar(parentView, "Tidak dapat menambahakan. ulangi lagi");
                                                    }else{
                                                        AppHelper.showSnackbar(parentView, "Tidak dapat menambahakan alamat.");
                                                    }
                                                }
                                            }
                                            progressDialog.dismiss();
                                        }
                                    });
                                }
                            }
                        } else {
                            // tampilkan alert : telpon tidak valid
                            AppHelper.showSnackbar(parentView, "No. Telepon tidak valid.");
                        }
                    } else {
                        // tampilkan alert : telpon tidak valid
                        AppHelper.showSnackbar(parentView, "No. Telepon tidak valid.");
                    }
                }
            }
        });

        // Reads the launching intent's extras. Edit mode starts only when is_edit is present and
        // equal to "true"; otherwise the form starts empty and a save creates a new address.
        if (getIntent().getExtras().get("is_edit")!=null){
            isEdit = getIntent().getExtras().getString("is_edit").equals("true") ? true : false;
            if (isEdit){
                addressId = getIntent().getExtras().getString("id_alamat");
                loadAddress();
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes the screen without setting a result, so the caller does not get
        // 9333.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
