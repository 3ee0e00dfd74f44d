package net.fenrerel.kdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.Spinner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.lang.reflect.Field;

import jjyy.android.zxing.capture.CaptureActivity;

import net.fenrerel.kdc.model.QueryRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QueryActivityTest extends StandIn {
	private Kdc kdc;

	@Before
	public void startKdc() throws Exception {
		kdc = Robolectric.buildActivity(Kdc.class).setup().get();
	}

	/** Opens QueryActivity from the main menu, as the user does. */
	private QueryActivity openQuery() {
		shadowOf(kdc).clickMenuItem(R.id.menu_search);
		Intent intent = shadowOf(kdc).getNextStartedActivity();
		return Robolectric.buildActivity(QueryActivity.class, intent).setup().get();
	}

	private static void fill(Activity activity, int id, String text) {
		((android.widget.TextView) activity.findViewById(id)).setText(text);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	@Test
	public void saveAndQueryStoreTheParcel() {
		QueryActivity query = openQuery();
		fill(query, R.id.actxtExpType, "顺丰速运");
		fill(query, R.id.etExpNo, " SF1001001001 ");
		fill(query, R.id.etRemark, "给妈妈的");
		click(query, R.id.cbPushNotice_pj);
		click(query, R.id.cbPushNotice_qs);
		click(query, R.id.btnSave);
		assertTrue(query.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(query).getResultCode());
		QueryRecord saved = KdcApplication.dbUtil.getQueryRecord("顺丰速运", "SF1001001001");
		assertEquals("给妈妈的", saved.getRemark());
		assertEquals(7, (int) saved.getPushNotice());
		assertEquals(1, (int) saved.getIsAutoQuery());

		query = openQuery();
		Spinner spinner = (Spinner) query.findViewById(R.id.spCommonUseExp);
		ListAdapter common = (ListAdapter) spinner.getAdapter();
		for (int i = 0; i < common.getCount(); i++) {
			if ("圆通速递".equals(common.getItem(i))) {
				spinner.setSelection(i);
			}
		}
		shadowOf(query.getMainLooper()).idle();
		assertEquals("圆通速递", ((AutoCompleteTextView) query.findViewById(R.id.actxtExpType)).getText().toString());
		fill(query, R.id.etExpNo, "YT2002002002");
		click(query, R.id.btnQuery);
		assertTrue(query.isFinishing());
		assertEquals(0, (int) KdcApplication.dbUtil.getQueryRecord("圆通速递", "YT2002002002").getIsAutoQuery());
		Intent detail = shadowOf(kdc).getNextStartedActivityForResult().intent;
		assertEquals(QueryDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("start_query", 0));
		assertEquals("YT2002002002", detail.getStringExtra("exp_no"));
	}

	@Test
	public void eachRefusalShowsItsToast() {
		KdcApplication.dbUtil.insertQueryRecord(new QueryRecord("中通快递", "ZT3003003003"));
		String[][] cases = {
				{ "顺丰速运", "", kdc.getString(R.string.please_input_expno) },
				{ "", "SF1", kdc.getString(R.string.please_choice_express) },
				{ "火星快递", "SF1", kdc.getString(R.string.this_exp_not_exist) },
				{ "天天快递", "TT1", kdc.getString(R.string.this_exp_disabled) },
				{ "中通快递", "ZT3003003003", kdc.getString(R.string.this_package_exist) } };
		QueryActivity query = openQuery();
		for (String[] c : cases) {
			fill(query, R.id.actxtExpType, c[0]);
			fill(query, R.id.etExpNo, c[1]);
			click(query, R.id.btnSave);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		assertTrue(!query.isFinishing());
		assertNull(KdcApplication.dbUtil.getQueryRecord("天天快递", "TT1"));
	}

	@Test
	public void typedLettersOfferCouriersAndPickSetsTheSpinner() throws Exception {
		QueryActivity query = openQuery();
		AutoCompleteTextView actxt = (AutoCompleteTextView) query.findViewById(R.id.actxtExpType);
		ListAdapter adapter = actxt.getAdapter();
		String[][] cases = { { "S", "顺丰速运,申通快递,EMS" }, { "sf", "顺丰速运" }, { "Ems", "EMS" },
				{ "通", "圆通速递,中通快递,申通快递,百世汇通" }, { "xyz", "" } };
		for (String[] c : cases) {
			actxt.setText(c[0]);
			waitFor(() -> offered(adapter).equals(c[1]));
		}
		actxt.setText("sf");
		waitFor(() -> adapter.getCount() == 1);
		actxt.getOnItemClickListener().onItemClick(null, null, 0, 0);
		Spinner spinner = (Spinner) query.findViewById(R.id.spCommonUseExp);
		assertEquals("顺丰速运", spinner.getSelectedItem());
		actxt.setText("st");
		waitFor(() -> adapter.getCount() == 1);
		actxt.getOnItemClickListener().onItemClick(null, null, 0, 0);
		assertEquals(0, spinner.getSelectedItemPosition());
		// After a pick from the suggestions, the spinner still fills the field.
		spinner.setSelection(2);
		shadowOf(query.getMainLooper()).idle();
		assertEquals(spinner.getSelectedItem(), actxt.getText().toString());
	}

	private static String offered(ListAdapter adapter) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			sb.append(i > 0 ? "," : "").append(adapter.getItem(i));
		}
		return sb.toString();
	}

	@Test
	public void scannedBarcodeFillsTheNumber() throws Exception {
		QueryActivity query = openQuery();
		click(query, R.id.ibScan);
		Intent scan = shadowOf(query).getNextStartedActivityForResult().intent;
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		SurfaceView preview = (SurfaceView) capture.findViewById(jjyy.android.R.id.preview_view);
		SurfaceHolder holder = preview.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		Field field = CaptureActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(capture);
		Camera.Size size = camera.getParameters().getPreviewSize();

		byte[] frame = new byte[size.width * size.height * 3 / 2];
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(!capture.isFinishing());

		BitMatrix code = new Code128Writer().encode("SF1001001001", BarcodeFormat.CODE_128, 400, 120);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				int cx = x - (size.width - 400) / 2, cy = y - (size.height - 120) / 2;
				boolean dark = cx >= 0 && cx < 400 && cy >= 0 && cy < 120 && code.get(cx, cy);
				frame[y * size.width + x] = (byte) (dark ? 0x10 : 0xF0);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		shadowOf(query).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		assertEquals("SF1001001001", ((android.widget.TextView) query.findViewById(R.id.etExpNo)).getText().toString());
	}
}
