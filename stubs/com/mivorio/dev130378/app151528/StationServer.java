package com.mivorio.dev130378.app151528;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

/**
 * Stand-in for the internet radio stations' Shoutcast servers, on 127.0.0.1 only. It serves, for
 * each station NAME (jazz, news, rock) on port PORT (8741 unless given):
 * <ul>
 * <li>http://127.0.0.1:PORT/NAME/ : the stream, endless MPEG audio frames of silence at the
 * station's bitrate, with icy-name and icy-br headers;</li>
 * <li>http://127.0.0.1:PORT/NAME/7.html : its Shoutcast status line, "current listeners, status,
 * peak, max, unique listeners, bitrate, song title", computed from what it serves: current = open
 * stream connections, peak = most at once, unique = distinct client addresses among them, status 1
 * while on the air, and the song of the station's rotation that is playing now;</li>
 * <li>http://127.0.0.1:PORT/NAME.pls and http://127.0.0.1:PORT/NAME.m3u : a playlist file naming
 * the stream.</li>
 * </ul>
 * The app's station URLs are the string resources station_url_* in res/values/radio_trackinfo.xml.
 * Run: java -cp target/classes com.mivorio.dev130378.app151528.StationServer [port]; tests call
 * start(PORT) and stop().
 */
public final class StationServer {
    public static final int PORT = 8741;

    private static final class Station {
        final String name;
        final String title;
        final int bitrate;
        final int maxListeners;
        final String[] songs;
        final int songSeconds;
        final List<String> listeners = new ArrayList<>();
        int peakListeners;

        Station(String name, String title, int bitrate, int maxListeners, int songSeconds, String... songs) {
            this.name = name;
            this.title = title;
            this.bitrate = bitrate;
            this.maxListeners = maxListeners;
            this.songSeconds = songSeconds;
            this.songs = songs;
        }
    }

    private final Map<String, Station> stations = new LinkedHashMap<>();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final long startMillis = System.currentTimeMillis();
    private volatile boolean running = true;

    private StationServer(int port) throws IOException {
        add(new Station("jazz", "Jazz Lounge", 128, 50, 180,
                "Night Trio - Blue Hour", "Ana Reyes - Slow Rain", "The Quartet - Late Train"));
        add(new Station("news", "City News Radio", 64, 20, 300,
                "Morning Report", "Traffic and Weather", "Business Hour"));
        add(new Station("rock", "Rock Garage", 128, 100, 200,
                "Loud Engines - Highway", "Static Kids - Fuse", "Iron Bloom - Sparks"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    private void add(Station station) {
        stations.put(station.name, station);
    }

    public static StationServer start(int port) throws IOException {
        return new StationServer(port);
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        StationServer stationServer = start(port);
        for (Station station : stationServer.stations.values()) {
            System.out.println(station.title + ": http://127.0.0.1:" + port + "/" + station.name + "/");
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            for (Station station : stations.values()) {
                String base = "/" + station.name;
                if (path.equals(base + "/")) {
                    stream(exchange, station);
                    return;
                }
                if (path.equals(base + "/7.html")) {
                    send(exchange, 200, "text/html", "<html><body>" + status(station) + "</body></html>");
                    return;
                }
                if (path.equals(base + ".pls")) {
                    send(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + streamUrl(exchange, station)
                            + "\nTitle1=" + station.title + "\nLength1=-1\nVersion=2\n");
                    return;
                }
                if (path.equals(base + ".m3u")) {
                    send(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + station.title + "\n"
                            + streamUrl(exchange, station) + "\n");
                    return;
                }
            }
            send(exchange, 404, "text/plain", "Not found");
        } finally {
            exchange.close();
        }
    }

    private static String streamUrl(HttpExchange exchange, Station station) {
        return "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/" + station.name + "/";
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private String status(Station station) {
        synchronized (station) {
            int unique = new HashSet<>(station.listeners).size();
            return station.listeners.size() + ",1," + station.peakListeners + "," + station.maxListeners + ","
                    + unique + "," + station.bitrate + "," + escape(currentSong(station));
        }
    }

    private String currentSong(Station station) {
        long seconds = (System.currentTimeMillis() - startMillis) / 1000;
        return station.songs[(int) (seconds / station.songSeconds % station.songs.length)];
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Sends MPEG-1 Layer III frames of silence at the station's bitrate (44.1 kHz, about 38 frames
     * a second) until the client goes away or the server stops. The client counts as a listener
     * meanwhile.
     */
    private void stream(HttpExchange exchange, Station station) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (station) {
            station.listeners.add(address);
            station.peakListeners = Math.max(station.peakListeners, station.listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", station.title);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(station.bitrate));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] frame = silentFrame(station.bitrate);
            while (running) {
                out.write(frame);
                out.flush();
                Thread.sleep(26);
            }
        } catch (IOException | InterruptedException e) {
            // The listener closed the connection, or the server is stopping.
        } finally {
            synchronized (station) {
                station.listeners.remove(address);
            }
        }
    }

    private static byte[] silentFrame(int kbps) {
        int[] rates = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int index = 0;
        for (int i = 0; i < rates.length; i++) {
            if (rates[i] == kbps) {
                index = i;
            }
        }
        byte[] frame = new byte[144 * kbps * 1000 / 44100];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) (index << 4);
        frame[3] = (byte) 0xC4;
        return frame;
    }
}
