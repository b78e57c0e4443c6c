/*
 * Application subclass that prepares the app's services when the process starts. Adjust is set up
 * only when EventTracker allows it, and a lifecycle callback then forwards every activity's pause
 * and resume to Adjust. Firebase is set up only when EventTracker allows it. Crashlytics
 * collection and OneSignal push setup happen on every start. The object is then published as a
 * static singleton, and getInstance returns null until onCreate has finished.
 */
package jp.pelleria;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import androidx.multidex.MultiDexApplication;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.onesignal.OneSignal;

import jp.pelleria.activities.Crz7UnityPlayerActivity;
import jp.pelleria.support.EventTracker;

public class BaseApp extends MultiDexApplication {
    /**
     * Assigned only as the last step of onCreate, so code that runs during the earlier
     * initialization steps still sees null here.
     */
    private static BaseApp instance;
    private static final String[] CHROMIUM_INIT_SWITCHES = {"Xwalk", "--disable-pull-to-refresh-effect",
            "--disable-overscroll-edge-effect"};

    public Handler mHandler;
    public Crz7UnityPlayerActivity mCurrentActivity = null;

    public static BaseApp getInstance() {
        return instance;
    }

    /**
     * Always true for the application. This is a separate method from
     * Crz7UnityPlayerActivity.isUnityEnable, which returns false.
     */
    public boolean isUnityEnable() {
        return true;
    }

    public void setCurrentUnityActivity(Crz7UnityPlayerActivity activity) {
    }

    protected void receiveFromUnity(String resultCode, String parameter) {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (EventTracker.canUseAdjust()) {
            final AdjustConfig config = new AdjustConfig(this, "", "production");
            // Adjust app secret: secret id followed by the four info values
            config.setAppSecret(
                    0L,
                    0L,
                    0L,
                    0L,
                    0L
            );
            // Registered before Adjust.onCreate, so each activity's pause and resume reaches
            // Adjust without any code in the individual activities.
            registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
            Adjust.onCreate(config);
        }

        if (EventTracker.canUseFirebase()) {
            FirebaseApp.initializeApp(this);
        }

        // Runs whether or not canUseFirebase allowed FirebaseApp.initializeApp above.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        initCommandLineForXWalk();

        // OneSignal Initialization
        OneSignal.initWithContext(this);
        OneSignal.setAppId(BuildConfig.ONE_SIGNAL_APP_ID);
        OneSignal.setNotificationWillShowInForegroundHandler(null);
        // With this on, the device's push subscription follows the system setting for
        // notifications.
        OneSignal.unsubscribeWhenNotificationsAreDisabled(true);

        instance = this;
    }

    private void initCommandLineForXWalk() {

    }

    /**
     * Static nested class, so it holds no reference to the application. Only the pause and resume
     * events are forwarded, and the other callbacks do nothing.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }
    }
}
