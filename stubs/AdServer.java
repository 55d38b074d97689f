// Stands in for the SDK's ad server (the real server can't be had here); used by tests and the example.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServer {
    private static final Pattern POS_ID = Pattern.compile("\"posId\"\\s*:\\s*\"([^\"]*)\"");

    public final List<String> hits = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    private AdServer(HttpServer server) {
        this.server = server;
    }

    public static AdServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AdServer ad = new AdServer(http);
        http.createContext("/", ad::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return ad;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public boolean waitFor(String part, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            if (count(part) > 0) return true;
            if (System.currentTimeMillis() >= end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public int count(String part) {
        synchronized (hits) {
            return (int) hits.stream().filter(h -> h.contains(part)).count();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            String hit = method + " " + path + (query == null ? "" : "?" + query) + " " + body;
            hits.add(hit);
            System.out.println("[ad server] " + hit);

            if (method.equals("POST") && path.equals("/ad")) {
                Matcher m = POS_ID.matcher(body);
                String ads = m.find() ? findAds(m.group(1)) : null;
                String json = ads == null ? "{\"code\":1,\"msg\":\"no ad\"}" : "{\"code\":0,\"data\":" + ads + "}";
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                reply(ex, 200, json.getBytes(StandardCharsets.UTF_8));
            } else if ((method.equals("POST") && path.equals("/event")) || path.startsWith("/track/")) {
                reply(ex, 200, new byte[0]);
            } else if (method.equals("GET") && path.startsWith("/files/")) {
                String name = path.substring("/files/".length());
                Path file = Paths.get("stubs", "files", name);
                if (!name.contains("..") && Files.isRegularFile(file)) reply(ex, 200, Files.readAllBytes(file));
                else reply(ex, 404, new byte[0]);
            } else {
                reply(ex, 404, new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    private String findAds(String posId) throws IOException {
        String text = Files.readString(Paths.get("stubs", "ads.json")).replace("{server}", url());
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.startsWith("\"" + posId + "\":")) {
                String array = line.substring(line.indexOf(':') + 1).trim();
                return array.endsWith(",") ? array.substring(0, array.length() - 1).trim() : array;
            }
        }
        return null;
    }

    private static void reply(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
