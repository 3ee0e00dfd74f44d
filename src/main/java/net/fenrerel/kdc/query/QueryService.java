/*
 * Background service that runs QueryTask on a timer while it is alive; it offers no binding.
 */
package net.fenrerel.kdc.query;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;

public class QueryService extends Service {

	private Timer mTimer;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        // A daemon timer, so its thread does not keep the process running.
        mTimer = new Timer(true);
		// The first run comes 3 seconds after creation, then one every 10 minutes.
		mTimer.scheduleAtFixedRate(new QueryTask(this), 3 * 1000, 10 * 60 * 1000);
		Log.v("KDC.Log", "Service created.");
	}
	
	@Override
	public void onDestroy() {
		// Stops future runs; a run already in progress is not interrupted.
		mTimer.cancel();
		Log.v("KDC.Log", "Service destroy, mTimer cancel.");
		super.onDestroy();
	}
}
