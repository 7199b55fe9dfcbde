/*
 * Robolectric tests of SettingsManager. Each test refills the shared settings list from Example
 * and calls init with a small JSON object. It then checks the static fields, the app's preferences
 * file named after the package, the logback root logger, EventBus failure events or the service
 * flag. Values that a test depends on are set in that test before init, because the settings live
 * in static fields.
 */
package com.dorbefen.locationmanager.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.dorbefen.locationmanager.Example;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.service.ServiceControl;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

    /**
     * Filled by onFailure, and only while this instance is registered on EventBus.
     */
    private final List<SettingsFailureEvent> failures = new ArrayList<>();
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The assertions read what init stores from this package-named preferences file.
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        // Refilled before every test because init works from these entries and the list is static.
        Example.fillSettingsList();
    }

    @Subscribe
    public void onFailure(SettingsFailureEvent event) {
        failures.add(event);
    }

    @Test
    public void initAppliesAndStoresTheJson() throws Exception {
        // Six settings are given. Any setting not listed, such as maxRecords, falls back to its
        // default.
        SettingsManager.init(app, new JSONObject(
                "{\"distanceFactor\":2.5,\"geofencing\":true,\"activityTimeout\":9000,\"apiUrl\":\"http://localhost:8080\",\"logLevel\":2,\"logMaxHistory\":7}"));

        assertTrue(SettingsManager.isSettingsApplied());
        assertEquals(2.5F, SettingsManager.distanceFactor, 0.0F);
        assertTrue(SettingsManager.geofencing);
        assertEquals(9000L, (long) SettingsManager.activityTimeout);
        assertEquals("http://localhost:8080", SettingsManager.apiUrl);
        // maxRecords is absent from the JSON, so its default of 100 applies.
        assertEquals(100, (int) SettingsManager.maxRecords);
        assertEquals(2.5F, prefs.getFloat("distanceFactor", 0F), 0.0F);
        assertTrue(prefs.getBoolean("geofencing", false));
        assertEquals(9000L, prefs.getLong("activityTimeout", 0L));
        assertEquals("http://localhost:8080", prefs.getString("apiUrl", null));

        Logger root = (Logger) org.slf4j.LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // logLevel 2 selects WARN in TSLog's table.
        assertEquals(Level.WARN, root.getLevel());
        RollingFileAppender<?> file = (RollingFileAppender<?>) root.getAppender("FILE");
        // logMaxHistory 7 reaches the FILE appender's rolling policy through TSLog.setMaxHistory.
        assertEquals(7, ((TimeBasedRollingPolicy<?>) file.getRollingPolicy()).getMaxHistory());
    }

    @Test
    public void initGuardsTransformsAndSkipsValues() throws Exception {
        // Stored before init so that the keepExisting entries have values to keep. commit writes
        // synchronously, so the values are in place when init reads them.
        prefs.edit().putInt("stationaryRadius", 40).putInt("heartbeatInterval", 90).commit();

        SettingsManager.init(app, new JSONObject(
                "{\"maxRecords\":5,\"priority\":10,\"scaleBase\":1.5,\"autoSync\":true,\"deviceId\":\"other\",\"heartbeatInterval\":null}"));

        // Below its minimum: raised to it.
        assertEquals(10, (int) SettingsManager.maxRecords);
        // The raised value is stored as well as applied.
        assertEquals(10, prefs.getInt("maxRecords", 0));
        // The method named by the entry turns the value into the field's.
        assertEquals(102, (int) SettingsManager.priority);
        // Setters that return nothing keep the value; primitive and Boolean setters are found.
        assertEquals(1.5F, SettingsManager.scaleBase, 0.0F);
        // autoSync goes through setAutoSync and still ends up true.
        assertTrue(SettingsManager.autoSync);
        // Read-only: the JSON's value is not taken.
        assertEquals("device", SettingsManager.deviceId);
        // Even the stored value is the default rather than the JSON's "other".
        assertEquals("device", prefs.getString("deviceId", null));
        // Kept: a stored value is not replaced by the default.
        assertEquals(40, prefs.getInt("stationaryRadius", 0));
        // JSON null gives the default.
        assertEquals(60, (int) SettingsManager.heartbeatInterval);
        // heartbeatInterval is keepExisting with 90 stored, yet an explicit JSON null yields the
        // default 60 in both the field and the preferences.
        assertEquals(60, prefs.getInt("heartbeatInterval", 0));
    }

    @Test
    public void initWithoutLicenceKeyPostsFailureAndGoesOn() throws Exception {
        // The finally block unregisters even if init throws, so later tests do not collect events
        // into this instance.
        EventBus.getDefault().register(this);
        try {
            SettingsManager.init(app, new JSONObject("{\"geofencing\":true}"));
        } finally {
            EventBus.getDefault().unregister(this);
        }

        // A JSON without a licence key posts exactly one failure event.
        assertEquals(1, failures.size());
        // init still applies the JSON after posting the failure.
        assertTrue(SettingsManager.geofencing);
    }

    @Test
    public void initLogsTheStoredSettingsAsJson() throws Exception {
        // A ListAppender records nothing until started.
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        Logger root = (Logger) org.slf4j.LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        root.addAppender(log);
        try {
            SettingsManager.init(app, new JSONObject("{\"activityTimeout\":4321}"));
        } finally {
            // Detached so that later tests do not keep adding events to this list.
            root.detachAppender(log);
        }

        // The dump is expected to be the last message init logs, written as indented JSON with a
        // space after each colon. contains lets 1 match both 1 and 1.0.
        String dump = log.list.get(log.list.size() - 1).getFormattedMessage();
        assertTrue(dump, dump.contains("\"activityTimeout\": 4321"));
        assertTrue(dump, dump.contains("\"distanceFactor\": 1"));
    }

    @Test
    public void startServiceStartsTheLocationService() {
        // Only records a started Intent under Robolectric. The service itself is not created here.
        SettingsManager.startService(app);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceControl.class.getName(), started.getComponent().getClassName());
        // create() runs onCreate, which sets the static running flag.
        ServiceController<ServiceControl> service = Robolectric.buildService(ServiceControl.class, started).create();
        assertTrue(SettingsManager.isServiceRunning(app));
        // destroy() runs onDestroy, which clears the flag again. The check after it also leaves
        // the flag false for later tests.
        service.destroy();
        assertFalse(SettingsManager.isServiceRunning(app));
    }
}
