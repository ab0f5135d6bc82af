package com.galsarex.open.client.helper;

/**
 * The open API's address (Retrofit's base URL, ending in "/") and the app credentials that
 * AccessTokenInterceptor exchanges for an access token.
 */
public class GalsaRexOpenApiSettings {

    /**
     * Values are kept exactly as given, with no checks for null or for the trailing "/".
     */
    private final String apiAddress;
    private final String appId;
    private final String appSecret;

    public GalsaRexOpenApiSettings(String apiAddress, String appId, String appSecret) {
        this.apiAddress = apiAddress;
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public String getApiAddress() {
        return apiAddress;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

}
