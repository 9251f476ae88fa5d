/*
 * Robolectric tests that drive the cart, checkout and payment screens against the server tables
 * and Firebase instances that AppTest provides. member() seeds each test with a signed-in member,
 * two cart lines, two addresses and a GPS fix. The tests then build activities, click their views
 * and hand results between screens the way the system would. checkout(), pickMethod(), voucher()
 * and pay() replay a user's steps. Every screen started for a result is built by open() from the
 * caller's started intent and answered by back(), so each picker needs that pair of calls.
 */
package id.co.obnedor.www.larissaapp._shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.midtrans.sdk.corekit.core.MidtransSDK;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.home.AppHelper;
import app.order.model.CartItem;
import app.order.model.ShopProduct;
import app.ui.shop.PaymentSuccessDialog;
import cn.pedant.SweetAlert.SweetAlertDialog;
import id.co.obnedor.www.larissaapp.AppTest;
import id.co.obnedor.www.larissaapp.MainActivity;
import id.co.obnedor.www.larissaapp.R;
import id.co.obnedor.www.larissaapp._alamat.AlamatAddEdit;
import ru.nikartm.support.ImageBadgeView;

/** Cart, checkout and payment. */
public class CartCheckoutTest extends AppTest {

    /**
     * Id of the signed-in member. Cart and address rows carry it as id_, and line() and checkout()
     * keep only rows whose id_ matches it.
     */
    String uid;

    /**
     * Seeds every test with 1001 twice and 1002 once, three units in all, which is why the badge
     * reads "3". It also adds a main address with courier city SLEMAN and a second one with
     * JAKARTA, and sets a GPS fix. The expected totals start from these rows: 2 x 85.000 + 120.000
     * = 290.000.
     */
    @Before
    public void member() throws Exception {
        uid = signIn("Dewi").getUid();
        session.putString("ID_CUST_VALUE", "3404010100009");
        AppHelper.setAppContext(context);
        // Shipping address and vouchers live in AppHelper's static state. They are reset to null
        // here so one test's choices cannot reach the next.
        AppHelper.setShippingAddress(null);
        AppHelper.setVouchers(null);
        cartLine("1001", 2);
        cartLine("1002", 1);
        // Addresses and orders are cleared before seeding, so get(0) is the main address and the
        // order table starts empty.
        server.table("alamat").clear();
        server.table("pesanan").clear();
        // The last argument is default_: "1" marks the main address that checkout shows on
        // opening, and "0" marks a plain one. The fourth argument is the courier city that prices
        // shipping.
        address("a1b2c3d4e5f60718293a4b5c6d7e8f90", "Dewi Lestari", "Jl. Kaliurang Km 5 No. 12", "SLEMAN", "1");
        address("0f9e8d7c6b5a49382716a5b4c3d2e1f0", "Dewi Kantor", "Jl. Sudirman Kav. 21", "JAKARTA", "0");
        // Fine location is granted so checkout's location checks run against the GPS state that
        // gps() sets.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps(true);
    }


