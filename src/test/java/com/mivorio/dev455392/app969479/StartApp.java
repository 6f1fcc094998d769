/*
 * Launches one activity under Robolectric on a 360x640dp xhdpi screen, then saves its pixels and
 * its visible text to files. The activity class comes from the page system property and defaults
 * to HomeActivity. AudioService is bound before launch. A local HTTP server on port 8765 answers
 * the three playlist paths while the activity is set up and its started services are run. The
 * server closes before the decor view is drawn and walked.
 */
package com.mivorio.dev455392.app969479;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Starts the app in its host: launches the launcher activity (or the page named by -Dpage) and
 * writes what the window shows to target/screen.png and its text to target/screen.txt. As the
 * host, it binds AudioService, runs started services and serves the pages' playlist files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(System.getProperty("page", HomeActivity.class.getName()));
		// This must run before setup(), so that any bindService call made while the activity
		// starts already finds the served binder.
		TestHost.serveAudioService();
		Activity activity;
		// The pages' playlist entries name this machine
		try (TestServer server = new TestServer(8765)) {
			for (String page : new String[] {"Audio529109", "Audio529126", "Audio529128"}) {
				// Each playlist names two tracks on this same server, but no context is created
				// for /one or /two, so requests for them get the HttpServer's 404.
				server.serve("/" + page + ".m3u", "audio/x-mpegurl", "http://localhost:8765/one\nhttp://localhost:8765/two\n".getBytes());
			}
			activity = Robolectric.buildActivity(type).setup().visible().get();
			// This runs inside the try, so services that fetch the playlists while running still
			// find the server up.
			TestHost.runStartedServices();
		}
		View root = activity.getWindow().getDecorView();
		// createBitmap throws for a zero width or height, so this relies on visible() having laid
		// out the decor view.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// FileOutputStream throws FileNotFoundException if the target directory does not exist.
		try (OutputStream out = new FileOutputStream(new File("target/screen.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		try (PrintWriter text = new PrintWriter("target/screen.txt", "UTF-8")) {
			text.println(activity.getTitle());
			write(root, text);
		}
	}

	/**
	 * Walks the tree depth first and prints every non-empty TextView, which includes buttons, in
	 * child order. A view that is not VISIBLE returns at once, so a hidden parent hides all of its
	 * children from the dump.
	 */
	private static void write(View view, PrintWriter text) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) text.println(((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) write(((ViewGroup) view).getChildAt(i), text);
		}
	}
}
