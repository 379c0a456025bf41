/*
 * Tests the update check from the splash screen and from settings. After the server is set to
 * version code 2, the tests answer the offer dialog that appears. On the splash, No goes to the
 * main screen, while Yes downloads the APK, starts the installer and also goes to the main screen.
 * In settings, before the version is raised the check only shows a toast, and No on the offer
 * keeps the user in settings. offer advances the main looper until a non-progress alert shows, and
 * bytes reads a whole stream so the downloaded file can be compared with the server's APK.
 */
package com.brarolia.isptg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.brarolia.isptg.activity.AnimationActivity;
import com.brarolia.isptg.activity.MainActivityLoged;
import com.brarolia.isptg.activity.SystemSettingActivity;
import com.brarolia.isptg.util.QueryUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The update check: the splash's and the settings' offer of a newer version on the stand-in. */
public class UpdateTest extends PortalTest {

	@Test
	public void splashOffersNewerVersionNoGoesOnYesInstalls() throws Exception {
		server.setVersionCode(2);
		AnimationActivity splash = open(AnimationActivity.class, new Intent());
		AlertDialog offer = offer();
		assertEquals("发现新版本，是否更新？", shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(MainActivityLoged.class.getName(), started(splash).getComponent().getClassName());
		// After No, the splash finishes as well as starting the main screen.
		assertTrue(splash.isFinishing());

		splash = open(AnimationActivity.class, new Intent());
		offer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// 交给安装程序后进入主界面, 从安装程序返回时不再停在启动页
		assertEquals(MainActivityLoged.class.getName(), started(splash).getComponent().getClassName());
		// This is read after the main-screen intent, so the installer intent is the one that comes
		// next.
		Intent install = shadowOf(splash).getNextStartedActivity();
		assertEquals("下载完成", toast());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file at the intent's data path must match, byte for byte, what the server serves at
		// QueryUtil.apkUrl().
		assertArrayEquals(bytes(new URL(QueryUtil.apkUrl()).openStream()),
				bytes(new FileInputStream(new File(install.getData().getPath()))));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void settingsSaysCurrentOrOffersNewer() throws Exception {
		SystemSettingActivity settings = open(SystemSettingActivity.class, new Intent());
		settings.findViewById(R.id.system_update).performClick();
		assertEquals(settings.getString(R.string.new_version), toast());
		// The latest alert dialog must not be showing, so no offer appears when there is no newer
		// version.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		server.setVersionCode(2);
		settings.findViewById(R.id.system_update).performClick();
		offer().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		// 手动检查时"否"只关掉提示, 留在设置
		assertNull(shadowOf(settings).getNextStartedActivity());
		assertFalse(settings.isFinishing());
	}

	/** Waits, moving the clock for the splash animation, until the update offer shows. */
	private static AlertDialog offer() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// The download's progress dialog is excluded here, since ProgressDialog extends
				// AlertDialog.
				return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static byte[] bytes(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// The stream is read in 8 KB chunks until read returns -1, then closed.
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
