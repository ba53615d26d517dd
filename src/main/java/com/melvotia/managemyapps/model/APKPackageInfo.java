/*
 * Holds one list entry as public mutable fields, which the adapter reads when binding and writes
 * when the selection changes.
 */
package com.melvotia.managemyapps.model;

import android.graphics.drawable.Drawable;

import java.util.Date;

/**
 * One entry of the list: an APK file on storage or an installed app.
 */
public class APKPackageInfo {

    public String appName;
    public Drawable appIcon;
    public String appVersion;
    /**
     * A byte count in decimal text; the adapter parses it with Long.parseLong.
     */
    public String appSize;
    public String packageName;
    public String filePath;
    public Date lastUpdatedDate;
    public boolean isInstalled;
    public boolean isFB;
    /**
     * Shared selection state: the row boxes, select-all and the adapter's queries all read and
     * write this field directly.
     */
    public boolean isSelected;

    public APKPackageInfo(String appName, Drawable appIcon, String appVersion, String appSize, String packageName, String filePath, Date lastUpdatedDate, boolean isInstalled, boolean isFB, boolean isSelected) {
        this.appName = appName;
        this.appIcon = appIcon;
        this.appVersion = appVersion;
        this.appSize = appSize;
        this.packageName = packageName;
        this.filePath = filePath;
        this.lastUpdatedDate = lastUpdatedDate;
        this.isInstalled = isInstalled;
        this.isFB = isFB;
        this.isSelected = isSelected;
    }
}
