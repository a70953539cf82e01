/*
 * Turns raw HTTP results into success or failure calls for location requests. onResponse first
 * tells the optional listener that the request is about to be handled. It reports success only
 * when the response code is 0 and LocationResponseV59 yields a location; every other path ends in
 * exactly one onFailure call.
 */
package app.location.request;

import app.download.HttpClient;
import app.download.HttpRequest;
import app.download.NetworkResponse;

import com.amap.location.support.bean.location.AmapLocationNetwork;

/**
 * Abstract callback for HttpClient.NetworkCallback with location-specific parsing
 */
public abstract class LocationNetworkCallback implements HttpClient.NetworkCallback {

    private RequestCallback listener;

    public void setListener(RequestCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(NetworkResponse response, HttpRequest request) {
        LocationRequest locationRequest = null;
        // Requests that are not location requests still flow through, with a null request passed
        // to the listener and to onSuccess or onFailure.
        if (request instanceof LocationRequest) {
            locationRequest = (LocationRequest) request;
        }

        // Notify listener about request preparation
        if (listener != null) {
            listener.onPrepare(locationRequest);
        }

        Exception error = null;
        // Stays -99 when the response itself is null; -98 marks a code-0 response whose body gave
        // no location.
        int errorCode = -99;

        if (response != null) {
            error = response.error;
            errorCode = response.code;

            if (errorCode == 0) {
                // Parse location response
                LocationResponseV59 locationResponse = new LocationResponseV59(response);
                AmapLocationNetwork location = locationResponse.getLocation();

                if (location != null) {
                    // Set server trace ID if available
                    if (locationRequest != null && !com.amap.location.support.util.n.a(locationRequest.getSessionId())) {
                        location.setServerTraceId(locationRequest.getSessionId());
                    }

                    onSuccess(locationResponse, locationRequest);
                    return;
                } else {
                    errorCode = -98;
                    onFailure(error, errorCode, locationRequest);
                    return;
                }
            }
        }

        // Call onFailure
        onFailure(error, errorCode, locationRequest);
    }

    /**
     * Called when request succeeds and location is parsed
     */
    public abstract void onSuccess(LocationResponseV59 response, LocationRequest request);

    /**
     * Called when request fails
     */
    public abstract void onFailure(Exception error, int errorCode, LocationRequest request);
}
