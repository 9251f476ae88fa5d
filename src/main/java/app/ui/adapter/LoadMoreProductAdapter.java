/*
 * Shows a product grid that grows page by page. The list holds real products plus placeholder
 * entries whose isProgress flag is set, and getItemViewType maps each entry to either a product
 * card or a spinner row. When the adapter is attached to a RecyclerView with a
 * StaggeredGridLayoutManager, a scroll listener asks the OnLoadMoreListener for the next page once
 * the last entry is visible. The isLoading flag is set when a page is requested or when
 * showLoading appends a spinner. While it is set, no further requests are made; removeLoadingItems
 * clears it, and addProducts calls removeLoadingItems before appending each new page.
 */
package app.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.format.AppUtils;
import app.home.AppHelper;
import app.home.OnClickAction;
import app.order.model.ShopProduct;

import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.List;

public class LoadMoreProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_LOADING = 0;

    private Context activity;
    private List<ShopProduct> products = new ArrayList();
    private OnItemClickListener clickListener;

    /**
     * Number of products per page. onScrolled divides the item count by it to get the page number,
     * so it must be nonzero once a load-more listener is set.
     */
    private int pageSize = 0;
    private OnLoadMoreListener loadMoreListener = null;
    /**
     * True from a page request or a showLoading call until removeLoadingItems runs; while it is
     * true, scrolling to the end requests nothing.
     */
    private boolean isLoading;

    /**
     * Keeps the passed list itself rather than a copy, so later addProducts and showLoading calls
     * also change the caller's list.
     */
    public LoadMoreProductAdapter(Context activity, int pageSize, List<ShopProduct> products) {
        this.products = products;
        this.pageSize = pageSize;
        this.activity = activity;
    }

    @Override
    public int getItemViewType(int position) {
       // Placeholder entries created by showLoading have isProgress set and get the spinner
       // layout; every other entry gets a product card.
       return !products.get(position).isProgress ? VIEW_TYPE_ITEM : VIEW_TYPE_LOADING;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // The scroll listener is only added if the layout manager is already a
        // StaggeredGridLayoutManager at this point, so the layout manager must be set before this
        // adapter.
        attachLoadMoreListener(recyclerView);
        super.onAttachedToRecyclerView(recyclerView);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        ShopProduct product = products.get(position);
        if (holder instanceof LoadMoreProductViewHolder) {
            LoadMoreProductViewHolder viewHolder = (LoadMoreProductViewHolder) holder;

            // Products with a stock of zero or below show a fixed drawable, and Glide is not used
            // for them.
            if(products.get(position).stock < 1){
                viewHolder.image.setImageResource(R.drawable.outofstock_png);
            }else{
                // Glide centre-crops the image, caches it on disk and shows the placeholder until
                // the image arrives.
                com.bumptech.glide.RequestBuilder<Drawable> load = com.bumptech.glide.Glide.with(activity).load(AppHelper.getProductImageUrl(product.image));
                load.apply(new com.bumptech.glide.request.RequestOptions().centerCrop().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).placeholder(R.drawable.image300_300));
                load.into(viewHolder.image);
            }
            viewHolder.title.setText(product.name);
            viewHolder.price.setText(String.format("%s", AppUtils.formatRupiah(product.price)));
            viewHolder.soldCount.setText(String.format("%s", AppUtils.formatSoldCount(product.sold)));
            // rating is a string, so parseFloat throws if it is null or not numeric.
            viewHolder.ratingBar.setRating(Float.parseFloat(product.rating));

            // position is captured at bind time, so a click reports the entry that was at that
            // index when the row was bound.
            viewHolder.parentLayout.setOnClickListener(new OnClickAction() {
                @Override
                public void performClick(View view) {
                    if (clickListener != null && products.size() > 0) {
                        clickListener.onItemClick(view, products.get(position) , position);
                    }
                }
            });
        }
        else{
            // Only two view types exist, so any holder that is not a product card is the spinner
            // row.
            ProgressViewHolder progressBarHolder = (ProgressViewHolder) holder;
            progressBarHolder.progressBar.setIndeterminate(true);
        }

        if(holder instanceof ProgressViewHolder){
            // the loading row spans all columns of the staggered grid
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) ((ProgressViewHolder) holder).itemView.getLayoutParams();
            if(product.isProgress){
                layoutParams.setFullSpan(true);
            }else{
                layoutParams.setFullSpan(false);
            }
        }
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // Type 1 inflates the product card; any other type, which here is the spinner type 0,
        // inflates the progress layout.
        if (viewType == VIEW_TYPE_ITEM) {
            View v =  LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_shop_fragment_produk_item, parent, false);
            vh = new LoadMoreProductViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progress, parent, false);
            vh = new ProgressViewHolder(v);
        }
        return vh;
    }

    public class LoadMoreProductViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView title,  price, soldCount;
        public View parentLayout;
        public AppCompatRatingBar ratingBar;

        public LoadMoreProductViewHolder(@NonNull View v) {
            super(v);
            image = v.findViewById(R.id.image);
            title = v.findViewById(R.id.title);
            price = v.findViewById(R.id.price);
            soldCount = v.findViewById(R.id.item_terjual);
            ratingBar = v.findViewById(R.id.item_rate);
            parentLayout = v.findViewById(R.id.lyt_parent);
        }
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(@NonNull View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        }
    }

    /**
     * Returns the largest of the per-span last visible positions, so the end of the grid is
     * detected whichever column holds the last item. For example, spans reporting 18 and 19 give
     * 19. The array must not be empty.
     */
    private int findMax(int[] lastPositions) {
        int max = lastPositions[0];
        for (int value : lastPositions) {
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

    public void addProducts(List<ShopProduct> _products){
        // Spinner entries are removed first so that start counts only real products. For example,
        // with 10 products plus a spinner, adding 10 removes the spinner, sets start to 10 and
        // inserts rows 10 to 19.
        removeLoadingItems();
        final int start = getItemCount();
        final int quantityOfItems = _products.size();
        products.addAll(_products);
        notifyItemRangeInserted(start, quantityOfItems);
    }

    private void attachLoadMoreListener(RecyclerView recyclerView) {
        if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            final StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // request the next page once the last item comes into view
                    int lastItemPosition = findMax(layoutManager.findLastVisibleItemPositions(null));
                    // isLoading stops a second request while one is pending; without it, every
                    // scroll event at the end of the list would call onLoadMore again.
                    if (!isLoading && lastItemPosition == getItemCount() - 1) {
                        if (loadMoreListener != null) {
                            // Integer division of the item count gives the page: 20 items with a
                            // page size of 10 give page 2, and 25 items also give page 2.
                            int page = getItemCount() / pageSize;
                            loadMoreListener.onLoadMore(page);
                            isLoading = true;
                        }
                    }
                }
            });
        }
    }

    public void removeLoadingItems(){
        // Clearing the flag here re-enables the scroll trigger even when no spinner was present.
        this.isLoading = false;
        // getItemCount is read again on each pass, so the loop bound shrinks as entries are
        // removed.
        for (int i = 0; i < getItemCount(); i++) {
            if(products.get(i).isProgress){
                products.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    public void showLoading() {
        // An empty list gets no spinner, and isLoading stays as it was.
        if(getItemCount()!=0){
            // The placeholder is appended last, so its inserted position is the new size minus
            // one.
            products.add(new ShopProduct(true));
            notifyItemInserted(getItemCount()-1);
            isLoading = true;
        }
    }

    public void setClickListener(OnItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int page);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, ShopProduct obj, int position);
    }
}
