/*
 * Displays NotificationItem rows in a StaggeredGridLayoutManager grid and fetches further pages
 * through an end-of-list scroll listener registered on attach. That listener calls onLoadMore once
 * per pending load, guarded by the loading flag that addProgressItem and the listener raise and
 * removeProgressItem clears. addItems strips the spinner row and appends new notifications to the
 * caller's list. Each bind shows the row's read or unread look from readStatus, and a tap switches
 * it to the read look before calling the click listener.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.home.AppHelper;
import app.order.model.NotificationItem;
import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * While null, a tap neither changes the row's look nor calls anything.
     */
    private OnItemClickListener itemClickListener;
    /**
     * Used as the divisor for the page number, so a zero here throws ArithmeticException when
     * load-more fires.
     */
    private int pageSize = 0;
    /**
     * Taken from the constructor without copying, so changes made here also reach the caller's
     * list.
     */
    private List<NotificationItem> items = new ArrayList<>();
    /**
     * Once raised, scrolling at the end stops calling onLoadMore until removeProgressItem clears
     * it.
     */
    private boolean loading;

    public interface OnItemClickListener {
        void onItemClick(View view, NotificationItem model, int pos);
    }

    public void setItemClickListener(final NotificationAdapter.OnItemClickListener mItemClickListener) {
        this.itemClickListener = mItemClickListener;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int current_page);
    }

    /**
     * If this stays null, reaching the end has no effect and loading is not raised.
     */
    private OnLoadMoreListener loadMoreListener = null;
    private Context context;

    public NotificationAdapter(Context context, int pageSize, List<NotificationItem> items) {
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
        // Type 1 is a notification row and type 0 the spinner row marked by progress true.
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
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_notification_item, parent, false);
            vh = new NotificationViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progress, parent, false);
            vh = new ProgressViewHolder(v);
        }
        return vh;
    }


    /**
     * Takes the maximum over the per-column last visible positions, e.g. {11, 12} gives 12. It
     * reads element 0 first, so the array needs at least one value.
     */
    private int findMaxValue(int[] array) {
        int value = array[0];
        for (int k : array) {
            if (value < k) value = k;
        }
        return value;
    }

    // Add a list of items
    public void addItems(List<NotificationItem> newItems) {
        // The spinner goes first, so the inserted range starts right after the real items: 20
        // items plus a spinner, plus 10 new, gives an insert of 10 rows at 20.
        removeProgressItem();
        int initPosition = getItemCount();
        int sizeAdded = newItems.size();
        items.addAll(newItems);
        notifyItemRangeInserted(initPosition, sizeAdded);
    }

    private void attachScrollListener(RecyclerView rv) {
        // A non-staggered layout manager gets no listener, and paging never starts.
        if (rv.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            final StaggeredGridLayoutManager lm = (StaggeredGridLayoutManager) rv.getLayoutManager();
            // A fresh listener is added on each attach and is not kept.
            rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int[] last = lm.findLastVisibleItemPositions(null);
                    int lastVisibleItem = findMaxValue(last);
                    // Fires only when the lowest visible row is the last row and no load is
                    // pending.
                    if (!loading && lastVisibleItem == getItemCount() - 1) {
                        if (loadMoreListener != null) {
                            // Integer division: 20 rows and pageSize 10 gives page 2.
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
        final NotificationItem model = items.get(position);
        if (holder instanceof NotificationViewHolder) {
            final NotificationViewHolder tvh = (NotificationViewHolder) holder;
            tvh.title.setText(model.title);
            // Visibility is reset on each bind so a recycled row always shows all three texts.
            tvh.title.setVisibility(View.VISIBLE);
            tvh.tagline.setText(model.tagline);
            tvh.tagline.setVisibility(View.VISIBLE);
            tvh.time.setText(AppHelper.formatDateTime(model.time));
            tvh.time.setVisibility(View.VISIBLE);

            tvh.parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener == null) return;
                    // The read look is applied at once, before the listener runs.
                    tvh.mainLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    tvh.image.setImageResource(R.drawable.img_mailopen);
                    itemClickListener.onItemClick(view, model, position);
                }
            });

            // Only the exact string "false" shows the unread look; any other value, such as
            // "true", shows the read look. Both branches set colour and icon, because a recycled
            // row keeps its previous state.
            if (model.readStatus.equals("false")) {
                tvh.mainLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.green_A100));
                tvh.image.setImageResource(R.drawable.img_mailnew);
            } else {
                tvh.mainLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                tvh.image.setImageResource(R.drawable.img_mailopen);
            }
        } else {
            ProgressViewHolder vh = (ProgressViewHolder) holder;
            vh.progressBar.setIndeterminate(true);
        }
        // The spinner row fills the grid width; data rows are set back to one span. The cast needs
        // StaggeredGridLayoutManager params.
        boolean fullSpan = model.progress;
        StaggeredGridLayoutManager.LayoutParams params =
                (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        if (fullSpan) {
            params.setFullSpan(true);
        } else {
            params.setFullSpan(false);
        }
    }

    public void removeProgressItem() {
        // The flag is cleared whether or not a spinner row exists.
        loading = false;
        // The list size is re-read each pass, because removals shrink it.
        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i).progress) {
                items.remove(i);
                notifyItemRemoved(i);
            }
        }
    }


    public void addProgressItem() {
        // An empty list gets no spinner, and loading is not raised.
        if (getItemCount() != 0) {
            items.add(new NotificationItem(true));
            // The new spinner row is last, at count minus one.
            notifyItemInserted(getItemCount() - 1);
            loading = true;
        }
    }

    /**
     * Finds the texts, the icon, the tap target and the background layout once per holder.
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder {
        TextView title, tagline, time;
        ImageView image;
        View parent, mainLayout;

        public NotificationViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.notif_title);
            tagline = v.findViewById(R.id.notif_tagline);
            time = v.findViewById(R.id.notif_waktu);
            image = v.findViewById(R.id.image_history);
            parent = v.findViewById(R.id.lyt_parent);
            mainLayout = v.findViewById(R.id.lyt_main_notif);
        }

    }
}
