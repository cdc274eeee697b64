// Stand-in for the OneSignal SDK, which no registry here serves: the log levels that
// MainFragment sets.
package com.onesignal.debug;

/**
 * The real SDK also has FATAL, ERROR, WARN, DEBUG and VERBOSE.
 */
public enum LogLevel {
    NONE,
    INFO,
}
