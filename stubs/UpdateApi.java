/*
 * Stand-in for the app's update API, which can't be had here: serves on the given port and
 * answers each GET with {"com.prirovio.free.kbbi": N}, N being the latest version code it was
 * started with. JDK alone: java stubs/UpdateApi.java PORT N
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateApi {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        byte[] body = ("{\"com.prirovio.free.kbbi\": " + Integer.parseInt(args[1]) + "}")
                .getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("update API stand-in on http://localhost:" + port + "/ answers " + args[1]);
    }
}
