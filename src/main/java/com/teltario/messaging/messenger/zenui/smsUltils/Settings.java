/*
 * Loads the MMSC URL, MMS proxy and MMS port from the default SharedPreferences into one
 * process-wide instance, each "" when unset. Later calls reuse that instance until a caller forces
 * a reload.
 */
package com.teltario.messaging.messenger.zenui.smsUltils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The MMS settings that klinker's ApnUtils stores in the default preferences.
 */
public class Settings {
    /**
     * Shared cache; a plain get after the preferences change still returns the old values.
     */
    private static Settings settings;

    private String mmsc;
    private String mmsProxy;
    private String mmsPort;

    public static Settings get(Context context) {
        return get(context, false);
    }

    /**
     * The settings read once and kept; forceReload reads them again.
     */
    public static Settings get(Context context, boolean forceReload) {
        if (settings == null || forceReload) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A fresh object replaces the cache, so instances handed out before keep their old
            // values.
            settings = new Settings();
            settings.mmsc = prefs.getString("mmsc_url", "");
            settings.mmsProxy = prefs.getString("mms_proxy", "");
            settings.mmsPort = prefs.getString("mms_port", "");
        }
        return settings;
    }

    public String getMmsc() {
        return mmsc;
    }

    public String getMmsProxy() {
        return mmsProxy;
    }

    public String getMmsPort() {
        return mmsPort;
    }
}
