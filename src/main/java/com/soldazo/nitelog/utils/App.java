/*
 * Subclasses Application to store itself and its context in static fields when the process starts,
 * so other code can reach them without an Activity. onCreate also sets a default font and picks a
 * storage folder, either on external storage or inside the app, and publishes its "image"
 * subfolder path through AppIMAGE and getIMAGE. The static helpers open named SharedPreferences
 * files through that stored context, or set window flags on an Activity passed in. getContext and
 * both preference getters need onCreate to have run first, because until then the static context
 * is null.
 */
package com.soldazo.nitelog.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.soldazo.nitelog.R;

import java.io.File;

public class App extends Application {
	public static boolean IS_EUROPE_COUNTRY;
	public static App mInstance;
	PreferenceFile preferenceFile;
	SharedPreferences preferences;
	String val = "";
	public static Context context;

	public static String AppIMAGE = null;

	/**
	 * Shared start hour for the whole process, defaulting to 18.00 until setSleepStartHour is
	 * called.
	 */
	private static double sleepStartHour = 18.00;

	public static double getSleepStartHour() {
		return sleepStartHour;
	}

	public static void setSleepStartHour(double sleepStartHour) {
		try {
			App.sleepStartHour = sleepStartHour;
		} catch (NumberFormatException ex) {
			App.sleepStartHour = 18.00;
			ex.printStackTrace();

		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set first, so getContext and the preference helpers already work for code called later
		// in this method.
		mInstance = this;
		context = getApplicationContext();

		System.gc();
		preferenceFile = PreferenceFile.getInstance();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		FontsOverride.setDefaultFont(this, "MONOSPACE", "LT_70865.ttf");

		logUser();

		System.gc();

		File mFolder;
		// Uses a folder on shared external storage when it is mounted and can be made, and a private
		// app directory otherwise, so AppIMAGE is set in either case.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mFolder = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.soldazo));
			// Without write access there (no permission, or scoped storage) the internal dir is used.
			if (!mFolder.exists() && !mFolder.mkdirs()) {
				mFolder = getApplicationContext().getDir(context.getString(R.string.soldazo), Context.MODE_PRIVATE);
			}
		} else {
			mFolder = getApplicationContext().getDir(context.getString(R.string.soldazo), Context.MODE_PRIVATE); //Creating an internal dir;
			if (!mFolder.exists()) {
				mFolder.mkdirs();
			}
		}
		if (mFolder != null) {
			File mFolderimages = new File(mFolder + File.separator + "image");
			if (!mFolderimages.exists()) {
				mFolderimages.mkdirs();
			}

			// For a folder F this becomes F/image, which is the same path as mFolderimages.
			AppIMAGE = mFolder + File.separator + "image";
		}

	}

	private void logUser() {

	}

	/**
	 * Only runs on API 19 (KitKat) and above, and does nothing on older devices.
	 */
	public static void setBackGroundNotFullScreen(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}

	public static String getIMAGE() {
		return AppIMAGE;
	}

	/**
	 * Reads the preferences file named by the soldazo string resource, which is separate from the
	 * default preferences opened in onCreate.
	 */
	public static SharedPreferences getGlobalPrefs() {
		return getContext().getSharedPreferences(context.getString(R.string.soldazo), Context.MODE_PRIVATE);
	}

	/**
	 * Language settings live in their own fixed-name file, so they stay apart from getGlobalPrefs.
	 */
	public static SharedPreferences getLanguageGlobalPrefs() {
		return getContext().getSharedPreferences("Soldazo1", Context.MODE_PRIVATE);
	}

	/**
	 * Returns null until App.onCreate has stored the application context.
	 */
	public static Context getContext() {
		return context;
	}

	public static void setFullScreen(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public static void setFullScreenColor(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

}
