package de.evvenex.apps.go;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps the last calls and single settings in the app's SharedPreferences, so they last across
 * starts. The last calls are stored as one JSON array, in the order they were saved.
 */
public class UserPreferencesManager {
	private static final String TAG = "GoVideo";
	private static final String PREFERENCES_NAME = "GoVideo";
	private static final String RECENTLY_USED = "recentlyUsed";

	private SharedPreferences getPreferences() {
		return GoApp.getApp().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns a new list on each call, so the caller may change it.
	 */
	public List<String> getRecentlyUsed() {
		List<String> recentlyUsed = new ArrayList<String>();
		try {
			JSONArray array = new JSONArray(getPreferences().getString(RECENTLY_USED, "[]"));
			for (int i = 0; i < array.length(); i++) {
				recentlyUsed.add(array.getString(i));
			}
		} catch (JSONException e) {
			Log.w(TAG, "Stored last calls cannot be read", e);
		}
		return recentlyUsed;
	}

	public void setRecentlyUsed(List<String> recentlyUsed) {
		getPreferences().edit().putString(RECENTLY_USED, new JSONArray(recentlyUsed).toString()).apply();
	}

	/**
	 * Returns null when the setting was never set.
	 */
	public String getSetting(String key) {
		return getPreferences().getString(key, null);
	}

	public void setSetting(String key, String value) {
		getPreferences().edit().putString(key, value).apply();
	}
}
