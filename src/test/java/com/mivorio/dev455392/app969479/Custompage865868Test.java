/*
 * Opens Custompage865868 through Robolectric, with or without a navigation extra, and checks its
 * WebView behaviour. The tests cover which asset page loads, refresh and back, handing other link
 * schemes and downloads to other apps, retry after a failed load, and denial of location prompts.
 * The web helper returns the ShadowWebView, which exposes the last loaded URL and the clients and
 * listener the activity installed. Tests call those clients directly, as the WebView would, and
 * read the activities they start from the activity's shadow.
 */
package com.mivorio.dev455392.app969479;

import static com.mivorio.dev455392.app969479.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Custompage865868Test {
	/**
	 * The page URL the tests report as current or failing; it is never fetched.
	 */
	private static final String PAGE = "http://localhost/page.html";

	private static Custompage865868 open(Intent intent) {
		// setup() runs the activity through create, start and resume, so webView exists and the
		// first page has already been requested.
		return Robolectric.buildActivity(Custompage865868.class, intent).setup().get();
	}

	private static ShadowWebView web(Custompage865868 page) {
		return shadowOf(page.webView);
	}

	@Test
	public void showsItsPageOrTheNavigationPage() {
		// With no intent the page's index.html in its asset folder loads; a NAVIGATION_PAGE extra
		// is appended to that folder instead.
		assertEquals("file:///android_asset/Custompage865868/index.html", web(open(null)).getLastLoadedUrl());
		Intent intent = new Intent(app(), Custompage865868.class).putExtra("com.mivorio.dev455392.app969479.NAVIGATION_PAGE", "/about.html");
		assertEquals("file:///android_asset/Custompage865868/about.html", web(open(intent)).getLastLoadedUrl());
	}

	@Test
	public void refreshReloadsTheCurrentPageAndBackWalksTheHistory() {
		Custompage865868 page = open(null);
		// onPageStarted records PAGE as current. Then about:blank is loaded, so refresh has to
		// reload the recorded URL rather than whatever the WebView last loaded.
		web(page).getWebViewClient().onPageStarted(page.webView, PAGE, null);
		page.webView.loadUrl("about:blank");
		assertTrue(page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
		assertEquals(PAGE, web(page).getLastLoadedUrl());

		// With history available, BACK calls goBack once and keeps the activity open instead of
		// finishing it.
		web(page).setCanGoBack(true);
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, web(page).getGoBackInvocations());
		assertFalse(page.isFinishing());
	}

	@Test
	public void otherSchemesGoToOtherAppsAndWebLinksStay() {
		Custompage865868 page = open(null);
		WebViewClient client = web(page).getWebViewClient();
		// Each row holds a link, the expected action and the expected data, where null means the
		// link itself. tel links open the dialer. An intent: URI is parsed into its own action and
		// into data rebuilt from its scheme.
		String[][] links = {{"tel:5550100", Intent.ACTION_DIAL, "tel:5550100"}, {"mailto:a@example.com", Intent.ACTION_VIEW, null},
				{"geo:0,0?q=x", Intent.ACTION_VIEW, null}, {"market://details?id=x", Intent.ACTION_VIEW, null},
				{"intent://scan/#Intent;scheme=zxing;action=com.example.SCAN;end", "com.example.SCAN", "zxing://scan/"}};
		for (String[] link : links) {
			assertTrue(client.shouldOverrideUrlLoading(page.webView, link[0]));
			Intent started = shadowOf(page).getNextStartedActivity();
			assertEquals(link[1], started.getAction());
			assertEquals(link[2] != null ? link[2] : link[0], started.getDataString());
		}
		// A web link returns false so the WebView loads it itself, and no activity is started.
		assertFalse(client.shouldOverrideUrlLoading(page.webView, "https://localhost/next.html"));
		assertEquals(null, shadowOf(page).getNextStartedActivity());

		// With checkActivities on, starting an activity nothing resolves throws, and the page
		// shows the dialer-missing toast instead.
		shadowOf(app()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(page.webView, "tel:5550100"));
		assertEquals(app().getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsGoToAnotherApp() {
		Custompage865868 page = open(null);
		// The arguments are url, user agent, content disposition, MIME type and length. The
		// download becomes a VIEW intent carrying the URL and MIME type.
		web(page).getDownloadListener().onDownloadStart(PAGE + ".mp3", "agent", "", "audio/mpeg", 10);
		Intent started = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse(PAGE + ".mp3"), started.getData());
		assertEquals("audio/mpeg", started.getType());
	}

	@Test
	public void aFailedPageOffersRetry() {
		Custompage865868 page = open(null);
		WebViewClient client = web(page).getWebViewClient();
		client.onPageStarted(page.webView, PAGE, null);
		// A load error replaces the content with about:blank and shows a dialog. Its positive
		// button reloads the failed URL once the looper idles.
		client.onReceivedError(page.webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", PAGE);
		assertEquals("about:blank", web(page).getLastLoadedUrl());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idle();
		assertEquals(PAGE, web(page).getLastLoadedUrl());
	}

	@Test
	public void locationPromptsAreDenied() {
		Custompage865868 page = open(null);
		// Starts true so the assertion also fails if the callback is never called; the page must
		// answer with allow set to false.
		final boolean[] answer = {true};
		web(page).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost", (origin, allow, retain) -> answer[0] = allow);
		assertFalse(answer[0]);
	}
}
