package net.fenrerel.kdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.fenrerel.kdc.model.QueryRecord;
import net.fenrerel.kdc.model.QueryResult;
import net.fenrerel.kdc.query.QueryResultImpl;

import org.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QueryDetailActivityTest extends StandIn {
	/**
	 * The main activity built by openFromHistory. Tests use it to deliver the detail screen's
	 * result and then read the refreshed history list.
	 */
	private Kdc kdc;
	/**
	 * The intent the history tap started. It is kept so a test can reopen the same parcel or hand
	 * back a result for it.
	 */
	private Intent detailIntent;

	/** Stores the parcels, starts Kdc and opens the newest history row. */
	private QueryDetailActivity openFromHistory(QueryRecord... records) {
		for (QueryRecord qr : records) {
			KdcApplication.dbUtil.insertQueryRecord(qr);
		}
		kdc = Robolectric.buildActivity(Kdc.class).setup().get();
		ListView history = (ListView) kdc.findViewById(R.id.lvHistory);
		// A null view is enough because only the list's item-click listener matters here. Position
		// 0 is the first history row, which is the only row when a single parcel is stored.
		history.performItemClick(null, 0, 0);
		detailIntent = shadowOf(kdc).getNextStartedActivity();
		// Launching the detail screen from the captured intent, rather than a hand-built one,
		// tests the extras that Kdc really sends.
		return Robolectric.buildActivity(QueryDetailActivity.class, detailIntent).setup().get();
	}

	/** A parcel with stored events, oldest first, the last one naming three cities. */
	private QueryDetailActivity openWithEvents() {
		KdcApplication.dbUtil.insertQueryRecord(new QueryRecord("顺丰速运", "SF1001001001"));
		QueryRecord qr = KdcApplication.dbUtil.getQueryRecord("顺丰速运", "SF1001001001");
		List<QueryResult> events = Arrays.asList(
				new QueryResult("【深圳宝安营业点】已取件，派件员电话 13812345678", new Date(1000000)),
				new QueryResult("快件已从【上海浦东中转场】发出，经【苏州】，下一站【南京江宁营业部】", new Date(2000000)));
		// The events are stored through QueryManager before Kdc starts, so the history row and the
		// detail list both read them from the database. openFromHistory is then called with no
		// records, since this parcel already exists.
		net.fenrerel.kdc.query.QueryManager.getInstance(kdc()).updateQueryResult(qr, events);
		return openFromHistory();
	}

	@Test
	public void tappingTheEmptyTextQueriesAndTheHistoryShowsTheLatestEvent() throws Exception {
		QueryDetailActivity detail = openFromHistory(new QueryRecord("圆通速递", "YT2002002002"));
		TextView empty = (TextView) detail.findViewById(R.id.tvEmptyMsg);
		assertEquals(View.VISIBLE, empty.getVisibility());
		empty.performClick();
		ListView events = (ListView) detail.findViewById(R.id.lvQueryResult);
		// The screen is polled until the list holds four rows, while only three query results are
		// expected in the database.
		waitFor(() -> events.getAdapter() != null && events.getAdapter().getCount() == 4);
		assertEquals(View.GONE, empty.getVisibility());
		QueryRecord qr = KdcApplication.dbUtil.getQueryRecord("圆通速递", "YT2002002002");
		assertEquals(3, KdcApplication.dbUtil.listQueryResult(qr.get_id()).size());
		assertEquals(3, (int) qr.getExpStatus());

		// Action 0 is ACTION_DOWN and key code 4 is KEYCODE_BACK, so this is a plain back press.
		detail.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, 4));
		assertTrue(detail.isFinishing());
		// The detail screen's OK result is handed to Kdc by hand, because Robolectric does not
		// return it on its own. The history row's last-result text is then expected to show the
		// newest event.
		shadowOf(kdc).receiveResult(detailIntent, Activity.RESULT_OK, null);
		ListView history = (ListView) kdc.findViewById(R.id.lvHistory);
		View row = history.getAdapter().getView(0, null, history);
		assertTrue(((TextView) row.findViewById(R.id.tvLastResult)).getText().toString().endsWith("正在派件"));
	}

	@Test
	public void eachFailureShowsItsToast() throws Exception {
		// Each row holds the courier, the number and the toast text expected for it. A number
		// starting with "http" is not a parcel number but an API URL template for that courier.
		String[][] cases = {
				{ "顺丰速运", "SF404", "单号不存在或者已经过期" },
				{ "韵达快递", "YD5005005005", kdc().getString(R.string.query_result_return_null) },
				{ "德邦物流", "DB6006006006", kdc().getString(R.string.query_result_no_record) },
				{ "中通快递", "http://localhost:8090/not-json?%s%s%s%s%s", kdc().getString(R.string.query_result_data_error) },
				{ "申通快递", "http://localhost:8091/query?%s%s%s%s%s", kdc().getString(R.string.query_result_error) } };
		for (String[] c : cases) {
			// StandIn clears the singletons only once before each test method, so each case clears
			// them again before it builds a fresh Kdc.
			resetSingletons();
			String number = c[1];
			if (number.startsWith("http")) {
				KdcApplication.dbUtil.getWritableDatabase().execSQL("update exp_types set api_url = ? where exp = ?",
						new Object[] { number, c[0] });
				number = "X1";
			}
			QueryDetailActivity detail = openFromHistory(new QueryRecord(c[0], number));
			// The toast is reset after the screen opens, so waitFor only sees the toast raised by
			// this tap.
			ShadowToast.reset();
			detail.findViewById(R.id.tvEmptyMsg).performClick();
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			// After a failure, the empty message stays visible so the user can tap it again.
			assertEquals(View.VISIBLE, detail.findViewById(R.id.tvEmptyMsg).getVisibility());
		}
	}

	@Test
	public void failedAutoQueryStillCopiesTheParcel() throws Exception {
		KdcApplication.dbUtil.insertQueryRecord(new QueryRecord("顺丰速运", "SF404"));
		// The start_query extra makes the screen query as soon as it is created, without a tap on
		// the empty text.
		Intent intent = new Intent(kdc(), QueryDetailActivity.class).putExtra("start_query", 1)
				.putExtra("exp", "顺丰速运").putExtra("exp_no", "SF404");
		QueryDetailActivity detail = Robolectric.buildActivity(QueryDetailActivity.class, intent).setup().get();
		waitFor(() -> "单号不存在或者已经过期".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(detail).clickMenuItem(R.id.detail_menu_copy);
		// Copy dialog item 1 copies only the courier and the number, separated by one space. This
		// works even though no events were stored.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("顺丰速运 SF404", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	/**
	 * Returns the application context. Despite its name, this is not the Kdc activity held in the
	 * kdc field.
	 */
	private Context kdc() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}

	@Test
	public void menuSavesCopiesForwardsAndDeletes() {
		QueryDetailActivity detail = openWithEvents();
		((EditText) detail.findViewById(R.id.tvRemark)).setText("书");
		((CheckBox) detail.findViewById(R.id.cbPushNotice_qs)).setChecked(true);
		shadowOf(detail).clickMenuItem(R.id.detail_menu_save);
		QueryRecord qr = KdcApplication.dbUtil.getQueryRecord("顺丰速运", "SF1001001001");
		assertEquals("书", qr.getRemark());
		// With only the "qs" box ticked and a remark entered, saving is expected to store a push
		// notice of 4 and to turn automatic querying on.
		assertEquals(4, (int) qr.getPushNotice());
		assertEquals(1, (int) qr.getIsAutoQuery());
		((CheckBox) detail.findViewById(R.id.cbPushNotice_all)).setChecked(true);
		shadowOf(detail).clickMenuItem(R.id.detail_menu_save);
		// The saved choice is read back by opening a new screen from the same history intent.
		QueryDetailActivity reopened = Robolectric.buildActivity(QueryDetailActivity.class, detailIntent).setup().get();
		assertTrue(((CheckBox) reopened.findViewById(R.id.cbPushNotice_all)).isChecked());

		// Copy dialog item 0 copies the header line, a CRLF, and the newest event's result item.
		String latest = "顺丰速运 SF1001001001\r\n" + qr.getLastResult().getResultItem();
		shadowOf(detail).clickMenuItem(R.id.detail_menu_copy);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(latest, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// Tapping the parcel number copies just the number.
		detail.findViewById(R.id.tvExpNo).performClick();
		assertEquals("SF1001001001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		shadowOf(detail).clickMenuItem(R.id.detail_menu_forward);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		// The forward item starts a chooser. The real send intent is inside it as EXTRA_INTENT,
		// and item 1 puts every event into its text, newest first.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String all = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(all.startsWith(latest + "\r\n") && all.endsWith("派件员电话 13812345678"));

		shadowOf(detail).clickMenuItem(R.id.detail_menu_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the work queued by the delete confirmation finish before the
		// checks run.
		shadowOf(detail.getMainLooper()).idle();
		assertTrue(detail.isFinishing());
		assertNull(KdcApplication.dbUtil.getQueryRecord("顺丰速运", "SF1001001001"));
		// qr was read before the delete, so its id can still be used to check that the parcel's
		// events were removed with it.
		assertEquals(0, KdcApplication.dbUtil.listQueryResult(qr.get_id()).size());
	}

	@Test
	public void branchSearchOffersEveryCityOfTheLatestEvent() {
		QueryDetailActivity detail = openWithEvents();
		shadowOf(detail).clickMenuItem(R.id.detail_menu_location_branch);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The newest event names three places in brackets, and the dialog offers one province-city
		// pair for each of them.
		assertEquals(3, dialog.getAdapter().getCount());
		assertEquals("上海市-上海市", dialog.getAdapter().getItem(0));
		dialog.clickOnItem(2);
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(ExpressDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("江苏省-苏州市", intent.getStringExtra("provinceCity"));
	}

	@Test
	public void longPressOnAnEventOffersItsPhoneNumbers() {
		QueryDetailActivity detail = openWithEvents();
		ListView events = (ListView) detail.findViewById(R.id.lvQueryResult);
		// Position 2 is expected to be the event with the courier's phone number. Position 1 is
		// expected to be the newest event, which has none.
		events.getOnItemLongClickListener().onItemLongClick(events, null, 2, 2);
		ShadowAlertDialog phones = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, phones.getAdapter().getCount());
		phones.clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(detail.getMainLooper()).idle();
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13812345678", call.getDataString());

		// The dialog count is recorded so the second long press can be shown to open no new
		// dialog.
		int dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
		events.getOnItemLongClickListener().onItemLongClick(events, null, 1, 1);
		assertEquals(dialogs, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void eventTimesAreReadInEachLayoutAndOthersDropped() throws Exception {
		List<QueryResult> events = new QueryResultImpl().dealQueryResult(new JSONArray("["
				+ "{\"time\":\"2026-12-10\\n09:05:00\",\"context\":\"a\"},"
				+ "{\"time\":\"星期四, 十二月 10, 2026 09:05\",\"context\":\"b\"},"
				+ "{\"time\":\"Dec 10, 2026 9:05 PM\",\"context\":\"c\"},"
				+ "{\"time\":\"Sept 01, 2026 12:30 AM\",\"context\":\"d\"},"
				+ "{\"time\":\"昨天 10:00\",\"context\":\"e\"}]"));
		// Five entries go in and four come out. The relative "昨天 10:00" matches none of the
		// supported layouts and is dropped.
		assertEquals(4, events.size());
		// A newline in the date is read as a space. "9:05 PM" becomes 21:05, and "Sept" with
		// "12:30 AM" becomes September 1 at 00:30.
		String[] expected = { "2026-12-10 09:05:00 a", "2026-12-10 09:05:00 b", "2026-12-10 21:05:00 c",
				"2026-09-01 00:30:00 d" };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], events.get(i).getResultItem());
		}
	}

	@Test
	public void phoneNumbersAreFoundOnceEachInOrder() {
		// The duplicate mobile number appears once, and order follows first occurrence. Numbers
		// with an area code and a hyphen are kept as written.
		assertEquals(Arrays.asList("13812345678", "0512-66661234", "4008208888", "021-12345678"),
				KdcApplication.findPhoneNumbers("派件员 13812345678，网点 0512-66661234；客服 4008208888 或 "
						+ "13812345678，座机 021-12345678"));
		// Neither a number with a letter prefix nor a 13-digit run is taken as a phone number.
		assertEquals(Arrays.asList(), KdcApplication.findPhoneNumbers("运单 SF1001001001 已到达 1381234567890"));
	}
}
