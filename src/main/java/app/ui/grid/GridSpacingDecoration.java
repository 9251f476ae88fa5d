/*
 * Computes insets for each RecyclerView grid cell from its column, so every column gets the same
 * width and the gaps are equal. Column and row come from the adapter position and spanCount, so
 * each item counts as one span.
 */
package app.ui.grid;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

// Equal spacing between grid cells; with includeEdge the outer edges are padded as well.
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    public int spanCount;
    public int spacing;
    public boolean includeEdge;

    public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;

        if (includeEdge) {
            // Example with spanCount 3 and spacing 30: columns 0, 1 and 2 get left/right insets of
            // 30/10, 20/20 and 10/30. Every inner gap and both outer edges come to 30.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;

            // Only the first row gets a top inset, while every row gets a bottom one, so the rows
            // are separated by spacing exactly once.
            if (position < spanCount) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        } else {
            // Same example without edges: columns 0, 1 and 2 get 0/20, 10/10 and 20/0. The inner
            // gaps are 30 and the outer edges 0.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;

            // Every row except the first gets a top inset, and there is no bottom inset in this
            // mode.
            if (position >= spanCount) {
                outRect.top = spacing;
            }

        }
    }
}
