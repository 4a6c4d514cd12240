/*
 * Rebuilds an in-memory SQLite table from the folder on every query. Adding a file therefore
 * shifts the _ID of each file after it in path order, unlike MediaStore, whose IDs stay with their
 * item.
 */
package standins;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images.Media;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's media provider (authority "media"), which is not there under Robolectric.
 * It lists the image files under the folder that the system property savegeodata.media names, one
 * row each, as MediaStore's images collection: the dates from the file's time and RELATIVE_PATH
 * from its place in that folder. A query runs the caller's own selection and order through SQLite;
 * openFile gives a row's original bytes.
 */
public class MediaStoreStandIn extends ContentProvider {
    public static final String ROOT_PROPERTY = "savegeodata.media";

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The image files in path order; a file's _ID is its place in this list plus one. */
    private static List<File> images() {
        List<File> images = new ArrayList<>();
        collect(new File(System.getProperty(ROOT_PROPERTY, "")), images);
        images.sort((a, b) -> a.getPath().compareTo(b.getPath()));
        return images;
    }

    private static void collect(File dir, List<File> images) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) collect(child, images);
            else if (mimeType(child).startsWith("image/")) images.add(child);
        }
    }

    private static String mimeType(File file) {
        String name = file.getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return type != null ? type : "";
    }

    private static File image(Uri uri) throws FileNotFoundException {
        List<File> images = images();
        String id = uri.getLastPathSegment();
        int index = id != null && id.matches("\\d{1,9}") ? Integer.parseInt(id) - 1 : -1;
        if (index < 0 || index >= images.size()) throw new FileNotFoundException("No image " + uri);
        return images.get(index);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (" + Media._ID + " INTEGER PRIMARY KEY, " + Media.DISPLAY_NAME + " TEXT, "
                + Media.DATE_TAKEN + " INTEGER, " + Media.DATE_ADDED + " INTEGER, " + Media.MIME_TYPE + " TEXT, "
                + Media.SIZE + " INTEGER, " + Media.RELATIVE_PATH + " TEXT, " + Media.DATA + " TEXT)");
        String root = new File(System.getProperty(ROOT_PROPERTY, "")).getAbsolutePath();
        List<File> images = images();
        for (int i = 0; i < images.size(); i++) {
            File file = images.get(i);
            ContentValues row = new ContentValues();
            row.put(Media._ID, i + 1);
            row.put(Media.DISPLAY_NAME, file.getName());
            // Android's media provider takes DATE_TAKEN from the image's own metadata where
            // present. Here it is always the file's modified time, in milliseconds.
            row.put(Media.DATE_TAKEN, file.lastModified());
            row.put(Media.DATE_ADDED, file.lastModified() / 1000);
            row.put(Media.MIME_TYPE, mimeType(file));
            row.put(Media.SIZE, file.length());
            row.put(Media.RELATIVE_PATH, file.getParentFile().getAbsolutePath().substring(root.length()).replaceFirst("^/", "") + "/");
            row.put(Media.DATA, file.getAbsolutePath());
            db.insert("images", null, row);
        }
        // content://media/external/images/media/ID asks for one row.
        if (uri.getPathSegments().size() > 3) {
            selection = DatabaseUtils.concatenateWhere(Media._ID + "=?", selection);
            selectionArgs = DatabaseUtils.appendSelectionArgs(new String[]{uri.getLastPathSegment()},
                    selectionArgs != null ? selectionArgs : new String[0]);
        }
        Cursor cursor = db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
        return new CursorWrapper(cursor) {
            @Override
            public void close() {
                super.close();
                db.close();
            }
        };
    }

    @Override
    public String getType(Uri uri) {
        try {
            return mimeType(image(uri));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored, so the file always opens read-only. The bytes also come unredacted,
        // whereas Android strips location metadata unless the caller holds ACCESS_MEDIA_LOCATION
        // and uses setRequireOriginal.
        return ParcelFileDescriptor.open(image(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The stand-in only reads the folder");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The stand-in only reads the folder");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The stand-in only reads the folder");
    }
}
