/*
 * Redirects each request to a server chosen from the last segment of its URL path, replacing only
 * the host and port. The scheme, path and query are kept. The two address-search endpoints go to a
 * proxy address from AddressSearchRepository while its ZenreNix source flag is on. Listed
 * endpoints go to the client or main service, each built from string resources on first use and
 * cached in a field. Any other endpoint is logged and sent to the main service. getBaseUrl()
 * builds a starting URL on the main service.
 */
package ru.zenrenix.taxophone.api.zenrenix.interceptor;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.model.ServerAddress;
import ru.zenrenix.taxophone.provider.address3.AddressSearchRepository;

public class UrlSelectionInterceptor implements Interceptor {
    /**
     * Null until first requested, then reused for every later request handled by this interceptor
     * instance.
     */
    private ServerAddress mainService;
    private ServerAddress clientService;

    private ServerAddress resolveService(String service) {
        return selectService(service);
    }

    /**
     * Read on every call and not cached, so a changed setting applies to the next request.
     * "host:8443" gives host and 8443, and "host" gives host and 443. A value with more colons,
     * such as "a:b:c", uses only the first two parts.
     */
    private ServerAddress createProxyService() {
        final String addressSetting = AddressSearchRepository.getInstance().getTmAddress();
        String[] setting = addressSetting.split(":");

        // Without an explicit port the default HTTPS port is used
        if (setting.length == 1) setting = new String[] {setting[0], "443"};

        return new ServerAddress(setting[0], setting[1]);
    }

    /**
     * Matches the whole segment exactly, and a name not listed falls out of the switch. The proxy
     * endpoints are handled before this method is reached.
     */
    private ServerAddress selectService(String path) {
        switch (path) {
            case "get_my_orders":
            case "get_server_time":
            case "get_crew_groups":
            case "get_requirements":
            case "get_options":
            case "get_taxi_info":
            case "get_client_info":
            case "get_group": {
                return getClientService();
            }

            case "fast_auth":
            case "check_auth":
            case "start_auth":
            case "finish_auth":
            case "get_car_photo":
            case "create_order":
            case "cancel_order":
            case "set_crew":
            case "calc_order_cost":
            case "get_order_state":
            case "feed_back":
            case "get_optimal_crews":
            case "get_crews_coords":
            case "set_order_payment_details":
            case "get_news":
            case "get_news_version":
            case "check_code":
            case "options":
            case "client_is_coming":
            case "connect_client_and_driver":
            case "update_order":
            case "get_driver_photo":
            case "get_order_cancel_reasons":
            case "get_orders_history":
            case "delete_order_from_history":
            case "add_bank_card":
            case "delete_bank_card":
            case "get_crews_tracks": {
                return getMainService();
            }
        }

        // Unknown endpoints still get a server so the request is not dropped, but each one is
        // logged for follow-up.
        String errorMessage = String.format("Need to define URL for endpoint: %s", path);
        Log.e("ProxyUrlSelectionInterc", errorMessage);
        return getMainService();
    }

    private ServerAddress getMainService() {
        if (mainService == null) {
            final Context context = TaxophoneApplication.a();
            mainService = new ServerAddress(context.getString(R.string.service_address), context.getString(R.string.service_port));
        }

        return mainService;
    }

    private ServerAddress getClientService() {
        if (clientService == null) {
            final Context context = TaxophoneApplication.a();
            clientService = new ServerAddress(context.getString(R.string.client_service_address), context.getString(R.string.client_service_port));
        }

        return clientService;
    }

    public String getBaseUrl() {
        String apiVersion = TaxophoneApplication.a().getString(R.string.api_version);
        return String.format("https://%1$s:%2$s/taxi_caller_api/%3$s/", getMainService().getHost(), getMainService().getPort(), apiVersion);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Takes the last path segment. A URL ending in "/" has an empty last segment, which
        // matches nothing and goes to the main service.
        List<String> segments = chain.request().url().pathSegments();
        String path = segments.get(segments.size() - 1);

        // Address search requests go through the proxy when ZenreNix is the address source
        final ServerAddress server;
        if ((path.equals("get_addresses_in_radius") || path.equals("get_addresses_like")) && AddressSearchRepository.getInstance().isZenreNixSourceEnabled()) {
            server = createProxyService();
        } else {
            server = resolveService(path);
        }

        // parseInt throws NumberFormatException when the port text is not a number, and that
        // exception escapes intercept().
        HttpUrl url = request.url().newBuilder()
                .host(server.getHost())
                .port(Integer.parseInt(server.getPort()))
                .build();

        Object tag = request.tag();
        // A tag equal to the request itself is cleared, so the rebuilt request does not carry the
        // old request as its tag. Any other tag is copied over.
        Object newTag = request.equals(tag) ? null : tag;
        request = request.newBuilder().url(url).tag(newTag).build();

        return chain.proceed(request);
    }
}
