/*
 * Performs blocking HTTP GETs inside runnables handed to o.a and reports a numeric result code
 * through a callback. downloadFile streams a 200 body to a file and, for a DownloadCallback, also
 * returns the ETag and checks Content-Length; fetchString reads the body as a string. Both use a
 * labeled try, so each early exit sets resultCode and falls through to the shared stream closing
 * and a single callback call. Codes: 1 success, 2 old file not deletable, 3 cancelled or length
 * mismatch, 4 no response, 5 no stream, 6 status 400 or above, 7 exception, 8 other non-200
 * status.
 */
package app.download;

import app.ServiceLocator;

import com.amap.location.support.util.e;
import com.amap.location.support.util.o;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class HttpDownloader {
    /**
     * Serialises file writing and output-stream closing across every download sharing this
     * instance, so two downloads to one path cannot interleave bytes.
     */
    private final Object lock = new Object();

    public void downloadFile(final HttpRequest request, final String outputPath, final ErrorCallback callback) {
        o.a(new Runnable() {
            public void run() {
                // Only a DownloadCallback gets the ETag, the 304 shortcut and the length check; a
                // plain ErrorCallback receives just onError with the code.
                DownloadCallback downloadCallback = (callback instanceof DownloadCallback) ? (DownloadCallback) callback : null;
                int resultCode;
                int responseCode = 0;
                String eTag = "";
                Throwable error = null;
                InputStream inputStream = null;
                BufferedOutputStream outputStream = null;
                download:
                try {
                    // Checked before the request, so a cancelled callback costs no network call.
                    if (callback.isCancelled()) {
                        resultCode = 3;
                        break download;
                    }

                    // Overrides HttpRequest's default of true for every download made here.
                    request.useCache = false;
                    NetworkResponse response = ServiceLocator.getHttpClient().get(request);
                    if (response == null) {
                        resultCode = 4;
                        break download;
                    }

                    responseCode = response.statusCode;
                    // Rejected before headers are read, so a 404 reports code 6 with statusCode
                    // 404 and an empty ETag.
                    if (responseCode >= 400) {
                        resultCode = 6;
                        break download;
                    }

                    long contentLength = 0;
                    if (downloadCallback != null) {
                        eTag = response.getHeader("ETag");

                        // For a DownloadCallback a 304 counts as code 1, with the ETag and no file
                        // write; a plain ErrorCallback instead gets code 5 with no stream, or 8
                        // otherwise.
                        if (responseCode == 304) {
                            resultCode = 1;
                            break download;
                        }

                        try {
                            // A missing, unparsable or above-int-range Content-Length leaves
                            // contentLength at 0, which turns off the length check below.
                            contentLength = Integer.parseInt(response.getHeader("Content-Length"));
                        } catch (Exception e) {
                        }
                    }

                    inputStream = response.stream;
                    if (inputStream == null) {
                        resultCode = 5;
                        break download;
                    }

                    if (responseCode != 200) {
                        resultCode = 8;
                        break download;
                    }

                    synchronized (lock) {
                        File outputFile = new File(outputPath);
                        // The old file must go first because the stream below opens in append
                        // mode; if the delete fails, the old file is kept and code 2 is returned.
                        if (outputFile.exists() && !outputFile.delete()) {
                            resultCode = 2;
                            break download;
                        }

                        outputStream = new BufferedOutputStream(new FileOutputStream(outputFile, true));
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            // Cancellation is checked between 4096-byte reads; breaking out here
                            // leaves the partial file on disk for the caller to handle.
                            if (callback.isCancelled()) {
                                resultCode = 3;
                                break download;
                            }
                            outputStream.write(buffer, 0, bytesRead);
                        }
                        outputStream.flush();

                        long fileLength = outputFile.length();
                        // With Content-Length 1000, a 1000-byte file gives code 1 and a 998-byte
                        // file gives 3.
                        boolean isSuccess = contentLength <= 0 || fileLength == contentLength;
                        // a length mismatch is reported like a cancellation
                        resultCode = isSuccess ? 1 : 3;
                    }
                } catch (Throwable throwable) {
                    // Catches Throwable, so even errors become code 7 with the throwable passed
                    // on; any partial file stays on disk.
                    resultCode = 7;
                    error = throwable;
                }

                // Closed under the lock so it cannot overlap another download's write section;
                // both streams, possibly null, reach e.a on every exit path.
                synchronized (lock) {
                    e.a(outputStream);
                }
                e.a((Closeable) inputStream);

                if (downloadCallback != null) {
                    // The ETag is passed only with code 1, so a failed download never hands a new
                    // ETag to the caller.
                    downloadCallback.onDownloadResult(resultCode, responseCode, resultCode == 1 ? eTag : "", error);
                } else {
                    callback.onError(resultCode, responseCode, error);
                }
            }
        });
    }

    public void fetchString(final HttpRequest request, final StringCallback callback) {
        o.a(new Runnable() {
            public void run() {
                int resultCode;
                int responseCode = 0;
                String content = "";
                Throwable error = null;
                InputStream inputStream = null;
                fetch:
                try {
                    // Same early-exit codes as downloadFile but with no 304 or non-200 check: any
                    // status below 400 that has a stream, such as 204, is read by e.b and reported
                    // as code 1.
                    if (callback.isCancelled()) {
                        resultCode = 3;
                        break fetch;
                    }

                    request.useCache = false;
                    NetworkResponse response = ServiceLocator.getHttpClient().get(request);
                    if (response == null) {
                        resultCode = 4;
                        break fetch;
                    }

                    responseCode = response.statusCode;
                    if (responseCode >= 400) {
                        resultCode = 6;
                        break fetch;
                    }

                    inputStream = response.stream;
                    if (inputStream == null) {
                        resultCode = 5;
                        break fetch;
                    }

                    content = e.b(inputStream);
                    resultCode = 1;
                } catch (Throwable throwable) {
                    resultCode = 7;
                    error = throwable;
                }
                e.a((Closeable) inputStream);
                callback.onStringResult(resultCode, responseCode, content, error);
            }
        });
    }

    public static abstract class DownloadCallback extends ErrorCallback {
        public abstract void onDownloadResult(int resultCode, int statusCode, String eTag, Throwable error);
    }

    /**
     * isCancelled is private, yet HttpDownloader can call it because nested classes share private
     * access.
     */
    public static abstract class ErrorCallback {
        private volatile boolean cancelled = false;

        private boolean isCancelled() {
            return cancelled;
        }

        public abstract void onError(int errorType, int statusCode, Throwable error);
    }

    public static abstract class StringCallback {
        private volatile boolean cancelled = false;

        private boolean isCancelled() {
            return cancelled;
        }

        public abstract void onStringResult(int resultCode, int statusCode, String content, Throwable error);
    }
}
