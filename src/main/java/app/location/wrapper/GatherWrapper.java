/*
 * Turns event 5 notifications into "poscol_cmd" JSON messages for the uploader, and keeps the last
 * command sent for codes 1 and 2 in a static field. Code 1 saves the extra text and sends 0, code
 * 2 sends 2. Codes 3 and 4 send 2 or 0 only when the last command was 0, and leave it unchanged.
 */
package app.location.wrapper;

import app.logging.Logger;
import common.prefs.Prefs;
import app.core.upload.Uploader;

import org.json.JSONException;
import org.json.JSONObject;

public class GatherWrapper {

    /**
     * Stays -1 until a code 1 or 2 arrives, so codes 3 and 4 send nothing before that.
     */
    private static int lastCmd = -1;

    public static void onEvent(int event, int errorCode, long curTime, long interval, String extraInfo) {
        // only command events are forwarded to the collector
        if (event == 5) {
            if (errorCode == 1) {
                // A null extra is stored as an empty string.
                Prefs.cmdText = null != extraInfo ? extraInfo : "";
                sendCmd(0);
                lastCmd = 0;
            } else if (errorCode == 2) {
                sendCmd(2);
                lastCmd = 2;
            } else if (errorCode == 3) {
                if (lastCmd == 0) {
                    sendCmd(2);
                }
            } else if (errorCode == 4) {
                if (lastCmd == 0) {
                    sendCmd(0);
                }
            }
        }
    }

    private static void sendCmd(int cmd) {
        JSONObject json = new JSONObject();
        try {
            json.put("poscol_cmd", cmd);
        } catch (JSONException e) {
            Logger.logException("GatherWrapper", e);
        }
        // If the put fails the message is still sent, as an empty JSON object.
        Uploader.send(json.toString());
    }
}
