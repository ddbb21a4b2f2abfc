package com.lannotra.murottal.abu.bakar.alshatri;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and themes from the current theme's attributes.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * Returns the resource id that a theme attribute points at, or 0 when it is not set.
	 */
	static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * Returns the context's theme with the given theme style applied over it.
	 */
	static Resources.Theme resolveTheme(Context context, int themeResId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/**
	 * Returns the theme's primary text colour, white when it has none.
	 */
	static int getTextColor(Resources.Theme theme) {
		return getColor(theme, android.R.attr.textColorPrimary, 0xFFFFFFFF);
	}

	/**
	 * Returns the theme's control tint (colorControlNormal), or the given colour when it has none.
	 */
	static int getTintColor(Resources.Theme theme, int defaultColor) {
		return getColor(theme, R.attr.colorControlNormal, defaultColor);
	}

	private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, defaultColor);
		} finally {
			a.recycle();
		}
	}
}
