/*
 * Test base that sets up everything an audio page needs: a fresh TestHost, faked media playback, a
 * bound AudioService, and a TestServer on port 8765. The server serves the page's playlist and a
 * stream status page. Subclasses start the page with open and drive it through helpers that click
 * views, pick menu items and read dialog texts. Each helper ends with settle, so queued services
 * and looper tasks have run before the next assert.
 */
package com.mivorio.dev455392.app969479;

import static com.mivorio.dev455392.app969479.TestHost.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part for an audio page's tests: it binds AudioService, runs started services and
 * serves the page's remote entries on localhost:8765. The page is started as the launcher starts
 * it.
 */
public abstract class AudioPageHost {
	static final String P = "com.mivorio.dev455392.app969479.";
	/**
	 * Reply in the status page's form; the tests read the last field as the stream title and 128
	 * as the bitrate shown.
	 */
	private static final String STATUS_LINE = "<html><body>12,1,30,100,9,128,Song A - Band B</body></html>";

	final Class<? extends Activity> type;
	/**
	 * Prefix for the served .m3u and the page's saved list file; it may differ from the activity's
	 * class name.
	 */
	final String name;
	AudioService audio;
	TestServer server;
	ActivityController<? extends Activity> controller;
	Activity page;
	/**
	 * Counts requests to the status page so tests can check it is not asked again.
	 */
	final AtomicInteger statusRequests = new AtomicInteger();
	/**
	 * Volatile because the server's handler reads it, while a test may set it before opening the
	 * page.
	 */
	volatile String statusReply = STATUS_LINE;

	AudioPageHost(Class<? extends Activity> type, String arrays) {
		this.type = type;
		this.name = arrays;
	}

	@Before
	public void setUpHost() throws Exception {
		TestHost.reset();
		// Every media source reports a 125000 ms duration, which the player bar shows as 2:05.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
		// Every asset file descriptor maps to the data source "asset", the key tests use to
		// register fake tags for assets.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		audio = TestHost.serveAudioService();
		// Port 8765 is fixed because the page's entries and the served .m3u name localhost:8765
		// urls.
		server = new TestServer(8765)
				.serve("/" + name + ".m3u", "audio/x-mpegurl", "http://localhost:8765/one\nhttp://localhost:8765/two\n".getBytes())
				.handle("/7.html", exchange -> {
					statusRequests.incrementAndGet();
					byte[] body = statusReply.getBytes();
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
					exchange.close();
				});
	}

	@After
	public void tearDownHost() {
		server.close();
	}

	Activity open(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(type, intent).setup();
		page = controller.get();
		// Settles after setup, so the page's first list load and the service work have finished
		// before open returns.
		settle();
		return page;
	}

	void settle() throws Exception {
		// Services run first, since they may post tasks that idle then drains.
		TestHost.runStartedServices();
		TestHost.idle();
	}

	<V extends View> V view(int id) {
		return page.findViewById(id);
	}

	RecyclerView list() {
		RecyclerView list = view(R.id.recycler);
		// Measures and lays out at 720×2000 so the rows exist; without a layout,
		// findViewHolderForAdapterPosition finds no holder.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 2000);
		return list;
	}

	void tap(int row) throws Exception {
		list().findViewHolderForAdapterPosition(row).itemView.performClick();
		settle();
	}

	void click(int id) throws Exception {
		view(id).performClick();
		settle();
	}

	void option(int id) throws Exception {
		page.onOptionsItemSelected(new RoboMenuItem(id));
		settle();
	}

	/**
	 * The row becomes the menu item's id and the group its group id, the form the page's context
	 * menus use.
	 */
	void context(int group, int row) throws Exception {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		page.onContextItemSelected(item);
		settle();
	}

	/** The user's answer on the system's write-settings screen. */
	static void allowWriteSettings() {
		shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ALLOWED);
	}

	/**
	 * Closes the track info dialog with its button. Robolectric prepares a managed dialog only
	 * when it creates it, where the platform prepares it on every showDialog: removing it gives
	 * the platform's behaviour on the next request.
	 */
	void closeTrackInfo() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idle();
		// 2 is the track info dialog's id, the dialog closed above.
		page.removeDialog(2);
	}

	/**
	 * Recreates the page. The platform then shows the managed dialog that was showing, which
	 * Robolectric's showDialog does not record: that part is done here.
	 */
	void rotate(int dialog) throws Exception {
		controller.recreate();
		page = controller.get();
		page.showDialog(dialog);
		settle();
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}
}
