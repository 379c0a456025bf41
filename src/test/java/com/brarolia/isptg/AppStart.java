/*
 * Runs the app's launch under Robolectric against a local PortalServer, pointing
 * QueryUtil.SERVER_URL at it before any screen starts. The loop builds each activity from the
 * intent the previous screen started and runs the main looper until that activity starts another
 * or the step budget runs out. It then saves a PNG of the decor view and takes the started intent
 * as the next screen. The server is stopped in the finally block even when a screen throws.
 */
package com.brarolia.isptg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.brarolia.isptg.util.QueryUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import portal.PortalServer;

/**
 * The app's start in its host (Robolectric stands in for the device): starts the portal
 * stand-in, launches the launcher activity from the manifest, follows each screen it opens,
 * prints its class and saves a picture of it under target/. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		PortalServer server = new PortalServer();
		server.start(0);
		QueryUtil.SERVER_URL = server.url();
		try {
			Application app = RuntimeEnvironment.getApplication();
			Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			int n = 0;
			// The loop ends when a screen starts nothing, since getNextStartedActivity then yields
			// null, or after five screens, so two screens that keep starting each other cannot
			// loop forever.
			while (intent != null && n < 5) {
				Class<? extends Activity> cls = Class.forName(
						intent.getComponent().getClassName()).asSubclass(Activity.class);
				Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
				System.out.println("screen " + (++n) + ": " + cls.getName());
				// 让AsyncTask和动画走完，直到它打开下一个界面或不再变化
				Intent next = null;
				// Up to 100 rounds, each with 100 ms of looper time and a 30 ms real sleep for
				// background threads. peekNextStartedActivity leaves the intent queued, so
				// getNextStartedActivity below can still take it.
				for (int i = 0; i < 100 && next == null; i++) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
					Thread.sleep(30);
					next = shadowOf(activity).peekNextStartedActivity();
				}
				save(activity, new File("target/screen-" + n + "-" + cls.getSimpleName() + ".png"));
				intent = shadowOf(activity).getNextStartedActivity();
			}
		} finally {
			server.stop();
		}
	}

	private static void save(Activity activity, File file) throws Exception {
		View view = activity.getWindow().getDecorView();
		// The decor view must already have a size from setup(); createBitmap throws on a width or
		// height of zero.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("  picture: " + file.getPath());
	}
}
