// Stand-in for the OneSignal SDK, which no registry here serves: only the members that
// MainFragment calls, keeping their state in memory. The push service itself cannot be had, so
// deliverClick on the notification and in-app message managers plays its part and hands a click
// to the listeners that the app added.
package com.onesignal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.onesignal.debug.LogLevel;
import com.onesignal.inAppMessages.IInAppMessageClickEvent;
import com.onesignal.inAppMessages.IInAppMessageClickListener;
import com.onesignal.notifications.INotificationClickEvent;
import com.onesignal.notifications.INotificationClickListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OneSignal {

    public static final NotificationsManager Notifications = new NotificationsManager();

    public static volatile boolean isInitialized = false;

    private static final User user = new User();
    private static final DebugManager debug = new DebugManager();
    private static final LocationManager location = new LocationManager();
    private static final InAppMessagesManager inAppMessages = new InAppMessagesManager();

    private static volatile Context context;

    private OneSignal() {
    }

    /**
     * The appId is ignored and nothing registers with OneSignal's servers; only the application
     * context is kept.
     */
    public static void initWithContext(Context context, String appId) {
        OneSignal.context = context.getApplicationContext();
        isInitialized = true;
    }

    /** Makes the given external id the current user's. */
    public static void login(String externalId) {
        // Only the field changes here; the real SDK also identifies the user to its servers.
        user.externalId = externalId;
    }

    public static void logout() {
        user.externalId = "";
    }

    public static User getUser() {
        return user;
    }

    public static DebugManager getDebug() {
        return debug;
    }

    public static LocationManager getLocation() {
        return location;
    }

    public static NotificationsManager getNotifications() {
        return Notifications;
    }

    public static InAppMessagesManager getInAppMessages() {
        return inAppMessages;
    }

    public static final class User {
        private volatile String externalId = "";
        private volatile String language;
        private final PushSubscription pushSubscription = new PushSubscription();

        public String getExternalId() {
            return externalId;
        }

        public String getLanguage() {
            return language;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

        public PushSubscription getPushSubscription() {
            return pushSubscription;
        }
    }

    public static final class PushSubscription {
        private volatile boolean optedIn;

        public boolean getOptedIn() {
            return optedIn;
        }

        public void optIn() {
            optedIn = true;
        }

        public void optOut() {
            optedIn = false;
        }
    }

    public static final class DebugManager {
        private LogLevel logLevel = LogLevel.NONE;
        private LogLevel alertLevel = LogLevel.NONE;

        public LogLevel getLogLevel() {
            return logLevel;
        }

        public void setLogLevel(LogLevel logLevel) {
            this.logLevel = logLevel;
        }

        public LogLevel getAlertLevel() {
            return alertLevel;
        }

        public void setAlertLevel(LogLevel alertLevel) {
            this.alertLevel = alertLevel;
        }
    }

    public static final class LocationManager {
        private boolean shared;

        public boolean isShared() {
            return shared;
        }

        public void setShared(boolean shared) {
            this.shared = shared;
        }
    }

    public static final class NotificationsManager {
        private final List<INotificationClickListener> clickListeners = new CopyOnWriteArrayList<>();

        /**
         * Answers whether the app may post notifications. The stand-in shows no dialog of its
         * own: it reports the permission as the system holds it.
         */
        public boolean requestPermission(boolean fallbackToSettings) {
            // fallbackToSettings is ignored; the real SDK may send the user to the app's settings
            // after a denial.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }

        public void addClickListener(INotificationClickListener listener) {
            clickListeners.add(listener);
        }

        public void removeClickListener(INotificationClickListener listener) {
            clickListeners.remove(listener);
        }

        /** Plays the push service: the user clicked this notification. */
        public void deliverClick(INotificationClickEvent.Notification notification) {
            for (INotificationClickListener listener : clickListeners) {
                listener.onClick(() -> notification);
            }
        }
    }

    public static final class InAppMessagesManager {
        private final List<IInAppMessageClickListener> clickListeners = new CopyOnWriteArrayList<>();

        public void addClickListener(IInAppMessageClickListener listener) {
            clickListeners.add(listener);
        }

        public void removeClickListener(IInAppMessageClickListener listener) {
            clickListeners.remove(listener);
        }

        /** Plays the push service: the user clicked an element of an in-app message. */
        public void deliverClick(IInAppMessageClickEvent.Result result) {
            for (IInAppMessageClickListener listener : clickListeners) {
                listener.onClick(() -> result);
            }
        }
    }
}
