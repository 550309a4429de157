/*
 * Reads a string resource through the given Context, so the text follows the device's current
 * configuration.
 */
package com.solnovik.confpal.c.util;

import android.content.Context;

/**
 * Texts of the screens, read from the app's string resources.
 */
public class I18nUtil {

	/** The string resource resId in the phone's language. */
	public static String getStr(Context ctx, int resId) {
		return ctx.getString(resId);
	}
}
