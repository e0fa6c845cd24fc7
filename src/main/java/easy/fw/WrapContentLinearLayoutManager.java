/*
 * A LinearLayoutManager whose layout pass catches IndexOutOfBoundsException, printing the stack
 * trace and ending that pass instead of letting the exception propagate.
 */
package easy.fw;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WrapContentLinearLayoutManager extends LinearLayoutManager {
    /**
     * Only the four-argument constructor used for XML inflation is provided.
     */
    public WrapContentLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(final RecyclerView.Recycler recycler, final RecyclerView.State state)
        {
        try
            {
            super.onLayoutChildren(recycler, state);
            }
        catch (final IndexOutOfBoundsException e)
            {
            e.printStackTrace();
            }
        }
    }
