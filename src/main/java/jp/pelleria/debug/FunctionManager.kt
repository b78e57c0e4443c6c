/*
 * Routes a URL to a registered handler: execute tries each key of functionMap against the URL with
 * Str.getCustomSchemeArgument and passes the extracted argument to that key's Function.
 */
package jp.pelleria.debug

import jp.pelleria.support.Str

object FunctionManager {
    private val functionMap = HashMap<String, Function>()
    private fun call(key: String, str: String) {
        functionMap[key]?.onCalled(str)
    }

    @JvmStatic
    fun execute(url: String): Boolean {
        // Stops at the first key that yields an argument and returns true; if no key matches, or
        // the map is empty, it returns false.
        functionMap.keys.forEach {
            Str.getCustomSchemeArgument(it, url)?.let {arg->
                call(it, arg)
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun add(key: String, function: Function) {
        // no-op: functions are not registered in this build
    }

    interface Function {
        fun onCalled(str: String)
    }
}
