/*
 * Stub update server (stand-in for updates.example and the APK downloads on appsite.example, which
 * cannot be reached here). A small HTTPS server on 127.0.0.1:443 that serves the files of one
 * folder: GET /api/mobile/version returns <folder>/api/mobile/version, any other path the file at
 * that path. A JSON manifest that names an apkUrl but no apkSha256 gets the SHA-256 of the file
 * this server serves for that URL filled in. .apk files go out as package archives, .html files as
 * text/html, the rest as JSON.
 *
 * Run: java stubs/UpdateServer.java <folder> <keystore.p12> [password]
 * stubs/prepare.sh makes the keystore, the trust store and the test APKs; stubs/hosts points
 * updates.example and appsite.example at this machine (JVM: -Djdk.net.hosts.file=stubs/hosts).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    private static final Pattern APK_URL = Pattern.compile("\"apkUrl\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        char[] password = (args.length > 2 ? args[2] : "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> serve(root, exchange));
        server.start();
        System.out.println("UpdateServer: serving " + root + " on https://127.0.0.1:443");
    }

    private static void serve(Path root, HttpExchange exchange) throws java.io.IOException {
        try (exchange) {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String name = file.getFileName().toString();
            byte[] body = Files.readAllBytes(file);
            String type = "application/json";
            if (name.endsWith(".apk")) {
                type = "application/vnd.android.package-archive";
            } else if (name.endsWith(".html")) {
                type = "text/html; charset=utf-8";
            } else {
                body = withApkHash(root, new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Adds "apkSha256" for the file behind apkUrl when the manifest does not give one. */
    private static String withApkHash(Path root, String json) throws java.io.IOException {
        Matcher url = APK_URL.matcher(json);
        if (json.contains("\"apkSha256\"") || !url.find()) return json;
        Path apk = root.resolve(URI.create(url.group(1)).getPath().substring(1)).normalize();
        if (!apk.startsWith(root) || !Files.isRegularFile(apk)) return json;
        try {
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk)));
            return json.replaceFirst("\\{", "{\"apkSha256\":\"" + hash + "\",");
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
