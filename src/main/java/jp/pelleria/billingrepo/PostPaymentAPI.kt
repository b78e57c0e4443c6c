package jp.pelleria.billingrepo

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST
import rx.Observable

interface PostPaymentAPI {
    /**
     * Posts a Play purchase's receipt and signature with the selected bonus; the cookie string
     * goes as the Cookie header.
     */
    @FormUrlEncoded
    @POST("api/payment/save")
    fun save(@Header("Cookie") cookieString: String, @Field("receipt") receipt: String, @Field("signature") signature: String, @Field("bonusId") bonusId: Int): Observable<PostPaymentResponse>
}

class PostPaymentResponse(val isSuccess: Boolean, val isOutOfAppPurchase: Boolean)
