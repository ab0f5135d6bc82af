/*
 * Drives UsageHelper against a MockWebServer whose queued replies go out in order of arrival, then
 * reads back the recorded requests to check the token fetch, the x-access-token header, the JSON
 * body, and when failed calls are retried, sent without a token or dropped. JUnit makes a new
 * instance per test, so each test gets its own server, which tearDown shuts down.
 */
package com.galsarex.open.client.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galsarex.usagemetering.client.model.Usage;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Test;

public class UsageHelperTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * Reading server.url in a field initializer ties the settings to this instance's server; the
     * trailing slash keeps it usable as Retrofit's base URL.
     */
    private final GalsaRexOpenApiSettings settings =
            new GalsaRexOpenApiSettings(server.url("/").toString(), "app", "secret");

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static Usage usage(String productCode) {
        Usage usage = new Usage();
        usage.setProductCode(productCode);
        usage.setQuantity(3);
        usage.setTimestamp(1000L);
        return usage;
    }

    /**
     * Waits at most five seconds and gives null on timeout, so a missing request fails the test at
     * the next call on the result instead of hanging.
     */
    private RecordedRequest take() throws InterruptedException {
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    @Test
    public void sendsUsageWithCachedToken() throws Exception {
        // Replies go out in arrival order: the token fetch gets tok-1, and each usage POST gets an
        // empty JSON object.
        server.enqueue(new MockResponse().setBody("{\"result\":\"tok-1\"}"));
        server.enqueue(new MockResponse().setBody("{}"));
        server.enqueue(new MockResponse().setBody("{}"));
        UsageHelper helper = new UsageHelper(settings);

        helper.sendUsages(usage("p1"));
        RecordedRequest token = take();
        assertEquals("POST", token.getMethod());
        assertEquals("/security/access-token?corp_id=app&corp_secret=secret", token.getPath());
        RecordedRequest sent = take();
        assertEquals("POST /api/v1/usages HTTP/1.1", sent.getRequestLine());
        assertEquals("tok-1", sent.getHeader("x-access-token"));
        assertEquals("{\"productCode\":\"p1\",\"quantity\":3,\"timestamp\":1000}", sent.getBody().readUtf8());

        // The second send goes straight to the usage endpoint; with only three requests in all,
        // the cached tok-1 was reused, not fetched again.
        helper.sendUsages(usage("p2"));
        sent = take();
        assertEquals("/api/v1/usages", sent.getPath());
        assertEquals("tok-1", sent.getHeader("x-access-token"));
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void retriesFailedSendThenGivesUp() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"result\":\"tok-1\"}"));
        // Each disconnect reply drops the connection once the request is read, so the usage POST
        // fails with no response at all.
        for (int i = 0; i < 4; i++) {
            server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        }
        new UsageHelper(settings, 2, 16, 5 * 1024 * 1024).sendUsages(usage("p1"));

        // Skips the token fetch; exactly three usage attempts are then expected, and the null
        // shows that no further attempt arrives within a second.
        take();
        for (int attempt = 0; attempt < 3; attempt++) {
            assertEquals("/api/v1/usages", take().getPath());
        }
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void retriesSendAnsweredWithErrorStatus() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"result\":\"tok-1\"}"));
        // A 500 reply counts as a failed send, so a second POST follows and gets the empty-object
        // reply.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("{}"));
        new UsageHelper(settings).sendUsages(usage("p1"));

        take();
        assertEquals("/api/v1/usages", take().getPath());
        assertEquals("/api/v1/usages", take().getPath());
    }

    @Test
    public void dropsUsagePastQueueCap() throws Exception {
        // No replies are queued; with the last argument 0 the usage never reaches the server, not
        // even as a token fetch.
        new UsageHelper(settings, 2, 16, 0).sendUsages(usage("p1"));

        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void sendsWithoutTokenWhenNoneCanBeFetched() throws Exception {
        // Two failed token fetches, yet the usage still goes out, carrying no x-access-token
        // header.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("{}"));
        new UsageHelper(settings).sendUsages(usage("p1"));

        assertTrue(take().getPath().startsWith("/security/access-token"));
        assertTrue(take().getPath().startsWith("/security/access-token"));
        RecordedRequest sent = take();
        assertEquals("/api/v1/usages", sent.getPath());
        assertNull(sent.getHeader("x-access-token"));
    }

    @Test
    public void retriesTokenFetchOnce() throws Exception {
        // One failed fetch followed by a good one, so the usage carries tok-2 from the second
        // attempt.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("{\"result\":\"tok-2\"}"));
        server.enqueue(new MockResponse().setBody("{}"));
        new UsageHelper(settings).sendUsages(usage("p1"));

        take();
        take();
        assertEquals("tok-2", take().getHeader("x-access-token"));
    }

}
