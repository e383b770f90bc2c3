package com.vallezo.auvergnetrip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallezo.auvergnetrip.activities.Splashscreen;

import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;

/**
 * Starts the app as a device would: the backend replacement on the address of the
 * auvergnetrip.server setting, then the launcher activity under Robolectric. Once the splash has
 * finished, prints each screen it opened (activity and visible texts) and saves a PNG of the last.
 * Run it with the start command of the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Only the port of the setting is used; the server must be on that port for the app to
		// reach it.
		BackendServer server = BackendServer.start(URI.create(System.getProperty("auvergnetrip.server")).getPort());
		try {
			Robolectric.buildActivity(Splashscreen.class).setup();
			// The splash waits at least two seconds, and for the server's answers when a user is saved.
			for (int i = 0; i < 200 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(20);
			}
			// Started screens come back newest first: open them in the order the app started them.
			LinkedList<Intent> started = new LinkedList<Intent>();
			Intent intent;
			// getNextStartedActivity removes each intent it returns, so this loop empties the
			// queue.
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				started.addFirst(intent);
			}
			Activity shown = null;
			for (Intent next : started) {
				// asSubclass fails here if the intent names a class that is not an Activity.
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				shown = Robolectric.buildActivity(type, next).setup().get();
				// Runs the work posted during setup before the texts are read.
				shadowOf(Looper.getMainLooper()).idle();
				StringBuilder texts = new StringBuilder();
				collectTexts(shown.getWindow().getDecorView(), texts);
				System.out.println("Screen: " + type.getSimpleName() + texts);
			}
			// Null when the splash started nothing within the wait; then no PNG is written.
			if (shown != null) {
				savePng(shown.getWindow().getDecorView(), System.getProperty("screen.png", "target/screen.png"));
			}
		} finally {
			// Stopped in finally so the port is freed even when the run fails.
			server.stop();
		}
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// A hidden view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private static void savePng(View root, String path) throws Exception {
		int width = root.getResources().getDisplayMetrics().widthPixels;
		int height = root.getResources().getDisplayMetrics().heightPixels;
		// The decor view is measured and laid out at screen size first, because a view never laid
		// out draws at zero size.
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The file's directory must already exist; FileOutputStream does not create it.
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality value is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + path);
	}
}
