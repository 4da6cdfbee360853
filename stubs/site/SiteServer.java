// Stand-in for the song site www.dndnha.com, which no machine here reaches: an HTTPS server on
// this machine's port 443 that serves the pages under stubs/site/www, started from the project
// folder with `java stubs/site/SiteServer.java`. The app's JVM finds it through
// -Djdk.net.hosts.file=stubs/site/hosts and trusts its certificate (site.p12, password changeit)
// through -Djavax.net.ssl.trustStore; see the surefire argLine in pom.xml.
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteServer {

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/site/site.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        Path root = Paths.get("stubs/site/www");
        // The pages are read from disk at each request; a missing one answers 404.
        server.createContext("/", exchange -> {
            Path page = root.resolve(exchange.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(page)) {
                byte[] body = Files.readAllBytes(page);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }
}
