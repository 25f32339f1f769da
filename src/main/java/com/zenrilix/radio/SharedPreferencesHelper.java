package com.zenrilix.radio;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The one preferences file that the main screen and the radio service share.
 */
public class SharedPreferencesHelper {
	private static final String PREFS_NAME = "fmradio_prefs";

	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
