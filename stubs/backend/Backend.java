// STAND-IN for the app's backend (api_frenchConversationsPart1.php): serves the conversations kept in
// stubs/backend/*.json, on loopback only. Start: java stubs/backend/Backend.java <port> (from the project's root).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArrayList;

public class Backend {

    /** Form fields of each request seen **/

    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    private final File data;

    private final HttpServer server;

    public Backend(int port, File data) throws IOException {

        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api_frenchConversationsPart1.php", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {

        new Backend(Integer.parseInt(args[0]), new File("stubs/backend"));
    }

    public String getUrl() {

        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {

        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {

        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {

            String[] pair = field.split("=", 2);
            form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        requests.add(form);

        byte[] body = answer(form.get("action"), form.get("id")).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    // getListAll: EVERY CONVERSATION, JOINED BY COMMAS; getPlay: THE CONVERSATION OF THAT ID; ELSE NOTHING
    private String answer(String action, String id) throws IOException {

        File[] files = data.listFiles((dir, name) -> name.endsWith(".json"));
        Arrays.sort(files);
        StringJoiner all = new StringJoiner(",");
        for (File file : files) {

            String conversation = Files.readString(file.toPath()).trim();
            if ("getListAll".equals(action)) {

                all.add(conversation);
            } else if ("getPlay".equals(action) && file.getName().equals(id + ".json")) {

                return conversation;
            }
        }
        return all.toString();
    }
}
