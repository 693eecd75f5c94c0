package com.mivorio.dev130378.app151528;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pages of fragments, one for each row of a cursor.
 */
public abstract class CursorFragmentAdapter extends FragmentStatePagerAdapter {
    protected final Context context;
    private Cursor cursor;

    public CursorFragmentAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    /** Builds the page for the row the cursor stands on. */
    public abstract Fragment createFragment(Cursor cursor);

    public Cursor getCursor() {
        return cursor;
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

    @Override
    public Fragment getItem(int position) {
        cursor.moveToPosition(position);
        return createFragment(cursor);
    }

    @Override
    public int getCount() {
        return (cursor == null) ? 0 : cursor.getCount();
    }

    /** New data rebuilds every page. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
