package com.galsarex.usagemetering.client;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services; bodies go out and come back as JSON.
 */
public class ApiClient {

    /**
     * One builder is shared, so its base URL and client must be set before createService.
     */
    private final Retrofit.Builder adapterBuilder = new Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create());

    /**
     * This is the live builder, so changes reach only services created later.
     */
    public Retrofit.Builder getAdapterBuilder() {
        return adapterBuilder;
    }

    /**
     * Services created after this call run on the given client, its interceptors and dispatcher.
     */
    public void configureFromOkclient(OkHttpClient okClient) {
        adapterBuilder.client(okClient);
    }

    /**
     * Each call builds a new Retrofit, which throws if no base URL is set.
     */
    public <S> S createService(Class<S> serviceClass) {
        return adapterBuilder.build().create(serviceClass);
    }

}
