/*
 * Checks the app's HTTP helpers without a network. HttpRequest must queue Volley requests to the
 * API base URL: a POST carries its params as a JSON body and a GET carries none. RetrofitRequest's
 * reward calls must build form POSTs carrying appToken and id. BasicAuthInterceptor must add the
 * Authorization header.
 */
package jp.pelleria.web.api

import com.android.volley.Network
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.android.volley.toolbox.NoCache
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import jp.pelleria.support.BasicAuthInterceptor
import jp.pelleria.support.HttpRequest
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @Test
    fun httpRequestQueuesAJsonRequestToTheApiUrl() {
        val sent = LinkedBlockingQueue<Request<*>>()
        // The Network records every request and then fails it, so nothing leaves the JVM.
        HttpRequest.requestQueue = RequestQueue(NoCache(), Network { sent.add(it); throw VolleyError("offline") }).apply { start() }
        val http = HttpRequest(RuntimeEnvironment.getApplication())
        http.asyncPostRequest("/user/info", hashMapOf("a" to "1"), null) {}
        http.asyncGetRequest("user/list", null, null) {}

        // Requests are keyed by URL because the two may arrive in either order; "/user/info" and
        // "user/list" both resolve under the base URL.
        val requests = List(2) { sent.poll(5, TimeUnit.SECONDS)!! }.associateBy { it.url }
        val post = requests.getValue("https://game.example/user/info")
        assertEquals(Request.Method.POST, post.method)
        // The params map becomes the JSON body of the POST.
        assertEquals("""{"a":"1"}""", String(post.body))
        val get = requests.getValue("https://game.example/user/list")
        assertEquals(Request.Method.GET, get.method)
        assertNull(get.body)
        // The queue is static, so it is stopped and cleared for other tests.
        HttpRequest.requestQueue?.stop()
        HttpRequest.requestQueue = null
    }

    @Test
    fun rewardRequestsPostTheTokenAndIdAsAForm() {
        // request() only builds the HTTP request, so both reward calls are checked without
        // executing them.
        for ((call, path) in listOf(RetrofitRequest.startReward("tok", "7") to "rewardStart",
                RetrofitRequest.grantReward("tok", "7") to "grantRewardByMovie")) {
            val request = call.request()
            assertEquals("POST https://game.example/api/ad/$path", "${request.method()} ${request.url()}")
            assertEquals("appToken=tok&id=7", Buffer().also { request.body()!!.writeTo(it) }.readUtf8())
        }
    }

    @Test
    fun basicAuthInterceptorAddsTheAuthorizationHeader() {
        var authorization: String? = null
        // The second interceptor answers 200 itself and records the header the first one added, so
        // no server is contacted.
        val client = OkHttpClient.Builder().addInterceptor(BasicAuthInterceptor()).addInterceptor { chain ->
            authorization = chain.request().header("Authorization")
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(null, "")).build()
        }.build()
        client.newCall(okhttp3.Request.Builder().url("http://localhost/").build()).execute().close()
        // The header is Basic authorization built from that fixed user and password.
        assertEquals(Credentials.basic("BASIC_AUTH_USER", "BASIC_AUTH_PASSWORD"), authorization)
    }
}
