/*
 * Stand-in for the OpenCage forward-geocoding server, which these machines cannot reach. Not the real
 * service: it answers GET /geocode/v1/json from the place list in stubs/places.tsv (name, latitude,
 * longitude, tab-separated), matching every word of the q parameter, case-insensitively, against the
 * words of a place's name. Run from the project's folder, with no build:
 *
 *     java stubs/OpenCageStandIn.java [port]      (8089 when no port is given)
 *
 * and point the program at it with OPENCAGE_HOST=localhost:<port>.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenCageStandIn {

    private static final List<String[]> PLACES = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of("stubs", "places.tsv"))) {
            if (!line.isBlank()) {
                PLACES.add(line.split("\t"));
            }
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/geocode/v1/json", OpenCageStandIn::forward);
        server.start();
        System.out.println("OpenCage stand-in on localhost:" + port);
    }

    private static void forward(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        if (!params.containsKey("q")) {
            send(exchange, 400, "missing query (q parameter)", List.of());
        } else if (!params.containsKey("key")) {
            // Any key value, even an empty one, is accepted in this stub, whereas the OpenCage
            // service answers 401 for a key it does not recognise.
            send(exchange, 401, "missing API key", List.of());
        } else {
            int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 10;
            List<String> asked = words(params.get("q"));
            List<String[]> found = new ArrayList<>();
            for (String[] place : PLACES) {
                if (found.size() < limit && !asked.isEmpty() && words(place[0]).containsAll(asked)) {
                    found.add(place);
                }
            }
            send(exchange, 200, "OK", found);
        }
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>(Arrays.asList(text.toLowerCase().split("[\\s,]+")));
        words.remove("");
        return words;
    }

    private static void send(HttpExchange exchange, int code, String message, List<String[]> places) throws IOException {
        StringBuilder results = new StringBuilder();
        for (String[] place : places) {
            results.append(results.length() == 0 ? "" : ",")
                    .append("{\"formatted\":\"").append(place[0].replace("\\", "\\\\").replace("\"", "\\\""))
                    .append("\",\"geometry\":{\"lat\":").append(place[1]).append(",\"lng\":").append(place[2]).append("}}");
        }
        // Each result here carries only formatted and geometry, and the body only results, status
        // and total_results. The OpenCage service returns further fields, both in each result and
        // in the body.
        byte[] body = ("{\"results\":[" + results + "],\"status\":{\"code\":" + code + ",\"message\":\"" + message
                + "\"},\"total_results\":" + places.size() + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
