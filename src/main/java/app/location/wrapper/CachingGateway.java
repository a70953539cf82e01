/*
 * Wraps another HTTP client and answers requests from a response cache when the cache is enabled,
 * otherwise forwarding to the wrapped client. Every update of the "gateway" config attaches the
 * cache to the shared cache registry. Synchronous get and post store whatever the wrapped client
 * returns. The callback path stores a response only when it is non-null and has status code 0,
 * after the caller's callback has run. Cancellation is passed straight through.
 */
package app.location.wrapper;

import app.download.HttpClient;
import app.download.HttpRequest;
import app.download.NetworkResponse;
import app.download.cache.CacheRegistry;
import app.download.cache.CachedResponse;
import app.download.cache.ResponseCache;

import app.core.config.ConfigListener;
import app.core.config.ConfigManager;
import app.core.ServiceLocator;

public class CachingGateway implements HttpClient {
    private final HttpClient delegate;
    private final ResponseCache cache;

    public CachingGateway(HttpClient delegate) {
        this.delegate = delegate;
        this.cache = new ResponseCache();
        // The listener runs on the locator's looper; each update re-attaches the cache, and an
        // error changes nothing, so the cache keeps its previous state.
        ConfigManager.getInstance().addListener(new ConfigListener("gateway") {
            @Override
            public void onUpdate() {
                CacheRegistry registry = CacheRegistry.getInstance();
                cache.attach(registry);
            }

            @Override
            public void onError() {

            }
        }, ServiceLocator.getLooper());
    }

    @Override
    public void cancelRequest(HttpRequest request) {
        delegate.cancelRequest(request);
    }


    @Override
    public NetworkResponse get(HttpRequest request) {
        if (cache.isEnabled()) {
            CachedResponse cached = cache.lookup(request);
            // On a hit the wrapped client is never called.
            if (cached != null) return cached;
        }
        NetworkResponse response = delegate.get(request);
        // Enabled is checked again after the call, so a cache disabled while the request ran gets
        // no store.
        if (cache.isEnabled()) {
            // This synchronous path stores without checking the response's status code.
            cache.store(response, request);
        }
        return response;
    }

    @Override
    public NetworkResponse post(HttpRequest request) {
        if (cache.isEnabled()) {
            CachedResponse cached = cache.lookup(request);
            if (cached != null) return cached;
        }
        NetworkResponse response = delegate.post(request);
        if (cache.isEnabled()) {
            cache.store(response, request);
        }
        return response;
    }

    private void dispatch(HttpRequest request, NetworkCallback callback, boolean isPost) {
        // A null request or callback makes the call return without invoking anything, so the
        // caller gets no callback.
        if (request == null) return;
        if (callback == null) return;
        if (this.cache.isEnabled()) {
            CachedResponse cached = this.cache.lookup(request);
            if (cached != null) {
                // A cache hit is delivered on the calling thread before returning, and the wrapped
                // client is not used.
                callback.onResponse(cached, request);
                return;
            }
        }
        NetworkCallback wrapper = new NetworkCallback() {
            @Override
            public void onResponse(NetworkResponse response, HttpRequest req) {
                // The caller is notified first; caching happens afterwards and only for a non-null
                // response with status 0 while the cache is still enabled.
                callback.onResponse(response, req);
                if (response != null) {
                    if (response.statusCode == 0 && cache.isEnabled()) {
                        cache.store(response, req);
                    }

                }
            }
        };
        // The flag picks which method of the wrapped client carries the wrapped callback.
        if (isPost) {
            this.delegate.post(request, wrapper);
        } else {
            this.delegate.get(request, wrapper);
        }
    }

    @Override
    public void get(HttpRequest request, NetworkCallback callback) {
        dispatch(request, callback, false);
    }

    @Override
    public void post(HttpRequest request, NetworkCallback callback) {
        dispatch(request, callback, true);
    }
}
