/*
 * Finds a sender by checking a URL for a trigger substring, then builds API query parameters from
 * the current SharedPreferences values. Each sender holds an action name and a map from query
 * parameter to preference key. getSender returns the shared sender instance for the first trigger
 * found, and getParams reads the preferences into a fresh map. Both triggers use the
 * "registerPushUserId" action. The PUSH_CHECK_OFF sender has an empty map, so it never produces
 * parameters.
 */
package jp.pelleria;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.pelleria.support.UrlManager;

// SharedPreferenceの値をAPIにパラメタをつけて送信する際に、
// クエリパラメタ名とSharedPreference保存時のkeyの紐付けを行う汎用クラス
public class PreferenceSender {
    // クエリパラメタ名とSharedPreference保存時のkeyの紐付け
    // actionName = アクション
    // queryParamPreferenceKeyMap = クエリパラメタ名(key) と SharedPreference保存時のkey(valueとして格納)
    private final String actionName;
    private final HashMap<UrlManager.QueryParamKey, String> queryParamPreferenceKeyMap;

    private static final String TAG = "PreferenceSender";
    /**
     * The map is filled once when the class loads. It is a HashMap, so if a URL contained both
     * trigger strings, which one matches first is not fixed.
     */
    private static final HashMap<String, PreferenceSender> SendTriggerPreferenceSenderMap = new HashMap<String, PreferenceSender>() {
        {
            put("PUSH_CHECK_ON", new PreferenceSender("registerPushUserId", new HashMap<UrlManager.QueryParamKey, String>() {
                {
                    put(UrlManager.QueryParamKey.PushType, "pushType");
                    put(UrlManager.QueryParamKey.PushUserId, "pushUserId");
                }
            }));
            put("PUSH_CHECK_OFF", new PreferenceSender("registerPushUserId", new HashMap<>()));
        }
    };

    private PreferenceSender(String actionName, HashMap<UrlManager.QueryParamKey, String> queryParamPreferenceKeyMap) {
        this.actionName = actionName;
        this.queryParamPreferenceKeyMap = queryParamPreferenceKeyMap;
    }

    /**
     * Uses a substring check, not an exact match. For example, a URL ending in "PUSH_CHECK_OFF"
     * returns the OFF sender. Returns null when no trigger is found, and a null url throws
     * NullPointerException at contains.
     */
    public static PreferenceSender getSender(String url) {
        Log.d(TAG, "getSendAction's param url: " + url);
        for (Map.Entry<String, PreferenceSender> entry : SendTriggerPreferenceSenderMap.entrySet()) {
            if (url.contains(entry.getKey())) {
                Log.d(TAG, "getSender is matched: " + entry.getKey());
                return entry.getValue();
            }
        }
        Log.d(TAG, "getSender is NOT matched.");
        return null;
    }

    public String getActionName() {
        return actionName;
    }

    /**
     * A missing preference becomes "" rather than being left out. For example, with pushType
     * stored as "1" and no pushUserId, the ON sender gives {PushType="1", PushUserId=""}, and the
     * OFF sender gives an empty map.
     */
    public HashMap<UrlManager.QueryParamKey, String> getParams(final SharedPreferences sp) {
        HashMap<UrlManager.QueryParamKey, String> params = new HashMap<>();
        for (Map.Entry<UrlManager.QueryParamKey, String> entry : queryParamPreferenceKeyMap.entrySet()) {
            params.put(entry.getKey(), sp.getString(entry.getValue(), ""));
        }
        return params;
    }
}
