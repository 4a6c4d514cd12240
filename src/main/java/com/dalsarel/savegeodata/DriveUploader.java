/*
 * Uploads a local ZIP file to Google Drive on a background thread and reports progress, success or
 * failure to a callback on the main thread. The worker first picks a destination folder. It reuses
 * a folder id cached in shared preferences while Drive still confirms it, and otherwise creates a
 * folder and caches the new id. It then runs a resumable upload into that folder: a JSON metadata
 * POST opens a session, whose URL comes back in the Location header, and PUT requests send the
 * file in chunks until Drive answers 200 or 201 with the new file's id.
 */
package com.dalsarel.savegeodata;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Uploads a ZIP to Google Drive into a SAVEGEODATA folder. */
public final class DriveUploader {
    // The system property savegeodata.drive points both addresses at another host.
    private static final String DRIVE_HOST = System.getProperty("savegeodata.drive", "https://www.googleapis.com");
    /**
     * Metadata endpoint, used to check the cached folder and to create a new one.
     */
    private static final String DRIVE_API = DRIVE_HOST + "/drive/v3/files";
    /**
     * Content endpoint, used only to open the resumable session; the chunks go to the session URL
     * Drive returns.
     */
    private static final String DRIVE_UPLOAD_API = DRIVE_HOST + "/upload/drive/v3/files";
    private static final String FOLDER_NAME = "SAVEGEODATA";
    /**
     * Also sizes the read buffer and the buffered stream, so a whole chunk fits inside the marked
     * region that reset rewinds to.
     */
    private static final int CHUNK_SIZE = 8 * 1024 * 1024; // 8 MB, multiple of 256 KiB

    /**
     * Every method is posted to the main thread; onProgress may fire several times before the
     * single onSuccess or onError that ends a run.
     */
    public interface Callback {
        void onProgress(int percent);
        void onSuccess(String fileId, String fileName);
        void onError(String message);
    }

    private DriveUploader() {}

    /**
     * Returns at once; the work runs on a new thread with no way to cancel it. Any exception
     * thrown by the folder step or the upload, including a JSON parse failure or a missing id,
     * becomes onError. The context is used only to reach shared preferences.
     */
    public static void uploadZip(Context context, String accessToken, File zipFile, Callback callback) {
        new Thread(() -> {
            try {
                String folderId = getOrCreateFolder(context, accessToken);
                String fileId = resumableUpload(accessToken, zipFile, folderId, callback);
                postMain(() -> callback.onSuccess(fileId, zipFile.getName()));
            } catch (Exception e) {
                // Copied into a local so the lambda can capture it; a null message gets generic
                // text.
                String message = e.getMessage() != null ? e.getMessage() : "Google Drive upload failed.";
                postMain(() -> callback.onError(message));
            }
        }).start();
    }

    /**
     * Reuses the cached folder id only while a GET on it still returns 200 for a folder that is not
     * in the trash; anything else drops the cache and creates a new folder.
     */
    private static String getOrCreateFolder(Context context, String token) throws Exception {
        // The "savegeodata_drive" preferences hold the cached folder_id across uploads.
        SharedPreferences prefs = context.getSharedPreferences("savegeodata_drive", Context.MODE_PRIVATE);
        String savedId = prefs.getString("folder_id", null);
        if (savedId != null && !savedId.isEmpty()) {
            // The trashed field is requested because simpleGet reads it to turn a trashed folder
            // into 404.
            int status = simpleGet(token, DRIVE_API + "/" + savedId + "?fields=id,name,mimeType,trashed");
            if (status == 200) return savedId;
            prefs.edit().remove("folder_id").apply();
        }

        // No search for an existing folder of the same name is made, and no parent is given, so
        // each creation adds another SAVEGEODATA folder at the Drive root.
        JSONObject metadata = new JSONObject();
        metadata.put("name", FOLDER_NAME);
        metadata.put("mimeType", "application/vnd.google-apps.folder");
        String response = executeJson("POST", token, DRIVE_API + "?fields=id,name", metadata.toString());
        JSONObject json = new JSONObject(response);
        // getString throws if the response has no id, which ends the upload in onError.
        String id = json.getString("id");
        // apply writes in the background; the id is returned for immediate use either way.
        prefs.edit().putString("folder_id", id).apply();
        return id;
    }

