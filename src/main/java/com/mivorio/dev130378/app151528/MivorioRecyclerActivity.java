package com.mivorio.dev130378.app151528;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A page whose content is a RecyclerView (R.id.recycler) of the items of a cursor. The page says
 * how the grid is laid out: its spans per orientation, how wide an item must be, and the spacing
 * around items.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {
    protected RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;

    protected abstract RecyclerView.Adapter createAdapter();

    public abstract ItemBindingUtils getItemBindingUtils();

    /** Spacing around each item in dp, used when getDecorationType() is 1. */
    protected abstract float getDecorationSize();

    /** 1: spacing of getDecorationSize() around each item; anything else: none. */
    protected abstract int getDecorationType();

    /** The columns of the grid when getLayoutStyle() is not 0. */
    protected abstract int getLayoutColumns();

    /** Whether an item widens to fill its row when no further item fits beside it. */
    protected abstract boolean getLayoutMatchNaturalSpanSize();

    /** The widest an item may be in dp; 0 for no limit. */
    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    /** The narrowest an item may be in dp. */
    protected abstract float getLayoutMinSpanSize();

    /** The fewest spans an item takes. */
    protected abstract int getLayoutMinSpans();

    /** 0: a grid fitted to the screen's width; anything else: getLayoutColumns() columns. */
    protected abstract int getLayoutStyle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        adapter = createAdapter();
        recyclerView.setLayoutManager(createLayoutManager());
        if (getDecorationType() == 1) {
            final int space = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(space, space, space, space);
                }
            });
        }
        recyclerView.setAdapter(adapter);
    }

    private RecyclerView.LayoutManager createLayoutManager() {
        if (getLayoutStyle() != 0) {
            return new GridLayoutManager(this, getLayoutColumns());
        }
        Configuration config = getResources().getConfiguration();
        final int spans = (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        float spanWidth = Math.max(1, config.screenWidthDp) / (float) spans;
        int itemSpans = Math.max(getLayoutMinSpans(), (int) Math.ceil(getLayoutMinSpanSize() / spanWidth));
        if (getLayoutMaxSpanSize() > 0) {
            itemSpans = Math.min(itemSpans, Math.max(1, (int) (getLayoutMaxSpanSize() / spanWidth)));
        }
        itemSpans = Math.min(itemSpans, spans);
        if (getLayoutMatchNaturalSpanSize()) {
            itemSpans = spans / (spans / itemSpans);
        }
        final int spanSize = itemSpans;
        GridLayoutManager layoutManager = new GridLayoutManager(this, spans);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return spanSize;
            }
        });
        return layoutManager;
    }

    protected void swapCursor(Cursor cursor) {
        ((ItemGridAdapter) adapter).swapCursor(cursor);
    }
}
