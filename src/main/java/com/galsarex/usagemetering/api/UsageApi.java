/*
 * Retrofit endpoint that POSTs one Usage record as a JSON body to api/v1/usages; UsageHelper calls
 * it for first sends and for retries.
 */
package com.galsarex.usagemetering.api;

import com.galsarex.usagemetering.client.model.Response;
import com.galsarex.usagemetering.client.model.Usage;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface UsageApi {

    @Headers("Content-Type:application/json")
    @POST("api/v1/usages")
    Call<Response> apiV1UsagesPost(@Body Usage body);

}
