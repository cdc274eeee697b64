// Stand-in for the OneSignal SDK, which no registry here serves.
package com.onesignal.notifications;

public interface INotificationClickListener {

    void onClick(INotificationClickEvent event);
}
