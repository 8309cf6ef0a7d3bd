/*
 * Looks up installed apps through the PackageManager: it lists every package name, and for one
 * package it resolves the ApplicationInfo, label, apk path and icon. The name and path lookups go
 * through getApplicationInfoByPackageName, which turns an unknown package into null, and each
 * caller maps that null to its own fallback.
 */
package com.belnevia.opdoubleopen.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class AppUtils {

    public static ArrayList<String> getAllAppPackages(Context context) {
        ArrayList<String> packages = new ArrayList<>();
        // Flags 0 asks for no extra details; the list keeps the order the manager reports, one
        // entry per package.
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            packages.add(info.packageName);
        }
        return packages;
    }

    public static ApplicationInfo getApplicationInfoByPackageName(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getApplicationNameByPackageName(Context context, String packageName) {
        ApplicationInfo info = getApplicationInfoByPackageName(context, packageName);
        // An unknown package falls back to the package name itself, e.g. "com.x.y" stays
        // "com.x.y", so the result is never null for a non-null name.
        return info == null ? packageName : context.getPackageManager().getApplicationLabel(info).toString();
    }

    public static String getAppSourceByPackageName(Context context, String packageName) {
        ApplicationInfo info = getApplicationInfoByPackageName(context, packageName);
        // sourceDir is the path of the base apk; an unknown package gives null here, unlike the
        // name lookup.
        return info == null ? null : info.sourceDir;
    }

    public static Drawable getApplicationIconByPackageName(Context context, String packageName) {
        try {
            // Loads the icon drawable by name; a package that is not installed gives null, which
            // callers must handle.
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
