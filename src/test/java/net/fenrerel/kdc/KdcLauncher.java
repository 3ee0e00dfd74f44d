package net.fenrerel.kdc;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts Kdc under Robolectric, its host here, and prints what its first screen shows. Not part
 * of the tests: run it with `mvn -B test -Dtest=KdcLauncher` while stubs/express_server.py runs.
 */
@RunWith(RobolectricTestRunner.class)
public class KdcLauncher {
	@Test
	public void start() throws Exception {
		Kdc kdc = Robolectric.buildActivity(Kdc.class).setup().get();
		ActionBar bar = kdc.getActionBar();
		System.out.println("== " + kdc.getString(R.string.app_name));
		for (int i = 0; i < bar.getTabCount(); i++) {
			bar.selectTab(bar.getTabAt(i));
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("[" + bar.getTabAt(i).getText() + "]");
			TextView empty = (TextView) kdc.findViewById(R.id.tvEmptyMsg);
			ListView list = (ListView) kdc.findViewById(i == 0 ? R.id.lvHistory : R.id.lvExpressAll);
			if (empty != null && empty.getVisibility() == View.VISIBLE) {
				System.out.println("  " + empty.getText());
			}
			ListAdapter adapter = list.getAdapter();
			for (int row = 0; list.getVisibility() == View.VISIBLE && row < adapter.getCount(); row++) {
				System.out.println("  " + adapter.getItem(row));
			}
		}
		bar.selectTab(bar.getTabAt(0));
		// The update check runs in the background; give it a moment to answer.
		for (int i = 0; i < 40 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null) {
			System.out.println("[dialog] " + shadowOf(dialog).getMessage());
		}
	}
}
