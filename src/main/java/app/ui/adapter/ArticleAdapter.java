/*
 * Shows Article rows in a RecyclerView laid out by a StaggeredGridLayoutManager and asks for the
 * next page as the user scrolls. On attach it registers a scroll listener that calls the load-more
 * listener once the last row is visible, then raises the loading flag so the call is not repeated.
 * addProgressItem appends a spinner row, and addItems removes it, clears the flag and appends the
 * next page. The adapter works on the caller's own list, and each bound row's span comes from its
 * checked flag.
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
import app.order.model.Article;
import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Paged list of Article rows that may end in one loading row. An item whose checked flag is
 * true is that loading row, not data.
 */
public class ArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null until setItemClickListener is called; while null, taps on a row return early and do
     * nothing.
     */
    private OnItemClickListener itemClickListener;
    /**
     * Divisor for the page number sent to onLoadMore, so it must be non-zero by the time the end
     * of the list is reached, or the division throws ArithmeticException.
     */
    private int pageSize = 0;
    /**
     * Replaced by the constructor's list, which is kept, not copied, so addItems and the progress
     * methods also change the caller's list.
     */
    private List<Article> items = new ArrayList<>();
    /**
     * Raised by the load-more call or by addProgressItem, and lowered only by removeProgressItem.
     * While it is raised, further scrolling at the end of the list does not call onLoadMore again.
     */
    private boolean loading;

    public interface OnItemClickListener {
        void onItemClick(View view, Article model, int pos);
    }

    public void setItemClickListener(final ArticleAdapter.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int currentPage);
    }

    /**
     * With no load-more listener, reaching the end does nothing and loading stays false.
     */
    private OnLoadMoreListener loadMoreListener = null;
    private Context context;
    /**
     * Holds the listener most recently added by attachScrollListener, so detach can remove it;
     * stays null when the layout manager is not staggered.
     */
    private RecyclerView.OnScrollListener scrollListener;

    public ArticleAdapter(Context context, int pageSize, List<Article> items) {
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
        // Data rows are type 1 and the loading row is type 0; onCreateViewHolder chooses the
        // layout by these exact values.
        return (items.get(position).checked == false) ? 1 : 0;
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
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_more_item, parent, false);
            vh = new ArticleViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progress, parent, false);
            vh = new ProgressViewHolder(v);
        }
        return vh;
    }


    /**
     * Each span column reports its own last visible position, and the largest is the lowest row on
     * screen, e.g. {7, 9, 8} gives 9. The array must hold at least one value, since the first one
     * seeds the maximum.
     */
    private int findMaxValue(int[] array) {
        int value = array[0];
        for (int k : array) {
            if (value < k) value = k;
        }
        return value;
    }

    // Add a list of items
    public void addItems(List<Article> newItems) {
        // The spinner row is removed first so initPosition counts only data rows: with 10 articles
        // plus a spinner, adding 10 gives removal at 10, then an insert of 10 rows starting at 10.
        removeProgressItem();
        int initPosition = getItemCount();
        int sizeAdded = newItems.size();
        items.addAll(newItems);
        notifyItemRangeInserted(initPosition, sizeAdded);
    }

    private void attachScrollListener(RecyclerView rv) {
        // Other layout managers get no listener, so onLoadMore is never called for them.
        if (rv.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            final StaggeredGridLayoutManager lm = (StaggeredGridLayoutManager) rv.getLayoutManager();
            rv.addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Passing null lets the manager allocate an array sized to its span count.
                    int[] last = lm.findLastVisibleItemPositions(null);
                    int lastVisibleItem = findMaxValue(last);
                    // With 20 rows the listener fires only when the lowest visible position is 19
                    // and no load is pending.
                    if (!loading && lastVisibleItem == getItemCount() - 1) {
                        if (loadMoreListener != null) {
                            // Integer division: 20 rows with pageSize 10 gives page 2, and 25 rows
                            // also gives 2.
                            int currentPage = getItemCount() / pageSize;
                            loadMoreListener.onLoadMore(currentPage);
                            loading = true;
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        // Every attach registers a scroll listener of its own, and the detach removes it.
        attachScrollListener(recyclerView);
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnScrollListener(scrollListener);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final Article model = items.get(position);
        if (holder instanceof ArticleViewHolder) {
            ArticleViewHolder tvh = (ArticleViewHolder) holder;
            // The image is center-cropped, cached on disk in every form Glide offers, and shows a
            // placeholder until it loads.
            RequestBuilder<Drawable> thumbnailRequest = Glide.with(context).load(AppHelper.getNewsImageUrl(model.getImage()));
            thumbnailRequest.apply(new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.img_default));
            thumbnailRequest.into(tvh.image);
            tvh.title.setText(model.getTitle());
            tvh.tagline.setText(model.getTagline());
            tvh.parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener == null) return;
                    // The position passed is the one captured when this row was bound.
                    itemClickListener.onItemClick(view, model, position);
                }
            });
        } else {
            ProgressViewHolder vh = (ProgressViewHolder) holder;
            vh.progressBar.setIndeterminate(true);
        }
        // The loading row spans all columns so the spinner sits alone below the grid. The span is
        // set to false explicitly because a recycled view keeps its old layout params. The cast
        // needs StaggeredGridLayoutManager params, or it throws ClassCastException.
        boolean fullSpan = model.checked;
        StaggeredGridLayoutManager.LayoutParams params =
                (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        if (fullSpan) {
            params.setFullSpan(true);
        } else {
            params.setFullSpan(false);
        }
    }

    public void removeProgressItem() {
        // The flag is cleared even when no loading row is present.
        loading = false;
        // The bound is read again on each pass, because each removal shrinks the list.
        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i).checked) {
                items.remove(i);
                notifyItemRemoved(i);
            }
        }
    }


    public void addProgressItem() {
        // An empty list gets no spinner and the loading flag is left unchanged.
        if (getItemCount() != 0) {
            items.add(new Article(true));
            // After the append, the new row sits at count minus one.
            notifyItemInserted(getItemCount() - 1);
            loading = true;
        }
    }

    /**
     * Looks up the row's views once, so binding does not search the view tree each time.
     */
    public class ArticleViewHolder extends RecyclerView.ViewHolder {
        TextView title, tagline;
        ImageView image;
        View parent;

        public ArticleViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.article_image);
            title = v.findViewById(R.id.article_title);
            tagline = v.findViewById(R.id.article_tagline);
            parent = v.findViewById(R.id.lyt_parent);
        }

    }
}
