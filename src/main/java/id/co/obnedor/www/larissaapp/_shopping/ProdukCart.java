/*
 * Shows the user's shopping cart from the server, lets them tick items, change quantities and
 * delete items, and sends the ticked items to checkout. loadCart posts a getCart request and
 * rebuilds CartAdapter from the JSON rows, branching on the result code. deleteCartItem and
 * sendQuantityUpdate post their change behind a blocking loading dialog and, on status 9, call
 * loadCart with that dialog so that it is dismissed only after the reload. Row checkboxes keep the
 * checked flags in AppHelper's cart item list, and the total and checkout button are recomputed
 * from that list. mLastClickTime is shared by the checkout, refresh and retry clicks.
 */
package id.co.obnedor.www.larissaapp._shopping;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import com.annimon.stream.Stream;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.order.model.CartItem;
import app.larissa.network.AuthorizedResultPoster;
import app.larissa.network.ResultArrayFetcher;
import app.format.AppUtils;

import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProdukCart extends AppCompatActivity {

    public RecyclerView recyclerView;
    public CartAdapter adapter;
    public ProgressBar progressBar;
    public SessionPrefs session;
    public CheckBox checkAll;
    public View checkoutButton;
    public View checkoutLayout;
    public TextView checkoutText;
    public View totalLayout;
    public TextView cartTotal;
    public AlertDialog dialog;
    /**
     * This single timestamp is shared by checkout, refresh and retry, so a tap on one blocks the
     * others for a second.
     */
    public long mLastClickTime = 0;
    /**
     * Used when no Firebase user is signed in: a random UUID with its dashes removed, which gives
     * 32 hex characters. It changes on every launch.
     */
    public String userId = UUID.randomUUID().toString().replace("-","");
    public View notFoundPage;
    public View noConnectionView;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_produk_cart);
        session = new SessionPrefs(getApplicationContext());
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            // Must run before initComponent, whose loadCart call sends userId; session must also
            // exist by then for the token.
            userId = user.getUid();
        }
        initToolbar();
        initComponent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        // The home case still falls through to super after finish().
        return super.onOptionsItemSelected(item);
    }

    /**
     * Greys out the checkout text when disabled. The checkbox listener calls this with total > 0,
     * so checkout is possible only while some checked item has a positive price times quantity.
     */
    public final void setCheckoutEnabled(boolean enabled) {
        checkoutButton.setEnabled(enabled);
        checkoutText.setTextColor(androidx.core.content.ContextCompat.getColor(
                getApplicationContext(), enabled ? R.color.white : R.color.dark_gray
        ));
    }

    /**
     * Asks the server to delete one product from this user's cart. The result is handled
     * asynchronously through the poster's callback.
     */
    public final void deleteCartItem( String idProduk ) {
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("funcName", "deleteCart");
        payload.put("id_", userId);
        payload.put("id_product", idProduk);
        JSONObject payloadJson = AppHelper.buildOlshopRequest(payload);
        // This replaces the activity-wide dialog field, and the callback reads that field. It is
        // non-cancelable, so the screen stays blocked until a branch below dismisses it.
        dialog = AppHelper.showLoadingDialog(this);
        dialog.setMessage("Please wait...");
        dialog.setCancelable(false);
        dialog.show();
        new AuthorizedResultPoster(payloadJson.toString(), session.getApiToken(), null, dialog)
                .postWithToken(new AuthorizedResultPoster.ResultCallback() {
                    @Override
                    public void onResult(String status, String message) {
                        if (status != null) {
                            if (status.equals("112")) {
                                dialog.dismiss();
                                // Status 112 dismisses the dialog and hands the session to
                                // AppHelper.fetchApiToken. The cart is not reloaded in this case.
                                AppHelper.fetchApiToken(session, progressBar, null);
                            } else if (status.equals("9")) {
                                // The dialog is passed on rather than dismissed here, so it stays
                                // up until loadCart's callback dismisses it after the list has
                                // been rebuilt.
                                loadCart(dialog);
                            } else { dialog.dismiss(); }
                        } else { dialog.dismiss(); }
                    }
                });
    }

    /**
     * Sends the new quantity for one product. The row's text was already changed before this call,
     * and a successful reply reloads the whole cart.
     */
    public final void sendQuantityUpdate( String idProduk, String newQty, Integer nettoGram ) {
        List<CartItem> itemList = new ArrayList<>();
        // Only productId, the quantity and the netto value matter for this request. The name,
        // category and image are blank, the price is "0", and newQty always holds digits because
        // the callers build it from an int.
        itemList.add(new CartItem(null, idProduk, "", "", "0", Integer.parseInt(newQty), "", false, nettoGram));

        dialog = AppHelper.showLoadingDialog(this);
        dialog.setMessage("Please wait...");
        dialog.setCancelable(false);
        dialog.show();
        JSONObject payloadJson = AppHelper.buildOrderJson(itemList, userId, "_ol_shop/Olshop", "addCartPlusMin");
        new AuthorizedResultPoster(payloadJson.toString(), session.getApiToken(), null, dialog)
                .postWithToken(new AuthorizedResultPoster.ResultCallback() {
                    @Override
                    public void onResult(String status, String message) {
                        if (status != null) {
                            if (status.equals("112")) {
                                dialog.dismiss();
                                // Unlike deleteCartItem, this passes the dialog instead of the
                                // progress bar to fetchApiToken.
                                AppHelper.fetchApiToken(session, null, dialog);
                            } else if (status.equals("9")) {
                                loadCart(dialog);
                            } else { dialog.dismiss(); }
                        } else { dialog.dismiss(); }
                    }
                });
    }

    /**
     * Fetches the cart and redraws the screen. The dialog may be null (the first load and the
     * refresh and retry buttons pass the field); when it isn't, every path that parses or handles
     * a known code dismisses it.
     */
    public final void loadCart( AlertDialog dialog ) {
        // The page is hidden up front so that a stale empty-state page isn't shown while the
        // request runs.
        notFoundPage.setVisibility(View.GONE);
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("funcName", "getCart");
        payload.put("id_", userId);
        JSONObject payloadJson = AppHelper.buildOlshopRequest(payload);
        new ResultArrayFetcher(payloadJson.toString(), session.getApiToken(), progressBar, null, noConnectionView, null)
                .fetchResults(new ResultArrayFetcher.ArrayCallback() {
                    @Override
                    public void onSuccess( JSONArray resultArray, String resultCode ) {
                        // The list and checkout bar are hidden before the result code is examined,
                        // and only the branch that parses rows shows them again.
                        recyclerView.setVisibility(View.GONE);
                        checkoutLayout.setVisibility(View.GONE);
                        List<CartItem> itemList = new ArrayList<>();

                        if (resultArray != null) {
                            // With a non-null array, codes 112 and 20 show the empty-state page,
                            // -1 shows nothing, and every other code is treated as cart rows.
                            if (resultCode.equals("112")) {
                                if (dialog != null) dialog.dismiss();
                                progressBar.setVisibility(View.GONE);
                                notFoundPage.setVisibility(View.VISIBLE);
                                AppHelper.fetchApiToken(session, progressBar, null);
                            } else if (resultCode.equals("20")) {
                                if (dialog != null) dialog.dismiss();
                                progressBar.setVisibility(View.GONE);
                                notFoundPage.setVisibility(View.VISIBLE);
                            } else if (!resultCode.equals("-1")) {
                                if (dialog != null) dialog.dismiss();
                                progressBar.setVisibility(View.GONE);
                                notFoundPage.setVisibility(View.GONE);
                                // The try wraps the whole loop, so a row missing a key stops
                                // parsing there and keeps the rows read before it. Every parsed
                                // item starts checked.
                                try {
                                    for (int i = 0; i < resultArray.length(); i++) {
                                        JSONObject obj = resultArray.getJSONObject(i);
                                        itemList.add(new CartItem(
                                                null, obj.getString("id_product"), obj.getString("name"),
                                                obj.getString("subkategori"), obj.getString("price"),
                                                obj.getInt("qty"), obj.getString("image"), true,
                                                obj.getInt("netto_gram")
                                        ));
                                    }
                                } catch (JSONException e) { e.printStackTrace(); }
                                // The same list goes to AppHelper and the adapter; the row
                                // checkbox listener reads AppHelper's list to update flags and the
                                // total.
                                AppHelper.setCartItems(itemList);
                                adapter = new CartAdapter(itemList);
                                adapter.setCartListener(new CartListener() {});
                                recyclerView.setAdapter(adapter);
                                recyclerView.setVisibility(View.VISIBLE);
                                checkoutLayout.setVisibility(View.VISIBLE);
                                // Being a programmatic change, this does not pass the isPressed
                                // test in checkAll's listener, so the rows are not touched again.
                                checkAll.setChecked(true);
                                totalLayout.setVisibility(View.VISIBLE);
                            } else {
                                if (dialog != null) dialog.dismiss();
                                progressBar.setVisibility(View.GONE);
                                notFoundPage.setVisibility(View.GONE);
                            }
                        } else {
                            progressBar.setVisibility(View.GONE);
                            if (dialog != null) dialog.dismiss();
                            if (itemList.size() == 0 && resultCode.equals("102")) notFoundPage.setVisibility(View.VISIBLE);
                            if (itemList.size() == 0 && resultCode.equals("20")) {
                                progressBar.setVisibility(View.GONE);
                                notFoundPage.setVisibility(View.VISIBLE);
                            }
                            if (!AppHelper.isNetworkAvailable(getApplication())) notFoundPage.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Binds the views and click handlers and starts the first loadCart.
     */
    public final void initComponent() {
        checkoutText = findViewById(R.id.txtProsesCheckout);
        checkoutButton = findViewById(R.id.btn_proses_checkout);
        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Ignore repeated taps within one second
                if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                    mLastClickTime = SystemClock.elapsedRealtime();
                    // Gathers the ticked rows from the adapter's own list, not AppHelper's, and
                    // then replaces AppHelper's list with only those rows for the checkout screen.
                    List<CartItem> checkedItems = new ArrayList<>();
                    for (int i = 0; i < adapter.items.size(); i++) {
                        CartItem item = adapter.items.get(i);
                        if (adapter.items.get(i).checked) checkedItems.add(item);
                    }
                    // If nothing is ticked, the tap does nothing beyond stamping the time.
                    if (checkedItems.size() > 0) {
                        AppHelper.setCartItems(checkedItems);
                        Intent intent = new Intent(getApplicationContext(), ProdukCheckout.class);
                        intent.putExtra("belum_bayar", "false");
                        // ProdukCheckout is started with request code 3112 and belum_bayar set to
                        // "false".
                        startActivityForResult(intent, 3112);
                    }
                }
            }
        });
        checkoutLayout = findViewById(R.id.lyt_checkout);
        checkoutLayout.setVisibility(View.GONE);
        totalLayout = findViewById(R.id.lyt_total);
        totalLayout.setVisibility(View.GONE);
        cartTotal = findViewById(R.id.cart_total);
        progressBar = findViewById(R.id.progress_bar);
        findViewById(R.id.view_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Refresh stamps the time without checking it, so checkout or retry taps in the
                // next second are ignored. Refresh itself is never throttled.
                mLastClickTime = SystemClock.elapsedRealtime();
                progressBar.setVisibility(View.VISIBLE);
                notFoundPage.setVisibility(View.GONE);
                noConnectionView.setVisibility(View.GONE);
                loadCart(dialog);
            }
        });
        notFoundPage = findViewById(R.id.not_found_page);
        notFoundPage.setVisibility(View.GONE);
        noConnectionView = findViewById(R.id.lyt_no_connection);
        noConnectionView.setVisibility(View.GONE);
        // The retry view is throttled like checkout. It hides itself and shows the progress bar
        // before reloading.
        noConnectionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                    mLastClickTime = SystemClock.elapsedRealtime();
                    progressBar.setVisibility(View.VISIBLE);
                    noConnectionView.setVisibility(View.GONE);
                    loadCart(dialog);
                }
            }
        });
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setVisibility(View.GONE);
        // This first load runs as soon as the list view is configured and passes the dialog field,
        // which is still null at this point.
        loadCart(dialog);
        checkAll = findViewById(R.id.checkall);
        checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton compoundButton, boolean isChecked ) {
                // isPressed filters out programmatic setChecked calls, such as those in loadCart
                // and the row listener, so only a real tap ticks or unticks every row.
                if (compoundButton.isPressed()) {
                    for (int i = 0; i < adapter.items.size(); i++) { adapter.items.get(i).checked = isChecked; }
                    // Rebinding makes each row's setChecked fire its listener, which copies the
                    // new state into AppHelper's list and recomputes the total.
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    public final void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Keranjang");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setStatusBarPrimary(this);
    }

    public interface CartListener {
    }

    /**
     * Binds CartItem rows to the list. The adapter's items list is what checkout and check-all
     * read.
     */
    public class CartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public List<CartItem> items = new ArrayList<>();

        public CartAdapter( List<CartItem> items ) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup viewGroup, int i ) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.activity_shop_produk_cart_item, viewGroup, false);
            return new CartViewHolder(view);
        }

        @Override
        public void onBindViewHolder( RecyclerView.ViewHolder viewHolder, int i ) {
            if (viewHolder instanceof CartViewHolder) {
                CartViewHolder holder = (CartViewHolder) viewHolder;
                CartItem item = items.get(i);
                holder.nameText.setText(item.name);
                holder.categoryText.setText(item.category);
                holder.priceText.setText(AppUtils.formatRupiah(item.price));
                holder.qtyText.setText(String.valueOf(item.qty));
                // The listener is attached before setChecked below. A recycled holder's old
                // listener, which captured the previous item, would otherwise fire and change that
                // item's flag.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged( CompoundButton compoundButton, boolean isChecked ) {
                        // Every entry in AppHelper's list whose productId matches this row gets
                        // the new state, so duplicate product rows change together.
                        Stream.of(AppHelper.getCartItems())
                                .filter(cartItem -> cartItem.productId.equals(item.productId))
                                .forEach(cartItem -> cartItem.setChecked(isChecked));

                        // Sums price times quantity over the checked items. For example, checked
                        // rows priced "12500" with qty 2 and "3000" with qty 1 give 28000.0, which
                        // is formatted from the string "28000.0".
                        double total = 0.0;
                        for (int j = 0; j < AppHelper.getCartItems().size(); j++) {
                            CartItem curr = AppHelper.getCartItems().get(j);
                            if (curr.checked)
                                total += Double.parseDouble(curr.price) * Double.parseDouble(curr.qty.toString());
                        }
                        cartTotal.setText(AppUtils.formatRupiah(String.valueOf(total)));
                        setCheckoutEnabled(total > 0.0);
                        // The check-all box is ticked only when every item is checked. Its own
                        // listener ignores this call because the box is not being pressed.
                        boolean allChecked = true;
                        for (int j = 0; j < AppHelper.getCartItems().size(); j++) {
                            if (AppHelper.getCartItems().get(j).checked == false) { allChecked = false; break; }
                        }
                        checkAll.setChecked(allChecked);
                    }
                });
                // When this changes the box state, the listener above runs at once, so binding a
                // row also refreshes the total and the check-all box.
                holder.checkBox.setChecked(item.checked);
                holder.deleteButton.setOnClickListener(new DeleteClickListener(ProdukCart.this, item));
                holder.plusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {
                        // The current quantity is read from the row's text rather than item.qty. A
                        // second tap before the reload therefore builds on the number already
                        // shown.
                        int qty = Integer.parseInt(holder.qtyText.getText().toString().trim());
                        // The quantity is capped at 999. A tap at 999 changes nothing and sends no
                        // request.
                        if (qty < 999) {
                            qty++;
                            holder.qtyText.setText(String.valueOf(qty));
                            sendQuantityUpdate(item.productId, String.valueOf(qty), item.netto);
                        }
                    }
                });
                holder.minusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {
                        int qty = Integer.parseInt(holder.qtyText.getText().toString().trim());
                        // The minimum is 1. A tap at 1 is ignored, so removing an item goes
                        // through the delete button instead.
                        if (qty > 1) {
                            qty--;
                            holder.qtyText.setText(String.valueOf(qty));
                            sendQuantityUpdate(item.productId, String.valueOf(qty), item.netto);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() { return items.size(); }

        public void setCartListener( CartListener listener ) { }

        /**
         * Holds the row widgets looked up by id in the inflated row layout. The image view is
         * looked up but not kept in a field.
         */
        public class CartViewHolder extends RecyclerView.ViewHolder {
            public CheckBox checkBox;
            public TextView nameText;
            public TextView priceText;
            public TextView categoryText;
            public TextView qtyText;
            public ImageButton deleteButton;
            public ImageButton plusButton;
            public ImageButton minusButton;

            public CartViewHolder( View itemView ) {
                super(itemView);
                ImageView image = itemView.findViewById(R.id.item_image);
                nameText = itemView.findViewById(R.id.item_nama);
                priceText = itemView.findViewById(R.id.item_price);
                categoryText = itemView.findViewById(R.id.item_kategori);
                qtyText = itemView.findViewById(R.id.item_qty);
                checkBox = itemView.findViewById(R.id.item_check);
                deleteButton = itemView.findViewById(R.id.item_btnhapus);
                plusButton = itemView.findViewById(R.id.btn_plus);
                minusButton = itemView.findViewById(R.id.btn_minus);
            }
        }
    }
}