    @Test
    public void cartListsChangesUnchecksAndDeletesItsLines() throws Exception {
        // Built with its own intent, the cart reads the member's lines from the server. The wait
        // lasts until the adapter exists and a layout has bound its rows.
        ProdukCartNew cart = Robolectric.buildActivity(ProdukCartNew.class, new Intent(context, ProdukCartNew.class)).setup().get();
        waitFor(() -> cart.adapter != null && laidOut(cart.recyclerView));
        // Each row shows name, unit price and quantity. The total 290.000 is 2 x 85.000 + 120.000,
        // with every line checked.
        assertTrue(texts(cart).containsAll(List.of("Facial Wash Gentle", "Rp 85.000", "2", "Sunscreen SPF 50", "Rp 120.000", "1")));
        assertEquals("Rp 290.000", cart.cartTotal.getText().toString());
        assertTrue(cart.checkAll.isChecked());
        assertEquals("3", session.getBadgeCount());

        // Plus on row 0 raises 1001 to 3, so the total becomes 3 x 85.000 + 120.000 = 375.000 and
        // the server line follows. Minus then returns both the quantity and the total to their
        // seeded values.
        advance(300);
        row(cart.recyclerView, 0).findViewById(R.id.btn_plus).performClick();
        waitFor(() -> laidOut(cart.recyclerView) && "Rp 375.000".equals(cart.cartTotal.getText().toString()));
        assertEquals(3, line("1001").getInt("qty"));
        advance(300);
        row(cart.recyclerView, 0).findViewById(R.id.btn_minus).performClick();
        waitFor(() -> laidOut(cart.recyclerView) && "Rp 290.000".equals(cart.cartTotal.getText().toString()));
        assertEquals(2, line("1001").getInt("qty"));

        ((CheckBox) row(cart.recyclerView, 1).findViewById(R.id.item_check)).performClick();
        assertEquals("Rp 170.000", cart.cartTotal.getText().toString());
        assertFalse(cart.checkAll.isChecked());

        advance(1500);
        // Delete asks first: the dialog names the product, and the server line goes away after its
        // confirm button is clicked.
        row(cart.recyclerView, 1).findViewById(R.id.buttonDelete).performClick();
        SweetAlertDialog confirm = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(List.of("Hapus", "Sunscreen SPF 50", "Batal", "Ya"), texts(confirm.getWindow().getDecorView()));
        confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        waitFor(() -> cart.adapter.getItemCount() == 1);
        assertNull(line("1002"));

        advance(1500);
        // Deleting the last line swaps the list for the not-found page and sets the badge to 0.
        row(cart.recyclerView, 0).findViewById(R.id.buttonDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        waitFor(() -> cart.notFoundPage.getVisibility() == View.VISIBLE);
        assertEquals("0", session.getBadgeCount());
        assertEquals(View.GONE, cart.recyclerView.getVisibility());
    }

    @Test
    public void cartLineMissingFromTheShopListStillGoesToCheckout() throws Exception {
        // The shop list is loaded and 1002 is then dropped from it, so the cart holds a line the
        // list no longer knows. Checkout must still start.
        shopLoaded();
        AppHelper.getProducts().removeIf(product -> product.id.equals("1002"));
        ProdukCartNew cart = Robolectric.buildActivity(ProdukCartNew.class, new Intent(context, ProdukCartNew.class)).setup().get();
        waitFor(() -> cart.adapter != null && laidOut(cart.recyclerView));
        click(cart.btnCheckout);
        assertEquals(ProdukCheckout.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void olderCartListsChangesAndDeletesItsLines() throws Exception {
        // ProdukCart is the other cart screen. Its rows also show the category and delete through
        // item_btnhapus.
        ProdukCart cart = Robolectric.buildActivity(ProdukCart.class, new Intent(context, ProdukCart.class)).setup().get();
        waitFor(() -> cart.adapter != null && laidOut(cart.recyclerView));
        assertTrue(texts(cart).containsAll(List.of("Facial Wash Gentle", "Pembersih", "Rp 85.000", "Sunscreen SPF 50")));
        assertEquals("Rp 290.000", cart.cartTotal.getText().toString());

        // Plus on row 1 raises 1002 to 2: 170.000 + 2 x 120.000 = 410.000.
        row(cart.recyclerView, 1).findViewById(R.id.btn_plus).performClick();
        waitFor(() -> laidOut(cart.recyclerView) && "Rp 410.000".equals(cart.cartTotal.getText().toString()));
        assertEquals(2, line("1002").getInt("qty"));

        // Deleting row 0 after confirming leaves only 1002, at 2 x 120.000 = 240.000.
        row(cart.recyclerView, 0).findViewById(R.id.item_btnhapus).performClick();
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        waitFor(() -> cart.adapter.getItemCount() == 1 && laidOut(cart.recyclerView));
        assertNull(line("1001"));
        assertEquals("Rp 240.000", cart.cartTotal.getText().toString());
    }

    @Test
    public void checkoutShowsLinesMainAddressShippingPackingAndTotal() throws Exception {
        ProdukCheckout co = checkout();
        assertTrue(texts(co).containsAll(List.of("Facial Wash Gentle", "x2", "Sunscreen SPF 50", "x1", "Rp 290.000")));
        // The address label joins name and phone, detail, district and city, province, and postal
        // code on separate lines.
        assertEquals("Dewi Lestari (+6281234567801)\nJl. Kaliurang Km 5 No. 12\nDepok - SLEMAN\nDI Yogyakarta\n55281",
                co.addressLabel.getText().toString());
        // 310 g: one kilogram at SLEMAN's rate
        assertEquals("Rp 7.000", co.shippingLabel.getText().toString());
        assertEquals("Rp 5.000", co.packingLabel.getText().toString());
        // 290.000 of goods + 7.000 shipping + 5.000 packing = 302.000. Pay stays disabled until a
        // payment method is picked.
        assertEquals("Rp 302.000", co.totalPaymentText2.getText().toString());
        assertTrue(co.viewPayMethod.isEnabled());
        assertFalse(co.btnProcessCheckout.isEnabled());
    }

    @Test
    public void anotherAddressIsShownAndRecomputesShipping() throws Exception {
        ProdukCheckout co = checkout();
        // The address picker is started for a result. open() builds it from that intent, and row
        // 0, the main address, shows the main marker.
        click(co.viewAddress);
        ProdukCheckoutAlamat picker = open(co, ProdukCheckoutAlamat.class);
        waitFor(() -> picker.adapter != null && laidOut(picker.recyclerView));
        assertEquals(2, picker.adapter.getItemCount());
        assertEquals(View.VISIBLE, row(picker.recyclerView, 0).findViewById(R.id.txt_alamat_utama).getVisibility());

        // Adding from the picker starts AlamatAddEdit for a result with is_edit "false". The new
        // row is put on the server before the result comes back, and an ok status makes the picker
        // reload to three rows.
        shadowOf(picker).clickMenuItem(R.id.action_add);
        Intent add = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(AlamatAddEdit.class.getName(), add.getComponent().getClassName());
        assertEquals("false", add.getStringExtra("is_edit"));
        address("5a4b3c2d1e0f9a8b7c6d5e4f3a2b1c0d", "Dewi Rumah Ibu", "Jl. Dago No. 7", "BANDUNG", "0");
        shadowOf(picker).receiveResult(add, 9333, new Intent().putExtra("status", "ok"));
        waitFor(() -> picker.adapter.getItemCount() == 3);

        advance(1500);
        // Picking row 1 finishes the picker. back() hands its result to checkout, which reprices
        // shipping for the JAKARTA courier city: 290.000 + 18.000 + 5.000 = 313.000.
        row(picker.recyclerView, 1).findViewById(R.id.lyt_parent).performClick();
        back(co, picker);
        waitFor(() -> !co.progressDialog.isShowing());
        assertTrue(co.addressLabel.getText().toString().startsWith("Dewi Kantor (+6281234567801)\nJl. Sudirman Kav. 21"));
        assertEquals("Rp 18.000", co.shippingLabel.getText().toString());
        assertEquals("Rp 313.000", co.totalPaymentText2.getText().toString());
    }

    @Test
    public void anAddressTheCourierDoesNotServeClearsTheShipping() throws Exception {
        // The second address gets a courier city other than the seeded ones. Picking it empties
        // the shipping label, and pay then refuses with the courier message.
        server.table("alamat").get(1).put("kota_jnt", "MAKASSAR");
        ProdukCheckout co = checkout();
        assertEquals("Rp 7.000", co.shippingLabel.getText().toString());
        click(co.viewAddress);
        ProdukCheckoutAlamat picker = open(co, ProdukCheckoutAlamat.class);
        waitFor(() -> picker.adapter != null && laidOut(picker.recyclerView));
        advance(1500);
        row(picker.recyclerView, 1).findViewById(R.id.lyt_parent).performClick();
        back(co, picker);
        waitFor(() -> !co.progressDialog.isShowing());
        assertEquals("", co.shippingLabel.getText().toString());
        pickMethod(co, 0);
        assertEquals("Jasa pengiriman belum dipilih.", pay(co));
    }

    @Test
    public void signedOutPickersKeepTheirNotFoundPage() {
        // With LOGIN_OK false and settings reloaded, the method and courier pickers show their
        // not-found views instead of a list.
        session.putBoolean("LOGIN_OK", false);
        AppHelper.loadAppSettings();
        MetodePembayaranCheckout methods = Robolectric.buildActivity(MetodePembayaranCheckout.class).setup().get();
        ProdukCheckoutCourier couriers = Robolectric.buildActivity(ProdukCheckoutCourier.class).setup().get();
        advance(1500);
        assertEquals(View.VISIBLE, methods.notFoundView.getVisibility());
        assertEquals(View.GONE, methods.recyclerView.getVisibility());
        assertEquals(View.VISIBLE, couriers.notFoundView.getVisibility());
    }

    @Test
    public void courierAndPaymentMethodArePickedAndEnablePay() throws Exception {
        FirebaseDatabase.getInstance().getReference().child("appsettings").child("paymentcc").setValue("tidakaktif");
        ProdukCheckout co = checkout();
        click(co.viewCourier);
        ProdukCheckoutCourier couriers = open(co, ProdukCheckoutCourier.class);
        waitFor(() -> couriers.adapter != null && laidOut(couriers.recyclerView));
        assertTrue(texts(couriers).contains("J&T Express"));
        advance(1500);
        // Picking the first courier fills courierInfo with its name and delivery time. Shipping
        // stays 7.000 because the main address is still the one used.
        row(couriers.recyclerView, 0).findViewById(R.id.lyt_parent).performClick();
        back(co, couriers);
        waitFor(() -> !co.progressDialog.isShowing());
        assertEquals("J&T Express\nAkan diterima 3-5 hari setelah barang dikirim", co.courierInfo.getText().toString());
        assertEquals("Rp 7.000", co.shippingLabel.getText().toString());

        assertFalse(co.btnProcessCheckout.isEnabled());
        // Pay becomes enabled once a method is picked, and the icon row shows that method's title.
        pickMethod(co, 0);
        assertEquals("GoPay e-wallet", co.payIconTitle.getText().toString());
        assertEquals(View.VISIBLE, co.payIconLayout.getVisibility());
        assertTrue(co.btnProcessCheckout.isEnabled());
    }

    @Test
    public void voucherGivesItsCappedDiscountOrItsMessage() throws Exception {
        ProdukCheckout co = checkout();
        voucher(co, "SKINCARE10");
        // 10% of 290.000 is 29.000, capped at 25.000
        assertEquals("SKINCARE10 | Rp 25.000", co.voucherText.getText().toString());
        assertEquals("Rp 277.000", co.totalPaymentText2.getText().toString());
        // Removing the voucher brings the total back to 302.000.
        click(co.deleteVoucherButton);
        assertEquals("", co.voucherText.getText().toString());
        assertEquals("Rp 302.000", co.totalPaymentText2.getText().toString());

        // Refused codes show a message in a dialog and give no discount: one has no quota left,
        // and the cart is below the other's minimum spend.
        voucher(co, "PROMOLEBARAN");
        assertEquals("Opps..Kuota voucher telah habis", message());
        voucher(co, "BELANJA1JUTA");
        assertEquals("Opps..Tambah produk lagi untuk mendapatkan voucher", message());
        assertEquals("Rp 302.000", co.totalPaymentText2.getText().toString());

        // A code that matches no voucher, SKIN, clears the one applied before. A refused known
        // code, as aRefusedVoucherLeavesTheAppliedOneOnTheOrder shows, keeps it.
        voucher(co, "SKINCARE10");
        voucher(co, "SKIN");
        assertEquals("", co.voucherText.getText().toString());
        assertEquals("Rp 302.000", co.totalPaymentText2.getText().toString());
    }

    @Test
    public void percentVoucherUnderItsCapIsTheWholePercent() throws Exception {
        // With only 1002 left, 10% of 120.000 is 12.000, which is under the 25.000 cap. The 70 g
        // still costs one kilogram of shipping: 120.000 + 7.000 + 5.000 - 12.000 = 120.000.
        server.table("cart").remove(line("1001"));
        ProdukCheckout co = checkout();
        voucher(co, "SKINCARE10");
        assertEquals("SKINCARE10 | Rp 12.000", co.voucherText.getText().toString());
        assertEquals("Rp 120.000", co.totalPaymentText2.getText().toString());
    }

    @Test
    public void fixedAmountVoucherTakesItsAmount() throws Exception {
        // A copy of SKINCARE10 with tipe_voucher rp takes diskon as a flat amount: 302.000 -
        // 15.000 = 287.000.
        server.table("voucher").add(new JSONObject(find("voucher", "voucher_kode", "SKINCARE10").toString())
                .put("voucher_kode", "POTONG15RIBU").put("diskon", "15000").put("tipe_voucher", "rp"));
        ProdukCheckout co = checkout();
        voucher(co, "POTONG15RIBU");
        assertEquals("POTONG15RIBU | Rp 15.000", co.voucherText.getText().toString());
        assertEquals("Rp 287.000", co.totalPaymentText2.getText().toString());
    }

    @Test
    public void aRefusedVoucherLeavesTheAppliedOneOnTheOrder() throws Exception {
        ProdukCheckout co = checkout();
        voucher(co, "SKINCARE10");
        voucher(co, "BELANJA1JUTA");
        assertEquals("SKINCARE10 | Rp 25.000", co.voucherText.getText().toString());
        pickMethod(co, 0);
        // The order placed after the refusal still carries SKINCARE10 as its voucher_kode.
        click(co.btnProcessCheckout);
        waitFor(co::isFinishing);
        assertEquals("SKINCARE10", server.table("pesanan").get(0).getString("voucher_kode"));
    }

    @Test
    public void payFromTheToolbarCartPlacesTheOrderAndMainShowsItPending() throws Exception {
        // This path starts at MainActivity's toolbar badge, so checkout gets the intent the cart
        // itself builds, with belum_bayar "false". Products are loaded and the options menu
        // rebuilt before the badge is looked up.
        MainActivity main = launch(new Intent());
        shopLoaded();
        main.invalidateOptionsMenu();
        advance(1500);
        ImageBadgeView badge = main.findViewById(R.id.ibv_icon_keranjang);
        badge.performClick();
        ProdukCartNew cart = open(main, ProdukCartNew.class);
        waitFor(() -> cart.adapter != null && laidOut(cart.recyclerView));
        click(cart.btnCheckout);
        ProdukCheckout co = open(cart, ProdukCheckout.class);
        assertEquals("false", co.getIntent().getStringExtra("belum_bayar"));
        waitFor(() -> co.progressDialog != null && !co.progressDialog.isShowing() && co.shippingLabel.length() > 0);
        pickMethod(co, 0);

        // Paying with method row 0 leaves the transaction pending. The toast says so, and the
        // order is stored unpaid as gopay with its deep link. The 1001 cart line is gone, and that
        // product's stock drops by the two bought to 23.
        click(co.btnProcessCheckout);
        waitFor(co::isFinishing);
        assertEquals("Transaction Pending ", ShadowToast.getTextOfLatestToast());
        JSONObject order = server.table("pesanan").get(0);
        assertEquals(uid, order.getString("id_member"));
        assertEquals("belumdibayar", order.getString("status_pesanan"));
        assertEquals("gopay", order.getString("cara_bayar"));
        assertEquals("pending", order.getString("cara_bayar_status"));
        assertTrue(order.getString("deep_link_url").startsWith("midtrans-standin://gopay/"));
        assertEquals(302000, order.getDouble("grandtotal"), 0);
        assertEquals(2, order.getJSONArray("detail").length());
        assertNull(line("1001"));
        assertEquals(23, find("barang", "id_barang", "1001").getInt("qty"));
        // Checkout's result carries pending "ya". back() passes it to the cart, which finishes,
        // and then to MainActivity, which shows PaymentSuccessDialog with the invoice number, name
        // and total.
        assertEquals("ya", shadowOf(co).getResultIntent().getStringExtra("pending"));

        back(cart, co);
        assertTrue(cart.isFinishing());
        back(main, cart);
        PaymentSuccessDialog shown = (PaymentSuccessDialog) main.getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof PaymentSuccessDialog).findFirst().get();
        List<String> texts = texts(shown.rootView);
        assertTrue(texts.containsAll(List.of("! Informasi !", "Transaksi Terpending", "PENDING",
                order.getString("no_faktur"), "Dewi Lestari", "Rp 302.000")));
    }

    @Test
    public void paymentSummaryKeepsItsValuesWhenItsScreenIsRecreated() {
        // The dialog is hosted in a bare FragmentActivity, and the activity is then recreated. The
        // fragment the manager restores must still show the pending label, invoice, name and total
        // it was built with.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                new PaymentSuccessDialog("15-01-2025 10:00", "17368800001234", "+6281234567801", "Dewi Lestari", "Rp 302.000", "ya")).commitNow();
        host.recreate();
        PaymentSuccessDialog shown = (PaymentSuccessDialog) host.get().getSupportFragmentManager().getFragments().get(0);
        assertTrue(texts(shown.rootView).containsAll(List.of("PENDING", "17368800001234", "Dewi Lestari", "Rp 302.000")));
    }

    @Test
    public void paidAtOnceReturnsNotPending() throws Exception {
        ProdukCheckout co = checkout();
        pickMethod(co, 1);
        // The next payment reports success, so checkout finishes with result code 1299 and pending
        // "tidak". Method row 1 is stored as shopeepay.
        MidtransSDK.nextPaymentStatus = "success";
        click(co.btnProcessCheckout);
        waitFor(co::isFinishing);
        Intent result = shadowOf(co).getResultIntent();
        assertEquals(1299, shadowOf(co).getResultCode());
        assertEquals("tidak", result.getStringExtra("pending"));
        assertEquals("Rp 302.000", result.getStringExtra("total"));
        assertEquals("shopeepay", server.table("pesanan").get(0).getString("cara_bayar"));
    }

    @Test
    public void failedPaymentIsToldFailedAndStoredSo() throws Exception {
        ProdukCheckout co = checkout();
        pickMethod(co, 0);
        // The order is stored even when the payment fails, with the failure recorded as its
        // status.
        MidtransSDK.nextPaymentStatus = "failed";
        click(co.btnProcessCheckout);
        waitFor(co::isFinishing);
        assertEquals("Transaction Failed ", ShadowToast.getTextOfLatestToast());
        assertEquals("failed", server.table("pesanan").get(0).getString("cara_bayar_status"));
    }

    @Test
    public void payIsRefusedWithItsMessage() throws Exception {
        ProdukCheckout co = checkout();
        pickMethod(co, 0);
        // Each refusal is checked with its cause switched back afterwards, so the next check meets
        // only its own cause: the maintenance flag, GPS off, Firestore offline, then no last
        // location. None of them stores an order.
        FirebaseDatabase.getInstance().getReference().child("appsettings").child("enabletransactionproses").setValue("false");
        assertEquals("Service under maintenance..", pay(co));
        FirebaseDatabase.getInstance().getReference().child("appsettings").child("enabletransactionproses").setValue("true");
        gps(false);
        assertEquals("Mohon aktifkan GPS Location Service untuk melanjutkan.", pay(co));
        gps(true);
        FirebaseFirestore.getInstance().offline = true;
        assertEquals("Error in connection.", pay(co));
        FirebaseFirestore.getInstance().offline = false;
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        assertEquals("Lokasi belum didapat. Mohon coba lagi.", pay(co));
        assertTrue(server.table("pesanan").isEmpty());

        // the main address is where the courier does not go: no shipping cost
        server.table("alamat").get(0).put("kota_jnt", "MAKASSAR");
        co = checkout();
        assertEquals("", co.shippingLabel.getText().toString());
        // With no shipping cost, the method picker starts disabled. Applying the code "-" is what
        // lets pickMethod find it enabled.
        assertFalse(co.viewPayMethod.isEnabled());
        voucher(co, "-");
        pickMethod(co, 0);
        assertEquals("Jasa pengiriman belum dipilih.", pay(co));

        // With no address at all, the same steps end in the address message.
        server.table("alamat").clear();
        co = checkout();
        voucher(co, "-");
        pickMethod(co, 0);
        assertEquals("Alamat pengiriman belum dipilih", pay(co));
    }

    @Test
    public void totalMustBeAboveTenThousand() throws Exception {
        // A 5.000 product is copied from 2001 and is the only cart line, and the main address gets
        // no shipping. The total is 5.000 + 5.000 packing = 10.000, which pay refuses, so the
        // total must be above it.
        server.table("barang").add(new JSONObject(find("barang", "id_barang", "2001").toString())
                .put("id_barang", "2002").put("nama", "Lip Balm Mini").put("harga_jual", "5000"));
        server.table("cart").clear();
        cartLine("2002", 1);
        server.table("alamat").get(0).put("kota_jnt", "MAKASSAR");
        ProdukCheckout co = checkout();
        voucher(co, "-");
        pickMethod(co, 0);
        assertEquals("Rp 10.000", co.totalPaymentText2.getText().toString());
        assertEquals("Minimal Total Bayar Rp. 10.000", pay(co));
    }

    @Test
    public void serverRefusesTheOrderForStockOrAUsedUpVoucher() throws Exception {
        ProdukCheckout co = checkout();
        voucher(co, "SKINCARE10");
        pickMethod(co, 0);
        // The quota and then the stock are used up on the server after checkout accepted them, so
        // each refusal comes from the order request. payAndWait waits for its toast. Neither
        // attempt stores an order or closes checkout.
        find("voucher", "voucher_kode", "SKINCARE10").put("total_voucher", 0);
        assertEquals("Voucher tidak berlaku..", payAndWait(co));
        find("barang", "id_barang", "1001").put("qty", 1);
        click(co.deleteVoucherButton);
        assertEquals("Stok Facial Wash Gentle tidak mencukupi", payAndWait(co));
        assertTrue(server.table("pesanan").isEmpty());
        assertFalse(co.isFinishing());
    }

    @Test
    public void shippingCostFollowsTheWeightInWholeKilograms() throws Exception {
        line("1001").put("qty", 8);
        // 8 x 120 g + 70 g = 1.03 kg: two kilograms
        ProdukCheckout co = checkout();
        // 1.03 kg rounds up to two kilograms at 7.000 each.
        assertEquals("Rp 14.000", co.shippingLabel.getText().toString());
    }

    // ----- the steps a user takes

    /** The checkout as the cart opens it: the cart's checked lines in AppHelper, belum_bayar "false". */
    ProdukCheckout checkout() throws Exception {
        // Each of the member's server lines is joined with its barang row and marked checked.
        // netto_gram goes with it for the shipping weight.
        List<CartItem> items = new ArrayList<>();
        for (JSONObject line : server.table("cart")) {
            // find runs before the id_ check. A line whose id_barang has no barang row leaves b
            // null and fails here, even when the line belongs to another member.
            JSONObject b = find("barang", "id_barang", line.getString("id_barang"));
            if (line.getString("id_").equals(uid)) {
                items.add(new CartItem(null, b.getString("id_barang"), b.getString("nama"), b.getString("kategori"),
                        b.getString("harga_jual"), line.getInt("qty"), b.getString("img"), true, b.getInt("netto_gram")));
            }
        }
        AppHelper.setCartItems(items);
        Intent intent = new Intent(context, ProdukCheckout.class).putExtra("belum_bayar", "false");
        ProdukCheckout co = Robolectric.buildActivity(ProdukCheckout.class, intent).setup().get();
        // Waiting until progressDialog closes lets callers read the labels that opening fills.
        waitFor(() -> !co.progressDialog.isShowing());
        return co;
    }

    /**
     * Opens the method picker, taps the row at position and returns the result to checkout.
     * Position 0 ends up stored as gopay and 1 as shopeepay.
     */
    void pickMethod(ProdukCheckout co, int position) throws Exception {
        click(co.viewPayMethod);
        MetodePembayaranCheckout methods = open(co, MetodePembayaranCheckout.class);
        advance(1500);
        row(methods.recyclerView, position).findViewById(R.id.lyt_parent).performClick();
        back(co, methods);
    }

    /**
     * Types code into the voucher dialog and confirms. It returns once both that dialog and the
     * progress dialog have closed, so message() can then read a refusal's dialog.
     */
    void voucher(ProdukCheckout co, String code) throws Exception {
        click(co.viewVoucher);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.item_voucher_pilih)).setText(code);
        d.findViewById(R.id.btn_voucher_ok).performClick();
        waitFor(() -> !d.isShowing() && !co.progressDialog.isShowing());
    }

