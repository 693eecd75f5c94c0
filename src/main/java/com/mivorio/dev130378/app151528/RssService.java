/*
 * Runs one feed refresh per intent on the IntentService worker thread. It reads the URL, the
 * channel id (-1 when absent) and two flags from the extras, then parses the feed with an XML pull
 * parser into ContentValues rows and inserts each under the channel. It can then delete that
 * channel's rows that these inserts did not return. fetchItems drives the parse and hands each tag
 * inside an item to readItemField, and the start and end broadcasts bracket all of it.
 */
package com.mivorio.dev130378.app151528;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fetches an RSS feed and stores its items in RSSFeedProvider under the channel it is given. It
 * broadcasts FEED_STARTING when it begins and FEED_PROCESSED (STARTING false) when it is done,
 * whether or not the feed could be read; both carry the feed's URL.
 */
public class RssService extends IntentService {
    public static final String ACTION_FEED_STARTING = "com.mivorio.dev130378.app151528.intent.action.FEED_STARTING";
    public static final String ACTION_FEED_PROCESSED = "com.mivorio.dev130378.app151528.intent.action.FEED_PROCESSED";

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);
        boolean removeItemsNotInFeed = intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false);

        sendFeedBroadcast(ACTION_FEED_STARTING, url);
        try {
            List<ContentValues> items = fetchItems(url, mediaSupport);
            // Holds the row id of each item the provider accepted, as strings ready to be
            // selection arguments.
            List<String> keptIds = new ArrayList<String>();
            for (ContentValues item : items) {
                item.put("channel_id", channelId);
                Uri itemUri = getContentResolver().insert(FeedContract.ItemsTable.CONTENT_URI, item);
                if (itemUri != null) {
                    keptIds.add(Long.toString(ContentUris.parseId(itemUri)));
                }
            }
            if (removeItemsNotInFeed) {
                // Builds channel_id=? AND _id<>? AND _id<>? and so on, so only this channel's rows
                // whose ids were not kept are deleted; with kept ids 7 and 9 the arguments are the
                // channel id, 7, 9. With an empty feed the selection is just channel_id=? and
                // every row of the channel goes.
                StringBuilder selection = new StringBuilder("channel_id=?");
                List<String> args = new ArrayList<String>();
                args.add(Long.toString(channelId));
                for (String id : keptIds) {
                    selection.append(" AND _id<>?");
                    args.add(id);
                }
                getContentResolver().delete(FeedContract.ItemsTable.CONTENT_URI, selection.toString(), args.toArray(new String[args.size()]));
            }
        } catch (Exception e) {
            // An unreachable or unreadable feed leaves the stored items as they are.
        } finally {
            // Sent from finally so receivers waiting on the refresh see it end even after a failed
            // download or parse.
            sendFeedBroadcast(ACTION_FEED_PROCESSED, url);
        }
    }

    private void sendFeedBroadcast(String action, String url) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("URL", url);
        // STARTING is true only for the start action, so one receiver can tell the two broadcasts
        // apart by this extra.
        broadcast.putExtra("STARTING", ACTION_FEED_STARTING.equals(action));
        sendBroadcast(broadcast);
    }

    /**
     * Reads the items of an RSS 2.0 feed as rows of the items table. With media support, an
     * item's enclosure becomes its media_link and its media:thumbnail its thumb.
     */
    private static List<ContentValues> fetchItems(String url, boolean mediaSupport) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        List<ContentValues> items = new ArrayList<ContentValues>();
        try {
            InputStream in = connection.getInputStream();
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, prefixed tags arrive under their full names, such as
            // media:thumbnail or dc:creator, which is what readItemField compares against.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            ContentValues item = null;
            // Tags outside an item, such as the channel's own title and link, are skipped because
            // item stays null until an item start tag opens one.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals("item")) {
                        item = new ContentValues();
                        item.put("has_date", false);
                    } else if (item != null) {
                        readItemField(parser, name, item, mediaSupport);
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("item") && item != null) {
                    items.add(item);
                    item = null;
                }
            }
        } finally {
            // Disconnects even when parsing throws; the exception still reaches onHandleIntent,
            // which then skips every insert and the delete.
            connection.disconnect();
        }
        return items;
    }

    private static void readItemField(XmlPullParser parser, String name, ContentValues item, boolean mediaSupport) throws Exception {
        // Media tags are read from their url attribute without consuming the element, so the main
        // loop still walks any children; without media support they are ignored.
        if (name.equals("enclosure") || name.equals("media:content")) {
            if (mediaSupport && parser.getAttributeValue(null, "url") != null)
                item.put("media_link", parser.getAttributeValue(null, "url"));
        } else if (name.equals("media:thumbnail")) {
            if (mediaSupport && parser.getAttributeValue(null, "url") != null)
                item.put("thumb", parser.getAttributeValue(null, "url"));
        } else if (name.equals("title") || name.equals("link") || name.equals("description") || name.equals("guid")) {
            // nextText returns the element's text and leaves the parser on its end tag, so the
            // main loop's next() moves past this element.
            item.put(name, parser.nextText().trim());
        } else if (name.equals("content:encoded")) {
            item.put("content", parser.nextText().trim());
        } else if (name.equals("author") || name.equals("dc:creator")) {
            item.put("author", parser.nextText().trim());
        } else if (name.equals("pubDate")) {
            try {
                // Expects RFC 822 style dates with English day and month names and a zone offset
                // or name; Locale.US keeps parsing independent of the device language.
                SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
                item.put("pubdate", DateUtils.formatDate(rfc822.parse(parser.nextText().trim())));
                item.put("has_date", true);
            } catch (ParseException e) {
                // Without a readable date the provider dates the item now.
            }
        }
    }
}
