/*
 * Lists one category's products from AppHelper in a two-column staggered grid. For kategori all,
 * the list is paged by offset and pageSize, and the adapter's load-more listener appends each next
 * page. For any other value, every matching product is shown at once. A tap opens ProdukDetail
 * with the product's fields as extras, and the grid scrolls on its own only after the activity's
 * nested_content has scrolled past 250 pixels.
 */
package app.ui.shop;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import app.home.AppHelper;
import app.ui.adapter.LoadMoreProductAdapter;
import app.order.model.ShopProduct;
import app.ui.grid.GridSpacingDecoration;
import app.format.AppUtils;

import id.co.obnedor.www.larissaapp.R;
import id.co.obnedor.www.larissaapp._shopping.ProdukDetail;

import java.util.ArrayList;
import java.util.List;

public class ProductListFragment extends Fragment {
    public View rootView;
    public String category;
    public RecyclerView recyclerView;
    public LoadMoreProductAdapter adapter;
    /**
     * offset is the index of the first product in the latest loaded page.
     */
    public int pageSize=10, offset = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_shop_fragment_produk, container, false);

        // The same fragment can build its view again, and without this reset the first page would
        // start where the last load stopped.
        offset = 0;

        recyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerView);
        // Starts disabled so the outer NestedScrollView handles the scroll until the threshold
        // below is passed.
        recyclerView.setNestedScrollingEnabled(false);
        ((NestedScrollView) getActivity().findViewById(R.id.nested_content)).setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The activity must hold a NestedScrollView with id nested_content. Each scroll
                // event decides the flag again, so scrolling back within 250 pixels hands
                // scrolling to the outer view.
                if (scrollY > 250) {
                    recyclerView.setNestedScrollingEnabled(true);
                } else {
                    recyclerView.setNestedScrollingEnabled(false);
                }
            }
        });

        category = getArguments().getString("kategori");
        List<ShopProduct> products = new ArrayList<>();

        // Only the argument is lowercased, so ALL and All also choose the paged list, while
        // matchesCategory compares the original text exactly.
        if(!category.toLowerCase().equals("all")) {
            products = Stream
                    .of(AppHelper.getProducts())
                    .filter(product -> matchesCategory(product))
                    .collect(Collectors.toList());
        } else{
            // With offset 0 and pageSize 10 this is products 0 to 9, or fewer if the list is
            // shorter.
            products = Stream.of(AppHelper.getProducts())
                    .skip(offset)
                    .limit(pageSize)
                    .collect(Collectors.toList());
        }

        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.addItemDecoration(new GridSpacingDecoration(2, AppUtils.dpToPx(getActivity(), 8), true));
        recyclerView.setHasFixedSize(true);

        adapter = new LoadMoreProductAdapter(getActivity(), pageSize, products);
        recyclerView.setAdapter(adapter);

        //click on product to produkdetail
        adapter.setClickListener(new LoadMoreProductAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final ShopProduct product, int position) {
                Intent i = new Intent(getActivity(), ProdukDetail.class);
                i.putExtra("id_barang", product.idBarang);
                i.putExtra("nama", product.nama);
                i.putExtra("no_bpom", product.noBpom);
                i.putExtra("price", product.price);
                i.putExtra("description", product.description);
                i.putExtra("ml", product.ml);
                i.putExtra("netto_gram", product.nettoGram);
                i.putExtra("img_0", product.img0);
                i.putExtra("img_1", product.img1);
                i.putExtra("img_2", product.img2);
                i.putExtra("img_3", product.img3);
                i.putExtra("rate_total", product.rateTotal);
                i.putExtra("transaksi_total", product.transaksiTotal);
                // Request code 1314 sends the detail screen's result back to this fragment's
                // onActivityResult.
                startActivityForResult(i, 1314);
            }
        });

        // A filtered list is complete from the start, so only the all list gets a load-more
        // listener.
        if(category.toLowerCase().equals("all")) {
            //load more by interval offset
            adapter.setLoadMoreListener(new LoadMoreProductAdapter.OnLoadMoreListener() {
                @Override
                public void onLoadMore(int page) {
                    // Advances first, then reads: from offset 0 the first call asks for products
                    // 10 to 19, the next for 20 to 29.
                    offset += pageSize;
                    List<ShopProduct> newProducts = Stream.of(AppHelper.getProducts()).skip(offset).limit(pageSize).collect(Collectors.toList());
                    // Past the last product there is no page to show, and no spinner to bring the end back.
                    if (newProducts.isEmpty()) return;
                    // showLoading is only reached when a page exists, and it runs before the
                    // posted task adds that page.
                    adapter.showLoading();

                    // A zero delay still moves addProducts to a later pass of the main loop,
                    // outside the onLoadMore call.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.addProducts(newProducts);

                            // The listener is set again after every added page, with the same
                            // extras and request code as the first one.
                            adapter.setClickListener(new LoadMoreProductAdapter.OnItemClickListener() {
                                @Override
                                public void onItemClick(View view, final ShopProduct product, int position) {
                                    Intent i = new Intent(getActivity(), ProdukDetail.class);
                                    i.putExtra("id_barang", product.idBarang);
                                    i.putExtra("nama", product.nama);
                                    i.putExtra("no_bpom", product.noBpom);
                                    i.putExtra("price", product.price);
                                    i.putExtra("description", product.description);
                                    i.putExtra("ml", product.ml);
                                    i.putExtra("netto_gram", product.nettoGram);
                                    i.putExtra("img_0", product.img0);
                                    i.putExtra("img_1", product.img1);
                                    i.putExtra("img_2", product.img2);
                                    i.putExtra("img_3", product.img3);
                                    i.putExtra("rate_total", product.rateTotal);
                                    i.putExtra("transaksi_total", product.transaksiTotal);
                                    startActivityForResult(i, 1314);
                                }
                            });
                        }
                    }, 0);
                }
            });
        }
        return rootView;
    }

    /**
     * Exact, case-sensitive match against the kategori argument as given.
     */
    private boolean matchesCategory(ShopProduct product){
        return product.categoryName.equals(category);
    }
}
