package com.renvaren.dmdplayground;

import android.Manifest;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Rational;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.renvaren.dmdplayground.hub.groups.HelpMeOverlayManager;
import com.renvaren.dmdplayground.hub.hub_gpx_detail;
import com.renvaren.dmdplayground.intake.IncomingIntentRouter;
import com.renvaren.dmdplayground.intake.IntakeHost;
import com.renvaren.dmdplayground.intake.IntakeKind;
import com.renvaren.dmdplayground.migration.ClassicDataMigrator;
import com.renvaren.dmdplayground.profile.ProfilePhotoCallback;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.CrashReporter;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontPrefs;
import com.renvaren.dmdplayground.utils.MslAltitude;
import com.renvaren.dmdplayground.utils.OrientationUtils;
import com.renvaren.dmdplayground.utils.UnitUtils;
import com.renvaren.dmdplayground.views.Dialogs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements IntakeHost {

    public interface GroupFilePickedCallback {
        void onPicked(byte[] bytes, String name, String mimeType);
        void onCancelled();
    }

    private static final String PREFS_NAME = "DMDPlayground";
    private static final String PREF_FIRST_RUN_DONE = "first_run_done";

    // Bluetooth runtime permissions required on Android 12+ (API 31+)
    private static final String[] BLUETOOTH_RUNTIME_PERMISSIONS = new String[]{
        // Connect is required for connecting to paired devices, Scan for discovery.
        "android.permission.BLUETOOTH_CONNECT",
        "android.permission.BLUETOOTH_SCAN",
    };

    // Optional BT permissions (API 31+). Requested in the same launcher call so the user
    // sees one sheet, but not part of BLUETOOTH_RUNTIME_PERMISSIONS so a denial here
    // does not count as missing Bluetooth permission.
    private static final String[] BLUETOOTH_OPTIONAL_PERMISSIONS = new String[]{
        "android.permission.BLUETOOTH_ADVERTISE",
    };

    // The call-UI receiver is registered once per process.
    private static boolean sCallUiReceiverRegistered = false;

    private LayoutMaster layoutMaster;
    private ModulesManager modulesManager;
    private boolean isFirstRun;

    private HelpMeOverlayManager helpMeOverlays;
    // Transparent host spanning the content area; overlays are added to it so they
    // are laid out in the root coordinate space.
    private FrameLayout overlayHost;
    private volatile boolean inPipMode;
    private static final long PIP_LEAVE_GRACE_MS = 2500L;
    private volatile boolean hasHadWindowFocus = false;
    private volatile long lastForegroundFocusMs = 0L;

    /**
     * Launchers are registered as field initialisers because registerForActivityResult has to be
     * called before the activity reaches STARTED.
     */
    private final ActivityResultLauncher<String> locationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                // The tour starts whether or not the permission was granted. The GPS module starts
                // only on a grant and only if it already exists.
                if (granted && modulesManager != null && modulesManager.getGpsModule() != null) {
                    modulesManager.getGpsModule().start();
                }
                // Start the first-run tour now that the runtime prompt is gone
                // (or already granted).
                startFirstRunTour();
            });

    // Android 10+: ACTIVITY_RECOGNITION runtime permission. The result is forwarded
    // to ModulesManager.
    private final ActivityResultLauncher<String> activityRecognitionPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                Log.d("ARPerm", "Activity Recognition granted=" + granted);
                if (modulesManager != null) {
                    modulesManager.onActivityRecognitionPermissionResult(granted);
                }
            });

    // Separate launcher for ACCESS_BACKGROUND_LOCATION, requested only after
    // foreground location has been granted. The result is only logged.
    private final ActivityResultLauncher<String> backgroundLocationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                Log.d("BgLocPerm", "ACCESS_BACKGROUND_LOCATION granted=" + granted);
            });

    private final ActivityResultLauncher<String[]> bluetoothPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                Log.d("BTPerm", "launcher callback \u2014 grants=" + result);
                // Success is judged by hasBluetoothPermission, which checks only
                // BLUETOOTH_RUNTIME_PERMISSIONS. A denied optional permission in the same result
                // therefore neither blocks onBluetoothPermissionGranted nor shows the toast.
                boolean granted = hasBluetoothPermission();
                if (granted && modulesManager != null) {
                    modulesManager.onBluetoothPermissionGranted();
                } else if (!granted) {
                    // Surface to the user so they know to grant in Settings.
                    DMDApplication.popToast("Bluetooth permission needed \u2014 grant it in Settings");
                }
            });

    // ── Roadbook picker ──
    // Single-file picker; the picked document is handed to ModulesManager.
    private final ActivityResultLauncher<String[]> roadbookPickerLauncher =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
                // Staging runs on a worker thread, and modulesManager is read again on the UI
                // thread. onDestroy may have nulled it in the meantime, and then the result is
                // dropped.
                if (uri == null || modulesManager == null) return;
                // Copy the picked document to a local file off the UI thread before
                // handing it to ModulesManager.
                new Thread(() -> {
                    File staged = com.renvaren.dmdplayground.intake.IntakeStaging.stageToDir(
                            MainActivity.this, uri,
                            com.renvaren.dmdplayground.intake.IntakeStaging.roadbookImportDir(MainActivity.this),
                            queryDisplayName(uri));
                    runOnUiThread(() -> {
                        ModulesManager mm = modulesManager;
                        if (mm == null) return;
                        if (staged != null) {
                            mm.handleRoadbookFilePicked(staged);
                        } else {
                            DMDApplication.popToast(getString(R.string.intake_import_failed));
                        }
                    });
                }, "dmd-roadbook-pick").start();
            });

    // ── GPX picker ──
    // The Storage Access Framework returns content:// URIs rather than file paths;
    // ModulesManager reads them through the ContentResolver.
    private final ActivityResultLauncher<String[]> gpxPickerLauncher =
            registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), uris -> {
                if (uris == null || uris.isEmpty() || modulesManager == null) return;
                // Persist read permission so the files stay accessible across app restarts.
                for (Uri uri : uris) {
                    try {
                        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (SecurityException e) {
                        Log.w("MainActivity", "Could not take persistable URI permission: " + e.getMessage());
                    }
                }
                modulesManager.handleGpxFilesImported(uris);
            });

    // Group file picker — picks a single document and returns its bytes, name and
    // MIME type via the GroupFilePickedCallback set per launch.
    private final ActivityResultLauncher<String[]> groupFilePickerLauncher =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
                // The pending callback is taken and cleared before anything else, so it fires at
                // most once per launch, including when the user cancels.
                GroupFilePickedCallback cb = this.pendingGroupFileCallback;
                pendingGroupFileCallback = null;
                if (cb == null) return;
                if (uri == null) { cb.onCancelled(); return; }
                new Thread(() -> {
                    String displayName = queryDisplayName(uri);
                    String mime = getContentResolver().getType(uri);
                    byte[] data = null;
                    try (InputStream in = getContentResolver().openInputStream(uri);
                         ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
                        if (in != null) {
                            byte[] chunk = new byte[8192];
                            int n;
                            while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
                            // data is assigned only after the whole stream has been read. A read
                            // error, or a null stream, leaves it null and the callback gets
                            // onCancelled. An empty document is delivered as a zero-length array.
                            data = buf.toByteArray();
                        }
                    } catch (Exception e) {
                        Log.w("MainActivity", "groupFilePicker read failed: " + e.getMessage());
                    }
                    // Falls back to "file_<millis>" when no display name is available, and to
                    // application/octet-stream when there is no MIME type.
                    final String name = (displayName == null || displayName.isEmpty()) ? "file_" + System.currentTimeMillis() : displayName;
                    final String mimeTyped = (mime != null && !mime.isEmpty()) ? mime : "application/octet-stream";
                    final byte[] result = data;
                    runOnUiThread(() -> {
                        if (result == null) cb.onCancelled();
                        else cb.onPicked(result, name, mimeTyped);
                    });
                }).start();
            });

    public void launchGroupFilePicker(GroupFilePickedCallback cb) {
        // Stored before launch so the picker result can find it. Both failure paths clear it again
        // so no callback is left pending.
        pendingGroupFileCallback = cb;
        try {
            groupFilePickerLauncher.launch(new String[]{
                    "application/gpx+xml",
                    "application/vnd.google-earth.kml+xml",
                    "application/vnd.google-earth.kmz",
                    "application/pdf",
                    "image/jpeg", "image/png",
                    "application/xml", "text/xml",
                    "*/*"
            });
        } catch (android.content.ActivityNotFoundException e) {
            // No app resolves the document picker intent: show a toast instead of crashing.
            android.util.Log.w("MainActivity", "Group file picker not handled: " + e.getMessage());
            pendingGroupFileCallback = null;
            DMDApplication.popToast(getString(R.string.file_picker_no_handler));
            if (cb != null) cb.onCancelled();
        } catch (Exception e) {
            android.util.Log.w("MainActivity", "Group file picker failed: " + e.getMessage());
            pendingGroupFileCallback = null;
            DMDApplication.popToast(getString(R.string.file_picker_no_handler));
            if (cb != null) cb.onCancelled();
        }
    }

    private GroupFilePickedCallback pendingGroupFileCallback;

    // ── Profile photo picker ──
    private final ActivityResultLauncher<String> profilePhotoGalleryLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                ProfilePhotoCallback cb = this.pendingProfilePhotoCallback;
                pendingProfilePhotoCallback = null;
                if (uri == null) {
                    if (cb != null) cb.onProfilePhotoCancelled();
                    return;
                }
                deliverProfilePickedImage(uri, cb);
            });

    private ProfilePhotoCallback pendingProfilePhotoCallback;

    // Picker launches are wrapped so a missing or failing document handler degrades
    // to a toast instead of a crash.
    public void launchHubPhotoGalleryPicker(hub_gpx_detail.PhotoResultCallback cb) {
        pendingPhotoCallback = cb;
        try {
            hubPhotoGalleryLauncher.launch("image/*");
        } catch (android.content.ActivityNotFoundException e) {
            android.util.Log.w("MainActivity", "Gallery picker not handled: " + e.getMessage());
            pendingPhotoCallback = null;
            DMDApplication.popToast(getString(R.string.file_picker_no_handler));
            if (cb != null) cb.onPhotoCancelled();
        } catch (Exception e) {
            android.util.Log.w("MainActivity", "Gallery picker failed: " + e.getMessage());
            pendingPhotoCallback = null;
            DMDApplication.popToast(getString(R.string.file_picker_no_handler));
            if (cb != null) cb.onPhotoCancelled();
        }
    }

    // ── Intake / "open with" routing ──
    // Files, share links and location links arriving from other apps are routed here;
    // results come back through the IntakeHost callbacks below.
    private IncomingIntentRouter intakeRouter;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Force 1.0 font scale — layouts use fixed sp sizes
        android.content.res.Configuration c = new android.content.res.Configuration();
        c.fontScale = 1.0f;
        com.renvaren.dmdplayground.utils.AppLocale.applyTo(c);
        // applyOverrideConfiguration must be called before the activity's resources are first
        // created, which is why it sits in attachBaseContext ahead of onCreate.
        applyOverrideConfiguration(c);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashReporter.breadcrumb("phase", "onCreate:begin");

        // Registered before any key handling is set up, and only once per process because of the
        // static guard.
        registerCallUiSuppressionReceiver();

        FontPrefs.init(this);
        AppTheme.init(this);
        // Runs after FontPrefs.init, because setFontAppWide reads the current family. Runs before
        // setContentView, so views built during inflation read the replaced Typeface fields.
        setFontAppWide(this);
        setContentView(R.layout.activity_main);
        CrashReporter.breadcrumb("phase", "onCreate:contentView");
        enableFullScreen();
        AppTheme.applyWindow(this);

        // Creating an instance runs NativeHelper's static initializer, which loads the native
        // library.
        nativeHelper = new NativeHelper();

        DisplayUtils.init(this);
        UnitUtils.init(this);
        MslAltitude.init(this);
        OrientationUtils.init(this);

        // Apply the orientation preference from Settings.
        OrientationUtils.applyOrientation(this);

        ConstraintLayout root = findViewById(R.id.main);
        layoutMaster = new LayoutMaster(this, root);
        CrashReporter.breadcrumb("phase", "onCreate:modulesManager");
        modulesManager = new ModulesManager(this, layoutMaster);
        CrashReporter.breadcrumb("phase", "onCreate:modulesManager:done");
        // Register so non-Activity holders can resolve the ModulesManager
        // via DMDApplication.
        DMDApplication.setModulesManager(modulesManager);

        // ── Overlay host spanning the full content area ──
        // Transparent + not clickable: the host must not consume touches itself.
        overlayHost = new FrameLayout(this);
        overlayHost.setClickable(false);
        overlayHost.setFocusable(false);
        ConstraintLayout.LayoutParams hostLp = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
        hostLp.leftToLeft     = ConstraintLayout.LayoutParams.PARENT_ID;
        hostLp.rightToRight   = ConstraintLayout.LayoutParams.PARENT_ID;
        hostLp.topToTop       = ConstraintLayout.LayoutParams.PARENT_ID;
        hostLp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        // Attach on top of the root; overlays are added into this host later.
        root.addView(overlayHost, hostLp);

        // Help-me overlay manager for group sessions.
        if (modulesManager.getGroupSessionManager() != null) {
            // Created only when a group session manager exists; otherwise helpMeOverlays stays
            // null and the lifecycle calls skip it.
            helpMeOverlays = new HelpMeOverlayManager(this, overlayHost, modulesManager.getGroupSessionManager());
            helpMeOverlays.install();
        }

        new com.renvaren.dmdplayground.utils.InputOverlayManager(this).install();

        // Check if launched from Hub "My Hub" launcher
        checkHubLaunchMode();

        // First-run detection. If classic DMD data needs migrating, the user is not
        // new, so first run is marked done and the first-run dialog is skipped.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        isFirstRun = !prefs.getBoolean(PREF_FIRST_RUN_DONE, false);
        // Users with data to migrate are treated as returning users: the flag is saved and the
        // normal permission path runs instead of the dialog.
        if (isFirstRun && ClassicDataMigrator.isNeeded(this)) {
            prefs.edit()
                    .putBoolean(PREF_FIRST_RUN_DONE, true)
                    .apply();
            isFirstRun = false;
        }

        if (isFirstRun) {
            showFirstRunDialog();
        } else {
            requestLocationPermission();
        }

        intakeRouter = new IncomingIntentRouter(this);
        // Called after intakeRouter is built; otherwise the intake fallthrough would drop the
        // launch Intent.
        handleIncomingIntent(getIntent());
        CrashReporter.breadcrumb("phase", "onCreate:end");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Runs after setIntent, so checkHubLaunchMode reads the new Intent through getIntent().
        checkHubLaunchMode();
        handleIncomingIntent(intent);
    }

    private void handleIncomingIntent(Intent intent) {
        if (intent == null) return;

        // Everything below dereferences modulesManager, which doesn't exist until
        // onCreate() has built it.
        if (modulesManager == null) {
            Log.w("MainActivity", "Dropping incoming intent \u2014 modules not built yet: action="
                    + intent.getAction() + " data=" + intent.getData());
            return;
        }

        // Navigation / group / discover actions are handled before the generic intake router.
        String action = intent.getAction();
        // Each handled action is set to null on the Intent object that getIntent() keeps, so
        // handling the same Intent again does not repeat it.
        if (ACTION_NAVIGATE_TO.equals(action)) {
            handleExternalNavigate(intent);
            intent.setAction(null);
            return;
        }
        if (ACTION_SHOW_GROUP.equals(action)) {
            handleShowGroup(intent);
            intent.setAction(null);
            return;
        }
        if (ACTION_SHOW_DISCOVER.equals(action)) {
            handleShowDiscover(intent);
            intent.setAction(null);
            return;
        }
        // Group invite links (dmdhub://join?t=<token> or the https form) are intercepted
        // before the intake router so the link isn't treated as a file.
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = intent.getData();
            // Invite links are matched before the intake router, so they are never staged as
            // files.
            if (data != null && isGroupInviteUri(data)) {
                String token = data.getQueryParameter("t");
                Log.d("MainActivity", "Group invite link received");
                modulesManager.joinGroupFromInviteLink(token);
                intent.setAction(null);
                return;
            }
        }

        if (intakeRouter != null) intakeRouter.handle(intent);
    }

    // ── IntakeHost: the router calls these once staging / conversion is done. ──

    @Override
    public boolean isIntakeReady() {
        // Intake delivery waits until the activity is alive and the map module exists. onResume
        // calls onHostReady so queued items are delivered once this holds.
        return !isDestroyed() && !isFinishing() && modulesManager != null
                && modulesManager.getMapModule() != null;
    }

    @Override public void onIntakeGpx(List<Uri> uris) {
        if (modulesManager == null) return;
        modulesManager.handleGpxFromIntake(uris);
    }

    @Override public void onIntakeConvertedGpx(com.renvaren.dmdplayground.map.gpx.GpxFile gpx) {
        if (modulesManager == null) return;
        modulesManager.importConvertedGpx(gpx);
    }

    @Override public void onIntakeConversionFailed(IntakeKind kind,
                                                   com.renvaren.dmdplayground.intake.convert.ConversionResult.Failure reason,
                                                   String detail) {
        if (modulesManager == null) return;
        int reasonRes;
        switch (reason) {
            case NETWORK_LINK_ONLY: reasonRes = R.string.intake_reason_network_link; break;
            case EMPTY: reasonRes = R.string.intake_reason_empty; break;
            default: reasonRes = R.string.intake_reason_malformed; break;
        }
        // A null or blank detail is replaced by the kind's display name, so the failure message
        // always has a detail line.
        String det = (detail != null && !detail.trim().isEmpty()) ? detail.trim() : kind.displayName();
        modulesManager.showIntakeConversionFailed(kind.displayName(), getString(reasonRes), det);
    }

    @Override public void onIntakeRoadbook(File staged) {
        if (modulesManager == null) return;
        modulesManager.handleRoadbookFromIntake(staged);
    }

    @Override public void onIntakeOpenRallyGpx(File staged, Uri src) {
        if (modulesManager == null) return;
        modulesManager.showIntakeOpenRallyChoice(staged, src);
    }

    @Override public void onIntakeLocation(com.renvaren.dmdplayground.intake.LocationLinkResolver.Resolved loc) {
        if (modulesManager == null) return;
        if (loc.navigateImmediately) {
            modulesManager.startNavigationFromExternal(loc.lat, loc.lon, loc.name);
        } else {
            modulesManager.showIncomingLocation(loc.lat, loc.lon, loc.name, loc.address);
        }
    }

    @Override public void onIntakeLocationUnresolved(boolean throttled) {
        // A throttled lookup shows the needs-internet message; otherwise it reports not-found.
        DMDApplication.popToast(getString(throttled
                ? R.string.intake_location_needs_internet : R.string.intake_location_not_found));
    }

    @Override public void onIntakeUnsupported(IntakeKind kind, String detail) {
        if (modulesManager == null) return;
        modulesManager.showIntakeUnsupported(kind.displayName(), detail);
    }

    @Override public void onIntakeUnreadable(String detail) {
        if (modulesManager == null) return;
        modulesManager.showIntakeUnreadable(detail);
    }

    @Override public void onIntakeMessage(String text) {
        DMDApplication.popToast(text);
    }

    @Override public double[] getReferenceLatLon() {
        return modulesManager == null ? null : modulesManager.getLastKnownLatLon();
    }

    static final String ACTION_NAVIGATE_TO = "com.renvaren.dmdplayground.action.NAVIGATE_TO";
    static final String ACTION_SHOW_GROUP = "com.renvaren.dmdplayground.action.SHOW_GROUP";
    static final String ACTION_SHOW_DISCOVER = "com.renvaren.dmdplayground.action.SHOW_DISCOVER";

    /**
     * NAVIGATE_TO — another app hands us a destination via extras lat (double),
     * lon (double), name (String). Verifies caller trust first, then starts
     * navigation through ModulesManager.
     */
    private void handleExternalNavigate(Intent intent) {
        if (!isTrustedNavCaller()) {
            Log.w("MainActivity", "Ignoring NAVIGATE_TO from an untrusted caller");
            return;
        }
        double lat = intent.getDoubleExtra("lat", Double.NaN);
        double lon = intent.getDoubleExtra("lon", Double.NaN);
        String name = intent.getStringExtra("name");
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            Log.w("MainActivity", "NAVIGATE_TO missing lat/lon extras");
            return;
        }
        Log.d("MainActivity", "External NAVIGATE_TO " + lat + "," + lon + " (" + name + ")");
        modulesManager.startNavigationFromExternal(lat, lon, name);
    }

    /**
     * SHOW_GROUP — open a group from another app via extras group_id and group_name.
     * Verifies caller trust first.
     */
    private void handleShowGroup(Intent intent) {
        if (!isTrustedNavCaller()) {
            Log.w("MainActivity", "Ignoring SHOW_GROUP from an untrusted caller");
            return;
        }
        String groupId   = intent.getStringExtra("group_id");
        String groupName = intent.getStringExtra("group_name");
        if (groupId == null || groupId.isEmpty()) {
            Log.w("MainActivity", "SHOW_GROUP missing group_id");
            return;
        }
        Log.d("MainActivity", "External SHOW_GROUP " + groupId + " (" + groupName + ")");
        modulesManager.showGroupFromExternal(groupId, groupName);
    }

    /** True when the URI is a Hub group invite link (dmdhub:// or https). */
    private static boolean isGroupInviteUri(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null) return false;
        if ("dmdhub".equalsIgnoreCase(scheme)) {
            // String.valueOf turns a null host into "null", which matches nothing, so a URI
            // without a host is rejected.
            return "join".equalsIgnoreCase(String.valueOf(uri.getHost()));
        }
        if ("https".equalsIgnoreCase(scheme)) {
            // Scheme and host are compared case-insensitively, but the path must match exactly.
            return "hub.navapp.example".equalsIgnoreCase(String.valueOf(uri.getHost()))
                    && "/api/group-join.php".equals(uri.getPath());
        }
        return false;
    }

    /**
     * SHOW_DISCOVER — open a Discover detail from another app. extras: discover_type,
     * discover_id.
     */
    private void handleShowDiscover(Intent intent) {
        if (!isTrustedNavCaller()) {
            Log.w("MainActivity", "Ignoring SHOW_DISCOVER from an untrusted caller");
            return;
        }
        String type = intent.getStringExtra("discover_type");
        String id   = intent.getStringExtra("discover_id");
        if (type == null || id == null || id.isEmpty()) {
            Log.w("MainActivity", "SHOW_DISCOVER missing type/id");
            return;
        }
        Log.d("MainActivity", "External SHOW_DISCOVER " + type + " " + id);
        modulesManager.openDiscoverDetailFromExternal(type, id);
    }

    /** Navigation-IPC caller trust check: allow only apps signed with the same key. */
    private boolean isTrustedNavCaller() {
        try {
            // The referrer host is the calling package name for android-app referrers. With no
            // referrer, or any exception, the caller is rejected.
            // Caller-supplied referrer extras are dropped first, so getReferrer() returns the
            // package the system recorded for the launch.
            Intent launch = getIntent();
            if (launch != null) {
                launch.removeExtra(Intent.EXTRA_REFERRER);
                launch.removeExtra(Intent.EXTRA_REFERRER_NAME);
            }
            Uri refUri = getReferrer();
            String caller = (refUri != null) ? refUri.getHost() : null;
            if (caller == null) return false;
            android.content.pm.PackageManager pm = getPackageManager();
            return pm.checkSignatures(getPackageName(), caller)
                    == android.content.pm.PackageManager.SIGNATURE_MATCH;
        } catch (Throwable t) {
            return false;
        }
    }

    private void checkHubLaunchMode() {
        try {
            Intent launchIntent = getIntent();
            android.content.ComponentName cn = launchIntent.getComponent();
            // Launching through a component whose class name ends in ".HubLauncher" switches to
            // hub mode. Any other component leaves hub mode and restores full screen.
            if (cn != null && cn.getClassName().endsWith(".HubLauncher")) {
                // Hub mode: no full screen, navigate to hub
                exitFullScreen();
                if (modulesManager != null) modulesManager.navigateToHub();
            } else {
                // Exit Hub mode: restore full screen if returning from hub
                if (modulesManager != null) modulesManager.exitHubAppMode();
                enableFullScreen();
            }
        } catch (Exception e) {
            Log.w("MainActivity", "Error checking hub launch mode: " + e.getMessage());
        }
    }

    private void exitFullScreen() {
        View decorView = getWindow().getDecorView();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), decorView);
        controller.show(WindowInsetsCompat.Type.systemBars());
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        // Dark system bars with light icons for hub mode
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);
        getWindow().setStatusBarColor(0xFF121218);
        getWindow().setNavigationBarColor(0xFF121218);
    }

    // Requests foreground location; background location has to be requested
    // separately on Android 10+.
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            // The launcher callback starts the tour.
            return;
        }
        // Foreground already granted: kick off the tour immediately.
        startFirstRunTour();
        // isFirstRun stays true for the whole first-run session, even after the dialog persists
        // the flag, so background location is only auto-requested on later launches.
        if (!isFirstRun) {
            requestBackgroundLocationPermission(false);
        }
    }

    /**
     * Request ACCESS_BACKGROUND_LOCATION on Android 10+. No-op if foreground location
     * isn't granted yet or background location is already granted.
     *
     * @param userInitiated if true, ignore the ask-once throttle; if false, the
     *                      request is made at most once per install.
     */
    public void requestBackgroundLocationPermission(boolean userInitiated) {
        if (Build.VERSION.SDK_INT < 29) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Foreground not yet granted — wait for the user to grant that first.
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED) return;

        if (!userInitiated) {
            // Automatic requests only prompt the first time; the flag is kept in
            // SharedPreferences so it survives app restarts.
            android.content.SharedPreferences flags = getSharedPreferences("dmd_perm_flags", Context.MODE_PRIVATE);
            if (flags.getBoolean("bg_location_auto_asked", false)) return;
            // The flag is written before the launch, so an automatic request that throws is still
            // counted as asked and is not retried automatically.
            flags.edit().putBoolean("bg_location_auto_asked", true).apply();
        }
        try {
            backgroundLocationPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        } catch (Exception e) {
            Log.w("BgLocPerm", "Could not launch background-location request: " + e.getMessage());
        }
    }

    /**
     * Android 10+ ACTIVITY_RECOGNITION runtime permission. No-op on API < 29 or when
     * already granted. The launcher forwards the result to
     * ModulesManager.onActivityRecognitionPermissionResult.
     */
    public void requestActivityRecognitionPermission() {
        if (Build.VERSION.SDK_INT < 29) return;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACTIVITY_RECOGNITION)
                != PackageManager.PERMISSION_GRANTED) {
            activityRecognitionPermissionLauncher.launch(
                    Manifest.permission.ACTIVITY_RECOGNITION);
        }
    }

    /** True iff ACTIVITY_RECOGNITION is granted, or the OS doesn't require it. */
    public boolean hasActivityRecognitionPermission() {
        if (Build.VERSION.SDK_INT < 29) return true;
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Request the Bluetooth runtime permissions on API 31+; older versions report granted directly. */
    public void requestBluetoothPermission() {
        Log.d("BTPerm", "requestBluetoothPermission sdk=" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT < 31) {
            Log.d("BTPerm", "pre-API-31, no runtime permission needed");
            if (modulesManager != null) modulesManager.onBluetoothPermissionGranted();
            return;
        }
        // Request every required and optional permission that is still missing, in one dialog.
        List<String> mandatoryMissing = new ArrayList<>();
        List<String> allMissing       = new ArrayList<>();
        java.util.Collections.addAll(allMissing, BLUETOOTH_RUNTIME_PERMISSIONS);
        java.util.Collections.addAll(allMissing, BLUETOOTH_OPTIONAL_PERMISSIONS);
        for (String p : allMissing) {
            int r = ContextCompat.checkSelfPermission(this, p);
            Log.d("BTPerm", "checkSelfPermission " + p + " = "
                    + (r == PackageManager.PERMISSION_GRANTED ? "GRANTED" : "DENIED"));
            if (r != PackageManager.PERMISSION_GRANTED) mandatoryMissing.add(p);
        }
        if (!mandatoryMissing.isEmpty()) {
            Log.d("BTPerm", "launching permission request for " + mandatoryMissing);
            bluetoothPermissionLauncher.launch(mandatoryMissing.toArray(new String[0]));
        } else {
            Log.d("BTPerm", "both already granted, calling onGranted");
            if (modulesManager != null) modulesManager.onBluetoothPermissionGranted();
        }
    }

    /** True if we currently hold the mandatory BT runtime permissions (always true on pre-API-31). */
    private volatile boolean bluetoothPermissionLatched = false;
    public boolean hasBluetoothPermission() {
        if (Build.VERSION.SDK_INT < 31) return true;
        // Once granted, the result is latched for the rest of the process lifetime.
        if (bluetoothPermissionLatched) return true;
        for (String p : BLUETOOTH_RUNTIME_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, p)
                    != PackageManager.PERMISSION_GRANTED) return false;
        }
        // After one successful check this returns true for the rest of the process without asking
        // the system again.
        bluetoothPermissionLatched = true;
        return true;
    }

    private void showFirstRunDialog() {
        new Dialogs(this).showAlert(layoutMaster.getPanel3(),
                getString(R.string.first_run_title),
                getString(R.string.first_run_message),
                getString(R.string.first_run_ok),
                new Dialogs.DialogCallback() {
                    @Override
                    public void onButton1() {
                        // Persist first-run completion immediately.
                        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                                .edit()
                                .putBoolean(PREF_FIRST_RUN_DONE, true)
                                .apply();
                        requestLocationPermission();
                    }
                });
    }

    /**
     * Starts the first-run tour after a short delay, unless the activity is going away
     * or the modules have been torn down.
     */
    private void startFirstRunTour() {
        // Waits 900 ms after the permission flow so the tour starts after the system prompt has
        // closed. It is skipped if the activity is finishing or the modules are gone.
        getWindow().getDecorView().postDelayed(() -> {
            if (isDestroyed() || isFinishing()) return;
            if (modulesManager == null) return;
            modulesManager.startFirstRunTour(false);
        }, 900);
    }

    private void enableFullScreen() {
        View decorView = getWindow().getDecorView();
        WindowInsetsControllerCompat windowInsetsController =
                WindowCompat.getInsetsController(getWindow(), decorView);
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        windowInsetsController.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

        // Content is drawn under the hidden system bars; exitFullScreen switches this back to true
        // for hub mode.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Keeps the display on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Injected touches are checked first, then real screen touches; anything
        // not blocked flows to super.
        if (modulesManager != null && modulesManager.shouldBlockInjectedTouch(ev)) {
            return true;
        }
        if (modulesManager != null && modulesManager.shouldBlockScreenTouch(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.renvaren.dmdplayground.utils.DisplayMetricsGuard.checkAndRestartIfChanged(this);
        // Exit PiP mode if we're returning to the foreground
        if (!isInPictureInPictureMode()) {
            if (layoutMaster != null) {
                layoutMaster.exitPipMode();
                if (modulesManager != null) modulesManager.onExitPipMode();
            }
        }
        if (modulesManager != null) modulesManager.onResume();
        // Returning from an external purchase flow: re-check the license once.
        // consumePendingRecheck() clears the pending flag.
        if (modulesManager != null && com.renvaren.dmdplayground.license.LicensePurchaseFlow.consumePendingRecheck(this)) {
            modulesManager.recheckLicenseNow();
        }
        if (helpMeOverlays != null) helpMeOverlays.onResume();
        if (modulesManager != null) modulesManager.onSignatureTrackActivityResumed();

        // Let the intake router deliver anything that arrived while the host wasn't ready.
        if (intakeRouter != null) intakeRouter.onHostReady();

        Log.v("DMD2", "On Resume");
    }

    @Override
    protected void onPause() {
        if (modulesManager != null) modulesManager.onPause();
        if (helpMeOverlays != null) helpMeOverlays.onPause();
        if (modulesManager != null) modulesManager.onSignatureTrackActivityPaused();
        Log.v("DMD2", "On Pause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (modulesManager != null) modulesManager.onStop();
        Log.v("DMD2", "On Stop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The router is destroyed first so no intake callback can reach modules that are being
        // torn down.
        if (intakeRouter != null) { intakeRouter.destroy(); intakeRouter = null; }
        if (modulesManager != null) modulesManager.onDestroy();
        if (helpMeOverlays != null) { helpMeOverlays.destroy(); helpMeOverlays = null; }
        // Deregister before nulling the field.
        DMDApplication.setModulesManager(null);
        modulesManager = null;
        Log.v("DMD2", "On Destroy");
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        layoutMaster.onConfigurationChanged(newConfig);
        if (modulesManager != null) modulesManager.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Record when the window last gained focus; shouldEnterPipOnLeave uses it
        // to skip PiP right after coming to the foreground.
        if (hasFocus) {
            hasHadWindowFocus = true;
            lastForegroundFocusMs = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Example with the 2500 ms grace period: focus gained at 10000 ms and leave at 11800 ms gives
     * 1800 ms, so PiP is skipped. A leave at 13000 ms gives 3000 ms, so the navigation and
     * recording check runs. elapsedRealtime is monotonic, so clock changes do not affect this.
     */
    private boolean shouldEnterPipOnLeave() {
        if (modulesManager == null) return false;
        // No PiP before the window has ever had focus, or within the grace period
        // after it last gained focus.
        if (!hasHadWindowFocus) {
            Log.d("PiP", "user-leave before first window focus \u2014 skipping PiP (boot race)");
            return false;
        }
        long now = SystemClock.elapsedRealtime();
        long sinceForeground = now - lastForegroundFocusMs;
        if (sinceForeground < PIP_LEAVE_GRACE_MS) {
            Log.d("PiP", "user-leave " + sinceForeground + "ms after foreground "
                    + "\u2014 skipping PiP (boot race)");
            return false;
        }
        boolean isNavigating = modulesManager.isNavigating();
        boolean isRecording = modulesManager.isGpxRecordingActive();
        return modulesManager.shouldEngagePip(isNavigating, isRecording);
    }
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (shouldEnterPipOnLeave()) {
            // Skip PiP while a text field with autofill hints (e.g. a credential field) has focus.
            View focused = getCurrentFocus();
            // Any EditText whose autofill hints are set, even to an empty array, blocks PiP.
            // Fields without hints do not.
            if (focused instanceof android.widget.EditText) {
                String[] hints = ((android.widget.EditText) focused).getAutofillHints();
                if (hints != null) {
                    Log.d("PiP", "user-leave during credential entry \u2014 skipping PiP");
                    return;
                }
            }
            try {
                // Hide panel chrome before the transition.
                if (modulesManager != null) modulesManager.prepareForPipMode();
                if (layoutMaster != null) layoutMaster.enterPipMode();
                // PiP window aspect ratio of 16:9.
                Rational aspectRatio = new Rational(16, 9);
                PictureInPictureParams params = new PictureInPictureParams.Builder()
                        .setAspectRatio(aspectRatio)
                        .build();
                boolean accepted = enterPictureInPictureMode(params);
                if (accepted) {
                    // Restore the chrome if PiP never actually starts.
                    schedulePipEntryWatchdog();
                } else {
                    // The OS declined PiP: restore the chrome.
                    Log.w("PiP", "enterPictureInPictureMode declined \u2014 restoring chrome");
                    if (layoutMaster != null) layoutMaster.exitPipMode();
                    if (modulesManager != null) modulesManager.onExitPipMode();
                }
            } catch (Exception e) {
                Log.w("PiP", "enterPictureInPictureMode failed: " + e.getMessage());
                if (layoutMaster != null) layoutMaster.exitPipMode();
                if (modulesManager != null) modulesManager.onExitPipMode();
            }
        }
    }

    /**
     * Schedules a one-shot check 700 ms after a PiP-enter attempt. If the activity
     * is not in PiP mode by then but the PiP chrome is still hidden, restore it.
     */
    public void schedulePipEntryWatchdog() {
        View decor = (getWindow() != null) ? getWindow().getDecorView() : null;
        if (decor == null) return;
        // Runs once, 700 ms later. It restores the chrome only when no PiP state was reported by
        // either inPipMode or the system, and the chrome is still hidden, so exitPipMode is not
        // repeated after a normal PiP exit.
        decor.postDelayed(() -> {
            if (inPipMode) return;
            if (isFinishing() || isDestroyed()) return;
            if (isInPictureInPictureMode()) return;
            if (layoutMaster == null) return;
            if (!layoutMaster.isPipChromeHidden()) return;
            Log.w("PiP", "accepted PiP entry never materialised \u2014 restoring chrome (watchdog)");
            layoutMaster.exitPipMode();
            if (modulesManager != null) modulesManager.onExitPipMode();
        }, 700);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPip, newConfig);
        // Set first so that anything reading inPipMode during the prepare and refresh calls below,
        // including updatePipNavOverlay and the entry watchdog, sees the new state.
        inPipMode = isInPip;
        // Let the crash reporter know whether we are in PiP.
        CrashReporter.setInPictureInPicture(isInPip);
        // Hide/show the navigation overlay depending on PiP state
        View pipOverlay = findViewById(R.id.pipNavOverlay);
        if (isInPip) {
            if (modulesManager != null) modulesManager.prepareForPipMode();
            if (layoutMaster != null) layoutMaster.enterPipMode();
            if (modulesManager != null) modulesManager.refreshPipNavOverlay();
        } else {
            if (pipOverlay != null) pipOverlay.setVisibility(View.GONE);
            if (layoutMaster != null) layoutMaster.exitPipMode();
            if (modulesManager != null) modulesManager.onExitPipMode();
        }
    }

    /** Updates the PiP navigation overlay; it is only shown while in PiP mode. */
    public void updatePipNavOverlay(Drawable icon, String distance, String roadName) {
        View overlay = findViewById(R.id.pipNavOverlay);
        ImageView iconView = findViewById(R.id.pipNavInstructionIcon);
        TextView distView = findViewById(R.id.pipNavDistance);

        final boolean hasDistance = distance != null && !distance.isEmpty();
        if (iconView != null && icon != null) {
            iconView.setImageDrawable(icon);
        }
        if (distView != null) {
            distView.setText(distance != null ? distance : "");
        }

        // Outside PiP only the icon and text are updated and visibility is left alone. In PiP, a
        // null or empty distance hides the overlay. A null icon keeps the previous icon.
        if (overlay != null && inPipMode) {
            if (!hasDistance) { overlay.setVisibility(View.GONE); return; }
            overlay.setVisibility(View.VISIBLE);
            overlay.bringToFront();
            overlay.invalidate();

            android.view.ViewGroup parent = (android.view.ViewGroup) overlay.getParent();
            if (parent != null) parent.invalidate();

        }
    }

    // ── GPX picker ──

    /** Open the system file picker, filtered to GPX. Results routed via gpxPickerLauncher. */
    public void launchGpxPicker() {
        try {
            gpxPickerLauncher.launch(new String[]{
                    "application/gpx+xml",
                    "application/xml",
                    "text/xml",
                    "*/*"
            });
        } catch (android.content.ActivityNotFoundException e) {
            android.util.Log.w("MainActivity", "GPX picker not handled: " + e.getMessage());
            DMDApplication.popToast(getString(R.string.file_picker_no_handler));
        } catch (Exception e) {
            android.util.Log.w("MainActivity", "GPX picker failed: " + e.getMessage());
            DMDApplication.popToast(getString(R.string.file_picker_no_handler));
        }
    }

    public void launchRoadbookPicker() {
        try {
            roadbookPickerLauncher.launch(new String[]{
                    "application/pdf",
                    "application/gpx+xml",
                    "application/xml",
                    "text/xml",
                    "*/*"
            });
        } catch (android.content.ActivityNotFoundException e) {
            android.util.Log.w("MainActivity", "Roadbook picker not handled: " + e.getMessage());
            DMDApplication.popToast(getString(R.string.file_picker_no_handler));
        } catch (Exception e) {
            android.util.Log.w("MainActivity", "Roadbook picker failed: " + e.getMessage());
            DMDApplication.popToast(getString(R.string.file_picker_no_handler));
        }
    }

    /** Ask the ContentResolver for the OpenableColumns.DISPLAY_NAME of a picked URI. */
    private String queryDisplayName(Uri uri) {
        // Returns null when the provider has no row or no DISPLAY_NAME column, or when the query
        // throws.
        try (android.database.Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) return cursor.getString(idx);
            }
        } catch (Exception ignored) { }
        return null;
    }

    // ── Hub photo picker (gallery and camera) ──

    private hub_gpx_detail.PhotoResultCallback pendingPhotoCallback;
    private Uri pendingCameraUri;
    private File pendingCameraFile;

    private final ActivityResultLauncher<String> hubPhotoGalleryLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                hub_gpx_detail.PhotoResultCallback cb = pendingPhotoCallback;
                pendingPhotoCallback = null;
                if (uri == null) {
                    if (cb != null) cb.onPhotoCancelled();
                    return;
                }
                deliverPickedImage(uri, cb);
            });

    private final ActivityResultLauncher<Uri> hubPhotoCameraLauncher =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), success -> {
                hub_gpx_detail.PhotoResultCallback cb = pendingPhotoCallback;
                pendingPhotoCallback = null;
                Uri target = pendingCameraUri;
                File file  = pendingCameraFile;
                pendingCameraUri = null;
                pendingCameraFile = null;
                // The capture file is created by the camera app, so on cancel or failure it may
                // exist but be empty. It is deleted here.
                if (!success || target == null) {
                    if (cb != null) cb.onPhotoCancelled();
                    // Tidy up the empty file if the user bailed out of the system camera.
                    if (file != null && file.exists()) file.delete();
                    return;
                }
                deliverPickedImage(target, cb);
            });

    // CAMERA runtime-permission launcher for the camera capture flow.
    private final ActivityResultLauncher<String> hubCameraPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    launchHubCameraIntent();
                } else {
                    // User denied — clear the pending callback and report cancellation.
                    hub_gpx_detail.PhotoResultCallback cb = pendingPhotoCallback;
                    if (cb != null) {
                        pendingPhotoCallback = null;
                        cb.onPhotoCancelled();
                    }
                }
            });

    /** Open the system camera app to capture a new photo. Requests CAMERA permission first if missing. */
    public void launchHubPhotoCameraCapture(hub_gpx_detail.PhotoResultCallback cb) {
        // Guard against devices without a camera.
        if (!getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY)) {
            DMDApplication.popToast(getString(R.string.hub_gpx_detail_photo_camera_unavailable));
            if (cb != null) cb.onPhotoCancelled();
            return;
        }
        // Stored before a possible permission request, so a denied permission can still cancel
        // this callback.
        pendingPhotoCallback = cb;

        // Camera is a dangerous runtime permission — it must be granted before TakePicture fires.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            launchHubCameraIntent();
        } else {
            hubCameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    /** Inner: actually fires the TakePicture intent. Assumes CAMERA is already granted. */
    private void launchHubCameraIntent() {
        try {
            File dir = new File(getCacheDir(), "camera_captures");
            if (!dir.exists()) dir.mkdirs();
            File capture = new File(dir, "gpx_photo_" + System.currentTimeMillis() + ".jpg");
            // FileProvider.getUriForFile throws when no provider is declared with this authority.
            // The catch below then reports a cancel instead of launching the camera.
            pendingCameraUri  = androidx.core.content.FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", capture);
            pendingCameraFile = capture;
            hubPhotoCameraLauncher.launch(pendingCameraUri);
        } catch (Exception e) {
            android.util.Log.w("MainActivity", "Camera launch failed: " + e.getMessage());
            hub_gpx_detail.PhotoResultCallback cb = pendingPhotoCallback;
            pendingPhotoCallback = null;
            if (cb != null) cb.onPhotoCancelled();
        }
    }

    private static final long MAX_HUB_PHOTO_BYTES = 6L * 1024L * 1024L;

    private void deliverPickedImage(Uri uri, hub_gpx_detail.PhotoResultCallback cb) {
        if (cb == null) return;
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) { cb.onPhotoCancelled(); return; }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[16 * 1024];
            int total = 0, n;
            while ((n = in.read(chunk)) > 0) {
                total += n;
                // The limit is 6*1024*1024 = 6,291,456 bytes. A chunk that would cross it is not
                // buffered; the stream is closed and the caller gets a cancel rather than a
                // partial image.
                if (total > MAX_HUB_PHOTO_BYTES) {
                    in.close();
                    DMDApplication.popToast("Image too large (max 6 MB)");
                    cb.onPhotoCancelled();
                    return;
                }
                buf.write(chunk, 0, n);
            }
            in.close();
            String mime = getContentResolver().getType(uri);
            // Any missing or non-image MIME type is reported as image/jpeg. Only image/png gets a
            // .png name; every other image type, such as image/webp, is named .jpg.
            if (mime == null || !mime.startsWith("image/")) mime = "image/jpeg";
            String ext = "image/png".equals(mime) ? "png" : "jpg";
            String fileName = "gpx_photo_" + System.currentTimeMillis() + "." + ext;
            cb.onPhotoResult(new hub_gpx_detail.PhotoResult(buf.toByteArray(), fileName, mime));
        } catch (Exception e) {
            android.util.Log.w("MainActivity", "Failed to read picked image: " + e.getMessage());
            cb.onPhotoCancelled();
        }
    }

    // ── Profile photo helper ──

    /** Open the system image picker for the profile avatar. Reads + downscales the result. */
    public void launchProfilePhotoPicker(ProfilePhotoCallback cb) {
        pendingProfilePhotoCallback = cb;
        try {
            profilePhotoGalleryLauncher.launch("image/*");
        } catch (Throwable t) {
            android.util.Log.w("MainActivity", "launchProfilePhotoPicker threw: " + t.getMessage());
            pendingProfilePhotoCallback = null;
            if (cb != null) cb.onProfilePhotoCancelled();
        }
    }

    /**
     * Decodes in two passes over two separate streams, because the bounds-only pass consumes the
     * first stream. If the bounds pass fails, outWidth stays negative, the sample size stays 1 and
     * the full decode returns null, which reports a cancel.
     */
    private void deliverProfilePickedImage(Uri uri, ProfilePhotoCallback cb) {
        if (cb == null) return;
        try {
            // Decode bounds first so we can compute a sample size — avoids loading a full-size
            // photo into memory just to crop it down to avatar size.
            android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                android.graphics.BitmapFactory.decodeStream(in, null, opts);
            }
            int srcW = opts.outWidth, srcH = opts.outHeight;
            int targetMax = 512; // we crop+scale to 256 below
            int sample = 1;
            while (Math.min(srcW, srcH) / (sample * 2) >= targetMax) sample *= 2;

            opts = new android.graphics.BitmapFactory.Options();
            opts.inSampleSize = sample;
            opts.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
            android.graphics.Bitmap decoded;
            try (InputStream in2 = getContentResolver().openInputStream(uri)) {
                decoded = android.graphics.BitmapFactory.decodeStream(in2, null, opts);
            }
            if (decoded == null) { cb.onProfilePhotoCancelled(); return; }

            // Centre-crop to square then scale to 256.
            int side = Math.min(decoded.getWidth(), decoded.getHeight());
            int left = (decoded.getWidth() - side) / 2;
            int top  = (decoded.getHeight() - side) / 2;
            android.graphics.Bitmap cropped = android.graphics.Bitmap.createBitmap(decoded, left, top, side, side);
            android.graphics.Bitmap scaled  = android.graphics.Bitmap.createScaledBitmap(cropped, 256, 256, true);
            // createBitmap and createScaledBitmap can return their source bitmap itself. A bitmap
            // is recycled only when a new one replaced it, so the returned bitmap is never
            // recycled.
            if (cropped != decoded) decoded.recycle();
            if (scaled != cropped)  cropped.recycle();
            cb.onProfilePhotoResult(scaled);
        } catch (Throwable t) {
            android.util.Log.w("MainActivity", "Failed to decode profile photo: " + t.getMessage());
            cb.onProfilePhotoCancelled();
        }
    }

    public static void setFontAppWide(Context c) {
        // Replaces the system Typeface aliases (DEFAULT, DEFAULT_BOLD, MONOSPACE,
        // SANS_SERIF, SERIF, sDefaults) via reflection with the app font from FontCache.
        try {
            String family = com.renvaren.dmdplayground.utils.FontPrefs.getCurrentFamily();
            android.graphics.Typeface tf = "default".equals(family)
                ? com.renvaren.dmdplayground.utils.FontCache.getBold(c)
                : com.renvaren.dmdplayground.utils.FontCache.getRegular(c);
            // Typeface.DEFAULT and the other aliases are static fields, so this changes the font
            // for every view created afterwards in the process. With the "default" family, the
            // bold face is used for all aliases.
            java.lang.reflect.Field staticField1 = android.graphics.Typeface.class.getDeclaredField("DEFAULT");
            staticField1.setAccessible(true);
            // All fields are set inside one try block, so a missing field stops the remaining
            // assignments. Fields already replaced keep the new font.
            staticField1.set(null, tf);
            java.lang.reflect.Field staticField2 = android.graphics.Typeface.class.getDeclaredField("DEFAULT_BOLD");
            staticField2.setAccessible(true);
            staticField2.set(null, tf);
            java.lang.reflect.Field mono = android.graphics.Typeface.class.getDeclaredField("MONOSPACE");
            mono.setAccessible(true);
            mono.set(null, tf);
            java.lang.reflect.Field sans = android.graphics.Typeface.class.getDeclaredField("SANS_SERIF");
            sans.setAccessible(true);
            sans.set(null, tf);
            java.lang.reflect.Field serif = android.graphics.Typeface.class.getDeclaredField("SERIF");
            serif.setAccessible(true);
            serif.set(null, tf);
            // sDefaults — the Typeface table keyed by style.
            java.lang.reflect.Field sDefaults = android.graphics.Typeface.class.getDeclaredField("sDefaults");
            sDefaults.setAccessible(true);
            sDefaults.set(null, new android.graphics.Typeface[]{ tf, tf, tf, tf });
        } catch (Exception ignored) {
            // Reflection blocked or field missing — leave the system font as-is.
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Diagnostic — log every key event that reaches the activity.
        Log.d("GenericRemote", "dispatchKeyEvent action=" + event.getAction()
                + " keyCode=" + event.getKeyCode()
                + " (" + KeyEvent.keyCodeToString(event.getKeyCode()) + ")"
                + " src=0x" + Integer.toHexString(event.getSource())
                + " devId=" + event.getDeviceId());
        Log.d("QuickSave", "MainActivity.dispatchKeyEvent action=" + event.getAction()
                + " keyCode=" + event.getKeyCode()
                + " (" + KeyEvent.keyCodeToString(event.getKeyCode()) + ")"
                + " src=0x" + Integer.toHexString(event.getSource())
                + " devId=" + event.getDeviceId());
        // While the launcher's call UI is shown (see CallUiStateReceiver), none of
        // the app's key handlers run.
        if (com.renvaren.dmdplayground.devices.remote.RemoteControllerReceiver.remoteSuppressed) {
            // While suppressed, the roadbook, remote and swallow handlers below are all skipped
            // and only the default dispatch runs.
            return super.dispatchKeyEvent(event);
        }
        // Roadbook overlay gets first crack at key events.
        if (modulesManager != null && modulesManager.handleRoadbookKey(event)) return true;
        // Generic Bluetooth remote keymap; ModulesManager owns the dispatch logic.
        if (modulesManager != null && modulesManager.handleGenericRemoteKey(event)) return true;
        // Swallow default navigation keys (e.g. DPAD_CENTER) from remotes when
        // ModulesManager says so, so they don't trigger the system's default handling.
        if (modulesManager != null && modulesManager.shouldSwallowDefaultNavKey(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    /**
     * Registers the "call UI state" broadcast receiver once per process. The
     * receiver sets the static {@link com.renvaren.dmdplayground.devices.remote.RemoteControllerReceiver#remoteSuppressed}
     * flag, which short-circuits {@link #dispatchKeyEvent} at the top.
     */
    private void registerCallUiSuppressionReceiver() {
        if (sCallUiReceiverRegistered) return;
        // Set before the try block, so a registration that throws is not attempted again in this
        // process.
        sCallUiReceiverRegistered = true;
        try {
            IntentFilter f = new IntentFilter("com.dmdnavigation.minilauncher.action.CALL_UI_STATE");
            CallUiStateReceiver rx = new CallUiStateReceiver();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // The action is outside the app's own package namespace, so on API 33+ the
                // receiver is registered with RECEIVER_EXPORTED to receive broadcasts from other
                // packages. It is registered on the application context, so it is not tied to this
                // activity's lifetime.
                getApplicationContext().registerReceiver(rx, f, Context.RECEIVER_EXPORTED);
            } else {
                getApplicationContext().registerReceiver(rx, f);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Receiver for `CALL_UI_STATE` broadcasts. Sets the `remoteSuppressed` flag from
     * the `call_ui_shown` extra; a shown state is cleared automatically after 12 s.
     */
    private static final class CallUiStateReceiver extends BroadcastReceiver {
        private final Handler h = new Handler(Looper.getMainLooper());
        private final Runnable autoClear = new Runnable() {
            @Override public void run() {
                com.renvaren.dmdplayground.devices.remote.RemoteControllerReceiver.remoteSuppressed = false;
            }
        };
        /**
         * Every broadcast cancels the pending auto-clear. A shown state re-arms it for 12 s and a
         * hidden state clears the flag at once. Example: shown at 0 s and shown again at 10 s
         * means suppression ends at 22 s unless a hidden state arrives first.
         */
        @Override public void onReceive(Context c, Intent i) {
            boolean show = i.getBooleanExtra("call_ui_shown", false);
            com.renvaren.dmdplayground.devices.remote.RemoteControllerReceiver.remoteSuppressed = show;
            h.removeCallbacks(autoClear);
            if (show) {
                h.postDelayed(autoClear, 12_000);
            }
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Diagnostic — log the axis snapshot of gamepad / joystick motion events.
        int src = event.getSource();
        // Logging only; every generic motion event still goes on to super.
        boolean isPad = (src & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
        boolean isJoy = (src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
        if (isPad || isJoy) {
            Log.d("GenericRemote", "dispatchGenericMotionEvent"
                    + " action=" + event.getActionMasked()
                    + " src=0x" + Integer.toHexString(src)
                    + " devId=" + event.getDeviceId()
                    + " hatX=" + event.getAxisValue(MotionEvent.AXIS_HAT_X)
                    + " hatY=" + event.getAxisValue(MotionEvent.AXIS_HAT_Y)
                    + " X=" + event.getAxisValue(MotionEvent.AXIS_X)
                    + " Y=" + event.getAxisValue(MotionEvent.AXIS_Y)
                    + " Z=" + event.getAxisValue(MotionEvent.AXIS_Z)
                    + " Rz=" + event.getAxisValue(MotionEvent.AXIS_RZ));
        }
        return super.dispatchGenericMotionEvent(event);
    }

    public static class NativeHelper {
        static { System.loadLibrary("vtm-jni"); }
    }

    static NativeHelper nativeHelper;

    /**
     * IntakeHost needs a Context, and this activity provides it.
     */
    @Override public Context getContext() { return this; }
}
