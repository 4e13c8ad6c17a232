// Stands in for the subscription policy web page (https://policy.example/subscription_policy.html).
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Serves the subscription policy page on 127.0.0.1 and an ephemeral port. pointApp sets the app's
 * setting (system property music.acsllc.musicplayer.subscription_policy_url) to it.
 */
public class PolicyPageServer {

    public static final String PAGE = "/subscription_policy.html";
    private static PolicyPageServer shared;

    private final HttpServer server;

    private PolicyPageServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PAGE, exchange -> {
            byte[] body = "<html><body><h1>Subscription policy</h1><p>A subscription renews until it is cancelled.</p></body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** One server for the whole JVM, started and pointed at on first use. */
    public static synchronized PolicyPageServer shared() throws IOException {
        if (shared == null) {
            shared = new PolicyPageServer();
            System.setProperty("music.acsllc.musicplayer.subscription_policy_url", shared.url());
        }
        return shared;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PAGE;
    }
}
