/*
 * Checks and normalizes administrative codes held as strings, and derives a three-character city
 * prefix from them. getCityCode first normalizes through padAdcode. That drops any decimal part,
 * keeps 6- or 9-character codes, left-pads 7 or 8 characters with zeros to 9, and returns empty
 * for anything else.
 */
package app.location.request;

import android.text.TextUtils;

import app.logging.Logger;

public class AdcodeUtils {

    public static boolean isValidAdcode(String adcode) {
        if (TextUtils.isEmpty(adcode)) {
            return false;
        }
        if (adcode.length() > 9 || adcode.length() < 6) {
            return false;
        }
        return true;
    }

    public static String normalizeAdcode(String adcode) {
        return padAdcode(adcode);
    }

    public static String getCityCode(String adcode) {
        String normalizedAdcode = normalizeAdcode(adcode);
        String cityCode = "";
        // Validity is tested on the raw input, not on the normalized string. For "1234567",
        // normalization gives "001234567" and the prefix "001", while any 6-character result maps
        // to the constant "156".
        if (!TextUtils.isEmpty(normalizedAdcode) && isValidAdcode(adcode)) {
            if (normalizedAdcode.length() == 6) {
                cityCode = "156";
            } else {
                cityCode = normalizedAdcode.substring(0, 3);
            }
        }
        return cityCode;
    }

    private static String padAdcode(String adcode) {
        if (TextUtils.isEmpty(adcode)) {
            return "";
        }

        try {
            if (adcode.contains(".")) {
                float f = Float.valueOf(adcode);
                adcode = String.valueOf((int) f);
            }
        }catch (Exception e) {
        }

        switch (adcode.length()) {
            case 6:
            case 9:
                return adcode;
            case 7:
                return "00" + adcode;
            case 8:
                return "0" + adcode;
            default:
                Logger.info("GlobalDBUtil", "invalid adcode:" + adcode);
                return "";
        }
    }
}
