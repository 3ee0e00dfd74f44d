/*
 * Tests the background query path: the timer that QueryService starts, a single run of QueryTask,
 * and QueryManager's mapping from event text to status. The service test stores parcels with
 * different auto-query and push-notice settings. It then waits for the one summary notification
 * and checks which parcels were queried and which were reported. Notifications and connectivity
 * are read through Robolectric shadows.
 */
package net.fenrerel.kdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;

import net.fenrerel.kdc.model.QueryRecord;
import net.fenrerel.kdc.query.QueryManager;
import net.fenrerel.kdc.query.QueryService;
import net.fenrerel.kdc.query.QueryTask;
import net.fenrerel.kdc.utils.ExpStatusEnum;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class QueryTaskTest extends StandIn {
	private Context app;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Every stored record gets the remark "r", which is why each notification line ends in " r".
	 */
	private static void store(String exp, String expNo, int isAutoQuery, int pushNotice) {
		QueryRecord qr = new QueryRecord(exp, expNo, "r");
		qr.setIsAutoQuery(isAutoQuery);
		qr.setPushNotice(pushNotice);
		KdcApplication.dbUtil.insertQueryRecord(qr);
	}

	/**
	 * Counts the query results saved for a parcel, looking the parcel up by courier and number.
	 */
	private static int stored(String exp, String expNo) {
		return KdcApplication.dbUtil.listQueryResult(KdcApplication.dbUtil.getQueryRecord(exp, expNo).get_id()).size();
	}

	@Test
	public void serviceTimerQueriesAutoParcelsAndNotifiesByPushChoice() throws Exception {
		store("顺丰速运", "SF1001001001", 1, 0);
		store("圆通速递", "YT2002002002", 1, 7);
		store("中通快递", "ZT3003003003", 1, 3);
		store("EMS", "EMS4004004004", 1, 4);
		store("韵达快递", "YD5005005005", 0, 0);
		ServiceController<QueryService> service = Robolectric.buildService(QueryService.class).create();
		// Polls for up to ten seconds (200 × 50 ms), because the service queries on its own
		// thread.
		for (int i = 0; i < 200 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
			Thread.sleep(50);
		}
		// The service is destroyed before the checks so its timer cannot add anything further.
		service.destroy();
		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("3条状态更新消息", shadowOf(n).getContentTitle());
		String text = shadowOf(n).getContentText().toString();
		assertTrue(text, text.startsWith("运送中：顺丰速运 SF1001001001 r\n派件中：圆通速递 YT2002002002 r\n"));
		// The parcel stored with push notice 3 is queried but left out of the notification.
		// Parcels stored with 0, 7 and 4 each get a line, which makes three updates.
		assertTrue(text, text.endsWith("\n签收失败：EMS EMS4004004004 r") && !text.contains("中通"));
		assertEquals(2, stored("中通快递", "ZT3003003003"));
		assertEquals(4, (int) KdcApplication.dbUtil.getQueryRecord("中通快递", "ZT3003003003").getExpStatus());
		// The parcel with auto-query set to 0 is never queried, so no results are stored for it.
		assertEquals(0, stored("韵达快递", "YD5005005005"));
	}

	@Test
	public void nothingIsQueriedWithoutANetwork() {
		store("顺丰速运", "SF1001001001", 1, 0);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		// With the default network inactive, run is called directly on the test thread and is
		// expected to store and notify nothing.
		new QueryTask(app).run();
		assertEquals(0, stored("顺丰速运", "SF1001001001"));
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void statusFollowsTheKeywordsOfTheEvent() {
		QueryManager qm = QueryManager.getInstance(app);
		String[][] cases = { { "【深圳宝安营业点】已取件", "YQJ" }, { "快件已从【上海】发出", "YSZ" },
				{ "派件员正在派件", "PJZ" }, { "已签收，签收人：本人", "YQS" }, { "快件已妥投", "YQS" },
				{ "未妥投，电话无人接听", "QSSB" }, { "签收异常，退回", "QSSB" } };
		for (String[] c : cases) {
			// "未妥投" contains "妥投" but is expected to map to QSSB, not YQS, so the failure wording
			// has to win over the delivered wording.
			assertEquals(c[0], ExpStatusEnum.valueOf(c[1]), qm.getExpStatusEnum(c[0]));
		}
	}
}
