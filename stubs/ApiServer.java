/*
 * Stand-in for the festival calendar's API server, which can't be had here: a small working HTTP
 * server, JDK only. Run from the project's root: java stubs/ApiServer.java PORT
 * It listens on 127.0.0.1:PORT and serves
 *   GET /api/calenders/v1/get-all-data?package_id=P  the app data held in stubs/data/P.json, with
 *       image_path naming /images/ on this server; 401 without an Authorization header, 404 for a
 *       package it doesn't hold;
 *   GET /images/NAME  the bytes of stubs/data/images/NAME, 404 when absent.
 */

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

public class ApiServer {

    private static final Path DATA = Paths.get("stubs", "data");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/calenders/v1/get-all-data", ApiServer::appData);
        server.createContext("/images/", ApiServer::image);
        server.start();
        System.out.println("API stand-in on http://127.0.0.1:" + port + "/");
    }

    private static void appData(HttpExchange exchange) throws IOException {
        if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
            send(exchange, 401, "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String packageId = queryValue(exchange.getRequestURI().getRawQuery(), "package_id");
        Path file = packageId == null || !packageId.matches("[A-Za-z0-9._]+") ? null : DATA.resolve(packageId + ".json");
        if (file == null || !Files.isRegularFile(file)) {
            send(exchange, 404, "{\"error\":\"unknown package\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String held = Files.readString(file).trim();
        String imagePath = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/images/";
        String body = "{\"package_id\":\"" + packageId + "\",\"image_path\":\"" + imagePath + "\","
                + held.substring(held.indexOf('{') + 1);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/images/".length());
        Path file = DATA.resolve("images").resolve(name).normalize();
        if (name.isEmpty() || !file.startsWith(DATA.resolve("images")) || !Files.isRegularFile(file)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, 200, Files.readAllBytes(file));
    }

    private static String queryValue(String query, String key) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8).equals(key)) {
                return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
