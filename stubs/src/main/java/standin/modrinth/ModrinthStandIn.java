// Stand-in for Modrinth's version API: serves the jars of a folder, on loopback, as the versions of any project.
package standin.modrinth;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A small HTTP server on 127.0.0.1. {@code GET /v2/project/{project}/version} lists the folder's
 * jars, newest version first, and {@code GET /files/<name>} serves one of them. The folder is read
 * on every request, so jars dropped in later are listed too.
 */
public final class ModrinthStandIn {

    private static final Gson GSON = new Gson();

    private final File folder;
    private final HttpServer server;

    private ModrinthStandIn(File folder, HttpServer server) {
        this.folder = folder;
        this.server = server;
    }

    /** Starts serving {@code folder}; port 0 takes any free port. */
    public static ModrinthStandIn start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ModrinthStandIn standIn = new ModrinthStandIn(folder, server);
        server.createContext("/v2/project/", standIn::versions);
        server.createContext("/files/", standIn::file);
        server.start();
        return standIn;
    }

    public String apiUrl() {
        return baseUrl() + "/v2";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: ModrinthStandIn <folder> [port]");
            System.exit(2);
        }
        File folder = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        ModrinthStandIn standIn = start(folder, port);
        System.out.println("Modrinth stand-in: " + standIn.apiUrl() + " serving " + folder.getAbsolutePath());
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void versions(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        // "", "v2", "project", "{project}", "version"
        if (!"GET".equals(exchange.getRequestMethod()) || parts.length != 5 || !"version".equals(parts[4])) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<Map<String, Object>> versions = new ArrayList<>();
        for (Jar jar : jars()) {
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("url", baseUrl() + "/files/" + jar.file.getName());
            file.put("filename", jar.file.getName());
            file.put("primary", true);
            Map<String, Object> version = new LinkedHashMap<>();
            version.put("version_number", jar.version);
            version.put("name", jar.version);
            version.put("date_published", Instant.ofEpochMilli(jar.file.lastModified()).toString());
            version.put("files", List.of(file));
            versions.add(version);
        }
        send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(versions).getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        // Only a jar that is listed is served, so no path outside the folder can be reached.
        for (Jar jar : jars()) {
            if ("GET".equals(exchange.getRequestMethod()) && jar.file.getName().equals(name)) {
                send(exchange, 200, "application/java-archive", Files.readAllBytes(jar.file.toPath()));
                return;
            }
        }
        send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The folder's jars, newest version first. */
    private List<Jar> jars() {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        List<Jar> jars = new ArrayList<>();
        for (File file : files != null ? files : new File[0]) {
            if (file.isFile()) {
                jars.add(new Jar(file, versionOf(file)));
            }
        }
        jars.sort(Comparator.comparing((Jar jar) -> jar.version, ModrinthStandIn::compareVersions).reversed());
        return jars;
    }

    /** The top-level {@code version:} of the jar's plugin.yml, or the file name without ".jar". */
    private static String versionOf(File file) {
        String fallback = file.getName().substring(0, file.getName().length() - ".jar".length());
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry("plugin.yml");
            if (entry == null) return fallback;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("version:")) {
                        String value = line.substring("version:".length()).trim().replaceAll("^['\"]|['\"]$", "");
                        return value.isEmpty() ? fallback : value;
                    }
                }
            }
        } catch (IOException e) {
            System.err.println("Could not read " + file + ": " + e.getMessage());
        }
        return fallback;
    }

    /**
     * Compares part by part ("1.10" is newer than "1.9"). Parts split at dots and dashes; numeric
     * parts compare as numbers, others as text, and a missing part counts as 0.
     */
    static int compareVersions(String a, String b) {
        List<String> left = Arrays.asList(a.split("[.\\-+]"));
        List<String> right = Arrays.asList(b.split("[.\\-+]"));
        for (int i = 0; i < Math.max(left.size(), right.size()); i++) {
            String x = i < left.size() ? left.get(i) : "0";
            String y = i < right.size() ? right.get(i) : "0";
            int result = x.matches("\\d+") && y.matches("\\d+")
                    ? new BigInteger(x).compareTo(new BigInteger(y))
                    : x.compareTo(y);
            if (result != 0) return result;
        }
        return 0;
    }

    private record Jar(File file, String version) {
    }
}
