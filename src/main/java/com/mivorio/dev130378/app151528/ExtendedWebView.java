/*
 * Adds to the nested-scroll web view a check of whether content can still scroll left (negative
 * direction) or right (positive or zero direction), using the view's horizontal scroll offset,
 * range and extent.
 */
package com.mivorio.dev130378.app151528;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {
    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final boolean canScrollHorizontallyInDirection(int direction) {
        final int offset = this.computeHorizontalScrollOffset();
        // Range minus extent is the largest offset: a range of 1000 and an extent of 400 allow
        // offsets 0 to 600.
        final int range = this.computeHorizontalScrollRange() - this.computeHorizontalScrollExtent();
        if (range == 0) return false;
        if (direction < 0) {
            return offset > 0;
        } else {
            // A one-pixel margin at the right edge: with a range of 600, offset 599 already
            // returns false.
            return offset < range - 1;
        }
    }
}
