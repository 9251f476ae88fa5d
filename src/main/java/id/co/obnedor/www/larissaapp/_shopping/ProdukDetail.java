/*
 * Shows one shop product from the values passed in the launching Intent's extras and lets the user
 * add it to the cart or mark it as a favorite. onCreate sets up the session, toolbar and views, in
 * that order. initComponent then fills the views, builds the four-image pager and wires the
 * buttons. The add-to-cart and favorite requests go through AuthorizedResultPoster, and the
 * favorite state is read back through ResultArrayFetcher. Both depend on the session's API token,
 * and both share one progressDialog and one lastClickTime, which debounces taps across buttons.
 */
package id.co.obnedor.www.larissaapp._shopping;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.balysv.materialripple.MaterialRippleLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.annimon.stream.Stream;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.format.AppUtils;
import app.larissa.network.AuthorizedResultPoster;
import app.larissa.network.ResultArrayFetcher;
import app.order.model.CartItem;
import app.order.model.Slide;
import app.order.model.ShopProduct;

import id.co.obnedor.www.larissaapp.R;
import id.co.obnedor.www.larissaapp._login.Daftars;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProdukDetail extends AppCompatActivity {
    /**
     * Shared by the review, favorite and add-to-cart listeners, so a tap on any one of them blocks
     * all three for the next 1000 ms.
     */
    public long lastClickTime = 0l;
    public String productName;
    public String productId;
    public TextView qtyText;
    /**
     * Starts as a random UUID with its dashes removed (32 hex characters). onCreate replaces it
     * with the Firebase uid when a user is signed in. It is the user id sent in the addCart
     * request.
     */
    public String userId = UUID.randomUUID().toString().replace("-","");
    public SessionPrefs session;
    public ImageButton favoriteButton;
    public AppCompatButton addToCartButton;
    public AlertDialog progressDialog;
    public ViewPager pager;
    public LinearLayout dotsLayout;
    /**
     * Static, so it is shared by every instance of this activity and rewritten by each
     * initComponent call. It always has four slots, which fixes the pager at four slides.
     */
    public static String[] imageUrls = new String[4];
    public ImagePagerAdapter imageAdapter;
    /**
     * Rebuilds all dots from scratch on each call rather than retinting the old ones. Each dot is
     * a 15 by 15 px circle with 10 px margins, tinted overlay_dark_10, and the dot at selected is
     * retinted colorPrimaryLight. With count 4 and selected 2, four dots are drawn and the third
     * is highlighted. selected must be below count whenever count is above 0.
     */
    public final void buildDots(LinearLayout layout, int count, int selected) {
        ImageView[] dotsImage = new ImageView[count];
        layout.removeAllViews();
        for (int i=0; i<dotsImage.length; i++) {
            dotsImage[i] = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(15, 15));
            params.setMargins(10, 10, 10, 10);
            dotsImage[i].setLayoutParams(params);
            dotsImage[i].setImageResource(R.drawable.shape_circle);
            dotsImage[i].setColorFilter(ContextCompat.getColor(this, R.color.overlay_dark_10), PorterDuff.Mode.SRC_ATOP);
            layout.addView(dotsImage[i]);
        }
        if (dotsImage.length > 0) {
            dotsImage[selected].setColorFilter(ContextCompat.getColor(this, R.color.colorPrimaryLight), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Compares the list element's id with productId by calling equals on the element's id, so an
     * element with a null id throws here.
     */
    private boolean matchesProduct(ShopProduct element) {
        return element.id.equals(productId);
    }
    public final void initComponent() {
        try {
            addToCartButton = findViewById(R.id.btn_add_to_cart);
            Bundle extras = getIntent().getExtras();
            // The id read from the "id_barang" extra drives the stock lookup, the cart and
            // favorite requests, the review screen and the share link.
            productId = extras.getString("id_barang");
            // The stock found is only compared with 1. Anything below 1 counts as
            // no stock. A product missing from the loaded list (added since, or no list loaded)
            // counts as in stock; adding it to the cart then gets "21" if it is not.
            int totalProductQuantity = Stream.ofNullable(AppHelper.getProducts())
                    .filter(this::matchesProduct)
                    .map(product -> product.stock)
                    .findSingle().orElse(1);

            // Resets the button to enabled and green first, so only the stock check below decides
            // whether it ends up grey and disabled.
            addToCartButton.setBackgroundResource(R.drawable.btn_rounded_green);
            addToCartButton.setEnabled(true);
            if (totalProductQuantity < 1) {
                addToCartButton.setEnabled(false);
                addToCartButton.setBackgroundResource(R.drawable.btn_rounded_grey);
            }

            findViewById(R.id.btn_show_review).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ignore repeated taps within one second
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();
                    // Each of the three button handlers checks connectivity before doing anything
                    // else and only shows a toast when offline.
                    boolean connected = AppHelper.isNetworkAvailable(getApplicationContext());
                    if(!connected){
                        Toast.makeText(getApplicationContext(), "Error in connection.", Toast.LENGTH_SHORT).show();
                    }else{
                        Intent intent = new Intent(getApplicationContext(), ProdukReviewRateComment.class);
                        intent.putExtra("id_barang",productId);
                        startActivityForResult(intent, 1720);
                    }
                }
            });
            Bundle bundle = getIntent().getExtras();
            productName = bundle.getString("nama");
            // Bundle.getInt returns 0 when "netto_gram" is absent. The value is boxed and later
            // sent as the netto weight of the cart item.
            Integer product_netto_gram = bundle.getInt("netto_gram");
            String product_bpom = bundle.getString("no_bpom");
            String product_price = bundle.getString("price");
            String product_description = bundle.getString("description");
            String product_netto_pcs = bundle.getString("ml");
            String product_img0 = bundle.getString("img_0");
            String product_img1 = bundle.getString("img_1");
            String product_img2 = bundle.getString("img_2");
            String product_img3 = bundle.getString("img_3");
            String rateTotal = bundle.getString("rate_total");
            String sold_total = bundle.getString("transaksi_total");
            // Blank URLs tell ImagePagerAdapter to show the out-of-stock picture in all four slots
            // instead of loading the product photos.
            if(totalProductQuantity < 1){
                imageUrls[0] = "";
                imageUrls[1] = "";
                imageUrls[2] = "";
                imageUrls[3] = "";
            }else{
                imageUrls[0] = AppHelper.getProductImageUrl(product_img0);
                imageUrls[1] = AppHelper.getProductImageUrl(product_img1);
                imageUrls[2] = AppHelper.getProductImageUrl(product_img2);
                imageUrls[3] = AppHelper.getProductImageUrl(product_img3);
            }
            //view product detail
            TextView nameText = findViewById(R.id.item_nama);
            TextView no_bpom = findViewById(R.id.item_no_bpom);
            TextView price = findViewById(R.id.item_price);
            AppCompatRatingBar ratingBar = findViewById(R.id.item_rate);
            TextView soldText = findViewById(R.id.item_terjual);
            // The rating extra must parse as a float. A null value or a non-numeric string throws
            // and ends setup at this point.
            ratingBar.setRating(Float.parseFloat(rateTotal));
            soldText.setText(String.format("%s", AppUtils.formatSoldCount(sold_total)));
            // JavaScript is turned off before the content loads. The description is wrapped in
            // html tags and loaded with no base URL, so it renders as a plain local document.
            WebView webView = findViewById(R.id.item_keterangan);
            webView.getSettings().setJavaScriptEnabled(false);
            webView.loadDataWithBaseURL(null, "<html>"+ product_description+"</html>", "text/html", "utf-8", null);
            webView.getSettings().setLoadWithOverviewMode(false);
            webView.getSettings().setUseWideViewPort(false);
            webView.getSettings().setBuiltInZoomControls(false);
            TextView ml = findViewById(R.id.item_ml);

            nameText.setText(productName);
            // A BPOM number is shown only when its trimmed length exceeds 5, so "NA1234" (6
            // characters) is shown while "12345" shows "-". The netto rule below uses a threshold
            // of 2, so "100ml" is shown and "50" becomes "-".
            no_bpom.setText(product_bpom.trim().length()>5?"No Pom : "+ product_bpom:"No Pom : -");
            price.setText(String.format("%s", AppUtils.formatRupiah(product_price)));
            ml.setText(product_netto_pcs.trim().length()>2?"Netto : "+ product_netto_pcs:"Netto : -");
            favoriteButton = findViewById(R.id.btn_add_favorite);
            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();
                    boolean connected = AppHelper.isNetworkAvailable(getApplicationContext());
                    if(!connected){
                        Toast.makeText(getApplicationContext(), "Error in connection.", Toast.LENGTH_SHORT).show();
                    }else{
                        // A user who is not logged in is sent to the Daftars screen with request
                        // code 111 instead of adding the favorite. The cart button and the cart
                        // menu item use the same rule.
                        if(!session.isLoggedIn()){
                            Intent intent = new Intent(getApplicationContext(), Daftars.class);
                            startActivityForResult(intent, 111);
                        }else{
                            addFavorite();
                        }
                    }
                }
            });
            qtyText = findViewById(R.id.tv_qty);
            FloatingActionButton fabQtySub = findViewById(R.id.fab_qty_sub);
            fabQtySub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The quantity lives only in the tv_qty text, so that text must always hold an
                    // integer. The minus button stops at 1 and the plus button stops at 999. For
                    // example, 1 stays 1 on minus, and 999 stays 999 on plus.
                    int qtys = Integer.parseInt(qtyText.getText().toString());
                    if(qtys>1){
                        qtys--;
                        qtyText.setText(qtys+"");
                    }
                }
            });
            FloatingActionButton fabQtyAdd = findViewById(R.id.fab_qty_add);
            fabQtyAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int qtys = Integer.parseInt(qtyText.getText().toString());
                    if(qtys<999){
                        qtys++;
                        qtyText.setText(qtys+"");
                    }
                }
            });
            dotsLayout = (LinearLayout) findViewById(R.id.layout_dots);
            pager = (ViewPager) findViewById(R.id.pager);
            // The adapter starts with an empty list. setItems then swaps in the four slides and
            // calls notifyDataSetChanged, which happens before the adapter is attached to the
            // pager.
            imageAdapter = new ImagePagerAdapter(this, new ArrayList());
            List<Slide> items = new ArrayList<>();
            for (int i=0; i<imageUrls.length; i++) {
                Slide obj = new Slide();
                obj.image=imageUrls[i];
                items.add(obj);
            }
            imageAdapter.setItems(items);
            pager.setAdapter(imageAdapter);
            pager.setCurrentItem(0);
            // The dots are drawn once for page 0, and onPageSelected redraws them so the highlight
            // follows the visible page.
            buildDots(dotsLayout, imageAdapter.getCount(), 0);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
                @Override
                public void onPageSelected(int position) {
                    buildDots(dotsLayout, imageAdapter.getCount(),position);
                }
                @Override
                public void onPageScrollStateChanged(int state) { }
            });

            addToCartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();
                    boolean connected = AppHelper.isNetworkAvailable(getApplicationContext());
                    if(!connected){
                        Toast.makeText(getApplicationContext(), "Error in connection.", Toast.LENGTH_SHORT).show();
                    }else{
                        if(!session.isLoggedIn()){
                            Intent intent = new Intent(getApplicationContext(), Daftars.class);
                            startActivityForResult(intent, 111);
                        }else{
                            List<CartItem> datas = new ArrayList<>();
                            // Only the product id, the trimmed quantity from tv_qty and the netto
                            // gram carry values in this item. The item is wrapped in a one-element
                            // list because buildOrderJson takes a list.
                            datas.add(new CartItem(null,productId,"","","0",Integer.parseInt(qtyText.getText().toString().trim()),"",false, product_netto_gram));
                            progressDialog = AppHelper.showLoadingDialog(ProdukDetail.this);
                            progressDialog.setMessage("Please wait...");
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            // The request is built with the action "addCart" for "_ol_shop/Olshop"
                            // and the current userId, and it is posted with the session's API
                            // token. The same dialog is passed along with it.
                            new AuthorizedResultPoster(AppHelper.buildOrderJson(datas, userId,"_ol_shop/Olshop","addCart").toString(),
                                    session.getApiToken(),
                                    null,
                                    progressDialog).postWithToken((tokenReturn, result) -> {
                                // The returned code selects the outcome: "21" means out of stock,
                                // "112" means the token must be refreshed, and "9" means the item
                                // was added. A null code or any other code only dismisses the
                                // dialog at the end.
                                if (tokenReturn != null) {
                                    // On "21", the button is disabled, "Stok kosong" is shown, and
                                    // the stock of this product's cached entry is set
                                    // to 0.
                                    if (tokenReturn.equals("21")) {
                                        progressDialog.dismiss();
                                        addToCartButton.setEnabled(false);
                                        Toast.makeText(getApplicationContext(), "Stok kosong...", Toast.LENGTH_SHORT).show();
                                        Stream.ofNullable(AppHelper.getProducts())
                                                .filter(e -> e.id.equals(productId))
                                                .forEach(e-> e.stock = 0);
                                        return;
                                    }
                                    if (tokenReturn.equals("112")) {
                                        progressDialog.dismiss();
                                        // On "112" this callback fetches a new token and returns
                                        // without posting the cart item again, so the user has to
                                        // tap once more.
                                        AppHelper.fetchApiToken(session, null, progressDialog);
                                        return;
                                    }
                                    if (tokenReturn.equals("9")) {
                                        progressDialog.dismiss();
                                        // The cart badge is increased locally by the added
                                        // quantity, so a stored badge of "3" plus a quantity of 2
                                        // saves "5" under SP_BADGE_KERANJANG. The stored badge
                                        // must parse as an integer.
                                        int badge = Integer.parseInt(session.getBadgeCount()) + Integer.parseInt(qtyText.getText().toString().trim());
                                        session.putString("SP_BADGE_KERANJANG", String.valueOf(badge));
                                        SweetAlertDialog dialog = new SweetAlertDialog(ProdukDetail.this, SweetAlertDialog.SUCCESS_TYPE);
                                        dialog.setCanceledOnTouchOutside(false);
                                        dialog.setTitleText("Informasi");
                                        dialog.setContentText("Produk berhasil ditambahkan.");
                                        dialog.show();
                                        return;
                                    }
                                }
                                progressDialog.dismiss();
                            });
                        }
                    }
                }
            });
            // load the current favorite state of this product
            fetchFavoriteState(productId);
        } catch (Exception e) { }
    }
    public final void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Produk Detail");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setStatusBarPrimary(this);
    }
    /**
     * Does nothing unless a Firebase user is signed in. The dialog is created only if none exists
     * yet and is reused otherwise. On "9" it does not dismiss the dialog. It calls
     * fetchFavoriteState instead, which shows the same dialog again and dismisses it when the new
     * state arrives, so one spinner covers both requests.
     */
    public final void addFavorite() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            if (progressDialog == null) {
                progressDialog = AppHelper.showLoadingDialog(ProdukDetail.this);
            }
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            HashMap<String, Object> map = new HashMap<>();
            map.put("funcName", "addFavorite");
            map.put("id_", user.getUid());
            map.put("id_barang", productId);
            // The request carries the function name "addFavorite", the Firebase uid as "id_" and
            // the product as "id_barang".
            JSONObject jsonObject = AppHelper.buildOlshopRequest(map);
            new AuthorizedResultPoster(jsonObject.toString(), session.getApiToken(), null, progressDialog)
                    .postWithToken((tokenReturn, result) -> {
                        if (tokenReturn != null) {
                            if (tokenReturn.equals("112")) {
                                progressDialog.dismiss();
                                AppHelper.fetchApiToken(session, null, progressDialog);
                                return;
                            }
                            if (tokenReturn.equals("9")) {
                                fetchFavoriteState(productId);
                                return;
                            }
                        }
                        progressDialog.dismiss();
                    });
        }
    }
    /**
     * Asks the server whether product_code is a favorite of the signed-in Firebase user and sets
     * the heart icon from the answer. Nothing happens when no user is signed in. It runs once from
     * initComponent and again after each successful addFavorite.
     */
    public final void fetchFavoriteState(String product_code) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            if (progressDialog == null) {
                progressDialog = AppHelper.showLoadingDialog(ProdukDetail.this);
            }
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            HashMap<String, Object> map = new HashMap<>();
            map.put("funcName", "getActiveButtonFavorite");
            map.put("id_", user.getUid());
            map.put("id_barang", product_code);
            JSONObject jsonObject = AppHelper.buildOlshopRequest(map);
            new ResultArrayFetcher(jsonObject.toString(), session.getApiToken(), null, progressDialog, null, null).fetchResults(
                    new ResultArrayFetcher.ArrayCallback() {
                        @Override
                        public void onSuccess(JSONArray array, String tokenRetur) {
                            if (array != null) {
                                // "112" refreshes the token. "20" and "-1" are not read as data
                                // and only dismiss the dialog. Any other code applies each row's
                                // "status_" in turn, so the last row decides the icon. For
                                // example, rows with status "0" and then "1" leave the red heart.
                                if (tokenRetur.equals("112")) {
                                    progressDialog.dismiss();
                                    AppHelper.fetchApiToken(session, null, progressDialog);
                                    return;
                                }
                                if (!tokenRetur.equals("20") && !tokenRetur.equals("-1")) {
                                    progressDialog.dismiss();
                                    try {
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject jsonObject = array.getJSONObject(i);
                                            if (jsonObject.getString("status_").equals("1")) {
                                                favoriteButton.setImageResource(R.drawable.ic_favorite_red);
                                            }else{
                                                favoriteButton.setImageResource(R.drawable.ic_favorite_border);
                                            }
                                        }
                                        return;
                                    } catch (JSONException e1) {
                                        // The dialog was already dismissed before parsing began,
                                        // so a malformed row only leaves the icon as it was.
                                        e1.printStackTrace();
                                        return;
                                    }
                                }
                            }
                            progressDialog.dismiss();
                        }
                    }
            );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_produk_detail);
        session = new SessionPrefs(getApplicationContext());
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            this.userId = user.getUid();
        }
        initToolbar();
        initComponent();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_shop_top, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen. Share sends the product name as the subject and the product
        // detail URL as plain text. Cart opens ProdukCartNew with request code 1111, or Daftars
        // with code 111 when the user is not logged in. Every branch then falls through to the
        // superclass call.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, productName);
            sendIntent.putExtra(Intent.EXTRA_TEXT, AppHelper.getProductDetailUrl(productId));
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        } else if (item.getItemId() == R.id.action_cart) {
            if(!session.isLoggedIn()){
                Intent intent = new Intent(getApplicationContext(), Daftars.class);
                startActivityForResult(intent, 111);
            }else{
                Intent intent = new Intent(getApplicationContext(), ProdukCartNew.class);
                startActivityForResult(intent, 1111);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates one item_slider_image_product view per slide. isViewFromObject and destroyItem cast
     * the page object to RelativeLayout, so that layout's root must be a RelativeLayout.
     */
    public static class ImagePagerAdapter extends PagerAdapter {
        public interface OnImageClickListener {
            void onImageClick(View view, Slide obj);
        }
        public Activity activity;
        public List<Slide> items;
        public ImagePagerAdapter.OnImageClickListener onImageClickListener;
        public ImagePagerAdapter(Activity activity, List<Slide> items) {
            this.activity = activity;
            this.items = items;
        }
        @Override
        public int getCount() {
            return items.size();
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated view itself as the page key, so the pager
            // matches a page to its view by identity.
            return view == ((RelativeLayout) object);
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Slide item = items.get(position);
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.item_slider_image_product, container, false);
            ImageView imageView = v.findViewById(R.id.image);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            MaterialRippleLayout lyt_parent = v.findViewById(R.id.lyt_parent);
            // An empty image marks an out-of-stock slot. A null image throws here.
            if(item.image.equals(""))
                imageView.setImageResource(R.drawable.outofstock_png);
            else{
                // Loads the remote image with image300_300 as the placeholder.
                AppUtils.loadImageSmall(activity, imageView, item.image, R.drawable.image300_300);
            }
            lyt_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Image taps are forwarded only when a listener has been set, and the listener
                    // receives the tapped Slide.
                    if (onImageClickListener != null) {
                        onImageClickListener.onImageClick(view, item);
                    }
                }
            });
            // The view must be added to the container here, because destroyItem later removes this
            // same object.
            container.addView(v);
            return v;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((RelativeLayout) object);
        }
        /**
         * Keeps the given list itself rather than a copy, and notifies the pager so that getCount
         * reflects the new size.
         */
        public void setItems(List<Slide> items) {
            this.items = items;
            notifyDataSetChanged();
        }
    }
}