    private static String resumableUpload(String token, File file, String folderId, Callback callback) throws Exception {
        JSONObject metadata = new JSONObject();
        metadata.put("name", file.getName());
        metadata.put("mimeType", "application/zip");
        JSONArray parents = new JSONArray();
        parents.put(folderId);
        metadata.put("parents", parents);

        HttpURLConnection init = (HttpURLConnection) new URL(DRIVE_UPLOAD_API + "?uploadType=resumable").openConnection();
        init.setRequestMethod("POST");
        init.setDoOutput(true);
        init.setConnectTimeout(30000);
        init.setReadTimeout(30000);
        init.setRequestProperty("Authorization", "Bearer " + token);
        init.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        init.setRequestProperty("X-Upload-Content-Type", "application/zip");
        // The declared total comes from file.length(), the same value used as the Content-Range
        // total below, so the file must not change size while it uploads.
        init.setRequestProperty("X-Upload-Content-Length", String.valueOf(file.length()));
        byte[] metaBytes = metadata.toString().getBytes(StandardCharsets.UTF_8);
        init.setFixedLengthStreamingMode(metaBytes.length);
        try (OutputStream out = new BufferedOutputStream(init.getOutputStream())) {
            out.write(metaBytes);
        }
        int code = init.getResponseCode();
        // A non-2xx answer aborts before any file bytes are sent.
        if (code < 200 || code >= 300) throw new Exception(httpError(init, "Drive upload initialization failed"));
        // The session URL is read before disconnect; every chunk is sent to it with the same
        // bearer token.
        String uploadUrl = init.getHeaderField("Location");
        init.disconnect();
        if (uploadUrl == null || uploadUrl.isEmpty()) throw new Exception("Google Drive did not return an upload URL.");

        // For a zero-length file the loop never runs and the method ends in the exception at its
        // end.
        long total = file.length();
        long offset = 0;
        byte[] buffer = new byte[CHUNK_SIZE];
        try (InputStream in = new BufferedInputStream(new FileInputStream(file), CHUNK_SIZE)) {
            while (offset < total) {
                // The last chunk may be shorter: for a 20971520-byte file at offset 16777216 this
                // asks for 4194304 bytes.
                int requested = (int) Math.min(buffer.length, total - offset);
                // The mark lets a chunk that Drive did not keep be read again from its start.
                in.mark(CHUNK_SIZE);
                int read = readFully(in, buffer, requested);
                // Fewer bytes than the recorded length leaves the loop and ends in the final
                // exception.
                if (read <= 0) break;
                long start = offset;
                long end = offset + read - 1;
                // End is inclusive: the first chunk of a 20971520-byte file is "bytes
                // 0-8388607/20971520".
                String contentRange = "bytes " + start + "-" + end + "/" + total;
                HttpURLConnection put = (HttpURLConnection) new URL(uploadUrl).openConnection();
                put.setRequestMethod("PUT");
                put.setDoOutput(true);
                put.setConnectTimeout(30000);
                // The read timeout is longer than the session's because Drive answers only after
                // storing the whole chunk.
                put.setReadTimeout(120000);
                put.setRequestProperty("Authorization", "Bearer " + token);
                put.setRequestProperty("Content-Type", "application/zip");
                put.setRequestProperty("Content-Length", String.valueOf(read));
                put.setRequestProperty("Content-Range", contentRange);
                put.setFixedLengthStreamingMode(read);
                try (OutputStream out = new BufferedOutputStream(put.getOutputStream())) {
                    out.write(buffer, 0, read);
                }
                int response = put.getResponseCode();
                // 200 or 201 means Drive has every byte and created the file; the body is the file
                // resource with its id.
                if (response == 200 || response == 201) {
                    String body = readResponse(put);
                    put.disconnect();
                    int percent = total == 0 ? 100 : (int) Math.min(100, (end + 1) * 100 / total);
                    postMain(() -> callback.onProgress(percent));
                    return new JSONObject(body).getString("id");
                }
                // Only 308 means Drive wants more bytes; any other status aborts with the error
                // body or code.
                if (response != 308) {
                    String error = httpError(put, "Drive upload failed");
                    put.disconnect();
                    throw new Exception(error);
                }
                long nextOffset;
                String range = put.getHeaderField("Range");
                // The Range header looks like "bytes=0-8388607"; when it is missing the result is
                // -1, which the branch below treats as nothing kept.
                long uploaded = parseRangeHeader(range);
                put.disconnect();
                // When Drive reports nothing past the start of this chunk, the stream goes back to
                // the mark, so the next pass reads and sends the same bytes again.
                if (uploaded < start) {
                    in.reset();
                    nextOffset = start;
                } else {
                    long received = uploaded + 1;
                    // Only a Range ending on this chunk's last byte is accepted. Example: start 0,
                    // read 8388608, Range "bytes=0-8388607" gives 8388607 + 1 = 8388608, which
                    // equals offset + read.
                    if (received != offset + read) throw new Exception("Drive requested a non-standard resume offset.");
                    nextOffset = received;
                }
                offset = nextOffset;
                // Capped at 99 so 100 is reported only with the completion response; 8388608 of
                // 20971520 bytes gives 40.
                int percent = total == 0 ? 100 : (int) Math.min(99, offset * 100 / total);
                postMain(() -> callback.onProgress(percent));
            }
        }
        throw new Exception("Drive upload ended without a completed file.");
    }

