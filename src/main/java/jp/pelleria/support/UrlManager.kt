/*
 * Builds every app URL from a scheme, an authority, an encoded path and query parameters. The
 * authority is chosen once from Environment.env. getScheme and getBaseDomain supply defaults that
 * the page builders can override per call. Page builders delegate to the private urlString, while
 * apiUrlString builds the request URLs used by HttpRequest. isFirstViewPage compares a URL against
 * the home and top URLs.
 */
package jp.pelleria.support

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import jp.pelleria.BuildConfig

object UrlManager {
    @JvmStatic
    private val authority = when(Environment.env){
        Env.Prod -> "game.example"
        Env.Stage -> "stage.game.example"
        Env.Dev, Env.Debug -> "dev.game.example"
        else -> throw RuntimeException("環境設定が間違っています。")
    }
    private const val DOWNLOAD_PAGE_BASE = "api/download"
    private const val SEND_PAGE_BASE = "app/send"
    @JvmStatic
    var baseUrl: String? = null
    private const val LOGIN_PAGE = "app/top/appLogin"
    private const val TOP_PAGE = "top/index"
    private const val HOME_PAGE = "home/index"
    private const val SETTINGS_PAGE = "others/settings"
    private const val DEBUG_APP_VERSION_SUFFIX = ".99999.TEST"
    @JvmStatic
    val appVersion  = BuildConfig.VERSION_CODE.toString()

    enum class Env { Prod, Stage, Dev, Debug }

    @JvmStatic
    private fun getBaseDomain() = (if(Environment.needInputBaseUrl() && baseUrl != null) baseUrl else authority)!!

    @JvmStatic
    private fun getScheme() = if(Environment.mustBasicAuth()) "http" else "https"

    enum class QueryParamKey(keyName:String="") {
        Token("token"),
        Cid("cid"),
        AppVerHyphen("app-ver"),
        AppVer("appVer"),
        UserId("uid"),
        Ver("ver"),
        Unity("unity"),
        PushType("ptype"),
        PushUserId("puid"),
        BGM,
        SE,
        CV,
        HW;

        /**
         * Falls back to the enum name when no key name is given, so BGM is sent as "BGM" while
         * UserId is sent as "uid".
         */
        val keyName = keyName.takeIf { it.isNotEmpty() } ?:name
    }

    @JvmStatic
    val baseUrlString get() = urlString()

    /**
     * 最初の画面を取得
     * @param token トークン
     * @return 画面URL
     */
    @JvmStatic
    fun firstPageString(token: String?, context:Context):String = mutableMapOf(
        QueryParamKey.AppVerHyphen to appVersion
        , QueryParamKey.Cid to EventTracker.loadInstallationReferrer(context)
        , QueryParamKey.Unity to false.toString()
    ).let{ queryParamMap ->
        if (null != token) {
            // With a token, the login page gets token, app-ver, cid and unity=false; without one,
            // the top page gets the same parameters minus token.
            loginPageString(token, queryParamMap)
        } else {
            topPageString(queryParamMap)
        }
    }

    /**
     * TOP画面
     * @return URL
     */
    @JvmStatic
    @JvmOverloads
    fun topPageString(queryParamMap: Map<QueryParamKey, String>? = null) = urlString(path = TOP_PAGE, queryParamMap = queryParamMap)

    /**
     * HOME画面
     * @return URL
     */
    @JvmStatic
    @JvmOverloads
    fun homePageString(queryParamMap: Map<QueryParamKey, String>?= null)= urlString(path = HOME_PAGE, queryParamMap = queryParamMap)

    /**
     * URL生成
     * @param token トークン
     * @return URL
     */
    @JvmStatic
    @JvmOverloads
    fun loginPageString(token: String?, queryParamMap: MutableMap<QueryParamKey, String> = mutableMapOf()): String {
        // Writes the token into the caller's map, so a map passed in is changed; a null token
        // leaves the map without that key.
        token?.apply { queryParamMap.put(QueryParamKey.Token, token) }
        return urlString(path = LOGIN_PAGE, queryParamMap = queryParamMap)
    }

