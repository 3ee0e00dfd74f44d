package net.fenrerel.kdc;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jjyy.android.io.FileIO;

import net.fenrerel.kdc.model.ExpType;
import net.fenrerel.kdc.utils.DBUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the app-wide state: the current context (Kdc once it has started), the database and the
 * API key. On the first run the courier list is loaded from assets/exp_types.json.
 */
public class KdcApplication extends Application {
	public static Context mContext;
	public static DBUtil dbUtil;
	public static String DB_NAME = "kdc.db";
	public static String yskd100_api_key = "kdc";

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		dbUtil = new DBUtil(this);
		if (dbUtil.listExpType().isEmpty()) {
			loadExpTypes();
		}
	}

	private void loadExpTypes() {
		try {
			JSONArray array = new JSONArray(FileIO.read(getAssets().open("exp_types.json")));
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				ExpType et = new ExpType();
				et.setExp(item.getString("exp"));
				et.setExp_short(item.getString("exp_short"));
				et.setExp_value(item.getString("exp_value"));
				et.setExp_value_idx(item.getString("exp_value_idx"));
				et.setCorpId(item.getInt("corpId"));
				et.setApi_url(item.getString("api_url"));
				et.setApi_code_url(item.getString("api_code_url"));
				et.setPhone(item.getString("phone"));
				et.setWebsite(item.getString("website"));
				et.setIs_common_use(item.getInt("is_common_use"));
				et.setEnabled(item.getInt("enabled"));
				dbUtil.insertExpType(et);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each distinct phone number in text, in the order found.
	 */
	public static List<String> findPhoneNumbers(String text) {
		List<String> list = new ArrayList<String>();
		Pattern pattern = Pattern.compile(mContext.getString(R.string.get_phone_number_regex));
		Matcher matcher = pattern.matcher(text);
		while (matcher.find()) {
			if (!list.contains(matcher.group())) {
				list.add(matcher.group());
			}
		}
		return list;
	}

	public int getVersionCode() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			return 0;
		}
	}

	public String getVersionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			return "";
		}
	}
}
