package io.dcloud.streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the stream app server: serves the files of one folder over HTTP on 127.0.0.1, with
 * byte ranges ("Range: bytes=N-") answered 206, and a missing file 404. In a .json file,
 * "http://{host}/" stands for this server's own URL, as the stream server writes it. Each request
 * is kept as "path" or "path Range".
 */
public class StreamFileServer implements HttpHandler {
    public final File root;
    public final HttpServer server;
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public StreamFileServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The URL of a path on this server, e.g. url("app/index.html"). */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        requests.add(range == null ? path : path + " " + range);
        File file = new File(root, path);
        if (!file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        if (path.endsWith(".json")) {
            byte[] body = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8")
                    .replace("http://{host}/", url("")).getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
            return;
        }
        long start = 0;
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            start = Long.parseLong(range.substring(6, range.length() - 1));
        }
        long length = file.length() - start;
        ex.sendResponseHeaders(start > 0 ? 206 : 200, length == 0 ? -1 : length);
        RandomAccessFile in = new RandomAccessFile(file, "r");
        OutputStream out = ex.getResponseBody();
        try {
            in.seek(start);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
            ex.close();
        }
    }
}
