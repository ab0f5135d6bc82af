/*
 * Builds a SecurityApi service from a bare ApiClient aimed at a MockWebServer, then checks both
 * the query the token call sends and the result Gson decodes from the reply.
 */
package com.galsarex.usagemetering.client;

import static org.junit.Assert.assertEquals;

import com.galsarex.usagemetering.api.SecurityApi;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;

public class ApiClientTest {

    @Test
    public void securityServiceReturnsToken() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"result\":\"tok-3\"}"));
        ApiClient apiClient = new ApiClient();
        // The base URL goes on the shared builder before createService, which builds Retrofit from
        // that builder.
        apiClient.getAdapterBuilder().baseUrl(server.url("/"));

        SecurityApi securityApi = apiClient.createService(SecurityApi.class);
        assertEquals("tok-3", securityApi.getToken("client", "s3").execute().body().getResult());
        assertEquals("/security/token?clientId=client&clientSecret=s3", server.takeRequest().getPath());
        server.shutdown();
    }

}
