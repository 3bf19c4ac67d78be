/*
 * Keeps a RecyclerView that drops its adapter each time it leaves a window; the three constructors
 * only pass their arguments on to RecyclerView.
 */
package com.mivorio.dev679314.app844633;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with true clears the adapter and also removes and recycles the current item
        // views.
        swapAdapter(null, true);
    }
}
