/*
 * Checks a server for a newer app version, downloads the package into a temp file and hands it to
 * the system installer. check() reads a JSON reply into the versionCode, versionName, fileUrl and
 * updateLog fields, which the later steps read. Work that touches the network runs on new threads,
 * which post numbered messages to updateHandler so that the dialogs are shown on the handler's
 * thread. The user-driven path is checkUpdate, confirmToCheck, message 2, showUpdateDialog,
 * showWaitDialog, downloadFile and openFile. checkAsync shows the update dialog only when a newer
 * version exists and stays silent otherwise.
 */
package net.fenrerel.kdc.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import jjyy.android.io.FileIO;
import jjyy.android.network.NetworkDetection;

import net.fenrerel.kdc.KdcApplication;
import net.fenrerel.kdc.R;

import org.json.JSONObject;

public class KdcUpdate {
	private Activity activity = null;
	private int currentVersionCode = 0;
	private String currentVersionName = "";
	private String updateUrl = "";
	/**
	 * Shared by downloadFile, openFile and delFile as the location of the downloaded package.
	 */
	private String tempFilePath = "";
	private ProgressDialog waitDialog;

	/**
	 * Holds 0 until a reply has been parsed, and check() resets it on every call.
	 */
	private int versionCode = 0;
	private String fileUrl = "";
	private String versionName = "";
	private String updateLog = "";

	/***
	 * 构造函数
	 * 
	 * @param context
	 *            Activity对象
	 * @param file
	 *            临时文件路径
	 */
	public KdcUpdate(Activity context, String file) {
		activity = context;
		// The request address is the server base resource followed by the update path resource.
		updateUrl = activity.getResources().getString(R.string.server) + activity.getResources().getString(R.string.update_url);
		currentVersionCode = ((KdcApplication) activity.getApplication()).getVersionCode();
		currentVersionName = ((KdcApplication) activity.getApplication()).getVersionName();
		waitDialog = new ProgressDialog(activity);
		tempFilePath = file;
	}

	/***
	 * 检测是否有新版本
	 * 
	 * @return 检测结果，true表示有新版本
	 */
	public boolean check() {
		// The reset lets a failed request leave 0, which confirmToCheck reads to tell an error
		// apart from being up to date.
		versionCode = 0;
		try {
			URL url = new URL(updateUrl);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setConnectTimeout(5000);// 设置连接超时时间
			httpConn.setReadTimeout(3000);// 设置读取超时时间
			// Any status other than 200 returns false and leaves the fields as they were.
			if (httpConn.getResponseCode() == 200) {
				InputStream is = httpConn.getInputStream();
				String strResult = FileIO.read(is);
				JSONObject json = new JSONObject(strResult);
				// The reply sends the version code as a string. A non-numeric value throws here,
				// and the catch below then returns false with versionCode still 0.
				versionCode = Integer.valueOf(json.getString("versionCode"));
				versionName = json.getString("versionName");
				fileUrl = json.getString("fileUrl");
				// Each "|" in the log becomes a line break for the update dialog.
				updateLog = json.getString("updateLog").replace("|", "\r\n");
				// For example, current 12 and remote 13 return true. Current 13 and remote 13
				// return false, but versionCode is then above 0.
				if (currentVersionCode < versionCode) {
					return true;
				}
			}
		} catch (Exception e) {
			// String.valueOf turns a null exception message into the text "null" instead of
			// passing null to the log.
			Log.e("KDC.Log", String.valueOf(e.getMessage()));
		}
		return false;
	}

