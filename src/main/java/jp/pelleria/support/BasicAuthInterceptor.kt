/*
 * OkHttp interceptor that copies each outgoing request, adds an Authorization header holding the
 * current basicAuth value, and passes the copy down the chain.
 */
package jp.pelleria.support

import java.io.IOException

import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.Response

class BasicAuthInterceptor(var basicAuth: String) : Interceptor {
    constructor() : this(Credentials.basic("BASIC_AUTH_USER", "BASIC_AUTH_PASSWORD"))

    /**
     * Only requests intercepted after this call use the new value; Credentials.basic yields "Basic
     * " followed by the Base64 of username:password.
     */
    fun setBasicCredentials(username: String, password: String) {
        Credentials.basic(username, password).also {
            basicAuth = it
        }
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val newRequest = chain.request().newBuilder()
            .addHeader("Authorization", basicAuth).build()
        return chain.proceed(newRequest)
    }
}
