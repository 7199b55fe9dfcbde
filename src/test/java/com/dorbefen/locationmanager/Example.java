/*
 * Runs the library end to end under Robolectric. It fills SettingsManager's settings list, reads a
 * JSON file and passes it to SettingsManager.init while listening for SettingsFailureEvent. Then
 * it prints each setting's field by reflection, starts the location service and reports whether it
 * runs. The list is filled before init so that init has entries to apply. SettingsManagerTest
 * reuses fillSettingsList for the same purpose.
 */
package com.dorbefen.locationmanager;

import android.app.Application;
import android.content.Intent;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.service.ServiceControl;
import com.dorbefen.locationmanager.settings.SettingEntry;
import com.dorbefen.locationmanager.settings.SettingsManager;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the app: configures the settings from the JSON file named by -Dconfig and starts the
 * location service. Run with: mvn -q test -Dtest=Example -Dconfig=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** The app's settings: key (a SettingsManager field), type, default, method, minimum, keep stored, read-only. */
    public static void fillSettingsList() {
        // The list is static and shared, so clearing it first stops repeated calls, one per test
        // in SettingsManagerTest, from stacking duplicate entries.
        SettingsManager.settingsList.clear();
        // The minimum of 10 applies here. SettingsManagerTest shows a JSON value of 5 ending up as
        // 10 in both the field and the preferences.
        SettingsManager.settingsList.add(new SettingEntry("maxRecords", 1, 100, null, 10, false, false));
        SettingsManager.settingsList.add(new SettingEntry("distanceFactor", 2, 1.0F, null, null, false, false));
        SettingsManager.settingsList.add(new SettingEntry("geofencing", 3, false, null, null, false, false));
        SettingsManager.settingsList.add(new SettingEntry("activityTimeout", 4, 1000L, null, null, false, false));
        SettingsManager.settingsList.add(new SettingEntry("apiUrl", 0, "http://localhost", null, null, false, false));
        // The value goes through SettingsManager.mapStatusCode before reaching the field. In
        // SettingsManagerTest a JSON 10 yields 102.
        SettingsManager.settingsList.add(new SettingEntry("priority", 1, 0, "mapStatusCode", null, false, false));
        SettingsManager.settingsList.add(new SettingEntry("scaleBase", 2, 1.0F, "setScaleBase", null, false, false));
        SettingsManager.settingsList.add(new SettingEntry("autoSync", 3, false, "setAutoSync", null, false, false));
        // Read-only, so a JSON value such as "other" is ignored and "device" is kept.
        SettingsManager.settingsList.add(new SettingEntry("deviceId", 0, "device", null, null, false, true));
        // keepExisting means a value already stored in the preferences is not overwritten by the
        // default 25.
        SettingsManager.settingsList.add(new SettingEntry("stationaryRadius", 1, 25, null, null, true, false));
        SettingsManager.settingsList.add(new SettingEntry("heartbeatInterval", 1, 60, null, null, true, false));
        // Index into TSLog's level table from 0 (OFF) to 5 (TRACE). SettingsManagerTest shows 2
        // setting the root logger to WARN.
        SettingsManager.settingsList.add(new SettingEntry("logLevel", 1, 5, null, null, false, false));
        SettingsManager.settingsList.add(new SettingEntry("logMaxHistory", 1, 3, null, null, false, false));
    }

    /**
     * EventBus delivers here only while this instance is registered, which is the span around init
     * in run.
     */
    @Subscribe
    public void onFailure(SettingsFailureEvent event) {
        System.out.println("SettingsFailureEvent: header='" + event.header + "' reason='" + event.reason + "'");
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Falls back to the bundled example file when -Dconfig is not given.
        String config = System.getProperty("config", "src/test/resources/example.json");
        // A missing file or malformed JSON makes the test fail with the thrown exception.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(config)), "UTF-8"));

        fillSettingsList();
        // Registered before init so that a failure event posted during init reaches onFailure. It
        // is unregistered right after.
        EventBus.getDefault().register(this);
        SettingsManager.init(app, json);
        EventBus.getDefault().unregister(this);

        System.out.println("isSettingsApplied: " + SettingsManager.isSettingsApplied());
        for (SettingEntry setting : SettingsManager.settingsList) {
            // Each key names a public static field of SettingsManager, so get(null) reads the
            // field. A key without such a field throws NoSuchFieldException.
            System.out.println(setting.key + " = " + SettingsManager.class.getField(setting.key).get(null));
        }

        SettingsManager.startService(app);
        // Robolectric only records the started Intent. The service is built and created from that
        // Intent, and its onCreate sets the running flag read below.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ServiceControl.class, started).create();
        System.out.println("started: " + started.getComponent().getClassName());
        // Prints true because create() ran onCreate.
        System.out.println("isServiceRunning: " + SettingsManager.isServiceRunning(app));
    }
}
