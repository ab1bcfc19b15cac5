/*
 * Stand-in for the chroma cloud, which cannot be had here: a small HTTP server on loopback, on the
 * JDK's com.sun.net.httpserver. It answers from a data folder and from what is posted to it.
 *
 *   GET  /any/path                    the file <data>/any/path.json, or 404
 *   POST /ext_api/vendor_registrations vendor_code=CODE: <data>/ext_api/vendors/CODE.json, or 422
 *                                      with {"error": reason} when the data holds no such vendor
 *   POST /ext_api/automated_messages  kept, in arrival order, for automatedMessages()
 *
 * Run: java stubs/java/com/welnemex/stubs/CloudStub.java <data folder> [port], then start the app
 * or tests with -Dcom.welnemex.cloud.url=http://localhost:<port>.
 */
package com.welnemex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudStub {

    private final HttpServer server;
    private final Path data;
    private final List<Map<String, String>> automatedMessages = new CopyOnWriteArrayList<>();

    /**
     * Port 0 takes a free one.
     */
    public CloudStub(Path data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public List<Map<String, String>> automatedMessages() {
        return automatedMessages;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod())) {
            reply(exchange, data.resolve(path.substring(1) + ".json"));
        } else if (path.equals("/ext_api/vendor_registrations")) {
            String code = form(exchange).get("vendor_code");
            Path vendor = data.resolve("ext_api/vendors/" + code + ".json");
            if (Files.isRegularFile(vendor)) {
                reply(exchange, vendor);
            } else {
                send(exchange, 422, "{\"error\": \"Vendor code " + code + " is not registered with the cloud\"}");
            }
        } else if (path.equals("/ext_api/automated_messages")) {
            automatedMessages.add(form(exchange));
            send(exchange, 201, "{}");
        } else {
            send(exchange, 404, "{\"error\": \"Not found\"}");
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, Path file) throws IOException {
        if (Files.isRegularFile(file)) {
            send(exchange, 200, Files.readString(file));
        } else {
            send(exchange, 404, "{\"error\": \"Not found\"}");
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        CloudStub stub = new CloudStub(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Cloud stand-in serving " + args[0] + " at " + stub.url());
    }
}
