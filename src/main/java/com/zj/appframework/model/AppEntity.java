/*
 * Serializable app record whose server-side fields are read-only except for status and mainClass.
 */
package com.zj.appframework.model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * An app of the user's role. icon and appLocalVer describe the installed copy on this phone.
 */
public class AppEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    private long appid;
    private String appname;
    private String packageName;
    private int apptype;
    /**
     * Boxed, so it can be null when no version is given, unlike the primitive fields.
     */
    private Integer versionNo;
    private int status;
    private String mainClass;
    /**
     * Transient because a Drawable cannot be serialized; a deserialized entity has a null icon
     * until it is set again.
     */
    public transient Drawable icon;
    public int appLocalVer;

    public long getAppid() {
        return appid;
    }

    public String getAppname() {
        return appname;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getApptype() {
        return apptype;
    }

    public Integer getVersionNo() {
        return versionNo;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMainClass() {
        return mainClass;
    }

    public void setMainClass(String mainClass) {
        this.mainClass = mainClass;
    }
}
