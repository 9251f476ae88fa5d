/*
 * Runs a paged list of Order records in a staggered grid, with a spinner row at the end while more
 * are fetched. The adapter shares the caller's list and keeps one loading flag. When the adapter
 * is attached, a scroll listener is added; once the last visible position is the list's end and no
 * load is pending, it calls onLoadMore with a page number and sets the flag. addLoadingItem
 * appends a placeholder that draws as a full-width spinner. appendItems removes that placeholder,
 * clears the flag and adds the new page, so the next scroll to the end can trigger again.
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

public class FailedOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Gates the scroll trigger: set when a page is requested or a spinner is added, and cleared
     * only in removeLoadingItem, which appendItems calls, so onLoadMore does not fire again until
     * then.
     */
    public boolean loading;
    public FailedOnItemClickListener itemClickListener;
    /**
     * Divisor for the page number passed to onLoadMore; it must be positive once the scroll
     * listener can fire.
     */
    public int pageSize = 0;
    /**
     * Replaced in the constructor by the caller's list, so adapter and caller share one list in
     * which loading placeholders sit beside real orders.
     */
    public List<Order> items = new ArrayList<>();
    public FailedOnLoadMoreListener loadMoreListener = null;

    public Context context;

    public FailedOrderAdapter(Context context, int pageSize, List<Order> items) {
        this.items = items;
        this.pageSize = pageSize;
        this.context = context;
    }

    /**
     * Receives the page number, computed as the item count divided by pageSize at the moment the
     * end of the list is reached.
     */
    public interface FailedOnLoadMoreListener {
        void onLoadMore(int current_page);
    }

    /**
     * Receives the clicked row view, its Order and the adapter position captured when that row was
     * bound.
     */
    public interface FailedOnItemClickListener {
        void onItemClick(View view, Order obj, int pos);
    }

    /**
     * Looks up the order card's views once per inflated layout so each bind only sets values.
     */
    public class FailedItemViewHolder extends RecyclerView.ViewHolder {

        public TextView nameText;
        public TextView subcategoryText;
        public TextView transactionIdText;
        public TextView totalItemsText;
        public TextView totalText;
        public TextView totalValueText;
        public TextView trackerText;
        public ImageView imageView;

        public View parentLayout;

        public FailedItemViewHolder(View itemView) {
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

    public static class FailedProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public FailedProgressViewHolder(View itemView) {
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
        // Type 0 marks a loading placeholder and type 1 a real order; onCreateViewHolder picks the
        // layout from this value.
        return (items.get(position).isLoadingItem) ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        // inflate if regular item
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_pesanan_fragment_tab_gagal_terkirim_item, parent, false);
            viewHolder = new FailedItemViewHolder(view);
        } else {
            // Every type other than 1, so type 0, gets the shared progress layout.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progress, parent, false);
            viewHolder = new FailedProgressViewHolder(view);
        }

        return viewHolder;
    }

    /**
     * Returns the largest of the per-span last-visible positions, e.g. {7, 9} gives 9, the last
     * visible adapter position overall; the array needs at least one element because positions[0]
     * seeds the maximum.
     */
    public final int findMaxPosition(int[] positions) {
        int max = positions[0];
        for (int pos: positions) {
            if(max < pos) max = pos;
        }
        return max;
    }

    /**
     * Removes the spinner before measuring the insert point, so new orders start where it was.
     * Example: 10 orders plus a spinner is 11 entries; after removal positionStart is 10, and 5
     * new orders are announced as inserted at 10 to 14. The loading flag is cleared along the way.
     */
    public void appendItems(List<Order> items) {
        removeLoadingItem();
        int positionStart = getItemCount();
        int itemCount = items.size();
        this.items.addAll(items);
        notifyItemRangeInserted(positionStart, itemCount);
    }

    /**
     * Only a StaggeredGridLayoutManager gets the scroll listener; with any other layout manager
     * onLoadMore is never called.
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
                    // A staggered grid reports one last-visible position per span, so the maximum
                    // is taken to find the true last item.
                    int last_pos = findMaxPosition(pos);
                    // The flag blocks repeat calls while a page is pending, the position test
                    // fires only at the very last entry, and without a listener nothing happens.
                    if (!loading && last_pos == getItemCount() - 1 && loadMoreListener != null) {
                        // current total items / page size
                        int current_page = getItemCount() / pageSize;
                        loadMoreListener.onLoadMore(current_page);

                        // Set after the callback, so later scroll events are ignored until
                        // removeLoadingItem or appendItems resets it.
                        loading = true;
                    }
                }
            });
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Runs on each attach and adds a new scroll listener every time.
        setupLoadMore(recyclerView);
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // Held final so the click handler below reports the Order bound here.
        final Order item = items.get(position);

        if (holder instanceof FailedItemViewHolder) {
            final FailedItemViewHolder view = (FailedItemViewHolder) holder;
            view.nameText.setText(item.name);
            view.subcategoryText.setText(item.subcategory);
            // The id gets a leading "#"; totalText shows totalValue through AppUtils.formatRupiah,
            // while totalValueText shows the same value unformatted.
            view.transactionIdText.setText("#" + item.transactionId);
            view.totalText.setText(String.format("%s", AppUtils.formatRupiah(item.totalValue)));
            view.totalItemsText.setText(item.totalItems);
            view.totalValueText.setText(item.totalValue);
            view.trackerText.setText(item.tracker);

            // Get image from glide load
            RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(AppHelper.getProductImageUrl(item.imageUrl));
            // Centre-crops, caches both source and transformed images on disk, and shows the
            // bundled placeholder until the load completes.
            requestBuilder.apply(new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.image300_300));
            requestBuilder.into(view.imageView);

            view.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks do nothing while no item click listener is set; the field is read at
                    // click time, so a listener set later still takes effect.
                    if (itemClickListener == null) return;
                    itemClickListener.onItemClick(v, item, position);
                }
            });

        } else {
            FailedProgressViewHolder view = (FailedProgressViewHolder) holder;
            view.progressBar.setIndeterminate(true);
        }

        // the loading item spans the full width
        boolean isLoadingItem = (item.isLoadingItem);
        // The cast requires the RecyclerView to use a StaggeredGridLayoutManager, whose
        // LayoutParams carry the full-span setting.
        StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        if (isLoadingItem) {
            layoutParams.setFullSpan(true);
        } else {
            layoutParams.setFullSpan(false);
        }
    }

    /**
     * Clears the loading flag first. It then scans items, removing each isLoadingItem entry and
     * notifying RecyclerView of the removal at that index.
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
        // Does nothing on an empty list, so no spinner appears before the first page arrives.
        if (getItemCount() == 0) return;
        // The placeholder goes last and loading is set, so the scroll listener stays quiet until
        // the spinner is removed.
        items.add(new Order(true));
        notifyItemInserted(getItemCount() - 1);
        loading = true;
    }

    public void setItemClickListener(FailedOnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
    public void setLoadMoreListener(FailedOnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }
}
