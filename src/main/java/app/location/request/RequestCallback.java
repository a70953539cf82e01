/*
 * Single hook that LocationNetworkCallback calls with the request, possibly null, before handling
 * each response.
 */
package app.location.request;

public interface RequestCallback {
    void onPrepare(LocationRequest request);
}
