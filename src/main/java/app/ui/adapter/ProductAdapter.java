/*
 * Shows a fixed list of products as cards, each with an image or an out-of-stock picture, a name,
 * a formatted price, a sold count and a rating, and passes taps to an OnProductClickListener. The
 * constructor keeps the list passed to it by reference, so changes to that list appear once the
 * caller notifies the adapter; there is no paging and there are no spinner rows.
 */
package app.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.recyclerview.widget.RecyclerView;

import app.format.AppUtils;
import app.home.AppHelper;
import app.order.model.ShopProduct;

import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.List;

public class ProductAdapter extends  RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<ShopProduct> products = new ArrayList();
    private OnProductClickListener clickListener;
    private Context activity;

    public ProductAdapter(Context activity, List<ShopProduct> products) {
        this.products = products;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder is never called while the list is null.
        return (products != null) ? products.size() : 0 ;
    }

    public void setClickListener(OnProductClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ProductViewHolder) {
            ProductViewHolder viewHolder = (ProductViewHolder) holder;
            ShopProduct product = products.get(position);

            // Stock below one shows the out-of-stock drawable and skips Glide.
            if(products.get(position).stock < 1){
                viewHolder.image.setImageResource(R.drawable.outofstock_png);
            }else{
                com.bumptech.glide.RequestBuilder<Drawable> load = com.bumptech.glide.Glide.with(activity).load(AppHelper.getProductImageUrl(product.image));
                // Glide centre-crops the image, caches it on disk and shows the placeholder until
                // the image arrives.
                load.apply(new com.bumptech.glide.request.RequestOptions().centerCrop().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).placeholder(R.drawable.image300_300));
                load.into(viewHolder.image);
            }
            viewHolder.title.setText(product.name);
            viewHolder.price.setText(String.format("%s", AppUtils.formatRupiah(product.price)));
            viewHolder.soldCount.setText(String.format("%s", AppUtils.formatSoldCount(product.sold)));
            // rating is a string, so parseFloat throws if it is null or not a number.
            viewHolder.ratingBar.setRating(Float.parseFloat(product.rating));

            // Each bind sets a new listener in place of the old one, so a recycled card reports
            // its current entry, with position being the index at bind time.
            viewHolder.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are ignored until setClickListener has been called.
                    if (clickListener != null && products.size() > 0) {
                        clickListener.onItemClick(view, products.get(position) , position);
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One layout serves every position; viewType is not used.
        View v =  LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_shop_fragment_produk_item, parent, false);
        return new ProductViewHolder(v);
    }

    public class ProductViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView title,  price, soldCount;
        public View parentLayout;
        public AppCompatRatingBar ratingBar;

        public ProductViewHolder(@NonNull View v) {
            super(v);
            image = v.findViewById(R.id.image);
            title = v.findViewById(R.id.title);
            price = v.findViewById(R.id.price);
            soldCount = v.findViewById(R.id.item_terjual);
            ratingBar = v.findViewById(R.id.item_rate);
            parentLayout = v.findViewById(R.id.lyt_parent);
        }
    }

    public interface OnProductClickListener {
        void onItemClick(View view, ShopProduct obj, int position);
    }
}
