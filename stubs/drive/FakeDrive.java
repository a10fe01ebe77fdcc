// A small working stand-in for the Google Drive v3 server, which can't be reached here. JDK only.
// It keeps each file in the folder it is given: <id> holds the content, <id>.properties its
// name, mimeType and trashed flag. It answers what the app's unchanged Drive client sends:
// list (q on name, mimeType, trashed), create by resumable upload, update (PATCH of name or
// trashed), delete and download (alt=media).
// Run: java stubs/drive/FakeDrive.java <folder> <PKCS12 key store> <password>
package drive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FakeDrive {
    private static final String BASE = "https://www.googleapis.com";
    private static final Pattern CLAUSE = Pattern.compile("(\\w+)\\s*=\\s*('((?:[^'\\\\]|\\\\.)*)'|true|false)");
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|true|false)");

    private final File folder;
    private final Map<String, Properties> uploads = new HashMap<>();

    FakeDrive(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        folder.mkdirs();
        char[] pass = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        FakeDrive drive = new FakeDrive(folder);
        server.createContext("/", drive::handle);
        server.start();
        System.out.println("Fake Drive on https://www.googleapis.com/ (127.0.0.1:443), files in " + folder);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            // Any header starting with "Bearer " is accepted and the token is never checked,
            // unlike Drive, which answers 401 to a token it cannot verify.
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ")) {
                send(ex, 401, "{\"error\":{\"code\":401,\"message\":\"Login Required\"}}");
                return;
            }
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) {
                method = override;
            }
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] body = body(ex);
            String id = path.startsWith("/drive/v3/files/") ? path.substring("/drive/v3/files/".length()) : null;
            Properties meta = id == null ? null : load(id);
            if (path.equals("/drive/v3/files") && method.equals("GET")) {
                send(ex, 200, list(query.getOrDefault("q", "")));
            } else if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
                String uploadId = UUID.randomUUID().toString();
                uploads.put(uploadId, pairs(FIELD, new String(body, StandardCharsets.UTF_8)));
                ex.getResponseHeaders().add("Location", BASE + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
                send(ex, 200, "");
            } else if (path.equals("/upload/drive/v3/files") && method.equals("PUT") && uploads.containsKey(query.get("upload_id"))) {
                Properties upload = uploads.remove(query.get("upload_id"));
                String newId = UUID.randomUUID().toString().replace("-", "");
                upload.setProperty("trashed", "false");
                Files.write(new File(folder, newId).toPath(), body);
                save(newId, upload);
                // The reply holds only the id, where Drive returns the new file's resource with
                // its kind, name and mimeType as well.
                send(ex, 200, "{\"id\":\"" + newId + "\"}");
            } else if (id != null && meta == null) {
                send(ex, 404, "{\"error\":{\"code\":404,\"message\":\"File not found: " + id + "\"}}");
            } else if (id != null && method.equals("PATCH")) {
                meta.putAll(pairs(FIELD, new String(body, StandardCharsets.UTF_8)));
                save(id, meta);
                send(ex, 200, json(id, meta));
            } else if (id != null && method.equals("DELETE")) {
                new File(folder, id).delete();
                new File(folder, id + ".properties").delete();
                send(ex, 204, null);
            } else if (id != null && method.equals("GET") && "media".equals(query.get("alt"))) {
                byte[] content = Files.readAllBytes(new File(folder, id).toPath());
                ex.sendResponseHeaders(200, content.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(content);
                }
            } else if (id != null && method.equals("GET")) {
                send(ex, 200, json(id, meta));
            } else {
                send(ex, 400, "{\"error\":{\"code\":400,\"message\":\"Unsupported request\"}}");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "{\"error\":{\"code\":500,\"message\":\"" + e + "\"}}");
        }
    }

    /** The files that are not trashed and match every name and mimeType clause of q. */
    private String list(String q) throws IOException {
        // Only key = 'value', key = true and key = false clauses are read, all of them required
        // together; Drive's other operators, "or", "not" and "in parents" are not understood here,
        // and pageSize and pageToken are ignored, so every match comes back in one page with no
        // nextPageToken.
        Properties wanted = pairs(CLAUSE, q);
        StringBuilder out = new StringBuilder("{\"files\":[");
        File[] all = folder.listFiles((dir, name) -> name.endsWith(".properties"));
        String sep = "";
        for (File f : all == null ? new File[0] : all) {
            String id = f.getName().substring(0, f.getName().length() - ".properties".length());
            Properties meta = load(id);
            boolean match = true;
            for (String key : wanted.stringPropertyNames()) {
                match &= wanted.getProperty(key).equals(meta.getProperty(key, "false"));
            }
            if (match) {
                out.append(sep).append("{\"id\":\"").append(id).append("\",\"name\":\"").append(esc(meta.getProperty("name"))).append("\"}");
                sep = ",";
            }
        }
        return out.append("]}").toString();
    }

    private Properties load(String id) throws IOException {
        File f = new File(folder, id + ".properties");
        if (id.contains("/") || !f.isFile()) {
            return null;
        }
        Properties meta = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            meta.load(in);
        }
        return meta;
    }

    private void save(String id, Properties meta) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(folder, id + ".properties"))) {
            meta.store(out, null);
        }
    }

    /** Each key and value that the pattern finds: a quoted value unescaped, true or false as it is. */
    private static Properties pairs(Pattern pattern, String text) {
        Properties p = new Properties();
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            p.setProperty(m.group(1), m.group(3) != null ? m.group(3).replaceAll("\\\\(.)", "$1") : m.group(2));
        }
        return p;
    }

    /**
     * Every metadata reply has these four fields whatever the fields parameter asks, while Drive
     * returns only the fields requested (by default kind, id, name and mimeType).
     */
    private static String json(String id, Properties meta) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + esc(meta.getProperty("name", "")) + "\",\"mimeType\":\""
                + esc(meta.getProperty("mimeType", "")) + "\",\"trashed\":" + meta.getProperty("trashed", "false") + "}";
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        byte[] raw = ex.getRequestBody().readAllBytes();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                return in.readAllBytes();
            }
        }
        return raw;
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, text == null ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
