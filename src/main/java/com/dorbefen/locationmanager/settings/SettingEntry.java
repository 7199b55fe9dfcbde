package com.dorbefen.locationmanager.settings;

/**
 * One setting of SettingsManager: the static field that it fills, how it is typed,
 * parsed, guarded and stored.
 */
public class SettingEntry {

    /** Name of the SettingsManager field, and the preference key. */
    public final String key;
    /** 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray. */
    public final int type;
    /**
     * Used when the JSON lacks the key or holds null, even for a keepExisting entry.
     */
    public final Object defaultValue;
    /** SettingsManager method that turns the parsed value into the field's value, or null. */
    public final String methodName;
    /** Smallest value accepted, or null. */
    public final Object minValue;
    /** A stored value is not replaced by the default. */
    public final boolean keepExisting;
    /** Not set from JSON. */
    public final boolean readOnly;

    /**
     * Nothing here checks that defaultValue or minValue fits type; the values are stored as given.
     */
    public SettingEntry(String key, int type, Object defaultValue, String methodName,
                        Object minValue, boolean keepExisting, boolean readOnly) {
        this.key = key;
        this.type = type;
        this.defaultValue = defaultValue;
        this.methodName = methodName;
        this.minValue = minValue;
        this.keepExisting = keepExisting;
        this.readOnly = readOnly;
    }
}
