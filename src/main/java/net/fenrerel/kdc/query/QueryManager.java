/*
 * Runs tracking lookups against the remote API for a QueryRecord and reports the outcome by
 * filling an android.os.Message. query decides whether a verify-code image must be fetched first;
 * queryVerifyCode stores a session cookie in the JSESSIONID field, and the next queryResult call
 * sends it and clears it. Parsed items from QueryResultImpl are written through DBUtil by
 * updateQueryResult, which also derives the record's status from getExpStatusEnum. Message.obj is
 * always an Object array whose first element is the record.
 */
package net.fenrerel.kdc.query;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jjyy.android.io.FileIO;

import net.fenrerel.kdc.KdcApplication;
import net.fenrerel.kdc.R;
import net.fenrerel.kdc.model.ExpType;
import net.fenrerel.kdc.model.QueryRecord;
import net.fenrerel.kdc.model.QueryResult;
import net.fenrerel.kdc.utils.DBUtil;
import net.fenrerel.kdc.utils.ExpStatusEnum;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

public class QueryManager {

	private Context mContext;
	private static QueryManager instance;
	private DBUtil dbUtil;
	
	/**
	 * Created on first call; later calls return the same instance and ignore the context they
	 * pass.
	 */
	public static QueryManager getInstance(Context context) {
		if(instance == null) {
			instance = new QueryManager(context);
		}
		return instance;
	}
	
	private QueryManager(Context context) {
		mContext = context;
		dbUtil = new DBUtil(mContext);
	}

	
	/** 检测物流公司是否合法真确
	 * @param exp 物流编码
	 * @return 检测结果
	 */
	public String checkExp(String exp) {
		// An empty string means the company code passed every check; otherwise it holds the
		// localized error text.
		String msg = "";
		if(exp == null || "".equals(exp)) {
			msg = mContext.getResources().getString(R.string.please_choice_express);
		} else {
			ExpType et = dbUtil.getExpType(exp);
			if(et == null) {
				msg = mContext.getResources().getString(R.string.this_exp_not_exist);
			} else if(et.getEnabled()==0) {
				msg = mContext.getResources().getString(R.string.this_exp_disabled);
			}
		}
		return msg;
	}

	/**
	 * Shared between the verify-code request and the next query request; it outlives one call, so
	 * the two calls must run in that order on this instance.
	 */
	String JSESSIONID = null;
	/**
	 * Returns null when the request fails, the body is empty or decoding fails; on success it sets
	 * msg.what to 3 with {qr, bitmap}.
	 */
	public Bitmap queryVerifyCode(QueryRecord qr, Message msg) {
		Bitmap bmVerifyCode = null;
		try{
	        DefaultHttpClient httpClientVerifyCode = new DefaultHttpClient();
	        String serverVerifyCodeUrl = qr.getEt().getApi_code_url();
	        // The template gets two arguments in order: the API key, then the company code.
	        String urlStrVerifyCode = String.format(serverVerifyCodeUrl, KdcApplication.yskd100_api_key, qr.getEt().getExp_value());
	        HttpGet httpGetVerifyCode = new HttpGet(urlStrVerifyCode);
	        HttpResponse resVerifyCode = httpClientVerifyCode.execute(httpGetVerifyCode);  
	        /* 获取header中获取JSESSIONID */
	        Header[] headerArr = resVerifyCode.getAllHeaders(); 
	        String cookie = null;
	        // If several set-cookie headers arrive, the last one wins.
	        for(Header h : headerArr) {
	        	if("set-cookie".equalsIgnoreCase(h.getName())) {
	        		cookie = h.getValue();
	        	}
	        }
	        if(cookie != null) {
	        	// For "JSESSIONID=abc; Path=/" the tokens are "JSESSIONID=abc", split into two
	        	// parts and kept, and "Path=/", whose name does not match.
	        	StringTokenizer tz = new StringTokenizer(cookie,";");
	        	while(tz.hasMoreTokens()) {
	        		String s = tz.nextToken().trim();
	        		String[] array = s.split("=");
	        		// A value that itself contains "=" splits into more than two parts and is not
	        		// taken.
	        		if(array.length == 2 && "JSESSIONID".equalsIgnoreCase(array[0])) {
	        			JSESSIONID = array[1];
	        		}
	        	}
	        }
	        /* 获取验证码图片 */
	        HttpEntity entityVerifyCode = resVerifyCode.getEntity();  	        
	        if(entityVerifyCode.getContentLength() > 0 && entityVerifyCode != null) {
	        	InputStream isVerifyCode = null;
	        	try {
	    			isVerifyCode = entityVerifyCode.getContent();
	    			bmVerifyCode = BitmapFactory.decodeStream(isVerifyCode);  
	    			msg.what = 3;
	    			Object[] objArr = {qr, bmVerifyCode};
					msg.obj = objArr;
	    		} catch (Exception ex) {
	    			if (isVerifyCode != null) {
	    				isVerifyCode.close();
	    			}
	    			entityVerifyCode.consumeContent();
	    		}
	        }  	
	   	} catch(Exception e) {
        }
		return bmVerifyCode;
	}
	
