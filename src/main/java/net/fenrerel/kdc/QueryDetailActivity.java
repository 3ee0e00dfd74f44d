/*
 * Shows one saved parcel-tracking record. onCreate reads the "exp" and "exp_no" extras, loads the
 * matching ExpType and QueryRecord through KdcApplication.dbUtil, and fills in the logo, number,
 * remark, notice checkboxes and result list. Results reach the screen through loadQueryResult,
 * which reads rows from the database into resultItems. A pull-to-refresh runs query, which lets
 * QueryManager fill a Message and then posts it to queryHandler; the message code either reloads
 * the list or shows a toast. The long-press phone lookup and the copy and forward texts all read
 * whatever loadQueryResult last stored in resultItems.
 */
package net.fenrerel.kdc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fenrerel.kdc.comp.ResultListViewAdapter;
import net.fenrerel.kdc.comp.SmartListView;
import net.fenrerel.kdc.comp.SmartListView.RefreshListener;
import net.fenrerel.kdc.model.ExpType;
import net.fenrerel.kdc.model.QueryRecord;
import net.fenrerel.kdc.model.QueryResult;
import net.fenrerel.kdc.query.QueryManager;
import net.fenrerel.kdc.utils.ExpStatusEnum;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryDetailActivity extends Activity {

	/**
	 * 快递类型bean
	 */
	private ExpType et;
	/**
	 * 查询记录bean
	 */
	private QueryRecord qr;
	/**
	 * 查询结果数组
	 */
	private List<QueryResult> resultItems = new ArrayList<QueryResult>();

	/**
	 * 画面控件
	 */
	private TextView tvExpNo, tvEmptyMsg;
	private ImageView ivExp;
	private EditText etRemark;
	private CheckBox cbPushNotice_all, cbPushNotice_pj, cbPushNotice_qs;
	private SmartListView lvQueryResult;

	/**
	 * Ticking or unticking "all" copies its state to both sub-boxes. The two sub-box listeners
	 * detach this listener before they untick "all", so the cascade never runs back down to the
	 * sub-boxes.
	 */
	private OnCheckedChangeListener onCheckedChangeListener_cbPushNotice_all = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			cbPushNotice_pj.setChecked(isChecked);
			cbPushNotice_qs.setChecked(isChecked);
		}
	};

	/**
	 * Hooked to lvQueryResult in onCreate. refreshing only runs query, and its null return carries
	 * no data; refreshed and more do nothing.
	 */
	RefreshListener refreshListener = new RefreshListener() {
		@Override
		public Object refreshing() {
			query();
			return null;
		}

		@Override
		public void refreshed(Object obj) {
		}
		
		@Override
		public void more() {
			
		}
	};

	/**
	 * 查询线程Handler
	 */
	private Handler queryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Case 1 reloads results from the database. Case 4 shows the text in obj[2]. Every
			// other handled code shows a fixed string resource, and unhandled codes are ignored.
			switch (msg.what) {
			case 1: {
				loadQueryResult();
			}
				break;
			case 2: {
				String resStr = getResources().getString(
						R.string.query_result_return_null);
				Toast.makeText(QueryDetailActivity.this, resStr,
						Toast.LENGTH_SHORT).show();
			}
				break;
			case 3: {
				String resStr = getResources().getString(
						R.string.query_result_no_record);
				Toast.makeText(QueryDetailActivity.this, resStr,
						Toast.LENGTH_SHORT).show();
			}
				break;
			case 4: {
				// msg.obj must be an Object[] with at least three slots and a String at index 2.
				// Any other shape throws ClassCastException or ArrayIndexOutOfBoundsException
				// inside the handler.
				Object[] obj = (Object[]) msg.obj;
				String resStr = (String) obj[2];
				Toast.makeText(QueryDetailActivity.this, resStr,
						Toast.LENGTH_SHORT).show();
			}
				break;
			case 5: {
				String resStr = getResources().getString(
						R.string.query_result_data_error);
				Toast.makeText(QueryDetailActivity.this, resStr,
						Toast.LENGTH_SHORT).show();
			}
				break;
			case 6: {
				String resStr = getResources().getString(
						R.string.query_sockettimeout);
				Toast.makeText(QueryDetailActivity.this, resStr,
						Toast.LENGTH_SHORT).show();
			}
				break;
			case 7: {
				String resStr = getResources().getString(
						R.string.query_unknownHostException);
				Toast.makeText(QueryDetailActivity.this, resStr,
						Toast.LENGTH_SHORT).show();
			}
				break;
			case 8: {
				String resStr = getResources().getString(
						R.string.query_result_error);
				Toast.makeText(QueryDetailActivity.this, resStr,
						Toast.LENGTH_SHORT).show();
			}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_query_detail);

		// The thread policy only logs disk and network access on this thread. The VM policy's
		// penaltyDeath ends the process when a leaked SQLite object or other closable object is
		// detected.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build());

		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects()
				.detectLeakedClosableObjects().penaltyLog().penaltyDeath().build());
		
		// getExtras() is used directly, so the starting Intent must carry extras. "start_query" is
		// optional and otherwise keeps the field's 0, while "exp" and "exp_no" pick the rows
		// loaded below.
		Bundle bundleData = getIntent().getExtras();
		if (bundleData.containsKey("start_query")){
			start_query = bundleData.getInt("start_query",0);
		}
		String exp = bundleData.getString("exp");
		String exp_no = bundleData.getString("exp_no");

		// et supplies the logo name and the company text. qr supplies the number, the remark, the
		// notice settings and the _id under which results are stored.
		et = KdcApplication.dbUtil.getExpType(exp);
		qr = KdcApplication.dbUtil.getQueryRecord(exp, exp_no);

		cbPushNotice_all = (CheckBox) findViewById(R.id.cbPushNotice_all);
		cbPushNotice_pj = (CheckBox) findViewById(R.id.cbPushNotice_pj);
		cbPushNotice_qs = (CheckBox) findViewById(R.id.cbPushNotice_qs);
		// Attached before the saved state is applied, so checking "all" for a stored notice of 0
		// also ticks both sub-boxes through this listener.
		cbPushNotice_all
				.setOnCheckedChangeListener(onCheckedChangeListener_cbPushNotice_all);

		// The boxes reflect the record only while auto query is on; otherwise every box stays
		// unticked. A notice of 0 ticks "all" (and through it both others), 7 ticks both sub-boxes
		// without "all", 3 only pj, 4 only qs, and any other value leaves all unticked. Save
		// writes either 0 or the OR of the two enum indexes, so those indexes decide which branch
		// a saved record reaches here.
		if (qr.getIsAutoQuery() == 1) {
			if (qr.getPushNotice() == 0) {
				cbPushNotice_all.setChecked(true);
			} else if (qr.getPushNotice() == 7) {
				cbPushNotice_pj.setChecked(true);
				cbPushNotice_qs.setChecked(true);
			} else if (qr.getPushNotice() == 3) {
				cbPushNotice_pj.setChecked(true);
			} else if (qr.getPushNotice() == 4) {
				cbPushNotice_qs.setChecked(true);
			}
		}
		// Only an untick matters. "All" is unticked with its listener removed for that moment,
		// because otherwise its listener would untick the other sub-box too. Example: all three
		// ticked, the user unticks pj, "all" goes off and qs stays ticked. Ticking both sub-boxes
		// again does not re-tick "all".
		cbPushNotice_pj
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (!isChecked) {
							cbPushNotice_all.setOnCheckedChangeListener(null);
							cbPushNotice_all.setChecked(false);
							cbPushNotice_all
									.setOnCheckedChangeListener(onCheckedChangeListener_cbPushNotice_all);
						}
					}
				});
		// Same as pj: unticking qs clears "all" without touching pj.
		cbPushNotice_qs
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (!isChecked) {
							cbPushNotice_all.setOnCheckedChangeListener(null);
							cbPushNotice_all.setChecked(false);
							cbPushNotice_all
									.setOnCheckedChangeListener(onCheckedChangeListener_cbPushNotice_all);
						}
					}
				});

		// Shown in place of the list when no results are stored. A tap puts the list into its load
		// state, the same call onStart makes when start_query is 1.
		tvEmptyMsg = (TextView) findViewById(R.id.tvEmptyMsg);
		tvEmptyMsg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				lvQueryResult.intoLoadDataState();
			}
		});
		
		ivExp = (ImageView) findViewById(R.id.ivExp);
		// The drawable is looked up by name from the company's exp_value, so each company needs a
		// drawable named exp_logo_ plus that value. getIdentifier returns 0 when no such drawable
		// exists.
		ivExp.setImageResource(getResources().getIdentifier("exp_logo_"+et.getExp_value(), "drawable",getPackageName()));
		ivExp.setContentDescription(exp);
		ivExp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(QueryDetailActivity.this,
						ExpressDetailActivity.class);
				intent.putExtra("exp", et.getExp());
				KdcApplication.mContext.startActivity(intent);
			}
		});

		tvExpNo = (TextView) findViewById(R.id.tvExpNo);
		tvExpNo.setText(qr.getExp_no());
		// Copies the tracking number with the older android.text.ClipboardManager and confirms
		// with a toast.
		tvExpNo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(tvExpNo.getText().toString());
				Toast.makeText(QueryDetailActivity.this, "已复制运单号",
						Toast.LENGTH_SHORT).show();
			}
		});

		etRemark = (EditText) findViewById(R.id.tvRemark);
		etRemark.setText(qr.getRemark());

		lvQueryResult = (SmartListView) findViewById(R.id.lvQueryResult);
		lvQueryResult.setOnRefreshListener(refreshListener);
		// Position 0 is never used, and any other position maps to resultItems[position-1]. Phone
		// numbers found in that row's text open a picker, then a confirm dialog, and "yes" sends
		// ACTION_CALL, which places the call directly instead of opening the dialer. Returning
		// false leaves the long press unconsumed.
		lvQueryResult
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						if (position > 0){
							String phoneStr = resultItems.get(position-1).getResult();
							final List<String> listPhone = KdcApplication.findPhoneNumbers(phoneStr);
							// A row with no phone numbers in its text shows no dialog.
							if (listPhone.size()>0){
								ArrayAdapter<String> adapter = new ArrayAdapter<String>(
										QueryDetailActivity.this, android.R.layout.simple_list_item_1,
										listPhone);
								AlertDialog ad = new AlertDialog.Builder(
										QueryDetailActivity.this)
										.setTitle(R.string.phone_number)
										.setAdapter(
												adapter,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														final String phone = listPhone.get(which);
														new AlertDialog.Builder(
																QueryDetailActivity.this)
																.setTitle("拔打电话？")
																.setMessage(phone)
																.setPositiveButton(
																		R.string.yes,
																		new DialogInterface.OnClickListener() {
																			public void onClick(
																					DialogInterface dialog,
																					int whichButton) {
																				Intent intent = new Intent(
																						Intent.ACTION_CALL,
																						Uri.parse("tel:"+ phone));
																						startActivity(intent);
																			}
																		})
																.setNegativeButton(
																		R.string.no,
																		null)
																.show();
													}
												}).create();
								ad.show();
							}
						}
						return false;
					}
				});
	}
	/**
	 * 后台自动查询
	 */
	private int start_query = 0;
	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs every time the screen becomes visible, and start_query is never reset. A
		// screen opened with start_query 1 therefore enters the load state again on each return
		// instead of reading stored results; any other value reloads from the database. The field
		// initializer runs at construction, before onCreate may overwrite it.
		if (start_query != 1){
			loadQueryResult();
		}
		if (start_query == 1){
			lvQueryResult.intoLoadDataState();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.detail_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 查询
	 */
	private void query() {
		// queryResult must set msg.what before it returns, because the message is sent right
		// after. A what left at 0 matches no case in the handler, and the user sees nothing.
		final Message msg = queryHandler.obtainMessage();
		QueryManager.getInstance(this).queryResult(qr, msg,null);
		queryHandler.sendMessage(msg);
	}

	/**
	 * 查询结果 加载方法
	 */
	private void loadQueryResult() {
		// resultItems is replaced, not filled, and a new adapter is built each time, so the
		// long-press handler and buildeText always see the list from the last load. An empty list
		// hides the ListView and shows tvEmptyMsg instead.
		resultItems = KdcApplication.dbUtil.listQueryResult(qr.get_id());
		if (resultItems.size() > 0) {
			lvQueryResult.setVisibility(ListView.VISIBLE);
			tvEmptyMsg.setVisibility(TextView.GONE);
			ResultListViewAdapter resultItemAdapter = new ResultListViewAdapter(
					this, resultItems);
			lvQueryResult.setAdapter(resultItemAdapter);
		} else {
			lvQueryResult.setVisibility(ListView.GONE);
			tvEmptyMsg.setVisibility(TextView.VISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.detail_menu_save: {
			qr.setRemark(etRemark.getText().toString());
			// With "all" checked, auto query is turned on and push notice 0 (every update) is
			// stored.
			if (cbPushNotice_all.isChecked()) {
				qr.setIsAutoQuery(1);
				qr.setPushNotice(0);
			} else {
				// Each ticked sub-box ORs its status index into pushNotice. With neither ticked
				// the result is 0 and auto query is switched off, so a stored 0 means "all" only
				// while auto query is 1. Example: only qs ticked stores YQS's index with auto
				// query 1.
				int pushNotice = 0;
				if (cbPushNotice_pj.isChecked()) {
					pushNotice |= ExpStatusEnum.PJZ.getIdx();
				}

				if (cbPushNotice_qs.isChecked()) {
					pushNotice |= ExpStatusEnum.YQS.getIdx();
				}
				if (pushNotice > 0) {
					qr.setIsAutoQuery(1);
					qr.setPushNotice(pushNotice);
				} else {
					qr.setIsAutoQuery(0);
					qr.setPushNotice(pushNotice);
				}
			}
			// Writes the whole record back and then always shows the success toast; the outcome of
			// the update is not checked.
			KdcApplication.dbUtil.updateQueryRecord(qr);
			Toast.makeText(this, R.string.save_success, Toast.LENGTH_SHORT).show();
		}
			break;
		// Option 0 forwards the header and the first stored result, option 1 the header and every
		// result. The text goes out as a plain-text ACTION_SEND through a chooser.
		case R.id.detail_menu_forward: {
			List<String> listData = new ArrayList<String>();
			listData.add(getString(R.string.new_status));
			listData.add(getString(R.string.forward_all_text));
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, listData);
			AlertDialog ad = new AlertDialog.Builder(this)
					.setTitle(R.string.forward)
					.setAdapter(adapter,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String forwardText = "";
									switch (which) {
									case 0:
										forwardText = buildeText(true);
										break;
									case 1:
										forwardText = buildeText(false);
										break;
									}
									Intent intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_SUBJECT,
											getString(R.string.forward));
									intent.putExtra(Intent.EXTRA_TEXT, forwardText);
									startActivity(Intent.createChooser(intent,
											getString(R.string.forward)));
								}
							}).create();
			ad.show();
		}
			break;
		case R.id.detail_menu_delete: {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.delete) + "？")
					.setMessage(qr.getExp() + " " + qr.getExp_no())
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Deletes the record, then finishes with RESULT_OK, the same
									// result the back key sets.
									KdcApplication.dbUtil.deleteQueryRecord(qr);
									QueryDetailActivity.this.setResult(RESULT_OK);
									QueryDetailActivity.this.finish();
								}
							})
					.setNegativeButton(R.string.no, null)
					.show();
		}
			break;
		case R.id.detail_menu_copy: {
			List<String> listData = new ArrayList<String>();
			listData.add(getString(R.string.copy_new_state));
			listData.add(getString(R.string.copy_all_text));
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, listData);
			new AlertDialog.Builder(this)
					.setTitle(R.string.copy)
					.setAdapter(adapter,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String copyText = "";
									switch (which) {
									case 0:
										copyText = buildeText(true);
										break;
									case 1:
										copyText = buildeText(false);
										break;
									}
									android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
									clipboard.setText(copyText);
									Toast.makeText(QueryDetailActivity.this,
											R.string.has_been_copied_to_cut_edition,
											Toast.LENGTH_SHORT).show();
								}
							}).show();
		}
			break;
		// Any exception from findBranchLocation, such as a JSON error in the areas resource, ends
		// in the same toast as an empty list. Picking a city opens ExpressDetailActivity with the
		// company and the chosen "province-city" string.
		case R.id.detail_menu_location_branch: {
			try {
				List<String> listLocations = findBranchLocation();
				if (listLocations.size()>0){
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
							android.R.layout.simple_list_item_1, listLocations);
					AlertDialog ad = new AlertDialog.Builder(this)
							.setTitle(getString(R.string.package_exp_network_info)+" - "+et.getExp())
							.setAdapter(adapter,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											String provinceCity = listLocations.get(which);
											Intent intent = new Intent();
											intent.setClass(QueryDetailActivity.this,
													ExpressDetailActivity.class);
											intent.putExtra("exp", et.getExp());
											intent.putExtra("provinceCity", provinceCity);
											startActivity(intent);
										}
									}).create();
					ad.show();
				} else {
					Toast.makeText(this, "没有获取到位置信息", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception ex) {
				Toast.makeText(this, "没有获取到位置信息", Toast.LENGTH_SHORT).show();
				ex.printStackTrace();
			}
		}
			break;
		}
		// Handled items still fall through to the superclass, and its return value is what this
		// method returns.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 means only the first event of a held key acts. The screen finishes
		// with RESULT_OK whether or not anything was saved or deleted.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			this.setResult(RESULT_OK);
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Starts with "exp exp_no" and appends each result's getResultItem text after a CRLF; with
	 * last true the loop breaks after index 0. Example: three results with last true give the
	 * header plus resultItems[0], while last false gives all four lines. An empty list yields only
	 * the header.
	 */
	private String buildeText(boolean last) {
		StringBuilder sb = new StringBuilder();

		sb.append(qr.getExp() + " " + qr.getExp_no());
		int count = resultItems.size();

		for (int i = 0; i < count; i++) {
			sb.append("\r\n" + resultItems.get(i).getResultItem());
			if (last) {
				if (i == 0) {
					break;
				}
			}
		}
		return sb.toString();
	}
	/**
	 * 根据返回结果查找网点位置
	 */
	private List<String> findBranchLocation() throws Exception{
		// Works only on the result returned by getLastResult. When there is none, the empty list
		// comes back and the menu shows its toast.
		List<String> locations = new ArrayList<String>();
		QueryResult qrs = KdcApplication.dbUtil.getLastResult(qr.get_id());
		if (qrs!=null){		
			final String lastResultStr = qrs.getResult();
			// R.string.areas must hold a JSON object with "province" and "city" arrays whose items
			// carry "name" and "code".
			String strResult = this.getString(R.string.areas);
			JSONObject result = new JSONObject(strResult);
			JSONArray provinces = result.getJSONArray("province");
			JSONArray cities = result.getJSONArray("city");
			// A trailing 市 is stripped so the short city name also matches text that leaves it
			// out. Every match is then shown with 市 added back.
			Pattern pFindCity = Pattern.compile("(.+)市$");
			Matcher matchFindCity = null;
			for (int i = 0; i < cities.length(); i++) {
				JSONObject city = (JSONObject) cities.opt(i);
				String cityName = city.get("name").toString();
				
				matchFindCity = pFindCity.matcher(cityName);
				if (matchFindCity.find()){
					cityName = matchFindCity.group(1);
				}
				
				// The city name is used as a regex, and find matches it anywhere in the result
				// text, so one result can yield several cities. A "province-city" pair that is
				// already in the list is not added again.
				Pattern pattern = Pattern.compile("(" + cityName + ")");
				Matcher matcher = pattern.matcher(lastResultStr);
				if (matcher.find()) {
					String findCity = cityName+"市";
					String findCityCode = city.get("code").toString();
					String findProvince = findProvinceByCityCode(provinces,findCityCode);
					if (!locations.contains(findProvince+"-"+findCity))
						locations.add(findProvince+"-"+findCity);
				}
			}
			return locations;
		} else {
			return locations;
		}
	}
	
	private String findProvinceByCityCode(JSONArray provinces,String cityCode) throws JSONException{
		// The province code is the city code's first two characters plus "0000"; for example, city
		// code 320500 gives 320000. Returns null when no province has that code. A code shorter
		// than two characters throws StringIndexOutOfBoundsException, which the menu's catch turns
		// into its toast.
		String provinceCode = cityCode.substring(0, 2) + "0000";
		for (int i = 0; i < provinces.length(); i++) {
			JSONObject province = (JSONObject) provinces.opt(i);
			String name = province.get("name").toString();
			String code = province.get("code").toString();
			if (code.equals(provinceCode)) {
				return name;
			}
		}
		return null;
	}
}
