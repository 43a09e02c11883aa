// A stand-in for a Sentry server, for trying the library on a machine that has none: it takes the
// events that the Sentry client POSTs to /api/<project>/store/, prints the JSON of each on a line
// of its own and answers 200 with the event's id. No auth rules, no storage.
// Run: java stubs/SentryServer.java PORT
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class SentryServer {
    private static final Pattern EVENT_ID = Pattern.compile("\"event_id\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/api/", exchange -> {
            if (!exchange.getRequestMethod().equals("POST")
                    || !exchange.getRequestURI().getPath().matches("/api/[^/]+/store/")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            InputStream body = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            String json = new String(body.readAllBytes(), StandardCharsets.UTF_8).trim();
            System.out.println(json);
            System.out.flush();
            Matcher id = EVENT_ID.matcher(json);
            byte[] reply = ("{\"id\":\"" + (id.find() ? id.group(1) : "") + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }
}
