package easy.fw;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays all items out at once in a grid of a fixed column count, each cell an equal share of the
 * width, each row as high as its tallest cell. Meant for small grids that fit on screen.
 */
public class FixedGridLayoutManager extends RecyclerView.LayoutManager {
    private int columnCount = 1;

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / columnCount;
        int top = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < state.getItemCount(); i++) {
            int column = i % columnCount;
            if (column == 0) {
                top += rowHeight;
                rowHeight = 0;
            }
            View view = recycler.getViewForPosition(i);
            addView(view);
            view.measure(View.MeasureSpec.makeMeasureSpec(cellWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int left = getPaddingLeft() + column * cellWidth;
            layoutDecorated(view, left, top, left + cellWidth, top + view.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, view.getMeasuredHeight());
        }
    }
}
