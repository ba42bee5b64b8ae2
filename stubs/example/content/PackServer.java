/*
 * Stand-in for the pack server (the placeholder host content.example), which can't be had: it
 * serves a folder over HTTP on this machine. A pack is the file named as the pack's download path
 * (its name, e.g. "cdecor20"): the pack's files back to back, in the order and sizes its
 * descriptor (assets/pack_descriptors/pack<id>.xml) lists, XOR-ed by ByteXorCipher for ids from
 * 157 on. Banners and previews are plain files under ps_banners/ and previews/. A pack download
 * must carry the numeric "packId" header the app sends with it, or it is refused (400).
 * Run: java -cp target/classes example.content.PackServer FOLDER [PORT]; port 8080 is where the
 * app's setting CONTENT_HOST points by default.
 */
package example.content;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class PackServer {
    private final HttpServer server;
    private final File root;

    /**
     * Starts serving root on the loopback address; port 0 takes any free port.
     */
    public PackServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    /**
     * The value for the app's CONTENT_HOST setting.
     */
    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        boolean download = !path.startsWith("ps_banners/") && !path.startsWith("previews/");
        File file = new File(root, path);
        int status = 200;
        if (download && !isNumber(exchange.getRequestHeaders().getFirst("packId"))) {
            status = 400;
        } else if (path.contains("..") || !file.isFile()) {
            status = 404;
        }
        if (status != 200) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static boolean isNumber(String value) {
        return value != null && value.matches("-?\\d+");
    }

    public static void main(String[] args) throws IOException {
        PackServer server = new PackServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Serving " + args[0] + " at " + server.getBaseUrl());
    }
}