    /**
     * Clears earlier toasts, clicks pay and runs the main looper until idle. It returns the toast
     * of a check made on the main thread; refusals that come from the server need payAndWait.
     */
    String pay(ProdukCheckout co) {
        ShadowToast.reset();
        click(co.btnProcessCheckout);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    String payAndWait(ProdukCheckout co) throws Exception {
        ShadowToast.reset();
        click(co.btnProcessCheckout);
        // Waits for any toast, because the server's answer arrives after the click has returned.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    String message() {
        // Reads the message text of the latest dialog, which is where voucher refusals appear.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    void click(View view) {
        // Every click first advances 1500 and asserts the view is enabled, so a disabled button
        // fails the test instead of being clicked without effect.
        advance(1500);
        assertTrue(view.isEnabled());
        view.performClick();
    }

    <T extends Activity> T open(Activity from, Class<T> screen) {
        // Takes the intent the caller started for a result, checks it targets screen, and builds
        // screen from it, so the new screen sees the same extras.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    void back(Activity to, Activity from) {
        // The finished screen's own intent, result code and data go to the caller. Idling the main
        // looper then runs whatever that result starts.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition finds no holder for a row that has not been laid out,
        // and itemView would then throw. That is why layout comes first.
        laidOut(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Lays the list out, as the next frame would, so its rows are bound. */
    static boolean laidOut(RecyclerView list) {
        // Always returns true so it can follow the adapter check inside waitFor conditions.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return true;
    }

    // ----- the state the server and the device are in

    /** The products as the shop tab keeps them once getBarang has answered. */
    void shopLoaded() throws Exception {
        // Builds one ShopProduct per barang row from the same fields, so code reading
        // AppHelper.getProducts sees the seeded catalogue.
        List<ShopProduct> products = new ArrayList<>();
        for (JSONObject b : server.table("barang")) {
            products.add(new ShopProduct(null, b.getString("id_lokasi"), b.getString("id_barang"), b.getString("nama"),
                    b.getString("id_subkategori"), b.getString("subkategori"), b.getString("id_kategori"), b.getString("kategori"),
                    b.getString("satuan"), b.getInt("qty"), b.getString("harga_jual"), b.getString("tagline"), b.getString("deskripsi"),
                    b.getString("no_pom"), b.getString("netto"), b.getString("netto_gram"), b.getString("img_1"), b.getString("img_2"),
                    b.getString("img_3"), b.getString("img"), b.getString("rate_total"), b.getString("transaksi_total"),
                    b.getInt("isEmptyStok"), b.getString("transaksi_total_view")));
        }
        AppHelper.setProducts(products);
    }

    void cartLine(String idBarang, int qty) throws Exception {
        // Lines are tagged with uid, so cartLine only works after signIn has set it.
        server.table("cart").add(new JSONObject().put("id_", uid).put("id_barang", idBarang).put("qty", qty));
    }

    JSONObject find(String table, String key, String value) {
        // Returns the first row whose key, read as a string, equals value, or null if none does.
        // The row returned is the table's own object, so put() on it changes the server's data, as
        // the stock and quota tests rely on.
        return server.table(table).stream().filter(row -> row.optString(key).equals(value)).findFirst().orElse(null);
    }

    JSONObject line(String idBarang) {
        // Finds the member's line for a product, or null once it is deleted. The object is live,
        // so put() on it changes the stored quantity.
        for (JSONObject line : server.table("cart")) {
            if (line.optString("id_").equals(uid) && line.optString("id_barang").equals(idBarang)) {
                return line;
            }
        }
        return null;
    }

    void address(String id, String name, String detail, String jntCity, String main) throws Exception {
        // Every address shares phone, province, city, district and postal code. Only name, detail,
        // courier city and default_ differ, which is why the checkout labels differ only in their
        // first two lines.
        server.table("alamat").add(new JSONObject().put("id_alamat", id).put("id_", uid).put("nama", name)
                .put("telpon", "+6281234567801").put("id_provinsi", "34").put("id_kota", "3404").put("id_kecamatan", "3404070")
                .put("alamat_detil", detail).put("kode_pos", "55281").put("provinsi", "DI Yogyakarta").put("kota", "SLEMAN")
                .put("kecamatan", "Depok").put("default_", main).put("kode_kota_jnt", "YOG").put("kota_jnt", jntCity)
                .put("kecamatan_jnt", "DEPOK").put("kode_kecamatan_jnt", "YOG10"));
    }

    void gps(boolean on) {
        // Switches the location service and the GPS provider together, and always sets a fix timed
        // now.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(on);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-7.7599);
        here.setLongitude(110.3789);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }
}
