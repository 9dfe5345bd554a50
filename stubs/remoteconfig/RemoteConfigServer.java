// Stand-in for the maker's remote-config server (not reachable here): serves one JSON config file
// over HTTP on this machine, at any path. Start it with
//   java stubs/remoteconfig/RemoteConfigServer.java [port] [file]
// (defaults: 8765 and stubs/remoteconfig/config.json, the address assets/app_config.properties names).
package remoteconfig;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class RemoteConfigServer {
    private RemoteConfigServer() {
    }

    public static HttpServer start(int port, Path file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/remoteconfig/config.json");
        start(port, file);
        System.out.println("Serving " + file + " at http://localhost:" + port + "/config.json");
    }
}
