/*
 * Shows the signed-in user's shopping cart and lets them tick items, change quantities, delete
 * items and go to checkout. loadCart posts a getCart request, turns the returned array into
 * CartItem objects, stores them in AppHelper and shows them through a fresh CartAdapter. Quantity
 * changes and deletes are posted to the server, and a status of "9" triggers loadCart again, so
 * the list always shows what the server returns. The checked rows are copied into AppHelper before
 * ProdukCheckout starts, and its "ok" result is passed back to this activity's caller.
 */
package id.co.obnedor.www.larissaapp._shopping;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.tubb.smrv.SwipeHorizontalMenuLayout;
import com.tubb.smrv.SwipeMenuRecyclerView;

import com.annimon.stream.Stream;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.format.AppUtils;
import app.larissa.network.AuthorizedResultPoster;
import app.larissa.network.ResultArrayFetcher;
import app.order.model.CartItem;

import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProdukCartNew extends AppCompatActivity {

    /**
     * Firebase uid of the current user; it stays null when nobody is signed in and is still sent
     * as "id_" in every cart request.
     */
    public String userId;

    public TextView txtCheckout;
    public View btnCheckout;
    public View lytCheckout;
    public ProgressBar progressBar;
    /**
     * One elapsed-realtime timestamp, in milliseconds, shared by the checkout, refresh,
     * no-connection and plus/minus handlers, so a tap on one of them can block a tap on another
     * that falls inside its window.
     */
    public long lastClickTime = 0;

    public View notFoundPage;

    public View noConnectionLayout;

    /**
     * Holds the latest loading dialog made by deleteCartItem or updateCartQuantity; it is null
     * until one of them runs, so the first load receives null.
     */
    public AlertDialog dialog;

    public SwipeMenuRecyclerView recyclerView;
    /**
     * A new adapter is built on each successful parse in loadCart; handlers that read
     * adapter.items depend on such a load having happened.
     */
    public CartAdapter adapter;

    public CheckBox checkAll;
    public View lytTotal;
    public TextView cartTotal;

    public SessionPrefs session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_produk_cart);
        session = new SessionPrefs(getApplicationContext());

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            userId = user.getUid();
        }

        initToolbar();
        initComponent();
        // Runs after initComponent, so the first cart request is already started when app settings
        // load.
        AppHelper.loadAppSettings();
    }

    public final void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Keranjang");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setStatusBarPrimary(this);
    }

    /**
     * Every section starts hidden, and the callback in loadCart decides which of the list,
     * checkout bar, total and empty page becomes visible.
     */
    public final void initComponent() {
        txtCheckout = findViewById(R.id.txtProsesCheckout);
        btnCheckout = findViewById(R.id.btn_proses_checkout);
        btnCheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // prevent double click
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                // Connectivity is checked before the selection is gathered, so offline taps hand
                // nothing to checkout.
                if (!AppHelper.isNetworkAvailable(AppHelper.getAppContext())){
                    Toast.makeText(getApplicationContext(), "Cek koneksi internet.", Toast.LENGTH_SHORT).show();
                    return;
                }

                List<CartItem> itemList = new ArrayList<>();
                boolean outOfStock = false;
                // Collects the checked items and checks stock for each one; the loop stops at the
                // first checked item whose stock is below 1, so only that item's name is shown and
                // no checkout starts.
                for (int i=0; i<adapter.items.size(); i++){
                    CartItem item = adapter.items.get(i);
                    if (adapter.items.get(i).checked){
                        itemList.add(item);
                        final String itemId = adapter.items.get(i).id;
                        // Stock comes from the product list kept by AppHelper, matched on the cart
                        // item id; a product missing from it counts as in stock (the order is
                        // refused if it is not).
                        Integer stock = Stream.ofNullable(AppHelper.getProducts()).filter(iProduct -> iProduct.id.equals(itemId)).map(o -> o.stock).findSingle().orElse(1);
                        if (stock < 1){
                            outOfStock = true;
                            Toast.makeText(getApplicationContext(), adapter.items.get(i).name+" Stok kosong.", Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                }

                if (outOfStock){
                    return;
                }

                // With nothing checked the tap does nothing; otherwise the items travel through
                // AppHelper.setCartItems rather than the intent, and code 1299 routes the result
                // to onActivityResult.
                if (itemList.size() > 0){
                    AppHelper.setCartItems(itemList);
                    Intent intent = new Intent(ProdukCartNew.this.getApplicationContext(), ProdukCheckout.class);
                    intent.putExtra("belum_bayar", "false");
                    startActivityForResult(intent, 1299);
                }
            }
        });
        lytCheckout = findViewById(R.id.lyt_checkout);
        lytCheckout.setVisibility(View.GONE);

        lytTotal = findViewById(R.id.lyt_total);
        lytTotal.setVisibility(View.GONE);
        cartTotal = findViewById(R.id.cart_total);

        progressBar = findViewById(R.id.progress_bar);

        // Refresh sets lastClickTime without testing it, so it is never throttled itself, but it
        // blocks a checkout or retry tap during the following second.
        findViewById(R.id.view_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastClickTime = SystemClock.elapsedRealtime();
                progressBar.setVisibility(View.VISIBLE);
                notFoundPage.setVisibility(View.GONE);
                noConnectionLayout.setVisibility(View.GONE);
                loadCart(dialog);
            }
        });

        notFoundPage = findViewById(R.id.not_found_page);
        notFoundPage.setVisibility(View.GONE);
        noConnectionLayout = findViewById(R.id.lyt_no_connection);
        noConnectionLayout.setVisibility(View.GONE);

        noConnectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // prevent double click
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                progressBar.setVisibility(View.VISIBLE);
                noConnectionLayout.setVisibility(View.GONE);
                loadCart(dialog);
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setVisibility(View.GONE);

        // Passes the dialog field, which is still null at this point.
        loadCart(dialog);

        checkAll = findViewById(R.id.checkall);
        checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // isPressed is true only for a user tap; the row listener and loadCart also call
                // checkAll.setChecked, and without this test those calls would overwrite every
                // item's flag, so unticking one row would untick all of them.
                if (compoundButton.isPressed()) {
                    for (int i=0; i<adapter.items.size(); i++){
                        adapter.items.get(i).checked = isChecked;
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Receives whether the checked total is above zero; a disabled button also gets dark gray
     * text.
     */
    public final void setCheckoutEnabled(boolean isCheckedSome) {
        btnCheckout.setEnabled(isCheckedSome);
        if (isCheckedSome) {
            txtCheckout.setTextColor(androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.white));
        } else {
            txtCheckout.setTextColor(androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.dark_gray));
        }
    }

    /**
     * Rows are bound from the list given to the constructor, and the row checkbox, plus, minus and
     * delete controls each act on the CartItem bound to that row.
     */
    public class CartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public List<CartItem> items = new ArrayList<>();

        public class CartViewHolder extends RecyclerView.ViewHolder {
            public ImageView image;
            public TextView name;
            public TextView price;
            public TextView category;

            public TextView qty;
            public CheckBox checkBox;

            public CardView btnPlus;
            public CardView btnMinus;

            public SwipeHorizontalMenuLayout swipeLayout;
            public ImageView btnDelete;

            public CartViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.item_image);
                name = itemView.findViewById(R.id.item_nama);
                price = itemView.findViewById(R.id.item_price);
                category = itemView.findViewById(R.id.item_kategori);
                qty = itemView.findViewById(R.id.item_qty);
                checkBox = itemView.findViewById(R.id.item_check);
                btnPlus = itemView.findViewById(R.id.btn_plus);
                btnMinus = itemView.findViewById(R.id.btn_minus);
                swipeLayout = itemView.findViewById(R.id.sml);
                btnDelete = itemView.findViewById(R.id.buttonDelete);
            }
        }

        public CartAdapter(List<CartItem> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_shop_produk_cart_item_new, parent, false);
            return new CartViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof CartViewHolder) {
                CartViewHolder vh = (CartViewHolder) holder;
                // Swipe is enabled on every bind, so a recycled row always exposes its delete
                // button.
                vh.swipeLayout.setSwipeEnable(true);
                final CartItem item = items.get(position);

                com.bumptech.glide.RequestBuilder<Drawable> request = com.bumptech.glide.Glide.with(getApplicationContext()).load(AppHelper.getProductImageUrl(item.image));
                request.apply(new com.bumptech.glide.request.RequestOptions().centerCrop().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).placeholder(R.drawable.image300_300));
                request.into(vh.image);
                vh.name.setText(item.name);
                vh.category.setText(item.category);
                vh.price.setText(AppUtils.formatRupiah(item.price));
                vh.qty.setText(String.valueOf(item.qty));
                vh.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        List<CartItem> ls = AppHelper.getCartItems();
                        final String id = item.id;
                        // Only the entry with this id in AppHelper's list gets the new flag, and
                        // the total and select-all state are computed from that list, not from
                        // adapter.items.
                        Stream.of(ls).filter(e -> e.id.equals(id))
                                .forEach(cartItem -> {
                                    cartItem.setChecked(isChecked);
                                });
                        double total = 0;
                        boolean isCheckedAll = true;
                        for (int i=0; i<ls.size(); i++) {
                            CartItem itemSubTotal = ls.get(i);
                            if (itemSubTotal.checked) {
                                // Price and quantity are parsed as doubles; for example a checked
                                // row priced "15000" with qty 2 adds 30000, and a second checked
                                // row of "5000" x 1 makes the total 35000.
                                total += Double.parseDouble(itemSubTotal.price) * Double.parseDouble(itemSubTotal.qty.toString());
                            }
                        }
                        cartTotal.setText(AppUtils.formatRupiah(String.valueOf(total)));
                        // Checkout is enabled only when the total is positive, so rows that are
                        // checked but priced 0 do not enable it.
                        boolean isCheckedSome = total > 0;
                        setCheckoutEnabled(isCheckedSome);
                        for (int i=0; i<ls.size(); i++) {
                            if (!ls.get(i).checked) {
                                isCheckedAll = false;
                                break;
                            }
                        }
                        // Select-all shows checked only when every entry is checked; this call
                        // reaches its listener, which ignores it because the box is not being
                        // pressed.
                        checkAll.setChecked(isCheckedAll);
                    }
                });
                vh.checkBox.setChecked(item.checked);

                // The delete listener receives the activity and the bound item.
                vh.btnDelete.setOnClickListener(new DeleteClickListener(ProdukCartNew.this, item));

                vh.btnPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // prevent double click
                        if (SystemClock.elapsedRealtime() - lastClickTime < 200L){
                            return;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();
                        // The current quantity is read from the row's label; for example "3"
                        // becomes "4" in the request. The label is not changed here; the new value
                        // appears when the list is rebuilt after a status of "9". Plus stops at
                        // 999.
                        int qty = Integer.parseInt(vh.qty.getText().toString().trim());
                        if (qty < 999) {
                            qty = qty+1;
                            updateCartQuantity(item.id, String.valueOf(qty), vh.qty, item.nettoGram);
                        }
                    }
                });

                vh.btnMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // prevent double click
                        if (SystemClock.elapsedRealtime() - lastClickTime < 200L){
                            return;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();
                        int qty = Integer.parseInt(vh.qty.getText().toString().trim());
                        // Minus stops at 1, so a quantity never drops to zero; removing a row goes
                        // through the swipe delete button.
                        if (qty > 1) {
                            qty = qty-1;
                            updateCartQuantity(item.id, String.valueOf(qty), vh.qty, item.nettoGram);
                        }
                    }
                });

            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void setItemListener(CartItemListener item) {
        }
    }

    public interface CartItemListener {
    }

    /**
     * Posts a deleteCart request for one product id behind a loading dialog that cannot be
     * cancelled. The dialog goes to the poster and, on status "9", to loadCart, which dismisses it
     * after reloading. Status "112" dismisses it and calls AppHelper.fetchApiToken with the
     * progress bar; a null or any other status only dismisses it.
     */
    public final void deleteCartItem(String id) {
        Map<String, Object> map = new HashMap<>();
        map.put("funcName", "deleteCart");
        map.put("id_", userId);
        map.put("id_barang", id);
        JSONObject jo = AppHelper.buildOlshopRequest(map);
        dialog = AppHelper.showLoadingDialog(ProdukCartNew.this);
        dialog.setMessage("Please wait...");
        dialog.setCancelable(false);
        dialog.show();
        new AuthorizedResultPoster(
                jo.toString(),
                session.getApiToken(),
                null,
                dialog
        ).postWithToken(new AuthorizedResultPoster.ResultCallback() {
            @Override
            public void onResult(String status, String message) {
                if (status != null) {
                    if (status.equals("112")) {
                        dialog.dismiss();
                        AppHelper.fetchApiToken(session, progressBar, null);
                        return;
                    } else if (status.equals("9")) {
                        loadCart(dialog);
                        return;
                    }
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Follows the same status handling as deleteCartItem, except that on "112" the dialog rather
     * than the progress bar is passed to fetchApiToken.
     */
    public final void updateCartQuantity(String id, String qty, final TextView tx_qty, Integer nettoGram) {
        List<CartItem> cartItems = new ArrayList<>();
        // Only id, quantity and nettoGram carry data in this one-item list; the other fields are
        // empty strings, price "0" and unchecked.
        CartItem cart = new CartItem(null, id, "", "", "0", Integer.parseInt(qty), "", false, nettoGram);
        cartItems.add(cart);
        dialog = AppHelper.showLoadingDialog(ProdukCartNew.this);
        dialog.setMessage("Please wait...");
        dialog.setCancelable(false);
        dialog.show();
        new AuthorizedResultPoster(
                AppHelper.buildOrderJson(cartItems, userId, "_ol_shop/Olshop", "addCartPlusMin").toString(),
                session.getApiToken(),
                null,
                dialog
        ).postWithToken(new AuthorizedResultPoster.ResultCallback() {
            @Override
            public void onResult(String status, String message) {
                if (status != null) {
                    if (status.equals("112")) {
                        dialog.dismiss();
                        AppHelper.fetchApiToken(session, null, dialog);
                        return;
                    } else if (status.equals("9")) {
                        loadCart(dialog);
                        return;
                    }
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * The parameter hides the dialog field, so the callback dismisses whichever dialog the caller
     * passed, and it may be null.
     */
    public final void loadCart(AlertDialog dialog) {
        this.notFoundPage.setVisibility(View.GONE);
        Map<String, Object> map = new HashMap<>();
        map.put("funcName", "getCart");
        map.put("id_", userId);
        JSONObject jo = AppHelper.buildOlshopRequest(map);
        new ResultArrayFetcher(
                jo.toString(),
                session.getApiToken(),
                progressBar,
                null,
                noConnectionLayout,
                null
        ).fetchResults(new ResultArrayFetcher.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray jsonArray, String status) {
                // The list and checkout bar are hidden at the start of every response, and only
                // the parsing branch shows them again.
                recyclerView.setVisibility(View.GONE);
                lytCheckout.setVisibility(View.GONE);
                // Status "20" resets the stored badge count to "0" whether or not an array came
                // back.
                if (status.equals("20")) {
                    session.putString("SP_BADGE_KERANJANG", "0");
                }
                List<CartItem> items = new ArrayList<>();
                if (jsonArray != null) {
                    // Status "112" shows the empty page and calls fetchApiToken without reloading
                    // the cart.
                    if (status.equals("112")) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        progressBar.setVisibility(View.GONE);
                        notFoundPage.setVisibility(View.VISIBLE);
                        AppHelper.fetchApiToken(session, progressBar, null);
                        return;
                    } else if (status.equals("20")) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        progressBar.setVisibility(View.GONE);
                        notFoundPage.setVisibility(View.VISIBLE);
                        return;
                    } else if (status.equals("-1")) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        progressBar.setVisibility(View.GONE);
                    } else {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        progressBar.setVisibility(View.GONE);
                        notFoundPage.setVisibility(View.GONE);
                        // The badge counts units, not rows: two rows with qty 2 and 3 store "5".
                        int jmlKeranjang = 0;
                        try {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jo = jsonArray.getJSONObject(i);
                                // Every loaded item starts checked, which matches checkAll being
                                // ticked below.
                                CartItem item = new CartItem(null, jo.getString("id_barang"), jo.getString("nama"), jo.getString("kategori"), jo.getString("harga_jual"), jo.getInt("qty"), jo.getString("img"), true, jo.getInt("netto_gram"));
                                items.add(item);
                                jmlKeranjang += jo.getInt("qty");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        session.putString("SP_BADGE_KERANJANG", String.valueOf(jmlKeranjang));
                        // The same items go to AppHelper and to the new adapter, so the row
                        // checkbox listener finds them by id.
                        AppHelper.setCartItems(items);
                        adapter = new CartAdapter(items);
                        adapter.setItemListener(new CartItemListener() {
                        });
                        recyclerView.setAdapter(adapter);
                        recyclerView.setVisibility(View.VISIBLE);
                        lytCheckout.setVisibility(View.VISIBLE);
                        // This programmatic tick does not reach the items, because the checkAll
                        // listener acts only on pressed taps.
                        checkAll.setChecked(true);
                        lytTotal.setVisibility(View.VISIBLE);
                        return;
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    // items is still empty in this branch, so both checks depend only on the
                    // status.
                    if (items.size() == 0) {
                        if (status.equals("102")) {
                            notFoundPage.setVisibility(View.VISIBLE);
                        }
                    }

                    if (items.size() == 0) {
                        if (status.equals("20")) {
                            progressBar.setVisibility(View.GONE);
                            notFoundPage.setVisibility(View.VISIBLE);
                        }
                    }

                    // With the network up the method returns here and keeps any empty page just
                    // shown; offline it falls through and the empty page is hidden.
                    if (AppHelper.isNetworkAvailable(ProdukCartNew.this.getApplication())){
                        return;
                    }
                }
                notFoundPage.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1299 with a result intent is handled; a result without data leaves the cart
        // open.
        if (requestCode == 1299 && data != null) {
            String status = data.getExtras().get("status").toString();
            if (!status.equals("ok")) {
                // only a status of "ok" is passed on
                return;
            }

            // Builds a new intent that copies the order details, returns it to this activity's
            // caller with result code 1299, and closes the cart.
            Intent intent = new Intent();
            intent.putExtra("status", "ok");
            intent.putExtra("waktu", data.getExtras().get("waktu").toString());
            intent.putExtra("no_faktur", data.getExtras().get("no_faktur").toString());
            intent.putExtra("telp", data.getExtras().get("telp").toString());
            intent.putExtra("penerima", data.getExtras().get("penerima").toString());
            intent.putExtra("total", data.getExtras().get("total").toString());
            intent.putExtra("pending", data.getExtras().get("pending").toString());
            setResult(1299, intent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the cart; super still runs for every item.
        if (item.getItemId() == android.R.id.home) finish();

        return super.onOptionsItemSelected(item);
    }
}
