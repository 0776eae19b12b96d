package com.elnonex.monkey.androapp2020.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the web sites the sample playlist's remote entries name: a file host serving the
 * remote tracks and the M3U playlist, and a SHOUTcast v1 radio station (stream at "/", status line
 * at /7.html). Serves the files of one folder (stubs/content). The station loops the audio of the
 * folder's mp3 files on a clock started with the server; each listener gets the bytes from the
 * clock's position on, at the stream's bitrate. Its address is the contentServer entity in
 * src/main/res/values/tracks.xml.
 */
public class ContentServer {

    static final int MAX_LISTENERS = 10;
    /** kbit/s by bitrate index, MPEG-1 Layer III. */
    private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    private final File folder;
    private final int port;
    private HttpServer server;
    private ExecutorService executor;
    private long startTime;

    private final List<byte[]> songs = new ArrayList<>();
    private final List<String> songTitles = new ArrayList<>();
    private int bitrate;
    /** Open stream connections by client address. */
    private final Map<InetAddress, Integer> listeners = new HashMap<>();
    private int currentListeners;
    private int peakListeners;

    public ContentServer(File folder, int port) {
        this.folder = folder;
        this.port = port;
    }

    /**
     * A server for stubs/content on the port of the contentServer setting, both under projectDir.
     */
    public static ContentServer fromSetting(File projectDir) throws IOException {
        String tracks = new String(Files.readAllBytes(
                new File(projectDir, "src/main/res/values/tracks.xml").toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("<!ENTITY\\s+contentServer\\s+\"([^\"]+)\"").matcher(tracks);
        if (!m.find()) {
            throw new IOException("tracks.xml has no contentServer entity");
        }
        return new ContentServer(new File(projectDir, "stubs/content"), URI.create(m.group(1)).getPort());
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = fromSetting(new File(args.length > 0 ? args[0] : "."));
        server.start();
        System.out.println("Content server on " + server.getAddress() + "/");
    }

    /** The address the server answers at, as the setting names it. */
    public String getAddress() {
        return "http://localhost:" + port;
    }

    public void start() throws IOException {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".mp3"));
        Arrays.sort(files);
        for (File file : files) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            int audioLength = bytes.length;
            String title = file.getName();
            if (bytes.length >= 128 && new String(bytes, bytes.length - 128, 3, StandardCharsets.ISO_8859_1).equals("TAG")) {
                audioLength -= 128;
                title = tagField(bytes, bytes.length - 95) + " - " + tagField(bytes, bytes.length - 125);
            }
            songs.add(Arrays.copyOf(bytes, audioLength));
            songTitles.add(title);
        }
        bitrate = BITRATES[(songs.get(0)[2] & 0xff) >> 4];

        executor = Executors.newCachedThreadPool();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        startTime = System.currentTimeMillis();
        server.start();
    }

    /**
     * Does nothing when the server was not started.
     */
    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
        }
    }

    private static String tagField(byte[] bytes, int offset) {
        return new String(bytes, offset, 30, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                String status;
                synchronized (this) {
                    status = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                            + listeners.size() + "," + bitrate + "," + songTitles.get(songAt(stationPosition()));
                }
                send(exchange, 200, "text/html", ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(folder, path.substring(1));
                if (path.indexOf('/', 1) != -1 || !file.isFile()) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, path.endsWith(".m3u") ? "audio/x-mpegurl" : "audio/mpeg",
                            Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * Bytes into the looped stream the station's clock has reached.
     */
    private long stationPosition() {
        return (System.currentTimeMillis() - startTime) * bitrate / 8;
    }

    private int songAt(long position) {
        long offset = position % streamLength();
        int song = 0;
        while (offset >= songs.get(song).length) {
            offset -= songs.get(song).length;
            song++;
        }
        return song;
    }

    private long streamLength() {
        long length = 0;
        for (byte[] song : songs) {
            length += song.length;
        }
        return length;
    }

    private void stream(HttpExchange exchange) throws IOException {
        InetAddress address = exchange.getRemoteAddress().getAddress();
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listeners.merge(address, 1, Integer::sum);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // Ten writes a second, each a tenth of a second of audio, from the clock's position.
            byte[] chunk = new byte[bitrate * 1000 / 8 / 10];
            long position = stationPosition();
            while (!Thread.currentThread().isInterrupted()) {
                for (int i = 0; i < chunk.length; i++, position++) {
                    chunk[i] = byteAt(position);
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the server stopped.
        } finally {
            synchronized (this) {
                currentListeners--;
                if (listeners.merge(address, -1, Integer::sum) == 0) {
                    listeners.remove(address);
                }
            }
        }
    }

    private byte byteAt(long position) {
        long offset = position % streamLength();
        for (byte[] song : songs) {
            if (offset < song.length) {
                return song[(int) offset];
            }
            offset -= song.length;
        }
        return 0;
    }
}
