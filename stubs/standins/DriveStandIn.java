package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Google Drive's API, which these machines can't reach, on a loopback port: the
 * folder lookup and creation and the resumable upload that DriveUploader uses. Each Drive folder is
 * a directory under the root folder on disk, named as the folder, and uploaded files land in it.
 * A folder whose directory is gone is lost, as one removed from Drive; one whose directory was
 * moved into ROOT/.trash is in Drive's trash. A chunk set to be lost is answered as Drive answers
 * one that a broken connection cut off: 308 with only what was kept before it. On its own:
 * java standins.DriveStandIn PORT ROOT_FOLDER.
 */
public final class DriveStandIn {
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

    private final HttpServer server;
    private final File root;
    private final Map<String, File> folders = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    /** How many of the next chunks to lose. */
    public volatile int chunksToLose;

    /** A resumable upload session: the file it writes and how much of it has arrived. */
    private static final class Upload {
        final File file;
        final long size;
        long received;

        Upload(File file, long size) {
            this.file = file;
            this.size = size;
        }
    }

    public DriveStandIn(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        DriveStandIn drive = new DriveStandIn(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Drive stand-in at " + drive.url() + ", files in " + args[1]);
        // Runs until stopped: mvn exec:java closes the class loader once main returns.
        Thread.currentThread().join();
    }

    /** The host that DriveUploader's savegeodata.drive setting takes. */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            if (auth == null || !auth.startsWith("Bearer ") || auth.trim().length() <= 6) {
                send(exchange, 401, error("Request is missing required authentication credential."));
            } else if (method.equals("GET") && path.startsWith("/drive/v3/files/")) {
                String id = path.substring("/drive/v3/files/".length());
                File folder = folders.get(id);
                boolean trashed = folder != null && !folder.isDirectory() && new File(root, ".trash/" + folder.getName()).isDirectory();
                if (folder == null || !folder.isDirectory() && !trashed) send(exchange, 404, error("File not found: " + id));
                else send(exchange, 200, file(id, folder.getName()).put("mimeType", "application/vnd.google-apps.folder").put("trashed", trashed));
            } else if (method.equals("POST") && path.equals("/drive/v3/files")) {
                String name = body(exchange).getString("name");
                File folder = new File(root, name);
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    send(exchange, 500, error("Cannot create folder " + name));
                    return;
                }
                String id = UUID.randomUUID().toString();
                folders.put(id, folder);
                send(exchange, 200, file(id, name));
            } else if (method.equals("POST") && path.equals("/upload/drive/v3/files") && query.contains("uploadType=resumable")) {
                JSONObject metadata = body(exchange);
                String parent = metadata.getJSONArray("parents").getString(0);
                File folder = folders.get(parent);
                if (folder == null || !folder.isDirectory()) {
                    send(exchange, 404, error("File not found: " + parent));
                    return;
                }
                Upload upload = new Upload(new File(folder, metadata.getString("name")),
                        Long.parseLong(exchange.getRequestHeaders().getFirst("X-Upload-Content-Length")));
                new FileOutputStream(upload.file).close();
                String session = UUID.randomUUID().toString();
                uploads.put(session, upload);
                exchange.getResponseHeaders().set("Location", url() + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + session);
                send(exchange, 200, new JSONObject());
            } else if (method.equals("PUT") && path.equals("/upload/drive/v3/files") && query.contains("upload_id=")) {
                put(exchange, uploads.get(query.substring(query.indexOf("upload_id=") + "upload_id=".length())));
            } else {
                send(exchange, 404, error("Not found: " + method + " " + path));
            }
        } catch (Exception e) {
            send(exchange, 500, error(String.valueOf(e.getMessage())));
        }
    }

    /** Appends one chunk; 308 with the stored range until the declared size is in, then the new file. */
    private void put(HttpExchange exchange, Upload upload) throws Exception {
        if (upload == null) {
            send(exchange, 404, error("No such upload session."));
            return;
        }
        Matcher range = CONTENT_RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        if (!range.matches() || Long.parseLong(range.group(1)) != upload.received || Long.parseLong(range.group(3)) != upload.size
                || Long.parseLong(range.group(2)) - Long.parseLong(range.group(1)) + 1 != bytes.length) {
            send(exchange, 400, error("Invalid Content-Range for " + upload.received + " of " + upload.size + " bytes."));
            return;
        }
        if (chunksToLose > 0) {
            chunksToLose--;
        } else {
            try (OutputStream out = new FileOutputStream(upload.file, true)) {
                out.write(bytes);
            }
            upload.received += bytes.length;
        }
        if (upload.received < upload.size) {
            // Drive sends no Range while it holds nothing.
            if (upload.received > 0) exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.received - 1));
            send(exchange, 308, null);
            return;
        }
        uploads.values().remove(upload);
        send(exchange, 200, file(UUID.randomUUID().toString(), upload.file.getName()));
    }

    private static JSONObject body(HttpExchange exchange) throws Exception {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static JSONObject file(String id, String name) throws Exception {
        return new JSONObject().put("id", id).put("name", name);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("message", message));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
