package org.galrovia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's content hosts: the servers its index names in "hosts", from which
 * DownloadManager fetches the index (root path), each translation's menu.zip, html.zip,
 * json.zip, playlists.zip and disclaimer.html (aux path) and the chapter audio (audio path).
 * It serves a folder laid out like those hosts (stubs/make-content.sh makes one in
 * target/stub-content) over plain HTTP on this machine:
 * <ul>
 * <li>a file is sent as it is;</li>
 * <li>a request for NAME.zip where NAME.zip is a folder gets that folder zipped at the time of
 * the request, its entries named relative to the folder;</li>
 * <li>a file NAME.template.EXT is served as NAME.EXT with "@LOCALHOST@" and "@LOOPBACK@" replaced
 * by this server's own base URLs (http://localhost:PORT/ and http://LOCALHOST:PORT/: the app names
 * a download's temporary file after the host, so the two hosts need two names), so the index's
 * hosts point back at this server.</li>
 * </ul>
 * Every answer carries Content-Length and Last-Modified (a file's time, the newest file of a
 * zipped folder, the start time for a template); anything else gets 404.
 * <p>
 * Start in-process with {@link #start(int, File)} (port 0 picks a free port) and point the app at
 * {@link #indexUrl()} through its custom index setting; or run
 * {@code java stubs/ContentServer.java [folder] [port]} (defaults target/stub-content and 8380,
 * the port the shipped index names).
 */
public final class ContentServer {

    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);

    private final HttpServer server;
    private final Path root;
    private final long startTime = System.currentTimeMillis();
    private final Map<String, byte[]> generated = new HashMap<>();

    private ContentServer(int port, File dir) throws IOException {
        root = dir.getCanonicalFile().toPath();
        if (!Files.isDirectory(root))
            throw new IOException("No content folder " + root + " (run stubs/make-content.sh)");
        server = HttpServer.create(new InetSocketAddress(port), 0);
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String name = root.relativize(p).toString().replace(File.separatorChar, '/');
                if (Files.isRegularFile(p) && name.matches(".*\\.template\\.[^./]+")) {
                    String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8)
                            .replace("@LOCALHOST@", url()).replace("@LOOPBACK@", url("LOCALHOST"));
                    generated.put(name.replace(".template.", "."), text.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ContentServer");
            t.setDaemon(true);
            return t;
        }));
    }

    /** Serves {@code dir} on {@code port} (0: a free port) until {@link #stop()}. */
    public static ContentServer start(int port, File dir) throws IOException {
        ContentServer cs = new ContentServer(port, dir);
        cs.server.start();
        return cs;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Base URL, http://localhost:PORT/ */
    public String url() {
        return url("localhost");
    }

    private String url(String host) {
        return "http://" + host + ":" + port() + "/";
    }

    /** Full URL of the index, the value for the app's custom index setting (pref "auxIndex"). */
    public String indexUrl() {
        return url() + "1.7/index.json";
    }

    private void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        Path path = root.resolve(name).normalize();
        byte[] body = null;
        long modified = startTime;
        if (generated.containsKey(name)) {
            body = generated.get(name);
        } else if (path.startsWith(root) && Files.isRegularFile(path)) {
            body = Files.readAllBytes(path);
            modified = Files.getLastModifiedTime(path).toMillis();
        } else if (path.startsWith(root) && Files.isDirectory(path) && name.endsWith(".zip")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            modified = zip(path, bytes);
            body = bytes.toByteArray();
        }
        int status = body == null ? 404 : 200;
        if (body == null) body = ("Not found: " + name + "\n").getBytes(StandardCharsets.UTF_8);
        System.out.printf("ContentServer: %s /%s %d %d%n", ex.getRequestMethod(), name, status, body.length);
        ex.getResponseHeaders().set("Content-Type", contentType(status == 200 ? name : ".txt"));
        ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(modified)));
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /** Zips the files under {@code dir}, sorted by path; returns the newest file time. */
    private static long zip(Path dir, OutputStream to) throws IOException {
        List<Path> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.filter(Files::isRegularFile).sorted().forEach(files::add);
        }
        long newest = 0;
        try (ZipOutputStream zip = new ZipOutputStream(to)) {
            for (Path f : files) {
                long time = Files.getLastModifiedTime(f).toMillis();
                newest = Math.max(newest, time);
                ZipEntry entry = new ZipEntry(dir.relativize(f).toString().replace(File.separatorChar, '/'));
                entry.setTime(time);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(f));
                zip.closeEntry();
            }
        }
        return newest;
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "json": return "application/json";
            case "html": return "text/html; charset=utf-8";
            case "mp3": return "audio/mpeg";
            case "zip": return "application/zip";
            case "xml": return "text/xml";
            case "txt": return "text/plain; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "target/stub-content");
        ContentServer cs = start(args.length > 1 ? Integer.parseInt(args[1]) : 8380, dir);
        System.out.println("ContentServer serving " + dir + " at " + cs.url());
        System.out.println("index: " + cs.indexUrl() + "  (the app's custom index setting)");
    }
}
