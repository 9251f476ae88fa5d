/*
 * Runs a checkout screen. It renders the cart kept in AppHelper, loads the member's first stored
 * address, asks a tariff service for a shipping cost, lets the user apply a voucher and pick a
 * payment method, and then hands the order to the Midtrans payment UI. Amounts are kept as raw
 * numeric strings in TextViews (shipping, packing, voucher, grand total), and updateSummary
 * rebuilds every visible total from them, so each step that changes one of those strings calls it
 * afterwards. The pay button validates the form, then runs verifyDeviceAndPay and
 * determineLocation, then either insertPendingTransaction for a new order or startMidtransPayment
 * for an order resumed from the intent. handleTransactionResult and updateTransaction close the
 * screen with result code 1299.
 */
package id.co.obnedor.www.larissaapp._shopping;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.midtrans.sdk.corekit.core.MidtransSDK;
import com.midtrans.sdk.corekit.core.PaymentMethod;
import com.midtrans.sdk.corekit.core.TransactionRequest;
import com.midtrans.sdk.corekit.models.CustomerDetails;
import com.midtrans.sdk.corekit.models.ItemDetails;
import com.midtrans.sdk.corekit.models.snap.CreditCard;
import com.midtrans.sdk.corekit.models.snap.Shopeepay;
import com.midtrans.sdk.corekit.models.snap.TransactionResult;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.format.AppUtils;
import app.order.model.ShippingAddress;
import app.order.model.CartItem;
import app.order.model.Voucher;
import app.larissa.network.AuthorizedResultPoster;
import app.larissa.network.PendingInsertTask;
import app.larissa.network.ResultArrayFetcher;
import app.larissa.network.TariffRequester;

import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Depends on AppHelper static state (cart items, selected shipping address, vouchers, handling
 * fee, transaction switch) being filled before launch. onCreate reads the cart once to build the
 * item rows, and every later total re-reads the same list rather than a copy.
 */
