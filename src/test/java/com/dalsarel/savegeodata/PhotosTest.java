/*
 * Checks the photo step: the permission dialog, the grid of photos with its date filters and
 * selection count, and what selecting or cancelling leaves on the main screen. @Before writes six
 * one-byte files, each dated some days ago; only the four JPGs under DCIM/Camera are expected in
 * the grid, newest first. grid() grants the permissions, launches the app and presses the select
 * button. The helpers read the names the grid shows and the dialog's count line.
 */
package com.dalsarel.savegeodata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standins.MediaStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File photos;

    @Before
    public void photos() throws Exception {
        photos = tmp.newFolder("photos");
        // Days ago of 3, 0, 20 and 1 give the newest-first order a, b, c, d; they are written out
        // of that order, so the grid has to sort them.
        Host.photo(photos, "DCIM/Camera/c.jpg", 3, new byte[]{3});
        Host.photo(photos, "DCIM/Camera/a.jpg", 0, new byte[]{1});
        Host.photo(photos, "DCIM/Camera/d.jpg", 20, new byte[]{4});
        Host.photo(photos, "DCIM/Camera/b.jpg", 1, new byte[]{2});
        // The PNG and the JPG outside DCIM/Camera must both stay out of the grid.
        Host.photo(photos, "DCIM/Camera/shot.png", 0, new byte[]{5});
        Host.photo(photos, "Pictures/other.jpg", 0, new byte[]{6});
        Host.registerStandIns(photos, tmp.newFolder("documents"));
    }

    private static MainActivity grid() {
        Host.grantPhotoPermissions();
        MainActivity activity = Host.launch().get();
        Host.click(activity.findViewById(R.id.selectButton));
        return activity;
    }

    private static List<String> shownNames() {
        GridView grid = Host.dialog().findViewById(R.id.photoGrid);
        List<String> names = new ArrayList<>();
        // Only the grid's child views are read, so this lists the names the grid has laid out.
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.nameView)).getText().toString());
        }
        return names;
    }

    private static String countLine() {
        return Host.dialogText(R.id.selectionCountView);
    }

    @Test
    public void allowAsksForThePhotoPermissionsAndAGrantOpensTheGrid() {
        MainActivity activity = Host.launch().get();
        activity.findViewById(R.id.selectButton).performClick();
        Host.click(Host.button("DOZVOLI"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Both permissions must be asked for in one request, in this order.
        assertEquals(List.of(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_MEDIA_LOCATION),
                List.of(request.requestedPermissions));

        // The permissions are granted in the shadow too, so the app's own check agrees with the
        // granted result delivered next.
        Host.grantPhotoPermissions();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // A grant must go straight on to the grid, titled with its folder.
        assertEquals("DCIM / Camera — IZABERI SLIKE", shadowOf(Host.dialog()).getTitle().toString());
    }

    @Test
    public void refusalShowsPermissionNotGrantedAndCancelAsksNothing() {
        MainActivity activity = Host.launch().get();
        activity.findViewById(R.id.selectButton).performClick();
        // Cancelling the permission dialog must ask Android for nothing.
        Host.click(Host.button("OTKAŽI"));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        activity.findViewById(R.id.selectButton).performClick();
        Host.click(Host.button("DOZVOLI"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A denial delivered as the result must open a dialog of its own.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("DOZVOLA NIJE ODOBRENA", shadowOf(Host.dialog()).getTitle().toString());
    }

    @Test
    public void gridListsOnlyTheCameraJpgsNewestFirstWithFilterCounts() {
        grid();
        assertEquals(List.of("a.jpg", "b.jpg", "c.jpg", "d.jpg"), shownNames());
        assertEquals("DANAS (1)", Host.dialogText(R.id.filterTodayButton));
        assertEquals("JUČE (1)", Host.dialogText(R.id.filterYesterdayButton));
        assertEquals("7 DANA (3)", Host.dialogText(R.id.filter7DaysButton));
        // Today holds a (0 days) and yesterday holds b (1); seven days holds a, b and c (0, 1 and
        // 3 days); all four also counts d at 20 days.
        assertEquals("SVE (4)", Host.dialogText(R.id.filterAllButton));

        Host.click(Host.dialog().findViewById(R.id.filterYesterdayButton));
        // Each filter replaces what the grid shows.
        assertEquals(List.of("b.jpg"), shownNames());
        Host.click(Host.dialog().findViewById(R.id.filter7DaysButton));
        assertEquals(List.of("a.jpg", "b.jpg", "c.jpg"), shownNames());
    }

    @Test
    public void selectAllShownTicksEveryShownPhotoOnly() {
        grid();
        Host.click(Host.dialog().findViewById(R.id.filter7DaysButton));
        // Select all ticks only the three photos shown by the seven-day filter; three one-byte
        // files show as 0.00 MB.
        Host.click(Host.dialog().findViewById(R.id.selectAllVisibleButton));
        assertEquals("IZABRANO: 3  •  0.00 MB / 25,00 MB", countLine());
        Host.click(Host.dialog().findViewById(R.id.filterAllButton));
        GridView grid = Host.dialog().findViewById(R.id.photoGrid);
        // Back on the all filter, c in slot 2 stays ticked, while d in slot 3, which was hidden
        // when select all ran, stays clear.
        assertTrue(((CheckBox) grid.getChildAt(2).findViewById(R.id.checkView)).isChecked());
        assertFalse(((CheckBox) grid.getChildAt(3).findViewById(R.id.checkView)).isChecked());
    }

    @Test
    public void countLineTurnsRedWithItsWarningPast25Mb() throws Exception {
        // Written anew with its date, which a resize would move to now.
        Host.photo(photos, "DCIM/Camera/b.jpg", 1, new byte[25_000_000]);
        MainActivity activity = grid();
        GridView grid = Host.dialog().findViewById(R.id.photoGrid);
        // Slot 1 is b with 25,000,000 bytes: exactly the limit shows 25.00 MB with no warning and
        // no toast.
        Host.click(grid.getChildAt(1).findViewById(R.id.checkView));
        assertEquals("IZABRANO: 1  •  25.00 MB / 25,00 MB", countLine());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Adding a's one byte makes 25,000,001, still shown as 25.00 MB but over the limit, so the
        // line adds the warning, turns red and a toast appears.
        Host.click(grid.getChildAt(0).findViewById(R.id.checkView));
        TextView count = Host.dialog().findViewById(R.id.selectionCountView);
        assertEquals("IZABRANO: 2  •  25.00 MB / 25,00 MB\nPREKORAČEN GMAIL LIMIT — IZBACITE VIŠAK", countLine());
        assertEquals(activity.getColor(android.R.color.holo_red_dark), count.getCurrentTextColor());
        assertEquals("Prekoračili ste 25 MB za Gmail. Izbacite jednu ili više slika.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectListsTheNamesAndCancelKeepsTheOldSelection() {
        MainActivity activity = grid();
        GridView grid = Host.dialog().findViewById(R.id.photoGrid);
        // Slots 1 and 3 are b and d; SELECT lists them numbered on the main screen and enables
        // packaging.
        Host.click(grid.getChildAt(1).findViewById(R.id.checkView));
        Host.click(grid.getChildAt(3).findViewById(R.id.checkView));
        Host.click(Host.dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("1. b.jpg\n2. d.jpg", Host.text(activity, R.id.fileListView));
        assertEquals("IZABRANO: 2 SLIKA", Host.text(activity, R.id.statusView));
        assertTrue(activity.findViewById(R.id.packButton).isEnabled());

        Host.click(activity.findViewById(R.id.selectButton));
        Host.click(Host.dialog().findViewById(R.id.selectAllVisibleButton));
        // Selecting all and then cancelling must leave the earlier two-photo list unchanged.
        Host.click(Host.dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals("1. b.jpg\n2. d.jpg", Host.text(activity, R.id.fileListView));
    }

    @Test
    public void clearSelectionEmptiesTheListAndDisablesPackage() {
        MainActivity activity = grid();
        // The first grid is closed so that selectAll can open it again from the select button.
        Host.click(Host.dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        Host.selectAll(activity);
        // Clearing must bring back the start texts and disable packaging.
        Host.click(activity.findViewById(R.id.clearButton));
        assertEquals("Nisu izabrane slike.", Host.text(activity, R.id.statusView));
        assertTrue(Host.text(activity, R.id.fileListView).startsWith("DCIM/Camera je spreman"));
        assertFalse(activity.findViewById(R.id.packButton).isEnabled());
    }

    @Test
    public void aFolderWithoutCameraJpgsGetsItsOwnDialog() throws Exception {
        System.setProperty(MediaStoreStandIn.ROOT_PROPERTY, tmp.newFolder("empty").getPath());
        grid();
        assertEquals("DCIM / Camera", shadowOf(Host.dialog()).getTitle().toString());
        assertTrue(shadowOf(Host.dialog()).getMessage().toString().startsWith("Nisu pronađene JPG slike u DCIM/Camera."));
    }
}
