package jp.pelleria.support

import android.net.Uri

object Str {
    /**
     * The decoded value that url gives key as "key=value" (for example "secheck=tap" gives "tap"),
     * null when url has no such value.
     */
    @JvmStatic
    fun getCustomSchemeArgument(key: String, url: String): String? =
        Regex("(?:^|[?&/:;])${Regex.escape(key)}=([^&#]*)").find(url)?.let { Uri.decode(it.groupValues[1]) }
}