	/** 物流查询
	 * @param qr
	 */
	public void query(QueryRecord qr, Message msg, String valiCode) {
		/* 无验证码 */
		if(qr.getEt().getApi_code_url().length() == 0) {
			queryResult(qr, msg, valiCode);
		} else { /* 有验证码 */
			/* 未输入验证码，需要查询验证码图片 */
			if(valiCode == null) {
				Bitmap bmVerifyCode = queryVerifyCode(qr, msg);
				// When no image could be fetched, the query still runs, with an empty code.
				if(bmVerifyCode == null) {
					queryResult(qr, msg, "");
				}
			} else { /* 输入有验证码，则执行查询操作 */
				queryResult(qr, msg, valiCode);
			}
		}
	}
	
	/** 物流查询-执行查询
	 * @param qr
	 * @param msg
	 */
	public void queryResult(QueryRecord qr, Message msg, String valiCode) {
        String serverUrl = qr.getEt().getApi_url();
        // Arguments are positional: key, company code, tracking number, verify code, session id;
        // String.format ignores extras a template does not use.
        String urlStr = String.format(serverUrl, KdcApplication.yskd100_api_key, qr.getEt().getExp_value(), qr.getExp_no(),valiCode,JSESSIONID);
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			/* 设置连接超时和 Socket 超时 */
			httpClient.getParams().setParameter("http.connection.timeout", 5000);
			httpClient.getParams().setParameter("http.socket.timeout", 5000);
			HttpGet httpGet = new HttpGet(urlStr);
			if(JSESSIONID != null) {
				Header header = new BasicHeader("Cookie", "JSESSIONID="+JSESSIONID);
				httpGet.addHeader(header);
				// Cleared right after use, so a session cookie is sent with at most one query.
				JSESSIONID = null;
			}
			HttpResponse res = httpClient.execute(httpGet);  
			HttpEntity entity = res.getEntity();
			InputStream is = entity.getContent();
			String strResult = FileIO.read(is);
			try{
				JSONObject result = new JSONObject(strResult);
				// Only a status of "1" or "200" counts as success; any other value goes to the
				// what 4 branch.
				if(result.getString("status").equals("1") || result.getString("status").equals("200")) {
					JSONArray resultData = result.getJSONArray("data");
					int resultItemLength = resultData.length();
					/* 无物流数据 */
					if(resultItemLength == 0) {
						msg.what = 2;
						Object[] objArr = {qr, null, ""};
						msg.obj = objArr;
						return ;
					}
					IQueryResult iqr = new QueryResultImpl();
					List<QueryResult> resultItems = iqr.dealQueryResult(resultData);
					// Code 3 means data came back but no item had a time format QueryResultImpl
					// recognizes.
					if(resultItems.size() == 0) {
						msg.what = 3;
						Object[] objArr = {qr, null, ""};
						msg.obj = objArr;
					} else {
						// Code 1 carries the parsed list, which is also saved to the database.
						msg.what = 1;
						Object[] objArr = {qr, resultItems, ""};
						msg.obj = objArr;
						updateQueryResult(qr,resultItems);
					}
				} else {
					// Code 4 passes on the server's "message" text.
					msg.what = 4;
					Object[] objArr = {qr, null, result.getString("message")};
					msg.obj = objArr;
				}
			} catch(Exception ex) {
				// Code 5 covers bad JSON, a missing key or a date that will not parse.
				msg.what = 5;
				ex.printStackTrace();
				Object[] objArr = {qr, null, ex.toString()};
				msg.obj = objArr;
			}
		} catch(SocketTimeoutException ex) {
			Object[] objArr = {qr, null, ex.getMessage()};
			// Codes 6, 7 and 8 report a timeout, an unresolved host, and any other network
			// failure.
			msg.what = 6;
			msg.obj = objArr;
		} catch(UnknownHostException ex) {
			Object[] objArr = {qr, null, ex.getMessage()};
			msg.what = 7;
			msg.obj = objArr;
		} catch(Exception ex) {
			Object[] objArr = {qr, null, ex.getMessage()};
			msg.what = 8;
			msg.obj = objArr;
		}
	}
	
	static public int history_offset = 10;
	/**
	 * Old results for the record are deleted first, even when resultItems is null. Only items with
	 * a time are inserted, and the record ends with the status of the last such item, then is
	 * saved again.
	 */
	public void updateQueryResult(QueryRecord qr, List<QueryResult> resultItems) {
		dbUtil.deleteQueryResults(qr.get_id());
		if(resultItems != null) {
			for(QueryResult qrs : resultItems) {
				if(qrs.getResult_time() != null) {
					qrs.setRecord_id(qr.get_id());
					dbUtil.insertQueryResult(qrs);
					qr.setExpStatus(getExpStatusEnum(qrs.getResult()).getIdx());
				}
			}
			dbUtil.updateQueryRecord(qr);
		}
		
	}
	
	/**
	 * Checks each enum value in declaration order except YSZ; the first regex found anywhere in
	 * the text wins, and YSZ is the fallback. Patterns are compiled anew on every call.
	 */
	public ExpStatusEnum getExpStatusEnum(String result) {
		ExpStatusEnum[] eses = ExpStatusEnum.values();
		for(ExpStatusEnum ese : eses) {
			if(ese.equals(ExpStatusEnum.YSZ)) continue;
			Pattern pattern = Pattern.compile(ese.getRegex());
			Matcher matcher = pattern.matcher(result);
			if(matcher.find()) {
				return ese;
			}
		}
		return ExpStatusEnum.YSZ;
	}
}
