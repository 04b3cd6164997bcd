/*
 * Keeps the process-wide Application instance in sInstance and seeds default preferences on first
 * launch. getAppContext and getUriTree read sInstance, so they rely on onCreate having run;
 * getUriTree returns the saved "uri_tree" string, or null when none is stored.
 */
package com.calvetix.callrecorder;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calvetix.callrecorder.helper.AppUtils;
import com.calvetix.callrecorder.helper.Logger;

public class MyApplication extends Application {
    public static final boolean IS_PRO = false;
    public static final String PRO_PACKAGE_NAME = "com.media.auto.callrecorder.pro";
    private static MyApplication sInstance;

    public static Context getAppContext() {
        return sInstance;
    }

    public static String getUriTree() {
        Logger.log("getUriTree " + sInstance);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(sInstance);
        return pref.getString("uri_tree", null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set only once; a later onCreate keeps the first instance.
        if (sInstance == null) {
            sInstance = this;
        }
        SharedPreferences pref = AppUtils.getPreferences(this);
        // first_launch defaults to true, so a fresh install turns on the three flags below once
        // and then marks the launch as done.
        if (pref.getBoolean("first_launch", true)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("first_launch", false);
            editor.putBoolean("enable_record", true);
            editor.putBoolean("show_icon_enable", true);
            editor.putBoolean("show_notification", true);
            editor.apply();
        }
    }
}
