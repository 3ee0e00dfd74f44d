package net.fenrerel.kdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Date;

import net.fenrerel.kdc.model.QueryRecord;
import net.fenrerel.kdc.model.QueryResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KdcTest extends StandIn {
	@Test
	public void startShowsHistoryAndCourierTabs() throws Exception {
		Kdc kdc = Robolectric.buildActivity(Kdc.class).setup().get();
		ActionBar bar = kdc.getActionBar();
		assertEquals(3, bar.getTabCount());
		assertEquals(kdc.getString(R.string.query_records), bar.getTabAt(0).getText());

		TextView empty = (TextView) kdc.findViewById(R.id.tvEmptyMsg);
		assertEquals(View.VISIBLE, empty.getVisibility());
		empty.performClick();
		Intent started = shadowOf(kdc).getNextStartedActivity();
		assertEquals(QueryActivity.class.getName(), started.getComponent().getClassName());

		bar.selectTab(bar.getTabAt(1));
		shadowOf(Looper.getMainLooper()).idle();
		ListView common = (ListView) kdc.findViewById(R.id.lvExpressAll);
		assertEquals(4, common.getAdapter().getCount());

		bar.selectTab(bar.getTabAt(2));
		shadowOf(Looper.getMainLooper()).idle();
		ListView all = (ListView) kdc.findViewById(R.id.lvExpressAll);
		assertEquals(10, all.getAdapter().getCount());
		assertEquals("顺丰速运", all.getAdapter().getItem(0));
		assertTrue(shadowOf(kdc.getApplication()).getNextStartedService().getComponent().getClassName()
				.endsWith("QueryService"));
	}

	private static QueryRecord store(String exp, String expNo, String event, int status) {
		KdcApplication.dbUtil.insertQueryRecord(new QueryRecord(exp, expNo, "备注" + expNo));
		QueryRecord qr = KdcApplication.dbUtil.getQueryRecord(exp, expNo);
		KdcApplication.dbUtil.insertQueryResult(new QueryResult(qr.get_id(), event, new Date(1000000)));
		qr.setExpStatus(status);
		KdcApplication.dbUtil.updateQueryRecord(qr);
		return qr;
	}

	@Test
	public void historyListsRecordsOpensThemAndRefreshesOnReturn() {
		Kdc kdc = Robolectric.buildActivity(Kdc.class).setup().get();
		kdc.findViewById(R.id.tvEmptyMsg).performClick();
		Intent add = shadowOf(kdc).getNextStartedActivity();
		store("顺丰速运", "SF1001001001", "快件已从【上海浦东中转场】发出", 2);
		shadowOf(kdc).receiveResult(add, Activity.RESULT_OK, null);

		ListView history = (ListView) kdc.findViewById(R.id.lvHistory);
		assertEquals(View.VISIBLE, history.getVisibility());
		View row = history.getAdapter().getView(0, null, history);
		assertEquals("SF1001001001", ((TextView) row.findViewById(R.id.tvExpNo)).getText().toString());
		assertEquals("备注SF1001001001", ((TextView) row.findViewById(R.id.tvRemark)).getText().toString());
		TextView last = (TextView) row.findViewById(R.id.tvLastResult);
		assertTrue(last.getText().toString().endsWith("快件已从【上海浦东中转场】发出"));
		assertNotNull(last.getCompoundDrawables()[0]);
		assertNotNull(((ImageView) row.findViewById(R.id.ivExp)).getDrawable());

		history.performItemClick(row, 0, 0);
		Intent detail = shadowOf(kdc).getNextStartedActivity();
		assertEquals(QueryDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("SF1001001001", detail.getStringExtra("exp_no"));
		store("圆通速递", "YT2002002002", "【杭州市西湖区公司】正在派件", 3);
		shadowOf(kdc).receiveResult(detail, Activity.RESULT_OK, null);
		assertEquals(2, history.getAdapter().getCount());
	}

	@Test
	public void courierRowOpensTheQueryFormWithIt() {
		Kdc kdc = Robolectric.buildActivity(Kdc.class).setup().get();
		kdc.getActionBar().selectTab(kdc.getActionBar().getTabAt(1));
		shadowOf(Looper.getMainLooper()).idle();
		ListView common = (ListView) kdc.findViewById(R.id.lvExpressAll);
		common.performItemClick(null, 3, 3);
		Intent query = shadowOf(kdc).getNextStartedActivity();
		assertEquals(QueryActivity.class.getName(), query.getComponent().getClassName());
		assertEquals("EMS", query.getStringExtra("exp"));
		QueryActivity form = Robolectric.buildActivity(QueryActivity.class, query).setup().get();
		TextView exp = (TextView) form.findViewById(R.id.actxtExpType);
		Spinner spinner = (Spinner) form.findViewById(R.id.spCommonUseExp);
		assertEquals("EMS", exp.getText().toString());
		assertEquals("EMS", spinner.getSelectedItem());
		spinner.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(spinner.getSelectedItem(), exp.getText().toString());
	}

	@Test
	public void deleteSignedRemovesOnlySignedParcelsAndTheirEvents() {
		QueryRecord signed = store("中通快递", "ZT3003003003", "已签收", 4);
		store("EMS", "EMS4004004004", "未妥投", 5);
		store("圆通速递", "YT2002002002", "正在派件", 3);
		Kdc kdc = Robolectric.buildActivity(Kdc.class).setup().get();
		shadowOf(kdc).clickMenuItem(R.id.menu_delete_signed);
		assertNull(KdcApplication.dbUtil.getQueryRecord("中通快递", "ZT3003003003"));
		assertEquals(0, KdcApplication.dbUtil.listQueryResult(signed.get_id()).size());
		assertEquals(2, ((ListView) kdc.findViewById(R.id.lvHistory)).getAdapter().getCount());
	}
}
