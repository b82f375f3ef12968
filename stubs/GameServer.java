import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's server that NetworkClient talks to, which is not to be had: a plain HTTP
 * server on localhost that keeps in memory the comments and votes it is sent and answers from them,
 * each reply's text between the markers that NetworkClient looks for.
 *
 * Start: java stubs/GameServer.java PORT
 */
public class GameServer {

    private static final List<String> comments = new ArrayList<>();

    /** The votes counted under each number: the names voted for and their counts. */
    private static final Map<String, Map<String, Integer>> votes = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", GameServer::answer);
        server.start();
        System.out.println("GameServer on http://localhost:" + args[0] + "/");
    }

    private static synchronized void answer(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
        try (InputStream body = exchange.getRequestBody()) {
            form.putAll(parse(new String(body.readAllBytes(), StandardCharsets.US_ASCII)));
        }
        String act = form.getOrDefault("act", "");
        String text;
        switch (act) {
            case "getcomments":
                text = String.join("\n", comments);
                break;
            case "addpost":
                comments.add(form.get("name") + ": " + form.get("msg"));
                text = "";
                break;
            case "get":
                StringBuilder counted = new StringBuilder();
                votes.getOrDefault(form.get("number"), Map.of()).forEach((name, count) ->
                    counted.append(name).append(": ").append(count).append('\n'));
                text = counted.toString();
                break;
            case "add":
                votes.computeIfAbsent(form.get("number"), number -> new LinkedHashMap<>()).merge(form.get("name"), 1, Integer::sum);
                text = "";
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] reply = ("[ndge]" + text + "[/ndge]").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    /** The fields of a form-encoded text, decoded as UTF-8. */
    private static Map<String, String> parse(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    fields.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }
}
