/*
 * Runs the shop tab, which loads the product catalogue, stores it in AppHelper and shows it in a
 * ProductListFragment inside main_container_shop. loadProducts runs when the view is first built,
 * on a swipe refresh and on a tap of the retry view. A swipe refresh and a retry tap share one
 * lastRefreshTime, so the two together allow at most one load per second. The category buttons in
 * lyt_button and the search results returned under code 191 both swap the list fragment, passing
 * the chosen category as the "kategori" argument. The category row and the search buttons stay
 * hidden until a reply arrives.
 */
package app.shopping.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.format.AppUtils;
import app.order.model.ShopProduct;
import app.larissa.network.ResultArrayFetcher;
import app.ui.shop.ProductListFragment;

import id.co.obnedor.www.larissaapp.R;
import id.co.obnedor.www.larissaapp._shopping.ProdukSearchKategori;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingFragment extends Fragment {
    public View rootView;
    public View fabLayout;
    public View noConnectionView;
    public SessionPrefs repository;
    public ProgressBar progressBar;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Shared by swipe refresh and the retry tap, so a tap within one second of a swipe is ignored
     * too. The start value of 0 lets the first attempt through, because elapsedRealtime counts
     * from boot.
     */
    public long lastRefreshTime = 0;
    public ViewGroup categoryLayout;
    public FloatingActionButton searchSeriesButton, searchBodyButton,searchFaceButton,searchHairButton,searchHijabButton;
    public FrameLayout container;
    /**
     * Set to "ALL" only after a load that shows products. Category clicks use their own local
     * value and leave this field unchanged.
     */
    public String category;
    /**
     * Replaced by a new instance on each swipe refresh and each category click. The load reply and
     * the search result set arguments on whichever instance is current.
     */
    public ProductListFragment productListFragment = new ProductListFragment();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 191 is the request code that all five search buttons start with.
        if (requestCode == 191) {
            if (data != null) {
                // The chosen category comes back in the "btn" extra. An empty value maps to "ALL",
                // the same name a load uses for the full list.
                String btn = data.getExtras().get("btn").toString();
                if (btn.equals("")) {
                    btn = "ALL";
                }

                Bundle bundle = new Bundle();
                bundle.putString("kategori", btn);
                productListFragment.setArguments(bundle);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_container_shop,productListFragment);

                try {
                    transaction.commit();

                } catch (IllegalStateException e) {
                    // thrown when committing after the state has been saved; ignored
                }

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The inflated tree is kept in a field. Later calls return that same tree, so views,
        // listeners and the first load are set up once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_belanja, container, false);
            rootView.findViewById(R.id.main_content);
            this.container=rootView.findViewById(R.id.main_container_shop);
            // Must exist before initViews runs, because the load it starts reads the API token
            // from this object.
            repository = new SessionPrefs(getActivity());
            initViews();
        }
        return rootView;
    }

    public final void initViews() {
        rootView.findViewById(R.id.lyt_main_top_belanja);
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // ignore refreshes repeated within one second
                if (SystemClock.elapsedRealtime() - lastRefreshTime < 1000) {
                    swipeRefresh.setRefreshing(false);
                    return;
                }
                lastRefreshTime = SystemClock.elapsedRealtime();
                // Gives the reply a list fragment that is not yet in a transaction to set
                // "kategori" on.
                productListFragment=new ProductListFragment();
                // Shown here because loadProducts hides the container, and only the reply hides
                // the bar again.
                progressBar.setVisibility(View.VISIBLE);
                noConnectionView.setVisibility(View.GONE);
                loadProducts();
            }
        });
        // Each search button first checks connectivity and shows a toast when offline. When online
        // it opens the category search with its own fixed label, and the pick comes back to
        // onActivityResult under code 191.
        this.searchBodyButton = rootView.findViewById(R.id.btn_cari_body);
        this.searchBodyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppHelper.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), "Error in connection.", Toast.LENGTH_SHORT).show();
                } else {
                    Intent toSearchActivity = new Intent(getActivity(), ProdukSearchKategori.class);
                    toSearchActivity.putExtra("searchKategori",
                            "Body");
                    startActivityForResult(toSearchActivity, 191);

                }
            }});

            this.searchFaceButton = rootView.findViewById(R.id.btn_cari_face);
        this.searchFaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppHelper.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), "Error in connection.", Toast.LENGTH_SHORT).show();
                } else {
                    Intent toSearchActivity = new Intent(getActivity(), ProdukSearchKategori.class);
                    toSearchActivity.putExtra("searchKategori",
                            "Face");
                    startActivityForResult(toSearchActivity, 191);
                }
            }
        });

        this.searchHairButton = rootView.findViewById(R.id.btn_cari_hair);
        this.searchHairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppHelper.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), "Error in connection.", Toast.LENGTH_SHORT).show();
                } else {
                    Intent toSearchActivity = new Intent(getActivity(), ProdukSearchKategori.class);
                    toSearchActivity.putExtra("searchKategori",
                            "Hair");
                    startActivityForResult(toSearchActivity, 191);

                }
            }});

        this.searchSeriesButton = rootView.findViewById(R.id.btn_cari_series);
        this.searchSeriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppHelper.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), "Error in connection.", Toast.LENGTH_SHORT).show();
                } else {
                    Intent toSearchActivity = new Intent(getActivity(), ProdukSearchKategori.class);
                    toSearchActivity.putExtra("searchKategori",
                            "Series");
                    startActivityForResult(toSearchActivity, 191);

                }
            }});

        this.searchHijabButton = rootView.findViewById(R.id.btn_cari_hijab);
        this.searchHijabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppHelper.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), "Error in connection.", Toast.LENGTH_SHORT).show();
                } else {
                    Intent toSearchActivity = new Intent(getActivity(), ProdukSearchKategori.class);
                    toSearchActivity.putExtra("searchKategori",
                            "Hijab");
                    startActivityForResult(toSearchActivity, 191);

                }
            }
        });

        progressBar = rootView.findViewById(R.id.progress_bar);

        categoryLayout=rootView.findViewById(R.id.lyt_button);
        // The row stays hidden until a reply. The loop outlines every Button child and fills the
        // one whose text is "All" in any case, such as "ALL" or "all".
        categoryLayout.setVisibility(View.GONE);
        for(int i=0;i<categoryLayout.getChildCount();i++){

            View child=categoryLayout.getChildAt(i);


            if (child instanceof Button){
                Button b=(Button) child;

                b.setBackgroundResource(R.drawable.btn_rounded_green_line);
                b.setTextColor(ContextCompat.getColor(getActivity(), R.color.light_green_500));
                b.setAllCaps(false);
                String defaultLabel="All";

                if(b.getText().toString().toLowerCase().equals(defaultLabel.toLowerCase())){

                    b.setBackgroundResource(R.drawable.btn_rounded_green);
                    b.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                }
            }

        }

        fabLayout = rootView.findViewById(R.id.layout_fab);
        // The search buttons stay hidden until the first reply, like the category row.
        fabLayout.setVisibility(View.GONE);
        noConnectionView = rootView.findViewById(R.id.lyt_no_connection);
        noConnectionView.setVisibility(View.GONE);
        noConnectionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same one-second window as swipe refresh. For example, after a refresh
                // at 5000 ms, a tap at 5400 ms does nothing and a tap at 6100 ms loads.
                if (SystemClock.elapsedRealtime() - lastRefreshTime < 1000) {
                    return;
                }
                lastRefreshTime = SystemClock.elapsedRealtime();
                progressBar.setVisibility(View.VISIBLE);
                noConnectionView.setVisibility(View.GONE);
                loadProducts();
            }
        });
        // loaded once the views that the load and its reply use are looked up
        loadProducts();

        onButtonChildClick(rootView);

    }
    /**
     * Gives each Button in lyt_button a click handler. The handler shows the list for that
     * button's title-cased label, then fills that button and outlines the others.
     */
    public void onButtonChildClick(View rootView){

        ViewGroup vg=(ViewGroup) rootView.findViewById(R.id.lyt_button);
        for(int i=0;i<vg.getChildCount();i++){
            View child=vg.getChildAt(i);
            if (child instanceof Button){
                Button b=(Button) child;
                String label=b.getText().toString();
                // This local hides the category field of the same name, so clicks never change
                // that field. The title-cased text becomes the "kategori" argument.
                String category= AppUtils.toTitleCase(label);

                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Bundle bundle = new Bundle();
                        bundle.putString("kategori", category);
                        // A fresh instance, as on refresh: detach and attach of the same one in one
                        // transaction no longer recreate its view (AndroidX Fragment 1.3).
                        productListFragment = new ProductListFragment();
                        productListFragment.setArguments(bundle);
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                        transaction.replace(R.id.main_container_shop, productListFragment);
                        transaction.commit();

                        // Restyles by comparing each button's text with the captured label. The
                        // clicked button, and any other with the same text, is filled and the rest
                        // are outlined.
                        for(int i= 0; i<vg.getChildCount();i++){
                            View child=vg.getChildAt(i);
                            if (child instanceof Button){
                                Button b=(Button) child;
                                if(!b.getText().equals(label)){
                                    b.setTextColor(ContextCompat.getColor(getActivity(), R.color.light_green_500));
                                    b.setBackgroundResource(R.drawable.btn_rounded_green_line);
                                }
                                else{
                                    b.setBackgroundResource(R.drawable.btn_rounded_green);
                                    b.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                                }
                            }
                        }
                    }
                });
                if(!b.getText().equals(label)){
                    b.setTextColor(ContextCompat.getColor(getActivity(), R.color.light_green_500));
                    b.setBackgroundResource(R.drawable.btn_rounded_green_line);
                }
            }
        }

    }

    /**
     * Posts a getBarang request and, on reply, rebuilds the shared product list and shows it under
     * "ALL". The container is hidden first, and only the reply decides whether it shows again.
     */
    public final void loadProducts() {
        container.setVisibility(View.GONE);

        HashMap<String, Object> param = new HashMap<>();
        param.put("funcName", "getBarang");
        // Each request carries its own random id.
        param.put("id", UUID.randomUUID().toString());

        JSONObject jsonBody = AppHelper.buildOlshopRequest(param);

        // Hands the fragment's progress bar, retry view and swipe layout to the fetcher, with null
        // in the dialog slot.
        ResultArrayFetcher arrayFetcher = new ResultArrayFetcher(
                jsonBody.toString(),
                repository.getApiToken(),
                progressBar,
                null,
                noConnectionView,
                swipeRefresh
        );

        arrayFetcher.fetchResults(new ResultArrayFetcher.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray data, String status) {
                // the reply may come after the activity has closed and the tab is detached
                if (getActivity() == null) {
                    return;
                }
                // Shown for every status. The null-data branch below hides them again.
                categoryLayout.setVisibility(View.VISIBLE);
                fabLayout.setVisibility(View.VISIBLE);

                // Status "112" asks AppHelper for a new token and stops the bar without reloading.
                // The container stays hidden until the next load.
                if (status.equals("112")) {
                    AppHelper.fetchApiToken(repository, null, null);
                    progressBar.setVisibility(View.GONE);
                }
                else if (!status.equals("20")) {
                    // Any status other than "112" and "20" reaches this branch, which shows the
                    // container whether or not records follow.
                    progressBar.setVisibility(View.GONE);
                    container.setVisibility(View.VISIBLE);

                    if (data != null) {
                        List<ShopProduct> items = new ArrayList<>();
                        try {
                            // Every listed key must be present, and "qty" and "isEmptyStok" must
                            // be integers or numeric strings. One bad record throws and aborts the
                            // whole batch: the product list is not replaced, no fragment is shown
                            // and the buttons are not restyled; the retry view shows instead.
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject dataObj = data.getJSONObject(i);
                                ShopProduct productData = new ShopProduct(
                                        ContextCompat.getDrawable(getActivity(), R.drawable.img1),
                                        dataObj.getString("id_lokasi"),
                                        dataObj.getString("id_barang"),
                                        dataObj.getString("nama"),
                                        dataObj.getString("id_subkategori"),
                                        dataObj.getString("subkategori"),
                                        dataObj.getString("id_kategori"),
                                        dataObj.getString("kategori"),
                                        dataObj.getString("satuan"),
                                        dataObj.getInt("qty"),
                                        dataObj.getString("harga_jual"),
                                        dataObj.getString("tagline"),
                                        dataObj.getString("deskripsi"),
                                        dataObj.getString("no_pom"),
                                        dataObj.getString("netto"),
                                        dataObj.getString("netto_gram"),
                                        dataObj.getString("img_1"),
                                        dataObj.getString("img_2"),
                                        dataObj.getString("img_3"),
                                        dataObj.getString("img"),
                                        dataObj.getString("rate_total"),
                                        dataObj.getString("transaksi_total"),
                                        dataObj.getInt("isEmptyStok"),
                                        dataObj.getString("transaksi_total_view")
                                );
                                items.add(productData);
                            }

                            // The stored list is emptied and then replaced, so a reply with zero
                            // records leaves an empty product list in AppHelper.
                            if(AppHelper.getProducts()!=null) {
                                AppHelper.getProducts().clear();
                            }
                            AppHelper.setProducts(items);


                                // With zero records no list fragment is committed and category
                                // keeps its old value, yet the buttons below are still reset to
                                // ALL.
                                if(items.size()>0) {

                                    Bundle bundle = new Bundle();
                                    bundle.putString("kategori", "ALL");
                                    productListFragment.setArguments(bundle);
                                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    transaction.replace(R.id.main_container_shop, productListFragment);

                                    try {
                                        transaction.commit();

                                    } catch (IllegalStateException e) {
                                        // thrown when committing after the state has been saved; ignored
                                    }

                                    category = "ALL";
                                }

                            // Runs after every batch that parses, an empty one included, and marks
                            // the ALL button as chosen.
                            updateButtonStyles(rootView);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            noConnectionView.setVisibility(View.VISIBLE);
                            container.setVisibility(View.GONE);
                        }
                    } else {
                       // Null data for a status in this branch shows only the retry view, hiding
                       // the categories, the search buttons and the container.
                       noConnectionView.setVisibility(View.VISIBLE);
                       categoryLayout.setVisibility(View.GONE);
                        fabLayout.setVisibility(View.GONE);
                       container.setVisibility(View.GONE);
                    }
                } else {
                    // Status "20" only stops the bar, so the container stays hidden from
                    // loadProducts.
                    progressBar.setVisibility(View.GONE);
                }

                // Reached on every path after the activity check, a caught parse failure included,
                // so each reply stops the swipe spinner.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });

    }
    /**
     * Fills the button whose text matches "ALL" ignoring case, such as "All", and outlines every
     * other Button in lyt_button. Children that are not buttons are left alone.
     */
    public void updateButtonStyles(View rootView){

        String defaultLabel="ALL";
        ViewGroup vg=(ViewGroup) rootView.findViewById(R.id.lyt_button);
        for(int i = 0; i<vg.getChildCount(); i++){

            View child=vg.getChildAt(i);


            if (child instanceof Button){
                Button b=(Button) child;
                if(!b.getText().toString().toLowerCase().equals(defaultLabel.toLowerCase())){
                    b.setTextColor(ContextCompat.getColor(getActivity(), R.color.light_green_500));
                    b.setBackgroundResource(R.drawable.btn_rounded_green_line);
                }
                else{
                    b.setBackgroundResource(R.drawable.btn_rounded_green);
                    b.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                }
            }
        }
    }
}
