/*
 * Lists products filtered by a name query and highlights the matched text in each name. getFilter
 * builds a Filter whose performFiltering keeps every product whose name contains the query,
 * ignoring case, and records the lowercased query. publishResults then swaps in that list and
 * redraws the rows. allProducts remains the full source, while filteredProducts, which starts as
 * the same list, is the list that rows and positions refer to.
 */
package app.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.format.AppUtils;
import app.home.AppHelper;
import app.order.model.ShopProduct;

import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.List;

public class ProductSearchAdapter extends RecyclerView.Adapter<ProductSearchAdapter.SearchViewHolder> implements Filterable {

    private List<ShopProduct> allProducts, filteredProducts;
    /**
     * Activation state stored by adapter position; positions that were never set read as false.
     */
    private SparseBooleanArray checkedItems;
    private OnSearchItemClickListener clickListener = null;
    private Context activity;
    /**
     * Lowercased text of the last filter run, passed to highlightMatch; it is null until the first
     * filter run.
     */
    private String query;

    public ProductSearchAdapter(Context activity, List<ShopProduct> products) {
        this.activity = activity;
        this.allProducts = products;
        // Both fields start as the same list, so every product shows before any filtering; that
        // list must not be null, because getItemCount calls size on it.
        this.filteredProducts = products;
        this.checkedItems = new SparseBooleanArray();
    }

    @Override
    public Filter getFilter(){
        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence charSequence) {
                // Android's Filter runs performFiltering on a worker thread and publishResults on
                // the main thread, so the displayed list is only replaced in publishResults.
                final String charString = charSequence.toString();
                query = charString.toLowerCase();
                List<ShopProduct> filteredList = new ArrayList<>();
                // An empty query returns the full list itself rather than a copy, which brings
                // back every product.
                if(charString.isEmpty()){
                    filteredList = allProducts;
                }else{
                    for(ShopProduct product : allProducts){
                        // Both sides are lowercased, so a query of "red" matches a name such as
                        // "Red Bag".
                        if(product.getName().toLowerCase().contains(charString.toLowerCase())){
                            filteredList.add(product);
                        }
                    }
                }
                FilterResults results = new FilterResults();

                // Assign the data to the FilterResults; publishResults shows it
                results.values = filteredList;
                return results;
            }

            @Override
            public void publishResults(CharSequence charSequence, FilterResults filterResults) {
                filteredProducts = (ArrayList) filterResults.values;
                // notifyDataSetChanged redraws every row because the new list can differ at any
                // position.
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        return filteredProducts.size();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final SearchViewHolder holder, final int position) {
        final ShopProduct product = filteredProducts.get(position);
        holder.name.setText(AppHelper.highlightMatch(query , product.name));
        com.bumptech.glide.RequestBuilder<Drawable> load = com.bumptech.glide.Glide.with(activity).load(AppHelper.getProductImageUrl(product.image));
        load.apply(new com.bumptech.glide.request.RequestOptions().centerCrop().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).placeholder(R.drawable.image300_300));
        load.into(holder.image);

        if (product.price != null ) {
            holder.price.setText(AppUtils.formatRupiah(product.price));
        }

        // Reads this position's activation state from checkedItems, with not activated as the
        // default.
        holder.parentLayout.setActivated(checkedItems.get(position, false));

        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps do nothing until setClickListener sets a listener.
                if (clickListener == null) return;
                // product and position are those from the filtered list at bind time.
                clickListener.onItemClick(view, product , position);
            }
        });
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row inflates the same layout; viewType is not used.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_shop_produk_search_item, parent, false);
        return new SearchViewHolder(v);
    }

    public class SearchViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView name, price;
        public View parentLayout;

        public SearchViewHolder(View v) {
            super(v);

            image = v.findViewById(R.id.item_image);
            name = v.findViewById(R.id.item_nama);
            price = v.findViewById(R.id.item_price);
            parentLayout = v.findViewById(R.id.lyt_parent);
            v.findViewById(R.id.layout_qty);
        }
    }

    public interface OnSearchItemClickListener {
        void onItemClick(View view, ShopProduct obj, int position);
    }

    public void setClickListener(OnSearchItemClickListener mItemClickListener) {
        this.clickListener = mItemClickListener;
    }

}