    /**
     * Loops until requested bytes are in the buffer or the stream ends, so the count is short only
     * at end of file; a zero-byte read just retries.
     */
    private static int readFully(InputStream in, byte[] buffer, int requested) throws Exception {
        int total = 0;
        while (total < requested) {
            int read = in.read(buffer, total, requested - total);
            if (read < 0) break;
            if (read == 0) continue;
            total += read;
        }
        return total;
    }

    /**
     * Returns the last byte index Drive holds, for example 8388607 from "bytes=0-8388607". A null
     * or empty header, no dash, or a tail that is not a number gives -1.
     */
    private static long parseRangeHeader(String range) {
        if (range == null || range.isEmpty()) return -1;
        int dash = range.lastIndexOf('-');
        if (dash < 0) return -1;
        try { return Long.parseLong(range.substring(dash + 1)); } catch (Exception ignored) { return -1; }
    }

    /**
     * Returns only the status code; the body is read and parsed only when the status is 200.
     */
    private static int simpleGet(String token, String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        int code = connection.getResponseCode();
        // A folder in Drive's trash still answers 200, but what is put into it is trashed with it,
        // so it counts as gone.
        if (code == 200 && new JSONObject(readResponse(connection)).optBoolean("trashed")) code = 404;
        connection.disconnect();
        return code;
    }

    /**
     * Sends the body with a fixed length and returns the response text on 2xx; any other status
     * throws with Drive's error text or the status code.
     */
    private static String executeJson(String method, String token, String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) throw httpException(connection, "Drive request failed");
        String response = readResponse(connection);
        connection.disconnect();
        return response;
    }

    /**
     * HttpURLConnection throws from getInputStream for error statuses, so the error stream is read
     * instead. No stream at all gives an empty string, and the bytes are decoded as UTF-8.
     */
    private static String readResponse(HttpURLConnection connection) throws Exception {
        InputStream input;
        try { input = connection.getInputStream(); } catch (Exception ignored) { input = connection.getErrorStream(); }
        if (input == null) return "";
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Prefers the response body; when it is empty or unreadable it falls back to the status, for
     * example "Drive upload failed (HTTP 403).", and then to the bare prefix.
     */
    private static String httpError(HttpURLConnection connection, String prefix) {
        try {
            String details = readResponse(connection);
            if (details != null && !details.isEmpty()) return prefix + ": " + details;
        } catch (Exception ignored) {}
        try { return prefix + " (HTTP " + connection.getResponseCode() + ")."; }
        catch (Exception ignored) { return prefix + "."; }
    }

    private static Exception httpException(HttpURLConnection connection, String prefix) { return new Exception(httpError(connection, prefix)); }
    /**
     * Each call makes a Handler on the main looper; posted runnables run there in posting order.
     */
    private static void postMain(Runnable runnable) { new Handler(Looper.getMainLooper()).post(runnable); }
}
