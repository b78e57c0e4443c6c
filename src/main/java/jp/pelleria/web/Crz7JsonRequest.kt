package jp.pelleria.web

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

/**
 * JSON-object request of the app's API; a null body sends none.
 */
class Crz7JsonRequest(method: Int, url: String, jsonRequest: JSONObject?, listener: Response.Listener<JSONObject>?, errorListener: Response.ErrorListener)
    : JsonObjectRequest(method, url, jsonRequest, listener, errorListener)
