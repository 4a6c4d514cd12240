package com.dalsarel.savegeodata;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import standins.DocumentsStandIn;
import standins.MediaStoreStandIn;

/** Android's part around the app under Robolectric, shared by the tests and the Launcher. */
final class Host {
    private Host() {}

    /** Puts the media stand-in over the photos folder and the documents stand-in over the documents one. */
    static void registerStandIns(File photos, File documents) {
        System.setProperty(MediaStoreStandIn.ROOT_PROPERTY, photos.getAbsolutePath());
        System.setProperty(DocumentsStandIn.ROOT_PROPERTY, documents.getAbsolutePath());
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // A documents provider must be exported, grant URI permissions and be guarded by MANAGE_DOCUMENTS.
        ProviderInfo info = new ProviderInfo();
        info.authority = DocumentsStandIn.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(DocumentsStandIn.class).create(info);
    }

    static void grantPhotoPermissions() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_MEDIA_LOCATION);
    }

    /** Starts MainActivity as Android's launcher does. */
    static ActivityController<MainActivity> launch() {
        Intent intent = Intent.makeMainActivity(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class));
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Runs the main looper, where the app's background work posts its results, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    /** Clicks the view and runs what the click posts, as a dialog's buttons do. */
    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The button with that label in the latest dialog. */
    static Button button(String label) {
        ArrayList<View> found = new ArrayList<>();
        dialog().getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return (Button) view;
        }
        throw new AssertionError("No button " + label);
    }

    /** Writes a photo dated noon of the day that many days ago, a file's time being what the media stand-in reads. */
    static void photo(File root, String path, int daysAgo, byte[] bytes) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.add(Calendar.DAY_OF_YEAR, -daysAgo);
        file.setLastModified(day.getTimeInMillis());
    }

    /** Opens the grid (permissions granted), ticks every photo and presses SELECT. */
    static void selectAll(Activity activity) {
        click(activity.findViewById(R.id.selectButton));
        click(dialog().findViewById(R.id.selectAllVisibleButton));
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
    }
}
