/*
 * Checks the start screen under Robolectric with no photos and no permissions: its Serbian labels
 * and status, the language button's switch to English and back, the timed permission step, and the
 * instructions and about dialogs. idle() moves the main looper's clock forward, so delayed posts
 * run at exact times.
 */
package com.dalsarel.savegeodata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static void idle(long millis) {
        // Runs everything posted up to that many milliseconds ahead, advancing the looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startShowsTheScreenAndOpensThePhotoStepAfter250MsOnlyOnAFreshStart() {
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity activity = controller.get();
        assertEquals("SAVEGEODATA", activity.getTitle().toString());
        assertEquals("Nisu izabrane slike.", Host.text(activity, R.id.statusView));
        assertTrue(Host.text(activity, R.id.fileListView).startsWith("DCIM/Camera je spreman"));
        assertEquals("ODABERI SLIKE", Host.text(activity, R.id.selectButton));
        assertEquals("O PROGRAMU", Host.text(activity, R.id.aboutButton));
        assertEquals("English", activity.findViewById(R.id.languageButton).getContentDescription());
        // With nothing selected the package button starts disabled.
        assertFalse(activity.findViewById(R.id.packButton).isEnabled());

        assertNull(ShadowDialog.getLatestDialog());
        // No dialog at 200 ms, then the permission dialog at 250 ms, which pins its delay to
        // between the two.
        idle(200);
        assertNull(ShadowDialog.getLatestDialog());
        idle(50);
        assertEquals("SAVEGEODATA — DOZVOLA", shadowOf(Host.dialog()).getTitle().toString());

        Host.dialog().dismiss();
        // After recreating the activity and idling a full second, only the one dialog shown so far
        // may exist, so a recreated activity must not open the permission step again.
        controller.recreate();
        idle(1000);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void flagSwitchesLabelsStatusAndDialogsBetweenSerbianAndEnglish() {
        MainActivity activity = Host.launch().get();
        // One press switches the labels, the status and the button's own description to English;
        // the second press below returns to Serbian.
        activity.findViewById(R.id.languageButton).performClick();
        assertEquals("SELECT IMAGES", Host.text(activity, R.id.selectButton));
        assertEquals("CLEAR SELECTION", Host.text(activity, R.id.clearButton));
        assertEquals("PACKAGE", Host.text(activity, R.id.packButton));
        assertEquals("No images selected.", Host.text(activity, R.id.statusView));
        assertEquals("Srpski", activity.findViewById(R.id.languageButton).getContentDescription());
        // The delayed permission dialog that opens after the switch must be in English too.
        idle(250);
        assertEquals("SAVEGEODATA — PERMISSION", shadowOf(Host.dialog()).getTitle().toString());

        activity.findViewById(R.id.languageButton).performClick();
        assertEquals("UPUTSTVO", Host.text(activity, R.id.manualButton));
        assertEquals("Nisu izabrane slike.", Host.text(activity, R.id.statusView));
    }

    @Test
    public void instructionsExplainExifInTheChosenLanguage() {
        MainActivity activity = Host.launch().get();
        activity.findViewById(R.id.manualButton).performClick();
        assertEquals("SAVEGEODATA — UPUTSTVO", shadowOf(Host.dialog()).getTitle().toString());
        // The instructions dialog's view is a ScrollView whose first child holds the text.
        TextView text = (TextView) ((ScrollView) shadowOf(Host.dialog()).getView()).getChildAt(0);
        assertTrue(text.getText().toString().contains("Šta je EXIF?"));

        activity.findViewById(R.id.languageButton).performClick();
        activity.findViewById(R.id.manualButton).performClick();
        assertEquals("SAVEGEODATA — INSTRUCTIONS", shadowOf(Host.dialog()).getTitle().toString());
    }

    @Test
    public void aboutShowsTheAuthorWithLiveLinks() {
        MainActivity activity = Host.launch().get();
        activity.findViewById(R.id.aboutButton).performClick();
        assertEquals("O PROGRAMU", shadowOf(Host.dialog()).getTitle().toString());
        TextView text = (TextView) shadowOf(Host.dialog()).getView();
        assertTrue(text.getText().toString().contains("Made by Jan Novak 2026"));
        // LinkMovementMethod is what makes the links in a TextView respond to taps.
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
    }
}
