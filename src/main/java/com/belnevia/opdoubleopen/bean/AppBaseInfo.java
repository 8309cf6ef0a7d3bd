/*
 * Holds one installed app's package name, display label and icon bitmap; setters fill it and the
 * list adapter's row binding reads the name and icon.
 */
package com.belnevia.opdoubleopen.bean;

import android.graphics.Bitmap;

public class AppBaseInfo {
    private String packageName;
    private String appName;
    /**
     * Kept as a Bitmap so the adapter can hand it straight to setImageBitmap.
     */
    private Bitmap icon;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }
}
