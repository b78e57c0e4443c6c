/*
 * Exposes static helpers that build reward request calls; each helper builds a fresh Retrofit
 * instance and service proxy, adding a basic-auth client when the environment requires it.
 */
package jp.pelleria.web.api

import jp.pelleria.support.BasicAuthInterceptor
import jp.pelleria.support.Environment
import jp.pelleria.support.UrlManager
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitRequest {

    companion object {
        /**
         * JvmStatic lets Java call RetrofitRequest.startReward directly.
         */
        @JvmStatic
        fun startReward(appToken: String, rewardId: String): Call<ResponseBody>{
            return retrofit.create(RequestService::class.java).startReward(appToken, rewardId)
        }

        @JvmStatic
        fun grantReward(appToken: String, rewardId: String): Call<ResponseBody>{
            return retrofit.create(RequestService::class.java).grantReward(appToken, rewardId)
        }

        //リトロフィット本体
        private val retrofit: Retrofit
            get(){

                // Custom getter, not a stored value: every access rebuilds the builder, so the
                // base URL and auth setting are read per call.
                val builder = Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .baseUrl(UrlManager.baseUrlString
                )
                // Otherwise Retrofit creates its own default OkHttp client, without the
                // interceptor.
                if (Environment.mustBasicAuth()) {
                    builder.client(OkHttpClient.Builder().addInterceptor(BasicAuthInterceptor()).build())
                }
                return builder.build()
            }
    }

}
