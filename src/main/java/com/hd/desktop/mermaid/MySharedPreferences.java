/*
 * Reads the two server addresses from a private preferences file, and falls back to fixed defaults
 * when a key is unset.
 */
package com.hd.desktop.mermaid;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Addresses of the wallpaper server and of the apps list, read from shared preferences. Unset,
 * they name the server replacement on this machine (stubs/server) at its default port.
 */
public class MySharedPreferences {
	public static final String PREFS_NAME = "com.hd.desktop.mermaid.servers";
	public static final String MAIN_SERVER = "main_server";
	public static final String APPS_SERVER = "apps_server";
	static final String DEFAULT_MAIN_SERVER = "http://localhost:8080/";

	SharedPreferences mPreferences;

	public MySharedPreferences(Context context) {
		// Every getter reads this one file, so values that other code writes under PREFS_NAME take
		// effect on the next call.
		mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	// Ends with "/", so that folders and file names can be appended.
	public String getMainServer() {
		return mPreferences.getString(MAIN_SERVER, DEFAULT_MAIN_SERVER);
	}

	// The URL of the apps list itself.
	public String getAppsServer() {
		return mPreferences.getString(APPS_SERVER, DEFAULT_MAIN_SERVER + "apps.xml");
	}
}
