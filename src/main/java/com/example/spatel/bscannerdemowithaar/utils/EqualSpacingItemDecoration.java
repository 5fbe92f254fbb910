package com.example.spatel.bscannerdemowithaar.utils;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts the same spacing, in pixels, around every item: the first item also gets it above, the
 * others only below, so the gap between two items equals the one at the edges.
 */
public class EqualSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int mSpacing;

    public EqualSpacingItemDecoration(int spacing) {
        mSpacing = spacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.left = mSpacing;
        outRect.right = mSpacing;
        outRect.top = position == 0 ? mSpacing : 0;
        outRect.bottom = mSpacing;
    }
}
