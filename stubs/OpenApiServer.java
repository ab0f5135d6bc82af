/*
 * Stand-in for the open API server, which cannot be had here: it serves only what SecurityApi and
 * UsageApi call, on localhost. Run as: java stubs/OpenApiServer.java PORT APP_ID APP_SECRET
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OpenApiServer {

    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/security/access-token", exchange -> token(exchange, "corp_id", "corp_secret", args));
        server.createContext("/security/token", exchange -> token(exchange, "clientId", "clientSecret", args));
        server.createContext("/api/v1/usages", OpenApiServer::usage);
        server.start();
        System.out.println("open API stand-in listening on http://localhost:" + args[0] + "/");
    }

    /** Issues a new random token when the query holds APP_ID and APP_SECRET under the given names. */
    private static void token(HttpExchange exchange, String idName, String secretName, String[] args) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        if (args[1].equals(query.get(idName)) && args[2].equals(query.get(secretName))) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            reply(exchange, 200, "{\"result\":\"" + token + "\"}");
        } else {
            System.out.println("refused token request for " + idName + "=" + query.get(idName));
            reply(exchange, 401, "{\"message\":\"wrong credentials\"}");
        }
    }

    /** Prints the usage body on one line when x-access-token holds an issued token. */
    private static void usage(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("x-access-token");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (token != null && tokens.contains(token)) {
            System.out.println("usage (token " + token + "): " + body.replaceAll("\\s*\\n\\s*", " "));
            reply(exchange, 200, "{\"message\":\"ok\"}");
        } else {
            System.out.println("refused usage without a valid x-access-token: " + body);
            reply(exchange, 401, "{\"message\":\"invalid access token\"}");
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

}
