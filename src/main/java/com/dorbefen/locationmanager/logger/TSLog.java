package com.dorbefen.locationmanager.logger;

import ch.qos.logback.classic.Level;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's log: an SLF4J logger backed by logback (see logback.xml), and the
 * helpers that mark and box its messages.
 */
public class TSLog {

    public static final Logger logger = LoggerFactory.getLogger(TSLog.class);

    /** Root levels by log level 0..5. */
    private static final Level[] LEVELS = {Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE};
    private static final String BOX_LINE = "═".repeat(60);

    public static String warn(String message) {
        return "⚠️ " + message;
    }

    public static String error(String message) {
        return "‼️ " + message;
    }

    public static String header(String title) {
        // Opens a box with the top border, the title row and a divider; boxRow rows follow it.
        return "\n╔" + BOX_LINE + "\n║ " + title + "\n╠" + BOX_LINE + "\n";
    }

    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    public static void setLogLevel(int level) {
        // The level must be 0..5; any other value throws ArrayIndexOutOfBoundsException. For
        // example, 2 gives WARN.
        root().setLevel(LEVELS[level]);
    }

    /** Sets how many days of log files the rolling policy keeps. */
    public static void setMaxHistory(int days) {
        // This needs a rolling appender named FILE with a time-based policy in logback.xml;
        // otherwise the cast or the next call fails.
        RollingFileAppender<?> file = (RollingFileAppender<?>) root().getAppender("FILE");
        TimeBasedRollingPolicy<?> policy = (TimeBasedRollingPolicy<?>) file.getRollingPolicy();
        // The policy is stopped before the change and started after it, so its start-up runs again
        // with the new limit.
        policy.stop();
        policy.setMaxHistory(days);
        policy.start();
    }

    private static ch.qos.logback.classic.Logger root() {
        return (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
    }
}
