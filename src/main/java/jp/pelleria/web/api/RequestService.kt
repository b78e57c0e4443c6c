/*
 * Declares Retrofit form POST calls returning an unexecuted Call of the raw body, which callers
 * run and parse.
 */
package jp.pelleria.web.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface RequestService {
    /**
     * Both endpoints post form fields appToken and id.
     */
    @FormUrlEncoded
    @POST("api/ad/rewardStart")
    fun startReward(@Field("appToken") appToken: String, @Field("id") rewardId: String): Call<ResponseBody>

    /**
     * Relative path, resolved against the base URL the Retrofit builder receives.
     */
    @FormUrlEncoded
    @POST("api/ad/grantRewardByMovie")
    fun grantReward(@Field("appToken") appToken: String, @Field("id") rewardId: String): Call<ResponseBody>
}
