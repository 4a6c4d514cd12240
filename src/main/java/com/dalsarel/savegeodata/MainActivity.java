/*
 * Lets the user pick JPEG photos from the device's DCIM/Camera folder in a thumbnail grid and
 * package their bytes into a ZIP, which is then saved to a chosen folder, attached to a Gmail
 * message, or uploaded to Google Drive. On a fresh start the activity checks media permissions,
 * queryCameraPhotos loads the photo rows, and PhotoGridAdapter works on a private copy of the
 * selection until SELECT copies it back into selectedUris and selectedTotalBytes. Those two fields
 * drive the main status text and the packaging dialog. Each packaging path builds its ZIP on a
 * single background thread and posts results back with runOnUiThread. The Drive path keeps the
 * cached ZIP in pendingDriveZip while authorization runs, which may detour through a consent
 * screen that returns through onActivityResult.
 */
package com.dalsarel.savegeodata;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {

    /**
     * The three request codes tell the callbacks apart: REQ_PERMISSIONS is matched in
     * onRequestPermissionsResult, and the folder pick and Drive consent screen are both matched in
     * onActivityResult.
     */
    private static final int REQ_PERMISSIONS = 3001;
    private static final int REQ_PICK_FOLDER = 3002;
    private static final int REQ_DRIVE_AUTH = 5001;
    /**
     * Sole OAuth scope requested in authorizeAndUploadToDrive; it limits the grant to files the
     * app itself creates or opens on Drive.
     */
    private static final String DRIVE_FILE_SCOPE = "https://www.googleapis.com/auth/drive.file";
    /**
     * Decimal units, 25,000,000 bytes, consistent with formatMegabytes dividing by 1,000,000; a
     * total of 25,000,001 bytes already counts as over the limit because every check uses a strict
     * greater-than.
     */
    private static final long GMAIL_LIMIT_BYTES = 25L * 1000L * 1000L;

    /**
     * Only equality with ENGLISH is ever tested, so any value other than "en" behaves as Serbian.
     */
    private static final String SERBIAN = "sr";
    private static final String ENGLISH = "en";

    private TextView statusView;
    private TextView fileListView;
    private TextView subtitleView;
    private TextView madeByView;
    private ImageButton languageButton;
    private Button selectButton;
    private Button clearButton;
    private Button packButton;
    private Button manualButton;
    private Button aboutButton;

    /**
     * Confirmed selection in the order it was made in the picker; refreshSelectionUi numbers the
     * main list in this order and each ZIP writer receives this list.
     */
    private final ArrayList<Uri> selectedUris = new ArrayList<>();
    /**
     * Sum of MediaStore SIZE values for the confirmed selection, written when the picker's SELECT
     * button is pressed and read by the pack dialog to decide whether Gmail is offered.
     */
    private long selectedTotalBytes = 0;
    // ZIP waiting in the cache while Google Drive authorization completes
    private File pendingDriveZip;
    /**
     * One thread, so ZIP builds run strictly one after another in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Thumbnail loading gets its own two threads so grid images keep appearing while a ZIP build
     * occupies the main executor.
     */
    private final ExecutorService thumbnailExecutor = Executors.newFixedThreadPool(2);
    private String language = SERBIAN;

    /**
     * Filter modes for the picker grid; FILTER_ALL is the adapter's starting mode and also the
     * fallback branch of every switch on these values.
     */
    private static final int FILTER_TODAY = 0;
    private static final int FILTER_YESTERDAY = 1;
    private static final int FILTER_7_DAYS = 2;
    private static final int FILTER_ALL = 3;

    /**
     * One row from the MediaStore query. dateTaken is milliseconds since the epoch, taken from
     * DATE_TAKEN or converted from DATE_ADDED, and sizeBytes is 0 when the provider gives no SIZE
     * column.
     */
    private static final class PhotoItem {
        final Uri uri;
        final String name;
        final long dateTaken;
        final long sizeBytes;

        PhotoItem(Uri uri, String name, long dateTaken, long sizeBytes) {
            this.uri = uri;
            this.name = name;
            this.dateTaken = dateTaken;
            this.sizeBytes = sizeBytes;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        statusView = findViewById(R.id.statusView);
        fileListView = findViewById(R.id.fileListView);
        subtitleView = findViewById(R.id.subtitleView);
        madeByView = findViewById(R.id.madeByView);
        languageButton = findViewById(R.id.languageButton);
        packButton = findViewById(R.id.packButton);
        selectButton = findViewById(R.id.selectButton);
        clearButton = findViewById(R.id.clearButton);
        manualButton = findViewById(R.id.manualButton);
        aboutButton = findViewById(R.id.aboutButton);

        // Permissions are checked on every tap, so a permission revoked in system settings brings
        // the explanation dialog back instead of an empty or failing query.
        selectButton.setOnClickListener(v -> ensurePermissionsAndShowCameraPicker());
        // Emptying the list makes refreshSelectionUi show the empty-state text and disable
        // PACKAGE.
        clearButton.setOnClickListener(v -> {
            selectedUris.clear();
            refreshSelectionUi();
        });
        packButton.setOnClickListener(v -> showPackDestinationDialog());
        manualButton.setOnClickListener(v -> showManual());
        aboutButton.setOnClickListener(v -> showAbout());
        languageButton.setOnClickListener(v -> toggleLanguage());

        // Labels are applied before the status refresh; both read the language field, so the first
        // frame shows one consistent language.
        applyLanguageToMainUi();
        refreshSelectionUi();
        // A non-null bundle means the activity is being recreated, for example after rotation, so
        // the picker is opened automatically only on a fresh start; posting with a delay lets
        // onCreate finish and the window appear before any dialog is shown.
        if (savedInstanceState == null) {
            getWindow().getDecorView().postDelayed(this::ensurePermissionsAndShowCameraPicker, 250);
        }
    }

    @Override
    protected void onDestroy() {
        // shutdownNow drops queued tasks and tries to interrupt running ones, so no new ZIP or
        // thumbnail work is started after the activity is gone.
        executor.shutdownNow();
        thumbnailExecutor.shutdownNow();
        super.onDestroy();
    }

    private boolean isEnglish() {
        return ENGLISH.equals(language);
    }

    private void toggleLanguage() {
        // Flips between the two languages; both refresh calls are needed because button labels and
        // status text are built separately.
        language = isEnglish() ? SERBIAN : ENGLISH;
        applyLanguageToMainUi();
        refreshSelectionUi();
    }

    private void applyLanguageToMainUi() {
        // Same text in both languages, so it is set here without an isEnglish branch.
        madeByView.setText("Made by Jan Novak");
        subtitleView.setText(isEnglish()
                ? "PRESERVE ORIGINAL EXIF / GPS DATA • V1.9"
                : "SAČUVAJ ORIGINALNE EXIF / GPS PODATKE • V1.9");
        selectButton.setText(isEnglish() ? "SELECT IMAGES" : "ODABERI SLIKE");
        clearButton.setText(isEnglish() ? "CLEAR SELECTION" : "OČISTI IZBOR");
        packButton.setText(isEnglish() ? "PACKAGE" : "ZAPAKUJ");
        manualButton.setText(isEnglish() ? "INSTRUCTIONS" : "UPUTSTVO");
        aboutButton.setText(isEnglish() ? "ABOUT" : "O PROGRAMU");
        // The button shows the flag of the language a tap would switch to, and its content
        // description names that language for screen readers.
        languageButton.setImageResource(isEnglish() ? R.drawable.flag_serbia : R.drawable.flag_uk);
        languageButton.setContentDescription(isEnglish() ? "Srpski" : "English");
    }

    /**
     * Required permissions depend on API level: 33 and up need READ_MEDIA_IMAGES plus
     * ACCESS_MEDIA_LOCATION, 29 to 32 need READ_EXTERNAL_STORAGE plus ACCESS_MEDIA_LOCATION, and
     * older versions need only READ_EXTERNAL_STORAGE. The &= chain returns true only if every
     * permission in that set is granted. The same table is repeated in
     * ensurePermissionsAndShowCameraPicker, so the two must change together.
     */
    private boolean hasPermissions() {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= 33) {
            ok &= checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
            ok &= checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else if (Build.VERSION.SDK_INT >= 29) {
            ok &= checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            ok &= checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else {
            ok &= checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        return ok;
    }

    /**
     * With everything already granted it goes straight to the picker; otherwise it explains why
     * access is needed and only requests permissions when ALLOW is tapped. CANCEL closes the
     * dialog without requesting anything or opening the picker.
     */
    private void ensurePermissionsAndShowCameraPicker() {
        if (hasPermissions()) {
            showCameraPicker();
            return;
        }

        String[] permissions;
        if (Build.VERSION.SDK_INT >= 33) {
            permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_MEDIA_LOCATION};
        } else if (Build.VERSION.SDK_INT >= 29) {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION};
        } else {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }

        // The system permission prompt is shown only from the positive button, so the explanation
        // always comes first.
        new AlertDialog.Builder(this)
                .setTitle(isEnglish() ? "SAVEGEODATA — PERMISSION" : "SAVEGEODATA — DOZVOLA")
                .setMessage(isEnglish()
                        ? "SAVEGEODATA needs access to original photos and their EXIF/GPS data.\n\nOn Android 10+, an additional permission is required so location EXIF is not redacted."
                        : "SAVEGEODATA mora da pristupi originalnim fotografijama i njihovim EXIF/GPS podacima.\n\nZa Android 10+ potrebna je dodatna dozvola da lokacijski EXIF ne bi bio redigovan.")
                .setPositiveButton(isEnglish() ? "ALLOW" : "DOZVOLI",
                        (dialogInterface, which) -> requestPermissions(permissions, REQ_PERMISSIONS))
                .setNegativeButton(isEnglish() ? "CANCEL" : "OTKAŽI", null)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Rechecks through hasPermissions rather than reading grantResults, so a partial grant,
        // such as images without media location, is treated like a refusal and shows the warning
        // instead of the picker.
        if (requestCode == REQ_PERMISSIONS) {
            if (hasPermissions()) {
                showCameraPicker();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(isEnglish() ? "PERMISSION NOT GRANTED" : "DOZVOLA NIJE ODOBRENA")
                        .setMessage(isEnglish()
                                ? "Without access to original photos and EXIF/GPS data, SAVEGEODATA cannot guarantee preservation of GEO location."
                                : "Bez pristupa originalnim fotografijama i EXIF/GPS podacima SAVEGEODATA ne može da garantuje očuvanje GEO lokacije.")
                        .setPositiveButton(isEnglish() ? "OK" : "U REDU", null)
                        .show();
            }
        }
    }

    private void showCameraPicker() {
        // The query runs on the UI thread before any dialog is built; an empty list stops here
        // with an informational dialog instead of an empty grid.
        List<PhotoItem> photos = queryCameraPhotos();
        if (photos.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("DCIM / Camera")
                    .setMessage(isEnglish()
                            ? "No JPG images were found in DCIM/Camera.\n\nPlease check that your camera photos are stored there."
                            : "Nisu pronađene JPG slike u DCIM/Camera.\n\nProveri da fotografije zaista postoje u folderu kamere.")
                    .setPositiveButton(isEnglish() ? "OK" : "U REDU", null)
                    .show();
            return;
        }

        View content = LayoutInflater.from(this).inflate(R.layout.dialog_photo_grid, null);
        GridView photoGrid = content.findViewById(R.id.photoGrid);
        TextView selectionCount = content.findViewById(R.id.selectionCountView);
        Button filterTodayButton = content.findViewById(R.id.filterTodayButton);
        Button filterYesterdayButton = content.findViewById(R.id.filterYesterdayButton);
        Button filter7DaysButton = content.findViewById(R.id.filter7DaysButton);
        Button filterAllButton = content.findViewById(R.id.filterAllButton);
        Button selectAllVisibleButton = content.findViewById(R.id.selectAllVisibleButton);
        // The adapter copies selectedUris, so ticking and unticking inside the dialog changes
        // nothing until SELECT is pressed, and CANCEL leaves the previous selection intact.
        PhotoGridAdapter adapter = new PhotoGridAdapter(photos, selectedUris, selectionCount);
        photoGrid.setAdapter(adapter);

        // Each filter button refilters the grid and then recolors all four buttons, so exactly one
        // stays highlighted.
        filterTodayButton.setOnClickListener(v -> {
            adapter.setFilter(FILTER_TODAY);
            adapter.setFilterButtonState(filterTodayButton, filterYesterdayButton, filter7DaysButton, filterAllButton);
        });
        filterYesterdayButton.setOnClickListener(v -> {
            adapter.setFilter(FILTER_YESTERDAY);
            adapter.setFilterButtonState(filterTodayButton, filterYesterdayButton, filter7DaysButton, filterAllButton);
        });
        filter7DaysButton.setOnClickListener(v -> {
            adapter.setFilter(FILTER_7_DAYS);
            adapter.setFilterButtonState(filterTodayButton, filterYesterdayButton, filter7DaysButton, filterAllButton);
        });
        filterAllButton.setOnClickListener(v -> {
            adapter.setFilter(FILTER_ALL);
            adapter.setFilterButtonState(filterTodayButton, filterYesterdayButton, filter7DaysButton, filterAllButton);
        });
        selectAllVisibleButton.setOnClickListener(v -> adapter.selectAllVisible());
        // The counts in the button labels are computed once, when the dialog opens, against the
        // clock at that moment; switching filters later does not recompute them.
        updateFilterButtonTexts(filterTodayButton, filterYesterdayButton, filter7DaysButton, filterAllButton, selectAllVisibleButton,
                adapter.getCountForFilter(FILTER_TODAY),
                adapter.getCountForFilter(FILTER_YESTERDAY),
                adapter.getCountForFilter(FILTER_7_DAYS),
                adapter.getCountForFilter(FILTER_ALL));
        // Highlights ALL at first, since the adapter starts in FILTER_ALL.
        adapter.setFilterButtonState(filterTodayButton, filterYesterdayButton, filter7DaysButton, filterAllButton);

        // The positive button is created with a null listener; its real handler is attached in the
        // show listener below because the button only exists once the dialog is shown.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(isEnglish() ? "DCIM / Camera — SELECT IMAGES" : "DCIM / Camera — IZABERI SLIKE")
                .setView(content)
                .setPositiveButton(isEnglish() ? "SELECT" : "IZABERI", null)
                .setNegativeButton(isEnglish() ? "CANCEL" : "OTKAŽI", null)
                .create();

        dialog.setOnShowListener(dialogInterface -> {
            Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // This listener replaces the dialog's default dismiss-on-click handling, so dismissal
            // happens only after the selection has been copied.
            ok.setOnClickListener(v -> {
                // Replaces rather than merges the selection, so photos unticked in the dialog
                // leave selectedUris; the byte total comes from the adapter's size map for the
                // same URIs.
                selectedUris.clear();
                selectedUris.addAll(adapter.getSelectedUris());
                selectedTotalBytes = adapter.getSelectedSizeBytes();
                refreshSelectionUi();
                dialog.dismiss();
            });
        });

        dialog.show();
    }

    /**
     * Each filter label carries its photo count in parentheses, for example TODAY (3) when three
     * photos fall in today's window.
     */
    private void updateFilterButtonTexts(Button today, Button yesterday, Button sevenDays, Button all, Button selectAll,
                                         int todayCount, int yesterdayCount, int sevenDaysCount, int allCount) {
        today.setText((isEnglish() ? "TODAY" : "DANAS") + " (" + todayCount + ")");
        yesterday.setText((isEnglish() ? "YESTERDAY" : "JUČE") + " (" + yesterdayCount + ")");
        sevenDays.setText((isEnglish() ? "7 DAYS" : "7 DANA") + " (" + sevenDaysCount + ")");
        all.setText((isEnglish() ? "ALL" : "SVE") + " (" + allCount + ")");
        selectAll.setText(isEnglish() ? "☑ SELECT ALL SHOWN" : "☑ IZABERI SVE PRIKAZANE");
    }

    /**
     * Builds a MediaStore query limited to JPEG MIME types under DCIM/Camera and returns the rows
     * newest first. From API 29 the folder is matched on RELATIVE_PATH; older versions match the
     * absolute DATA path. Any failure shows an error dialog and returns whatever rows were
     * collected before it, which may be none.
     */
    private List<PhotoItem> queryCameraPhotos() {
        ArrayList<PhotoItem> result = new ArrayList<>();

        try {
            final String[] projection;
            final String selection;
            final String[] args;
            if (Build.VERSION.SDK_INT >= 29) {
                projection = new String[]{
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.DATE_TAKEN,
                        MediaStore.Images.Media.DATE_ADDED,
                        MediaStore.Images.Media.MIME_TYPE,
                        MediaStore.Images.Media.SIZE,
                        MediaStore.Images.Media.RELATIVE_PATH
                };
                // LIKE with a trailing % also matches subfolders of DCIM/Camera; both image/jpeg
                // and image/jpg are accepted as MIME values.
                selection = MediaStore.Images.Media.RELATIVE_PATH + " LIKE ? AND (" +
                        MediaStore.Images.Media.MIME_TYPE + "=? OR " +
                        MediaStore.Images.Media.MIME_TYPE + "=?)";
                args = new String[]{"DCIM/Camera/%", "image/jpeg", "image/jpg"};
            } else {
                projection = new String[]{
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.DATE_TAKEN,
                        MediaStore.Images.Media.DATE_ADDED,
                        MediaStore.Images.Media.MIME_TYPE,
                        MediaStore.Images.Media.SIZE,
                        MediaStore.Images.Media.DATA
                };
                // The leading % lets the absolute path start at any storage root, as long as it
                // contains /DCIM/Camera/.
                selection = MediaStore.Images.Media.DATA + " LIKE ? AND (" +
                        MediaStore.Images.Media.MIME_TYPE + "=? OR " +
                        MediaStore.Images.Media.MIME_TYPE + "=?)";
                args = new String[]{"%/DCIM/Camera/%", "image/jpeg", "image/jpg"};
            }

            // try-with-resources closes the cursor even when reading a row throws.
            try (Cursor cursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    args,
                    MediaStore.Images.Media.DATE_TAKEN + " DESC")) {
                // A null cursor yields an empty list without an error dialog, so the caller shows
                // the "no JPG images" message instead.
                if (cursor == null) return result;
                // _ID and DISPLAY_NAME are required, and getColumnIndexOrThrow throws when either
                // is missing, which the generic catch below reports. The other three columns are
                // optional: an index of -1 makes the row use 0.
                int idCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                int nameCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                int takenCol = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                int addedCol = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
                int sizeCol = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);

                while (cursor.moveToNext()) {
                    long id = cursor.getLong(idCol);
                    String name = cursor.getString(nameCol);
                    long taken = takenCol >= 0 ? cursor.getLong(takenCol) : 0L;
                    long added = addedCol >= 0 ? cursor.getLong(addedCol) : 0L;
                    long size = sizeCol >= 0 ? cursor.getLong(sizeCol) : 0L;
                    // The content URI is the collection URI with the row ID appended, for example
                    // ID 42 becomes the collection URI ending in /42; every later lookup and the
                    // ZIP writer work from this URI.
                    Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                    // DATE_ADDED is in seconds, DATE_TAKEN in milliseconds
                    long timestamp = taken > 0 ? taken : added * 1000L;
                    // With DATE_TAKEN at 0 and DATE_ADDED at 100 seconds, the stored timestamp
                    // becomes 100,000 milliseconds, so both sources share one unit for sorting and
                    // filtering.
                    result.add(new PhotoItem(uri, name, timestamp, size));
                }
            }
        } catch (SecurityException e) {
            showError(isEnglish()
                    ? "Android denied access to photos.\n\nCheck SAVEGEODATA app permissions."
                    : "Android nije dozvolio pristup fotografijama.\n\nProveri dozvole SAVEGEODATA aplikacije.");
        } catch (Exception e) {
            showError((isEnglish() ? "Error reading DCIM/Camera:\n\n" : "Greška pri čitanju DCIM/Camera:\n\n")
                    + (e.getMessage() != null ? e.getMessage() : (isEnglish() ? "unknown error" : "nepoznata greška")));
        }

        // The provider already ordered by DATE_TAKEN, but rows that fell back to DATE_ADDED can
        // sit out of place, so the list is sorted again on the merged timestamp; the sort is
        // stable, so equal timestamps keep provider order.
        Collections.sort(result, Comparator.comparingLong((PhotoItem p) -> p.dateTaken).reversed());
        return result;
    }

    /**
     * Two states: an empty selection shows a prompt and disables PACKAGE, otherwise the status
     * shows the count and the list shows one numbered name per line. Only the English text
     * distinguishes one image from several.
     */
    private void refreshSelectionUi() {
        int count = selectedUris.size();
        if (count == 0) {
            statusView.setText(isEnglish() ? "No images selected." : "Nisu izabrane slike.");
            fileListView.setText(isEnglish()
                    ? "DCIM/Camera is ready.\n\nSelect one or more original JPG images."
                    : "DCIM/Camera je spreman za izbor.\n\nIzaberi jednu ili više originalnih JPG fotografija.");
            packButton.setEnabled(false);
            return;
        }

        statusView.setText(isEnglish()
                ? "SELECTED: " + count + (count == 1 ? " IMAGE" : " IMAGES")
                : "IZABRANO: " + count + " SLIKA");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selectedUris.size(); i++) {
            // One provider query per selected item, run on the UI thread each time this refresh is
            // called.
            String name = displayName(selectedUris.get(i));
            sb.append(i + 1).append(". ").append(name).append('\n');
        }
        // trim removes the newline appended after the last entry.
        fileListView.setText(sb.toString().trim());
        packButton.setEnabled(true);
    }

    /**
     * Looks up DISPLAY_NAME for a single URI and always closes the cursor. When no row or column
     * is returned, it falls back to the URI's last path segment, which for these MediaStore URIs
     * is the numeric ID, or to the literal "slika" when there is no segment.
     */
    private String displayName(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                if (index >= 0) return cursor.getString(index);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "slika";
    }

    /**
     * Shows the selection total against the 25 MB figure and offers four actions as stacked custom
     * buttons rather than the dialog's built-in button slots. The advice line and the Gmail
     * button's state both depend on whether selectedTotalBytes exceeds the limit.
     */
    private void showPackDestinationDialog() {
        String totalText = formatMegabytes(selectedTotalBytes);
        String message = isEnglish()
                ? "Selected JPG total: " + totalText + " / 25.00 MB.\n\nSAVEGEODATA will create a ZIP without changing the original image bytes.\n\n"
                        + (selectedTotalBytes > GMAIL_LIMIT_BYTES
                        ? "The selection is over the Gmail 25 MB attachment limit. Google Drive can be used for larger selections."
                        : "Choose how you want to save or send the ZIP:")
                : "Ukupan zbir izabranih JPG slika: " + totalText + " / 25,00 MB.\n\nSAVEGEODATA će napraviti ZIP bez menjanja originalnih bajtova fotografija.\n\n"
                        + (selectedTotalBytes > GMAIL_LIMIT_BYTES
                        ? "Izbor prelazi Gmail limit od 25 MB. Google Drive može da se koristi za veće izbore."
                        : "Izaberi kako želiš da sačuvaš ili pošalješ ZIP:");

        // Vertical stacking gives each action its own full-width row; padding is converted from dp
        // so it scales with screen density.
        LinearLayout buttonsLayout = new LinearLayout(this);
        buttonsLayout.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(8);
        buttonsLayout.setPadding(pad, 0, pad, pad);

        Button driveButton = makeActionButton("GOOGLE DRIVE");
        Button saveButton = makeActionButton(isEnglish() ? "SAVE ZIP" : "SAČUVAJ ZIP");
        Button gmailButton = makeActionButton(isEnglish() ? "OPEN GMAIL" : "OTVORI GMAIL");
        Button cancelButton = makeActionButton(isEnglish() ? "CANCEL" : "OTKAŽI");

        buttonsLayout.addView(driveButton);
        buttonsLayout.addView(saveButton);
        buttonsLayout.addView(gmailButton);
        buttonsLayout.addView(cancelButton);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(isEnglish() ? "WHAT DO YOU WANT TO DO?" : "ŠTA ŽELIŠ DA URADIŠ?")
                .setMessage(message)
                .setView(buttonsLayout)
                .create();

        // Drive and Save dismiss the dialog before starting their work, so the dialog is gone
        // before the busy status shows.
        driveButton.setOnClickListener(v -> {
            dialog.dismiss();
            packageAndSendToGoogleDrive();
        });
        saveButton.setOnClickListener(v -> {
            dialog.dismiss();
            openFolderPicker();
        });
        gmailButton.setOnClickListener(v -> {
            // Repeats the size check behind the disabled state set below; when it trips, the
            // dialog stays open so another destination can be chosen.
            if (selectedTotalBytes > GMAIL_LIMIT_BYTES) {
                Toast.makeText(this,
                        isEnglish() ? "Gmail limit exceeded. Use Google Drive or remove images."
                                : "Gmail limit je prekoračen. Koristi Google Drive ili izbaci slike.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            dialog.dismiss();
            packageAndSendToGmail();
        });
        cancelButton.setOnClickListener(v -> dialog.dismiss());

        // Only Gmail is gated by size; Drive and Save stay available for selections of any total.
        if (selectedTotalBytes > GMAIL_LIMIT_BYTES) {
            gmailButton.setEnabled(false);
            gmailButton.setTextColor(getColor(android.R.color.darker_gray));
        }

        dialog.show();
    }

    /**
     * Builds a full-width button 46 dp tall with 3 dp above and below, keeping the label's case
     * exactly as passed.
     */
    private Button makeActionButton(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(14);
        button.setAllCaps(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(46)
        );
        lp.setMargins(0, dp(3), 0, dp(3));
        button.setLayoutParams(lp);
        return button;
    }

    /**
     * Converts dp to pixels by multiplying by the display density and rounding; at density 2.75,
     * dp(46) gives 126.5, which Math.round turns into 127.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Always decimal megabytes with a period as separator because of Locale.US; 12,345,678 bytes
     * formats as "12.35 MB".
     */
    private String formatMegabytes(long bytes) {
        return String.format(Locale.US, "%.2f MB", bytes / 1000000.0);
    }

    /**
     * Opens the system folder picker; the chosen tree URI comes back in onActivityResult under
     * REQ_PICK_FOLDER. When no app can handle the intent, a toast is shown and nothing else
     * happens.
     */
    private void openFolderPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQ_PICK_FOLDER);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this,
                    isEnglish() ? "File Explorer is not available." : "File Explorer nije dostupan.",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Drive consent result is handled first and always returns. On success the
        // AuthorizationResult is rebuilt from the returned Intent and passed back into
        // handleDriveAuthorizationResult, which then reads the token.
        if (requestCode == REQ_DRIVE_AUTH) {
            if (resultCode == RESULT_OK && data != null) {
                try {
                    AuthorizationClient authorizationClient = Identity.getAuthorizationClient(this);
                    AuthorizationResult result = authorizationClient.getAuthorizationResultFromIntent(data);
                    handleDriveAuthorizationResult(result);
                } catch (Exception e) {
                    pendingDriveZip = null;
                    setBusy(false, isEnglish() ? "DRIVE AUTHORIZATION ERROR" : "GREŠKA AUTORIZACIJE DRIVE-A");
                    showError(e.getMessage() != null ? e.getMessage()
                            : (isEnglish() ? "Google Drive authorization failed." : "Autorizacija za Google Drive nije uspela."));
                }
            } else {
                // Cancelling the consent screen, or receiving no data, abandons the pending upload
                // and clears the busy state.
                pendingDriveZip = null;
                setBusy(false, isEnglish() ? "DRIVE AUTHORIZATION CANCELLED" : "AUTORIZACIJA DRIVE-A OTKAZANA");
            }
            return;
        }

        // Any other request code, a cancelled pick, or a result without a URI is ignored.
        if (requestCode != REQ_PICK_FOLDER || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        packageAndSave(data.getData());
    }

    /**
     * Names the ZIP from the local time to the second using the pattern yyyyMMdd_HHmmss, so two
     * ZIPs made within the same second share a name.
     */
    private String makeZipName() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        return "SAVEGEODATA_" + sdf.format(new Date()) + ".zip";
    }

    /**
     * Marks the screen busy on the UI thread, then writes the ZIP on the executor into a new
     * document inside the folder the user picked. Success and failure both return to the UI thread
     * to clear the busy state, then show a toast or an error dialog.
     */
    private void packageAndSave(Uri treeUri) {
        setBusy(true, isEnglish() ? "CREATING ZIP..." : "PRAVIM ZIP...");
        final String zipName = makeZipName();

        executor.execute(() -> {
            try {
                // The tree URI stands for the picked folder; createDocument needs a document URI
                // inside it, so the tree's root document ID is read and turned into one.
                final String treeDocumentId = DocumentsContract.getTreeDocumentId(treeUri);
                if (treeDocumentId == null || treeDocumentId.isEmpty()) {
                    throw new IOException(isEnglish() ? "The selected folder URI is invalid." : "URI izabranog foldera nije validan.");
                }
                final Uri parentDocumentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, treeDocumentId);
                Uri target = DocumentsContract.createDocument(
                        getContentResolver(),
                        parentDocumentUri,
                        "application/zip",
                        zipName
                );
                // A null from createDocument is turned into an IOException so it reaches the same
                // error path as other failures.
                if (target == null) {
                    throw new IOException(isEnglish() ? "Cannot create ZIP." : "Nije moguće napraviti ZIP.");
                }

                // The stream is opened in "w" mode and closed by try-with-resources even if
                // ZipUtils.writeZip throws part way through.
                try (OutputStream out = getContentResolver().openOutputStream(target, "w")) {
                    if (out == null) {
                        throw new IOException(isEnglish() ? "Cannot open ZIP." : "Nije moguće otvoriti ZIP.");
                    }
                    ZipUtils.writeZip(getContentResolver(), selectedUris, out);
                }

                // Runs on the executor thread, so every view change is posted back with
                // runOnUiThread.
                runOnUiThread(() -> {
                    setBusy(false, isEnglish() ? "ZIP SAVED" : "ZIP JE SAČUVAN");
                    Toast.makeText(this, (isEnglish() ? "Saved: " : "Sačuvan: ") + zipName, Toast.LENGTH_LONG).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setBusy(false, isEnglish() ? "ERROR" : "GREŠKA");
                    showError(e.getMessage() != null ? e.getMessage() : (isEnglish() ? "Unknown error" : "Nepoznata greška"));
                });
            }
        });
    }


    /**
     * Checks for an empty selection itself, then writes the ZIP into the app's cache directory on
     * the executor. Only after the file is complete does authorization begin, back on the UI
     * thread.
     */
    private void packageAndSendToGoogleDrive() {
        if (selectedUris.isEmpty()) {
            showError(isEnglish() ? "Select at least one image first." : "Prvo izaberi bar jednu sliku.");
            return;
        }

        setBusy(true, isEnglish() ? "CREATING ZIP FOR GOOGLE DRIVE..." : "PRAVIM ZIP ZA GOOGLE DRIVE...");
        final String zipName = makeZipName();

        executor.execute(() -> {
            try {
                File zipFile = new File(cacheDirSafe(), zipName);
                try (OutputStream out = new FileOutputStream(zipFile)) {
                    ZipUtils.writeZip(getContentResolver(), selectedUris, out);
                }

                // Authorization starts only after the ZIP has been written, so the stored file is
                // complete whenever a token arrives.
                runOnUiThread(() -> authorizeAndUploadToDrive(zipFile));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setBusy(false, isEnglish() ? "ERROR" : "GREŠKA");
                    showError(e.getMessage() != null ? e.getMessage()
                            : (isEnglish() ? "Cannot create ZIP for Google Drive." : "Nije moguće napraviti ZIP za Google Drive."));
                });
            }
        });
    }

    /**
     * Stores the file in pendingDriveZip first, then asks the Identity authorization client for
     * the Drive scope. Success goes to handleDriveAuthorizationResult; failures, whether reported
     * by the task or thrown while building the request, clear the pending file and show an error.
     */
    private void authorizeAndUploadToDrive(File zipFile) {
        pendingDriveZip = zipFile;
        try {
            Scope driveScope = new Scope(DRIVE_FILE_SCOPE);
            AuthorizationRequest request = AuthorizationRequest.builder()
                    .setRequestedScopes(Collections.singletonList(driveScope))
                    .build();

            AuthorizationClient authorizationClient = Identity.getAuthorizationClient(this);
            authorizationClient.authorize(request)
                    .addOnSuccessListener(this::handleDriveAuthorizationResult)
                    .addOnFailureListener(e -> {
                        pendingDriveZip = null;
                        setBusy(false, isEnglish() ? "DRIVE AUTHORIZATION ERROR" : "GREŠKA AUTORIZACIJE DRIVE-A");
                        showError(e.getMessage() != null ? e.getMessage()
                                : (isEnglish() ? "Google Drive authorization failed." : "Autorizacija za Google Drive nije uspela."));
                    });
        } catch (Exception e) {
            pendingDriveZip = null;
            setBusy(false, isEnglish() ? "DRIVE ERROR" : "GREŠKA DRIVE");
            showError(e.getMessage() != null ? e.getMessage() : "Google Drive authorization error.");
        }
    }

    private void handleDriveAuthorizationResult(AuthorizationResult result) {
        // When user consent is still needed, the result carries a PendingIntent for the consent
        // screen. Its outcome returns to onActivityResult under REQ_DRIVE_AUTH, which calls this
        // method again with the final result, and the busy status stays up meanwhile.
        if (result.hasResolution()) {
            try {
                PendingIntent pendingIntent = result.getPendingIntent();
                // No fill-in intent, zero flag mask, zero flag values, zero extra flags, and no
                // options bundle are passed: the PendingIntent is launched as is.
                startIntentSenderForResult(
                        pendingIntent.getIntentSender(),
                        REQ_DRIVE_AUTH,
                        null,
                        0,
                        0,
                        0,
                        null);
            } catch (IntentSender.SendIntentException e) {
                pendingDriveZip = null;
                setBusy(false, isEnglish() ? "DRIVE ERROR" : "GREŠKA DRIVE");
                showError(isEnglish()
                        ? "Could not open the Google authorization screen."
                        : "Nije moguće otvoriti Google ekran za autorizaciju.");
            }
            return;
        }

        // A null or blank token is treated as a failed authorization rather than sent to the
        // uploader.
        String accessToken = result.getAccessToken();
        if (accessToken == null || accessToken.trim().isEmpty()) {
            pendingDriveZip = null;
            setBusy(false, isEnglish() ? "DRIVE AUTHORIZATION FAILED" : "AUTORIZACIJA DRIVE-A NIJE USPELA");
            showError(isEnglish() ? "Google did not return an access token." : "Google nije vratio pristupni token.");
            return;
        }

        // Reads the file from the field because on the consent-screen path this method is reached
        // from onActivityResult, which has no reference to it; the exists check covers the cached
        // file having been removed in the meantime.
        File zipFile = pendingDriveZip;
        if (zipFile == null || !zipFile.exists()) {
            pendingDriveZip = null;
            setBusy(false, isEnglish() ? "DRIVE ERROR" : "GREŠKA DRIVE");
            showError(isEnglish() ? "The temporary ZIP file is missing." : "Privremeni ZIP fajl nedostaje.");
            return;
        }

        uploadZipToDrive(accessToken, zipFile);
    }

    /**
     * Shows 0% and hands the token and file to DriveUploader.uploadZip. Its callbacks rewrite the
     * status with each progress percent, clear pendingDriveZip on success or error, and on success
     * offer to open the uploaded file by its ID.
     */
    private void uploadZipToDrive(String accessToken, File zipFile) {
        setBusy(true, isEnglish() ? "UPLOADING TO GOOGLE DRIVE... 0%" : "ŠALJEM NA GOOGLE DRIVE... 0%");
        DriveUploader.uploadZip(this, accessToken, zipFile, new DriveUploader.Callback() {
            @Override
            public void onProgress(int percent) {
                setBusy(true, isEnglish()
                        ? "UPLOADING TO GOOGLE DRIVE... " + percent + "%"
                        : "ŠALJEM NA GOOGLE DRIVE... " + percent + "%");
            }

            @Override
            public void onSuccess(String fileId, String fileName) {
                pendingDriveZip = null;
                setBusy(false, isEnglish() ? "UPLOAD COMPLETE" : "UPLOAD ZAVRŠEN");
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("GOOGLE DRIVE")
                        .setMessage(isEnglish()
                                ? "ZIP was uploaded successfully to your SAVEGEODATA folder on Google Drive.\n\n" + fileName
                                : "ZIP je uspešno poslat u SAVEGEODATA folder na tvom Google Drive-u.\n\n" + fileName)
                        .setPositiveButton(isEnglish() ? "OPEN DRIVE" : "OTVORI DRIVE",
                                (dialogInterface, which) -> openUploadedDriveFile(fileId))
                        .setNegativeButton(isEnglish() ? "CLOSE" : "ZATVORI", null)
                        .show();
            }

            @Override
            public void onError(String message) {
                pendingDriveZip = null;
                setBusy(false, isEnglish() ? "DRIVE UPLOAD ERROR" : "GREŠKA SLANJA NA DRIVE");
                showError(message);
            }
        });
    }

    /**
     * Builds the Drive web viewer address from the returned file ID and opens it with ACTION_VIEW;
     * any failure to start an activity becomes a toast instead of a crash.
     */
    private void openUploadedDriveFile(String fileId) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://drive.google.com/file/d/" + fileId + "/view"));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this,
                    isEnglish() ? "Could not open the uploaded file." : "Nije moguće otvoriti poslati fajl.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the ZIP into the cache directory on the executor, checks the finished archive against
     * the limit, and only then opens the mail app on the UI thread. An oversized archive is
     * deleted and reported through the same error dialog as any other failure.
     */
    private void packageAndSendToGmail() {
        setBusy(true, isEnglish() ? "CREATING ZIP FOR GMAIL..." : "PRAVIM ZIP ZA GMAIL...");
        final String zipName = makeZipName();

        executor.execute(() -> {
            try {
                File zipFile = new File(cacheDirSafe(), zipName);
                try (OutputStream out = new FileOutputStream(zipFile)) {
                    ZipUtils.writeZip(getContentResolver(), selectedUris, out);
                }

                // The earlier gate summed MediaStore sizes, but a ZIP adds entry headers and a
                // central directory, so a selection just under 25,000,000 bytes can still produce
                // a larger archive.
                if (zipFile.length() > GMAIL_LIMIT_BYTES) {
                    zipFile.delete();
                    throw new IOException(isEnglish()
                            ? "The created ZIP is larger than 25 MB. Remove one or more images."
                            : "Napravljeni ZIP je veći od 25 MB. Izbacite jednu ili više slika.");
                }

                runOnUiThread(() -> {
                    setBusy(false, isEnglish() ? "ZIP READY FOR GMAIL" : "ZIP JE SPREMAN ZA GMAIL");
                    launchGmail(zipFile);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setBusy(false, isEnglish() ? "ERROR" : "GREŠKA");
                    showError(e.getMessage() != null ? e.getMessage() : (isEnglish() ? "Unknown error" : "Nepoznata greška"));
                });
            }
        });
    }

    /**
     * Returns the app cache directory, creating it if missing; the IllegalStateException thrown
     * when creation fails is caught by the caller's catch (Exception) and shown as an error.
     */
    private File cacheDirSafe() {
        File dir = getCacheDir();
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException(isEnglish() ? "Cannot create cache folder." : "Ne mogu da napravim cache folder.");
        }
        return dir;
    }

    /**
     * Exposes the cached ZIP through FileProvider under the authority package name plus
     * ".fileprovider" and sends it with ACTION_SEND aimed at the Gmail package. If Gmail is not
     * installed, the same attachment and subject go through the system share chooser; if even that
     * fails, an error dialog says Gmail was not found.
     */
    private void launchGmail(File zipFile) {
        Uri zipUri = FileProvider.getUriForFile(
                this,
                getPackageName() + ".fileprovider",
                zipFile
        );

        Intent gmail = new Intent(Intent.ACTION_SEND);
        gmail.setType("application/zip");
        gmail.putExtra(Intent.EXTRA_STREAM, zipUri);
        gmail.putExtra(Intent.EXTRA_SUBJECT, "SAVEGEODATA ZIP");
        // The read grant lets the receiving app open the content URI, which points into this app's
        // private cache.
        gmail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        gmail.setPackage("com.google.android.gm");

        try {
            startActivity(gmail);
        } catch (ActivityNotFoundException e) {
            // Gmail app missing: fall back to a generic share chooser
            Intent chooser = new Intent(Intent.ACTION_SEND);
            chooser.setType("application/zip");
            chooser.putExtra(Intent.EXTRA_STREAM, zipUri);
            chooser.putExtra(Intent.EXTRA_SUBJECT, "SAVEGEODATA ZIP");
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(Intent.createChooser(chooser, isEnglish() ? "Send SAVEGEODATA ZIP" : "Pošalji SAVEGEODATA ZIP"));
            } catch (Exception ex) {
                showError(isEnglish() ? "Gmail was not found on the phone." : "Gmail nije pronađen na telefonu.");
            }
        }
    }


    /**
     * Grid adapter for the picker dialog. allItems holds every queried photo, visibleItems the
     * current filter's subset, and currentSelected the working selection. getCount and getItem are
     * overridden, so the grid reads visibleItems rather than the list handed to the superclass.
     */
    private class PhotoGridAdapter extends ArrayAdapter<PhotoItem> {
        private final List<PhotoItem> allItems;
        private final List<PhotoItem> visibleItems;
        private final ArrayList<Uri> currentSelected;
        /**
         * Built once from all items, so the size total also counts selected photos hidden by the
         * current filter; a URI absent from the query contributes nothing.
         */
        private final Map<Uri, Long> sizesByUri = new HashMap<>();
        private final TextView countView;
        private boolean wasOverLimit = false;
        /**
         * Starts at FILTER_ALL to match visibleItems, which starts as the full list.
         */
        private int currentFilter = FILTER_ALL;

        PhotoGridAdapter(List<PhotoItem> items, List<Uri> initiallySelected, TextView countView) {
            // The superclass receives its own copy of the list, which the overridden getCount and
            // getItem never read.
            super(MainActivity.this, 0, new ArrayList<>(items));
            this.allItems = new ArrayList<>(items);
            this.visibleItems = new ArrayList<>(items);
            this.currentSelected = new ArrayList<>(initiallySelected);
            this.countView = countView;
            for (PhotoItem p : allItems) sizesByUri.put(p.uri, p.sizeBytes);
            // Called here so the label shows the carried-over selection and its size as soon as
            // the dialog opens.
            updateCount();
        }

        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public PhotoItem getItem(int position) {
            return visibleItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the ID, so a row's ID changes whenever the filter changes the
            // visible list.
            return position;
        }

        /**
         * Reuses cell views through a ViewHolder stored in the view tag. Each bind resets the
         * name, placeholder image and checkbox, then starts an asynchronous thumbnail load for the
         * item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.item_photo_grid, parent, false);
                holder = new ViewHolder(
                        convertView.findViewById(R.id.thumbView),
                        convertView.findViewById(R.id.checkView),
                        convertView.findViewById(R.id.nameView));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PhotoItem item = visibleItems.get(position);
            holder.name.setText(item.name);
            // The URI stored in the image tag marks which item this cell currently shows; the
            // thumbnail callback compares against it.
            holder.image.setTag(item.uri);
            // The placeholder is set at once so a recycled cell never keeps the previous item's
            // picture while the new thumbnail loads.
            holder.image.setImageResource(android.R.drawable.ic_menu_gallery);
            // The old listener is removed first; otherwise setChecked on a recycled cell would run
            // the previous item's toggle logic and change the selection.
            holder.check.setOnCheckedChangeListener(null);
            holder.check.setChecked(currentSelected.contains(item.uri));
            holder.check.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Measures the total before and after the change, so the toast appears only when a
                // tick takes the selection from at or under 25 MB to over it, not on every later
                // tick.
                boolean wasOver = getSelectedSizeBytes() > GMAIL_LIMIT_BYTES;
                if (isChecked) {
                    // The contains check keeps the list free of duplicates when the listener fires
                    // for an item that is already selected.
                    if (!currentSelected.contains(item.uri)) currentSelected.add(item.uri);
                } else {
                    currentSelected.remove(item.uri);
                }
                updateCount();
                boolean isOverNow = getSelectedSizeBytes() > GMAIL_LIMIT_BYTES;
                // Warn only at the moment the selection crosses the limit
                if (!wasOver && isOverNow) {
                    Toast.makeText(MainActivity.this,
                            isEnglish()
                                    ? "Gmail limit exceeded: 25 MB. Remove one or more images."
                                    : "Prekoračili ste 25 MB za Gmail. Izbacite jednu ili više slika.",
                            Toast.LENGTH_LONG).show();
                }
            });

            // The image tag guards against recycled views showing a stale thumbnail
            Uri taggedUri = item.uri;
            // Each bind queues a thumbnail task on the two-thread pool; a null bitmap leaves the
            // placeholder in place.
            thumbnailExecutor.execute(() -> {
                Bitmap bitmap = loadLegacyMediaStoreThumbnail(taggedUri);
                if (bitmap == null) return;
                runOnUiThread(() -> {
                    if (taggedUri.equals(holder.image.getTag())) {
                        holder.image.setImageBitmap(bitmap);
                    }
                });
            });

            return convertView;
        }

        /**
         * Returns a copy, so the activity's list and the adapter's working list never share
         * storage.
         */
        ArrayList<Uri> getSelectedUris() {
            return new ArrayList<>(currentSelected);
        }

        /**
         * Sums known sizes for the selected URIs and skips missing or non-positive ones; two
         * photos of 12,000,000 and 14,000,000 bytes give 26,000,000, which is over the Gmail
         * limit.
         */
        long getSelectedSizeBytes() {
            long total = 0L;
            for (Uri uri : currentSelected) {
                Long size = sizesByUri.get(uri);
                if (size != null && size > 0) total += size;
            }
            return total;
        }


        /**
         * Rebuilds visibleItems for a mode using local-time boundaries: TODAY means from midnight
         * today, YESTERDAY is from midnight yesterday up to but not including midnight today, and
         * 7 DAYS is from midnight six days ago, so today plus the six days before it. At 15:00 on
         * a Wednesday, 7 DAYS starts at 00:00 the previous Thursday. Timestamps later than now
         * also pass TODAY and 7 DAYS.
         */
        void setFilter(int mode) {
            currentFilter = mode;
            visibleItems.clear();
            Calendar now = Calendar.getInstance();
            Calendar startToday = (Calendar) now.clone();
            startToday.set(Calendar.HOUR_OF_DAY, 0);
            startToday.set(Calendar.MINUTE, 0);
            startToday.set(Calendar.SECOND, 0);
            startToday.set(Calendar.MILLISECOND, 0);
            long todayStart = startToday.getTimeInMillis();
            Calendar startYesterday = (Calendar) startToday.clone();
            // Calendar.add on DAY_OF_YEAR rolls across month and year boundaries, so the first of
            // a month correctly reaches back into the previous month.
            startYesterday.add(Calendar.DAY_OF_YEAR, -1);
            long yesterdayStart = startYesterday.getTimeInMillis();
            Calendar start7Days = (Calendar) startToday.clone();
            start7Days.add(Calendar.DAY_OF_YEAR, -6);
            long sevenDaysStart = start7Days.getTimeInMillis();
            for (PhotoItem item : allItems) {
                long t = item.dateTaken;
                boolean show;
                switch (mode) {
                    case FILTER_TODAY:
                        show = t >= todayStart;
                        break;
                    case FILTER_YESTERDAY:
                        show = t >= yesterdayStart && t < todayStart;
                        break;
                    case FILTER_7_DAYS:
                        show = t >= sevenDaysStart;
                        break;
                    case FILTER_ALL:
                    default:
                        show = true;
                        break;
                }
                if (show) visibleItems.add(item);
            }
            // The grid is redrawn before the label update; the selection itself is untouched, so
            // hidden photos stay selected.
            notifyDataSetChanged();
            updateCount();
        }


        /**
         * Counts matches for a mode without changing visibleItems; its boundary logic copies
         * setFilter's, so both must change together or the button counts will disagree with the
         * grid.
         */
        int getCountForFilter(int mode) {
            Calendar now = Calendar.getInstance();
            Calendar startToday = (Calendar) now.clone();
            startToday.set(Calendar.HOUR_OF_DAY, 0);
            startToday.set(Calendar.MINUTE, 0);
            startToday.set(Calendar.SECOND, 0);
            startToday.set(Calendar.MILLISECOND, 0);
            long todayStart = startToday.getTimeInMillis();
            Calendar startYesterday = (Calendar) startToday.clone();
            startYesterday.add(Calendar.DAY_OF_YEAR, -1);
            long yesterdayStart = startYesterday.getTimeInMillis();
            Calendar start7Days = (Calendar) startToday.clone();
            start7Days.add(Calendar.DAY_OF_YEAR, -6);
            long sevenDaysStart = start7Days.getTimeInMillis();

            int c = 0;
            for (PhotoItem item : allItems) {
                long t = item.dateTaken;
                boolean show;
                switch (mode) {
                    case FILTER_TODAY:
                        show = t >= todayStart;
                        break;
                    case FILTER_YESTERDAY:
                        show = t >= yesterdayStart && t < todayStart;
                        break;
                    case FILTER_7_DAYS:
                        show = t >= sevenDaysStart;
                        break;
                    case FILTER_ALL:
                    default:
                        show = true;
                        break;
                }
                if (show) c++;
            }
            return c;
        }

        /**
         * Resets all four buttons to grey with dark text, then paints the one matching
         * currentFilter red with white text.
         */
        void setFilterButtonState(Button todayButton, Button yesterdayButton, Button sevenDaysButton, Button allButton) {
            Button[] buttons = new Button[]{todayButton, yesterdayButton, sevenDaysButton, allButton};
            for (Button b : buttons) {
                b.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(232, 232, 232)));
                b.setTextColor(Color.rgb(40, 40, 40));
            }

            Button active;
            switch (currentFilter) {
                case FILTER_TODAY:
                    active = todayButton;
                    break;
                case FILTER_YESTERDAY:
                    active = yesterdayButton;
                    break;
                case FILTER_7_DAYS:
                    active = sevenDaysButton;
                    break;
                case FILTER_ALL:
                default:
                    active = allButton;
                    break;
            }
            active.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(211, 47, 47)));
            active.setTextColor(Color.WHITE);
        }

        /**
         * Appends every visible photo not yet selected, keeping the existing order, and rebinds
         * the rows so the checkboxes update. Unlike a single tick, it warns whenever something was
         * added and the total is over the limit, even if it was over before.
         */
        void selectAllVisible() {
            boolean changed = false;
            for (PhotoItem item : visibleItems) {
                if (!currentSelected.contains(item.uri)) {
                    currentSelected.add(item.uri);
                    changed = true;
                }
            }
            notifyDataSetChanged();
            updateCount();
            if (changed && getSelectedSizeBytes() > GMAIL_LIMIT_BYTES) {
                Toast.makeText(MainActivity.this,
                        isEnglish()
                                ? "The selected images exceed the 25 MB Gmail limit."
                                : "Izabrane slike prelaze Gmail limit od 25 MB.",
                        Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Writes the count and total, for example 3 photos totalling 4,200,000 bytes show as
         * "SELECTED: 3 • 4.20 MB / 25.00 MB", turning the label red with an extra warning line
         * when over the limit and green otherwise.
         */
        private void updateCount() {
            long totalBytes = getSelectedSizeBytes();
            boolean over = totalBytes > GMAIL_LIMIT_BYTES;
            double mb = totalBytes / 1000000.0;
            String text;
            if (isEnglish()) {
                text = String.format(Locale.US, "SELECTED: %d  •  %.2f MB / 25.00 MB", currentSelected.size(), mb);
            } else {
                text = String.format(Locale.US, "IZABRANO: %d  •  %.2f MB / 25,00 MB", currentSelected.size(), mb);
            }
            if (over) {
                text += isEnglish()
                        ? "\nGMAIL LIMIT EXCEEDED — REMOVE EXTRA IMAGES"
                        : "\nPREKORAČEN GMAIL LIMIT — IZBACITE VIŠAK";
            }
            countView.setText(text);
            countView.setTextColor(getColor(over ? android.R.color.holo_red_dark : android.R.color.holo_green_dark));
            wasOverLimit = over;
        }
    }

    /**
     * Holds the three views of one grid cell so findViewById runs only when a cell view is first
     * inflated.
     */
    private static final class ViewHolder {
        final ImageView image;
        final CheckBox check;
        final TextView name;

        ViewHolder(ImageView image, CheckBox check, TextView name) {
            this.image = image;
            this.check = check;
            this.name = name;
        }
    }

    /**
     * Reads the row's _ID through its content URI, then asks the legacy MediaStore thumbnail API
     * for a MINI_KIND bitmap in RGB_565, which needs two bytes per pixel instead of four. Any
     * exception or missing row returns null, the cursor is always closed, and it runs on the
     * thumbnail pool rather than the UI thread.
     */
    private Bitmap loadLegacyMediaStoreThumbnail(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media._ID}, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) return null;
            int idCol = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            if (idCol < 0) return null;
            long id = cursor.getLong(idCol);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            return MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, options);
        } catch (Exception ignored) {
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Sets the status text and toggles the main controls; PACKAGE is re-enabled only when not busy
     * and the selection is non-empty. INSTRUCTIONS and ABOUT stay usable throughout.
     */
    private void setBusy(boolean busy, String text) {
        statusView.setText(text);
        selectButton.setEnabled(!busy);
        clearButton.setEnabled(!busy);
        packButton.setEnabled(!busy && !selectedUris.isEmpty());
        languageButton.setEnabled(!busy);
    }

    /**
     * Shared error dialog; the title follows the current language, while the message is shown
     * exactly as passed.
     */
    private void showError(String message) {
        new AlertDialog.Builder(this)
                .setTitle(isEnglish() ? "SAVEGEODATA — ERROR" : "SAVEGEODATA — GREŠKA")
                .setMessage(message)
                .setPositiveButton(isEnglish() ? "OK" : "U REDU", null)
                .show();
    }

    /**
     * Renders the bilingual help text from HTML with FROM_HTML_MODE_LEGACY into a selectable
     * TextView wrapped in a ScrollView, so long text scrolls inside the dialog. Padding here is in
     * raw pixels, not dp.
     */
    private void showManual() {
        String manual = isEnglish()
                ? "<b>INSTRUCTIONS — WHY SAVEGEODATA?</b><br><br>"
                + "<b>What is EXIF?</b><br>"
                + "EXIF is a set of additional data stored inside a photo. It may contain date and time, phone and camera model, orientation, and GPS coordinates.<br><br>"
                + "<b>What is the problem?</b><br>"
                + "A photo can look exactly the same while some EXIF data is changed in the background. Depending on the Android, Gallery and Gmail path, GPS metadata can be removed, redacted or made invalid.<br><br>"
                + "<b>How does SAVEGEODATA work?</b><br>"
                + "The app uses the original MediaStore file and does not decode or re-save the JPG. The original bytes are put into a ZIP without changing the JPEG content.<br><br>"
                + "<b>Choosing photos</b><br>"
                + "Photos from DCIM/Camera are shown as thumbnails in a grid, so selecting from hundreds of photos is practical.<br><br>"
                + "<b>Safest way to send</b><br>"
                + "Select the original photos, press PACKAGE and choose OPEN GMAIL. SAVEGEODATA creates a ZIP and opens a new Gmail message with the ZIP as an attachment. Enter the recipient and press Send.<br><br>"
                + "<b>USB cable</b><br>"
                + "Directly copying the original JPG from the phone to a computer over USB is also a good method when the file is only copied and not re-encoded.<br><br>"
                + "<b>Important</b><br>"
                + "ZIP cannot restore GPS that was already removed or changed before SAVEGEODATA received the original file. That is why the app works with the original MediaStore photo from DCIM/Camera.<br><br>"
                + "<b>Privacy</b><br>"
                + "An original photo may contain GEO location, time and other EXIF data. When you send the original, you also send that metadata — check who should receive it."
                : "<b>UPUTSTVO — ZAŠTO POSTOJI SAVEGEODATA?</b><br><br>"
                + "<b>Šta je EXIF?</b><br>"
                + "EXIF je skup dodatnih podataka koji mogu biti upisani unutar fotografije. Tu mogu biti datum i vreme, telefon i model, orijentacija i GPS koordinate.<br><br>"
                + "<b>U čemu je problem?</b><br>"
                + "Fotografija može izgledati potpuno isto, a da se u pozadini promene njeni EXIF podaci. Kod različitih Android/Gallery/Gmail putanja GPS metadata može biti uklonjen, redigovan ili postati nevažeći.<br><br>"
                + "<b>Kako SAVEGEODATA radi?</b><br>"
                + "Aplikacija direktno koristi originalni MediaStore zapis fotografije i ne dekodira JPG niti ga ponovo snima. Originalni bajtovi se stavljaju u ZIP bez izmene sadržaja JPEG-a.<br><br>"
                + "<b>Izbor fotografija</b><br>"
                + "Fotografije iz DCIM/Camera prikazuju se kao male pregledne sličice u mreži, tako da je izbor praktičan i kada imaš stotine fotografija.<br><br>"
                + "<b>Najsigurniji način slanja</b><br>"
                + "Izaberi originalne slike, pritisni ZAPAKUJ i izaberi OTVORI GMAIL. SAVEGEODATA napravi ZIP i otvori novu Gmail poruku sa ZIP-om kao attachmentom. U Gmailu samo upišeš primaoca i pritisneš Send.<br><br>"
                + "<b>USB kabl</b><br>"
                + "Direktno kopiranje originalnog JPG-a sa telefona na računar preko USB kabla je takođe dobar način kada se fajl samo kopira i ne rekodira.<br><br>"
                + "<b>Važno</b><br>"
                + "ZIP ne može da vrati GPS koji je već uklonjen ili promenjen pre nego što aplikacija dobije originalni fajl. Zato SAVEGEODATA radi sa direktnim MediaStore originalom iz DCIM/Camera.<br><br>"
                + "<b>Privatnost</b><br>"
                + "Originalna fotografija može sadržati GEO lokaciju, vreme i druge EXIF podatke. Kada šalješ original, šalješ i te podatke — zato proveri kome ih šalješ.";

        TextView textView = new TextView(this);
        textView.setText(Html.fromHtml(manual, Html.FROM_HTML_MODE_LEGACY));
        textView.setTextSize(15);
        textView.setTextColor(getColor(R.color.savegeo_dark));
        textView.setPadding(36, 20, 36, 20);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setTextIsSelectable(true);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(textView);

        new AlertDialog.Builder(this)
                .setTitle(isEnglish() ? "SAVEGEODATA — INSTRUCTIONS" : "SAVEGEODATA — UPUTSTVO")
                .setView(scroll)
                .setPositiveButton(isEnglish() ? "CLOSE" : "ZATVORI", null)
                .show();
    }

    /**
     * Shows the app description and contact and support links as HTML in a dialog; links are made
     * tappable by the movement method set after selection is enabled.
     */
    private void showAbout() {
        TextView textView = new TextView(this);
        String html = isEnglish()
                ? "<b>SAVEGEODATA</b><br><br>"
                + "A tool for packaging original photos when EXIF/GPS preservation is important.<br><br>"
                + "<b>Made by Jan Novak 2026</b><br><br>"
                + "Contact:<br><a href=\"mailto:jan.novak@mail.example\">jan.novak@mail.example</a><br><br>"
                + "<b>If you like the program, you can donate for a coffee :)</b><br><a href=\"https://donate.example/jannovak\">donate.example/jannovak</a>"
                : "<b>SAVEGEODATA</b><br><br>"
                + "Alat za pakovanje originalnih fotografija kada je očuvanje EXIF/GPS podataka važno.<br><br>"
                + "<b>Made by Jan Novak 2026</b><br><br>"
                + "Kontakt:<br><a href=\"mailto:jan.novak@mail.example\">jan.novak@mail.example</a><br><br>"
                + "<b>Ako Vam se svidja program, mozete donirati za kafu :)</b><br><a href=\"https://donate.example/jannovak\">donate.example/jannovak</a>";

        textView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        textView.setTextSize(16);
        textView.setTextColor(getColor(R.color.savegeo_dark));
        // setTextIsSelectable installs its own movement method, so it comes first. Without
        // LinkMovementMethod, the mailto and web links would render but not respond to taps.
        textView.setTextIsSelectable(true);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // Raw pixel padding, as in showManual, so the margin looks narrower on denser screens.
        textView.setPadding(45, 20, 45, 20);

        new AlertDialog.Builder(this)
                .setTitle(isEnglish() ? "ABOUT" : "O PROGRAMU")
                .setView(textView)
                .setPositiveButton(isEnglish() ? "CLOSE" : "ZATVORI", null)
                .show();
    }
}
