/*
 * Runs a paged list of Order records in a staggered grid, with a progress row at the end while the
 * next page loads. The caller's list is held directly, and a single loading flag coordinates the
 * methods. Attaching the adapter adds a scroll listener. When that listener sees the final
 * position on screen while nothing is pending, it calls onLoadMore with a page number and sets the
 * flag. addLoadingItem appends a placeholder that draws as a full-width progress row; appendItems
 * strips it, clears the flag and inserts the new page.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import app.home.AppHelper;
import app.format.AppUtils;
import app.order.model.Order;

import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.List;

public class PendingOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set when a page is requested or a placeholder is added, and cleared only in
     * removeLoadingItem, which appendItems calls; while set, the scroll listener never calls
     * onLoadMore.
     */
    public boolean loading;
    public PendingOnItemClickListener itemClickListener;
    /**
     * Divides the item count to give the page number for onLoadMore, so it must be positive once
     * loading can trigger.
     */
    public int pageSize = 0;
    /**
     * The constructor replaces this list with the caller's own, so both sides see the same
     * entries, placeholders included.
     */
    public List<Order> items = new ArrayList<>();
    public PendingOnLoadMoreListener loadMoreListener = null;

    public Context context;

    public PendingOrderAdapter(Context context, int pageSize, List<Order> items) {
        this.items = items;
        this.pageSize = pageSize;
        this.context = context;
    }

    /**
     * Gets the page number, the current item count divided by pageSize, when the end of the list
     * is reached.
     */
    public interface PendingOnLoadMoreListener {
        void onLoadMore(int current_page);
    }

    /**
     * Gets the clicked row view, its Order and the position recorded when that row was last bound.
     */
    public interface PendingOnItemClickListener {
        void onItemClick(View view, Order obj, int pos);
    }

    /**
     * Finds each view of the order card once per inflated layout, so binding only assigns values.
     */
    public class PendingItemViewHolder extends RecyclerView.ViewHolder {

        public TextView nameText;
        public TextView subcategoryText;
        public TextView transactionIdText;
        public TextView totalItemsText;
        public TextView totalText;
        public TextView totalValueText;
        public TextView trackerText;
        public ImageView imageView;

        public View parentLayout;

        public PendingItemViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.item_nama);
            subcategoryText = itemView.findViewById(R.id.item_subkategori);
            transactionIdText = itemView.findViewById(R.id.item_id_transaksi);
            totalItemsText = itemView.findViewById(R.id.item_total_items);
            totalText = itemView.findViewById(R.id.item_total);
            totalValueText = itemView.findViewById(R.id.item_total_val);
            trackerText = itemView.findViewById(R.id.item_tracker);
            imageView = itemView.findViewById(R.id.item_image);
            parentLayout = itemView.findViewById(R.id.lyt_parent);

        }
    }

    public static class PendingProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public PendingProgressViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 0 denotes a placeholder and 1 a real order; onCreateViewHolder chooses the layout from
        // it.
        return (items.get(position).isLoadingItem) ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        // inflate if regular item
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_pesanan_fragment_tab_pending_item, parent, false);
            viewHolder = new PendingItemViewHolder(view);
        } else {
            // Any type other than 1, which here means 0, gets the progress layout.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progress, parent, false);
            viewHolder = new PendingProgressViewHolder(view);
        }

        return viewHolder;
    }

    /**
     * Picks the highest of the per-span last-visible positions; with {3, 4, 2} the result is 4.
     * positions[0] seeds the maximum, so the array must not be empty.
     */
    public final int findMaxPosition(int[] positions) {
        int max = positions[0];
        for (int pos: positions) {
            if(max < pos) max = pos;
        }
        return max;
    }

    /**
     * The placeholder is removed before the insert position is read, so the new orders take its
     * place. Example: 8 orders plus a placeholder is 9 entries; after removal positionStart is 8,
     * and 4 new orders are announced at 8 to 11. The loading flag is also cleared here.
     */
    public void appendItems(List<Order> items) {
        removeLoadingItem();
        int positionStart = getItemCount();
        int itemCount = items.size();
        this.items.addAll(items);
        notifyItemRangeInserted(positionStart, itemCount);
    }

    /**
     * The listener is added only for a StaggeredGridLayoutManager; with another layout manager no
     * page request is ever made.
     */
    public final void setupLoadMore(RecyclerView recyclerView) {
        if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            final StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // load more when the last item is reached
                    int[] pos = layoutManager.findLastVisibleItemPositions(null);
                    // Spans end at different positions, so the largest of them is the last item
                    // actually on screen.
                    int last_pos = findMaxPosition(pos);
                    // All three checks must hold: nothing pending, the final entry visible, and a
                    // listener present.
                    if (!loading && last_pos == getItemCount() - 1 && loadMoreListener != null) {
                        // current total items / page size
                        int current_page = getItemCount() / pageSize;
                        loadMoreListener.onLoadMore(current_page);

                        // Set after the call, so later scroll events are dropped until the flag is
                        // reset.
                        loading = true;
                    }
                }
            });
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Each attach adds another scroll listener.
        setupLoadMore(recyclerView);
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // Final so the click handler captures the Order for this position.
        final Order item = items.get(position);

        if (holder instanceof PendingItemViewHolder) {
            final PendingItemViewHolder view = (PendingItemViewHolder) holder;
            view.nameText.setText(item.name);
            view.subcategoryText.setText(item.subcategory);
            // The id is shown with a leading "#"; totalText gets totalValue formatted by
            // AppUtils.formatRupiah, while totalValueText gets it raw.
            view.transactionIdText.setText("#" + item.transactionId);
            view.totalText.setText(String.format("%s", AppUtils.formatRupiah(item.totalValue)));
            view.totalItemsText.setText(item.totalItems);
            view.totalValueText.setText(item.totalValue);
            view.trackerText.setText(item.tracker);

            // Get image from glide load
            RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(AppHelper.getProductImageUrl(item.imageUrl));
            // Centre-cropped, disk-cached as both source and transformed image, with the bundled
            // placeholder shown until the image arrives.
            requestBuilder.apply(new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.image300_300));
            requestBuilder.into(view.imageView);

            view.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are ignored until a listener is set; the field is read at click time,
                    // not at bind time.
                    if (itemClickListener == null) return;
                    itemClickListener.onItemClick(v, item, position);
                }
            });

        } else {
            PendingProgressViewHolder view = (PendingProgressViewHolder) holder;
            view.progressBar.setIndeterminate(true);
        }

        // the loading item spans the full width
        boolean isLoadingItem = (item.isLoadingItem);
        // Casting needs a StaggeredGridLayoutManager, whose LayoutParams hold the full-span
        // setting.
        StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        if (isLoadingItem) {
            layoutParams.setFullSpan(true);
        } else {
            layoutParams.setFullSpan(false);
        }
    }

    /**
     * Clears loading first, then removes each placeholder entry found while scanning the list and
     * notifies RecyclerView of each removal at its index.
     */
    public void removeLoadingItem() {
        loading = false;
        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i).isLoadingItem) {
                items.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    public void addLoadingItem() {
        // An empty list gets no placeholder, so no spinner shows before the first page.
        if (getItemCount() == 0) return;
        // The placeholder is added as the last entry; setting loading afterwards keeps the scroll
        // listener from requesting another page meanwhile.
        items.add(new Order(true));
        notifyItemInserted(getItemCount() - 1);
        loading = true;
    }

    public void setItemClickListener(PendingOnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
    public void setLoadMoreListener(PendingOnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }
}
