/*
 * Stand-in for the two servers that can't be reached here: the app's server, which closes a
 * user's session, and the push server, which registers devices and takes their environment,
 * auto-launch status and message acks. It prints each request it takes.
 *
 * Start: java -cp target/classes standin.StandInServer [port]   (port 8099 unless given)
 * The app reaches it through Server's URL (http://localhost:PORT) and, for the push server's
 * fixed host, the JVM's http.proxyHost=localhost and http.proxyPort=PORT.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    /** Each request taken, as "METHOD path?query body". */
    public final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /** The push id given to each device id. */
    private final Map<String, String> pushIds = new ConcurrentHashMap<>();
    private final HttpServer server;

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            take(exchange);
            answer(exchange, 404, "not found");
        });
        server.createContext("/plugins/uiauthentication/closed", this::closeSession);
        server.createContext("/ngpush/mobile/device", this::register);
        server.createContext("/ngpush/mobile/environment", this::register);
        server.createContext("/ngpush/mobile/environment/autolaunch", exchange -> {
            String body = take(exchange);
            answer(exchange, field(body, "pushId") == null || field(body, "autoLaunch") == null ? 400 : 200, "");
        });
        server.createContext("/ngpush/mobile/ack", exchange ->
                answer(exchange, field(take(exchange), "messageId") == null ? 400 : 200, ""));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void closeSession(HttpExchange exchange) throws IOException {
        take(exchange);
        String query = exchange.getRequestURI().getQuery();
        boolean named = query != null && query.startsWith("username=") && query.length() > "username=".length();
        answer(exchange, named ? 200 : 400, named ? "0" : "no username");
    }

    // Device registration and environment: the answer is the device's push id
    private void register(HttpExchange exchange) throws IOException {
        String deviceId = field(take(exchange), "deviceId");
        if (deviceId == null) {
            answer(exchange, 400, "no deviceId");
        } else {
            answer(exchange, 200, pushIds.computeIfAbsent(deviceId, id -> UUID.randomUUID().toString()));
        }
    }

    private String take(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery())
                + " " + body;
        System.out.println("stand-in server: " + request);
        requests.add(request);
        return body;
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]+)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("stand-in server listening on http://localhost:" + server.port());
    }
}
