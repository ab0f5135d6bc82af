/*
 * Retrofit endpoints that exchange client credentials for a token, each a JSON-typed POST with the
 * credentials sent as query parameters. AccessTokenInterceptor calls getAccessToken and casts the
 * response's result to the token string.
 */
package com.galsarex.usagemetering.api;

import com.galsarex.usagemetering.client.model.OpenApiResponse;

import retrofit2.Call;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface SecurityApi {

    @Headers("Content-Type:application/json")
    @POST("security/access-token")
    Call<OpenApiResponse> getAccessToken(@Query("corp_id") String appId, @Query("corp_secret") String appSecret);

    @Headers("Content-Type:application/json")
    @POST("security/token")
    Call<OpenApiResponse> getToken(@Query("clientId") String clientId, @Query("clientSecret") String clientSecret);

}
