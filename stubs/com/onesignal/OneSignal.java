package com.onesignal;

import android.content.Context;

/**
 * Stand-in for the OneSignal 3.x push SDK: there is no push server here. It keeps the
 * opened-handler the app sets up and calls it when a notification it showed is opened
 * ({@link NotificationOpenedReceiver}). Pushes arrive at the app's {@link NotificationExtenderService}.
 */
public final class OneSignal {
    private static NotificationOpenedHandler openedHandler;

    private OneSignal() {
    }

    public enum OSInFocusDisplayOption {
        None, InAppAlert, Notification
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static void provideUserConsent(boolean consent) {
    }

    static void notificationOpened(OSNotificationPayload payload) {
        if (openedHandler != null) {
            OSNotificationOpenResult result = new OSNotificationOpenResult();
            result.notification = new OSNotification();
            result.notification.payload = payload;
            openedHandler.notificationOpened(result);
        }
    }

    public static final class Builder {
        private NotificationOpenedHandler handler;

        public Builder autoPromptLocation(boolean enable) {
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            return this;
        }

        public Builder disableGmsMissingPrompt(boolean disable) {
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public Builder filterOtherGCMReceivers(boolean set) {
            return this;
        }

        public void init() {
            openedHandler = handler;
        }
    }
}
