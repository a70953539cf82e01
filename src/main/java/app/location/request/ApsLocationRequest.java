/*
 * Builds the URL and protobuf body for the APS locate endpoint by overriding the two hooks of
 * BaseLocationRequest. buildUrl picks one of four base addresses, then appends the format, the SDK
 * parameters, the session id and, optionally, the device language. buildBody sets the "et" header
 * and assembles a message with the version, head flags and a PB-format body part. It lets
 * ApsRequestFiller fill that message from the request's fingerprint, history, channel, sign key
 * and flags, then serializes it.
 */
package app.location.request;

import app.device.DeviceInfo;
import app.download.SdkParams;
import app.location.config.LocateConfig;
import app.location.protocol.ApsProtocolClient;
import app.location.protocol.ApsRequestFiller;

import com.amap.location.support.bean.cell.AmapCell;
import com.autonavi.aps.protocol.aps.common.enums.Version;
import com.autonavi.aps.protocol.aps.response.model.vo.fields.FormatType;

/**
 * Request implementation for ApsProtocol requests (protobuf format)
 */
public class ApsLocationRequest extends BaseLocationRequest {

    @Override
    protected String buildUrl(LocationRequest request, boolean isOverseaTest, boolean overseaPrivate) {
        // Determine if overseas request based on MCC
        boolean overseaRequest = false;
        AmapCell mainCell = request.getFps().mainCell;
        if (mainCell != null) {
            overseaRequest = com.amap.location.support.util.d.a(mainCell.getMccInt());
        }

        StringBuilder sb = new StringBuilder();
        // Order matters: the overseas address wins whenever the main cell's MCC passes the check
        // and the product type is neither 6 nor 12, even if the test or private flags are set.
        // With no main cell, the overseas branch is never taken.
        if (overseaRequest && DeviceInfo.getProductType() != 6 && DeviceInfo.getProductType() != 12) {
            sb.append(LocateConfig.overseaApsUrl + request.getVersion());
        } else if (isOverseaTest) {
            sb.append(LocateConfig.testApsUrl + request.getVersion());
        } else if (overseaPrivate) {
            // https
            sb.append("https://" + LocateConfig.apsUrl + request.getVersion());
        } else {
            // http
            sb.append("http://" + LocateConfig.apsUrl + request.getVersion());
        }
        // Each base address has the version appended directly, so the remaining parameters follow
        // it as "&"-prefixed pairs.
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

    @Override
    protected byte[] buildBody(LocationRequest request) throws Exception {
        request.addHeader("et", "111");

        boolean needCache = request.isUseCache();
        // The filler's gps argument is fed from isSendLanguage, which is also true whenever
        // DeviceInfo reports the language as forced.
        boolean needGps = request.isSendLanguage();
        boolean serviceV2 = request.isUseEncryption();

        // Use existing APS protocol models
        com.autonavi.aps.protocol.aps.request.model.a.a_2 requestMessage = new com.autonavi.aps.protocol.aps.request.model.a.a_2();

        // The same parsed version is set on both the message and the body part; the request
        // defaults to "5.5".
        Version version = Version.fromString(request.getVersion());
        requestMessage.a(version); // setVersion

        com.autonavi.aps.protocol.aps.request.model.message.a_2.a_3 requestHead = new com.autonavi.aps.protocol.aps.request.model.message.a_2.a_3();
        requestHead.d(false);
        requestHead.c(true);
        requestHead.b(false);
        requestHead.a(false);
        requestMessage.a(requestHead);

        com.autonavi.aps.protocol.aps.request.model.message.a_2.b_2 bodyPart = new com.autonavi.aps.protocol.aps.request.model.message.a_2.b_2();
        bodyPart.a(version); // setVersion
        bodyPart.a(FormatType.PB); // setFormat
        requestMessage.a(bodyPart);

        // Fill request using existing APS protocol filler
        ApsRequestFiller.fill(
                requestMessage,
                request.getFps(),
                request.getBody(),
                request.getHistory(),
                request.getChannel(),
                LocateConfig.signKey,
                DeviceInfo.getClientInfo(),
                needCache,
                needGps,
                serviceV2,
                request.getRetryCount(),
                request.getPriority());

        // Build protocol buffer
        return ApsProtocolClient.getInstance().buildRequest(requestMessage).toByteArray();
    }
}
