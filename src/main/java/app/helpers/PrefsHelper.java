/*
 * A lazily created singleton over one private SharedPreferences file, with typed get and put calls
 * for booleans and strings. getInstance must run before any instance method, because the prefs
 * field stays null until then. Each write uses commit, which blocks until the file is written.
 */
package app.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

	private static PrefsHelper instance;

	private static SharedPreferences prefs;

	/**
	 * The context is used only until prefs is set. Later calls ignore it and return the same
	 * instance.
	 */
	public static PrefsHelper getInstance(Context context) {
		if (instance == null) {
			instance = new PrefsHelper();
		}

		if (prefs == null) {
			String name = "com.milatro.softphone";
			// Mode 0 is MODE_PRIVATE, so only this app can read the file.
			prefs = context.getSharedPreferences(name, 0);
		}

		return instance;
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		// commit writes synchronously on the calling thread. Its boolean success result is ignored
		// here.
		editor.commit();
	}

	public void clear() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public void putString(String key, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
}
