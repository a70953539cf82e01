/*
 * Looks up a stored network response for a request inside a Runnable passed to o.a, and reports
 * the outcome once through ReadCallback.onResult. The result codes are 1 when text was read via
 * e.b, 3 when the callback is cancelled, 4 when no response is found, 5 when the response has no
 * stream, 6 for a status of 400 or more, and 7 when anything throws.
 */
package app.gnss.report;

import app.gnss.core.common.ServiceLocator;
import app.download.HttpRequest;
import app.download.NetworkResponse;

import com.amap.location.support.util.e;
import com.amap.location.support.util.o;

import java.io.InputStream;

public class CacheReader {
    public static abstract class ReadCallback {
        private volatile boolean cancelled = false;

        private boolean isCancelled() {
            return cancelled;
        }

        /**
         * exception is set only with result 7, where data is empty and httpCode is the status read
         * before the failure, or 0 if none was read.
         */
        public abstract void onResult(int result, int httpCode, String data, Throwable exception);
    }

    private CacheReader() {
    }

    /**
     * Volatile so the unlocked first check in getInstance cannot see a partly built instance.
     */
    private static volatile CacheReader instance;
    private static Object lock = new Object();

    public static CacheReader getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new CacheReader();
                }
            }
        }
        return instance;
    }

    public void load(final HttpRequest request, final ReadCallback callback) {
        o.a(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                int code = 0;
                int result;
                String data = "";
                try {
                    //1.cancel
                    if (callback.isCancelled()) {
                        result = 3;
                    } else {
                        //2.not using cache
                        request.useCache = false;

                        //3.cached response
                        NetworkResponse cacheResp = ((ServiceLocator) null)
                                .getResponses().get(request);
                        if (cacheResp == null) {
                            result = 4;
                        } else {
                            code = cacheResp.statusCode;
                            // Statuses of 400 and up skip the stream, so data stays empty while
                            // code still carries the status.
                            if (code >= 400) {
                                result = 6;
                            } else {
                                //4.get from cache
                                is = cacheResp.stream;
                                if (is == null) {
                                    result = 5;
                                } else {
                                    //5.parse stream
                                    data = e.b(is);
                                    result = 1;
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    // e.a gets the stream on both the failure and the normal path, and this return
                    // keeps onResult to a single call.
                    e.a(is);
                    callback.onResult(7, code, "", t);
                    return;
                }

                //6.callback
                e.a(is);
                callback.onResult(result, code, data, null);
            }
        });
    }
}
