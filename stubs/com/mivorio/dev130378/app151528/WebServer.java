/*
 * Builds both pages once in the constructor into a map keyed by path, then one handler on the root
 * context answers each request by looking up its exact path, ignoring any query string; the server
 * listens only on the loopback address.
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
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the web pages' site (R.string.Website70319_webview_content and
 * R.string.Website70321_webview_content): serves their pages at http://127.0.0.1:8319/, each with
 * links that the pages hand on to other apps (mailto:, tel:, market:, geo:) and a link to the
 * other page; any other path is 404. Run it with
 * java stubs/com/mivorio/dev130378/app151528/WebServer.java
 */
public final class WebServer {
    public static final int PORT = 8319;

    private final HttpServer server;
    private final Map<String, String> pages = new HashMap<String, String>();

    public WebServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        addPage("/Website70319.html", "Our website", "Welcome! Find us, call us or write to us.", "/Website70321.html", "Our blog");
        addPage("/Website70321.html", "Our blog", "News from the team, every week.", "/Website70319.html", "Our website");
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String page = pages.get(exchange.getRequestURI().getPath());
                byte[] body = (page != null ? page : "<html><body>Not found</body></html>").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(page != null ? 200 : 404, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
    }

    public WebServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void addPage(String path, String title, String text, String otherPath, String otherTitle) {
        pages.put(path, "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p><ul>"
                + "<li><a href=\"mailto:hello@example.com?subject=Hello\">Email us</a></li>"
                + "<li><a href=\"tel:+1-555-0100\">Call us</a></li>"
                + "<li><a href=\"market://details?id=com.mivorio.dev130378.app151528\">Rate the app</a></li>"
                + "<li><a href=\"geo:0,0?q=Main+Street\">Find us</a></li>"
                + "<li><a href=\"" + otherPath + "\">" + otherTitle + "</a></li>"
                + "</ul></body></html>");
    }

    public static void main(String[] args) throws IOException {
        new WebServer(PORT).start();
        System.out.println("Serving the web pages at http://127.0.0.1:" + PORT + "/Website70319.html and /Website70321.html");
    }
}
