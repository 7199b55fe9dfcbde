package com.dorbefen.tslocationmanager;

/**
 * Stand-in for the string decoder that SettingsManager wraps around each of its literals.
 * It decodes nothing: it returns its argument unchanged, so the hidden texts (preference
 * keys, log texts) come out as they are written, which is empty.
 */
public class Application {

    /**
     * Returns the argument unchanged, so null comes back as null.
     */
    public static String decode(String text) {
        return text;
    }
}
