/* Stand-in for the leochuan ScaleLayoutManager (not served in this build): a LinearLayoutManager that scales items by distance from the centre. */
package com.leochuan;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ScaleLayoutManager extends LinearLayoutManager {
    private final float minScale;
    /**
     * Stored but never used in layout here, whereas the library spaces items by this amount.
     */
    private final int itemSpace;

    public ScaleLayoutManager(Builder builder) {
        super(builder.context, builder.orientation, false);
        this.minScale = builder.minScale;
        this.itemSpace = builder.itemSpace;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        rescaleChildren();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        rescaleChildren();
        return scrolled;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        rescaleChildren();
        return scrolled;
    }

    /**
     * The library lays items out with its own manager rather than LinearLayoutManager; this stub
     * only rescales the children LinearLayoutManager has already placed.
     */
    private void rescaleChildren() {
        boolean horizontal = getOrientation() == RecyclerView.HORIZONTAL;
        float listCentre = horizontal
                ? getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f
                : getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float half = horizontal ? getWidth() / 2f : getHeight() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == null) {
                continue;
            }
            float childCentre = horizontal
                    ? (getDecoratedLeft(child) + getDecoratedRight(child)) / 2f
                    : (getDecoratedTop(child) + getDecoratedBottom(child)) / 2f;
            float fraction = half > 0 ? Math.min(1f, Math.abs(childCentre - listCentre) / half) : 0f;
            float scale = 1f - (1f - minScale) * fraction;
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }

    public static class Builder {
        private final Context context;
        private final int itemSpace;
        private float minScale = 0.8f;
        private int orientation = RecyclerView.HORIZONTAL;

        public Builder(Context context, int itemSpace) {
            this.context = context;
            this.itemSpace = itemSpace;
        }

        public Builder setMinScale(float minScale) {
            this.minScale = minScale;
            return this;
        }

        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }
    }
}
