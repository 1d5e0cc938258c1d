// Stand-in for the ad network's tracking server: a local HTTP server on 127.0.0.1 that records
// the path and query of each request it gets.
package adnetwork;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class TrackingEndpoint implements AutoCloseable {
    private final HttpServer server;
    private final List<String> hits = new ArrayList<>();

    public TrackingEndpoint() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            synchronized (hits) {
                hits.add(exchange.getRequestURI().toString());
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
    }

    /** @return the URL of the given path on this server */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** @return the path and query of each request so far, in order */
    public List<String> hits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
