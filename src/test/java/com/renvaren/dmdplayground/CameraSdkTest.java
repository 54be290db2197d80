/*
 * Drives the camera SDK and the app's camera client under Robolectric. Each test builds an
 * InstaCamera from option key/value pairs and then takes one of two paths. In the first, the
 * device and a stored pairing are set up, the app is walked from the home menu into the devices
 * section, and an advert is delivered to the client's scanner before the camera row is driven. In
 * the second, the device is wrapped in a BaseCamera synced over BLE, and CameraConfigFactory is
 * asked for its CaptureSupportConfig. Every device a test registers is unregistered afterwards,
 * either through the camera field and takeCameraAway or in a finally block.
 */
package com.renvaren.dmdplayground;

import static com.renvaren.dmdplayground.Shots.tap;
import static com.renvaren.dmdplayground.Shots.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import app.camera.factory.CameraConfigFactory;
import app.version.VersionUtils;
import com.melsatra.camera.InstaCamera;
import com.melsatra.insta360.basecamera.camera.BaseCamera;
import com.melsatra.sdkcamera.camera.config.AkikoCaptureSupportConfig;
import com.melsatra.sdkcamera.camera.config.BulletTimeCaptureConfig;
import com.melsatra.sdkcamera.camera.config.CaptureSupportConfig;
import com.melsatra.sdkcamera.camera.config.DefaultCaptureSupportConfig;
import com.melsatra.sdkcamera.camera.config.OneRSCaptureSupportConfig;
import com.melsatra.sdkcamera.camera.config.OneRsCaptureConfig;
import com.melsatra.sdkcamera.camera.config.OneRsCaptureSupportConfig;
import com.melsatra.sdkcamera.camera.config.OneX2CaptureConfig;
import com.melsatra.sdkcamera.camera.config.OneX2CaptureConfig2;
import com.melsatra.sdkcamera.camera.config.OnersCaptureSupportConfig;
import com.melsatra.sdkcamera.camera.config.PhotoOnlyCaptureConfig;
import com.melsatra.sdkcamera.camera.config.PlaneCaptureConfig;
import com.melsatra.sdkcamera.camera.config.SelfieCaptureConfig;
import com.melsatra.sdkcamera.camera.config.StreamingCaptureConfig;
import com.melsatra.sdkcamera.camera.config.X3CaptureConfig;
import com.melsatra.sdkcamera.camera.config.X4CaptureConfig;
import com.melsatra.sdkcamera.camera.config.json.CameraParamsParser;
import com.melsatra.sdkcamera.camera.config.json.CameraParamsParserCallback;
import com.melsatra.sdkcamera.camera.model.CaptureMode;
import com.melsatra.sdkcamera.camera.model.CaptureSetting;
import com.melsatra.sdkcamera.camera.model.RecordResolution;
import com.melsatra.sdkcamera.camera.model.Shutter;
import com.renvaren.dmdplayground.devices.DeviceStore;
import com.renvaren.dmdplayground.devices.camera.insta360.Insta360CameraClient;
import com.renvaren.dmdplayground.devices.camera.insta360.ui.insta360_camera_row;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** The 360 camera from the devices screen, and the SDK's config choice, version and mode rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class CameraSdkTest {

    /**
     * The one address shared by the devices-screen tests. The stored DeviceEntry, the advert's
     * remote device and the key read back from cameraClients must all match it for the client to
     * be found.
     */
    private static final String MAC = "C4:7E:01:23:45:67";
    /**
     * Set only by the tests that go through the devices section, so takeCameraAway can unregister
     * that device. It stays null in tests that register and remove their own devices.
     */
    private InstaCamera camera;

    @After
    public void takeCameraAway() {
        // Runs after every test, even a failed one. The null check covers tests that never
        // assigned the field.
        if (camera != null) InstaCamera.removeCamera(camera);
    }

    /**
     * Options are read as key, value pairs. An odd trailing key is skipped by the i + 1 < length
     * bound. For example, ("X4", "camera_sensor_mode", 0) sets camera_type to X4 and
     * camera_sensor_mode to 0. Values go in as given (String, Integer or Long), so the type a test
     * passes is the type the camera holds.
     */
    private static InstaCamera camera(String mac, String type, Object... options) {
        InstaCamera c = new InstaCamera(mac, "http://camera.example", 80);
        c.setOption("camera_type", type);
        // A key that is not a String fails here with a ClassCastException.
        for (int i = 0; i + 1 < options.length; i += 2) c.setOption((String) options[i], options[i + 1]);
        return c;
    }

    /** A SDK camera object for a stand-in camera, with its identity read over the link. */
    private static BaseCamera connected(InstaCamera device) throws Exception {
        // The order matters here: the device is registered before BaseCamera wraps it, and the
        // link must be up before the option syncs run. syncOptions pulls the type, sensor type,
        // media offset and firmware revision set through camera(), and syncSensorMode runs after
        // it.
        InstaCamera.addCamera(device);
        BaseCamera bc = new BaseCamera(device, BaseCamera.ConnectType.BLE);
        // A failed connect stops the test here rather than in a later sync.
        assertTrue(device.connect(null));
        bc.getController().syncOptions(List.of("camera_type", "sensor_type", "media_offset", "firmwarerevision"), null);
        bc.getController().syncSensorMode(null);
        return bc;
    }

    /**
     * Reads a private field of the application's ModulesManager by reflection. A renamed field
     * throws NoSuchFieldException.
     */
    private static Object mmField(String name) throws Exception {
        Field f = ModulesManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(DMDApplication.getModulesManager());
    }

    /**
     * Returns the first insta360_camera_row among the device rows, or null while none has been
     * added yet.
     */
    private static insta360_camera_row cameraRow() throws Exception {
        ViewGroup rows = (ViewGroup) mmField("deviceRowsList");
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof insta360_camera_row) return (insta360_camera_row) rows.getChildAt(i);
        }
        return null;
    }

    private static String rowText() throws Exception {
        insta360_camera_row row = cameraRow();
        // An empty string stands for a missing row, so the waitFor polls below keep polling
        // instead of throwing. The visible texts are joined with "|".
        return row == null ? "" : String.join("|", Shots.visibleTexts(row));
    }

    /**
     * Builds a single advertising data structure: a length byte, the type byte, then the UTF-8
     * name. The length counts the type byte plus the name, so "Insta360 X3" (11 bytes) gives a
     * length of 12 and 13 bytes in all.
     */
    private static byte[] advert(String name) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        b.write(n.length + 1);
        b.write(0x09); // complete local name
        b.write(n, 0, n.length);
        return b.toByteArray();
    }

    /** The camera, paired earlier and in reach, connected from the start through the devices section. */
    private static Insta360CameraClient connectFromDevices(InstaCamera device, String advertName) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The Bluetooth grants and the enabled adapter must be in place before the activity
        // starts, because the devices section starts its scanner from them.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        InstaCamera.addCamera(device);
        // The pairing is stored before the app starts, so the manager finds it and creates a
        // client keyed by MAC.
        new DeviceStore(app).addDevice(new DeviceStore.DeviceEntry(DeviceStore.DeviceType.INSTA360_CAMERA, "Helmet 360", MAC));

        MainActivity a = Shots.start().get();
        // The home title opens the section menu, so that the devices title can be tapped next.
        tap(a, a.getString(R.string.sections_home_title));
        tap(a, a.getString(R.string.sections_devices_title)); // asks for / uses the Bluetooth grant
        // cameraClients maps MAC to client. The cast is unchecked, and a missing client shows up
        // as null in the next assertion.
        Insta360CameraClient client = ((Map<String, Insta360CameraClient>) mmField("cameraClients")).get(MAC);
        assertNotNull(client);
        // No advert has been seen yet, so the client is still CONNECTING.
        assertEquals(Insta360CameraClient.State.CONNECTING, client.getState());

        // The camera advertises; the client's scanner finds it and hands it to the SDK.
        waitFor("camera scan", 5000, () -> !Shadows.shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // The advert carries an RSSI of -60 and a timestamp of 0. Only its name structure is
        // parsed.
        ScanResult advert = new ScanResult(adapter.getRemoteDevice(MAC),
                ScanRecord.parseFromBytes(advert(advertName)), -60, 0L);
        // Every registered scan callback receives the result, not only the client's own.
        for (ScanCallback cb : Shadows.shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
        }
        waitFor("camera ready", 8000, () -> client.getState() == Insta360CameraClient.State.READY);
        // The modes arrive after READY, once the config has been built, so the test waits for them
        // separately.
        waitFor("modes from the config", 5000, () -> !client.getSupportedCaptureModes().isEmpty());
        return client;
    }

    @Test
    public void insta360ConnectsTakesModeFromConfigRecordsAndReportsToItsRow() throws Exception {
        // An X3 (single offset: X3CaptureConfig's built-in tables) with a card, paired earlier.
        camera = camera(MAC, "X3", "serial_number", "IXSE42A", "firmwarerevision", "1.0.50",
                "media_offset", "1_1520.000_1520.000", "battery_status-battery_level", 76,
                "storage_state-card_state", 0, "storage_state-free_space", 64_000_000_000L,
                "storage_state-total_space", 128_000_000_000L);
        Insta360CameraClient client = connectFromDevices(camera, "Insta360 X3");
        // The activity is read from the manager, because connectFromDevices does not return it.
        MainActivity a = (MainActivity) mmField("activity");
        // Video and photo modes of the config, sorted by the SDK's sub-mode order.
        assertEquals(List.of(CaptureMode.CAPTURE_NORMAL, CaptureMode.HDR_CAPTURE, CaptureMode.RECORD_NORMAL,
                CaptureMode.TIMELAPSE), client.getSupportedCaptureModes());
        // With nothing chosen, the client starts in RECORD_NORMAL.
        assertEquals(CaptureMode.RECORD_NORMAL, client.getCaptureMode());
        // Both texts must appear: the idle status, and 76% from the battery_status-battery_level
        // option. The lambda cannot throw checked reflection exceptions, so they are rethrown
        // unchecked.
        waitFor("row shows the camera idle", 3000, () -> {
            try {
                return rowText().contains(a.getString(R.string.devices_insta360_status_idle)) && rowText().contains("76%");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The mode label of RECORD_NORMAL as the row shows it.
        assertTrue(rowText(), rowText().contains("Video"));

        // The row's record button starts a video on the camera; the status comes back to the row.
        insta360_camera_row row = cameraRow();
        // The row's last child is its record button. This tap starts recording, and the same tap
        // below stops it.
        row.getChildAt(row.getChildCount() - 1).performClick();
        // The camera's capture state and the client's flag must both agree before the test goes
        // on.
        waitFor("recording", 5000, () -> camera.getCaptureState() == InstaCamera.CAPTURE_WORKING && client.isRecording());
        waitFor("row shows recording", 3000, () -> {
            try {
                return rowText().contains(a.getString(R.string.devices_insta360_status_recording));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The camera was switched to the native function mode of RECORD_NORMAL.
        assertEquals(CaptureMode.RECORD_NORMAL.nativeValue, camera.getCurrentFunctionMode());

        row = cameraRow();
        row.getChildAt(row.getChildCount() - 1).performClick();
        waitFor("stopped", 5000, () -> !client.isRecording() && camera.getCaptureState() == InstaCamera.CAPTURE_IDLE);
        // Stopping leaves exactly one file on the camera, and it is an .mp4.
        assertEquals(1, camera.getFiles().size());
        assertTrue(camera.getFiles().get(0).endsWith(".mp4"));

        // The camera's quick action on a double tap of the P1 button records again.
        new com.renvaren.dmdplayground.devices.remote.DeviceButtonsMap(a).setDoubleTapAction(
                com.renvaren.dmdplayground.devices.remote.DeviceButtonsMap.KEY_P1,
                com.renvaren.dmdplayground.devices.remote.QuickActionStore.buildCameraActionId(MAC));
        // Two down/up pairs with no idling in between form the double tap.
        for (int i = 0; i < 2; i++) {
            a.dispatchKeyEvent(key(android.view.KeyEvent.ACTION_DOWN));
            a.dispatchKeyEvent(key(android.view.KeyEvent.ACTION_UP));
        }
        waitFor("recording from the quick action", 5000, client::isRecording);
    }

    @Test
    public void x4TakesItsModesFromTheCapabilityTableItReports() throws Exception {
        // An X4 with both lenses: X4CaptureConfig reads the camera's table.
        camera = camera(MAC, "X4", "serial_number", "IXSE77B", "firmwarerevision", "1.2.0",
                "media_offset", "2_1520.000_1520.000", "camera_sensor_mode", 0,
                "storage_state-free_space", 64_000_000_000L);
        Insta360CameraClient client = connectFromDevices(camera, "Insta360 X4");
        // Ten modes, with the photo modes listed before the video modes, as read from the X4's
        // capability table.
        assertEquals(List.of(CaptureMode.CAPTURE_NORMAL, CaptureMode.HDR_CAPTURE, CaptureMode.BURST,
                CaptureMode.INTERVAL_SHOOTING, CaptureMode.STARLAPSE_SHOOTING, CaptureMode.RECORD_NORMAL,
                CaptureMode.BULLETTIME, CaptureMode.TIMELAPSE, CaptureMode.TIME_SHIFT, CaptureMode.LOOPER_RECORDING),
                client.getSupportedCaptureModes());
        assertTrue("its 5.7K and 4K video take HDR", client.isHdrVideoSupported());
        // HDR video is supported for some modes but not for TIMELAPSE.
        assertFalse(client.isHdrSupportedFor(CaptureMode.TIMELAPSE));
    }

    /**
     * Builds a keyboard event for KEY_P1 with down and event time equal, repeat 0, meta 0, device
     * id 1, scancode 0 and flags 0.
     */
    private static android.view.KeyEvent key(int action) {
        long t = android.os.SystemClock.uptimeMillis();
        return new android.view.KeyEvent(t, t, action, com.renvaren.dmdplayground.devices.remote.DeviceButtonsMap.KEY_P1,
                0, 0, 1, 0, 0, android.view.InputDevice.SOURCE_KEYBOARD);
    }

    @Test
    public void configFactoryPicksTheConfigOfEachCameraType() throws Exception {
        // Each row holds a camera type, the option that decides the config, its value, and the
        // expected config class. ONERS switches on sensor_type. ONEX2 and X3 switch on the leading
        // count of media_offset ("2_" or "1_"). X4 and B2 switch on camera_sensor_mode.
        Object[][] cases = {
                {"ONERS", "sensor_type", 0, OneRsCaptureConfig.class},
                {"ONERS", "sensor_type", 2, OneRSCaptureSupportConfig.class},
                {"ONERS", "sensor_type", 5, OneRsCaptureSupportConfig.class},
                {"ONERS", "sensor_type", 3, OnersCaptureSupportConfig.class},
                {"ONEX2", "media_offset", "2_1500_1500", OneX2CaptureConfig.class},
                {"ONEX2", "media_offset", "1_1500_1500", OneX2CaptureConfig2.class},
                {"X3", "media_offset", "2_1520_1520", DefaultCaptureSupportConfig.class},
                {"X3", "media_offset", "1_1520_1520", X3CaptureConfig.class},
                {"X4", "camera_sensor_mode", 0, X4CaptureConfig.class},
                {"X4", "camera_sensor_mode", 1, StreamingCaptureConfig.class},
                {"B2", "camera_sensor_mode", 1, SelfieCaptureConfig.class},
                {"B2", "camera_sensor_mode", 0, BulletTimeCaptureConfig.class},
                {"GO3", "sensor_type", 0, PhotoOnlyCaptureConfig.class},
        };
        int n = 0;
        for (Object[] c : cases) {
            // Each case gets its own MAC, ending in the case index in hex: 00 to 0C for the
            // thirteen cases.
            InstaCamera device = camera("00:00:00:00:00:" + String.format("%02X", n++), (String) c[0], c[1], c[2]);
            try {
                CaptureSupportConfig config = CameraConfigFactory.createConfig(connected(device));
                // The message names the case, for example "X4 camera_sensor_mode=1".
                assertEquals(c[0] + " " + c[1] + "=" + c[2], c[3], config.getClass());
                // Configs that read their params from JSON get a parser; built-in tables do not.
                assertEquals(config.supportGetParamsFromJson(), config.cameraParamsParser != null);
            } finally {
                // The device is removed even when an assertion fails, so the next case starts
                // without it.
                InstaCamera.removeCamera(device);
            }
        }
    }

    @Test
    public void x4TimelapseShuttersFollowTheIntervalTheCameraIsSetTo() throws Exception {
        InstaCamera device = camera("00:00:00:00:02:01", "X4", "camera_sensor_mode", 0);
        int timelapse = CaptureMode.TIMELAPSE.nativeValue;
        device.setModeOption(timelapse, "video_exposure_options-program", 0); // auto exposure
        try {
            BaseCamera bc = connected(device);
            // The exposure program of the timelapse mode is synced before the config is created.
            bc.getController().syncPhotoOptions(timelapse, List.of("video_exposure_options-program"), null);
            CaptureSupportConfig config = CameraConfigFactory.createConfig(bc);
            // The camera's table keys the timelapse shutters by the interval in seconds.
            String table = "{\"X4\":{\"VIDEO_TIMELAPSE\":{"
                    + "\"support_attrs\":[\"lapse_time\",\"exposure_shutter_speed\"],"
                    + "\"lapse_time\":{\"list\":{\"default\":[\"0.5\",\"2\"]}},"
                    + "\"exposure_shutter_speed\":{\"depend_on\":[\"lapse_time\"],"
                    + "\"list\":{\"default\":[\"1/30\"],\"2\":[\"1/30\",\"1\",\"2\"]}}}}}";
            // A one-element array, because the anonymous callback can only capture effectively
            // final locals. onFailed leaves it false, so the wait below times out.
            boolean[] loaded = {false};
            CameraParamsParser.initCameraParams("X4", table, new CameraParamsParserCallback() {
                @Override public void onSuccess() { loaded[0] = true; }
                @Override public void onFailed(String message) { }
            });
            waitFor("table loaded", 5000, () -> loaded[0]);

            // No interval set on the camera yet: the mode's default interval applies.
            assertEquals(List.of(Shutter.SHUTTER_1_30), config.getSupportShutterList(CaptureMode.TIMELAPSE));

            // A 2 s interval offers the shutters listed for "2", up to 2 s.
            device.setTimelapseOptions(CaptureMode.TIMELAPSE.getTimelapseMode(), 2000, 0);
            // The camera's new interval reaches the config only after this sync.
            bc.getController().syncTimelapseOptions(CaptureMode.TIMELAPSE.getTimelapseMode(), null);
            assertEquals(List.of(Shutter.SHUTTER_1_30, Shutter.SHUTTER_1, Shutter.SHUTTER_2),
                    config.getSupportShutterList(CaptureMode.TIMELAPSE));
        } finally {
            InstaCamera.removeCamera(device);
        }
    }

    @Test
    public void versionCompareReadsThreeNumericSegmentsWithOptionalV() {
        // The leading v is ignored and the segments compare as numbers, so 10 beats 9 where a
        // string comparison would not.
        assertEquals(1, VersionUtils.compareVersions("v1.10.0", "1.9.2"));
        assertEquals(0, VersionUtils.compareVersions("v1.0.21", "1.0.21"));
        assertEquals(-1, VersionUtils.compareVersions("1.0.9", "1.0.21"));
        // A missing new version is older, a missing old one newer.
        assertEquals(-1, VersionUtils.compareVersions(null, "1.0.0"));
        // An empty old version counts as missing, so any new version is newer.
        assertEquals(1, VersionUtils.compareVersions("1.0.0", ""));
    }

    @Test
    public void x3FirmwareGateAddsSelfieFrameRatesAndModesAreFixed() throws Exception {
        // The two devices differ only in firmware, 1.0.20 against 1.0.21. Both use a single-offset
        // media_offset, which the factory cases map to X3CaptureConfig.
        InstaCamera oldFw = camera("00:00:00:00:01:01", "X3", "firmwarerevision", "1.0.20", "media_offset", "1_1");
        InstaCamera newFw = camera("00:00:00:00:01:02", "X3", "firmwarerevision", "1.0.21", "media_offset", "1_1");
        try {
            CaptureSupportConfig before = CameraConfigFactory.createConfig(connected(oldFw));
            CaptureSupportConfig after = CameraConfigFactory.createConfig(connected(newFw));
            // Selfie record resolutions grow from 4 to 10 with the newer firmware. 2880x1440 at 25
            // fps is among the added ones.
            List<RecordResolution> o = before.getSupportRecordResolutionList(CaptureMode.SELFIE_RECORD);
            List<RecordResolution> n = after.getSupportRecordResolutionList(CaptureMode.SELFIE_RECORD);
            assertEquals(4, o.size());
            assertEquals(10, n.size());
            assertFalse(o.contains(RecordResolution.CAPTURE_2880_1440_25FPS));
            assertTrue(n.contains(RecordResolution.CAPTURE_2880_1440_25FPS));
            // Sorted by the resolution comparator, not appended at the end.
            List<RecordResolution> sorted = new java.util.ArrayList<>(n);
            sorted.sort(new RecordResolution.RecordResolutionComparator());
            assertEquals(sorted, n);
            // Photo modes stay photo modes, video modes video modes.
            for (CaptureMode m : after.getSupportPhotoCaptureMode()) assertTrue(m.isPhotoMode());
            for (CaptureMode m : after.getSupportVideoCaptureMode()) assertTrue(m.isVideoMode());
        } finally {
            InstaCamera.removeCamera(oldFw);
            InstaCamera.removeCamera(newFw);
        }
    }

    @Test
    public void akikoOffersAccelerateFrequencyOnlyWhereItHasSpeeds() throws Exception {
        InstaCamera device = camera("00:00:00:00:03:01", "AKIKO", "firmwarerevision", "1.2.49");
        try {
            BaseCamera bc = connected(device);
            // Both configs are built directly from the same BaseCamera rather than through the
            // factory.
            for (CaptureSupportConfig config : List.of(new AkikoCaptureSupportConfig(bc), new PlaneCaptureConfig(bc))) {
                // For every mode, ACCELERATE_FREQUENCY is offered exactly when the mode has a
                // non-empty frequency list.
                for (CaptureMode m : CaptureMode.values()) {
                    assertEquals(config.getClass().getSimpleName() + " " + m,
                            !config.getSupportAccelerateFrequencyList(m).isEmpty(),
                            config.getSupportCaptureSettings(m).contains(CaptureSetting.ACCELERATE_FREQUENCY));
                }
                // At least one mode must offer it, so the loop above cannot pass only because
                // every list is empty.
                assertTrue(config.getSupportCaptureSettings(CaptureMode.TIME_SHIFT).contains(CaptureSetting.ACCELERATE_FREQUENCY));
            }
        } finally {
            InstaCamera.removeCamera(device);
        }
    }
}
