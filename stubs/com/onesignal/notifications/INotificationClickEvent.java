// Stand-in for the OneSignal SDK, which no registry here serves: a click on a push notification.
package com.onesignal.notifications;

import org.json.JSONObject;

public interface INotificationClickEvent {

    /**
     * The SDK's event also gives a click result; here only the notification.
     */
    Notification getNotification();

    /** The notification that was clicked: the URL it opens and the data sent with it. */
    final class Notification {
        private final String launchURL;
        private final JSONObject additionalData;

        public Notification(String launchURL, JSONObject additionalData) {
            this.launchURL = launchURL;
            this.additionalData = additionalData;
        }

        public String getLaunchURL() {
            return launchURL;
        }

        public JSONObject getAdditionalData() {
            return additionalData;
        }
    }
}
