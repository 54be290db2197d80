package com.renvaren.dmdplayground.home;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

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
import com.renvaren.dmdplayground.utils.MslAltitude;
import com.renvaren.dmdplayground.utils.NotificationAccess;
import com.renvaren.dmdplayground.utils.NotificationMuteSettings;
import com.renvaren.dmdplayground.utils.RestrictedSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Fills the three {@link home} rows with the modules chosen in the {@code HomeSettings} prefs
 * (Home 1: {@code row1..3_type}, Home 2: {@code home2_row1..3_type}, {@code current_home} picks
 * the layout; defaults as in SettingsCatalog.addHomeSetup) and feeds each row from its source:
 * GPS fixes, trip and odometer totals, the device clients, the weather cache and the phone
 * notifications that {@link NotificationListenerService} reports. A tap on a notification opens
 * the full {@link notifications_list} over the rows, a tap on the GPS dashboard's compass the
 * full-screen {@link gps_detail_view}.
 * <p>
 * "Profile Switcher" rows are filled by the profiles part and left as they are here.
 */
public class HomeRows implements NotificationListenerService.NotificationUpdateListener {

    private static final String PREFS = "HomeSettings";
    private static final String[] HOME1_DEFAULTS = {"APP_SHORTCUTS", "GPS_DASHBOARD", "INDICATORS"};
    private static final String[] HOME2_DEFAULTS = {"FAVORITE_LOCATIONS", "GPS_DASHBOARD", "TRIP_INFO"};

    private final Context context;
    private final home homeModule;
    private final GPS gps;
    /** The rows' panel; the notification list covers the rows there. */
    private final ViewGroup overlayHost;

    private TpmsClient tpmsClient;
    private ObdClient obdClient;
    private FuelSimulator fuelSimulator;
    private PowerBoxClient powerBoxClient;
    private DeviceStore deviceStore;
    /** Camera clients by device address (DJI, GoPro, Insta360). */
    private java.util.Map<String, Object> cameraClients;
    /** Flashes for each phone notification that is not muted. */
    private AlertManager alertManager;

    private home_gps_row gpsRow;
    private home_trip_row tripRow;
    private home_odometer_row odometerRow;
    private home_speedo_row speedoRow;
    private home_last_notifications_row notificationsRow;
    private home_weather_row weatherRow;
    private home_cameras_row camerasRow;

