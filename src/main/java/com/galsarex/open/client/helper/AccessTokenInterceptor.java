/*
 * Keeps a cached access token and adds it as an x-access-token header to requests passing through
 * an OkHttp client. Before each request it checks whether the token is missing or near expiry, and
 * if so fetches a new one through SecurityApi with the app id and secret from the settings. The
 * check runs again inside a lock on this instance, so concurrent requests cause only one fetch,
 * and the volatile fields let other threads see the new token.
 */
package com.galsarex.open.client.helper;

import com.galsarex.usagemetering.api.SecurityApi;
import com.galsarex.usagemetering.client.model.OpenApiResponse;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessTokenInterceptor implements Interceptor {

    private static Logger logger = LoggerFactory.getLogger(UsageHelper.class);
    private final SecurityApi securityApi;
    private final long period;
    private final GalsaRexOpenApiSettings galsaRexOpenApiSettings;
    private volatile String accessToken;
    private volatile long lastRefreshTime = 0;

    public AccessTokenInterceptor(GalsaRexOpenApiSettings galsaRexOpenApiSettings, SecurityApi securityApi, long period) {
        this.securityApi = securityApi;
        this.period = period;
        this.galsaRexOpenApiSettings = galsaRexOpenApiSettings;
    }

    public void refreshToken() throws IOException {
        OpenApiResponse response = securityApi.getAccessToken(galsaRexOpenApiSettings.getAppId(), galsaRexOpenApiSettings.getAppSecret()).execute().body();
        accessToken = (String) response.getResult();
        lastRefreshTime = System.currentTimeMillis();
    }

    public void refreshTokenIfNecessary(int retryCount) {
        if (needRefresh()) {
            synchronized (this) {
                if (needRefresh()) {
                    try {
                        refreshToken();
                    } catch (Exception e) {
                        // retryCount counts further attempts: intercept passes 1, so a failed
                        // fetch is tried once more and then only logged, leaving the old token, or
                        // none, in place.
                        if (retryCount <= 0) {
                            logger.error("get token failed: {}", e.getMessage());
                        } else {
                            retryCount--;
                            refreshTokenIfNecessary(retryCount);
                        }
                    }
                }
            }
        }
    }

    /**
     * period is the token lifetime in seconds; with the 7200 that UsageHelper passes, a refresh
     * starts once more than (7200 - 600) * 1000 = 6,600,000 ms have passed since the last fetch.
     */
    private boolean needRefresh() {
        //600秒缓冲时间
        return accessToken == null ||
                lastRefreshTime == 0 ||
                System.currentTimeMillis() - lastRefreshTime > (period - 600) * 1000;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        refreshTokenIfNecessary(1);
        Request.Builder builder = chain.request().newBuilder();
        if (accessToken != null) {
            builder.header("x-access-token", accessToken);
        }
        return chain.proceed(builder.build());
    }

}
