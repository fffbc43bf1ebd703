/*
 * Publishes the Application object through a static instance set in onCreate, so getInstance and
 * the static toast helpers work only after the app has been created. Singleton objects can be
 * registered, and each one is asked to clear itself on terminate or when clearSingletons is
 * called. The class also has the same per-category SharedPreferences helpers as MandraActivity.
 */
package com.evsano;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import java.util.ArrayList;

public class MandraApp extends MultiDexApplication {

	/**
	 * Stays null until onCreate runs, and is never reset.
	 */
	static protected MandraApp sInstance;
	/**
	 * Registration order is kept, and registerSingleton skips objects already in the list.
	 */
	protected ArrayList<Singleton> m_singletons = new ArrayList<>();


	public static MandraApp getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;

	}

	@Override
	public void onTerminate() {
		clearSingletons();
		super.onTerminate();
	}


	public void registerSingleton(Singleton singleton) {
		if (!m_singletons.contains(singleton)) {
			m_singletons.add(singleton);
		}
	}

	/**
	 * Clears the singletons in registration order, and an exception is logged without stopping the
	 * rest. The list is not emptied, so calling this again asks the same objects to clear again.
	 */
	public void clearSingletons() {
		for (Singleton singleton : m_singletons) {
			try {
				Log.i("MandraApp", "Clearing singleton " + singleton.getClass().toString());
				singleton.clearInstance();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Uses the application context, so the toast can be shown from outside any activity, but only
	 * once sInstance is set.
	 */
	public static void showToastLong(String text) {
		Toast.makeText(sInstance, text, Toast.LENGTH_LONG).show();
	}

	public static void showToastShort(String text) {
		Toast.makeText(sInstance, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Each category maps to a separate private preferences file, and setters commit synchronously.
	 */
	public String getStringPreference(String category, String key, String defaultValue) {
		SharedPreferences sharedPref = getSharedPreferences(category, Context.MODE_PRIVATE);
		return sharedPref.getString(key, defaultValue);
	}

	public float getFloatPreference(String category, String key, float defaultValue) {
		SharedPreferences sharedPref = getSharedPreferences(category, Context.MODE_PRIVATE);
		return sharedPref.getFloat(key, defaultValue);
	}

	public void setFloatPreference(String category, String key, float value) {
		SharedPreferences sharedPref = getSharedPreferences(category, Context.MODE_PRIVATE);
		sharedPref.edit().putFloat(key, value).commit();
	}

	public void setStringPreference(String category, String key, String value) {
		SharedPreferences sharedPref = getSharedPreferences(category, Context.MODE_PRIVATE);
		sharedPref.edit().putString(key, value).commit();
	}

	public boolean getBooleanPreference(String category, String key, boolean defaultValue) {
		SharedPreferences sharedPref = getSharedPreferences(category, Context.MODE_PRIVATE);
		return sharedPref.getBoolean(key, defaultValue);
	}

	public void setBooleanPreference(String category, String key, boolean value) {
		SharedPreferences sharedPref = getSharedPreferences(category, Context.MODE_PRIVATE);
		sharedPref.edit().putBoolean(key, value).commit();
	}

	public int getIntPreference(String category, String key, int defaultValue) {
		SharedPreferences sharedPref = getSharedPreferences(category, Context.MODE_PRIVATE);
		return sharedPref.getInt(key, defaultValue);
	}

	public void setIntPreference(String category, String key, int value) {
		SharedPreferences sharedPref = getSharedPreferences(category, Context.MODE_PRIVATE);
		sharedPref.edit().putInt(key, value).commit();
	}

}
