// Stand-in for the support library's obfuscated menu item helper (android.support.v4.view.g): shows
// or hides the refresh item's progress.
package android.support.v4.view;

import android.view.MenuItem;

public class g {
	public static void b(MenuItem item) {
		item.setActionView(com.mivorio.dev455392.app969479.R.layout.refresh_progress);
	}

	public static void a(MenuItem item) {
		item.setActionView(null);
	}
}
