/*
 * Backs a RecyclerView that uses a StaggeredGridLayoutManager with a list of orders, in which an
 * Order flagged progress is drawn as a full-width spinner instead of an order card. Paging runs
 * through shared state, the items list and the loading flag. Reaching the last row calls
 * onLoadMore and sets loading, showLoading appends a spinner, and addItems clears spinners and
 * loading through removeLoading before it adds the new page. The scroll listener is only installed
 * if the staggered layout manager is already set when the adapter is attached.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.format.AppUtils;
import app.home.AppHelper;
import app.order.model.Order;
import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.List;

public class ShippedOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Handed to Glide.with for each image load in onBindViewHolder.
     */
    public Context context;
    public OnItemClickListener clickListener;
    /**
     * While true, the scroll listener requests no page; removeLoading is the only method that sets
     * it back to false.
     */
    public boolean loading;
    public OnLoadMoreListener loadMoreListener = null;
    /**
     * Page size used to derive the page number; it must be above zero when a load-more can
     * trigger.
     */
    public int pageSize = 0;
    /**
     * The constructor stores the caller's list here, so this adapter edits that very list.
     */
    public List<Order> items = new ArrayList<>();

    public ShippedOrderAdapter(Context context, int pageSize, List<Order> items){
        this.items = items;
        this.pageSize = pageSize;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // 0 = loading row, 1 = order row
    @Override
    public int getItemViewType(int position){
        // 0 marks a progress row and 1 an order, which onCreateViewHolder relies on.
        Order order = items.get(position);
        return order.progress ? 0 : 1;
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Installs the paging listener on every attach, provided the layout manager is a
        // StaggeredGridLayoutManager at that time.
        addLoadMoreScrollListener(recyclerView);
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Order order = items.get(position);

        // Only order holders get their text, image and click handler filled; progress holders only
        // spin.
        if (holder instanceof OrderViewHolder) {
            OrderViewHolder orderHolder = (OrderViewHolder) holder;
            orderHolder.nameText.setText(order.name);
            orderHolder.subcategoryText.setText(order.subcategory);
            orderHolder.transactionIdText.setText("#" + order.transactionId);
            // totalText gets AppUtils.formatRupiah of the total, while totalValueText gets
            // order.total as is.
            orderHolder.totalText.setText(String.format("%s", AppUtils.formatRupiah(order.total)));
            orderHolder.itemCountText.setText(order.totalItems);
            orderHolder.totalValueText.setText(order.total);
            orderHolder.trackerText.setText(order.tracker);

            // load image
            com.bumptech.glide.RequestBuilder<Drawable> requestBuilder = com.bumptech.glide.Glide.with(context).load(AppHelper.getProductImageUrl(order.image));
            // Applies center crop, disk caching under DiskCacheStrategy.ALL and the placeholder
            // drawable shown until the image loads.
            requestBuilder.apply(new com.bumptech.glide.request.RequestOptions().centerCrop().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).placeholder(R.drawable.image300_300));
            requestBuilder.into(orderHolder.imageView);

            // Set anew on each bind, the handler forwards the order and position captured at that
            // bind.
            orderHolder.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No listener means a tap does nothing.
                    if (clickListener == null) return;

                    clickListener.onItemClick(v, order, position);
                }
            });
        } else{
            ((ProgressViewHolder)holder).progressBar.setIndeterminate(true);
        }

        // The spinner row spans every column; order rows are reset to a single span. The cast
        // fails with ClassCastException outside a StaggeredGridLayoutManager.
        final boolean isProgress = order.progress;
        final StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        if(isProgress){
            layoutParams.setFullSpan(true);
        }else{
            layoutParams.setFullSpan(false);

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        // viewType 1 builds an order holder; any other value, 0 in practice, builds a progress
        // holder.
        if(viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_pesanan_fragment_tab_dikirim_item, parent, false);
            vh = new OrderViewHolder(v);
        }else{
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progress, parent, false);
            vh = new ProgressViewHolder(v);
        }

        return vh;
    }

    public static interface OnItemClickListener {
        void onItemClick(View view, Order obj, int pos);
    }

    /**
     * Child views are found once per holder, not on each bind.
     */
    public class OrderViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView subcategoryText;
        public TextView transactionIdText;
        public TextView totalText;
        public TextView itemCountText;
        public TextView totalValueText;
        public TextView trackerText;
        public ImageView imageView;
        public View parentLayout;

        public OrderViewHolder(View v) {
            super(v);
            nameText = (TextView) v.findViewById(R.id.item_nama);
            subcategoryText = (TextView) v.findViewById(R.id.item_subkategori);
            transactionIdText = (TextView) v.findViewById(R.id.item_id_transaksi);
            totalText = (TextView) v.findViewById(R.id.item_total);
            itemCountText = (TextView) v.findViewById(R.id.item_total_items);
            totalValueText = (TextView) v.findViewById(R.id.item_total_val);
            trackerText = (TextView) v.findViewById(R.id.item_tracker);
            imageView = (ImageView) v.findViewById(R.id.item_image);
            parentLayout = (View) v.findViewById(R.id.lyt_parent);
        }
    }

    /**
     * Gives the biggest entry of a non-empty array; an empty array throws. Example: {12, 14, 13}
     * gives 14.
     */
    public final int maxOf(int[] integers) {
        int max = integers[0];
        for (int e : integers) {
            if (max < e) {
                max = e;
            }
        }
        return max;
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder{

        public ProgressBar progressBar;
        public ProgressViewHolder(View v){
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        }
    }

    /**
     * removeLoading first, so sizeStart points just past the last order. Example: 15 orders and a
     * spinner become 15, then 5 added orders are reported at positions 15 to 19.
     */
    public void addItems(List<Order> itemList){
        removeLoading();
        final int sizeStart = getItemCount();
        final int sizeAdded = itemList.size();
        this.items.addAll(itemList);
        notifyItemRangeInserted(sizeStart, sizeAdded);
    }

    /**
     * Other layout managers get no listener, so onLoadMore is never called.
     */
    public final void addLoadMoreScrollListener(RecyclerView recyclerView){
        if(recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager){
            final StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // One last visible position comes back per span; the maximum is the deepest
                    // visible row.
                    int lastVisibleItemPosition = maxOf(layoutManager.findLastVisibleItemPositions(null));
                    // Only the last index, with no pending request, triggers. Example: 15 items
                    // need position 14 to be visible.
                    if (!loading && lastVisibleItemPosition == getItemCount() - 1) {
                        if(loadMoreListener != null){
                            // Example: 15 items with a pageSize of 5 give page 3.
                            final int currentPage = getItemCount() / pageSize;
                            loadMoreListener.onLoadMore(currentPage);
                            // Raised after the callback, so later scrolls are ignored until
                            // addItems or removeLoading lowers it.
                            loading = true;
                        }
                    }
                }
            });
        }
    }

    /**
     * Lowers the flag, then removes each progress row it meets and notifies RecyclerView of each
     * removal.
     */
    public void removeLoading(){
        loading = false;
        for(int i = 0; i < getItemCount(); i++){
            if(items.get(i).progress){
                items.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    /**
     * Skipped on an empty list, so no spinner shows before the first data. Otherwise a progress
     * Order goes at the end, its index is reported and loading is set.
     */
    public void showLoading(){
        if(getItemCount() == 0) return;
        items.add(new Order(true));
        notifyItemInserted(getItemCount() - 1);
        loading = true;
    }

    public void setClickListener(OnItemClickListener clickListener){
        this.clickListener = clickListener;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener){
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * currentPage equals the item count divided by pageSize when the last row came into view.
     */
    public interface OnLoadMoreListener {
        void onLoadMore(final int currentPage);
    }

}
