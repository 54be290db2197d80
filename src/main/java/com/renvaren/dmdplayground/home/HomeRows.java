/*
 * Builds the three rows of the home screen from the saved module choices and keeps them fed with
 * data. apply() reads each row's type for the home shown, builds or reuses the matching module
 * view, hands it to the home module, and subscribes to trip and notification updates. The host
 * forwards location, speed-limit and speed-camera events, which drive the GPS, speedometer,
 * odometer and weather rows. Weather is fetched off the main thread, committed to prefs, and
 * repainted on the main thread. The notification list and GPS detail are overlays added to
 * overlayHost, and onDestroy() removes them and detaches the listeners.
 */
package com.renvaren.dmdplayground.home;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.alerts.AlertManager;
import com.renvaren.dmdplayground.devices.DeviceStore;
import com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient;
import com.renvaren.dmdplayground.devices.camera.gopro.GoproCameraClient;
import com.renvaren.dmdplayground.devices.camera.insta360.Insta360CameraClient;
import com.renvaren.dmdplayground.devices.fuel.FuelSimulator;
import com.renvaren.dmdplayground.devices.powerbox.PowerBoxClient;
import com.renvaren.dmdplayground.devices.remote.obd.ObdClient;
import com.renvaren.dmdplayground.devices.tpms.TpmsClient;
import com.renvaren.dmdplayground.home.views.gps_detail_view;
import com.renvaren.dmdplayground.home.views.home_cameras_row;
import com.renvaren.dmdplayground.home.views.home_fuel_row;
import com.renvaren.dmdplayground.home.views.home_gps_row;
import com.renvaren.dmdplayground.home.views.home_last_notifications_row;
import com.renvaren.dmdplayground.home.views.home_obd2_row;
import com.renvaren.dmdplayground.home.views.home_odometer_row;
import com.renvaren.dmdplayground.home.views.home_powerbox_row;
import com.renvaren.dmdplayground.home.views.home_speedo_row;
import com.renvaren.dmdplayground.home.views.home_tpms_row;
import com.renvaren.dmdplayground.home.views.home_trip_row;
import com.renvaren.dmdplayground.home.views.home_weather_row;
import com.renvaren.dmdplayground.home.views.notifications;
import com.renvaren.dmdplayground.home.views.notifications_list;
import com.renvaren.dmdplayground.map.GPS;
import com.renvaren.dmdplayground.map.SpeedCameraDetector;
import com.renvaren.dmdplayground.map.SpeedLimitDetector;
import com.renvaren.dmdplayground.services.NotificationListenerService;
import com.renvaren.dmdplayground.utils.HubHttpClient;
import com.renvaren.dmdplayground.utils.MslAltitude;
import com.renvaren.dmdplayground.utils.NotificationAccess;
import com.renvaren.dmdplayground.utils.NotificationMuteSettings;
import com.renvaren.dmdplayground.utils.RestrictedSettings;
import com.renvaren.dmdplayground.utils.SettingsPage;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills the three {@link home} rows with the modules chosen in the {@code HomeSettings} prefs
 * (Home 1: {@code row1..3_type}, Home 2: {@code home2_row1..3_type}, {@code current_home} picks
 * the layout; defaults as in SettingsCatalog.addHomeSetup) and feeds each row from its source:
 * GPS fixes, trip and odometer totals, the device clients, the weather the fixes fetch and the phone
 * notifications that {@link NotificationListenerService} reports. A tap on a notification opens
 * the full {@link notifications_list} over the rows, a tap on the GPS dashboard's compass the
 * full-screen {@link gps_detail_view}.
 * <p>
 * "Profile Switcher" rows are filled by the profiles part and left as they are here. The Home
 * settings page ({@link #openSettings}) sets the homes and their rows.
 */
public class HomeRows implements NotificationListenerService.NotificationUpdateListener {

    /**
     * Prefs file holding current_home and the per-row type keys of both homes.
     */
    private static final String PREFS = "HomeSettings";
    /**
     * Indexed by row - 1; rowType() returns these when a row key was never written.
     */
    private static final String[] HOME1_DEFAULTS = {"APP_SHORTCUTS", "GPS_DASHBOARD", "INDICATORS"};
    private static final String[] HOME2_DEFAULTS = {"FAVORITE_LOCATIONS", "GPS_DASHBOARD", "TRIP_INFO"};
    /** The row modules and their names, as SettingsCatalog.rowTypeSetting offers them. */
    private static final String[] TYPES = {"APP_SHORTCUTS", "FAVORITE_LOCATIONS", "MEDIA_PLAYER", "INDICATORS",
            "GPS_DASHBOARD", "TRIP_INFO", "ODOMETER", "PROFILE_SWITCHER", "OBD2_SENSORS", "TPMS", "POWER_BOX",
            "FUEL_LEVEL", "ACTION_CAMERAS", "LAST_NOTIFICATIONS", "WEATHER_DETAILS", "SPEEDOMETER", "HIDDEN"};
    /**
     * Parallel to TYPES index by index: openSettings shows TYPE_LABELS[i] and stores TYPES[i], so
     * both arrays must keep the same order and length.
     */
    private static final String[] TYPE_LABELS = {"App Shortcuts", "Favorite Locations", "Media Player",
            "Useful Indicators", "GPS Dashboard", "Trip Info", "Odometer", "Profile Switcher", "OBD2 Sensors",
            "TPMS", "Power Box", "Fuel Level", "Action Cameras", "Last Notifications", "Weather Details",
            "Speedometer", "Hide Row"};
    /**
     * Indexed by row - 1 for the settings labels.
     */
    private static final String[] ROW_NAMES = {"Top row", "Middle row", "Bottom row"};

    private final Context context;
    private final home homeModule;
    private final GPS gps;
    /** The rows' panel; the notification list covers the rows there. */
    private final ViewGroup overlayHost;

    /**
     * buildModule() reads these clients when it creates a row. setDevices() must therefore run
     * before apply() for the OBD, TPMS, power box and fuel rows to get them; otherwise the rows
     * receive null.
     */
    private TpmsClient tpmsClient;
    private ObdClient obdClient;
    private FuelSimulator fuelSimulator;
    private PowerBoxClient powerBoxClient;
    private DeviceStore deviceStore;
    /** Camera clients by device address (DJI, GoPro, Insta360). */
    private java.util.Map<String, Object> cameraClients;
    /** Flashes for each phone notification that is not muted. */
    private AlertManager alertManager;

    /**
     * Created once and kept across apply() calls, so a rebuild reuses the same instance with its
     * listeners and sensors. The OBD, TPMS, power box and fuel rows are instead created anew on
     * every build.
     */
    private home_gps_row gpsRow;
    private home_trip_row tripRow;
    private home_odometer_row odometerRow;
    private home_speedo_row speedoRow;
    private home_last_notifications_row notificationsRow;
    private home_weather_row weatherRow;
    private home_cameras_row camerasRow;

    /** Fixes fetch the weather at most this often, unless the rider moved more than 0.01 degree. */
    private static final long WEATHER_FETCH_INTERVAL = 5 * 60 * 1000L;
    /**
     * Starts at zero, so the first fix always fetches, since the interval since time zero has long
     * passed.
     */
    private long lastWeatherFetch;
    private double lastWeatherLat, lastWeatherLon;

    /** Phone notifications, newest first, without the ones the rider muted. */
    private final List<notifications.NotificationData> phoneNotifications = new ArrayList<>();
    private notifications_list notificationsList;
    private gps_detail_view gpsDetail;
    /**
     * Latest heading and tilt, kept so the detail view shows current values the moment it opens.
     * The heading only changes on fixes that carry a bearing.
     */
    private float lastHeading, lastPitch, lastRoll;

    public HomeRows(Context context, home homeModule, GPS gps, ViewGroup overlayHost) {
        this.context = context;
        this.homeModule = homeModule;
        this.gps = gps;
        this.overlayHost = overlayHost;
    }

    public void setDevices(TpmsClient tpms, ObdClient obd, FuelSimulator fuel, PowerBoxClient powerBox) {
        this.tpmsClient = tpms;
        this.obdClient = obd;
        this.fuelSimulator = fuel;
        this.powerBoxClient = powerBox;
    }

    /** The paired cameras for the "Action Cameras" row. */
    public void setCameras(DeviceStore deviceStore, java.util.Map<String, Object> cameraClients) {
        this.deviceStore = deviceStore;
        this.cameraClients = cameraClients;
    }

    public void setAlertManager(AlertManager alertManager) {
        this.alertManager = alertManager;
    }

    /** Puts the chosen module into each row and starts listening to the sources. */
    public void apply() {
        // Rows are numbered 1..3 to match the prefs keys and the home module's row indices.
        for (int row = 1; row <= 3; row++) {
            String type = rowType(row);
            // Profile Switcher rows are filled elsewhere, so neither their visibility nor their
            // content is touched.
            if ("PROFILE_SWITCHER".equals(type)) continue;
            homeModule.setRowVisible(row, !"HIDDEN".equals(type));
            // For HIDDEN, buildModule returns null: the row is hidden but keeps its previous
            // content.
            View module = buildModule(type);
            if (module != null) homeModule.setSectionContent(row, module);
        }
        // The trip listener is registered only when a Trip Info row exists, built in this or an
        // earlier apply().
        if (tripRow != null) gps.setTripListener(this::onTripUpdate);
        if (notificationsRow != null) notificationsRow.setPermissionGranted(NotificationAccess.isGranted(context));
        // Without the notifications row too: each posted notification alerts the rider.
        NotificationListenerService.setUpdateListener(this);
    }

    /** The home shown: 1 or 2 ({@code current_home}). */
    private int activeHome() {
        // getAll() returns the raw value whatever type it was saved with, and String.valueOf turns
        // both int 2 and string "2" into "2". Reading through a typed getter could throw
        // ClassCastException on the other type. Any other value, or none, means home 1.
        Object current = prefs().getAll().get("current_home");
        return current != null && "2".equals(String.valueOf(current)) ? 2 : 1;
    }

    /** The module type of a row (1..3) of home 1 or 2. */
    private String rowType(int home, int row) {
        // row - 1 indexes the defaults, so row must be 1..3.
        return prefs().getString(rowKey(home, row), (home == 2 ? HOME2_DEFAULTS : HOME1_DEFAULTS)[row - 1]);
    }

    /** The module type of a row (1..3) of the home shown. */
    public String rowType(int row) {
        return rowType(activeHome(), row);
    }

    private static String rowKey(int home, int row) {
        // For example, home 2 row 3 gives "home2_row3_type", and home 1 row 1 gives "row1_type".
        return (home == 2 ? "home2_row" : "row") + row + "_type";
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Settings -> Home: the home shown and the module of each row of both homes, with the
     * options of SettingsCatalog.addHomeSetup; {@code changed} rebuilds the rows after each
     * change. A row of the home shown ({@code atRow} 1..3, 0 for none) is scrolled to.
     */
    public void openSettings(SettingsPage page, int atRow, Runnable changed) {
        LinearLayout list = page.open(context.getString(R.string.settings_root_home));
        String[] homes = {"Home 1", "Home 2"};
        // The choice index is 0-based while homes are 1 and 2, hence the -1 here and the +1 when
        // storing.
        list.addView(page.choiceRow("Active home screen", homes, activeHome() - 1, i -> {
            prefs().edit().putInt("current_home", i + 1).apply();
            changed.run();
        }));
        View target = null;
        for (int home = 1; home <= 2; home++) {
            for (int row = 1; row <= 3; row++) {
                // Captured per iteration, so each stepper's lambda writes its own row key.
                String key = rowKey(home, row);
                View stepper = page.choiceRow(ROW_NAMES[row - 1] + " (Home " + home + ")", TYPE_LABELS,
                        java.util.Arrays.asList(TYPES).indexOf(rowType(home, row)), i -> {
                            prefs().edit().putString(key, TYPES[i]).apply();
                            changed.run();
                        });
                list.addView(stepper);
                // Only a row of the home currently shown is scrolled to; atRow 0 never matches.
                if (home == activeHome() && row == atRow) target = stepper;
            }
        }
        if (target != null) {
            View at = target;
            // Posted so it runs after layout, when getTop() holds the stepper's real offset. It
            // relies on the list returned by page.open being the direct child of a ScrollView.
            list.post(() -> ((ScrollView) list.getParent()).scrollTo(0, at.getTop()));
        }
    }

    /**
     * Maps a row type to its view. Rows cached in fields are created once and returned again on
     * later calls. The other device rows get a fresh instance bound to the current client each
     * time.
     */
    private View buildModule(String type) {
        switch (type) {
            case "APP_SHORTCUTS":
                return homeModule.getAppShortcutsModule().getView();
            case "MEDIA_PLAYER":
                return homeModule.getMediaPlayerModule().getView();
            case "INDICATORS":
                return homeModule.getHomeIndicatorsModule().getView();
            case "FAVORITE_LOCATIONS":
                // A tile shows its location on the map with the point card an opened geo: link gets.
                homeModule.getFavoriteLocationsModule().setListener(loc -> DMDApplication.getModulesManager()
                        .showIncomingLocation(loc.getLatitude(), loc.getLongitude(), loc.getTitle(), loc.getAddress()));
                return homeModule.getFavoriteLocationsModule().getView();
            case "GPS_DASHBOARD":
                if (gpsRow == null) {
                    gpsRow = new home_gps_row(context);
                    gpsRow.setListener(this::openGpsDetail);
                    // Tilt is cached even while the detail view is closed, so opening it shows
                    // current values at once.
                    gpsRow.setTiltListener((pitch, roll) -> {
                        lastPitch = pitch;
                        lastRoll = roll;
                        if (gpsDetail != null) gpsDetail.updateTilt(pitch, roll);
                    });
                    // Sensors start once, when the row is created, and are stopped only in
                    // onDestroy().
                    gpsRow.startSensors();
                }
                return gpsRow.getView();
            case "TRIP_INFO":
                if (tripRow == null) tripRow = new home_trip_row(context);
                return tripRow.getView();
            case "ODOMETER":
                if (odometerRow == null) {
                    odometerRow = new home_odometer_row(context);
                    odometerRow.setListener(odometerListener);
                    // Fills in the current totals right away instead of waiting for the next fix.
                    updateOdometer();
                }
                return odometerRow.getView();
            case "SPEEDOMETER":
                if (speedoRow == null) speedoRow = new home_speedo_row(context);
                return speedoRow.getView();
            case "OBD2_SENSORS": {
                home_obd2_row r = new home_obd2_row(context);
                r.setObdClient(obdClient);
                return r.getView();
            }
            case "TPMS": {
                home_tpms_row r = new home_tpms_row(context);
                r.setTpmsClient(tpmsClient);
                return r.getView();
            }
            case "POWER_BOX": {
                home_powerbox_row r = new home_powerbox_row(context);
                r.setPowerBoxClient(powerBoxClient);
                return r.getView();
            }
            case "FUEL_LEVEL": {
                home_fuel_row r = new home_fuel_row(context);
                r.setFuelSimulator(fuelSimulator);
                return r.getView();
            }
            case "LAST_NOTIFICATIONS":
                if (notificationsRow == null) {
                    notificationsRow = new home_last_notifications_row(context);
                    notificationsRow.setListener(new home_last_notifications_row.Listener() {
                        @Override
                        public void onNotificationTap(notifications.NotificationData notification) {
                            openNotificationsList(notification);
                        }

                        @Override
                        public void onOpenSettings() {
                            RestrictedSettings.openNotificationAccess(context);
                        }
                    });
                }
                return notificationsRow.getView();
            case "WEATHER_DETAILS":
                if (weatherRow == null) weatherRow = new home_weather_row(context);
                // Repaints from stored prefs on every build, so a rebuilt row shows the last
                // stored weather before the next fetch.
                weatherRow.refreshFromCache();
                return weatherRow.getView();
            case "ACTION_CAMERAS":
                if (camerasRow == null) camerasRow = new home_cameras_row(context);
                // Run after the row exists, because refreshCameras() returns early while
                // camerasRow is null.
                refreshCameras();
                return camerasRow.getView();
            default:
                // HIDDEN: the row keeps what it has.
                return null;
        }
    }

    /** One tile per paired camera with a client, in the devices' order; called on every change. */
    public void refreshCameras() {
        // Without the row, the store or the client map there is nothing to fill, so the call does
        // nothing.
        if (camerasRow == null || deviceStore == null || cameraClients == null) return;
        List<home_cameras_row.CameraInfo> list = new ArrayList<>();
        for (DeviceStore.DeviceEntry e : deviceStore.getDevices()) {
            // Devices with no client, or a client of another kind, produce no tile.
            Object c = cameraClients.get(e.address);
            if (c instanceof DjiCameraClient) {
                DjiCameraClient d = (DjiCameraClient) c;
                list.add(new home_cameras_row.CameraInfo(e.name, home_cameras_row.BRAND_DJI,
                        d.getBatteryPercent(), d.isRecording(), d.getState() == DjiCameraClient.State.READY,
                        d.isWaking(), d::toggleRecording));
            } else if (c instanceof GoproCameraClient) {
                GoproCameraClient g = (GoproCameraClient) c;
                list.add(new home_cameras_row.CameraInfo(e.name, home_cameras_row.BRAND_GOPRO,
                        g.getBatteryPercent(), g.isRecording(), g.getState() == GoproCameraClient.State.READY,
                        g.isWaking(), g::toggleRecording));
            } else if (c instanceof Insta360CameraClient) {
                Insta360CameraClient i = (Insta360CameraClient) c;
                // For Insta360 the ready flag comes from isConnected(), since no READY state is
                // used for it here.
                list.add(new home_cameras_row.CameraInfo(e.name, home_cameras_row.BRAND_INSTA360,
                        i.getBatteryPercent(), i.isRecording(), i.isConnected(),
                        i.isWaking(), i::toggleRecording));
            }
        }
        camerasRow.setCameras(list);
    }

    // ==================== GPS ====================

    public void onLocationUpdate(Location location) {
        // Called for each fix. It updates the detail view, GPS row, speedometer and odometer, then
        // may trigger a weather fetch.
        if (location == null) return;
        if (location.hasBearing()) lastHeading = location.getBearing();
        if (gpsDetail != null) gpsDetail.updateData(lastHeading, lastPitch, lastRoll);
        if (gpsRow != null) {
            // Without a bearing the row gets 0, while lastHeading keeps its previous value for the
            // detail view.
            gpsRow.updateGpsData(location.hasBearing() ? location.getBearing() : 0f, 3, 0,
                    location.getSpeed(), location.getAccuracy());
            if (location.hasAltitude()) {
                gpsRow.updateAltitude((float) MslAltitude.getMslOrEllipsoidalMeters(location), true);
            }
            // Shows the fix's own timestamp, not the current clock, formatted in the device
            // locale.
            gpsRow.updateGpsTime(new SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                    .format(new Date(location.getTime())));
        }
        if (speedoRow != null) speedoRow.updateSpeed(location.getSpeed(), location.getAccuracy());
        updateOdometer();
        fetchWeatherIfNeeded(location.getLatitude(), location.getLongitude());
    }

    /**
     * Fetches the weather at the fix from the app's weather API into the {@code WeatherDetailData}
     * prefs that the weather row and home_minimal read, then repaints the row. An error or a
     * malformed answer keeps the last values.
     */
    private void fetchWeatherIfNeeded(double lat, double lon) {
        long now = System.currentTimeMillis();
        // The comparison is strictly greater than 0.01 degree. Within five minutes, a move of
        // 0.005 skips the fetch, while 0.02 fetches at once.
        boolean moved = Math.abs(lat - lastWeatherLat) > 0.01 || Math.abs(lon - lastWeatherLon) > 0.01;
        if (now - lastWeatherFetch < WEATHER_FETCH_INTERVAL && !moved) return;
        // Stamped before the request, so a failing request is not retried until the interval
        // passes or the rider moves.
        lastWeatherFetch = now;
        lastWeatherLat = lat;
        lastWeatherLon = lon;
        String url = String.format(Locale.US,
                "https://weather.example/api/weather.php?latitude=%.4f&longitude=%.4f"
                        + "&current=temperature_2m,weather_code,is_day,relative_humidity_2m"
                        + "&hourly=temperature_2m,weather_code"
                        + "&daily=weather_code,temperature_2m_max,temperature_2m_min,sunset"
                        + "&temperature_unit=celsius&timezone=auto&forecast_days=2", lat, lon);
        // Asynchronous; both callbacks run on OkHttp's thread, so storeWeather and its geocoder
        // lookup run off the main thread.
        HubHttpClient.getInstance().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The row keeps the last weather.
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response on every path, including the early return
                // on a non-2xx status.
                try (Response r = response) {
                    if (!r.isSuccessful()) return;
                    storeWeather(new JSONObject(r.body().string()), lat, lon);
                    // View updates must run on the main thread, hence the post. storeWeather has
                    // already committed, so the refresh reads the new values.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (weatherRow != null) weatherRow.refreshFromCache();
                    });
                } catch (Exception e) {
                    // A malformed answer: nothing was stored, the row keeps the last weather.
                }
            }
        });
    }

    /** Stores the answer (open-meteo form) only when every field the rows show is in it. */
    private void storeWeather(JSONObject json, double lat, double lon) throws Exception {
        // Any missing object or array throws JSONException, which onResponse catches, so nothing
        // is stored.
        JSONObject current = json.getJSONObject("current");
        JSONObject daily = json.getJSONObject("daily");
        JSONObject hourly = json.getJSONObject("hourly");
        String now = current.getString("time");
        JSONArray times = hourly.getJSONArray("time");
        JSONArray hours = new JSONArray(); // the next four full hours
        // Collects at most four hourly entries strictly after the current time. The string
        // comparison orders them correctly because both times share the same fixed-width ISO local
        // form.
        for (int i = 0; i < times.length() && hours.length() < 4; i++) {
            if (times.getString(i).compareTo(now) <= 0) continue;
            // In that form the first eleven characters are the date and 'T', so substring(11)
            // keeps only the time of day as the label.
            hours.put(new JSONObject().put("label", times.getString(i).substring(11))
                    .put("code", hourly.getJSONArray("weather_code").getInt(i))
                    .put("temp", hourly.getJSONArray("temperature_2m").getDouble(i)));
        }
        // Index 0 is the first forecast day. If the sunset string has no 'T', indexOf returns -1
        // and the whole string is stored. commit() writes synchronously, so the data is in place
        // before the main-thread refresh runs.
        String sunset = daily.getJSONArray("sunset").getString(0);
        // Chained, so a missing field throws before anything is committed.
        context.getSharedPreferences("WeatherDetailData", Context.MODE_PRIVATE).edit()
                .putFloat("temperature", (float) current.getDouble("temperature_2m"))
                .putInt("weather_code", current.getInt("weather_code"))
                .putInt("daily_code", daily.getJSONArray("weather_code").getInt(0))
                .putBoolean("is_night", current.getInt("is_day") == 0)
                .putFloat("max_temp", (float) daily.getJSONArray("temperature_2m_max").getDouble(0))
                .putFloat("min_temp", (float) daily.getJSONArray("temperature_2m_min").getDouble(0))
                .putInt("humidity", current.getInt("relative_humidity_2m"))
                .putString("sunset", sunset.substring(sunset.indexOf('T') + 1))
                .putString("hourly_forecast_json", hours.toString())
                .putString("location_name", placeName(lat, lon))
                .putLong("fetch_time", System.currentTimeMillis())
                .commit();
    }

    /** The town at the fix, or "" when the platform geocoder has none (the row then hides the line). */
    private String placeName(double lat, double lon) {
        try {
            // Asks for at most one address. The call blocks, which is acceptable here because it
            // runs on the HTTP callback thread.
            List<Address> found = new Geocoder(context).getFromLocation(lat, lon, 1);
            // An empty result or a null locality falls through to the empty string.
            if (found != null && !found.isEmpty() && found.get(0).getLocality() != null) {
                return found.get(0).getLocality();
            }
        } catch (IOException | IllegalArgumentException e) {
            // No geocoder backend here.
        }
        return "";
    }

    /** The speed limit of the road under the fix (SpeedLimitDetector) for the speedometer row. */
    public void onSpeedLimitUpdate(SpeedLimitDetector.SpeedLimitResult result) {
        // Forwarded only when a Speedometer row exists; otherwise the result is dropped.
        if (speedoRow != null) speedoRow.onSpeedLimitUpdate(result);
    }

    /** The nearest speed camera ahead, or an inactive alert once passed (SpeedCameraDetector). */
    public void onSpeedCameraAlert(SpeedCameraDetector.SpeedCameraAlert alert) {
        if (speedoRow != null) speedoRow.onSpeedCameraAlert(alert);
    }

    /** Big compass and tilt gauges over the rows; a tap on a gauge calibrates it. */
    private void openGpsDetail() {
        // Only one detail view at a time; a second tap while it is open does nothing.
        if (gpsDetail != null) return;
        gpsDetail = new gps_detail_view(context);
        gpsDetail.setListener(new gps_detail_view.GpsDetailListener() {
            @Override
            public void onClose() {
                closeGpsDetail();
            }

            @Override
            public void onPitchTapped() {
                // The detail view opens only from gpsRow's listener, so gpsRow is set whenever
                // these callbacks run.
                gpsRow.calibratePitch();
            }

            @Override
            public void onRollTapped() {
                gpsRow.calibrateRoll();
            }
        });
        // Seeded with the cached heading and tilt before it is shown.
        gpsDetail.updateData(lastHeading, lastPitch, lastRoll);
        overlayHost.addView(gpsDetail.getView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void closeGpsDetail() {
        if (gpsDetail == null) return;
        // Removed from the host before onDestroy(), then the field is cleared so the view can be
        // opened again.
        overlayHost.removeView(gpsDetail.getView());
        gpsDetail.onDestroy();
        gpsDetail = null;
    }

    private void onTripUpdate(GPS.TripData trip) {
        if (tripRow != null) {
            // Trip updates arrive through the listener that apply() registers; they are ignored
            // while no Trip Info row exists.
            tripRow.updateTripData(trip.distance, trip.totalTime, trip.travelTime, trip.stoppedTime);
        }
    }

    private void updateOdometer() {
        // Reads every total from GPS, so the row matches GPS after fixes, resets and toggles.
        if (odometerRow == null) return;
        odometerRow.updateFromGps(gps.getTotalOdometerKm(), gps.getTripADistanceKm(),
                gps.getTripBDistanceKm(), gps.getSelectedTrip());
    }

    private final home_odometer_row.OdometerListener odometerListener = new home_odometer_row.OdometerListener() {
        @Override
        public void onEditOdometerRequested(float currentMeters) {
        }

        @Override
        public void onTripReset(boolean isTripA) {
            // After a reset the row is refreshed at once instead of waiting for the next fix.
            if (isTripA) gps.resetTripA();
            else gps.resetTripB();
            updateOdometer();
        }

        @Override
        public void onTripToggled(int newTrip) {
            gps.setSelectedTrip(newTrip);
        }

        @Override
        public void onResetTripRequested(boolean isTripA, Runnable onReset) {
            // Runs the reset callback immediately, without asking for confirmation.
            onReset.run();
        }

        @Override
        public void onTripColumnTapped() {
        }
    };

    // ==================== PHONE NOTIFICATIONS ====================

    @Override
    public void onNotificationsChanged() {
        // The service instance is null when it is not running; the current list is then kept as it
        // is.
        NotificationListenerService service = NotificationListenerService.getInstance();
        if (service == null) return;
        // Replaces the whole local list with the service's active set.
        phoneNotifications.clear();
        phoneNotifications.addAll(service.getActiveNotificationsList());
        showNotifications();
    }

    @Override
    public void onNotificationPosted(notifications.NotificationData data) {
        // Muted notifications neither fire an alert nor enter the list.
        if (NotificationMuteSettings.isMuted(context, data.muteType)) return;
        if (alertManager != null) alertManager.fireNotificationAlert();
        // Removing any entry with the same key first means an updated notification moves to the
        // top instead of appearing twice.
        removeByKey(data.key);
        phoneNotifications.add(0, data);
        showNotifications();
    }

    @Override
    public void onNotificationRemoved(String notificationKey) {
        removeByKey(notificationKey);
        showNotifications();
    }

    private void removeByKey(String key) {
        // Iterator removal avoids ConcurrentModificationException and drops every entry with the
        // key.
        for (Iterator<notifications.NotificationData> it = phoneNotifications.iterator(); it.hasNext(); ) {
            if (it.next().key.equals(key)) it.remove();
        }
    }

    private void showNotifications() {
        if (notificationsRow != null) {
            notificationsRow.setPermissionGranted(NotificationAccess.isGranted(context));
            // Copies are handed out, so later changes to phoneNotifications do not alter what the
            // row or list already holds.
            notificationsRow.setNotifications(new ArrayList<>(phoneNotifications));
        }
        if (notificationsList != null) notificationsList.setNotifications(new ArrayList<>(phoneNotifications));
    }

    /** The full list over the rows, the tapped notification highlighted. */
    private void openNotificationsList(notifications.NotificationData highlighted) {
        // Closes any open list first, so only one list overlay exists at a time.
        closeNotificationsList();
        notificationsList = new notifications_list(context);
        notificationsList.setListener(new notifications_list.NotificationsListListener() {
            @Override
            public void onNotificationTap(notifications.NotificationData notification) {
                // A notification without a content intent does nothing when tapped.
                if (notification.contentIntent != null) {
                    try {
                        notification.contentIntent.send();
                    } catch (PendingIntent.CanceledException ignored) {
                        // The app withdrew it; nothing to open.
                    }
                }
            }

            @Override
            public void onBackTap() {
                closeNotificationsList();
            }

            @Override
            public void onClearAllTap() {
                NotificationListenerService service = NotificationListenerService.getInstance();
                if (service != null) service.dismissAllNotifications();
                // The local list is cleared at once instead of waiting for removal callbacks from
                // the service.
                phoneNotifications.clear();
                showNotifications();
            }

            @Override
            public void onNotificationDismiss(notifications.NotificationData notification) {
                NotificationListenerService service = NotificationListenerService.getInstance();
                if (service != null) service.dismissNotification(notification.key);
                removeByKey(notification.key);
                if (notificationsRow != null) notificationsRow.setNotifications(new ArrayList<>(phoneNotifications));
            }

            @Override
            public void onMuteChanged() {
                // Rebuilds the list from the service's active set after the rider changes a mute
                // setting.
                onNotificationsChanged();
            }
        });
        // The new list gets the same permission state and a copy of the notifications before it is
        // added over the rows.
        notificationsList.setPermissionGranted(NotificationAccess.isGranted(context));
        notificationsList.setNotifications(new ArrayList<>(phoneNotifications));
        if (highlighted != null) notificationsList.setHighlightedNotification(highlighted);
        overlayHost.addView(notificationsList.getView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void closeNotificationsList() {
        if (notificationsList == null) return;
        overlayHost.removeView(notificationsList.getView());
        notificationsList.onDestroy();
        notificationsList = null;
    }

    public void onDestroy() {
        // Overlays go first. Then the listener is detached so the service stops calling into this
        // instance, and the GPS row's sensors are stopped.
        closeNotificationsList();
        closeGpsDetail();
        NotificationListenerService.setUpdateListener(null);
        if (gpsRow != null) {
            gpsRow.stopSensors();
            gpsRow.onDestroy();
        }
    }
}
