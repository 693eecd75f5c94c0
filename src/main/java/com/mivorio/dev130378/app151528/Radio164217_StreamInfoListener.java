/*
 * Bound to one Radio164217 and one item. A stream lookup result is passed with the item to
 * Radio164217.showTrackInfo. An error only records its text in owner.lastBadHtml.
 */
package com.mivorio.dev130378.app151528;

final class Radio164217_StreamInfoListener
     implements StreamInfoTask.ResultListener
{
    final Radio164217 owner;
    final AudioItem item;

    Radio164217_StreamInfoListener(Radio164217 radio, AudioItem audioitem)
    {
        owner = radio;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamMetadata streammetadata)
    {
        Radio164217.showTrackInfo(owner, item, streammetadata);
    }

    /**
     * Only codes -3 and -1 keep the error text in lastBadHtml. Any other code is ignored.
     */
    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        // Listing default first does not change how cases match, so -3 and -1 still reach the
        // assignment.
        default:
            return;

        case -3:
        case -1:
            owner.lastBadHtml = s;
            break;
        }
    }
}
