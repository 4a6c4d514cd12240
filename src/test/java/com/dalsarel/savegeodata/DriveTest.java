package com.dalsarel.savegeodata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import standins.DriveStandIn;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    // DriveUploader reads its host once, so every test's stand-in takes the first one's port.
    private static int port;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File drive;
    private File photos;
    private DriveStandIn server;
    private MainActivity activity;
    /**
     * Every text the status view takes, in order, recorded by the watcher added in start() and
     * emptied at the start of each upload.
     */
    private final List<String> statuses = new ArrayList<>();

    @Before
    public void start() throws Exception {
        drive = tmp.newFolder("drive");
        server = new DriveStandIn(port, drive);
        if (port == 0) {
            port = Integer.parseInt(server.url().replaceAll(".*:", ""));
            System.setProperty("savegeodata.drive", server.url());
        }
        photos = tmp.newFolder("photos");
        Host.photo(photos, "DCIM/Camera/a.jpg", 0, new byte[]{1, 2, 3});
        Host.registerStandIns(photos, tmp.newFolder("documents"));
        Host.grantPhotoPermissions();
        activity = Host.launch().get();
        // The watcher is added after the selection, so only texts from later steps are recorded.
        Host.selectAll(activity);
        ((TextView) activity.findViewById(R.id.statusView)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                statuses.add(s.toString());
            }
        });
    }

    @After
    public void stop() {
        server.stop();
    }

    private File upload() {
        statuses.clear();
        Host.click(activity.findViewById(R.id.packButton));
        Host.click(Host.button("GOOGLE DRIVE"));
        // The select button being enabled again is taken as the sign that the upload has ended;
        // waitFor fails after 20 seconds.
        Host.waitFor(() -> activity.findViewById(R.id.selectButton).isEnabled());
        File[] zips = activity.getCacheDir().listFiles((dir, name) -> name.endsWith(".zip"));
        // The names carry their time, so the last in name order is the newest.
        Arrays.sort(zips);
        return zips[zips.length - 1];
    }

    /** The ZIP arrived whole in Drive's SAVEGEODATA folder. */
    private void assertDriveHolds(File zip) throws Exception {
        assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(new File(drive, "SAVEGEODATA/" + zip.getName()).toPath()));
    }

    private String folderId() {
        // The folder id the app keeps between uploads, or null before any upload has kept one.
        return activity.getSharedPreferences("savegeodata_drive", Context.MODE_PRIVATE).getString("folder_id", null);
    }

    @Test
    public void googleDriveUploadsTheZipAndOpensItsLink() throws Exception {
        File zip = upload();
        // Index 1 is the second text the status view took after the clear, and it must be the 0%
        // progress line.
        assertEquals("ŠALJEM NA GOOGLE DRIVE... 0%", statuses.get(1));
        assertEquals("UPLOAD ZAVRŠEN", Host.text(activity, R.id.statusView));
        assertEquals("GOOGLE DRIVE", shadowOf(Host.dialog()).getTitle().toString());
        assertDriveHolds(zip);

        Host.click(Host.button("OTVORI DRIVE"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The opened link must point at the uploaded file's view page, with an id made of hex
        // digits and dashes.
        assertTrue(view.getDataString().matches("https://drive\\.google\\.com/file/d/[-0-9a-f]+/view"));
    }

    @Test
    public void theKeptFolderIsReusedUntilDriveLosesIt() throws Exception {
        upload();
        String first = folderId();
        upload();
        // A second upload must reuse the folder id the first one kept.
        assertEquals(first, folderId());

        File folder = new File(drive, "SAVEGEODATA");
        for (File file : folder.listFiles()) file.delete();
        folder.delete();
        File zip = upload();
        String second = folderId();
        assertNotEquals(first, second);
        assertTrue(new File(folder, zip.getName()).isFile());

        // A folder in the trash would take the new ZIP into the trash with it.
        new File(drive, ".trash").mkdir();
        // Under .trash the folder still exists but is trashed; the upload must still finish, with
        // a new id and a new SAVEGEODATA folder holding the ZIP.
        Files.move(folder.toPath(), new File(drive, ".trash/SAVEGEODATA").toPath());
        zip = upload();
        assertEquals("UPLOAD ZAVRŠEN", Host.text(activity, R.id.statusView));
        assertNotEquals(second, folderId());
        assertTrue(new File(folder, zip.getName()).isFile());
    }

    @Test
    public void aChunkThatDriveLostIsSentAgain() throws Exception {
        server.chunksToLose = 1;
        File zip = upload();
        assertEquals("UPLOAD ZAVRŠEN", Host.text(activity, R.id.statusView));
        assertDriveHolds(zip);
    }

    @Test
    public void aZipOver8MbGoesUpInChunks() throws Exception {
        byte[] noise = new byte[9_000_000];
        // Random bytes from a fixed seed barely compress, so the ZIP is a little over 9,000,000
        // bytes; the expected 93% matches a first piece of 8 MiB, 8,388,608 bytes out of about
        // 9,000,000.
        new Random(2).nextBytes(noise);
        Host.photo(photos, "DCIM/Camera/a.jpg", 0, noise);
        // Selecting again picks up the rewritten photo's new size.
        Host.selectAll(activity);
        File zip = upload();
        assertTrue(statuses.toString(), statuses.contains("ŠALJEM NA GOOGLE DRIVE... 93%"));
        assertEquals("UPLOAD ZAVRŠEN", Host.text(activity, R.id.statusView));
        assertDriveHolds(zip);
    }

    @Test
    public void aServerErrorShowsTheServersMessage() throws Exception {
        new File(drive, "SAVEGEODATA").createNewFile();
        upload();
        assertEquals("GREŠKA SLANJA NA DRIVE", Host.text(activity, R.id.statusView));
        assertTrue(shadowOf(Host.dialog()).getMessage().toString().startsWith("Drive request failed: "));
        assertTrue(shadowOf(Host.dialog()).getMessage().toString().contains("Cannot create folder SAVEGEODATA"));
    }
}
