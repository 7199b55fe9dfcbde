package com.dorbefen.locationmanager.event;

/**
 * Posted on EventBus when the settings' licence check fails.
 */
public class SettingsFailureEvent {

    /**
     * Both values are set once by the constructor and are not checked for null.
     */
    public final String header;
    public final String reason;

    public SettingsFailureEvent(String header, String reason) {
        this.header = header;
        this.reason = reason;
    }
}
