package com.lannotra.murottal.abu.bakar.alshatri;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * The base of the app's screens: sets the content, puts up the toolbar from the layout, offers Up
 * to a parent screen and hands the toolbar's colours to the screen once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether the app's theme is of a given family, by the theme's resource name.
	 */
	static class ThemeChecker {

		/**
		 * True when the application theme's name holds the given name, ignoring case.
		 */
		boolean matches(Context context, String name) {
			int themeId = context.getApplicationInfo().theme;
			String themeName = themeId != 0 ? context.getResources().getResourceEntryName(themeId) : "";
			return themeName.toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US));
		}
	}

	/** The toolbar, or null when the screen has none */
	private Toolbar toolbar;

	/**
	 * Sets the screen's content view.
	 */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				if (isParentReachable() && getParentClassNamesArray().length > 0) {
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				}
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toolbar's background colour, or -1 without a plain colour; the text colour is left to
		// the toolbar theme (-1).
		int color = -1;
		if (toolbar != null) {
			Drawable background = toolbar.getBackground();
			if (background instanceof ColorDrawable) {
				color = ((ColorDrawable) background).getColor();
			}
		}
		onToolbarSwatchReady(color, -1);
	}

	/**
	 * Sets the title shown in the toolbar.
	 */
	protected void setToolbarTitle(int resId) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	/**
	 * Adds the base screen's items to the options menu. The flag asks for the shared items, of
	 * which this app has none.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean sharedItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()
				&& getParentClassNamesArray().length > 0) {
			try {
				Intent intent = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			} catch (ClassNotFoundException e) {
				return false;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called once the views exist with the toolbar's background and text colours (-1 for none).
	 */
	protected void onToolbarSwatchReady(int color, int textColor) {
	}

	/** True when Up may lead to a parent screen */
	protected boolean isParentReachable() {
		return false;
	}

	/** The class names of the parent screens, first one first */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	/** True when the screen shows the layout's toolbar */
	protected boolean isToolbarEnabled() {
		return false;
	}

	/** True for a screen that shows one item's details */
	protected boolean isDetailActivity() {
		return false;
	}

	/** True when the screen colours its window itself */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** The screen's title for analytics */
	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	/** The screen's type for analytics */
	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	/** Called when a banner ad that was held back may be loaded */
	public void onDelayedAdLoad() {
	}
}
