// Stand-in for the notice service at the noticeUrl extra: GET serves the notices of a JSON file,
// POST records a notice click (activityID, appKey, username, channelId).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NoticeServer {
    static final String[] CLICK_FIELDS = {"activityID", "appKey", "username", "channelId"};
    /** Clicks in the order they came, each with the fields above. */
    public final List<Map<String, String>> clicks = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    final File notices;
    final HttpServer server;

    /** port 0 takes any free port. */
    public NoticeServer(int port, File notices) throws IOException {
        this.notices = notices;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/notices", this::handle);
    }

    public NoticeServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to give as noticeUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/notices";
    }

    void handle(HttpExchange exchange) throws IOException {
        byte[] body = new byte[0];
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = new LinkedHashMap<String, String>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            Map<String, String> click = new LinkedHashMap<String, String>();
            for (String field : CLICK_FIELDS) {
                click.put(field, form.get(field));
            }
            clicks.add(click);
            System.out.println("click " + click);
        } else {
            // Read on every request, so the file can be edited while the server runs
            body = Files.readAllBytes(notices.toPath());
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Arguments: port, notices JSON file. */
    public static void main(String[] args) throws IOException {
        NoticeServer server = new NoticeServer(Integer.parseInt(args[0]), new File(args[1])).start();
        System.out.println("notices at " + server.url());
    }
}
