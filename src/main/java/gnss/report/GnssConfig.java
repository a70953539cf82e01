/*
 * Holds process-wide tunables as mutable static fields with built-in defaults, and overwrites
 * groups of them from JSON objects through four loaders: fence, soft, drift and model settings.
 * GnssDriftReporter and GnssPositionProcessor read these fields directly on each request, so a
 * loader's changes take effect on the next call. Each loader ignores a null object and swallows
 * any exception, which leaves in place the fields already assigned before the failure. No loader
 * in this class writes modelState, accessKey or enabledFlags.
 */
package gnss.report;

import org.json.JSONObject;

public class GnssConfig {
    public static boolean filterEnabled = false;
    public static boolean cityMode = true;
    public static long errorRetryTime = 1800000L;
    /**
     * The processor skips a run that starts less than 0.9 times this after the previous run; with
     * 1000 that gap is 900 in getCurrentTime units.
     */
    public static long requestTimeout = 1000L;
    /**
     * Number of equal results in a row needed to confirm a change while the processor's stable
     * state is false; networkCount takes over while it is true.
     */
    public static int deviceCheckCount = 3;
    public static int networkCount = 3;
    /**
     * Number of consecutive results other than 0 or 1 at which the processor answers 3 and stops
     * writing records for those runs.
     */
    public static int errorCount = 20;
    /**
     * The processor writes a record only while its frame counter, incremented first, is below this
     * limit, so 1800 yields records for frames 1 to 1799.
     */
    public static int logCount = 1800;
    public static String fenceUrl = "https://gnss.example/gnss-fence";
    public static String modelUrl = "https://gnss.example/gnss-model/v2/";
    public static String modelVersion = "v2";
    /**
     * A value of 1 selects the model-feature path in GnssPositionProcessor, which sets this to 2
     * once the model needs more than 32 features.
     */
    public static int modelState = 0;
    public static boolean softEnabled = false;
    public static float maxDistance = 5000.0F;
    public static int algoType = 4;
    public static int softLogLevel = 0;
    public static int softLinkDistance = 200;
    public static boolean driftEnabled = false;
    public static int esLimit = 10;
    public static int dmosThreshold = 20;
    public static int ljsLimit = 40;
    public static int cjsLimit = 25;
    public static int dmsLimit = 160;
    /**
     * At 0, drift reports are uploaded only on a solver error. At 2 they are always uploaded with
     * the full event list. Any other value uploads them without events unless there is an error.
     */
    public static int slogDlLevel = 0;
    public static int satCount = 3;
    public static int gltThreshold = 5;
    /**
     * The drift reporter treats "spp" as two single-epoch solves. Every other value uses the
     * sequence solver, and "tkf" adds one more acceptance check.
     */
    public static String algoName = "tkf";
    public static String fenceUrl3d = "https://gnss.example/gnss-3fence";
    public static String modelUrl3d = "https://gnss.example/gnss-3model";
    public static boolean dmaEnabled = false;
    public static int logLevel = 0;
    public static String apiVersion = "V1";
    public static String accessKey = null;
    /**
     * Four switches read by index 0 to 3 in the processor's model path. A slot equal to 1 turns on
     * one feature block, and all slots start at 0.
     */
    public static int[] enabledFlags = new int[4];

    public GnssConfig() {
    }

    public static void loadFenceConfig(JSONObject object) {
        if (object != null) {
            try {
                // Unlike the numeric keys, a missing "filter" or "isCity" resets the field to its
                // literal default instead of keeping the current value.
                filterEnabled = object.optBoolean("filter", false);
                cityMode = object.optBoolean("isCity", true);
                deviceCheckCount = object.optInt("dc", deviceCheckCount);
                errorRetryTime = object.optLong("ert", errorRetryTime);
                networkCount = object.optInt("nc", networkCount);
                requestTimeout = object.optLong("reqt", requestTimeout);
                logCount = object.optInt("logc", logCount);
                errorCount = object.optInt("errorc", errorCount);
                fenceUrl = object.optString("furl", fenceUrl);
                modelUrl = object.optString("murl", modelUrl);
                // the last path segment of the model url is the model version
                String[] modelSplits = modelUrl.split("/");
                // String.split drops trailing empty strings, so a URL ending in "/v2/" still
                // yields "v2" and not an empty version.
                if (modelSplits != null && modelSplits.length > 0) {
                    modelVersion = modelSplits[modelSplits.length - 1];
                }
            } catch (Exception ex) {
            }

        }
    }

    public static void loadSoftConfig(JSONObject object) {
        if (object != null) {
            try {
                // A missing "soft" key sets softEnabled back to false.
                softEnabled = object.optBoolean("soft", false);
                algoType = object.optInt("algotype", algoType);
                softLogLevel = object.optInt("slogl", softLogLevel);
                softLinkDistance = object.optInt("slinkdis", softLinkDistance);
            } catch (Exception ex) {
            }

        }
    }

    public static void loadDriftConfig(JSONObject object) {
        if (object != null) {
            try {
                // A missing "drift" key sets driftEnabled back to false.
                driftEnabled = object.optBoolean("drift", false);
                slogDlLevel = object.optInt("slogdl", slogDlLevel);
                esLimit = object.optInt("es", esLimit);
                dmosThreshold = object.optInt("dmos", dmosThreshold);
                ljsLimit = object.optInt("ljs", ljsLimit);
                cjsLimit = object.optInt("cjs", cjsLimit);
                dmsLimit = object.optInt("dms", dmsLimit);
                satCount = object.optInt("sat", satCount);
                gltThreshold = object.optInt("glt", gltThreshold);
                algoName = object.optString("salgo", algoName);
            } catch (Exception ex) {
            }

        }
    }

    public static void loadModelConfig(JSONObject object) {
        if (object != null) {
            try {
                // Here a missing "3dma" keeps the current value, unlike the boolean keys of the
                // other loaders.
                dmaEnabled = object.optBoolean("3dma", dmaEnabled);
                fenceUrl3d = object.optString("3dmaurl", fenceUrl3d);
                modelUrl3d = object.optString("modeurl", modelUrl3d);
                logLevel = object.optInt("logl", logLevel);
            } catch (Exception ex) {
            }

        }
    }
}
