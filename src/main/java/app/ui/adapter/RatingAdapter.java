/*
 * Runs a paged list of Checkout records in a staggered grid as rating rows, each with a profile
 * image, name, comment, date and star value, plus a progress row while the next page loads. An
 * entry whose enabled flag is true serves as the loading placeholder. Attaching the adapter adds a
 * scroll listener. When the final position becomes visible and nothing is pending, it calls
 * onLoadMore with the item count divided by spanCount and sets loading. addLoadingItem appends a
 * placeholder; appendItems removes it, clears the flag and inserts the new page. Rows take no
 * clicks.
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

import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import app.home.AppHelper;
import app.format.FileUtils;
import app.order.model.Checkout;

import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.List;

public class RatingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set when a page is requested or a placeholder is added; only removeLoadingItem clears it,
     * and appendItems calls that.
     */
    public boolean loading;
    /**
     * Used only as the divisor for the page number passed to onLoadMore; it must be positive once
     * loading can trigger.
     */
    public int spanCount = 0;
    /**
     * The constructor replaces this list with the caller's, so both share the same entries,
     * placeholders included.
     */
    public List<Checkout> items = new ArrayList<>();
    public RatingOnLoadMoreListener loadMoreListener = null;

    public Context context;

    public RatingAdapter(Context context, int spanCount, List<Checkout> items) {
        this.items = items;
        this.spanCount = spanCount;
        this.context = context;
    }

    /**
     * Gets the item count divided by spanCount, taken when the end of the list is reached.
     */
    public interface RatingOnLoadMoreListener {
        void onLoadMore(int current_page);
    }

    /**
     * Finds the rating row's views once per inflated layout.
     */
    public class RatingItemViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public TextView nameText;
        public TextView commentText;
        public TextView dateText;
        public AppCompatRatingBar ratingBar;

        public RatingItemViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.image_profile);
            nameText = itemView.findViewById(R.id.rate_name);
            commentText = itemView.findViewById(R.id.rate_comment);
            dateText = itemView.findViewById(R.id.rate_date);
            ratingBar = itemView.findViewById(R.id.rate_star);
        }
    }

    public static class RatingProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public RatingProgressViewHolder(View itemView) {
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
        // enabled set to true marks a placeholder (type 0); false marks a real rating row (type
        // 1).
        return (items.get(position).enabled) ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        // inflate if regular item
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_shop_produk_detail_rating_item, parent, false);
            viewHolder = new RatingItemViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progress, parent, false);
            viewHolder = new RatingProgressViewHolder(view);
        }

        return viewHolder;
    }

    /**
     * Returns the highest of the per-span last-visible positions, e.g. {5, 6} gives 6;
     * positions[0] seeds it, so the array must not be empty.
     */
    public final int findMaxPosition(int[] positions) {
        int max = positions[0];
        for (int pos: positions) {
            if(max < pos) max = pos;
        }
        return max;
    }

    /**
     * The placeholder is removed before the insert point is read. Example: 6 rows plus a
     * placeholder is 7 entries; removal leaves 6, and 3 new rows are announced at 6 to 8. This
     * also clears the loading flag.
     */
    public void appendItems(List<Checkout> items) {
        removeLoadingItem();
        int positionStart = getItemCount();
        int itemCount = items.size();
        this.items.addAll(items);
        notifyItemRangeInserted(positionStart, itemCount);
    }

    public final void setupLoadMore(RecyclerView recyclerView) {
        // Only a StaggeredGridLayoutManager gets the listener; with another layout manager no page
        // is requested.
        if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            final StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // load more when the last item is reached
                    int lastPosition = findMaxPosition(layoutManager.findLastVisibleItemPositions(null));
                    // The call happens only when nothing is pending, the last entry is visible and
                    // a listener is set.
                    if (!loading && lastPosition == getItemCount() - 1 && loadMoreListener != null) {
                        // current total items / span count
                        int current_page = getItemCount() / spanCount;
                        loadMoreListener.onLoadMore(current_page);

                        // Set after the call, so later scroll events do nothing until the flag is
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

        final Checkout item = items.get(position);

        if (holder instanceof RatingItemViewHolder) {
            final RatingItemViewHolder view = (RatingItemViewHolder) holder;

            // Falls back to "default.jpg" when item.date is shorter than 10 characters. Otherwise
            // the image name is item.date with its extension removed by FileUtils.removeExtension,
            // plus ".webp". item.date must be non-null because length() is called on it.
            String profileImage = "default.jpg";
            if (item.date.length() >= 10) {
                profileImage = FileUtils.removeExtension(item.date) + ".webp";
            }

            // Get image from glide load
            RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(AppHelper.getProfileImageUrl(profileImage));
            // Centre-crops, caches on disk and shows the anonymous-profile drawable until the
            // image loads.
            requestBuilder.apply(new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.anonymous_profile));
            requestBuilder.into(view.imageView);

            // Fields are shown as stored: id as name, status as comment, method formatted by
            // AppHelper.formatDateTime as date, and amount as stars.
            view.nameText.setText(item.id);
            view.commentText.setText(item.status);
            view.dateText.setText(AppHelper.formatDateTime(item.method));
            // amount must be a numeric string, e.g. "4.5" gives 4.5 stars; Float.parseFloat throws
            // NumberFormatException on anything else.
            view.ratingBar.setRating(Float.parseFloat(item.amount));

        } else {
            RatingProgressViewHolder view = (RatingProgressViewHolder) holder;
            view.progressBar.setIndeterminate(true);
        }

        // the loading item spans the full width
        boolean isLoadingItem = (item.enabled);
        // The cast needs a StaggeredGridLayoutManager; both branches below set the span so it
        // matches the entry now bound.
        StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        if (isLoadingItem) {
            layoutParams.setFullSpan(true);
        } else {
            layoutParams.setFullSpan(false);
        }
    }

    /**
     * Clears loading, then scans the list, removing each entry with enabled set and notifying
     * RecyclerView of each removal at its index.
     */
    public void removeLoadingItem() {
        loading = false;
        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i).enabled) {
                items.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    public void addLoadingItem() {
        // An empty list gets no placeholder, so no spinner shows before the first page.
        if (getItemCount() == 0) return;
        // A Checkout built with true is added last as the placeholder, and setting loading keeps
        // the scroll listener from firing until it is removed.
        items.add(new Checkout(true));
        notifyItemInserted(getItemCount() - 1);
        loading = true;
    }

    public void setLoadMoreListener(RatingOnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }
}
