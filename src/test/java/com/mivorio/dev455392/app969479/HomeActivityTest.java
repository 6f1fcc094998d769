/*
 * Checks the launcher and the way back to it. HomeActivity must list the five page titles in
 * resource order, and tapping the last row must start Custompage865868. Selecting the home menu
 * item on a page must start HomeActivity with CLEAR_TOP and finish the page.
 */
package com.mivorio.dev455392.app969479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	@Test
	public void launcherListsThePagesAndOpensTheOneTapped() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		String[] titles = {home.getString(R.string.Audio529087_activity_title), home.getString(R.string.Audio529109_activity_title),
				home.getString(R.string.Audio529126_activity_title), home.getString(R.string.Audio529128_activity_title),
				home.getString(R.string.Custompage865868_activity_title)};
		assertEquals(titles.length, home.getListAdapter().getCount());
		for (int i = 0; i < titles.length; i++) assertEquals(titles[i], home.getListAdapter().getItem(i));
		// The last row is the custom page, so its click must start that activity.
		shadowOf(home.getListView()).performItemClick(titles.length - 1);
		assertEquals(Custompage865868.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void upFromAPageReturnsToTheLauncher() {
		Custompage865868 page = Robolectric.buildActivity(Custompage865868.class).setup().get();
		assertTrue(page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		Intent up = shadowOf(page).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(page.isFinishing());
	}
}
