/*
 * Writes a list of content URIs into a ZIP stream, one entry per URI, copying each source file's
 * bytes unchanged. On Android 10 and later each URI is first exchanged for MediaStore's
 * original-file URI. The entry is named from the provider's display name or the URI's last path
 * segment, with path separators replaced, and is made unique among entries already written. A
 * failure to get the original, open or read a source ends the whole ZIP with an IOException, and
 * closing the ZipOutputStream also closes the caller's stream.
 */
package com.dalsarel.savegeodata;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {
    private ZipUtils() {}

    /** On Android 10+ asks MediaStore (via reflection) for the original, unredacted file URI. */
    private static Uri requireOriginalCompat(Uri uri) throws IOException {
        // API level 29 is Android 10; older releases use the URI unchanged.
        if (Build.VERSION.SDK_INT < 29) return uri;
        try {
            // Looked up at run time, so a missing method or a failed call also ends in the
            // IOException below.
            Method method = MediaStore.class.getMethod("setRequireOriginal", Uri.class);
            Object result = method.invoke(null, uri);
            if (!(result instanceof Uri)) throw new IOException("Android nije vratio originalni MediaStore URI.");
            return (Uri) result;
        } catch (Exception e) {
            // invoke wraps the method's own exception, so its cause shows whether the platform
            // refused the request.
            Throwable cause = e.getCause();
            if (cause instanceof SecurityException) {
                throw new IOException("Android nije dozvolio pristup originalnom fajlu.", cause);
            }
            throw new IOException("Ne mogu da zatra\u017eim originalni MediaStore fajl.", e);
        }
    }

    /**
     * Entries follow the list order; the same URI listed twice gives two entries, the second with
     * a numeric suffix. An empty list yields a ZIP with no entries.
     */
    public static void writeZip(ContentResolver resolver, List<Uri> uris, OutputStream output) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(output)) {
            Set<String> usedNames = new HashSet<>();

            for (Uri sourceUri : uris) {
                Uri originalUri = requireOriginalCompat(sourceUri);
                // The name is read from the URI as given, while the bytes are read from the
                // original URI.
                String displayName = getDisplayName(resolver, sourceUri);
                if (displayName.isEmpty()) displayName = "image.jpg";
                String entryName = uniqueEntryName(displayName, usedNames);
                usedNames.add(entryName);

                // Each entry has only its name set, so the platform's default method and
                // timestamps apply.
                zip.putNextEntry(new ZipEntry(entryName));
                try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(originalUri, "r")) {
                    if (pfd == null) throw new IOException("Ne mogu da otvorim originalni fajl: " + displayName);
                    try (BufferedInputStream input = new BufferedInputStream(new ParcelFileDescriptor.AutoCloseInputStream(pfd))) {
                        byte[] buffer = new byte[64 * 1024];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            zip.write(buffer, 0, read);
                        }
                    }
                } catch (SecurityException e) {
                    throw new IOException("Android nije dozvolio pristup originalnom fajlu: " + displayName, e);
                }
                zip.closeEntry();
            }
            zip.finish();
        }
    }

    private static String getDisplayName(ContentResolver resolver, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) return sanitize(cursor.getString(index));
                }
            }
        }
        // Used for non-content URIs or when the provider returns no display name; a null segment
        // becomes an empty name.
        return sanitize(uri.getLastPathSegment());
    }

    private static String sanitize(String name) {
        if (name == null) return "";
        // Example: "a/b:c.jpg" becomes "a_b_c.jpg"; a name of only spaces trims to empty and is
        // then replaced with "image.jpg".
        return name.replace("\\", "_").replace("/", "_").replace(":", "_").trim();
    }

    /**
     * Adds "_2", "_3" and so on before the last dot until a free name is found. Example: with
     * "IMG.jpg" and "IMG_2.jpg" taken, the result is "IMG_3.jpg". A dot at index 0, as in
     * ".hidden", is not treated as an extension, which gives ".hidden_2".
     */
    private static String uniqueEntryName(String original, Set<String> used) {
        if (!used.contains(original)) return original;
        int dot = original.lastIndexOf('.');
        String stem = dot > 0 ? original.substring(0, dot) : original;
        String ext = dot > 0 ? original.substring(dot) : "";
        int counter = 2;
        String candidate;
        do {
            candidate = stem + "_" + counter + ext;
            counter++;
        } while (used.contains(candidate));
        return candidate;
    }
}
