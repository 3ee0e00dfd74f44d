package net.fenrerel.kdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import jjyy.android.network.NetworkDetection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class KdcUpdateTest extends StandIn {
	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	/** Starts Kdc while the stand-in offers version 2, and waits for the offer. */
	private static Kdc startOfferedVersion2() throws Exception {
		stop();
		start(2);
		Kdc kdc = Robolectric.buildActivity(Kdc.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return kdc;
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
		Kdc kdc = startOfferedVersion2();
		assertTrue(message(), message().startsWith("新版本：2.0，当前版本：1.0\r\n签收失败不再算作已签收\r\n"));
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(kdc::isFinishing);
		Intent install = shadowOf(kdc).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File downloaded = new File(install.getData().getPath());
		assertEquals(new File(kdc.getCacheDir(), "kdc.apk"), downloaded);
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File("stubs/kdc-2.0.apk").toPath()),
				Files.readAllBytes(downloaded.toPath())));
	}

	@Test
	public void failedDownloadClosesTheWaitAndSaysSo() throws Exception {
		Kdc kdc = startOfferedVersion2();
		stop();
		press(AlertDialog.BUTTON_POSITIVE);
		String error = kdc.getString(R.string.query_result_error);
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && error.equals(message()));
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertTrue(!(shown instanceof ProgressDialog) || !shown.isShowing());
		}
		assertTrue(!kdc.isFinishing());
	}

	@Test
	public void aboutChecksAgainAndSaysWhenTheVersionIsCurrent() throws Exception {
		stop();
		start(1);
		Kdc kdc = Robolectric.buildActivity(Kdc.class).setup().get();
		// A device without Wi-Fi hardware has no Wi-Fi network info at all.
		Field networks = ShadowConnectivityManager.class.getDeclaredField("networkTypeToNetworkInfo");
		networks.setAccessible(true);
		((Map<?, ?>) networks.get(null)).remove(ConnectivityManager.TYPE_WIFI);
		shadowOf(kdc).clickMenuItem(R.id.menu_about);
		assertTrue(message().endsWith("1.0"));
		press(AlertDialog.BUTTON_POSITIVE);
		shadowOf(kdc.getMainLooper()).idle();
		assertEquals(kdc.getString(R.string.current_network_status, NetworkDetection.getNetworkName(kdc)), message());
		press(AlertDialog.BUTTON_POSITIVE);
		String upToDate = kdc.getString(R.string.is_update);
		waitFor(() -> message().equals(upToDate));
	}
}
