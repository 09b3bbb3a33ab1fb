// Stand-in for the site's posts feed: posts kept in memory. A POST to /application/server with form fields
// title and description adds a post with the next post_id; a GET answers every post as JSON, newest first.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PostsServer {
    public final HttpServer http;
    private final List<String> posts = new ArrayList<>();

    public PostsServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/application/server", exchange -> {
            if (exchange.getRequestMethod().equals("POST")) {
                Map<String, String> form = new HashMap<>();
                for (String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                    String[] pair = field.split("=", 2);
                    form.put(URLDecoder.decode(pair[0], UTF_8), pair.length < 2 ? "" : URLDecoder.decode(pair[1], UTF_8));
                }
                add(form.getOrDefault("title", ""), form.getOrDefault("description", ""));
            }
            byte[] body;
            synchronized (posts) {
                body = ("[" + String.join(",", posts) + "]").getBytes(UTF_8);
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
    }

    public void add(String title, String description) {
        synchronized (posts) {
            posts.add(0, "{\"title\":" + quote(title) + ",\"description\":" + quote(description) + ",\"post_id\":" + (posts.size() + 1) + "}");
        }
    }

    private static String quote(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            json.append(c < ' ' || c == '"' || c == '\\' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return json.append('"').toString();
    }

    public static void main(String[] args) throws IOException {
        new PostsServer(Integer.parseInt(args[0]));
    }
}