    @JvmStatic
    fun settingsPageString(scheme:String?, authority:String?, playBGM: String, playSE: String, playCV: String?, hardwareAccelerated: String): String {
        mutableMapOf(
            QueryParamKey.BGM to playBGM,
            QueryParamKey.SE to playSE,
            QueryParamKey.HW to hardwareAccelerated
        ).apply {
            // CV is sent only when a value is given; BGM, SE and HW are always present.
            playCV?.let{
                put(QueryParamKey.CV, it)
            }
        }.let { queryParamMap ->
            return settingsPageString(scheme, authority, queryParamMap)
        }
    }

    /**
     * 設定画面
     */
    @JvmStatic
    @JvmOverloads
    fun settingsPageString(scheme:String?, authority:String?, queryParamMap: Map<QueryParamKey, String>?= null) = urlString(path = SETTINGS_PAGE, scheme = scheme, authority = authority, queryParamMap = queryParamMap)

    /**
     * 送信画面
     * @param actionName APIのアクション名
     * @return 画面URL
     */
    @JvmStatic
    fun sendPageString(scheme:String?, authority:String?, actionName: String, queryParamMap: Map<QueryParamKey, String>): String = urlString(path = "$SEND_PAGE_BASE/$actionName", scheme = scheme, authority = authority, queryParamMap = queryParamMap)

    /**
     * ダウンロード画面
     * @param actionName APIのアクション名
     * @return 画面URL
     */
    @JvmStatic
    fun downloadPageString(scheme: String?, authority: String?, actionName: String, queryParamMap: Map<QueryParamKey, String>?) = urlString(path = "$DOWNLOAD_PAGE_BASE/$actionName", scheme = scheme, authority = authority, queryParamMap = queryParamMap)


    /**
     * API用のURLを生成
     * @param path APIのパス
     * @return URL
     */
    @JvmStatic
    fun apiUrlString(path: String, queryParamMap: Map<QueryParamKey, String>?=null): String {
        Uri.Builder().apply {
            scheme(getScheme()).authority(getBaseDomain())
            // Drops one leading slash, so "/user/info" and "user/info" both end in "/user/info";
            // the path is taken as already encoded.
            appendEncodedPath(if(path.startsWith("/")) path.substring(1) else path)

            if(null != queryParamMap) {
                // Both branches append every entry under its key's keyName in the map's iteration
                // order, so the query order follows the map passed in.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    queryParamMap.forEach()  { appendQueryParameter(it.key.keyName, it.value) }
                } else {
                    for((key, value) in queryParamMap) {
                        appendQueryParameter(key.keyName, value)
                    }
                }
            }

            val urlStr = build().toString()
            Log.d(UrlManager::class.java.simpleName, "urlString: $urlStr" )

            return urlStr
        }
    }

    /**
     * URL生成
     * @param path URLのパス
     * @return URL
     */
    private fun urlString(path: String?=null, scheme:String?=null, authority:String?=null, queryParamMap: Map<QueryParamKey, String>?=null): String {
        Uri.Builder().apply {
            // A null scheme or authority falls back to the environment defaults, so settings, send
            // and download pages can point at another host when given one.
            scheme(scheme ?: getScheme()).authority(authority ?: getBaseDomain())
            path?.let{appendEncodedPath(it)}

            if(null != queryParamMap) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    queryParamMap.forEach{ appendQueryParameter(it.key.keyName, it.value) }
                } else {
                    for((key, value) in queryParamMap) {
                        appendQueryParameter(key.keyName, value)
                    }
                }
            }

            val urlStr = build().toString()
            // query is left out of the log since it may carry the login token
            Log.d(UrlManager::class.java.simpleName, "urlString: ${build().buildUpon().clearQuery().build()}" )

            return urlStr
        }
    }

    @JvmStatic
    fun isFirstViewPage(urlStr: String): Boolean = urlStr.startsWith(homePageString()) || urlStr.startsWith(topPageString())
}
