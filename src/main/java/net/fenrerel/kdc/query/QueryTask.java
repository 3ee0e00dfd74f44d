/*
 * Runs as a timer job that, when the network is up, re-queries each record from
 * listQueryRecordIsAutoQuery and posts one summary notification. For each record it reads the
 * stored results through DBUtil, has QueryManager fill a Message, and compares result counts: a
 * longer fetched list counts as an update. The record's push_notice value then decides whether
 * that update goes into the summary. Only the Context constructor sets up the database helper and
 * notification manager that run needs.
 */
package net.fenrerel.kdc.query;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

import jjyy.android.network.NetworkDetection;

import net.fenrerel.kdc.Kdc;
import net.fenrerel.kdc.R;
import net.fenrerel.kdc.model.QueryRecord;
import net.fenrerel.kdc.model.QueryResult;
import net.fenrerel.kdc.utils.DBUtil;
import net.fenrerel.kdc.utils.ExpStatusEnum;

public class QueryTask extends TimerTask
{
    private Context mContext;
    
    private DBUtil dbUtil;
    
    NotificationManager mNotificationManager;
    
    /**
     * Leaves mContext, dbUtil and mNotificationManager null, so run would fail on the first use of
     * mContext; a scheduled task needs the Context constructor.
     */
    public QueryTask(){}
    
    public QueryTask(Context context)
    {
        mContext = context;
        dbUtil = new DBUtil(mContext);
        
        mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    @Override
    public void run()
    {
        Log.v("KDC.Log", "query task:run");
        
        // Offline runs skip the whole query pass rather than failing per record, so no
        // notification is built.
        if(NetworkDetection.isNetworkAvailable(mContext)){
            query();
        }else{
            Log.v("KDC.Log", "query task:network is not available");
        }
        
        Log.v("KDC.Log", "query task:run finish");
    }
    
    private void query()
    {
        Log.v("KDC.Log", "quert task:query");
        QueryRecord qr;
        List<QueryResult> listResult, resultItems;
        QueryResult qrs;
        StringBuilder sbNotifyContent = new StringBuilder();
        String title;
        int notifyCount = 0;
        ExpStatusEnum ese;

        List<QueryRecord> list = dbUtil.listQueryRecordIsAutoQuery();
        Iterator<QueryRecord> i = list.iterator();
        while (i.hasNext()) {
            qr = i.next();
            // Stored results are read before the remote query so their count can serve as the
            // baseline for spotting new entries.
            listResult = dbUtil.listQueryResult(qr.get_id());
            Message msg = new Message();
            // The lines below read msg.what and msg.obj after this call, treating them as the
            // outcome written into msg.
            QueryManager.getInstance(mContext).query(qr, msg, null);
        	String logVStr = "msg.what：" + msg.what;
        	Object[] objArr = (Object[])msg.obj;
        	if(objArr == null){
        		logVStr += "，msg.obj：null";
        		Log.v("KDC.Log", "msg.what：" + msg.what + "，msg.obj：null");
        	}else{
        		logVStr += "，"+ objArr[2];
        	}
        	Log.v("KDC.Log",  logVStr);
        	// what == 1 is the only case handled; objArr[1] is read as the fetched result list and
        	// objArr[2] was only logged.
        	if (msg.what == 1)
        	{
        		resultItems = (List<QueryResult>)objArr[1];
        		// Only a growth in count triggers a notice, e.g. 3 stored and 4 fetched gives 4 >
        		// 3; equal or fewer counts leave the record silent.
        		if(resultItems.size() > listResult.size()){
        			//通知栏基础信息
		            qrs = resultItems.get(resultItems.size()-1);
		            title = qr.getExp() + " " + qr.getExp_no() + " " + qr.getRemark();
		            
		            //判断状态变化
		            ese = QueryManager.getInstance(mContext).getExpStatusEnum(qrs.getResult());
		            if(sbNotifyContent.length() > 0){
		            	sbNotifyContent.append("\n");
		            }
		            // push_notice picks the filter: 0 notifies on any update, 7 on PJZ, YQS or
		            // QSSB, 3 on PJZ only, 4 on YQS or QSSB; any other value adds nothing. Each
		            // accepted line reads desc, then ：, then the title built above.
		            if(qr.getPushNotice() == 0){//状态更新都通知
		            	title = ese.getDesc() + "：" + title;
		            	sbNotifyContent.append(title);
		            	notifyCount++;
		            }else if(qr.getPushNotice() == 7){//派件中或已签收
		            	if(ese == ExpStatusEnum.PJZ || ese == ExpStatusEnum.YQS || ese == ExpStatusEnum.QSSB){
			            	title = ese.getDesc() + "：" + title;
			            	sbNotifyContent.append(title);
			            	notifyCount++;
		            	}
		            }else if(qr.getPushNotice() == 3){//派件时通知
		            	if(ese == ExpStatusEnum.PJZ){
			            	title = ese.getDesc() + "：" + title;
			            	sbNotifyContent.append(title);
			            	notifyCount++;
		            	}
		            }else if(qr.getPushNotice() == 4){//签收时通知
		            	if(ese == ExpStatusEnum.YQS || ese == ExpStatusEnum.QSSB){
			            	title = ese.getDesc() + "：" + title;
			            	sbNotifyContent.append(title);
			            	notifyCount++;
		            	}
		            }
        		}
        	}
        }
        
        //通知提示
        if(sbNotifyContent.length() > 0){
	        // One notification per run collects every accepted line; e.g. two accepted updates
	        // give a title of 2 followed by the fixed suffix.
	        notify(notifyCount + "条状态更新消息", sbNotifyContent.toString());
        }
    }
    
    private void notify(String title,String content)
    {
    	Log.v("KDC.Log", content);
    	
        //启动主界面
        Intent intent = new Intent(mContext, Kdc.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP brings an
        // existing Kdc instance forward instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        Bundle bd = new Bundle();  
        bd.putString("startType", "notify");  
        intent.putExtras(bd);  
        
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each notice.
        PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // 创建一个Notification
        Notification.Builder builder = new Notification.Builder(mContext);
        builder.setContentIntent(pIntent).setSmallIcon(R.drawable.ic_launcher)
                .setTicker(title).setWhen(System.currentTimeMillis())
                .setAutoCancel(true).setContentTitle(title).setContentText(content);
        Notification ntf = builder.getNotification();
        
        // 只在8点与23点之间触发声音提示
        Date d = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // HOUR_OF_DAY runs 0 to 23, so sound plays from 08:00 to midnight: at 23:30 hour is 23 and
        // passes, at 07:59 hour is 7 and the notice stays silent.
        if (hour >= 8 && hour <= 23)
        {
            ntf.defaults |= Notification.DEFAULT_SOUND;
        }

        // The fixed id 1 makes each new summary replace the previous one instead of piling up.
        mNotificationManager.notify(1, ntf);
    }
}
