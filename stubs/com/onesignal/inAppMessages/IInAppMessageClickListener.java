// Stand-in for the OneSignal SDK, which no registry here serves.
package com.onesignal.inAppMessages;

public interface IInAppMessageClickListener {

    void onClick(IInAppMessageClickEvent event);
}
