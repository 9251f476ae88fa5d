/*
 * Lets the user request a return for items of an order. onCreate inflates one row per order line
 * from AppHelper.getOrderLines() and keeps each row's views in parallel arrays, so a row's
 * quantity, ids, attached photo and photo name all share one index. A row's attach button sets
 * selectedIndex and opens the crop screen; onActivityResult compresses the cropped image, stores
 * it as base64 text in that row's hidden view and puts a random name in imageNames. Submitting
 * validates quantities, photos and the reason and rebuilds returnItems. submitReturn then posts
 * them through buildPayload and AuthorizedResultPoster, and a "9" reply finishes with result code
 * 1829.
 */
package id.co.obnedor.www.larissaapp._pesanan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageView;
import com.google.android.flexbox.FlexboxLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import app.format.AppUtils;
import app.home.AppHelper;
import app.home.SessionPrefs;
import app.larissa.network.AuthorizedResultPoster;
import app.order.model.OrderLine;
import app.order.model.ReturnItem;

import id.co.obnedor.www.larissaapp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PesananPengembalian extends AppCompatActivity {

    private SessionPrefs sessionManager;
    private LinearLayout itemsLayout;
    private FlexboxLayout reasonFlexbox;
    private EditText commentEditText;
    private View lainnyaLayout;
    private View submitLayout;
    private AlertDialog progressDialog;
    private long lastClickTime = 0;
    private String selectedReason = "";
    /**
     * Row-indexed views: index i in each of these arrays, and in imageNames, refers to the same
     * order line.
     */
    private TextView[] lampiranViews;
    private TextView[] imageUrlViews;
    private ImageButton[] attachButtons;
    /**
     * Points at the row whose attachment is being picked or removed; it is saved across recreation
     * because the crop screen may return to a new instance of this activity.
     */
    private int selectedIndex = 0; // current selected lampiran index
    private TextView[] qtyReturViews;
    private TextView[] idBarangViews;
    private TextView[] idTransaksiDetailViews;
    private CardView[] plusButtons;
    private CardView[] minusButtons;

    /**
     * Generated file name for each row's photo; starts as "" and is set when a crop result is
     * processed.
     */
    private String[] imageNames;
    private List<ReturnItem> returnItems = new ArrayList<>();
    /**
     * Number of rows built; zero means there were no order lines, and submit then refuses to
     * continue.
     */
    private int itemCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pesanan_fragment_tab_ajukanpengembalian);

        sessionManager = new SessionPrefs(getApplicationContext());
        // Restores the row index so a crop result that arrives after recreation is stored on the
        // right row.
        if (savedInstanceState != null) selectedIndex = savedInstanceState.getInt("selectedIndex");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("Pengajuan Pengembalian");
        }

        Intent intent = getIntent();
        final String idTransaksi = intent.getStringExtra("id_transaksi");

        reasonFlexbox = findViewById(R.id.lyt_flexbox);
        lainnyaLayout = findViewById(R.id.item_lyt_lainnya);
        submitLayout = findViewById(R.id.lyt_proses_pengembalian);
        commentEditText = findViewById(R.id.item_barang_komentar);
        lainnyaLayout.setVisibility(View.GONE);

        submitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                if (AppHelper.isNetworkAvailable(getApplicationContext())) {

                    // Read at tap time, so registering this listener before the rows are built
                    // does not matter.
                    if (itemCount == 0){
                        Toast.makeText(getApplicationContext()
                                , "Qty barang tidak valid"
                                , Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // rebuild the list on every attempt so earlier attempts leave no duplicates
                    returnItems.clear();
                    boolean isSelected = false;
                    // Rows are read in order. A row with qty above 0 must carry a photo, seen as
                    // more than 10 characters of text, or the whole submit stops. E.g. rows with
                    // qty 0 and 2 and a photo only on the second give one ReturnItem. A row with
                    // qty 0 but a photo only gets a warning toast and is skipped.
                    for (int i = 0; i < itemCount; i++) {
                        ReturnItem returnItem = new ReturnItem();
                        // Within this code only the plus and minus handlers change this text, and
                        // they keep it a whole number.
                        int qty = Integer.parseInt(qtyReturViews[i].getText().toString());
                        if (qty > 0){
                            String image = imageUrlViews[i].getText().toString();
                            if (image.length() <= 10){
                                Toast.makeText(getApplicationContext()
                                        , "Lampiran foto harus disertakan"
                                        , Toast.LENGTH_SHORT).show();
                                return;
                            }
                            returnItem.idBarang = idBarangViews[i].getText().toString();
                            returnItem.idTransaksiDetail = idTransaksiDetailViews[i].getText().toString();
                            returnItem.qty = String.valueOf(qty);
                            returnItem.imageUrl = imageUrlViews[i].getText().toString();
                            returnItem.imageName = imageNames[i];
                            returnItems.add(returnItem);
                            isSelected = true;
                        } else {
                            if (imageUrlViews[i].getText().toString().length() > 10){
                                Toast.makeText(getApplicationContext()
                                        , "Qty pengembalian harus lebih dari 0"
                                        , Toast.LENGTH_SHORT).show();

                            }

                        }
                    }

                    // At least one row must have a positive quantity.
                    if (!isSelected) {
                        Toast.makeText(getApplicationContext()
                                , "Qty pengembalian harus lebih dari 0"
                                , Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // "lainnya" needs at least five typed characters after trimming; otherwise a
                    // preset reason of two or more characters must have been chosen.
                    if (selectedReason.toLowerCase().equals("lainnya")){
                        if (commentEditText.getText().toString().trim().length() < 5) {
                            Toast.makeText(getApplicationContext()
                                    , "Alasan pengembalian harus diisi"
                                    , Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        if (selectedReason.length() < 2) {
                            Toast.makeText(getApplicationContext()
                                    , "Alasan pengembalian harus diisi"
                                    , Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // For "lainnya" the typed text is sent as the reason in place of the word.
                    submitReturn(idTransaksi, selectedReason.toLowerCase().equals("lainnya") ? commentEditText.getText().toString().trim() : selectedReason);

                } else {
                    Toast.makeText(getApplicationContext(), "Error in connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        itemsLayout = findViewById(R.id.lyt_pesanan_items);
        List<OrderLine> items = AppHelper.getOrderLines();
        // Every array below is sized from this list, so their lengths equal itemCount.
        itemCount = items.size();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        lampiranViews = new TextView[items.size()];
        imageUrlViews = new TextView[items.size()];
        attachButtons = new ImageButton[items.size()];
        qtyReturViews = new TextView[items.size()];
        idBarangViews = new TextView[items.size()];
        idTransaksiDetailViews = new TextView[items.size()];
        imageNames = new String[items.size()];
        plusButtons = new CardView[items.size()];
        minusButtons = new CardView[items.size()];
        for (int i = 0; i < items.size(); i++) {
            OrderLine item = items.get(i);
            LinearLayout cartProduk = (LinearLayout) inflater.inflate(R.layout.view_item_produk_retur, null);
            ImageView imageView = cartProduk.findViewById(R.id.item_image);
            // The thumbnail loads with center crop and full disk caching, and a placeholder shows
            // until the image arrives.
            RequestBuilder<Drawable> thumbnail = Glide.with(getApplicationContext()).load(AppHelper.getProductImageUrl(item.gambar));
            thumbnail.apply(new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.image300_300));
            thumbnail.into(imageView);
            TextView txtPrice = cartProduk.findViewById(R.id.item_price);
            TextView txtQty = cartProduk.findViewById(R.id.item_qty);
            TextView txtQtyDisplay = cartProduk.findViewById(R.id.item_qty_display);
            TextView txtTitle = cartProduk.findViewById(R.id.item_nama);
            TextView txtCategory = cartProduk.findViewById(R.id.item_kategori);
            idBarangViews[i] = cartProduk.findViewById(R.id.item_id_barang);
            idTransaksiDetailViews[i] = cartProduk.findViewById(R.id.item_id_transaksi_detail);
            idBarangViews[i].setText(item.idBarang);
            idTransaksiDetailViews[i].setText(item.idTransaksiDetail);
            txtTitle.setText(item.namaBarang);
            txtCategory.setText(item.kategori);
            txtPrice.setText(AppUtils.formatRupiah(item.harga));
            txtQty.setText(String.valueOf(item.qty));
            // txtQty holds the ordered quantity and txtQtyDisplay shows the same value prefixed
            // with "x", e.g. "x3".
            txtQtyDisplay.setText("x"+item.qty);
            qtyReturViews[i] = cartProduk.findViewById(R.id.item_qty_retur);
            plusButtons[i] = cartProduk.findViewById(R.id.btn_plus);
            minusButtons[i] = cartProduk.findViewById(R.id.btn_minus);
            // Final copy of i so each listener addresses its own row.
            final int index = i;
            plusButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentNum = Integer.parseInt(qtyReturViews[index].getText().toString());
                    // The return quantity is capped at the ordered quantity: with item.qty 3 the
                    // count goes 0, 1, 2, 3 and further taps do nothing.
                    if (currentNum < Integer.valueOf(item.qty)) {
                        currentNum ++;
                        qtyReturViews[index].setText(""+currentNum);
                    }
                }
            });

            minusButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentNum = Integer.parseInt(qtyReturViews[index].getText().toString());
                    // Floors the count at 0.
                    if (currentNum > 0) {
                        currentNum --;
                        qtyReturViews[index].setText(""+currentNum);
                    }
                }
            });

            imageNames[i] = "";
            imageUrlViews[i] = cartProduk.findViewById(R.id.ac_image_url);
            lampiranViews[i] = cartProduk.findViewById(R.id.ac_lampiran);
            attachButtons[i] = cartProduk.findViewById(R.id.btnAddLampiran);
            attachButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Remembers the row so onActivityResult knows where to store the cropped
                    // image.
                    selectedIndex = index;
                    String img = imageUrlViews[selectedIndex].getText().toString().trim();
                    // More than 5 characters in the hidden view is taken as an attached photo, so
                    // the button offers to remove it instead of picking a new one.
                    if (img.length() > 5){
                        AlertDialog.Builder alerBuilder = new AlertDialog.Builder(PesananPengembalian.this);
                        alerBuilder.setTitle("Hapus file ?");
                        alerBuilder.setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removing restores the attach icon, clears the stored photo text
                                // and hides the attachment label.
                                attachButtons[selectedIndex].setImageResource(R.drawable.ic_attach_file);
                                imageUrlViews[selectedIndex].setText("");
                                lampiranViews[selectedIndex].setVisibility(View.GONE);
                            }
                        });
                        alerBuilder.setNegativeButton("Tidak",null);
                        alerBuilder.show();
                    } else {
                        // Opens the crop screen with guidelines and a rectangular shape; its
                        // result returns to onActivityResult under
                        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                        CropImage.ActivityBuilder cropImage = CropImage.activity();
                        cropImage.setGuidelines(CropImageView.Guidelines.ON);
                        cropImage.setActivityTitle("Browse Image");
                        cropImage.setCropShape(CropImageView.CropShape.RECTANGLE);
                        cropImage.setCropMenuCropButtonTitle("Done");
                        cropImage.setCropMenuCropButtonIcon(R.drawable.ic_crop);
                        cropImage.start(PesananPengembalian.this);
                    }
                }
            });

            itemsLayout.addView(cartProduk);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves selectedIndex so it survives recreation while the crop screen is open.
        outState.putInt("selectedIndex", selectedIndex);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Read before checking resultCode so the error branch can report the crop error.
            CropImageView.CropResult cropresult = CropImage.getActivityResult(result);
            if (resultCode == RESULT_OK) {
                // Shown, and not cancelable, while the image is compressed; it is dismissed after
                // the try block whether or not that block failed.
                progressDialog = AppHelper.showLoadingDialog(this);
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                try {
                    // The cropped file is scaled to fit within 800 by 600, re-encoded as WEBP and
                    // kept as a bitmap.
                    File imagefile = new File(cropresult.getUriFilePath(getApplicationContext(), false));
                    id.zelory.compressor.Compressor compressImg = new id.zelory.compressor.Compressor(getApplicationContext());
                    compressImg.setMaxWidth(800);
                    compressImg.setMaxHeight(600);
                    compressImg.setQuality(100);
                    compressImg.setCompressFormat(Bitmap.CompressFormat.WEBP);
                    Bitmap finalimg = compressImg.compressToBitmap(imagefile);
                    // A random UUID with its dashes removed gives a 32-character name for the
                    // uploaded photo.
                    String imageFileName = UUID.randomUUID().toString().replace("-","");
                    imageNames[selectedIndex] = imageFileName;
                    // The base64 text goes into the row's hidden view, where the attach handler
                    // and submit later judge it by its length.
                    imageUrlViews[selectedIndex].setText(AppHelper.bitmapToBase64(finalimg));
                    lampiranViews[selectedIndex].setVisibility(View.VISIBLE);
                    attachButtons[selectedIndex].setImageResource(R.drawable.ic_serieskat);
                } catch (Exception e) {
                    // Any exception while reading, compressing or encoding the image is reported
                    // with this toast instead of being thrown.
                    Toast.makeText(getApplicationContext(), "Gagal menambahkan lampiran", Toast.LENGTH_LONG).show();
                }
                progressDialog.dismiss();
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(getApplicationContext(), "Cropping failed: " + cropresult.getError(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handler for the reason buttons. It restyles every flexbox button, fills those whose text
     * matches the tapped one, and stores the match in selectedReason. Choosing "lainnya" reveals
     * the free-text field; any other choice clears it.
     */
    public void onButtonPengembalianClick(View view) {

        lainnyaLayout.setVisibility(View.GONE);
        selectedReason = "";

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
            commentEditText.setText("");
        }
    }

    /**
     * The transaction id and reason go into param next to a detail list built from returnItems,
     * which the submit handler refilled just before this call.
     */
    private void submitReturn(String idTransaksi,String ketRetur){
        HashMap<String, Object> params = new HashMap<>();
        params.put("id_transaksi",idTransaksi);
        params.put("pengembalian_keterangan", ketRetur);
        String jsonBody = buildPayload(returnItems,"_ol_shop/Olshop","updateTransaksiPengembalianBarang"
                , params).toString();
        progressDialog = AppHelper.showLoadingDialog(this);
        AuthorizedResultPoster process = new AuthorizedResultPoster(jsonBody,sessionManager.getApiToken()
                ,null,progressDialog);
        process.postWithToken(new AuthorizedResultPoster.ResultCallback() {
            @Override
            public void onResult(String message, String urlfile) {
                if (message != null){
                    // "9" counts as success and returns result code 1829 with status "ok"; any
                    // other non-null reply shows a retry toast.
                    if (message.equals("9")){
                        Intent intent = new Intent();
                        intent.putExtra("status","ok");
                        setResult(1829,intent);
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext()
                                , "Tidak dapat diproses, ulangi lagi"
                                , Toast.LENGTH_SHORT).show();
                    }
                }
                // Runs on every reply, so the loading dialog closes even when message is null.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Produces {"class": wbclass, "name": wbfunction, "param": {params..., "detail": [...]}}, with
     * one detail object per ReturnItem holding id_barang, id_transaksi_detail, qty_retur, img_name
     * and img_url.
     */
    private static JSONObject buildPayload(List<ReturnItem> items, String wbclass, String wbfunction, HashMap<String, Object> params) {
        JSONArray detailProdukJson = new JSONArray();

        JSONObject mJsonObject = new JSONObject();
        try {
            mJsonObject.put("class", wbclass);
            mJsonObject.put("name", wbfunction);
            for (ReturnItem item : items) {
                JSONObject itemJson = new JSONObject();
                try {
                    itemJson.put("id_barang", item.idBarang);
                    itemJson.put("id_transaksi_detail", item.idTransaksiDetail);
                    itemJson.put("qty_retur", item.qty);
                    itemJson.put("img_name", item.imageName);
                    itemJson.put("img_url", item.imageUrl);
                } catch (JSONException e) {
                    // A failing field is only logged, and the partly filled object is still
                    // appended, so detail keeps one entry per item.
                    e.printStackTrace();
                }
                detailProdukJson.put(itemJson);
            }

            JSONObject param = new JSONObject();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                param.put(entry.getKey(), entry.getValue());
            }

            // Put after the params are copied, so a params key named "detail" would be replaced by
            // the item list.
            param.put("detail", detailProdukJson);
            mJsonObject.put("param", param);
        } catch (JSONException e) {
            // Errors are only logged; the object is returned with whatever had been added before
            // the failure.
            e.printStackTrace();
        }
        return mJsonObject;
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
