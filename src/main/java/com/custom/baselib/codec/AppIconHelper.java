/*
 * Switches the launcher icon by disabling one component and enabling another, and offers the
 * checks that decide whether a holiday icon applies. Alias names are resolved against the package
 * name, so "app_new_icon" becomes the package name plus ".app_new_icon". isBlank is shared by
 * every check and treats null, "" and the literal text "null" as blank. isWithinDateRange compares
 * yyyyMMdd dates as plain numbers.
 */
package com.custom.baselib.codec;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * app icon 动态更换
 */
public class AppIconHelper {

    /**
     * These are mutable public statics; isHolidayIcon and switchIcon read them at call time, so
     * reassigning one changes what those methods accept or fall back to.
     */
    public static String oldIconAlias = "app_old_icon";
    public static String newIconAlias = "app_new_icon";
    public static String iconStartMarker = "APP_ICON_START";
    public static String iconEndMarker = "APP_ICON_END";
    public static String birthdayTag = "BIRTHDAY";
    public static String newYearTag = "NEW_YEAR";
    public static String springFestivalTag = "SPRING_FESTIVAL";
    public static String splashActivity = "SplashActivity";

    /**
     * @param newIconAlias 新图标alias
     * @param oldIconAlias 当前图标alias，为空时视为SplashActivity
     */
    @SuppressLint("MissingPermission")
    public static void switchIcon(Context context, String newIconAlias, String oldIconAlias) {
        // 切换图标
        try {
            // A blank current alias stands for the original launcher entry, named by
            // splashActivity.
            if (isBlank(oldIconAlias)) {
                oldIconAlias = splashActivity;
            }
            // Same alias means nothing to toggle; a null newIconAlias throws here and the catch
            // below swallows it, leaving both components untouched.
            if (newIconAlias.equals(oldIconAlias)) {
                return;
            }
            PackageManager pm = context.getPackageManager();
            // 禁用旧图标（隐藏）
            pm.setComponentEnabledSetting(
                    new ComponentName(context,  context.getPackageName() + "." + oldIconAlias),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
            );
            // 设置新图标（可用）
            pm.setComponentEnabledSetting(
                    new ComponentName(context,  context.getPackageName() + "." + newIconAlias),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
            );
        } catch (Exception e) {

        }
    }

    // 判断是否为节日图标
    public static boolean isHolidayIcon(String iconAlias) {
        if (isBlank(iconAlias)) {
            return false;
        }
        // Matching is exact and case-sensitive against the three tag fields.
        return iconAlias.equals(birthdayTag)
                || iconAlias.equals(newYearTag)
                || iconAlias.equals(springFestivalTag);
    }

    /**
     * 判断当前时间是否在有效期内
     */
    public static boolean isWithinDateRange(String iconStartMarker, String iconEndMarker) {
        // Only both markers blank returns early; if just one is blank, parseLong throws and the
        // catch yields false.
        if (isBlank(iconStartMarker) && isBlank(iconEndMarker)) {
            return false;
        }
        try {
            Date current = new Date();
            // The date comes from the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String dateStr = sdf.format(current);
            long start = Long.parseLong(iconStartMarker) - Long.parseLong(dateStr);
            long end = Long.parseLong(iconEndMarker) - Long.parseLong(dateStr);

            // Because yyyyMMdd puts the most significant digits first, numeric order equals
            // calendar order; start <= 0 means the start day is today or earlier and end >= 0
            // means the end day is today or later, so both ends are inclusive.
            if (start <= 0 && end >= 0) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }


    public static boolean isBlank(String value){
        return value == null || "".equals(value) || "null".equals(value) || value.length() == 0;
    }


}
