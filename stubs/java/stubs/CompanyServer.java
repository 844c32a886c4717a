// Stand-in for the company's backend, which can't be had here: the company directory at
// lookup.example and each company's server (bundle version, web bundle, files). The app's URLs stay
// as written; the JVM's http proxy setting sends them to this server on 127.0.0.1. Its answers come
// from the files under stubs/server.
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompanyServer {

    private static HttpServer server;
    private final File root;

    private CompanyServer(File root) {
        this.root = root;
    }

    /** Starts the server once per JVM on a free port and points the http proxy setting at it. */
    public static synchronized int start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            final CompanyServer handler = new CompanyServer(new File("stubs/server"));
            server.createContext("/", exchange -> {
                try {
                    handler.handle(exchange);
                } finally {
                    exchange.close();
                }
            });
            server.start();
        }
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/acctual/actualHostName1.jsp")) {
            String url = load("companies.properties").getProperty(query(exchange, "hostName"));
            send(exchange, 200, (url == null ? "$null/$" : "$" + url + "$").getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/resource/mobileservices/getZipVersion")) {
            Map<String, String> answer = new LinkedHashMap<>();
            answer.put("zip_version", bundleVersion());
            Properties texts = load("texts.properties");
            for (String name : texts.stringPropertyNames()) {
                answer.put(name, texts.getProperty(name));
            }
            send(exchange, 200, new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/MobileApp.zip")) {
            send(exchange, 200, zipBundle());
        } else {
            File folder = new File(root, "files");
            File file = new File(folder, path);
            if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) || !file.isFile()) {
                send(exchange, 404, new byte[0]);
                return;
            }
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    private static String query(HttpExchange exchange, String name) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts[0].equals(name) && parts.length == 2) {
                    return URLDecoder.decode(parts[1], "UTF-8");
                }
            }
        }
        return "";
    }

    private Properties load(String name) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(new File(root, name)), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    private List<File> bundleFiles() {
        List<File> files = new ArrayList<>();
        File[] listed = new File(root, "MobileApp").listFiles();
        if (listed != null) {
            Collections.addAll(files, listed);
        }
        Collections.sort(files);
        return files;
    }

    // The version is a digest of the bundle's file names and contents, so a changed bundle gets a new one.
    private String bundleVersion() throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (File file : bundleFiles()) {
                digest.update(file.getName().getBytes(StandardCharsets.UTF_8));
                digest.update(Files.readAllBytes(file.toPath()));
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, 16);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private byte[] zipBundle() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : bundleFiles()) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