public class ProdukCheckout
        extends AppCompatActivity {
    /**
     * Firebase uid captured in onCreate; it is sent as id_member in the order payload, so it stays
     * null if nobody is signed in at creation time.
     */
    public String userId;
    public SessionPrefs session;
    /**
     * Debounce timestamps compared against SystemClock.elapsedRealtime. lastClickTime is shared by
     * the voucher, payment-method and address rows, so a tap on any of them blocks the other two
     * for one second, while the courier row uses its own timestamp.
     */
    public long lastClickTime = 0;
    public long lastCourierClickTime = 0;
    /**
     * Shared by the delete-voucher button and the checkout button, so removing a voucher and
     * pressing checkout within one second of each other ignores the second tap.
     */
    public long lastActionClickTime = 0;

    public LinearLayout cartContainer;
    public TextView subtotalText;
    /**
     * Shows the formatted shipping cost in the summary block; updateSummary is the only writer,
     * and it copies the value from shippingValueText.
     */
    public TextView shippingSubtotalText;
    public TextView totalPaymentText;

    public TextView courierInfo;
    public TextView totalPaymentText2;
    /**
     * Holds the unformatted grand total as a plain double string such as "56000.0", because the
     * checkout button parses it for the minimum-amount check.
     */
    public TextView grandTotalText;


    public TextView shippingLabel;
    /**
     * Raw shipping cost string parsed with Double.parseDouble by updateSummary,
     * startMidtransPayment and insertPendingTransaction. It holds "0" when no tariff is available,
     * and the checkout button treats any value shorter than two characters as "no courier chosen".
     */
    public TextView shippingValueText;


    public TextView voucherText;
    /**
     * Raw discount amount, "0" when no voucher is active. It is set together with
     * AppHelper.setVouchers, so a positive value here implies that getVouchers() has at least one
     * entry.
     */
    public TextView voucherValueText;
    /**
     * Visible only while a voucher is applied: applyVoucher shows it after a successful
     * validation, and every voucher-clearing path hides it again.
     */
    public ImageButton deleteVoucherButton;

    public TextView totalVoucherText;

    public TextView addressLabel;
    public TextView addressValue;
    public TextView payMethodText;
    /**
     * Starts disabled with a grey background; it becomes enabled and red only after the
     * payment-method screen returns status "ok" in onActivityResult.
     */
    public View btnProcessCheckout;
    public ImageView payIcon;
    public TextView payIconTitle;
    public View payIconLayout;
    public TextView packingLabel;
    /**
     * Raw handling fee taken from AppHelper.getHandlingFee in onCreate. It is added to the total
     * in updateSummary and sent as biaya_packing and as the packing line of the payment request.
     */
    public TextView packingValueText;
    public View viewCourier;
    public View viewAddress;
    public View viewVoucher;
    public View viewPayMethod;
    public View courierEmptyLayout;
    public View courierValueLayout;
    /**
     * Reassigned by every network step, so the field always points at the most recent loading
     * dialog. Callbacks dismiss whatever the field holds when they run, and onDestroy dismisses
     * only the latest one.
     */
    public AlertDialog progressDialog;
    /**
     * Filled by determineLocation just before insertPendingTransaction, which sends these
     * coordinates as longi and lati; they remain 0.0 until a location fix arrives.
     */
    public double longitude;
    public double latitude;

    /**
     * Set from the "belum_bayar" intent extra. When true, the checkout resumes payment for an
     * existing order using paymentOrderId and the customer fields from the intent, instead of
     * inserting a new pending order.
     */
    public boolean isPendingPayment = false;
    /**
     * Order id handed to Midtrans on the resumed path; it is replaced from the intent only when
     * isPendingPayment is true.
     */
    public String paymentOrderId="-1";
    public String firstName;
    public String lastName;

    public String email;
    public String phone;
    public String address;

    public String receiverPhone;
    public String receiverName;
    /**
     * These values, along with receiverPhone and receiverName, are assigned only in
     * insertPendingTransaction and are passed back as result extras. On the resumed-payment path
     * they are never set by this class.
     */
    public String transactionTime;
    public String totalText;
    public String invoiceNumber;

    /**
     * Builds the request envelope the backend expects: {"class": objName, "name": funcName,
     * "param": {every objParam entry}}. For example, applyVoucher sends class "_ol_shop/Olshop",
     * name "selectValidasiVoucherNew" and param {"voucher_kode": code}. A JSONException is
     * printed, and the object is returned as filled so far.
     */
    public static JSONObject buildJsonRequest(String objName, String funcName, HashMap<String ,Object> objParam) {
        JSONArray param = new JSONArray();
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("class", objName);
            dataObj.put("name", funcName);
            JSONObject paramObj=new JSONObject();
            // Raw iterator over a HashMap, so param key order is not fixed. Each key is
            // stringified with toString and each value is passed to JSONObject.put as it is.
            Iterator it = objParam.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry)it.next();
                paramObj.put(pairs.getKey().toString(),pairs.getValue());
            }
            dataObj.put("param",paramObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataObj;

    }
    /**
     * Builds the Midtrans request for a resumed order. The cart subtotal is price times quantity,
     * and the gross amount is subtotal minus discount plus shipping plus packing. Example: items
     * 25000 x 2 with shipping 9000, packing 2000 and discount 5000 give 50000 - 5000 + 9000 + 2000
     * = 56000. customField is stored as custom field 1, and no card settings are attached here.
     */
    public static TransactionRequest buildTransactionRequestWithCustomField(String transactionId , String firstName,String lastName,String email,String phone, double priceShipping,double packingFee,String customField,double discountVoucher){
        ArrayList<ItemDetails> itemDetails = new ArrayList<>();
        double total=0;
        for (int i=0;i<AppHelper.getCartItems().size();i++){
            CartItem c = AppHelper.getCartItems().get(i);
            // Cart prices are strings. A non-numeric price throws NumberFormatException, which
            // reaches the caller's catch; startMidtransPayment then only dismisses its dialog.
            total=total+(c.quantity * Double.parseDouble(c.price));
            ItemDetails itemDetail = new ItemDetails(c.productId,Double.parseDouble(c.price), c.quantity, c.name);
            itemDetails.add(itemDetail);
        }
        // add shipping costs
        String timestamp = System.currentTimeMillis() + "";
        // The shipping and packing fees are built as separate one-quantity ItemDetails priced at
        // the given amounts, with ids taken from the current millisecond clock.
        ItemDetails shipping = new ItemDetails();
        shipping.setId(timestamp);
        shipping.setName("Total Pengiriman");
        shipping.setQuantity(1);
        shipping.setPrice(priceShipping);
        itemDetails.add(shipping);
        // add packing fee
        String pack_fee = System.currentTimeMillis() + "";
        ItemDetails packing = new ItemDetails();
        packing.setId(pack_fee);
        packing.setName("Biaya Penanganan");
        packing.setQuantity(1);
        packing.setPrice(packingFee);
        itemDetails.add(packing);
        //jumlah total =total-discount+ongkir+packing fee
        TransactionRequest transactionRequestNew = new TransactionRequest(transactionId, total-discountVoucher+priceShipping+packingFee);
        CustomerDetails customerDetails = new CustomerDetails();
        customerDetails.setFirstName(firstName);
        customerDetails.setLastName(lastName);
        customerDetails.setEmail(email);
        customerDetails.setPhone(phone);
        // A fresh random UUID is used for every request, so the customer identifier differs on
        // each payment attempt, even for the same user.
        customerDetails.setCustomerIdentifier(UUID.randomUUID().toString());

        transactionRequestNew.setCustomerDetails(customerDetails);
        // The ShopeePay settings are attached whatever payment method is selected later; only the
        // PaymentMethod passed to startPaymentUiFlow chooses the flow.
        Shopeepay shopeepay = new Shopeepay("shopee://midtrans");
        transactionRequestNew.setShopeepay(shopeepay);

        // On the resumed path the caller passes the "alamat" intent extra here, so the address
        // shown to the payment service comes from the earlier order, not from AppHelper.
        transactionRequestNew.setCustomField1(customField);

        return transactionRequestNew;
    }

    /**
     * Builds the Midtrans request for a newly inserted order. It uses the same amount formula as
     * the custom-field variant, adds a card configuration with 3DS authentication, and writes the
     * currently selected shipping address into custom field 1. AppHelper.getShippingAddress must
     * be non-null, or the format call throws.
     */
    public static TransactionRequest buildTransactionRequest(String transactionId ,String firstName,String lastName,String email,String phone, double priceShipping,double packingFee ,double discountVoucher){
        ArrayList<ItemDetails> itemDetails = new ArrayList<>();
        double total=0;
        for (int i=0;i<AppHelper.getCartItems().size();i++){
            CartItem c = AppHelper.getCartItems().get(i);
            total=total+(c.quantity * Double.parseDouble(c.price));
            ItemDetails itemDetail = new ItemDetails(c.productId,Double.parseDouble(c.price), c.quantity, c.name);
            itemDetails.add(itemDetail);
        }
        // add shipping costs
        String timestamp = System.currentTimeMillis() + "";
        ItemDetails shipping = new ItemDetails();
        shipping.setId(timestamp);
        shipping.setName("Total Pengiriman");
        shipping.setQuantity(1);
        shipping.setPrice(priceShipping);
        itemDetails.add(shipping);
        // add packing fee
        String pack_fee = System.currentTimeMillis() + "";
        ItemDetails packing = new ItemDetails();
        packing.setId(pack_fee);
        packing.setName("Biaya Penanganan");
        packing.setQuantity(1);
        packing.setPrice(packingFee);
        itemDetails.add(packing);
        //jumlah total =total-discount+ongkir+packing fee
        TransactionRequest transactionRequestNew = new TransactionRequest(transactionId, total-discountVoucher+priceShipping+packingFee);
        CustomerDetails customerDetails = new CustomerDetails();
        customerDetails.setFirstName(firstName);
        customerDetails.setLastName(lastName);
        customerDetails.setEmail(email);
        customerDetails.setPhone(phone);
        customerDetails.setCustomerIdentifier(UUID.randomUUID().toString());

        transactionRequestNew.setCustomerDetails(customerDetails);
        Shopeepay shopeepay = new Shopeepay("shopee://midtrans");
        transactionRequestNew.setShopeepay(shopeepay);


        CreditCard creditCard = new CreditCard();
        creditCard.setAuthentication("3ds");
        transactionRequestNew.setCreditCard(creditCard);

        ShippingAddress addressAdrs=AppHelper.getShippingAddress();
        // Formats the address as "name (phone)\ndetail\ndistrict - city\nprovince", without the
        // zip code that the on-screen label includes.
        String addrs=String.format("%s (%s)\n%s\n%s - %s\n%s",addressAdrs.name,addressAdrs.phone,addressAdrs.detail,addressAdrs.district,addressAdrs.city,addressAdrs.province);

        transactionRequestNew.setCustomField1(addrs);

        return transactionRequestNew;
    }
    /**
     * Same envelope as buildJsonRequest, but param also gets a "detail" array with one object per
     * cart item. Example: price "12500" and quantity 3 give {"harga": 12500.0, "qty": "3",
     * "subtotal": 37500.0}. The quantity is sent as a string while price and subtotal are numbers.
     */
    public static JSONObject buildCartJson(List<CartItem> itemArray, String objName,String funcName,HashMap<String ,Object> objParam) {
        JSONArray detailCartArray = new JSONArray();
        JSONObject carObj = new JSONObject();
        try {
            carObj.put("class", objName);
            carObj.put("name", funcName);

            Iterator<CartItem> iter=itemArray.iterator();
            while (iter.hasNext()){
                CartItem cartItem=iter.next();

                JSONObject prod = new JSONObject();
                // The per-item try means a JSONException on one field still appends that item's
                // partly filled object, and the loop goes on with the remaining items.
                try {
                    prod.put("id_barang", cartItem.productId);
                    prod.put("nama_barang", cartItem.name);
                    prod.put("harga",Double.valueOf(cartItem.price));
                    prod.put("qty",String.valueOf(cartItem.quantity));
                    prod.put("subtotal", Double.valueOf(cartItem.price) * Double.valueOf(cartItem.quantity));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                detailCartArray.put(prod);
            }

            JSONObject paramObj=new JSONObject();
            Iterator it = objParam.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry)it.next();
                paramObj.put(pairs.getKey().toString(),pairs.getValue());
            }
            // "detail" is written after the caller's entries, so it replaces any objParam key with
            // the same name.
            paramObj.put("detail",detailCartArray);
            carObj.put("param",paramObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return carObj;

    }

    /**
     * API 28 and higher ask LocationManager directly. Older versions read
     * Settings.Secure.LOCATION_MODE and treat a missing setting as LOCATION_MODE_OFF, so the
     * answer is false in that case.
     */
    public boolean isGpsEnabled() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isLocationEnabled();
        }else{
            int locationMode =Settings.Secure.getInt(getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
    }


    /**
     * Reads the users/{uid} document from Firestore and compares its token_device with the last
     * sign-in token in the session. A different token signs the user out, wipes the session and
     * restarts the app. A matching token continues to determineLocation. With no signed-in user,
     * or an empty or missing token, the method stops without any message.
     */
    public void verifyDeviceAndPay(){
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser!=null){
            final String usrId= currentUser.getUid();
            FirebaseFirestore.getInstance().collection("users")
                .document(usrId).get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        String deviceToken="";
                        // Checked before getResult, because getResult on a failed task throws
                        // instead of returning null.
                        if (!task.isSuccessful()) {
                            Toast.makeText(getApplicationContext(), "Error in connection.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // get returns null both when the field is absent and when the document
                        // does not exist, so deviceToken stays empty in either case.
                        if (task.getResult().get("token_device")!=null) {
                            deviceToken = task.getResult().get("token_device").toString();
                        }
                        if (!deviceToken.equals("")){
                            // A token from another device means this session is no longer valid
                            if (!deviceToken.equals(session.getLastSignIn())){
                                FirebaseAuth.getInstance().signOut();
                                // The login flag is cleared through the instance before clearAll
                                // wipes the stored preferences; then the app is restarted, so this
                                // screen does not continue.
                                session.putBoolean("LOGIN_OK", false);
                                SessionPrefs.clearAll(getApplicationContext());
                                AppHelper.restartApp(getApplicationContext());
                                return;
                            }else{
                                determineLocation(deviceToken);
                            }
                        }
                    }
                });
        }
    }

    /**
     * Checks only fine location; determineLocation repeats the same check and silently returns
     * when the permission is missing.
     */
    public final boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Uses request code 34, which onRequestPermissionsResult matches. When a rationale is due, the
     * request waits behind the OK action of an indefinite Snackbar; otherwise the system dialog
     * opens at once. The layout must contain R.id.activity_main as the Snackbar anchor.
     */
    public final void requestLocationPermission() {
        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            Snackbar.make(
                    findViewById(R.id.activity_main),
                    "Location permission is needed for functionality",
                    Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request the permission
                    ActivityCompat.requestPermissions(ProdukCheckout.this,
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                            34);
                }
            })
                    .show();

        } else {
            // Request the permission; the answer arrives in onRequestPermissionsResult
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    34);
        }
    }

    /**
     * Reacts only to code 34. A denial shows a Snackbar that links to the app settings and then
     * finishes the activity. An empty grantResults array, which is what an interrupted request
     * returns, leaves the screen open without any message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 34: {

                if(grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Snackbar.make(
                            findViewById(R.id.activity_main),
                            "Permission was denied.",
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction("Settings", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Opens this app's system details page, built from a "package"
                                    // URI of getPackageName(), with FLAG_ACTIVITY_NEW_TASK set on
                                    // the intent.
                                    Intent i = new Intent();
                                    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    i.setData(Uri.fromParts("package", getPackageName(), null));
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i);
                                }
                            })
                            .show();
                    finish();
                }
            }
        }
    }

    /**
     * Resumed-payment path called from determineLocation. It parses the three raw amount strings,
     * builds the request with paymentOrderId and the customer fields from the intent, registers
     * handleTransactionResult, and opens the Midtrans UI for the selected method. If parsing or
     * building throws, the loading dialog is dismissed and no payment UI opens.
     */
    public final void startMidtransPayment (String uniqueTokenFcm){
        progressDialog = AppHelper.showLoadingDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        try {
            // These strings come from onCreate (packing), fetchShippingCost (shipping) and
            // applyVoucher or the voucher reset paths (discount). Trimming guards against stray
            // whitespace before Double.parseDouble.
            double packingFee=Double.parseDouble(packingValueText.getText().toString().trim());
            double priceShipping=Double.parseDouble(shippingValueText.getText().toString().trim());
            double discountVoucher=Double.parseDouble(voucherValueText.getText().toString().trim());

            MidtransSDK.getInstance().setTransactionRequest(buildTransactionRequestWithCustomField(paymentOrderId,firstName,lastName,email,phone,priceShipping,packingFee,address,discountVoucher));

            MidtransSDK.getInstance().setTransactionFinishedCallback(this::handleTransactionResult);

            // The method is compared trimmed and lower-cased against "gopay", "shopeepay" and
            // "credit/debit", the same strings onActivityResult stores from the payment-method
            // screen.
            if (payMethodText.getText().toString().trim().toLowerCase().equals("gopay")){
                MidtransSDK.getInstance().startPaymentUiFlow(this, PaymentMethod.GO_PAY);
            }else if (payMethodText.getText().toString().trim().toLowerCase().equals("shopeepay")){
                MidtransSDK.getInstance().startPaymentUiFlow(this, PaymentMethod.SHOPEEPAY);
            }else if (payMethodText.getText().toString().trim().toLowerCase().equals("credit/debit")){
                MidtransSDK.getInstance().startPaymentUiFlow(this, PaymentMethod.CREDIT_CARD);
            }
        }catch(Exception e){
            progressDialog.dismiss();
        }
    }
    /**
     * Routes every Midtrans outcome. With a response, "success" finishes with extra pending
     * "tidak", while "pending" and "failed" report the status and ids to the backend through
     * updateTransaction; any other status does nothing further. With no response, a cancelled
     * transaction finishes with pending "ya", and anything else shows a toast.
     */
    public void handleTransactionResult(TransactionResult transactionResult){
        // "-1" is the value meaning "no deep link"; it matches the deep_link_url that
        // insertPendingTransaction sends when the order is created.
        String deeplinkUrl = "-1";
        if (transactionResult.getResponse() != null) {
            switch (transactionResult.getStatus()) {
                case "success":
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("status", "ok");
                    returnIntent.putExtra("waktu",transactionTime);
                    returnIntent.putExtra("no_faktur",invoiceNumber);
                    returnIntent.putExtra("telp",receiverPhone);
                    returnIntent.putExtra("penerima",receiverName);
                    returnIntent.putExtra("total",totalText);
                    returnIntent.putExtra("pending","tidak");
                    // Result code 1299, with the same extra keys that updateTransaction and the
                    // cancelled branch below set, so the caller reads every checkout outcome in
                    // one format.
                    setResult(1299, returnIntent);
                    finish();
                    break;
                case "pending":
                    Toast.makeText(this, "Transaction Pending " , Toast.LENGTH_LONG).show();

                    deeplinkUrl = "-1";
                    if (transactionResult.getResponse() != null)
                        if (transactionResult.getResponse().getDeeplinkUrl() != null) {
                            deeplinkUrl = transactionResult.getResponse().getDeeplinkUrl();
                        }

                    // Passes the Midtrans transaction id and order id to the backend; the order id
                    // is the timestamp or paymentOrderId that the request was built with.
                    updateTransaction("pending",transactionResult.getResponse().getTransactionId(),transactionResult.getResponse().getOrderId(),deeplinkUrl);

                    break;
                case "failed":
                    Toast.makeText(this, "Transaction Failed " , Toast.LENGTH_LONG).show();

                    deeplinkUrl = "-1";
                    if (transactionResult.getResponse() != null)
                        if (transactionResult.getResponse().getDeeplinkUrl() != null) {
                            deeplinkUrl = transactionResult.getResponse().getDeeplinkUrl();
                        }
                    updateTransaction("failed",transactionResult.getResponse().getTransactionId(),transactionResult.getResponse().getOrderId(),deeplinkUrl);

                    break;
            }
            transactionResult.getResponse().getValidationMessages();
        } else if (transactionResult.isTransactionCanceled()) {
            // A cancelled payment still returns status "ok", but with pending "ya", which marks
            // the order as left for later payment.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("status", "ok");
            returnIntent.putExtra("waktu",transactionTime);
            returnIntent.putExtra("no_faktur",invoiceNumber);
            returnIntent.putExtra("telp",receiverPhone);
            returnIntent.putExtra("penerima",receiverName);
            returnIntent.putExtra("total",totalText);
            returnIntent.putExtra("pending","ya");
            setResult(1299, returnIntent);
            finish();
        } else {
            // There is no response here, so no transaction id can be shown
            Toast.makeText(this, transactionResult.getStatus().equalsIgnoreCase("invalid") ? "Transaction Invalid" : "Something Wrong", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens a full-width voucher dialog. OK with a code of at least 10 characters calls
     * applyVoucher, which closes this dialog once the server replies. A shorter or empty code
     * clears every voucher field, stores an empty voucher list and refreshes the summary, so OK on
     * an empty box also removes the current voucher.
     */
    public final void showVoucherDialog(){
        Dialog d = new Dialog(ProdukCheckout.this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.activity_shop_produk_checkout_voucher);
        d.setCancelable(true);

        // The width and height are copied into lp here, but they are applied only after d.show()
        // at the end of the method.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(d.getWindow().getAttributes());
        lp.width= WindowManager.LayoutParams.MATCH_PARENT;
        lp.height= WindowManager.LayoutParams.WRAP_CONTENT;

        EditText text=(EditText)d.findViewById(R.id.item_voucher_pilih);
        ImageButton closeButton=(ImageButton)d.findViewById(R.id.btn_close_voucher);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                d.dismiss();
            }
        });

        Button okButton=(Button) d.findViewById(R.id.btn_voucher_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name=text.getText().toString().trim();
                // Example: "ABC123" has 6 characters and takes the clearing branch, while a
                // 10-character code is sent to the server.
                if (name.length()>=10){
                    applyVoucher(name,d);

                }else{
                    voucherText.setText("");
                    voucherValueText.setText("0");
                    totalVoucherText.setText("0");


                    List<Voucher> vouchers=new ArrayList<Voucher>();
                    AppHelper.setVouchers(vouchers);
                    deleteVoucherButton.setVisibility(View.GONE);
                    updateSummary();
                    d.dismiss();
                }
            }
        });
        d.show();
        d.getWindow().setAttributes(lp);
    }


    /**
     * Reports a Midtrans status change for the current order. The status, payment id, order id and
     * deep link go into param next to the cart detail array, and the backend function
     * "updateTrans" is called. Result "9" finishes with pending "ya"; "112" and other results keep
     * the screen open with a toast; a null result only dismisses the dialog.
     */
    public final void updateTransaction(String status,String paymentId,String orderId,String deeplinkUrl){
        progressDialog = AppHelper.showLoadingDialog(ProdukCheckout.this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        try {
            HashMap<String,Object> nestedLv2 = new HashMap<>();
            nestedLv2.put("cara_bayar_status",status);

            nestedLv2.put("payment_id",paymentId);
            nestedLv2.put("payment_order_id",orderId);
            nestedLv2.put("deep_link_url",deeplinkUrl);

            // The cart detail is re-sent from AppHelper.getCartItems(), so the cart must still
            // hold the items that were paid for.
            String param =buildCartJson(AppHelper.getCartItems(),"_ol_shop/Olshop","updateTrans",nestedLv2).toString();
            AuthorizedResultPoster poster = new AuthorizedResultPoster(param,
                    session.getApiToken(),
                    null,
                    progressDialog);
            poster.postWithToken(new AuthorizedResultPoster.ResultCallback() {
                @Override
                public void onResult(String result, String message) {
                    if (result !=null){
                        if (result.equals("9")) {
                            progressDialog.dismiss();
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("status", "ok");
                            returnIntent.putExtra("waktu",transactionTime);
                            returnIntent.putExtra("no_faktur",invoiceNumber);
                            returnIntent.putExtra("telp",receiverPhone);
                            returnIntent.putExtra("penerima",receiverName);
                            returnIntent.putExtra("total",totalText);
                            returnIntent.putExtra("pending","ya");
                            setResult(1299, returnIntent);
                            finish();
                        }else if (result.equals("112")){
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Error in connection.", Toast.LENGTH_LONG).show();
                        }else{
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Error in process.", Toast.LENGTH_LONG).show();
                        }
                    }else {
                        progressDialog.dismiss();
                    }
                }
            });
        }catch(Exception e){
            progressDialog.dismiss();
        }

    }

    /**
     * Binds the summary views and installs the click handlers, each behind a one-second guard. The
     * payment-method row, the courier row and the checkout button start disabled. updateSummary
     * later enables the payment row, a selected address enables the courier row, and a chosen
     * payment method enables the checkout button.
     */
    public final void initComponent(){
        payIcon=(ImageView)findViewById(R.id.payicon);
        payIconTitle=(TextView)findViewById(R.id.payicontitle);
        payIconLayout=(View) findViewById(R.id.lyt_payicon);

        shippingLabel=(TextView) findViewById(R.id.item_ongkir);
        shippingValueText=(TextView)findViewById(R.id.item_ongkirval);
        shippingSubtotalText=(TextView)findViewById(R.id.item_subtotal_pengiriman);


        voucherText=(TextView) findViewById(R.id.item_voucher);
        voucherValueText=(TextView) findViewById(R.id.item_total_voucher_val);
        deleteVoucherButton=(ImageButton) findViewById(R.id.btn_delete_voucher);
        totalVoucherText=(TextView) findViewById(R.id.item_total_voucher);
        voucherText.setText("");
        voucherValueText.setText("0");
        totalVoucherText.setText("0");
        deleteVoucherButton.setVisibility(View.GONE);
        deleteVoucherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Debounce example: a tap at elapsed 5000 ms followed by one at 5600 ms gives 600
                // < 1000, so the second tap returns without doing anything.
                if (SystemClock.elapsedRealtime() - lastActionClickTime < 1000){
                    return;
                }else{
                    lastActionClickTime=SystemClock.elapsedRealtime();

                    // Removing a voucher resets the display text, the raw discount, the summary
                    // line and the AppHelper list together, keeping the rule that a "0" discount
                    // goes with an empty list.
                    voucherText.setText("");
                    voucherValueText.setText("0");
                    totalVoucherText.setText("0");


                    List<Voucher> vouchers=new ArrayList<Voucher>();
                    AppHelper.setVouchers(vouchers);
                    deleteVoucherButton.setVisibility(View.GONE);
                    updateSummary();


                }
            }
        });

        viewVoucher=(View) findViewById(R.id.item_view_voucher);
        viewVoucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }else {
                    lastClickTime=SystemClock.elapsedRealtime();
                    // lastClickTime is updated before the dialog opens, so taps that reach the row
                    // again within one second cannot stack a second voucher dialog.
                    showVoucherDialog();
                }

            }
        });



        payMethodText=(TextView) findViewById(R.id.item_paymethod);
        viewPayMethod=(View) findViewById(R.id.item_view_paymethod);
        // Stays disabled until the first updateSummary, which runs after a tariff arrives or the
        // voucher state changes.
        viewPayMethod.setEnabled(false);
        viewPayMethod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }else {
                    lastClickTime=SystemClock.elapsedRealtime();
                    Intent i=new Intent(getApplicationContext(), MetodePembayaranCheckout.class);
                    // Request code 1231; onActivityResult reads "paymethod" and "paymethod_title"
                    // from the returned intent.
                    startActivityForResult(i, 1231);
                }

            }
        });

        addressLabel=(TextView) findViewById(R.id.item_alamat_pengiriman);
        addressValue=(TextView)findViewById(R.id.item_alamat_pengiriman_value);

        viewAddress=(View) findViewById(R.id.item_view_alamat_pengiriman);
        viewAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }else {
                    lastClickTime=SystemClock.elapsedRealtime();
                    Intent i=new Intent(getApplicationContext(), ProdukCheckoutAlamat.class);
                    // Request code 9311; the address screen sets AppHelper's shipping address, and
                    // onActivityResult reads it back after an "ok" status.
                    startActivityForResult(i, 9311);
                }

            }
        });

        viewCourier=(View) findViewById(R.id.item_view_jasa_pengiriman);
        // Enabled only after an address is known, either in onActivityResult for 9311 or when
        // loadPrimaryAddress parses one, because the tariff request needs the address fields.
        viewCourier.setEnabled(false);
        viewCourier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - lastCourierClickTime < 1000){
                    return;
                }else {
                    lastCourierClickTime=SystemClock.elapsedRealtime();

                    Intent i=new Intent(getApplicationContext(), ProdukCheckoutCourier.class);
                    // Request code 1233. An "ok" result only fetches the tariff again; this class
                    // reads no courier choice from the intent.
                    startActivityForResult(i, 1233);
                }
            }
        });




        btnProcessCheckout=(View)findViewById(R.id.btnProsesCheckout);
        btnProcessCheckout.setEnabled(false);
        btnProcessCheckout.setBackgroundResource(R.color.grey_300);
        btnProcessCheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - lastActionClickTime < 1000){
                    return;
                }else{
                    lastActionClickTime=SystemClock.elapsedRealtime();
                    try{
                        // A disabled transaction switch in AppHelper stops checkout before any
                        // amount or field is checked.
                        if (!AppHelper.isTransactionEnabled()){
                            Toast.makeText(getApplicationContext(), "Service under maintenance..", Toast.LENGTH_LONG).show();
                        }else {
                            // The raw grand total must be strictly above 10000, so a total of
                            // exactly 10000.0 is rejected. A parse failure lands in the empty
                            // catch below, and the tap then does nothing.
                            double grandtotal = Double.parseDouble(grandTotalText.getText().toString().trim());
                            if (grandtotal > 10000) {
                                String message = "";
                                // addressValue holds the address id, so fewer than 5 characters
                                // counts as no address. For shipping, "0" (no tariff) fails the
                                // 2-character test, while "9000" passes.
                                if (addressValue.getText().toString().length() < 5) {
                                    message = "Alamat pengiriman belum dipilih";
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                } else if (shippingValueText.getText().toString().length() < 2) {
                                    message = "Jasa pengiriman belum dipilih.";
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                } else {
                                    boolean paymentChoosed = false;
                                    // The method text is lower-cased but not trimmed here, while
                                    // the payment start trims it; both expect the same three
                                    // strings.
                                    String payMethod = payMethodText.getText().toString().toLowerCase();
                                    if (payMethod.equals("gopay") ||
                                            payMethod.equals("shopeepay") ||
                                            payMethod.equals("credit/debit")) {
                                        paymentChoosed = true;
                                    }
                                    if (!paymentChoosed) {
                                        message = "Metode pembayaran belum dipilih";
                                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

                                    }else {
                                        // Reached only when the transaction switch is on, the
                                        // total is above the minimum, and an address, a shipping
                                        // cost and a supported method are all present.
                                        verifyDeviceAndPay();
                                    }
                                }
                            } else {

                                Toast.makeText(getApplicationContext(), "Minimal Total Bayar Rp. 10.000", Toast.LENGTH_LONG).show();
                            }
                        }
                    }catch(Exception e){

                    }

                }
            }
        });

    }

    /**
     * Shows the Up arrow; onOptionsItemSelected turns android.R.id.home into finish().
     */
    public final void initToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Checkout");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setStatusBarPrimary(this);
    }


    /**
     * A null intent is ignored, so backing out of the address, courier or payment screens without
     * a result changes nothing. Each request code then needs a "status" extra in the returned
     * intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (intent!=null){
            if (requestCode==9311){
                if (intent.getExtras().get("status").toString().equals("ok")){
                    ShippingAddress addressAdrs=AppHelper.getShippingAddress();
                    if (addressAdrs!=null){
                        // Label format with the zip code, for example "Name (0812)\nStreet
                        // 1\nDistrict - City\nProvince\n12345". addressValue gets the address id
                        // used by the checkout validation and the order payload.
                        String addrs=String.format("%s (%s)\n%s\n%s - %s\n%s\n%s",addressAdrs.name,addressAdrs.phone,addressAdrs.detail,addressAdrs.district,addressAdrs.city,addressAdrs.province,addressAdrs.zip);
                        addressLabel.setText(addrs);
                        addressValue.setText(addressAdrs.addressId);
                        viewCourier.setEnabled(true);
                        fetchShippingCost();
                    }
                }
            }
            if (requestCode==1233){
                if (intent.getExtras().get("status").toString().equals("ok")){
                    fetchShippingCost();
                }
            }
            if (requestCode==1231){
                String status=intent.getExtras().get("status").toString();
                // Reset to payStyle1 before the status check, so a non-ok return leaves the field
                // in the first style.
                payMethodText.setTextAppearance(getApplicationContext(),R.style.payStyle1);
                if (status.equals("ok")){
                    String paymethod=intent.getExtras().get("paymethod").toString();
                    String paymentTitle=intent.getExtras().get("paymethod_title").toString();
                    payMethodText.setText(paymethod);
                    payMethodText.setTextAppearance(getApplicationContext(),R.style.payStyle2);
                    // The text view is hidden, but its text is still the selected method, which
                    // the checkout validation and the payment start read back.
                    payMethodText.setVisibility(View.GONE);
                    payIconLayout.setVisibility(View.VISIBLE);
                    payIconTitle.setText(paymentTitle);
                    if (paymethod.toLowerCase().equals("gopay")){
                        payIcon.setImageResource(R.drawable.gpay);
                    }else if(paymethod.toLowerCase().equals("shopeepay")){
                        payIcon.setImageResource(R.drawable.shpe);
                    }else if(paymethod.toLowerCase().equals("credit/debit")){
                        payIcon.setImageResource(R.drawable.creditdebitcard);
                    }

                    btnProcessCheckout.setEnabled(true);
                    btnProcessCheckout.setBackgroundResource(R.color.red_300);
                }
            }

        }

    }

    /**
     * The order of steps matters. AppHelper settings and the session load first, then the intent
     * extras, the cart rows and the first totals. After that come the toolbar, initComponent, and
     * loadPrimaryAddress, whose callback writes views bound in initComponent. Any exception
     * finishes the activity; for example, a missing "belum_bayar" extra makes the equals call
     * throw, and the screen closes at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_produk_checkout);
        try {
            AppHelper.loadAppSettings();
            session = new SessionPrefs(getApplicationContext());

            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
            if (currentUser!=null) {
                userId = currentUser.getUid();
            }
            isPendingPayment=getIntent().getStringExtra("belum_bayar").equals("true");
            if (isPendingPayment) {
                paymentOrderId=getIntent().getStringExtra("payment_order_id");
                firstName = getIntent().getStringExtra("firstname");
                lastName = getIntent().getStringExtra("lastname");
                email = getIntent().getStringExtra("email");
                phone = getIntent().getStringExtra("telp");
                address = getIntent().getStringExtra("alamat");
            }

            cartContainer = (LinearLayout) findViewById(R.id.main_lyt_cart_checkout);
            subtotalText = (TextView) findViewById(R.id.item_subtototal_produk);
            totalPaymentText = (TextView) findViewById(R.id.item_total_bayar);
            totalPaymentText2 = (TextView) findViewById(R.id.item_total_bayar2);
            grandTotalText = (TextView) findViewById(R.id.item_grand_total);
            courierInfo = (TextView) findViewById(R.id.item_courier_ket);
            courierInfo.setText("-");
            packingLabel = (TextView) findViewById(R.id.item_biaya_packing);
            packingValueText = (TextView) findViewById(R.id.item_biaya_packing_val);
            // The same handling fee is kept twice: formatted in packingLabel for display, and raw
            // in packingValueText for arithmetic.
            double packingFee = AppHelper.getHandlingFee();
            packingLabel.setText(AppUtils.formatRupiah(String.valueOf(packingFee)));
            packingValueText.setText(String.valueOf(packingFee));
            courierEmptyLayout = (View) findViewById(R.id.lyt_kurir_value_empty);
            courierValueLayout = (View) findViewById(R.id.lyt_kurir_value);
            courierEmptyLayout.setVisibility(View.VISIBLE);
            courierValueLayout.setVisibility(View.GONE);
            double total = 0;
            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int i = 0; i < AppHelper.getCartItems().size(); i++) {
                final CartItem c = AppHelper.getCartItems().get(i);
                // Each cart item is inflated from view_item_produk without a parent and appended
                // to cartContainer. Glide loads the product image with center crop, full disk
                // caching and a placeholder.
                LinearLayout viewItem = (LinearLayout) vi.inflate(R.layout.view_item_produk, null);
                ImageView imageView = viewItem.findViewById(R.id.item_image);
                Glide.with(getApplicationContext())
                        .load(AppHelper.getProductImageUrl(c.imageUrl))
                        .apply(new RequestOptions()
                                .centerCrop()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(R.drawable.image300_300))
                        .into(imageView);
                TextView tvPrice = viewItem.findViewById(R.id.item_price);
                TextView tvQty = viewItem.findViewById(R.id.item_qty);
                TextView tvQtyDisplay = viewItem.findViewById(R.id.item_qty_display);
                TextView tvName = viewItem.findViewById(R.id.item_nama);
                TextView tvCat = viewItem.findViewById(R.id.item_kategori);
                tvName.setText(c.name);
                tvCat.setText(c.category);
                tvPrice.setText(AppUtils.formatRupiah(c.price));
                tvQty.setText(String.valueOf(c.quantity));
                tvQtyDisplay.setText("x" + c.quantity);

                // Example: items priced "25000" x 2 and "10000" x 1 give a subtotal of 60000.0.
                total = total + (c.quantity * Double.parseDouble(c.price));

                cartContainer.addView(viewItem);
            }
            subtotalText.setText(AppUtils.formatRupiah(String.valueOf(total)));

            totalPaymentText.setText(AppUtils.formatRupiah(String.valueOf(total)));
            totalPaymentText2.setText(AppUtils.formatRupiah(String.valueOf(total)));
            // Before any tariff arrives, the grand total is the bare subtotal, without packing,
            // shipping or a discount; updateSummary rewrites it once the shipping cost is known.
            grandTotalText.setText(String.valueOf(total));

            initToolbar();
            initComponent();
            loadPrimaryAddress();
            if (!hasLocationPermission()) {
                requestLocationPermission();
            }
        }catch(Exception e){
            finish();
        }
    }

    /**
     * Dismisses the loading dialog that progressDialog points to at that moment, so it does not
     * outlive the activity window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog!=null){
            progressDialog.dismiss();
        }
    }
    /**
     * Calls the backend function "getAlamatUtama" with the uid, through
     * AppHelper.buildOlshopRequest. Flag "112" refreshes the API token through
     * AppHelper.fetchApiToken, and "20" or "-1" only dismiss the dialog. Any other flag parses the
     * addresses, selects the first one, fills the address views and fetches the shipping tariff.
     */
    public final void loadPrimaryAddress(){
        progressDialog = AppHelper.showLoadingDialog(ProdukCheckout.this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser!=null){
            HashMap<String, Object> nestedLv1 = new HashMap<>();
            nestedLv1.put("funcName","getAlamatUtama");
            nestedLv1.put("id_",currentUser.getUid());
            JSONObject param=AppHelper.buildOlshopRequest(nestedLv1);
            ResultArrayFetcher fetcher = new ResultArrayFetcher(param.toString(), session.getApiToken(),
                    null,
                    progressDialog,null,null);
            fetcher.fetchResults(new ResultArrayFetcher.ArrayCallback() {
                @Override
                public void onSuccess(JSONArray arr, String flag) {
                    List<ShippingAddress> listAddress=new ArrayList<ShippingAddress>();
                    if (arr != null) {
                        if (flag.equals("112")){
                            progressDialog.dismiss();
                            AppHelper.fetchApiToken(session, null, progressDialog);
                        }else if(flag.equals("20")||flag.equals("-1")){
                            progressDialog.dismiss();
                        }else{
                            progressDialog.dismiss();
                            try {
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject obj = arr.getJSONObject(i);
                                    ShippingAddress tmp = new ShippingAddress(obj.getString("nama"),
                                            obj.getString("telpon"),
                                            obj.getString("id_alamat"),
                                            obj.getString("id_provinsi"),
                                            obj.getString("id_kota"),
                                            obj.getString("id_kecamatan"),
                                            obj.getString("alamat_detil"),
                                            obj.getString("kode_pos"),
                                            obj.getString("provinsi"),
                                            obj.getString("kota"),
                                            obj.getString("kecamatan"),
                                            !obj.getString("default_").equals("0"),
                                            obj.getString("kode_kota_jnt"),
                                            obj.getString("kota_jnt"),
                                            obj.getString("kecamatan_jnt"),
                                            obj.getString("kode_kecamatan_jnt"));
                                    listAddress.add(tmp);
                                }
                                // The first array element is selected regardless of its default
                                // flag.
                                AppHelper.setShippingAddress(listAddress.get(0));
                                ShippingAddress selectedAddress = AppHelper.getShippingAddress();
                                if (selectedAddress!=null){
                                    String addrs=String.format("%s (%s)\n%s\n%s - %s\n%s\n%s",selectedAddress.name,selectedAddress.phone,selectedAddress.detail,selectedAddress.district,selectedAddress.city,selectedAddress.province,selectedAddress.zip);
                                    addressLabel.setText(addrs);
                                    addressValue.setText(selectedAddress.addressId);
                                    viewCourier.setEnabled(true);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Runs after the try/catch, so the tariff is requested even when a
                            // JSONException cut the parsing short; in that case the address
                            // selected earlier in AppHelper is used.
                            fetchShippingCost();
                        }

                    }else {
                        progressDialog.dismiss();
                    }
                }

            });
        }

    }

    /**
     * Asks the tariff service for a cost to the selected address. The weight is the sum of weight
     * times quantity, divided by 1000. Example: two items of weight 500 plus one of weight 250
     * give 1250, sent as 1.25. It sends the delivery city from AppHelper, the address's jntCity
     * and product type "EZ", then stores the cost of the first returned tariff.
     */
    public final void fetchShippingCost(){

        progressDialog = AppHelper.showLoadingDialog(ProdukCheckout.this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        HashMap<String, Object> nestedLv1 = new HashMap<>();
        nestedLv1.put("funcName", "getCart");
        nestedLv1.put("id_", userId);
        final JSONObject param = new JSONObject();

        double totalWeight=0;
        for (int i=0;i<AppHelper.getCartItems().size();i++){
            CartItem c = AppHelper.getCartItems().get(i);
            totalWeight+=c.weight*c.quantity;
        }
        totalWeight=totalWeight/1000;
        ShippingAddress selectedAddress = AppHelper.getShippingAddress();
        try {
            param.put("kota", AppHelper.getDeliveryCity());
            param.put("area", selectedAddress.jntCity);
            param.put("weight", totalWeight);
            param.put("productType", "EZ");
        } catch (Exception e) {}

        TariffRequester requester = new TariffRequester( param.toString(),null);

        requester.fetchTariffs(new TariffRequester.TariffCallback() {
            @Override
            public void onTariffsReceived(JSONArray array) {
                if (array!=null){
                    if (progressDialog!=null){
                        progressDialog.dismiss();
                    }
                    try {
                        // Only the first tariff entry is used. Its cost is stored raw in
                        // shippingValueText and formatted in shippingLabel, and updateSummary then
                        // recomputes every total from it.
                        JSONObject res = array.getJSONObject(0);
                        shippingLabel.setText(AppUtils.formatRupiah(res.get("cost").toString()));
                        shippingValueText.setText(res.get("cost").toString());
                        updateSummary();
                    }catch(Exception ex){
                        shippingLabel.setText("");
                        shippingValueText.setText("0");
                    }
                }else {
                    if (progressDialog!=null){
                        progressDialog.dismiss();
                    }
                    shippingLabel.setText("");
                    shippingValueText.setText("0");
                }
            }
        });

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Recomputes every total from the cart and the raw strings: subtotal plus shipping plus
     * packing minus discount. Example: 50000 + 9000 + 2000 - 5000 = 56000.0, written formatted to
     * both payment labels and raw to grandTotalText. A positive shipping cost shows the courier
     * block. The payment-method row is enabled on every call.
     */
    public final void updateSummary(){
        double total=0;
        for (int i=0;i<AppHelper.getCartItems().size();i++){
            CartItem c = AppHelper.getCartItems().get(i);
            total+=c.quantity*Double.parseDouble(c.price);
        }
        subtotalText.setText(AppUtils.formatRupiah(String.valueOf(total)));
        // Parsed without trimming. Every writer of shippingValueText stores either a tariff cost
        // string or "0".
        double priceShipping=Double.parseDouble(shippingValueText.getText().toString());
        shippingSubtotalText.setText(AppUtils.formatRupiah(shippingValueText.getText().toString()));
        total=total+priceShipping-0+Double.parseDouble(packingValueText.getText().toString());
        double discountAmountVoucher=Double.parseDouble(voucherValueText.getText().toString());
        // The discount shows with a leading minus sign, for example "-" plus formatRupiah of
        // "10000.0"; a cleared voucher shows "-" plus the formatted zero.
        totalVoucherText.setText("-"+ AppUtils.formatRupiah(String.valueOf(discountAmountVoucher)));
        total=total-discountAmountVoucher;
        totalPaymentText.setText(AppUtils.formatRupiah(String.valueOf(total)));
        totalPaymentText2.setText(AppUtils.formatRupiah(String.valueOf(total)));
        grandTotalText.setText(String.valueOf(total));
        if (priceShipping>0){
            courierInfo.setText("J&T Express\nAkan diterima 3-5 hari setelah barang dikirim");
            courierEmptyLayout.setVisibility(View.GONE);
            courierValueLayout.setVisibility(View.VISIBLE);
        }else {
            courierEmptyLayout.setVisibility(View.VISIBLE);
            courierValueLayout.setVisibility(View.GONE);
        }
        viewPayMethod.setEnabled(true);
    }

    /**
     * Validates a voucher code through the backend function "selectValidasiVoucherNew". Flag "2"
     * with info "y" and a cart subtotal at or above min_transaksi applies the discount. A
     * percentage voucher is capped at max_diskon_rp: 10% of 150000 is 15000, capped at 10000. Any
     * other type uses diskon as a flat amount. Other outcomes show an alert or a toast.
     */
    public final void applyVoucher(String name,Dialog d){
        progressDialog = AppHelper.showLoadingDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        try{
            HashMap<String ,Object> nestedLv = new HashMap<>();
            nestedLv.put("voucher_kode",name);
            JSONObject param=buildJsonRequest("_ol_shop/Olshop","selectValidasiVoucherNew",nestedLv);
            ResultArrayFetcher fetcher = new ResultArrayFetcher(param.toString(), session.getApiToken(),
                    null,
                    progressDialog,null,null);
            fetcher.fetchResults(new ResultArrayFetcher.ArrayCallback() {
                @Override
                public void onSuccess(JSONArray arr, String flag) {
                    // Both the loading dialog and the voucher dialog close as soon as any reply
                    // arrives, before the flag is checked.
                    progressDialog.dismiss();
                    d.dismiss();
                    List<Voucher> vouchers=new ArrayList<Voucher>();
                    if (arr != null) {
                        if (flag.equals("2")){
                            try {
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject obj = arr.getJSONObject(i);
                                    Voucher tmp = new Voucher();
                                    tmp.code=obj.getString("voucher_kode");
                                    // These values are read only so that a missing key throws. The
                                    // exception ends the loop in the empty catch, leaving only the
                                    // vouchers added before the bad entry; if none were added,
                                    // nothing is applied.
                                    obj.getString("nominal");
                                    obj.getString("start_date");
                                    obj.getString("end_date");
                                    obj.getString("status_");
                                    obj.getString("keterangan");
                                    tmp.minTransaction=obj.getString("min_transaksi");
                                    tmp.discount=obj.getString("diskon");
                                    tmp.maxDiscount=obj.getString("max_diskon_rp");
                                    obj.getString("total_voucher");
                                    tmp.type=obj.getString("tipe_voucher");
                                    tmp.info=obj.getString("info");

                                    vouchers.add(tmp);

                                }
                            } catch (Exception e) {
                            }

                            // Only the first returned voucher is evaluated. A list emptied by a
                            // parse failure skips straight to updateSummary, which keeps the
                            // current discount.
                            if (vouchers.size()>0){
                                if (vouchers.get(0).info.equals("y")){
                                    // cek minimal belanja
                                    double minTotal=Double.parseDouble(vouchers.get(0).minTransaction);
                                    double maxTotal=Double.parseDouble(vouchers.get(0).maxDiscount);
                                    double voucherPrice=Double.parseDouble(vouchers.get(0).discount);
                                    double totalBelanja=0;
                                    for (int i=0;i<AppHelper.getCartItems().size();i++){
                                        CartItem c = AppHelper.getCartItems().get(i);
                                        totalBelanja+=c.quantity*Double.parseDouble(c.price);
                                    }
                                    // The minimum is compared against the bare cart subtotal;
                                    // shipping and packing do not count toward it.
                                    if (totalBelanja>=minTotal){
                                        if (vouchers.get(0).type.equals("%")){
                                            double hasil=(voucherPrice/100)*totalBelanja;
                                            if (hasil>maxTotal){
                                                hasil=maxTotal;
                                            }
                                            // totalBelanja is reused from here on to hold the
                                            // discount amount, not the cart subtotal.
                                            totalBelanja=hasil;
                                        }else{
                                            totalBelanja=voucherPrice;
                                        }
                                        String voucherDeskrip=vouchers.get(0).code+" | "+AppUtils.formatRupiah(String.valueOf(totalBelanja));
                                        voucherText.setText(voucherDeskrip);
                                        // The raw discount written here is the value that
                                        // updateSummary subtracts and that
                                        // insertPendingTransaction sends as voucher_total.
                                        voucherValueText.setText(String.valueOf(totalBelanja));
                                        AppHelper.setVouchers(vouchers);
                                        deleteVoucherButton.setVisibility(View.VISIBLE);
                                    }else{
                                        AlertDialog infoDialog = new AlertDialog.Builder(ProdukCheckout.this)
                                                .setTitle("Informasi")
                                                .setMessage("Opps..Tambah produk lagi untuk mendapatkan voucher")
                                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).create();
                                        infoDialog.setCanceledOnTouchOutside(false);
                                        infoDialog.show();
                                    }

                                }else{
                                    AlertDialog infoDialog = new AlertDialog.Builder(ProdukCheckout.this)
                                            .setTitle("Informasi")
                                            .setMessage("Opps..Kuota voucher telah habis")
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).create();
                                    infoDialog.setCanceledOnTouchOutside(false);
                                    infoDialog.show();
                                }
                            }
                            // Called on every flag "2" reply, including the rejected ones, so the
                            // payment-method row becomes enabled even when no voucher was applied.
                            updateSummary();
                        }else{
                            if (flag.equals("112")){
                                Toast.makeText(getApplicationContext(), "Error in connection.", Toast.LENGTH_LONG).show();
                            }else{
                                Toast.makeText(getApplicationContext(), "Error in process.", Toast.LENGTH_LONG).show();
                            }
                        }

                    }else {
                        progressDialog.dismiss();
                    }
                }

            });
        }catch(Exception e){
            progressDialog.dismiss();
        }

    }


    /**
     * The permission check returns silently when fine location is missing, while disabled location
     * services show a toast. When a last known location exists, its coordinates are stored, and
     * the flow continues with startMidtransPayment for a resumed order or insertPendingTransaction
     * for a new one. A null location or a failure only asks the user to try again.
     */
    public final void determineLocation(String uniqueTokenFcm){

        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (!isGpsEnabled()){
            Toast.makeText(getApplicationContext(), "Mohon aktifkan GPS Location Service untuk melanjutkan.", Toast.LENGTH_LONG).show();
            return;
        }
        // Registering with the activity ties the success listener to the activity's lifecycle, so
        // it is removed when the activity stops.
        fusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            longitude=location.getLongitude();
                            latitude=location.getLatitude();

                            if(isPendingPayment){
                                startMidtransPayment(uniqueTokenFcm);

                            }else{
                                insertPendingTransaction(uniqueTokenFcm);

                            }
                        }else{
                            Toast.makeText(getApplicationContext(), "Lokasi belum didapat. Mohon coba lagi.", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(getApplicationContext(), "Lokasi belum didapat. Mohon coba lagi.", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Creates the pending order on the server before payment. It builds the full order payload and
     * posts it with the cart detail as "insertTransPendingNew". On result "9" it starts the
     * Midtrans UI with the same timestamp as the order id. Results "22" and "21" show voucher or
     * server messages, and other results show a generic error toast.
     */
    public final void insertPendingTransaction(String uniqueTokenFcm){
        progressDialog = AppHelper.showLoadingDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // One timestamp is used both as payment_order_id and as the Midtrans transaction id in the
        // "9" branch, which links the server record to the payment.
        String timestamp = System.currentTimeMillis() + "";
        try {
            transactionTime = AppHelper.getCurrentDateTime();
            double total = 0;
            for (int i = 0; i < AppHelper.getCartItems().size(); i++) {
                CartItem c = AppHelper.getCartItems().get(i);
                total = total + (c.quantity * Double.parseDouble(c.price));
            }


            HashMap<String, Object> nestedLv2 = new HashMap<>();
            // The invoice number is the millisecond timestamp followed by 4 random digits from
            // commons-lang3, so a 13-digit timestamp gives a 17-digit invoice number.
            invoiceNumber = timestamp + org.apache.commons.lang3.RandomStringUtils.randomNumeric(4);
            nestedLv2.put("no_faktur", invoiceNumber);
            nestedLv2.put("waktu_transaksi", transactionTime);
            nestedLv2.put("cara_bayar", payMethodText.getText().toString().toLowerCase());
            nestedLv2.put("cara_bayar_status", "created");
            nestedLv2.put("payment_id", "-1");
            nestedLv2.put("payment_order_id", timestamp);
            nestedLv2.put("id_member", userId);
            nestedLv2.put("id_alamat", addressValue.getText().toString());
            ShippingAddress selectedAddress = AppHelper.getShippingAddress();
            nestedLv2.put("nama", selectedAddress.name);
            nestedLv2.put("alamat", selectedAddress.detail);
            nestedLv2.put("kecamatan", selectedAddress.district);
            nestedLv2.put("kab_kota", selectedAddress.city);
            nestedLv2.put("provinsi", selectedAddress.province);
            nestedLv2.put("kode_pos", selectedAddress.zip);
            nestedLv2.put("telp", selectedAddress.phone);
            nestedLv2.put("email", session.getEmail());
            receiverPhone=selectedAddress.phone;
            receiverName=selectedAddress.name;
            nestedLv2.put("subtotal", total);
            double discountAmountVoucher = 0;
            discountAmountVoucher = Double.parseDouble(voucherValueText.getText().toString().trim());
            nestedLv2.put("voucher_tipe", "A");
            // voucher_kode is added only for a positive discount, reading the first entry that
            // applyVoucher stored; voucher_total is sent in both cases.
            if (discountAmountVoucher > 0) {
                nestedLv2.put("voucher_kode", AppHelper.getVouchers().get(0).code);
            }
            nestedLv2.put("voucher_total", discountAmountVoucher);

            // "total" is the subtotal minus the discount. grandtotal then adds shipping and
            // packing: with 50000, 5000, 9000 and 2000 it gives total 45000 and grandtotal 56000.
            // totalText holds the formatted grandtotal for the result extras.
            total = total - discountAmountVoucher;

            nestedLv2.put("total", total);
            nestedLv2.put("ongkir", Double.parseDouble(shippingValueText.getText().toString()));
            nestedLv2.put("ongkir_diskon", 0.0);
            total = total + Double.parseDouble(shippingValueText.getText().toString());
            total = total - 0;

            double packingFee = Double.parseDouble(packingValueText.getText().toString());
            nestedLv2.put("biaya_packing", packingFee);
            total = total + packingFee;
            nestedLv2.put("grandtotal", total);
            totalText=AppUtils.formatRupiah(String.valueOf(total));
            nestedLv2.put("kurir", "JNT");
            nestedLv2.put("lati", latitude);
            nestedLv2.put("longi", longitude);
            nestedLv2.put("deep_link_url","-1");
            nestedLv2.put("token_device",uniqueTokenFcm);
            nestedLv2.put("is_sandbox","0");
            String globalIdCustomer="";
            // The session customer id is sent only when it is longer than 10 characters; otherwise
            // id_customer is an empty string.
            if (session.getCustomerId().length()>10){
                globalIdCustomer=session.getCustomerId();
            }
            nestedLv2.put("id_customer",globalIdCustomer);
            nestedLv2.put("profile_name",session.getCustomerName());
            nestedLv2.put("avatar",session.getLoginAvatar());

            // jnt delivery configuration
            ShippingAddress addressAdrs=AppHelper.getShippingAddress();
            nestedLv2.put("receiver_name",addressAdrs.name);
            // Every character other than a letter, digit or space is removed, then "+" is
            // prefixed. Example: "(62) 812-3456" becomes "+62 8123456".
            String rcvPhone="+" + addressAdrs.phone.replaceAll("[^A-Za-z0-9 ]", "");
            nestedLv2.put("receiver_phone",rcvPhone);
            // The receiver address is "name phone\ndetail\ndistrict - city\nprovince"; the zip
            // code is sent separately as receiver_zip.
            String addrs=String.format("%s %s\n%s\n%s - %s\n%s",addressAdrs.name,rcvPhone,addressAdrs.detail,addressAdrs.district,addressAdrs.city,addressAdrs.province);
            nestedLv2.put("receiver_addr",addrs);
            nestedLv2.put("receiver_zip",addressAdrs.zip);
            nestedLv2.put("destination_code",addressAdrs.destinationCode);
            nestedLv2.put("receiver_area",addressAdrs.jntDistrict);
            // jnt delivery configuration end
            double totalItem=0;
            double totalWeight=0;
            for (int i=0;i<AppHelper.getCartItems().size();i++){
                CartItem c = AppHelper.getCartItems().get(i);
                totalItem+=c.quantity;
                totalWeight+=c.weight*c.quantity;
            }
            // qty is the total number of units, not the number of cart lines. The weight uses the
            // same divide-by-1000 as fetchShippingCost.
            nestedLv2.put("qty",totalItem);
            nestedLv2.put("weight",totalWeight/1000);

            String param = buildCartJson(AppHelper.getCartItems(), "_ol_shop/Olshop", "insertTransPendingNew", nestedLv2).toString();

            PendingInsertTask task = new PendingInsertTask(param,
                    session.getApiToken(),
                    null,
                    progressDialog);

            task.runInsert(new PendingInsertTask.ResultCallback() {
                @Override
                public void onResult(String result, String message) {
                    if (result !=null){
                        if (result.equals("22")){
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Voucher tidak berlaku..", Toast.LENGTH_LONG).show();

                        }else if (result.equals("21")){
                            progressDialog.dismiss();

                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }else if (result.equals("9")) {
                            // For a new order, the Midtrans customer fields come from the session:
                            // the customer name goes in as the first name, and the last name is
                            // always empty.
                            String firstname= session.getCustomerName();
                            String lastname="";
                            String emailSession=session.getEmail();
                            String phoneSession=session.getLoginPhone();


                            // The amounts are read again from the views when the reply arrives, so
                            // they must not have changed since the payload was built.
                            double packingFee=Double.parseDouble(packingValueText.getText().toString().trim());
                            double priceShipping=Double.parseDouble(shippingValueText.getText().toString().trim());
                            double discountVoucher=Double.parseDouble(voucherValueText.getText().toString().trim());

                            // timestamp is the value captured at the start of this method, which
                            // matches the payment_order_id stored on the server.
                            MidtransSDK.getInstance().setTransactionRequest(buildTransactionRequest(timestamp,firstname,lastname,emailSession,phoneSession,priceShipping,packingFee,discountVoucher));

                            MidtransSDK.getInstance().setTransactionFinishedCallback(ProdukCheckout.this::handleTransactionResult);

                            if (payMethodText.getText().toString().trim().toLowerCase().equals("gopay")){
                                MidtransSDK.getInstance().startPaymentUiFlow(ProdukCheckout.this, PaymentMethod.GO_PAY);
                            }else if (payMethodText.getText().toString().trim().toLowerCase().equals("shopeepay")){
                                MidtransSDK.getInstance().startPaymentUiFlow(ProdukCheckout.this, PaymentMethod.SHOPEEPAY);
                            }else if (payMethodText.getText().toString().trim().toLowerCase().equals("credit/debit")){
                                MidtransSDK.getInstance().startPaymentUiFlow(ProdukCheckout.this, PaymentMethod.CREDIT_CARD);
                            }

                        } else{
                            progressDialog.dismiss();
                            if (result.equals("112")) {
                                Toast.makeText(getApplicationContext(), "Error in connection.", Toast.LENGTH_LONG).show();
                            }else{
                                Toast.makeText(getApplicationContext(), "Error in process.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }else {
                        // A null result only dismisses the dialog; no message is shown, and no
                        // payment starts.
                        progressDialog.dismiss();
                    }
                }
            });
        } catch (Exception e) {
            progressDialog.dismiss();
        }
    }
}
