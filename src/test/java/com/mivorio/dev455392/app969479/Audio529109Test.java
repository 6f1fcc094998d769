/*
 * Runs every AudioPageTest job against Audio529109 and its page data.
 */
package com.mivorio.dev455392.app969479;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio529109Test extends AudioPageTest {
	public Audio529109Test() {
		super(Audio529109.class, "Audio529109");
	}
}
