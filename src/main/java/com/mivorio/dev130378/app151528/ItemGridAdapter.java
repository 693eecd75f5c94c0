/*
 * Binds each cursor row to an rss_item card through the activity's ItemBindingUtils. It passes
 * card and share clicks to the two listeners, with the cursor first moved to that row. Without
 * paging, every bind reads a fresh Item from the cursor. With paging, getItem fills whole ten-row
 * pages on first use and keeps them in pages until the next full data change. swapCursor is the
 * only place the cursor is replaced, and its notifyDataSetChanged is also what empties the page
 * cache.
 */
package com.mivorio.dev130378.app151528;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.Request;

/**
 * The feed items of a cursor as a grid of cards: thumbnail, title, age, description and a share
 * button. With paging, rows are read from the cursor a page at a time into pooled ItemArrays,
 * which go back to the pool whenever the data changes.
 */
public class ItemGridAdapter extends RecyclerView.Adapter<ItemGridAdapter.ItemViewHolder> {
    private static final int PAGE_SIZE = 10;

    public interface OnItemOpenListener {
        void openItem(Cursor cursor, int position);
    }

    public interface OnItemShareListener {
        void shareItem(Cursor cursor, int position);
    }

    private final MivorioRecyclerActivity activity;
    private final OnItemOpenListener openListener;
    private final OnItemShareListener shareListener;
    /** Thumbnail height over width, from a "width:height" text such as "16:9". */
    private final float aspectRatio;
    private final ItemArrayPool pool;
    private final SparseArray<ItemArray> pages = new SparseArray<ItemArray>();
    private Cursor cursor;

    public ItemGridAdapter(MivorioRecyclerActivity activity, OnItemOpenListener openListener,
                           OnItemShareListener shareListener, boolean paging, String aspectRatio) {
        this.activity = activity;
        this.openListener = openListener;
        this.shareListener = shareListener;
        String[] sides = aspectRatio.split(":");
        // Height over width: "16:9" gives 9 / 16 = 0.5625. The text needs a number on each side of
        // a colon, or this throws.
        this.aspectRatio = Float.parseFloat(sides[1]) / Float.parseFloat(sides[0]);
        if (paging) {
            pool = new ItemArrayPool(PAGE_SIZE);
            // notifyDataSetChanged, as from swapCursor, reaches this observer, which returns the
            // cached pages before any row is read again; without it, pages built from the old
            // cursor would keep showing.
            pool.observer = new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    releasePages();
                }
            };
            registerAdapterDataObserver(pool.observer);
        } else {
            pool = null;
        }
    }

    /**
     * The loader that made the cursor closes the old one.
     */
    public void swapCursor(Cursor newCursor) {
        if (newCursor != cursor) {
            cursor = newCursor;
            notifyDataSetChanged();
        }
    }

    public Cursor getCursor() {
        return cursor;
    }

    Item getItem(int position) {
        if (pool == null) {
            cursor.moveToPosition(position);
            return new Item(cursor);
        }
        // Example: position 23 falls on page 2, whose rows 20 to 29 are read together, and is slot
        // 3 of that page.
        int pageIndex = position / PAGE_SIZE;
        ItemArray page = pages.get(pageIndex);
        if (page == null) {
            page = (ItemArray) pool.acquire();
            int first = pageIndex * PAGE_SIZE;
            // moveToPosition fails past the last row, so the final page is filled only up to the
            // cursor's count; with 23 rows, page 2 holds rows 20 to 22.
            for (int i = first; i < first + PAGE_SIZE && cursor.moveToPosition(i); i++) {
                page.set(i - first, new Item(cursor));
            }
            pages.put(pageIndex, page);
        }
        return page.get(position - pageIndex * PAGE_SIZE);
    }

    /**
     * Hands every cached page back to the pool and then forgets them all, so the next getItem
     * reads its rows again from the current cursor.
     */
    private void releasePages() {
        for (int i = 0; i < pages.size(); i++) {
            pool.release(pages.valueAt(i));
        }
        pages.clear();
    }

    @Override
    public int getItemCount() {
        return (cursor == null) ? 0 : cursor.getCount();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // The activity supplies the binder, which gets its Item through getItem, a cache hit when
        // paging and the page is loaded.
        activity.getItemBindingUtils().bindItem(holder, getItem(position));
    }

    @Override
    public void onViewRecycled(ItemViewHolder holder) {
        // Lets the binder drop what it loaded for this row, such as a thumbnail request, before
        // the holder shows another item.
        activity.getItemBindingUtils().unbindItem(holder);
    }

    public final class ItemViewHolder extends RecyclerView.ViewHolder implements RequestHolder, View.OnClickListener, View.OnLayoutChangeListener {
        public final ImageView thumb;
        public final TextView title;
        public final TextView date;
        public final TextView description;
        /**
         * Set by the binder and read back through RequestHolder, so unbinding can clear the load
         * this row started.
         */
        private Request request;

        ItemViewHolder(View view) {
            super(view);
            thumb = (ImageView) view.findViewById(R.id.thumb);
            title = (TextView) view.findViewById(R.id.title);
            date = (TextView) view.findViewById(R.id.date);
            description = (TextView) view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.findViewById(R.id.share).setOnClickListener(this);
            view.addOnLayoutChangeListener(this);
        }

        @Override
        public Request getRequest() {
            return request;
        }

        @Override
        public void setRequest(Request request) {
            this.request = request;
        }

        @Override
        public void onClick(View v) {
            // The listeners read the row at the cursor's position.
            int position = getAdapterPosition();
            // getAdapterPosition gives NO_POSITION when the row was removed or the adapter has
            // changes not yet laid out; there is no row to act on then.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            cursor.moveToPosition(position);
            if (v.getId() == R.id.share) {
                shareListener.shareItem(cursor, cursor.getPosition());
            } else {
                openListener.openItem(cursor, cursor.getPosition());
            }
        }

        /**
         * Keeps the thumbnail at the adapter's aspect ratio of the card's width.
         */
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Example: a 320-pixel-wide card at 0.5625 gets a 180-pixel thumbnail.
            int height = Math.round((right - left) * aspectRatio);
            // Only a changed height is written, and the new layout is posted rather than requested
            // now because this runs inside a layout pass.
            if (thumb.getLayoutParams().height != height) {
                thumb.getLayoutParams().height = height;
                thumb.post(new Runnable() {
                    @Override
                    public void run() {
                        thumb.requestLayout();
                    }
                });
            }
        }
    }
}
