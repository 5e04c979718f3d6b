/*
 * Adds the same headers to every request on the chain. The TM key is added only when the request
 * has none, so a key set earlier in the chain is kept. Platform id and User-Agent always
 * overwrite. The User-Agent is built from the device brand, model, Android release and screen
 * density.
 */
package ru.zenrenix.taxophone.api.zenrenix.interceptor;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.city.CityRepository;

public class HeaderInterceptor implements Interceptor {
    @Override
    public okhttp3.Response intercept(Chain chain) throws IOException {
        CityRepository repository = CityRepository.getInstance();
        String apiKey = repository.getApiKey();
        // An empty string replaces null because OkHttp rejects null header values.
        if (apiKey == null) apiKey = "";

        final Request request = chain.request();
        Request.Builder builder = request.newBuilder();

        if (request.header("X-TM-Key") == null) {
            builder.header("X-TM-Key", apiKey);
        }

        builder.header("X-Platform-Id", "android");

        final String brand = android.os.Build.BRAND;
        final String model = android.os.Build.MODEL;
        final String androidVersion = android.os.Build.VERSION.RELEASE;
        float scale = TaxophoneApplication.a().getResources().getDisplayMetrics().density;
        // Locale.US keeps a dot as the decimal separator, and %.02f prints two decimals; for
        // example, a density of 2.0 gives "Scale/2.00".
        String userAgent = String.format(Locale.US, "TMTaxiCaller/%s (%s %s; Android %s; Scale/%.02f)", "9.1.0-202001301517", brand, model,
                androidVersion, scale);
        builder.header("User-Agent", userAgent);

        return chain.proceed(builder.build());
    }
}
