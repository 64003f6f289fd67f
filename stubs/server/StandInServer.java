// Stand-in for the servers that the code names (all placeholders): serves the files kept beside
// this program, by host and path (<dir>/<host>/<path>), over HTTP (port 80) and HTTPS (port 443),
// and prints each request it receives. The hosts it plays are listed in <dir>/hosts, a file for
// -Djdk.net.hosts.file that maps them to this machine; the HTTPS certificate, made with the JDK's
// keytool for those hosts, and a trust store for clients are written to <work dir>.
// A request signed by its client (the TE config protocol: headers X-Request-Id and X-Key-Number)
// gets a signed reply instead: {"error", "errormsg", "tsn", "data"}, where data is the files that
// its JSON body names under its path (<path>/<name>.json for each of "tplIds", as a list, or for
// "id"), and tsn is the HMAC-SHA256 (hex) of the request id followed by "Server", under the key
// that <dir>/<host>.keys ("<key number> <key>" lines) gives for the key number.
// A request signed with a "sign" header (the attribution lookup: query package_name and
// customer_user_id, headers secret-number and sign) is refused (403) unless sign is the HMAC-SHA256
// (hex) of the package name followed by the user id, under the key that <host>.keys gives for the
// secret number; else the reply is {"data", "errorMsg"}, data being the record kept for that user
// (<path>/<package name>/<user id>.json), or null for a user it has none of.
//
//   java StandInServer.java <dir> <work dir> [--keystore-only]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    static final String PASSWORD = "standin";

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[0]).toAbsolutePath().normalize();
        Path work = Path.of(args[1]).toAbsolutePath().normalize();
        Path keystore = work.resolve("keystore.p12");
        boolean keystoreOnly = args.length > 2 && args[2].equals("--keystore-only");
        if (keystoreOnly || !Files.exists(keystore)) makeKeystore(dir, work);
        if (keystoreOnly) return;

        HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
        for (HttpServer server : List.of(http, https)) {
            server.createContext("/", exchange -> serve(dir, exchange, server == https ? "https" : "http"));
            server.start();
        }
        System.out.println("listening on 80 and 443, serving " + dir);
    }

    static void serve(Path dir, HttpExchange exchange, String scheme) throws IOException {
        try (exchange) {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Path file = dir.resolve(host + path).normalize();
            String requestId = exchange.getRequestHeaders().getFirst("X-Request-Id");
            String sign = exchange.getRequestHeaders().getFirst("sign");
            boolean found = requestId != null || file.startsWith(dir.resolve(host)) && Files.isRegularFile(file);
            byte[] body = requestId != null
                    ? signedReply(dir, host, file, requestId, exchange.getRequestHeaders().getFirst("X-Key-Number"),
                            new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    : sign != null ? attribution(dir, host, file, exchange.getRequestURI().getRawQuery(),
                            exchange.getRequestHeaders().getFirst("secret-number"), sign)
                    : found ? Files.readAllBytes(file) : new byte[0];
            int status = sign != null && requestId == null ? (body == null ? 403 : 200) : found ? 200 : 404;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".json") || requestId != null || sign != null ? "application/json" : "application/octet-stream");
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            if (status == 200) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            System.out.println(exchange.getRequestMethod() + " " + scheme + "://" + host + exchange.getRequestURI() + " -> " + status);
            System.out.flush();
        }
    }

    static byte[] signedReply(Path dir, String host, Path base, String requestId, String keyNumber, String request)
            throws IOException {
        String key = key(dir, host, keyNumber);
        if (key == null) return reply(1, "unknown key number " + keyNumber, "", "null");
        Matcher list = Pattern.compile("\"tplIds\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(request);
        Matcher one = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]*)\"").matcher(request);
        String data;
        if (list.find()) {
            List<String> items = new ArrayList<>();
            for (Matcher name = Pattern.compile("\"([^\"]*)\"").matcher(list.group(1)); name.find(); ) {
                Path file = base.resolve(name.group(1) + ".json").normalize();
                if (file.startsWith(base) && Files.isRegularFile(file)) items.add(Files.readString(file));
            }
            data = "[" + String.join(",", items) + "]";
        } else {
            Path file = base.resolve((one.find() ? one.group(1) : "") + ".json").normalize();
            if (!file.startsWith(base) || !Files.isRegularFile(file)) return reply(2, "no such config", "", "null");
            data = Files.readString(file);
        }
        return reply(0, "", hmac(key, requestId + "Server"), data);
    }

    /** The attribution lookup's reply, or null when the request's sign is not the one its key makes. */
    static byte[] attribution(Path dir, String host, Path base, String query, String keyNumber, String sign)
            throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
        }
        String packageName = params.getOrDefault("package_name", ""), userId = params.getOrDefault("customer_user_id", "");
        String key = key(dir, host, keyNumber);
        if (key == null || !hmac(key, packageName + userId).equals(sign)) return null;
        Path record = base.resolve(packageName).resolve(userId + ".json").normalize();
        boolean known = record.startsWith(base) && Files.isRegularFile(record);
        return ("{\"data\":" + (known ? Files.readString(record) : "null") + ",\"errorMsg\":"
                + (known ? "null" : "\"no attribution for this user\"") + "}").getBytes(StandardCharsets.UTF_8);
    }

    /** The key that <dir>/<host>.keys gives for the key number, or null. */
    static String key(Path dir, String host, String keyNumber) throws IOException {
        String key = null;
        Path keys = dir.resolve(host + ".keys");
        for (String line : Files.exists(keys) ? Files.readAllLines(keys) : List.<String>of()) {
            String[] words = line.replaceFirst("#.*", "").trim().split("\\s+");
            if (words.length == 2 && words[0].equals(keyNumber)) key = words[1];
        }
        return key;
    }

    /** HMAC-SHA256 of the text under the key, in hex. */
    static String hmac(String key, String text) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    static byte[] reply(int error, String errormsg, String tsn, String data) {
        return ("{\"error\":" + error + ",\"errormsg\":\"" + errormsg + "\",\"tsn\":\"" + tsn + "\",\"data\":" + data + "}")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** Makes a key pair whose certificate names every host of the hosts file, and a trust store holding that certificate. */
    static Path makeKeystore(Path dir, Path work) throws Exception {
        Set<String> hosts = new LinkedHashSet<>();
        for (String line : Files.readAllLines(dir.resolve("hosts"))) {
            String[] words = line.replaceFirst("#.*", "").trim().split("\\s+");
            for (int i = 1; i < words.length; i++) hosts.add(words[i]);
        }
        Files.createDirectories(work);
        Path keystore = work.resolve("keystore.p12");
        Path cert = work.resolve("standin.cer");
        Path truststore = work.resolve("truststore.p12");
        for (Path p : List.of(keystore, cert, truststore)) Files.deleteIfExists(p);
        String san = "SAN=dns:" + String.join(",dns:", hosts);
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stand-in server", "-ext", san, "-keystore", keystore.toString(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-alias", "standin", "-keystore", keystore.toString(), "-storepass", PASSWORD, "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.toString(), "-keystore", truststore.toString(),
                "-storetype", "PKCS12", "-storepass", PASSWORD);
        return keystore;
    }

    static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + command);
    }

    static SSLContext sslContext(Path keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
