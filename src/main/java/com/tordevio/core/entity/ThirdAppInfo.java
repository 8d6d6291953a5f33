package com.tordevio.core.entity;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * Name, icon and title of an app. Neither constructor sets appTitle, which stays null until
 * setAppTitle is called.
 */
public class ThirdAppInfo implements Serializable {
    private String appName;
    private Drawable image;
    private String appTitle;

    public ThirdAppInfo(Drawable image, String appName) {
        this.image = image;
        this.appName = appName;
    }

    public ThirdAppInfo() {
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    public String getAppName() {
        return appName;
    }


    public Drawable getImage() {
        return image;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }
}