	/***
	 * 异步检测新版本
	 */
	public void checkAsync() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// No message is posted when check() returns false.
				if (check()) {
					Message msg = updateHandler.obtainMessage();
					msg.what = 6;
					msg.obj = activity.getResources().getString(R.string.has_update);
					updateHandler.sendMessage(msg);
				}
			}
		};
		new Thread(r).start();
	}

	/***
	 * 检测是否有新版本，需要用户确认
	 */
	public void checkUpdate() {
		// On WiFi the check starts at once. On any other network the user is first asked, and the
		// prompt names the current network.
		if (NetworkDetection.isWifiNetworkAvailable(activity)) {
			confirmToCheck();
		} else {
			new AlertDialog.Builder(activity).setTitle(activity.getResources().getString(R.string.alert_title))
					.setMessage(String.format(activity.getResources().getString(R.string.current_network_status), NetworkDetection.getNetworkName(activity)))
					.setPositiveButton(activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							confirmToCheck();
						}
					}).setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		}
	}

	/***
	 * 确定检测版本
	 */
	private void confirmToCheck() {
		// Message 1 is posted before the thread starts, so the wait dialog is queued before any
		// result message.
		Message msg = updateHandler.obtainMessage();
		msg.what = 1;
		msg.obj = activity.getResources().getString(R.string.check_update_ing);
		updateHandler.sendMessage(msg);
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					if (check()) {
						Message msg = updateHandler.obtainMessage();
						msg.what = 2;
						msg.obj = "";
						updateHandler.sendMessage(msg);
					} else {
						Message msg = updateHandler.obtainMessage();
						msg.what = 5;
						// versionCode stays 0 when no reply was read, which is no proof of being up to date.
						msg.obj = activity.getResources().getString(versionCode > 0 ? R.string.is_update : R.string.query_result_error);
						updateHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					Log.e("KDC.Log", e.getMessage());
				}
			}
		};
		(new Thread(r)).start();
	}

	/***
	 * 显示更新对话框
	 */
	public void showUpdateDialog() {
		String msg = activity.getResources().getString(R.string.update_version_is) + versionName + "，"
				+ activity.getResources().getString(R.string.current_version_is) + currentVersionName + "\r\n"
				+ updateLog;
		// The key listener returns true for every key, back included, so only the two buttons
		// close this dialog.
		new AlertDialog.Builder(activity).setTitle("").setMessage(msg)
				.setPositiveButton(activity.getResources().getString(R.string.update), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							showWaitDialog();
						} catch (Exception e) {
							Log.e("KDC.Log", e.getMessage());
						}
					}
				}).setNegativeButton(activity.getResources().getString(R.string.update_next_time), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						return true;
					}
				}).show();
	}

	/***
	 * 显示更新等待框
	 */
	public void showWaitDialog() {
		Message msg = updateHandler.obtainMessage();
		msg.what = 3;
		msg.obj = activity.getResources().getString(R.string.update_ing);
		updateHandler.sendMessage(msg);
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// An exception thrown while downloading is reported through message 5 with the
				// generic error text.
				try {
					downloadFile();
				} catch (Exception e) {
					Message msg = updateHandler.obtainMessage();
					msg.what = 5;
					msg.obj = activity.getResources().getString(R.string.query_result_error);
					updateHandler.sendMessage(msg);
				}
			}
		};
		(new Thread(r)).start();
	}

	/***
	 * 下载新版本文件
	 */
	private void downloadFile() throws Exception {
		// Only http or https addresses are fetched. For any other value the method returns without
		// posting a message.
		if (URLUtil.isNetworkUrl(fileUrl)) {
			URL url = new URL(fileUrl);
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(5000);// 设置连接超时时间
			conn.setReadTimeout(3000);// 设置读取超时时间
			conn.connect();
			InputStream is = conn.getInputStream();
			File tempFile = new File(tempFilePath);
			if (!tempFile.exists()) {
				tempFile.createNewFile();
			}
			// Opening the stream this way replaces whatever an earlier download left in the file.
			FileOutputStream fos = new FileOutputStream(tempFile.getAbsolutePath());
			byte buf[] = new byte[128];
			// The data is copied 128 bytes at a time until read returns 0 or -1.
			do {
				int numread = is.read(buf);
				if (numread <= 0) {
					break;
				}
				fos.write(buf, 0, numread);
			} while (true);
			fos.close();
			is.close();
			// Message 4 closes the wait dialog before the installer is launched.
			Message msg = updateHandler.obtainMessage();
			msg.what = 4;
			msg.obj = "";
			updateHandler.sendMessage(msg);
			openFile(tempFile);
		}
	}

	/***
	 * 打开下载完成的新版本文件
	 * 
	 * @param f
	 *            文件File句柄
	 */
	private void openFile(File f) {
		Intent intent = new Intent();
		// NEW_TASK lets the installer start as its own task. The calling activity is then
		// finished.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(Uri.fromFile(f), type);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Message codes: 1 and 3 show the indeterminate wait dialog with the given text. 2 closes it
	 * and offers the update. 4 only closes it. 5 closes it and shows msg.obj in an alert. 6 offers
	 * the update without touching the wait dialog.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			default:
				break;
			case 1:
				waitDialog.setMessage(msg.obj.toString());
				waitDialog.setIndeterminate(true);
				waitDialog.setCancelable(true);
				waitDialog.show();
				break;
			case 2:
				waitDialog.cancel();
				showUpdateDialog();
				break;
			case 3:
				waitDialog.setMessage(msg.obj.toString());
				waitDialog.setIndeterminate(true);
				waitDialog.setCancelable(true);
				waitDialog.show();
				break;
			case 4: {
				waitDialog.cancel();
				waitDialog.dismiss();
			}
				break;
			case 5:
				waitDialog.cancel();
				waitDialog.dismiss();
				new AlertDialog.Builder(activity).setTitle(activity.getResources().getString(R.string.alert_title)).setMessage(msg.obj.toString())
						.setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
				break;
			case 6:
				showUpdateDialog();
				break;
			}
		}
	};

	/***
	 * 删除临时文件的方法
	 */
	public void delFile() {
		// Deletes the downloaded package if it exists and does nothing otherwise.
		File file = new File(tempFilePath);
		if (file.exists()) {
			file.delete();
		}
	}
}
