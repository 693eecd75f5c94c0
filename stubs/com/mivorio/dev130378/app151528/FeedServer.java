/*
 * Answers /feed.xml on the loopback address from a list of items, each held as title, description,
 * link and epoch milliseconds; the constructor adds three, dated three, two and one hours before
 * it ran. addItem numbers each link from the list size, and feed() walks the list backwards so the
 * last added comes first, with pubDate in UTC; both synchronize on the server object.
 */
package com.mivorio.dev130378.app151528;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the RSS page's feed host (R.string.Rss19263_rss_feed_url): serves an RSS 2.0 feed
 * of a few items at http://127.0.0.1:8263/feed.xml, built from the items it holds, newest first.
 * addItem adds one, as the host would publish a new story. Run it with
 * java stubs/com/mivorio/dev130378/app151528/FeedServer.java
 */
public final class FeedServer {
    public static final int PORT = 8263;

    private final HttpServer server;
    private final List<String[]> items = new ArrayList<String[]>();

    public FeedServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/feed.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = feed().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        long hour = 3600 * 1000L;
        long now = System.currentTimeMillis();
        addItem("Harbour bridge reopens", "The bridge reopened this morning after a month of repairs.", now - 3 * hour);
        addItem("Library extends its hours", "The city library now stays open until nine on weekdays.", now - 2 * hour);
        addItem("Rain expected this weekend", "Showers are forecast from Saturday afternoon.", now - hour);
    }

    public FeedServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addItem(String title, String description, long time) {
        int number = items.size() + 1;
        items.add(new String[] {title, description, "http://127.0.0.1:" + server.getAddress().getPort() + "/items/" + number,
                Long.toString(time)});
    }

    private synchronized String feed() {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Local news</title><link>http://127.0.0.1/</link><description>Stand-in feed</description>\n");
        for (int i = items.size() - 1; i >= 0; i--) {
            String[] item = items.get(i);
            xml.append("<item><title>").append(escape(item[0])).append("</title>")
                    .append("<link>").append(item[2]).append("</link>")
                    .append("<guid>").append(item[2]).append("</guid>")
                    .append("<description>").append(escape(item[1])).append("</description>")
                    .append("<pubDate>").append(rfc822.format(new Date(Long.parseLong(item[3])))).append("</pubDate></item>\n");
        }
        return xml.append("</channel></rss>\n").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws IOException {
        new FeedServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT).start();
        System.out.println("Feed on http://127.0.0.1:" + (args.length > 0 ? args[0] : PORT) + "/feed.xml");
    }
}
