/*
 * onCreate first has the subclass set its content, then shows the action bar's Up arrow only when
 * isParentReachable is true. Up then starts the first class name from getParentClassNamesArray
 * with CLEAR_TOP and finishes this page. Most other methods are hooks with neutral defaults for
 * subclasses to override.
 */
package com.mivorio.dev455392.app969479;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's pages: sets the page's content, its action bar title and Up navigation to the
 * parent page named by getParentClassNamesArray().
 */
public abstract class MivorioActivity extends FragmentActivity {

	/** Sets the page's content view; called from onCreate. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		// getActionBar() is null when the window has no action bar; the Up setup is then skipped.
		if (isToolbarEnabled() && getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected String getActivityTitleForAnalytics() {
		return "";
	}

	protected void onToolbarSwatchReady(int backgroundColor, int highlightColor) {
	}

	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			try {
				// CLEAR_TOP brings an existing parent instance forward and drops the pages above
				// it, instead of stacking a new one; only the first parent name is used.
				startActivity(new Intent(this, Class.forName(getParentClassNamesArray()[0])).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				return true;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/** Tells whether a page has a parent page to go up to. */
	public static class ParentChecker {
		public ParentChecker() {
		}

		/** The app has one theme, so the theme name is not checked. */
		public boolean isReachable(Activity activity, String theme) {
			if (!(activity instanceof MivorioActivity)) return false;
			String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
			try {
				// Class.forName either returns a class or throws, so this is true exactly when a
				// first parent is named and can be loaded.
				return parents.length > 0 && Class.forName(parents[0]) != null;
			} catch (ClassNotFoundException e) {
				return false;
			}
		}
	}
}
