/*
 * Sets the runtime environment once, lazily, to Prod and derives flags from it, so
 * needInputBaseUrl and mustBasicAuth return false and isProduction returns true.
 */
package jp.pelleria.support

class Environment {
    companion object {
        const val BUILD_TYPE_DEBUG = "debug"
        const val BUILD_TYPE_STAGING = "staging"
        const val BUILD_TYPE_DEVELOPMENT = "development"
        val env: UrlManager.Env by lazy {
            UrlManager.Env.Prod
        }
        @JvmStatic fun needInputBaseUrl() = (env == UrlManager.Env.Debug || env == UrlManager.Env.Dev)
        @JvmStatic fun mustBasicAuth() = (env != UrlManager.Env.Prod)
        @JvmStatic fun isProduction() = (env == UrlManager.Env.Prod)
    }
}
