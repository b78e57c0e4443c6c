/*
 * Receives each new Firebase push token and logs it, then passes it to Adjust with the application
 * context only when EventTracker.canUseAdjust() allows it.
 */
package jp.pelleria.support

import android.util.Log

import com.adjust.sdk.Adjust
import com.google.firebase.messaging.FirebaseMessagingService

import jp.pelleria.App

class FirebaseIIdService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Log.i("FirebaseIIdService", "updated pushToken=$token")

        if(EventTracker.canUseAdjust()) {
            // Push通知機能の設定
            Adjust.setPushToken(token, App.getInstance().applicationContext)
        }
    }
}
