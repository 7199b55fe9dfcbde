/*
 * Holds the location manager's settings as public static fields and persists them in a private
 * SharedPreferences file named after the package. init opens that store, checks a digest of the
 * package name against a key from the app's manifest meta-data, may write defaults over stored
 * values, then applies a JSON object and logs a dump of what is stored. Each SettingEntry gives a
 * key, a type code (0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray), a
 * default, an optional minimum, an optional setter name and flags. A value flows from JSON through
 * parseSetting and an optional reflective setter, then setFieldValue stores it in the field named
 * by the key and writeSetting stores it in preferences. A failed check is logged and posted as a
 * SettingsFailureEvent on the default EventBus.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.ServiceControl;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsManager {

    /**
     * The public static fields below can be assigned by reflection in setFieldValue, which looks a
     * field up by a name equal to a SettingEntry key. Renaming a field therefore detaches it from
     * its setting, and only a logged error shows it. Most fields are boxed and stay null until a
     * default or JSON value is applied, so the getters that return primitives throw if called
     * before then.
     */
    public static Integer motionState;

    public static Boolean startOnBoot;
    public static Boolean stopOnTerminate;
    public static Boolean geofencing;
    public static Float speedFloor;
    public static Integer maxSpeed;
    public static Float scaleBase;
    public static Integer batchSize;
    public static Boolean autoRestart;

    public static Integer threshold;
    public static Boolean headless;
    public static Integer priority;
    public static Long activityTimeout;
    public static Boolean syncEnabled;
    public static Boolean autoSync;
    public static Integer retryCount;

    public static Integer timeoutSeconds;
    public static Integer maxRetries;
    public static Boolean started;
    public static Float distanceFactor;
    public static Integer maxRecords;
    public static Boolean useMotionSensor;
    public static Boolean motionLocked;
    public static Integer stationaryRadius;

    public static Integer maxAttempts;
    public static Long lastSyncTime;
    public static Boolean syncPending;
    public static Float smoothFactor;
    public static Integer intervalCount;
    public static String apiKey;
    public static String licenseKey;
    public static String deviceId;

    public static String sessionId;
    public static String fingerprint;
    /**
     * Unlike most fields, shutdown starts with a value, so getShutdown is usable before any
     * setting is loaded.
     */
    public static Boolean shutdown = false;
    public static Boolean active;
    public static Boolean running;
    public static String userAgent;
    public static Boolean sdkSupported;
    public static Boolean initialized;

    public static Boolean heartbeatEnabled;
    public static Boolean debugMode;
    public static Boolean debugFlag;
    public static Boolean loggingEnabled;
    public static Boolean locationUpdating;
    /**
     * These start at the class defaults so that loadSettings can hand valid log settings to TSLog
     * even when the JSON contains neither key.
     */
    public static Integer logLevel = SettingsManager.DEFAULT_LOG_LEVEL;
    public static Integer logMaxHistory = SettingsManager.DEFAULT_LOG_MAX_HISTORY;
    public static String logLevelName;
    public static Integer heartbeatInterval;

    public static String environment;

    public static Long lastUpdate;
    public static Long lastActivityTime;
    public static Long lastLocationTime;
    public static Long lastUpdateTime;
    public static Boolean foreground;
    public static String geofenceKey;
    public static String errorMessage;
    public static String apiUrl;
    public static String hostUrl;
    public static String fallbackUrl;
    public static String overrideUrl;
    public static String sslCertificate;
    public static ArrayList<Integer> allowedCodes;
    public static JSONObject pendingPayload;
    public static JSONArray pendingEvents;
    public static JSONObject settingsJson;
    public static JSONObject configJson;

    public final static float MAX_ACCURACY = 100.0F;
    public static final Float DEFAULT_ACCURACY = 100.0F;
    public static final Float DEFAULT_SPEED_FLOOR = 10.0F;
    public static final Float SCALE_FACTOR = 1.0F;

    public final static long DEFAULT_BURST_SECONDS    = 5L;
    public final static long DEFAULT_TIMEOUT_MS       = 10000L;
    public final static long DEFAULT_RETRY_DELAY_MS   = 1000L;
    public final static long DEFAULT_LONG_TIMEOUT_MS  = 10000L;
    public final static long DEFAULT_INTERVAL_STEP_MS = 1000L;
    public final static long DEFAULT_ZERO_LONG        = 0L;

    public final static int DEFAULT_HIGH_PERCENT    = 75;
    public final static int DEFAULT_ZERO_COUNT      = 0;
    public final static int DEFAULT_BASE_COUNT      = 0;
    public final static int DEFAULT_ONE             = 1;
    public final static int DEFAULT_NEGATIVE_ONE    = -1;
    public final static int DEFAULT_SENTINEL        = -1;
    public final static int DEFAULT_UNLIMITED       = -1;
    public final static int DEFAULT_LOG_LEVEL       = 5;
    public final static int DEFAULT_LOG_MAX_HISTORY = 3;
    public final static int DEFAULT_LOW_PERCENT     = 25;

    public static final Integer DEFAULT_TIMEOUT_SECONDS = 60;
    public static final Integer DEFAULT_PERCENT         = 25;
    public static final Integer DEFAULT_ZERO            = 0;
    public static final Integer DEFAULT_INTERVAL_MS     = 60000;
    public static final Integer DEFAULT_NONE            = 0;

    public final static boolean DEFAULT_OFF           = false;
    public final static boolean DEFAULT_DISABLED_FLAG = false;
    public final static boolean DEFAULT_ON            = true;
    public final static boolean DEFAULT_REJECT        = false;
    public final static boolean DEFAULT_IDLE          = false;
    public final static boolean DEFAULT_ENABLED       = true;
    public final static boolean DEFAULT_NOT_ENABLED   = false;
    public final static boolean DEFAULT_UNSET         = false;
    public final static boolean DEFAULT_INACTIVE      = false;
    public final static boolean DEFAULT_ACTIVE        = true;
    public final static boolean DEFAULT_SHUTDOWN      = false;
    public static final Boolean DEFAULT_DISABLED      = false;

    public static final String DEFAULT_NULL_VALUE = null;

    public static final String HEADER_TITLE      = Application.decode("");
    public static final String HEADER_SEPARATOR  = Application.decode("");
    public static final String HEADER_SUFFIX     = Application.decode("");
    public static final String APP_TAG_SUFFIX    = Application.decode("");
    public static final String EMPTY_TAG         = "";
    public static final String EMPTY_SUFFIX      = "";
    public static final String USER_AGENT_PREFIX = Application.decode("");
    public static final String EMPTY_KEY_PREFIX  = "";
    public static final String EMPTY_SEPARATOR   = "";
    public static final String SDK_TAG           = Application.decode("");
    public static final String APP_TAG           = Application.decode("");
    public static final String EMPTY_HOST        = "";
    public static final String EMPTY_URL         = "";
    public static final String LOG_PREFIX        = Application.decode("");
    private static final String sdkVersionTag    = Application.decode("");

    /**
     * This is assigned only in init, and every read and write in this class goes through it, so
     * init must run first.
     */
    private static SharedPreferences prefs;
    /**
     * The list starts empty, and the loops in init act only on entries added before init runs.
     * Each entry's key names both a preference and a field.
     */
    public static ArrayList<SettingEntry> settingsList = new ArrayList<>();
    /**
     * loadSettings rebuilds this list on each call from the keys present in that call's JSON.
     */
    public static ArrayList<String> allowedKeys = new ArrayList<String>();
    private static boolean stopped;

    /**
     * These flags are set during init: signatureChecked by markInitialized, metaKeyFound by
     * readMetaDataKey and debuggable by verifyPackageSignature. refreshSettings reads them
     * together with the other flags to decide whether defaults are persisted.
     */
    private static boolean signatureChecked;
    private static boolean fixReceived;
    private static boolean androidFlagChecked;
    private static boolean metaKeyFound;
    private static boolean debuggable;
    /**
     * loadSettings sets this at the end of every call, and isSettingsApplied exposes it.
     */
    private static boolean settingsApplied;

    /**
     * Opens the settings store, checks the licence, applies the defaults and then the given JSON.
     */
    public static void init(Context context, JSONObject json) {
        // prefs must be assigned before anything else, because every later step reads it or edits
        // it.
        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // The boolean result is ignored. What matters here are the flags the check sets and any
        // failure event it posts, which refreshSettings then relies on.
        checkSignature(context);
        // This runs before loadSettings, so defaults written by persistAll are overridden by the
        // caller's JSON rather than the reverse.
        refreshSettings(context);
        loadSettings(json);
        // The dump reads back from preferences. apply updates the in-memory store at once, so the
        // dump already shows what loadSettings wrote.
        logSettingsDump();
    }

    private static boolean isOreoOrNewer() {
        // sdkSupported is set on API 26 and later and never cleared here, so once true it stays
        // true. On older devices the result is whatever the field already held, treated as false
        // when it is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sdkSupported = true;
        }
        return sdkSupported != null && sdkSupported;
    }

    private static boolean getInitialized() {
        return initialized;
    }

    private static long getLastUpdate() {
        return lastUpdate;
    }

    private static String getApiKey() {
        // An empty key is reported as null, so callers can treat an empty key and an absent one
        // alike.
        return apiKey.isEmpty() ? null : apiKey;
    }

    private static JSONObject getSettingsJson() {
        return settingsJson;
    }

    private static String getSessionId() {
        return sessionId;
    }

    private static Integer getTimeoutSeconds() {
        return timeoutSeconds;
    }

    private static String getUserAgent() {
        // A null user agent falls back to a fixed string instead of returning null.
        return userAgent != null ? userAgent : Application.decode("");
    }

    private static String getGeofenceKey() {
        return geofenceKey;
    }

    private static Integer getPriority() {
        return priority;
    }

    private static boolean getStartOnBoot() {
        return startOnBoot;
    }

    private static String getLicenseKey() {
        return licenseKey.isEmpty() ? null : licenseKey;
    }

    private static Integer getMaxSpeed() {
        return maxSpeed;
    }

    private static long getLastActivityTime() {
        return lastActivityTime;
    }

    private static String getLogLevelName() {
        // Only two level names are accepted, compared without regard to case. Any other name is
        // logged and replaced in the field itself, so the replacement also holds for later calls.
        if (!logLevelName.equalsIgnoreCase(Application.decode("")) && !logLevelName.equalsIgnoreCase(Application.decode(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + logLevelName));
            logLevelName = Application.decode("");
        }
        return logLevelName;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getLogMaxHistory() {
        return logMaxHistory;
    }

    private static int getMaxRecords() {
        return maxRecords;
    }

    private static int getStationaryRadius() {
        return stationaryRadius;
    }

    private static Integer getMotionState() {
        return motionState;
    }

    private static Integer getMaxAttempts() {
        return maxAttempts;
    }

    private static String getHostUrl() {
        return hostUrl;
    }

    private static String getFallbackUrl() {
        return fallbackUrl;
    }

    private static String getSslCertificate() {
        return sslCertificate;
    }

    private static Integer getBatchSize() {
        return batchSize;
    }

    private static String resolveUrl() {
        // An empty override makes this return the fallback URL; any non-empty override wins.
        return overrideUrl.isEmpty() ? fallbackUrl : overrideUrl;
    }

    private static float scaleSpeed( float speed ) {
        // Non-positive speeds and a locked motion state both return the unscaled base.
        if (speed <= 0.0F || getMotionLocked()) { return scaleBase; }
        // Speed rounded to the nearest step of 5, never below zero.
        float spd = (float) Math.max(0.0, Math.floor(speed / 5.0 + 0.5) * 5.0 / 5.0);
        // For example, speed 12 gives floor(2.4 + 0.5) = 2, and times 5 then divided by 5 that
        // leaves spd 2. With scaleBase 10 and distanceFactor 0.5 the result is 10 + 10 × 0.5 × 2 =
        // 20.
        return scaleBase + (scaleBase * distanceFactor * spd);
    }

    private static long getActivityTimeout() {
        return activityTimeout;
    }

    private static Boolean isAppliedKey(String key) {
        // The list holds only the keys that the last loadSettings call took from its JSON. This
        // tells whether a setting came from the caller rather than from a stored or default value.
        return allowedKeys.contains(key);
    }

    /**
     * Read a typed setting value from SharedPreferences, falling back to its default.
     */
    private static Object readSetting(SettingEntry setting) {
        // value is used only on the paths that do not return directly: a JSON parse failure, an
        // unknown type code or a ClassCastException.
        Object value;
        try {
            switch (setting.type) {
                case 0: // String
                    String defaultString = (setting.defaultValue != null) ? setting.defaultValue.toString() : null;
                    // A null default is passed through, so a string setting with nothing stored
                    // reads as null.
                    return prefs.getString(setting.key, defaultString);
                case 1: // Integer
                    return prefs.getInt(setting.key, (Integer) setting.defaultValue);
                case 2: // Float
                    return prefs.getFloat(setting.key, (Float) setting.defaultValue);
                case 3: // Boolean
                    return prefs.getBoolean(setting.key, (Boolean) setting.defaultValue);
                case 4: // Long
                    return prefs.getLong(setting.key, (Long) setting.defaultValue);
                case 5: // JSONObject
                    try {
                        // When nothing is stored, the default is turned into a string and parsed,
                        // so a JSON default needs a valid string form. A stored string that fails
                        // to parse yields an empty JSONObject after logging.
                        return new JSONObject(prefs.getString(setting.key, setting.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + setting.key));
                        value = new JSONObject();
                        e.printStackTrace();
                    }
                    break;
                case 6: // JSONArray
                    try {
                        return new JSONArray(prefs.getString(setting.key, setting.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + setting.key));
                        value = new JSONArray();
                        e.printStackTrace();
                    }
                    break;
                default:
                    value = null;
                    break;
            }
        } catch (ClassCastException e) {
            // SharedPreferences throws ClassCastException when a key is stored under a different
            // type than the getter asks for. The setting then reads as its default instead of
            // failing.
            TSLog.logger.warn(TSLog.warn(Application.decode("") + setting.key + Application.decode("")));
            value = setting.defaultValue;
        }
        return value;
    }

    private static Object invokeSetter(Object param, SettingEntry setting) {
        // A null parameter falls back to the default, which lets persistAll and loadSettings share
        // this path.
        Object value = (param == null) ? setting.defaultValue : param;

        // A setting without a setter name keeps the value as it is.
        if (setting.methodName == null) {
            return value;
        }
        try {
            Method method;
            switch (setting.type) {
                // A string setter needs an exact String parameter. The numeric and boolean cases
                // accept either a boxed or a primitive parameter through findSetter.
                case 0:
                    method = SettingsManager.class.getDeclaredMethod(setting.methodName, String.class);
                    break;
                case 1:
                    method = findSetter(setting.methodName, Integer.class, int.class);
                    break;
                case 2:
                    method = findSetter(setting.methodName, Float.class, float.class);
                    break;
                case 3:
                    method = findSetter(setting.methodName, Boolean.class, boolean.class);
                    break;
                case 4:
                    method = findSetter(setting.methodName, Long.class, long.class);
                    break;
                // Types 5 and 6 and unknown codes get no setter lookup. They reach the else branch
                // below and resolve to the default, not to the given value.
                default:
                    method = null;
                    break;
            }

            if (method != null) {
                // Static setters are invoked with a null receiver, and a primitive parameter
                // receives the unboxed value.
                Object result = method.invoke(null, value);
                // A setter that returns nothing has stored the value itself.
                value = (method.getReturnType() == void.class) ? value : result;
            } else {
                value = setting.defaultValue;
            }
        } catch (NoSuchMethodException e) {
            // Each reflection failure is logged and yields null, and the callers then store that
            // null into the field through setFieldValue.
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            value = null;
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            value = null;
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            value = null;
        }

        return value;
    }

    /**
     * Find the named method taking the boxed or else the primitive type.
     */
    private static Method findSetter(String name, Class<?> boxed, Class<?> primitive) throws NoSuchMethodException {
        try {
            // The boxed overload is tried first, so when both overloads exist the boxed one is
            // used.
            return SettingsManager.class.getDeclaredMethod(name, boxed);
        } catch (NoSuchMethodException e) {
            return SettingsManager.class.getDeclaredMethod(name, primitive);
        }
    }

    /**
     * Extract a typed setting value from JSON, applying minimum-value guards.
     */
    private static Object parseSetting( JSONObject json, SettingEntry setting ) throws JSONException {
        // Callers check json.has first. json.get throws JSONException for a missing key, and
        // loadSettings catches that and skips the setting.
        Object value = json.get(setting.key);
        // org.json represents a JSON null as JSONObject.NULL, whose equals(null) is true, so an
        // explicit null in the input selects the default.
        if (value.equals(null)) {
            return setting.defaultValue;
        }

        try {
            // Types 0, 5 and 6 keep the raw object from json.get without conversion.
            switch (setting.type) {
                case 1:
                    value = json.getInt(setting.key);
                    break;
                case 2:
                    // The number is read as a double and narrowed, so values beyond float
                    // precision are rounded.
                    value = (float) json.getDouble(setting.key);
                    break;
                case 3:
                    value = json.getBoolean(setting.key);
                    break;
                case 4:
                    value = json.getLong(setting.key);
                    break;
            }
        } catch( NumberFormatException | JSONException e) {
            // A value that cannot be converted, such as text for a numeric key, is logged with the
            // default, and the default is returned without any minimum check.
            TSLog.logger.warn(TSLog.warn(Application.decode("") + setting.key + Application.decode("") + value + Application.decode("") + setting.defaultValue + Application.decode("")));
            return setting.defaultValue;
        }

        if (setting.minValue == null) { return value; }

        // Only types 1, 2 and 4 are compared with a minimum; booleans, strings and JSON values
        // pass straight through.
        Object tooSmall = null;
        switch (setting.type) {
            case 1:
                // These casts require minValue to be the same boxed type as the setting, for
                // example an Integer for type 1.
                if ((int) value < (int) setting.minValue) {
                    tooSmall = setting.minValue;
                }
                break;
            case 2:
                if ((float) value < (float) setting.minValue) {
                    tooSmall = setting.minValue;
                }
                break;
            case 4:
                if ((long) value < (long) setting.minValue) {
                    tooSmall = setting.minValue;
                }
                break;
        }

        if (tooSmall != null) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + setting.key + Application.decode("") + value + Application.decode("") + tooSmall));
            // For example, with minValue 10 an incoming 3 becomes 10 and a warning is logged,
            // while 15 is returned unchanged.
            value = tooSmall;
        }

        return value;
    }

    private static void setLastUpdate( long lastUpdate ) {
        // The field is set before the store, so readers of the field see the new value at once,
        // while apply writes to disk later.
        SettingsManager.lastUpdate = lastUpdate;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putLong(Application.decode(""), SettingsManager.lastUpdate);
        prefsEditor.apply();
    }

    /**
     * Persist the "start on boot" flag to SharedPreferences.
     */
    private static void setStartOnBoot( Boolean startOnBoot ) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        SettingsManager.startOnBoot = startOnBoot;
        // This writes under its own fixed key with a separate editor, independent of the editor
        // that loadSettings uses for the setting key.
        prefsEditor.putBoolean(Application.decode(""), startOnBoot);
        prefsEditor.apply();
    }

    private static void setSpeedFloor( Float speedFloor) {
        SettingsManager.speedFloor = speedFloor;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putFloat(Application.decode(""), SettingsManager.speedFloor);
        prefsEditor.apply();
    }

    private static void setRetryCount( Integer retry ) {
        // Only the field changes; nothing is persisted.
        SettingsManager.retryCount = retry;
    }

    /**
     * Write a typed setting value to SharedPreferences.
     */
    private static void writeSetting(  Object value, SettingEntry setting, SharedPreferences.Editor editor ) {
        // The value must match the type code. For types 1 to 4, a null value or one of another
        // type makes the cast throw, and unknown codes write nothing.
        switch (setting.type) {
            case 0:
                // Putting a null string makes SharedPreferences remove the key.
                String str = (value != null) ? value.toString() : null;
                editor.putString(setting.key, str);
                break;
            case 1:
                editor.putInt(setting.key, (int) value);
                break;
            case 2:
                editor.putFloat(setting.key, (float) value);
                break;
            case 3:
                editor.putBoolean(setting.key, (boolean) value);
                break;
            case 4:
                editor.putLong(setting.key, (long) value);
                break;
            // JSONObject and JSONArray values are stored as their string form.
            case 5:
            case 6:
                // For JSON values, what is stored is their toString output.
                editor.putString(setting.key, value.toString());
                break;
        }
    }

    /**
     * Log a failure box to Logcat and post a SettingsFailureEvent.
     */
    private static void reportFailure( String header, String reason ) {
        // On a debuggable build both texts are replaced by fixed ones, and the logged box and the
        // posted event carry the replacements.
        if (debuggable) {
            header = Application.decode("");
            reason  = Application.decode("");
        }
        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(header));
        sb.append(TSLog.boxRow(reason));
        Log.i(Application.decode(""), sb.toString());
        // Subscribers on the default bus receive the same header and reason that were logged.
        EventBus.getDefault().post( new SettingsFailureEvent(header, reason) );
    }

    /**
     * Apply the known, writable settings present in the given JSON.
     * <p>
     * Each value is parsed and raised to its configured minimum (with a warning),
     * stored in its field and persisted to SharedPreferences.  The log level and
     * log history are re-applied afterwards.
     *
     * @param json JSON object whose keys match the setting keys
     */
    private static void loadSettings(JSONObject json) {
        // The list is cleared first so that it reflects only this JSON.
        allowedKeys.clear();

        // One editor collects every write and is applied once after the loop.
        SharedPreferences.Editor editor = prefs.edit();

        for (int i=0;i<settingsList.size();i++) {
            SettingEntry setting = settingsList.get(i);
            // Skip read-only keys and absent keys.
            if (setting.readOnly || !json.has(setting.key)) { continue; }

            try {
                // The key is recorded before parsing, so it stays in allowedKeys even if
                // parseSetting throws.
                allowedKeys.add(setting.key);
                Object param = parseSetting(json, setting);
                // The field receives the setter's result when the setter returns one. The value
                // persisted just below is the parsed value, not that result, so the two can
                // differ.
                setFieldValue(invokeSetter(param, setting), setting);

                writeSetting(param, setting, editor);
            } catch (JSONException e) {
                // A JSON failure skips only this setting; the settings after it are still applied.
                e.printStackTrace();
            }
        }

        // Log settings are pushed to TSLog after the loop. A JSON that sets the log fields takes
        // effect here, and one that omits them reapplies the current values.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getLogMaxHistory());
        editor.apply();
        // This is set even when no key matched or some settings failed.
        settingsApplied = true;
    }

    private static void setStopped( boolean stopped ) {
        SettingsManager.stopped = stopped;
    }

    private static boolean checkSignature( Context context ) {
        // This only delegates. The result is true exactly when the computed digest matches the
        // manifest key.
        return verifyPackageSignature(context);
    }

    private static String getDeviceId() {
        return deviceId;
    }

    private static void refreshSettings(Context context) {
        // When androidFlagChecked is set, the check runs again and posts a fresh failure if it
        // fails, and no defaults are persisted.
        if (androidFlagChecked) {
            verifyPackageSignature(context);
        } else if (!isDebuggableApp(context)) {
            // On a non-debuggable build, defaults are written over stored values when any of these
            // three flags is false. On a debuggable build this branch does nothing.
            if (!signatureChecked || !fixReceived || !metaKeyFound) {
                persistAll();
            }
        }
    }

    /**
     * Map a configured value to one of the codes 100, 102, 104 or 105.
     */
    private static Integer mapStatusCode( Integer code ) {
        // Unboxing a null code throws NullPointerException. For example, -1 gives 100, 10 gives
        // 102, 3000 gives 105, and an unlisted 50 falls to the default and gives 102.
        switch (code) {
            case -2:
            case -1:
            case 0:
                return 100;

            case 10:
                return 102;

            case 100:
                return 104;

            case 1000:
            case 3000:
                return 105;

            default:
                return 102;
        }
    }

    /**
     * Sets the static field named by the setting's key to the given value.
     * @param param value for the field
     * @param setting setting model
     */
    private static void setFieldValue(Object param, SettingEntry setting) {
        try {
            // This needs a static field whose name equals the key exactly. Otherwise the error is
            // logged and the field keeps its previous value.
            Field field = SettingsManager.class.getDeclaredField(setting.key);
            // The receiver is null because only static fields are targeted. A boxed field accepts
            // the null that a failed setter lookup produces.
            field.set(null, param);
        } catch ( NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + setting.key));
            e.printStackTrace();
        } catch(IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + setting.key));
            e.printStackTrace();
        }
    }

    private static void setEnvironment( String env ) {
        SettingsManager.environment = env;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // The environment is persisted under its own fixed key, separate from any SettingEntry
        // key.
        prefsEditor.putString(Application.decode(""), SettingsManager.environment);
        prefsEditor.apply();
    }

    private static void setAutoSync( boolean autoSync ) {
        SettingsManager.autoSync = autoSync;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // The flag is persisted immediately with its own editor.
        prefsEditor.putBoolean(Application.decode(""), autoSync);
        prefsEditor.apply();
    }

    private static boolean getStarted() {
        return started;
    }

    /**
     * Returns true only when auto-restart is enabled and the plugin is not stopped.
     */
    private static boolean isSettingsReady() {
        return autoRestart && !stopped;
    }

    /**
     * @param scaleBase new base speed
     */
    private static void setScaleBase( float scaleBase ) {
        // Only the field changes and nothing is persisted, so the value survives only until the
        // next load of defaults or JSON.
        SettingsManager.scaleBase = scaleBase;
    }

    private static String getApiUrl() {
        return apiUrl;
    }

    private static String readMetaDataKey( Context context ) {
        try {
            ApplicationInfo app = context
                    .getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle and a missing entry both return null without setting
            // metaKeyFound.
            String key = (app.metaData == null) ? null : app.metaData.getString(Application.decode(""));
            if (key == null) {
                return null;
            }
            // metaKeyFound is set only on success and never cleared here, so one successful read
            // keeps it true.
            metaKeyFound = true;
            return key;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static Integer normalizeCode( Integer status ) {
        // Every input, including values outside -2 to 2, is returned unchanged, and a null input
        // throws when unboxed.
        switch (status) {
            case -2:    return -2;
            case -1:    return -1;
            case 0:     return 0;
            case 1:     return 1;
            case 2:     return 2;
            default:    return status;
        }
    }

    private static void setErrorMessage(String errorMessage) {
        SettingsManager.errorMessage = errorMessage;
    }

    private static void setDebugMode( boolean debug ) {
        // This writes debugFlag, which is what getDebugMode returns; getDebugFlag reads debugMode
        // instead.
        SettingsManager.debugFlag = debug;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(Application.decode(""), debug);
        prefsEditor.apply();
    }

    private static Float getSpeedFloor() {
        return speedFloor;
    }

    private static Integer getHeartbeatInterval() {
        return heartbeatInterval;
    }

    private static ArrayList<Integer> parseAllowedCodes( String str ) {
        ArrayList<Integer> codes = new ArrayList<>();
        // Both arguments are regular expressions under replaceAll and split: every match of the
        // first is removed, then the rest is split on the second.
        List<String> tokens = Arrays.asList(str.replaceAll(Application.decode(""), "").split(Application.decode("")));
        // Tokens map to the codes 0, 1, 2, 8 and 7, matched without regard to case, and keep their
        // input order. Duplicates are kept, and unknown tokens are logged and dropped.
        for (String token : tokens) {
            if( token.equalsIgnoreCase(Application.decode("")) ) {
                codes.add(0);
            } else if( token.equalsIgnoreCase(Application.decode("")) ) {
                codes.add(1);
            } else if( token.equalsIgnoreCase(Application.decode("")) ) {
                codes.add(2);
            } else if( token.equalsIgnoreCase(Application.decode("")) ) {
                codes.add(8);
            } else if( token.equalsIgnoreCase(Application.decode("")) ) {
                codes.add(7);
            } else {
                TSLog.logger.warn(TSLog.error(Application.decode("") + token));
            }
        }
        return codes;
    }

    private static boolean isDebuggableApp(Context context) {
        boolean debugFlag = false;
        String packageName = context.getPackageName();
        try {
            // The flag mask is read by name from a static field of ApplicationInfo and then tested
            // against the installed app's flags. For a static field, the object passed to getInt
            // is ignored.
            Field flagField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            int flagValue = flagField.getInt(flagField);
            debugFlag = (appInfo.flags & flagValue) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            // A package-lookup failure counts as not debuggable; a missing or inaccessible field
            // is logged and also leaves the result false.
            debugFlag = false;
        } catch(NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch(IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        return debugFlag;
    }

    private static JSONObject getPendingPayload() {
        return pendingPayload;
    }

    private static boolean getDebugFlag() {
        return debugMode;
    }

    public static boolean isServiceRunning( Context context ) {
        // This delegates to ServiceControl and reads no settings.
        return ServiceControl.isRunning(context);
    }

    /**
     * Returns true when syncPending is set and the motion state is non-zero.
     */
    private static boolean isBatchingReady() {
        return syncPending && motionState != 0;
    }

    private static Integer getIntervalCount() {
        return intervalCount;
    }

    public static void startService( Context context ) {
        ServiceControl.start(context);
    }

    private static JSONArray getPendingEvents() {
        return pendingEvents;
    }

    private static String getFingerprint() {
        return fingerprint;
    }

    private static boolean verifyPackageSignature( Context context ) {
        // debuggable is set first because reportFailure reads it to decide which texts to show.
        debuggable = isDebuggableApp(context);
        String pkg = context.getPackageName();

        String metaKey = readMetaDataKey(context);
        String failReason;

        // Without a manifest key no digest is computed, and both the reason and the reported
        // package name are replaced.
        if (metaKey == null) {
            failReason = Application.decode("");
            pkg = Application.decode("");
        } else {
            try {
                // markInitialized runs as soon as the algorithm is available and before hashing,
                // so signatureChecked becomes true even when the comparison later fails.
                MessageDigest md = MessageDigest.getInstance(Application.decode(""));
                markInitialized();
                try {
                    // The digest input is the package name followed by two constant strings,
                    // encoded with a named charset.
                    byte[] digest = md.digest((pkg + Application.decode("") + Application.decode("")).getBytes(Application.decode("")));
                    // The digest is read as a non-negative BigInteger, and the format width passed
                    // is twice its byte count, so the text has a fixed minimum length.
                    String computed = String.format(Application.decode("") + (digest.length * 2) + Application.decode(""), new BigInteger(1, digest));

                    // The comparison ignores case. A match returns at once and reports nothing.
                    if (computed.equalsIgnoreCase(metaKey)) {
                        return true;
                    }
                } catch (Exception e) {
                    TSLog.logger.error(TSLog.error(Application.decode("")));
                }
            } catch (Exception e) {
                // Digest unavailable: reported as a failure below.
            }
            // This is reached after a mismatch, a hashing error or a missing algorithm, and all
            // three share one reason text.
            failReason = Application.decode("");
        }
        reportFailure(failReason, pkg);
        return false;
    }

    private static boolean getDebugMode() {
        return debugFlag;
    }

    private static boolean getShutdown() {
        return shutdown;
    }

    private static boolean getActive() {
        return active;
    }

    private static long getLastLocationTime() {
        return lastLocationTime;
    }

    private static JSONObject buildSettingsJson() {
        JSONObject obj = new JSONObject();
        for (int i=0;i<settingsList.size();i++) {
            SettingEntry setting = settingsList.get(i);
            // Only stored keys appear, so settings with nothing stored are left out of the dump
            // rather than shown with their defaults.
            if (!prefs.contains(setting.key)) { continue; }

            Object rawValue = readSetting(setting);
            // Float values are put as Double.
            if (setting.type == 2) {
                // Going through the float's string keeps its short decimal form, so 0.1f becomes
                // 0.1 instead of the wider double 0.10000000149011612.
                rawValue = Double.valueOf(rawValue.toString());
            }

            try {
                // org.json rejects NaN and infinite numbers with JSONException, and such a key is
                // logged and left out.
                obj.put(setting.key, rawValue);
            } catch (JSONException e) {
                e.printStackTrace();
                TSLog.logger.error(TSLog.error(Application.decode("") + setting.key + Application.decode("")), e);
            }
        }
        return obj;
    }

    private static Integer getMaxRetries() {
        return maxRetries;
    }

    private static Integer getRetryCount() {
        return retryCount;
    }

    private static float getSmoothFactor() {
        return smoothFactor;
    }

    private static Integer getThreshold() {
        return threshold;
    }

    private static boolean getStopped() {
        return stopped;
    }

    private static boolean getHeartbeatEnabled() {
        return heartbeatEnabled;
    }

    private static boolean getMotionLocked() {
        return motionLocked;
    }

    private static boolean getAutoRestart() {
        return autoRestart;
    }

    private static boolean getUseMotionSensor() {
        return useMotionSensor;
    }

    private static long getLastSyncTime() {
        return lastSyncTime;
    }

    private static float getScaleBase() {
        return scaleBase;
    }

    private static String getEnvironment() {
        return environment;
    }

    private static float getDistanceFactor() {
        return distanceFactor;
    }

    private static ArrayList<Integer> getAllowedCodes() {
        return allowedCodes;
    }

    private static boolean getSyncEnabled() {
        return syncEnabled;
    }

    private static String getErrorMessage() {
        return errorMessage;
    }

    private static boolean getAutoSync() {
        return autoSync;
    }

    private static void clearState() {}

    private static JSONObject getConfigJson() {
        return configJson;
    }

    public static boolean isSettingsApplied() {
        return settingsApplied;
    }

    private static long getLastUpdateTime() {
        return lastUpdateTime;
    }

    private static boolean isEnvironmentProduction() {
        // The environment is matched against one fixed name, ignoring case, and a null environment
        // throws.
        return environment.equalsIgnoreCase(Application.decode(""));
    }

    private static boolean getStopOnTerminate() {
        return stopOnTerminate;
    }

    private static void logSettingsDump() {
        StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(Application.decode("")));
        try {
            // toString(2) indents nested JSON by two spaces per level.
            sb.append(SettingsManager.buildSettingsJson().toString(2));
        } catch (JSONException e) {
            // Even on a JSON failure, the header and the closing text are still logged.
            e.printStackTrace();
        }
        sb.append(Application.decode(""));

        TSLog.logger.info(sb.toString());
    }

    private static boolean getGeofencing() {
        return geofencing;
    }

    /**
     * Applies and persists the default of every setting that is not yet stored
     * or that is not marked to keep its stored value.
     */
    private static void persistAll() {
        // As in loadSettings, one editor collects every write and is applied once at the end.
        SharedPreferences.Editor editor = prefs.edit();

        for (int i=0;i<settingsList.size();i++) {
            SettingEntry setting = settingsList.get(i);
            // Skip keys that already exist and should not be overwritten.
            if (prefs.contains(setting.key) && setting.keepExisting) {
                continue;
            }
            // The default also passes through the setter, so a setter sees it before the field is
            // assigned. writeSetting then stores the default itself, not the setter's result.
            setFieldValue(invokeSetter(setting.defaultValue, setting), setting);

            writeSetting(setting.defaultValue, setting, editor);
        }

        editor.apply();
    }

    private static boolean getForeground() {
        return foreground;
    }

    private static void markInitialized() {
        // Only this flag changes; refreshSettings later reads it.
        signatureChecked = true;
    }

    private static boolean getLoggingEnabled() {
        return loggingEnabled;
    }

    private static boolean getRunning() {
        return running;
    }

    private static boolean getLocationUpdating() {
        return locationUpdating;
    }
}
