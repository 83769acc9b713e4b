package com.dordenix.angelica;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the game's CDN and API server, which can't be had here: a small HTTP server on
 * 127.0.0.1 that serves one folder. GET answers the file at the path (the query string left
 * aside), a Range request with 206, a missing file with 404. A POST to api/crash.php or
 * api/perf.php is stored as a new file in "uploads" beside the served folder.
 */
public final class CdnServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer mServer;
    private final File mRoot, mUploads;

    private CdnServer(File root, int port) throws IOException {
        mRoot = root.getAbsoluteFile();
        mUploads = new File(mRoot.getParentFile(), "uploads");
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Serves root on the port (0: any free one). */
    public static CdnServer start(File root, int port) throws IOException {
        return new CdnServer(root, port);
    }

    public int port() { return mServer.getAddress().getPort(); }

    /** The origin, as cdn.json's baseUrl names it. */
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public File uploads() { return mUploads; }

    public void stop() { mServer.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod())) {
                if (!path.equals("/api/crash.php") && !path.equals("/api/perf.php")) {
                    send(ex, 404, new byte[0]);
                    return;
                }
                mUploads.mkdirs();
                byte[] body = ex.getRequestBody().readAllBytes();
                File f = File.createTempFile(path.substring(5, path.length() - 4) + "_", ".txt", mUploads);
                Files.write(f.toPath(), body);
                send(ex, 200, "{\"ok\": true}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            File f = new File(mRoot, path);
            if (!f.isFile()) {
                send(ex, 404, new byte[0]);
                return;
            }
            long len = f.length(), from = 0, to = len - 1;
            String range = ex.getRequestHeaders().getFirst("Range");
            Matcher m = RANGE.matcher(range == null ? "" : range);
            boolean ranged = m.matches();
            if (ranged) {
                from = Long.parseLong(m.group(1));
                if (m.group(2).length() > 0) to = Math.min(to, Long.parseLong(m.group(2)));
                if (from >= len) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                    send(ex, 416, new byte[0]);
                    return;
                }
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
            }
            byte[] body = new byte[(int) (to - from + 1)];
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                raf.seek(from);
                raf.readFully(body);
            }
            send(ex, ranged ? 206 : 200, body);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
