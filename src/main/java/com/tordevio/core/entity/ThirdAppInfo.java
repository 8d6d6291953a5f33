package com.tordevio.core.entity;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * Package name, icon and title of an app. Neither constructor sets appTitle, which stays null until
 * setAppTitle is called.
 */
public class ThirdAppInfo implements Serializable {
    private String packageName;
    private Drawable image;
    private String appTitle;

    public ThirdAppInfo(Drawable image, String packageName) {
        this.image = image;
        this.packageName = packageName;
    }

    public ThirdAppInfo() {
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    public String getPackageName() {
        return packageName;
    }


    public Drawable getImage() {
        return image;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }
}
