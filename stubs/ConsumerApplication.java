/*
 * Stand-in for the application under development: it receives the simulator's MOs and
 * notifications (delivery reports, subscription and consent notifications), prints each one and
 * answers S1000. Not part of the Maven build; run with: java stubs/ConsumerApplication.java [port]
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ConsumerApplication {

    private static final byte[] REPLY = "{\"statusCode\":\"S1000\",\"statusDetail\":\"Success\"}"
            .getBytes(StandardCharsets.UTF_8);

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7000;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestURI().getPath() + " " + body);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, REPLY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(REPLY);
            }
        });
        server.start();
        System.out.println("Consumer application stand-in listening on 127.0.0.1:" + port);
    }
}
