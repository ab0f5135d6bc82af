/*
 * Sends usage records asynchronously to the usage endpoint through a shared OkHttp client whose
 * interceptor adds an access token. sendUsages drops a record, logging its JSON body, when the
 * dispatcher's queued calls already take more than maxInQueueBytes of memory. Otherwise it
 * enqueues the call with a UsageCallback, which re-sends the same record on failure until its
 * retries run out. A JVM shutdown hook waits for in-flight sends and logs the bodies of any that
 * never finished.
 */
package com.galsarex.open.client.helper;

import com.galsarex.usagemetering.api.SecurityApi;
import com.galsarex.usagemetering.api.UsageApi;
import com.galsarex.usagemetering.client.ApiClient;
import com.galsarex.usagemetering.client.model.Response;
import com.galsarex.usagemetering.client.model.Usage;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jdk.nashorn.internal.ir.debug.ObjectSizeCalculator;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import okio.Buffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Callback;
import retrofit2.HttpException;

public class UsageHelper {

    private static Logger logger = LoggerFactory.getLogger(UsageHelper.class);
    private final ApiClient apiClient;
    private final UsageApi usageApi;
    private final SecurityApi securityApi;
    private GalsaRexOpenApiSettings settings;
    private OkHttpClient okHttpClient;
    private int retryCount;
    private int maxRequests;
    private long maxInQueueBytes;

    public UsageHelper(GalsaRexOpenApiSettings settings) {
        // Defaults are two retries, 16 concurrent requests, and a queue limit of 5 * 1024 * 1024 =
        // 5,242,880 bytes.
        this(settings, 2, 16, 5 * 1024 * 1024);
    }

    public UsageHelper(GalsaRexOpenApiSettings settings, int retryCount, int maxRequests, long maxInQueueBytes) {
        this.retryCount = retryCount;
        this.maxRequests = maxRequests;
        this.settings = settings;
        this.maxInQueueBytes = maxInQueueBytes;
        // The token client is not given the OkHttpClient built below, so token requests do not
        // pass back through AccessTokenInterceptor.
        ApiClient securityApiClient = new ApiClient();
        securityApiClient.getAdapterBuilder().baseUrl(settings.getApiAddress());
        securityApi = securityApiClient.createService(SecurityApi.class);

        apiClient = new ApiClient();
        apiClient.getAdapterBuilder().baseUrl(settings.getApiAddress());
        // This must run after settings and securityApi are assigned, because buildOkHttpClient
        // passes both to the interceptor.
        okHttpClient = buildOkHttpClient();
        apiClient.configureFromOkclient(okHttpClient);
        usageApi = apiClient.createService(UsageApi.class);

        addShutdownHook();
    }

    private void addShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {

            Dispatcher dispatcher = okHttpClient.dispatcher();
            if (dispatcher.queuedCallsCount() > 0 || dispatcher.runningCallsCount() > 0) {
                try {
                    logger.info("sending usage summary info:{ runningCallsCount: {}, queuedCallsCount: {}}", dispatcher.runningCallsCount(), dispatcher.queuedCallsCount());
                    CountDownLatch countDownLatch = new CountDownLatch(1);
                    dispatcher.setIdleCallback(countDownLatch::countDown);
                    // The last call may have ended before the callback was set.
                    if (dispatcher.runningCallsCount() == 0 && dispatcher.queuedCallsCount() == 0) {
                        countDownLatch.countDown();
                    }
                    // Waits at most 30 seconds; calls still unfinished after that are only logged,
                    // not waited on further.
                    countDownLatch.await(30, TimeUnit.SECONDS);
                    //打印send失败的请求内容
                    for (Call call : dispatcher.queuedCalls()) {
                        logSendFailedRequestBody("jvm exit, awaiting execution ", call.request().body());
                    }
                    for (Call call : dispatcher.runningCalls()) {
                        logSendFailedRequestBody("jvm exit, being executed ", call.request().body());
                    }

                    logger.info("jvm exit, sending usage summary info:{ runningCallsCount: {}, queuedCallsCount: {} }", dispatcher.runningCallsCount(), dispatcher.queuedCallsCount());
                } catch (Exception e) {

                }
            }
        }, "wait-usage-sending-thread"));
    }

    private OkHttpClient buildOkHttpClient() {
        // A period of 2 * 60 * 60 = 7200 seconds means tokens are refetched after 6600 seconds.
        // The pool keeps up to 30 idle connections for 30 seconds each.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new AccessTokenInterceptor(settings, securityApi, 2 * 60 * 60))
                .readTimeout(5, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(30, 30, TimeUnit.SECONDS))
                .build();
        okHttpClient.dispatcher().setMaxRequests(maxRequests);
        // The per-host limit equals the overall one because every call made here goes to the
        // single configured API address.
        okHttpClient.dispatcher().setMaxRequestsPerHost(maxRequests);
        return okHttpClient;
    }

    public void sendUsages(Usage usage) {
        // The call is created before the size check so that a dropped record's request body can
        // still be logged.
        retrofit2.Call<Response> responseCall = usageApi.apiV1UsagesPost(usage);
        // The limit applies to the estimated memory footprint of the queued-calls list in bytes,
        // not to a count of calls, and running calls are not included.
        if (ObjectSizeCalculator.getObjectSize(okHttpClient.dispatcher().queuedCalls()) > maxInQueueBytes) {
            logSendFailedRequestBody("Exceeding the queue length, discard ", responseCall.request().body());
            return;
        }
        responseCall.enqueue(new UsageCallback(usage, retryCount));
    }

    private void logSendFailedRequestBody(String msg, RequestBody requestBody) {
        try {
            if(requestBody == null) { return; }
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            // The body is serialized into an in-memory buffer and decoded as UTF-8 so the record
            // can be recovered from the log.
            byte[] bytes = buffer.readByteString().toByteArray();
            logger.error("{}, usage info: {}",  msg, new String(bytes, Charset.forName("utf-8")));
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * One callback instance serves one record across all its attempts, so failedCounts accumulates
     * over retries: with retryCounts 2 the record is sent at most three times.
     */
    class UsageCallback implements Callback<Response> {
        private final int retryCounts;
        private int failedCounts;
        private Usage usage;

        public UsageCallback(Usage usage, int retryCounts) {
            this.usage = usage;
            this.retryCounts = retryCounts;
            failedCounts = 0;
        }

        @Override
        public void onResponse(retrofit2.Call<Response> call, retrofit2.Response<Response> response) {
            logger.trace("responseMessage: {}", response.message());
            // An error status is a failed send: it is retried, then logged, like any other failure.
            if (!response.isSuccessful()) {
                onFailure(call, new HttpException(response));
            }
        }

        @Override
        public void onFailure(retrofit2.Call<Response> call, Throwable t) {
            if (failedCounts < retryCounts) {
                failedCounts++;
                logger.info("failure: {}, will retry : {}", t.getMessage(), failedCounts);
                // A fresh call is built because a Retrofit call can be executed only once. Retries
                // skip the queue-size check in sendUsages.
                usageApi.apiV1UsagesPost(usage).enqueue(this);
            } else {
                //打印不再重试的错误消息
                logger.error(t.getMessage());
                // The body comes from the last attempt's call, which carries the same record as
                // the first.
                logSendFailedRequestBody("send failed ", call.request().body());
            }
        }
    }

}
