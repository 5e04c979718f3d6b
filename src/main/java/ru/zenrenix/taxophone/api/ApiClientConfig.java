package ru.zenrenix.taxophone.api;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import ru.zenrenix.taxophone.provider.errors.ErrorLogger;

/**
 * Logs each request and the status of its response under the API name, while logging is on.
 * Added after the header interceptors, it sees the headers they set.
 */
public class ApiClientConfig implements Interceptor {
    private final String apiName;

    public ApiClientConfig(String apiName) {
        this.apiName = apiName;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        ErrorLogger logger = ErrorLogger.getInstance();
        if (!logger.isLoggingEnabled()) {
            return chain.proceed(request);
        }

        logger.logRequest(request, apiName);
        long start = System.nanoTime();
        Response response = chain.proceed(request);
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        logger.log(ApiClientConfig.class, apiName, String.format(Locale.US, "<-- %d %s (%d ms)",
                response.code(), response.request().url(), tookMs));
        return response;
    }
}
