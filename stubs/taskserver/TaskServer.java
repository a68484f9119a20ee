/*
 * Stand-in for the app's task server, which can't be had here: a small working replacement on
 * the JDK's HTTP server, listening on loopback. GET <base>/tasks serves the tasks file as it is;
 * POST <base>/upload?id=..&name=.. stores the body as a photo named after its sender.
 * Anything else is answered 404.
 * Run: java -cp target/classes taskserver.TaskServer PORT TASKS_FILE PHOTO_FOLDER
 */
package taskserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class TaskServer {
    public static final String BASE = "/db/";

    public static HttpServer start(int port, final File tasks, final File photos) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath().substring(BASE.length());
                String method = exchange.getRequestMethod();
                byte[] answer = new byte[0];
                int status = 404;
                if (method.equals("GET") && path.equals("tasks") && tasks.isFile()) {
                    answer = Files.readAllBytes(tasks.toPath());
                    status = 200;
                } else if (method.equals("POST") && path.equals("upload")) {
                    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                    String sender = (query.get("id") + "_" + query.get("name")).replaceAll("[^\\p{L}\\p{N}_]", "_");
                    photos.mkdirs();
                    Files.copy(exchange.getRequestBody(), new File(photos, sender + "_" + System.currentTimeMillis() + ".jpeg").toPath());
                    status = 200;
                }
                exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> result = new HashMap<String, String>();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return result;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port, new File(args[1]), new File(args[2]));
        System.out.println("Task server at http://127.0.0.1:" + port + BASE);
    }
}
