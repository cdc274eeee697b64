// Stand-in for the OneSignal SDK, which no registry here serves: a click in an in-app message.
package com.onesignal.inAppMessages;

public interface IInAppMessageClickEvent {

    /**
     * The SDK's event also gives the clicked message; this one only the result.
     */
    Result getResult();

    /** What the click leads to: the URL of the clicked element. */
    final class Result {
        private final String url;

        public Result(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
