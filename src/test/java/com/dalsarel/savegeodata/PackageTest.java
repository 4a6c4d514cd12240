package com.dalsarel.savegeodata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import standins.DocumentsStandIn;

@RunWith(RobolectricTestRunner.class)
public class PackageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File photos;
    private File documents;
    private MainActivity activity;

    @Before
    public void photos() throws Exception {
        photos = tmp.newFolder("photos");
        documents = tmp.newFolder("documents");
        // The same name in two folders makes the ZIP rename the second entry, which saveZip checks
        // as a_2.jpg.
        Host.photo(photos, "DCIM/Camera/a.jpg", 0, "first".getBytes(StandardCharsets.US_ASCII));
        Host.photo(photos, "DCIM/Camera/sub/a.jpg", 1, "second".getBytes(StandardCharsets.US_ASCII));
        Host.registerStandIns(photos, documents);
        Host.grantPhotoPermissions();
    }

    private void selectAllAndPackage() {
        activity = Host.launch().get();
        Host.selectAll(activity);
        Host.click(activity.findViewById(R.id.packButton));
    }

    @Test
    public void packageShowsTheTotalAndGreysGmailPast25Mb() throws Exception {
        selectAllAndPackage();
        // The two photos hold 5 + 6 = 11 bytes, which shows as 0.00 MB.
        assertTrue(shadowOf(Host.dialog()).getMessage().toString().startsWith("Ukupan zbir izabranih JPG slika: 0.00 MB / 25,00 MB."));
        assertTrue(Host.button("OTVORI GMAIL").isEnabled());

        // Growing a.jpg to 25,000,001 bytes brings the total to 25,000,007 bytes, which still
        // shows as 25.00 MB but exceeds 25,000,000, so the Gmail button must turn disabled.
        try (RandomAccessFile big = new RandomAccessFile(new File(photos, "DCIM/Camera/a.jpg"), "rw")) {
            big.setLength(25_000_001);
        }
        // The open dialog is cancelled and the app launched anew, so the selection and its size
        // are read again.
        Host.click(Host.button("OTKAŽI"));
        selectAllAndPackage();
        assertTrue(shadowOf(Host.dialog()).getMessage().toString().startsWith("Ukupan zbir izabranih JPG slika: 25.00 MB / 25,00 MB."));
        assertFalse(Host.button("OTVORI GMAIL").isEnabled());
    }

    @Test
    public void saveZipWritesTheOriginalBytesIntoThePickedFolder() throws Exception {
        selectAllAndPackage();
        Host.click(Host.button("SAČUVAJ ZIP"));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri(DocumentsStandIn.AUTHORITY, DocumentsStandIn.ROOT);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        // Saving runs in the background; waitFor runs the main looper until the status reports the
        // ZIP saved.
        Host.waitFor(() -> Host.text(activity, R.id.statusView).equals("ZIP JE SAČUVAN"));

        File[] zips = documents.listFiles();
        assertEquals(1, zips.length);
        // The name must carry an eight-digit date and a six-digit time.
        assertTrue(zips[0].getName().matches("SAVEGEODATA_\\d{8}_\\d{6}\\.zip"));
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zips[0]))) {
            assertEntry(zip, "a.jpg", "first");
            // Entries come flat and in selection order, with the second a.jpg renamed to a_2.jpg.
            assertEntry(zip, "a_2.jpg", "second");
            assertNull(zip.getNextEntry());
        }
    }

    /**
     * Reads the next entry and checks its name and its whole content as ASCII text.
     */
    private static void assertEntry(ZipInputStream zip, String name, String bytes) throws Exception {
        ZipEntry entry = zip.getNextEntry();
        assertEquals(name, entry.getName());
        assertEquals(bytes, new String(zip.readAllBytes(), StandardCharsets.US_ASCII));
    }

    @Test
    public void aCancelledFolderPickDoesNothing() {
        selectAllAndPackage();
        Host.click(Host.button("SAČUVAJ ZIP"));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled picker returns no data; the status must stay at the selection count and no
        // file may be written.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("IZABRANO: 2 SLIKA", Host.text(activity, R.id.statusView));
        assertEquals(0, documents.listFiles().length);
    }

    @Test
    public void gmailGetsTheZipThroughTheFileProvider() throws Exception {
        selectAllAndPackage();
        Host.click(Host.button("OTVORI GMAIL"));
        Host.waitFor(() -> Host.text(activity, R.id.statusView).equals("ZIP JE SPREMAN ZA GMAIL"));

        Intent gmail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, gmail.getAction());
        assertEquals("com.google.android.gm", gmail.getPackage());
        // The read-URI grant is what lets Gmail open the file provider's URI.
        assertTrue((gmail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = gmail.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.dalsarel.savegeodata.fileprovider", stream.getAuthority());
        File[] cached = activity.getCacheDir().listFiles((dir, name) -> name.endsWith(".zip"));
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            // Reading through the content resolver must give the same bytes as the ZIP in the
            // cache.
            assertArrayEquals(Files.readAllBytes(cached[0].toPath()), in.readAllBytes());
        }
    }

    @Test
    public void aFinishedZipPast25MbIsRefusedAndRemoved() throws Exception {
        byte[] noise = new byte[24_999_990];
        // 24,999,990 random bytes plus the 5 of a.jpg make 24,999,995, under 25,000,000, so Gmail
        // stays enabled; but random bytes don't compress and ZIP headers add more, so the finished
        // ZIP passes the limit and must be refused, deleted from the cache and never sent.
        new Random(1).nextBytes(noise);
        Host.photo(photos, "DCIM/Camera/sub/a.jpg", 1, noise);
        selectAllAndPackage();
        Host.click(Host.button("OTVORI GMAIL"));
        Host.waitFor(() -> Host.text(activity, R.id.statusView).equals("GREŠKA"));
        assertEquals("Napravljeni ZIP je veći od 25 MB. Izbacite jednu ili više slika.", shadowOf(Host.dialog()).getMessage().toString());
        assertEquals(0, activity.getCacheDir().listFiles((dir, name) -> name.endsWith(".zip")).length);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