    /** Phone notifications, newest first, without the ones the rider muted. */
    private final List<notifications.NotificationData> phoneNotifications = new ArrayList<>();
    private notifications_list notificationsList;
    private gps_detail_view gpsDetail;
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
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Object current = prefs.getAll().get("current_home");
        boolean home2 = current != null && "2".equals(String.valueOf(current));
        for (int row = 1; row <= 3; row++) {
            String key = (home2 ? "home2_row" : "row") + row + "_type";
            String type = prefs.getString(key, (home2 ? HOME2_DEFAULTS : HOME1_DEFAULTS)[row - 1]);
            if ("PROFILE_SWITCHER".equals(type)) continue;
            homeModule.setRowVisible(row, !"HIDDEN".equals(type));
            View module = buildModule(type);
            if (module != null) homeModule.setSectionContent(row, module);
        }
        if (tripRow != null) gps.setTripListener(this::onTripUpdate);
        if (notificationsRow != null) notificationsRow.setPermissionGranted(NotificationAccess.isGranted(context));
        // Without the notifications row too: each posted notification alerts the rider.
        NotificationListenerService.setUpdateListener(this);
    }

    private View buildModule(String type) {
        switch (type) {
            case "APP_SHORTCUTS":
                return homeModule.getAppShortcutsModule().getView();
            case "MEDIA_PLAYER":
                return homeModule.getMediaPlayerModule().getView();
            case "INDICATORS":
                return homeModule.getHomeIndicatorsModule().getView();
            case "FAVORITE_LOCATIONS":
                return homeModule.getFavoriteLocationsModule().getView();
            case "GPS_DASHBOARD":
                if (gpsRow == null) {
                    gpsRow = new home_gps_row(context);
                    gpsRow.setListener(this::openGpsDetail);
                    gpsRow.setTiltListener((pitch, roll) -> {
                        lastPitch = pitch;
                        lastRoll = roll;
                        if (gpsDetail != null) gpsDetail.updateTilt(pitch, roll);
                    });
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
                weatherRow.refreshFromCache();
                return weatherRow.getView();
            case "ACTION_CAMERAS":
                if (camerasRow == null) camerasRow = new home_cameras_row(context);
                refreshCameras();
                return camerasRow.getView();
            default:
                // HIDDEN: the row keeps what it has.
                return null;
        }
    }

    /** One tile per paired camera with a client, in the devices' order; called on every change. */
    public void refreshCameras() {
        if (camerasRow == null || deviceStore == null || cameraClients == null) return;
        List<home_cameras_row.CameraInfo> list = new ArrayList<>();
        for (DeviceStore.DeviceEntry e : deviceStore.getDevices()) {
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
                list.add(new home_cameras_row.CameraInfo(e.name, home_cameras_row.BRAND_INSTA360,
                        i.getBatteryPercent(), i.isRecording(), i.isConnected(),
                        i.isWaking(), i::toggleRecording));
            }
        }
        camerasRow.setCameras(list);
    }

    // ==================== GPS ====================

    public void onLocationUpdate(Location location) {
        if (location == null) return;
        if (location.hasBearing()) lastHeading = location.getBearing();
        if (gpsDetail != null) gpsDetail.updateData(lastHeading, lastPitch, lastRoll);
        if (gpsRow != null) {
            gpsRow.updateGpsData(location.hasBearing() ? location.getBearing() : 0f, 3, 0,
                    location.getSpeed(), location.getAccuracy());
            if (location.hasAltitude()) {
                gpsRow.updateAltitude((float) MslAltitude.getMslOrEllipsoidalMeters(location), true);
            }
            gpsRow.updateGpsTime(new SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                    .format(new Date(location.getTime())));
        }
        if (speedoRow != null) speedoRow.updateSpeed(location.getSpeed(), location.getAccuracy());
        updateOdometer();
    }

    /** The speed limit of the road under the fix (SpeedLimitDetector) for the speedometer row. */
    public void onSpeedLimitUpdate(SpeedLimitDetector.SpeedLimitResult result) {
        if (speedoRow != null) speedoRow.onSpeedLimitUpdate(result);
    }

    /** The nearest speed camera ahead, or an inactive alert once passed (SpeedCameraDetector). */
    public void onSpeedCameraAlert(SpeedCameraDetector.SpeedCameraAlert alert) {
        if (speedoRow != null) speedoRow.onSpeedCameraAlert(alert);
    }

    /** Big compass and tilt gauges over the rows; a tap on a gauge calibrates it. */
    private void openGpsDetail() {
        if (gpsDetail != null) return;
        gpsDetail = new gps_detail_view(context);
        gpsDetail.setListener(new gps_detail_view.GpsDetailListener() {
            @Override
            public void onClose() {
                closeGpsDetail();
            }

            @Override
            public void onPitchTapped() {
                gpsRow.calibratePitch();
            }

            @Override
            public void onRollTapped() {
                gpsRow.calibrateRoll();
            }
        });
        gpsDetail.updateData(lastHeading, lastPitch, lastRoll);
        overlayHost.addView(gpsDetail.getView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void closeGpsDetail() {
        if (gpsDetail == null) return;
        overlayHost.removeView(gpsDetail.getView());
        gpsDetail.onDestroy();
        gpsDetail = null;
    }

    private void onTripUpdate(GPS.TripData trip) {
        if (tripRow != null) {
            tripRow.updateTripData(trip.distance, trip.totalTime, trip.travelTime, trip.stoppedTime);
        }
    }

    private void updateOdometer() {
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
            onReset.run();
        }

        @Override
        public void onTripColumnTapped() {
        }
    };

    // ==================== PHONE NOTIFICATIONS ====================

    @Override
    public void onNotificationsChanged() {
        NotificationListenerService service = NotificationListenerService.getInstance();
        if (service == null) return;
        phoneNotifications.clear();
        phoneNotifications.addAll(service.getActiveNotificationsList());
        showNotifications();
    }

    @Override
    public void onNotificationPosted(notifications.NotificationData data) {
        if (NotificationMuteSettings.isMuted(context, data.muteType)) return;
        if (alertManager != null) alertManager.fireNotificationAlert();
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
        for (Iterator<notifications.NotificationData> it = phoneNotifications.iterator(); it.hasNext(); ) {
            if (it.next().key.equals(key)) it.remove();
        }
    }

    private void showNotifications() {
        if (notificationsRow != null) {
            notificationsRow.setPermissionGranted(NotificationAccess.isGranted(context));
            notificationsRow.setNotifications(new ArrayList<>(phoneNotifications));
        }
        if (notificationsList != null) notificationsList.setNotifications(new ArrayList<>(phoneNotifications));
    }

    /** The full list over the rows, the tapped notification highlighted. */
    private void openNotificationsList(notifications.NotificationData highlighted) {
        closeNotificationsList();
        notificationsList = new notifications_list(context);
        notificationsList.setListener(new notifications_list.NotificationsListListener() {
            @Override
            public void onNotificationTap(notifications.NotificationData notification) {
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
                onNotificationsChanged();
            }
        });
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
        closeNotificationsList();
        closeGpsDetail();
        NotificationListenerService.setUpdateListener(null);
        if (gpsRow != null) {
            gpsRow.stopSensors();
            gpsRow.onDestroy();
        }
    }
}
