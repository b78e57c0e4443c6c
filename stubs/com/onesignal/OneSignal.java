// Stand-in for the OneSignal push SDK, a push service not rebuilt here: it keeps what the app
// sets up and receives no notifications.
package com.onesignal;

import android.content.Context;

public class OneSignal {
    public interface OSNotificationWillShowInForegroundHandler {
    }

    private static Context appContext;
    private static String appId;
    private static OSNotificationWillShowInForegroundHandler foregroundHandler;
    private static boolean unsubscribeWhenDisabled;

    public static void initWithContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setAppId(String id) {
        appId = id;
    }

    public static void setNotificationWillShowInForegroundHandler(OSNotificationWillShowInForegroundHandler handler) {
        foregroundHandler = handler;
    }

    public static void unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
        unsubscribeWhenDisabled = unsubscribe;
    }
}
