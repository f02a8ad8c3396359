/*
 * Reads an installed package's version name or code through one package-manager lookup. A failed
 * lookup is logged as a warning, and the caller gets the empty default.
 */
package com.talvavia.fun.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * Version of an installed package; "" and 0 when it cannot be read.
 */
public class PackageUtil {

    public static String getVersionName(Context context, String pkg) {
        PackageInfo info = getPackageInfo(context, pkg);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context, String pkg) {
        PackageInfo info = getPackageInfo(context, pkg);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context, String pkg) {
        try {
            // Flags 0 asks for basic package info only. A package that is not installed makes this
            // throw, which the catch turns into null.
            return context.getPackageManager().getPackageInfo(pkg, 0);
        } catch (Exception e) {
            LogUtil.w("PackageUtil", LogUtil.getExceptionString(e));
            return null;
        }
    }
}
