/*
 * Implements HttpClient with no network: the gets and posts return null or do nothing, so
 * HttpDownloader reports code 4 while this is the client in use, and callbacks never fire.
 */
package app.download;

public class NoopHttpClient implements HttpClient {
    @Override
    public NetworkResponse get(HttpRequest request) {
        return null;
    }

    @Override
    public void get(HttpRequest request, NetworkCallback callback) {

    }

    @Override
    public NetworkResponse post(HttpRequest request) {
        return null;
    }

    @Override
    public void post(HttpRequest request, NetworkCallback callback) {

    }

    @Override
    public void cancelRequest(HttpRequest request) {

    }
}
