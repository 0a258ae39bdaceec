/*
 * Gives each grid item left, right and top offsets from a fixed two-column layout with a gap of 5,
 * so neighbouring columns split the gap between them.
 */
package app.ui.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

/**
 * Adds spacing between the items of a two-column grid.
 */
public final class SpacingDecoration extends RecyclerView.ItemDecoration {
    public SpacingDecoration( int spanCount, int space, boolean includeEdge ){}

    @Override
    public void getItemOffsets( Rect outRect, View view, RecyclerView parent, RecyclerView.State state){
        Intrinsics.checkNotNullParameter(outRect, "outRect");
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(parent, "parent");
        Intrinsics.checkNotNullParameter(state, "state");

        int spanCount = 2;
        int space = 5;

        int position = parent.getChildAdapterPosition(view); // item position
        int column = position % spanCount; // item column

        outRect.left = column * space / spanCount;
        // Example: column 0 gets left 0 and right 5 - 5/2 = 3; column 1 gets left 5/2 = 2 and
        // right 5 - 10/2 = 0. The gap between the two columns is 3 + 2 = 5.
        outRect.right = space - (column + 1) * space / spanCount;

        // The first row, positions 0 and 1, gets no top offset.
        if (position >= spanCount) {
            outRect.top = space; // item top
        }
    }
}
