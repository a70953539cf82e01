/*
 * Asks a model server by POST for the current data of one named model and passes the parsed result
 * to the subclass through onModelReady. requestModel sets the loading flag on the calling thread.
 * Then, on the poster thread, it builds a JSON body from device fields, the algorithm name and the
 * area from getModelId and getAreaLevel, and sends it with an asynchronous HttpClient call. The
 * response callback parses the bytes with og.a, stores the returned version as the model's ETag
 * when needUpdate is set, and clears loading.
 */
package app.model;

import app.ServiceLocator;
import app.device.DeviceInfo;
import app.download.HttpClient;
import app.download.HttpRequest;
import app.download.NetworkResponse;
import app.handler.MessageHandler;
import app.handler.ThreadLooper;
import app.logging.Logger;
import app.storage.SettingsStore;

import com.amap.api.col._3sl.og;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ModelLoader {
    public MessageHandler poster;
    private String modelName;
    private String url;
    /**
     * volatile because it is set by the caller of requestModel and cleared from the HttpClient
     * callback or the poster thread.
     */
    private volatile boolean loading;

    public abstract int getAreaLevel();

    public abstract int getModelId();

    public abstract void onModelReady(boolean modelReady, long version, String modelData);

    public ModelLoader(ThreadLooper looper, String modelName, String url) {
        this.modelName = modelName;
        this.url = url;
        poster = ServiceLocator.getInstance().createHandler(looper, null);
    }

    /**
     * Keyed by modelName, so loaders sharing a name share one stored version.
     */
    private String loadETag() {
        return SettingsStore.get("model_eTag_" + modelName, "");
    }

    /**
     * Same as requestModel(false), so the stored version goes into the request.
     */
    public void reload() {
        requestModel(false);
    }

    private void saveETag(String eTag) {
        SettingsStore.put("model_eTag_" + modelName, eTag);
    }

    public void requestModel(final boolean forceDownload) {
        // A second request while one is pending returns at once; it is not queued and produces no
        // callback.
        if (loading) {
            return;
        }

        // Set before posting, so a call made right after this one is already refused even before
        // the runnable starts.
        loading = true;
        poster.post(new Runnable() {
            public void run() {
                try {
                    final HttpRequest request = new HttpRequest();
                    request.addHeader("Content-Type", "application/octet-stream");
                    request.addCryptoHeaders();
                    request.url = url;
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("adiu", DeviceInfo.getAdiu());
                    jsonObject.put("oaid", DeviceInfo.getOaid());
                    jsonObject.put("diu", DeviceInfo.getDiu());
                    jsonObject.put("utdid", DeviceInfo.getUtdid());
                    jsonObject.put("brand", DeviceInfo.getBrand());
                    jsonObject.put("model", DeviceInfo.getModel());
                    jsonObject.put("brand", DeviceInfo.getVendor());
                    jsonObject.put("osVer", DeviceInfo.getOsVersion());
                    jsonObject.put("productVer", DeviceInfo.getProductVersion());
                    jsonObject.put("productName", DeviceInfo.getProductName());
                    jsonObject.put("adcode", DeviceInfo.getAdcode());
                    JSONObject algorithm = new JSONObject();
                    algorithm.put("name", modelName);
                    algorithm.put("version", "1.0.00");
                    JSONArray algorithms = new JSONArray();
                    algorithms.put(algorithm);
                    JSONObject modelObject = new JSONObject();
                    modelObject.put("algName", modelName);
                    // forceDownload sends an empty version in place of the stored one; otherwise
                    // the value last saved by saveETag is sent.
                    modelObject.put("version", forceDownload ? "" : loadETag());
                    JSONArray modelArray = new JSONArray();
                    modelArray.put(modelObject);
                    JSONObject areaObject = new JSONObject();
                    areaObject.put("id", getModelId());
                    areaObject.put("modelVersionList", modelArray);
                    JSONArray areaArray = new JSONArray();
                    areaArray.put(areaObject);
                    JSONObject requestBody = new JSONObject();
                    requestBody.put("license", "YOUR_LICENSE_KEY");
                    requestBody.put("common", jsonObject);
                    requestBody.put("algorithmList", algorithms);
                    requestBody.put("areaLevel", getAreaLevel());
                    requestBody.put("areaList", areaArray);
                    // getBytes with no argument uses the platform default charset.
                    request.body = requestBody.toString().getBytes();
                    ServiceLocator.getHttpClient().post(request, new HttpClient.NetworkCallback() {
                        public void onResponse(NetworkResponse response, HttpRequest request) {
                            // A null response is logged as "no res"; anything short of status 200
                            // with bytes is only logged and skips onModelReady, while loading is
                            // still cleared below.
                            Logger.info("ModelLoader", "model download response:" + (response == null ? "no res" : Integer.valueOf(response.statusCode)));
                            if (response != null && response.bytes != null && response.statusCode == 200) {
                                try {
                                    og proModelInfo = og.a(response.bytes);
                                    // The checks run in order: r() must be 200, then q() on the
                                    // whole result and then on b(0) must be positive; each failure
                                    // logs its own message and onModelReady is not called.
                                    if (proModelInfo.r() != 200) {
                                        Logger.error("ModelLoader", "model info error：" + proModelInfo.r() + "," + proModelInfo.s());
                                    } else if (proModelInfo.q() <= 0) {
                                        Logger.error("ModelLoader", "model algorithm is 0");
                                    } else if (proModelInfo.b(0).q() <= 0) {
                                        Logger.error("ModelLoader", "model data is 0");
                                    } else {
                                        long version = proModelInfo.b(0).b(0).u();
                                        // needUpdate is the inverse of s() on b(0).b(0); only then
                                        // is version saved, as decimal text, so 42 becomes "42"
                                        // and goes into the next non-forced request's version
                                        // field.
                                        boolean needUpdate = !proModelInfo.b(0).b(0).s();
                                        String modelData = proModelInfo.b(0).b(0).t();
                                        Logger.info("ModelLoader", "model ready to load. isModified:" + needUpdate + ", setting:" + modelData + ", version:" + version);
                                        if (needUpdate) {
                                            saveETag(version + "");
                                        }
                                        // Called for both values of needUpdate, so the subclass
                                        // also receives false with the version and data.
                                        onModelReady(needUpdate, version, modelData);
                                    }
                                } catch (Throwable throwable) {
                                    // Parsing errors are caught here, so loading is still cleared
                                    // after them.
                                    Logger.logException("ModelLoader", throwable);
                                }
                            }
                            loading = false;
                        }
                    });
                } catch (Throwable throwable) {
                    // Covers failures while building or sending the request, where no response
                    // callback will come to clear the flag.
                    loading = false;
                    Logger.logException("ModelLoader", throwable);
                }
            }
        });
    }
}
