/*
 * Stand-in for the hosted membership server (accounts, sessions and membership keys) that
 * MembershipApi talks to. It is a licence server, so it always refuses: a token request answers
 * 400, the membership function answers 401 and logout answers 204. It never issues a token, a
 * session or a membership. It listens with HTTPS on this machine, at the port of the address in
 * the system property dordevex.membership.url, with the certificate in membership.keystore that the
 * build makes with keytool.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MembershipServer {
    private static HttpsServer server;

    private MembershipServer() {
    }

    /** Starts the stand-in once; later calls find it running. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        URI address = URI.create(System.getProperty("dordevex.membership.url"));
        char[] password = System.getProperty("membership.storepass").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("membership.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", MembershipServer::answer);
        https.start();
        server = https;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        try (InputStream body = exchange.getRequestBody()) {
            body.readAllBytes();
        }
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/auth/v1/token")) {
            send(exchange, 400, "{\"error\":{\"code\":\"invalid_grant\",\"message\":\"This server confirms no account.\"}}");
        } else if (path.equals("/functions/v1/pm-memberships")) {
            send(exchange, 401, "{\"error\":{\"code\":\"authentication_required\",\"message\":\"No session is valid here.\"}}");
        } else if (path.equals("/auth/v1/logout")) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        } else {
            send(exchange, 404, "{\"error\":{\"code\":\"not_found\"}}");
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
