/*
 * Sends location requests to a fixed pre-release proxy in place of the normal APS endpoint.
 * buildUrl ignores both overseas flags and the request's version. It always uses the base address
 * with "5.9", then appends the same parameters as the APS variant. buildBody builds the message
 * through RequestBuilder instead.
 */
package app.location.request;

import app.device.DeviceInfo;
import app.download.SdkParams;
import app.location.config.LocateConfig;
import app.location.protocol.RequestBuilder;

import com.amap.api.col._3sl.fd;

public class PreviewLocationRequest extends BaseLocationRequest {

    private String baseUrl = "https://pre-proxy.example/aloc_wanxiang_rest/app-default/std?" +
            "&q=0" +
            "&ver=";

    @Override
    protected String buildUrl(LocationRequest request, boolean isOverseaTest, boolean overseaPrivate) {
        StringBuilder sb = new StringBuilder();

        sb.append(baseUrl + "5.9");

        sb.append("&rt=pb");
        sb.append(SdkParams.buildUrlParams());
        sb.append("&csid=");
        sb.append(request.getSessionId());

        if (request.isSendLanguage()) {
            sb.append("&language=");
            sb.append(DeviceInfo.getLanguage());
        }

        return sb.toString();
    }

    /**
     * Unlike the APS body, no "et" header is set and priority is not passed on. A null message is
     * turned into an IllegalStateException, so callers never get a null body.
     */
    @Override
    protected byte[] buildBody(LocationRequest request) throws Exception {
        boolean needCache = request.isUseCache();
        boolean needGps = request.isSendLanguage();
        boolean serviceV2 = request.isUseEncryption();

        //差异化部分数据构造
        fd apsReqMsg = RequestBuilder.buildLocateRequest(
                request.getFps(),
                request.getBody(),
                request.getHistory(),
                request.getChannel(),
                LocateConfig.signKey,
                needCache,
                needGps,
                serviceV2,
                request.getRetryCount());
        if (apsReqMsg == null) {
            throw new IllegalStateException("Failed to build ApsReqMsg");
        }

        return apsReqMsg.h();
    }
}
