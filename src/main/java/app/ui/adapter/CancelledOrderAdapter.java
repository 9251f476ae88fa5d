/*
 * Lists cancelled Order rows in a StaggeredGridLayoutManager grid and requests more pages when the
 * user scrolls to the end. The scroll listener added on attach calls onLoadMore with a page number
 * from the row count and raises the loading flag. addProgressItem appends an Order whose progress
 * flag marks it as a spinner row, and addItems clears that row and the flag before appending
 * fetched orders. Binding fills order text and the product image, and sets full span only for the
 * spinner row.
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

import app.format.AppUtils;
import app.home.AppHelper;
import app.order.model.Order;
import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.List;

public class CancelledOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Taps are ignored while this is null, because onClick returns before calling it.
     */
    private OnItemClickListener itemClickListener;
    /**
     * Row count is divided by this to get the page number, so it must be non-zero once load-more
     * can fire, or ArithmeticException is thrown.
     */
    private int pageSize = 0;
    /**
     * The constructor swaps in the caller's list without copying it, so every later add or remove
     * also changes that list.
     */
    private List<Order> items = new ArrayList<>();
    /**
     * Guards against repeated onLoadMore calls. It is set by the scroll listener and by
     * addProgressItem, and cleared only in removeProgressItem.
     */
    private boolean loading;

    public interface OnItemClickListener {
        void onItemClick(View view, Order model, int pos);
    }

    public void setItemClickListener(final CancelledOrderAdapter.OnItemClickListener mItemClickListener) {
        this.itemClickListener = mItemClickListener;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int current_page);
    }

    /**
     * Left null, the end-of-list check passes but nothing is called and loading stays false.
     */
    private OnLoadMoreListener loadMoreListener = null;
    private Context context;

    public CancelledOrderAdapter(Context context, int pageSize, List<Order> items) {
        this.items = items;
        this.pageSize = pageSize;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Orders with progress false are type 1 (order layout); the spinner row is type 0.
        return (!items.get(position).progress) ? 1 : 0;
    }


    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progress_bar);
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_pesanan_fragment_tab_batal_item, parent, false);
            vh = new CancelledOrderViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progress, parent, false);
            vh = new ProgressViewHolder(v);
        }
        return vh;
    }


    /**
     * Picks the furthest last-visible position across the grid's columns, e.g. {4, 6} gives 6. It
     * reads index 0 first, so the array cannot be empty.
     */
    private int findMaxValue(int[] array) {
        int value = array[0];
        for (int k : array) {
            if (value < k) value = k;
        }
        return value;
    }

    // Add a list of items
    public void addItems(List<Order> newItems) {
        // Removing the spinner first makes initPosition the index just past the real orders, so
        // the new range begins there: 10 orders plus a spinner, plus 5 new, gives an insert of 5
        // rows at 10.
        removeProgressItem();
        int initPosition = getItemCount();
        int sizeAdded = newItems.size();
        items.addAll(newItems);
        notifyItemRangeInserted(initPosition, sizeAdded);
    }

    private void attachScrollListener(RecyclerView rv) {
        // Only a staggered grid gets a scroll listener; any other layout manager never triggers
        // paging.
        if (rv.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            final StaggeredGridLayoutManager lm = (StaggeredGridLayoutManager) rv.getLayoutManager();
            // No reference to this listener is kept, and each attach adds a new one.
            rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int[] last = lm.findLastVisibleItemPositions(null);
                    int lastVisibleItem = findMaxValue(last);
                    // Fires when the lowest visible row is the last one, e.g. position 14 of 15
                    // rows, and no load is pending.
                    if (!loading && lastVisibleItem == getItemCount() - 1) {
                        if (loadMoreListener != null) {
                            // Integer division, so 15 rows at pageSize 10 gives page 1.
                            int current_page = getItemCount() / pageSize;
                            loadMoreListener.onLoadMore(current_page);
                            loading = true;
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        attachScrollListener(recyclerView);
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final Order order = items.get(position);
        if (holder instanceof CancelledOrderViewHolder) {
            final CancelledOrderViewHolder tvh = (CancelledOrderViewHolder) holder;
            tvh.name.setText(order.name);
            tvh.subcategory.setText(order.subcategory);
            // The transaction id is shown with a leading "#".
            tvh.transactionId.setText("#" + order.transactionId);
            // The total appears twice: here as the string from AppUtils.formatRupiah, and below as
            // the unformatted value.
            tvh.total.setText(String.format("%s", AppUtils.formatRupiah(order.total)));
            tvh.totalItems.setText(order.totalItems);
            tvh.totalValue.setText(order.total);
            tvh.tracker.setText(order.tracker);

            // The product image is center-cropped, cached on disk in all forms, and shown over a
            // placeholder until loaded.
            RequestBuilder<Drawable> thumbnailRequest = Glide.with(context).load(AppHelper.getProductImageUrl(order.image));
            thumbnailRequest.apply(new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.image300_300));
            thumbnailRequest.into(tvh.image);

            tvh.parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener == null) return;
                    // Passes the order and the position captured at bind time.
                    itemClickListener.onItemClick(view, order, position);
                }
            });
        } else {
            ProgressViewHolder vh = (ProgressViewHolder) holder;
            vh.progressBar.setIndeterminate(true);
        }
        // The spinner row takes the full grid width; other rows are set back to one span because
        // recycled views keep their old params. The cast requires StaggeredGridLayoutManager
        // params.
        boolean fullSpan = order.progress;
        StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        if (fullSpan) {
            params.setFullSpan(true);
        } else {
            params.setFullSpan(false);
        }
    }

    public void removeProgressItem() {
        // Clearing the flag here lets the next scroll to the end request another page.
        loading = false;
        // The bound is re-read after each removal, because the list shrinks.
        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i).progress) {
                items.remove(i);
                notifyItemRemoved(i);
            }
        }
    }


    public void addProgressItem() {
        // Nothing is added, and loading is not raised, when the list is empty.
        if (getItemCount() != 0) {
            items.add(new Order(true));
            // The appended spinner is now at index count minus one.
            notifyItemInserted(getItemCount() - 1);
            loading = true;
        }
    }

    /**
     * Resolves every order field view once, when the holder is created.
     */
    public class CancelledOrderViewHolder extends RecyclerView.ViewHolder {
        TextView name, subcategory, transactionId, totalItems, total, tracker, totalValue;
        ImageView image;
        View parent;

        public CancelledOrderViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.item_nama);
            subcategory = v.findViewById(R.id.item_subkategori);
            transactionId = v.findViewById(R.id.item_id_transaksi);
            totalItems = v.findViewById(R.id.item_total_items);
            total = v.findViewById(R.id.item_total);
            totalValue = v.findViewById(R.id.item_total_val);
            tracker = v.findViewById(R.id.item_tracker);
            image = v.findViewById(R.id.item_image);
            parent = v.findViewById(R.id.lyt_parent);
        }

    }
}
