/*
 * Sends JSON requests through Volley: asyncGetRequest and asyncPostRequest both go through
 * asyncRequest, which turns the path into a URL with UrlManager.apiUrlString and adds a
 * Crz7JsonRequest to one shared queue.
 */
package jp.pelleria.support

import android.content.Context

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.Volley

import jp.pelleria.web.Crz7JsonRequest

import org.json.JSONObject

class HttpRequest(context: Context) {
    companion object {
        /**
         * Shared by all instances: the first HttpRequest creates it and later ones reuse it, so
         * the context passed to later instances is not used.
         */
        var requestQueue: RequestQueue? = null
    }
    init {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context)
        }
    }

    fun asyncGetRequest(urlPath:String, params:HashMap<String, String>?, listener: Response.Listener<JSONObject>?, errorListener: Response.ErrorListener) {
        asyncRequest(urlPath,  params, Request.Method.GET, listener, errorListener)
    }

    fun asyncPostRequest(urlPath:String, params:HashMap<String, String>?, listener: Response.Listener<JSONObject>?, errorListener: Response.ErrorListener) {
        asyncRequest(urlPath, params, Request.Method.POST, listener, errorListener)
    }


    private fun asyncRequest(urlPath:String, params:HashMap<String, String>?, method:Int, listener: Response.Listener<JSONObject>?, errorListener: Response.ErrorListener) {
        val url = UrlManager.apiUrlString(urlPath)
        // A null or empty params map sends a null JSON body; otherwise each entry becomes a string
        // field of the JSONObject.
        requestQueue?.add(Crz7JsonRequest(method, url, params?.takeIf { it.isNotEmpty() }?.let {JSONObject(it)}, listener, errorListener))
    }
}
