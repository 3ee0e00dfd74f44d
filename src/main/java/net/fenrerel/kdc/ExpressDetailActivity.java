/*
 * Shows one courier type, chosen by the "exp" extra: its logo, phone and website, plus a list of
 * branch offices for a province and city. The location comes either from a "provinceCity" extra or
 * from LocationManager and Geocoder on background threads. A main-thread handler receives message
 * 1 when an address is found; it fills the fields, stops location updates and starts the branch
 * query. Message 2 carries the JSONArray built by queryExpressNetwork, and the handler rebuilds
 * the list from it. A long press on a branch offers its phone numbers for calling.
 */
package net.fenrerel.kdc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fenrerel.kdc.comp.BranchComAdapter;
import net.fenrerel.kdc.model.BranchComInfo;
import net.fenrerel.kdc.model.ExpType;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExpressDetailActivity extends Activity {
	// 省份，城市输入
	private EditText etLocation_province;
	/**
	 * These fields show the location and are also the query input: queryExpressNetwork reads them
	 * back as "province-city".
	 */
	private EditText etLocation_city;

	private LocationManager locationManager;
	private String provider;
	/**
	 * Written by the background thread in updateLocation and read by the handler through the
	 * field, not through the message.
	 */
	private Location location;
	private Address address;

	/**
	 * Looked up by courier name in onCreate; the click handlers, the menu and the branch query all
	 * read it later.
	 */
	private ExpType et;

	private ListView lvExpressBranchComs;
	/**
	 * Hidden at start, shown only when a geocoded address starts a query, and hidden again when
	 * message 2 arrives.
	 */
	private ProgressBar pdLoadBranchComs;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_express_detail);
		this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		this.etLocation_province = (EditText) findViewById(R.id.etLocation_province);
		this.etLocation_city = (EditText) findViewById(R.id.etLocation_city);

		// The extras must be present and hold "exp"; onStart reads the same bundle for
		// "provinceCity".
		Bundle args = getIntent().getExtras();
		this.pdLoadBranchComs = (ProgressBar) findViewById(R.id.pdLoadBranchComs);
		this.pdLoadBranchComs.setVisibility(View.GONE);
		
		String exp = args.getString("exp");
		this.et = KdcApplication.dbUtil.getExpType(exp);

		ImageView ivExp = (ImageView) findViewById(R.id.ivExp);
		// The logo drawable is looked up by name at run time: an exp_value of "sf" would select
		// the drawable "exp_logo_sf".
		ivExp.setImageResource(getResources().getIdentifier("exp_logo_"+et.getExp_value(), "drawable", ExpressDetailActivity.this.getPackageName()));
		ivExp.setContentDescription(exp);
		ivExp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(ExpressDetailActivity.this, QueryActivity.class);
				intent.putExtra("exp", ExpressDetailActivity.this.et.getExp());
				startActivity(intent);
			}
		});

		TextView tvExp = (TextView) findViewById(R.id.tvExp);
		tvExp.setText(exp);

		TextView tvPhone = (TextView) findViewById(R.id.tvPhone);
		tvPhone.setText(this.et.getPhone());
		tvPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(ExpressDetailActivity.this)
						.setTitle("拔打电话？")
						.setMessage(ExpressDetailActivity.this.et.getPhone())
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// ACTION_CALL places the call directly rather than opening
										// the dialer, which needs the CALL_PHONE permission.
										Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ExpressDetailActivity.this.et.getPhone()));  
										ExpressDetailActivity.this.startActivity(intent); 
									}
								})
						.setNegativeButton(R.string.no, null)
						.show();
			}
		});

		TextView tvWebsite = (TextView) findViewById(R.id.tvWebsite);
		tvWebsite.setText(this.et.getWebsite());
		tvWebsite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(ExpressDetailActivity.this)
						.setTitle("浏览网页？")
						.setMessage(ExpressDetailActivity.this.et.getWebsite())
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+ExpressDetailActivity.this.et.getWebsite()));
										ExpressDetailActivity.this.startActivity(intent);
									}
								})
						.setNegativeButton(R.string.no, null)
						.show();
			}
		});

		this.lvExpressBranchComs = (ListView) findViewById(R.id.lvExpressBranchComs);
		this.lvExpressBranchComs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				BranchComAdapter bcAdapter = (BranchComAdapter)parent.getAdapter();
				// The tel text was normalized to CRLF separators in the handler's case 2;
				// findPhoneNumbers turns it into a list, and an empty list shows no dialog.
				String phoneStr = ((BranchComInfo)bcAdapter.getItem(position)).getBranchComTel();
				List<String> listPhone = KdcApplication.findPhoneNumbers(phoneStr);
				if (listPhone.size() > 0) {
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(ExpressDetailActivity.this, android.R.layout.simple_list_item_1, listPhone);
					AlertDialog ad = new AlertDialog.Builder(ExpressDetailActivity.this)
					.setTitle(R.string.phone_number)
					.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the index into listPhone, the same list the dialog adapter
							// shows, so the chosen row maps straight to its number.
							final String phone = listPhone.get(which);
							new AlertDialog.Builder(ExpressDetailActivity.this)
							.setTitle("拔打电话？")
							.setMessage(phone)
							.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phone));  
											ExpressDetailActivity.this.startActivity(intent); 
										}
									})
							.setNegativeButton(R.string.no, null)
							.show();
						}
					}).create();
					ad.show();
				}
				// Returning false reports the long press as not consumed.
				return false;
			}
		});
	}
	
	/**
	 * Called after onCreate or onRestart.
	 * Uses the passed location or starts tracking by GPS or Network
	 */
	@Override
	protected void onStart(){
		super.onStart();
		Bundle args = getIntent().getExtras();
		boolean knownLocation = false;
		if (args.containsKey("provinceCity")) {
			String provinceCity = args.getString("provinceCity");
			// The extra is split on "-": "Guangdong-Shenzhen" gives the province "Guangdong" and
			// the city "Shenzhen".
			String[] provinceCityArr = provinceCity.split("-");
			this.etLocation_province.setText(provinceCityArr[0]);
			this.etLocation_city.setText(provinceCityArr[1]);
			knownLocation = true;
		}
		
		if (knownLocation) {
			// With a known location the query starts at once on its own thread, because network
			// calls are not allowed on the main thread; the progress bar is not shown on this
			// path.
			Thread t = new Thread(new Runnable() {
				public void run() {
					queryExpressNetwork();
				}
			});
			t.start();
		} else {
			// openGPS only warns. Updates are then requested from the best provider at most every
			// 2000 ms or 10 m, and updateLocation tries the last known fix at once. Any exception
			// here is ignored, so the fields simply stay empty.
			try {
				openGPS();
				getProvider();
				locationManager.requestLocationUpdates(provider, 2000, 10,
						locationListener);
				updateLocation();
			} catch (Exception e) {
				
			}
		}
	}

	/**
	 * Stops tracking while the screen is hidden; onStart tracks again.
	 */
	@Override
	protected void onStop() {
		// This pairs with the request in onStart, so each return to the screen registers the
		// listener again.
		locationManager.removeUpdates(locationListener);
		super.onStop();
	}

	/**
	 * Called when the activity is destroyed.
	 * Stop GPS or Network tracking.
	 */
	@Override
	protected void onDestroy() {
		locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}

	/**
	 * Refreshes the location when a provider is enabled or the location changes
	 */
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
			updateLocation();
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		// Location changes callback.
		@Override
		public void onLocationChanged(Location location) {
			updateLocation();
		}
	};

	/*
	 * Update the location and get corresponding address by GPS or Network
	 * on a background thread; this function may be invoked more than once.
	 */
	private void updateLocation() {
		// Geocoding blocks, so it runs on a new thread. Each call starts its own thread, and
		// several can run at once, each able to post message 1.
		Thread t = new Thread(new Runnable() {
			public void run() {
				location = locationManager.getLastKnownLocation(provider);
				List<Address> lAddress = getAddressbyGeoPoint(location);
				if (lAddress != null && !lAddress.isEmpty()) {
					address = lAddress.get(0);
					// A message is sent only when geocoding returned at least one address;
					// otherwise the screen is not changed.
					Message msg = handler.obtainMessage();
					msg.what = 1;
					handler.sendMessage(msg);
				}
			}
		});
		t.start();
	}

	/**
	 * The Handler is created while the activity is constructed on the main thread, so
	 * handleMessage runs there and may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1: {
				// The admin area goes into the province field and the locality into the city
				// field, which the query then reads.
				if (ExpressDetailActivity.this.address != null) {
					etLocation_province.setText(ExpressDetailActivity.this.address
							.getAdminArea());
					etLocation_city.setText(ExpressDetailActivity.this.address
							.getLocality());
					// Removing updates here stops later location fixes from starting more queries.
					locationManager.removeUpdates(locationListener);
					ExpressDetailActivity.this.pdLoadBranchComs
						.setVisibility(View.VISIBLE);
					Thread t = new Thread(new Runnable() {
						public void run() {
							queryExpressNetwork();
						}
					});
					t.start();
				}
			}
				break;
			case 2: {
				ExpressDetailActivity.this.pdLoadBranchComs.setVisibility(View.GONE);
				
				// obj is the array built by queryExpressNetwork; an empty array leaves the current
				// adapter in place.
				JSONArray resultData = (JSONArray)msg.obj;
				int resultItemLength = resultData.length();
				if (resultItemLength != 0) {
					List<BranchComInfo> list = new ArrayList<BranchComInfo>();
					for (int i=0;i<resultItemLength;i++) {
						try {
							// getString throws when a key is missing; the catch then skips only
							// that item and keeps the others.
							JSONObject item = (JSONObject)resultData.opt(i);
							BranchComInfo bci = new BranchComInfo();
							bci.setExpName(item.getString("companyName"));
							bci.setBranchComName(item.getString("name"));
							bci.setBranchComAddress(item.getString("address"));
							String tel = item.getString("tel");
							// Runs of CR or LF collapse to one CRLF, and runs of "<br/>" become
							// one CRLF: "123<br/><br/>456" becomes "123\r\n456".
							tel = tel.replaceAll("[\r\n]+","\r\n");
							tel = tel.replaceAll("(<br/>)+","\r\n");
							bci.setBranchComTel(tel);
							bci.setBranchComWorkArea(item.getString("workArea"));
							bci.setBranchComRefuseArea(item.getString("refuseArea"));
							bci.setUpdateDate(item.getString("lastModify"));
							list.add(bci);
						} catch (Exception ex) {
						}
					}
					// A new adapter replaces the whole list instead of adding to it.
					BranchComAdapter bcAdapter = new BranchComAdapter(ExpressDetailActivity.this, list);
					ExpressDetailActivity.this.lvExpressBranchComs.setAdapter(bcAdapter);
				}
			}
			break;
			default:
				break;
			}
		}
	};

	/*
	 * Get location provider by either GPS or Network
	 */
	private void getProvider() {
		// The criteria ask for coarse, low-power location with cost allowed; because enabledOnly
		// is true, the result is null when no enabled provider matches.
		Criteria criteria = new Criteria();
		// Get to the best provider, which may be GPS or Network
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		provider = locationManager.getBestProvider(criteria, true);
	}

	/*
	 * Get address by location
	 */
	private List<Address> getAddressbyGeoPoint(Location location) {
		List<Address> result = null;
		try {
			// A null location gives a null result. A geocoder failure is printed and also gives
			// null, and at most one address is requested.
			if (location != null) {
				Geocoder gc = new Geocoder(this, Locale.getDefault());
				result = gc.getFromLocation(location.getLatitude(),
						location.getLongitude(), 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// warn when neither gps nor network location is enabled
	private void openGPS() {
		// If either GPS or the network provider is enabled this returns at once; otherwise it only
		// shows a toast and changes no setting.
		if (locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return;
		}
		Toast.makeText(this, "位置源未设置！", Toast.LENGTH_SHORT).show();
	}
	
	private void queryExpressNetwork() {
		// A failed query hands on an empty list, so the progress bar still hides.
		JSONArray resultData = new JSONArray();
		try {
			// The form asks for the first 50 branches (offset 0, size 50) of the courier's corpId
			// in the "province-city" area taken from the fields.
			String urlStr = getString(R.string.express_network_api);
			HttpPost httpRequest = new HttpPost(urlStr);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("method", "searchnetwork"));
			params.add(new BasicNameValuePair("area", etLocation_province.getText()+"-"+etLocation_city.getText()));
			params.add(new BasicNameValuePair("company", et.getCorpId().toString()));
			params.add(new BasicNameValuePair("offset", "0"));
			params.add(new BasicNameValuePair("size", "50"));
			// UTF-8 form encoding keeps non-ASCII province and city names intact.
			HttpEntity httpEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			httpRequest.setEntity(httpEntity);
			// 取得HttpClient
			HttpClient httpclient = new DefaultHttpClient();
			// 请求HttpClient，取得HttpResponse
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			// 请求成功
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// The response body is decoded as UTF-8 before JSON parsing.
				String strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
				JSONObject result;
				try {
					result = new JSONObject(strResult);
					int status = result.getInt("status");
					// Both the HTTP status and the JSON "status" field must be 200. Otherwise the
					// list sent is empty and the shown list stays as it was.
					if (status == 200) {
						resultData = result.getJSONArray("netList");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Message 2 is sent on every path, success or failure, so the handler always runs its case
		// 2.
		Message msg = handler.obtainMessage();
		msg.what = 2;
		msg.obj = resultData;
		handler.sendMessage(msg);
	}
	
	/* 建立Menu菜单，添加菜单Item*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated menu supplies menu_query, which onOptionsItemSelected handles.
		getMenuInflater().inflate(R.menu.express_detail_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/* 选择菜单Item之后发生动作 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// menu_query opens QueryActivity for this courier, as tapping the logo does, and then
		// falls through to the superclass.
		case R.id.menu_query: {
			Intent intent = new Intent();
			intent.setClass(ExpressDetailActivity.this, QueryActivity.class);
			intent.putExtra("exp", ExpressDetailActivity.this.et.getExp());
			startActivity(intent);
		}
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
