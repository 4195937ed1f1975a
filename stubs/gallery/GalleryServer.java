// A stand-in for the app's gallery server, which can't be had. It serves the gzip list of
// "Painter:params" lines from the file beside it (gallery.txt), the format the Gallery page reads.
//
// Run from the project root: java stubs/gallery/GalleryServer.java <port> [file]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

public class GalleryServer {

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/gallery/GalleryServer.java <port> [file]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path file = Path.of(args.length > 1 ? args[1] : "stubs/gallery/gallery.txt");

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> serve(exchange, file));
        server.start();
        System.out.println("Gallery stub listening on http://127.0.0.1:" + port + "/ serving " + file);
    }

    private static void serve(HttpExchange exchange, Path file) throws IOException {
        try (exchange) {
            // The file is read on every request, so edits show up on the next fetch. The body is
            // gzip data with no Content-Encoding: the app unwraps it with GZIPInputStream itself.
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(buf)) {
                gz.write(Files.readAllBytes(file));
            }
            byte[] body = buf.toByteArray();
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
