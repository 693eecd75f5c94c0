package com.mivorio.dev130378.app151528;

import android.text.Html;
import android.view.View;

import com.bumptech.glide.Glide;

import java.util.Date;

/**
 * Shows an item's title, its age, its description as plain text and its thumbnail, which Glide
 * loads. It holds no context, so one instance serves every screen.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils {
    @Override
    public void bindItem(ItemGridAdapter.ItemViewHolder holder, Item item) {
        holder.title.setText(item.title);
        String displayDate = "";
        Date itemDate = (item.pubdate != null) ? DateUtils.parseDate(item.pubdate) : null;
        if (itemDate != null) {
            displayDate = DateUtils.formatElapsed(itemDate, new Date());
        }
        holder.date.setText(displayDate);
        holder.description.setText(Html.fromHtml(item.description == null ? "" : item.description).toString().trim());

        if (item.thumb == null || item.thumb.equals("")) {
            holder.thumb.setVisibility(View.GONE);
        } else {
            holder.thumb.setVisibility(View.VISIBLE);
            holder.setRequest(Glide.with(holder.itemView.getContext()).load(item.thumb).into(holder.thumb).getRequest());
        }
    }

    @Override
    public void unbindItem(ItemGridAdapter.ItemViewHolder holder) {
        // Clears the thumbnail's request, if any, through the holder that keeps it.
        Glide.clear(new ClearingTarget<Object>(holder));
    }
}
