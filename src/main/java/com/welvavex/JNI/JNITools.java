/*
 * Static helpers that bridge a Cocos2d-x Lua game to Android: substring cutting that keeps
 * combining marks with their base letter, full-screen web dialogs for login and payment, and
 * network, version and manifest queries, plus device-info reporting. openWebView and loginWebView
 * share the static progressBar, dialog and alertDialog fields. Each call tears down the previous
 * dialogs, shows a progress dialog while the page loads, then reveals a Dialog holding the
 * WebView. When a finished URL contains "loginname", the user name, server id and fcm are parsed
 * into static fields and passed to native code on the GL thread. setPayInfo must run before the
 * page calls openSDK.
 */
package com.welvavex.JNI;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;
import com.welvavex.khbdvi.HelloLua;
import com.welvavex.khbdvi.HttpApi;

import java.net.URLEncoder;
import java.util.UUID;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxBitmap;

import vn.batbai.dong.R;

@SuppressLint("JavascriptInterface")
public class JNITools {
	/**
	 * Last URL reported by onPageFinished in either web dialog.
	 */
	public static String returnUrl = "";
	/**
	 * Login values parsed from returnUrl; the GL-thread runnable reads them when it runs, not when
	 * it is posted.
	 */
	public static String userName = "";
	public static String serverId = "";
	public static String fcm = "";
	/**
	 * Shared by both web dialogs and only touched on the UI thread; a new openWebView or
	 * loginWebView call replaces whatever is stored here.
	 */
	static ProgressDialog progressBar;
	static Dialog dialog;
	static AlertDialog alertDialog;
	/**
	 * Device id followed by the Wi-Fi MAC address, built in recordData.
	 */
	public static String guidInfo;
	public static int channelId;
	/**
	 * Keeps "unknown" until recordData reads the channel entry from the manifest meta-data.
	 */
	public static String channel = "unknown";

	public static String getExternalSdCardPath() { // SD卡路径
		return Environment.getExternalStorageDirectory()
				.getAbsolutePath();
	}

	/**
	 * Returns 0 for null or empty input, otherwise String.length(), which counts UTF-16 code units
	 * rather than visible glyphs.
	 */
	public static int getStringLength(String sString) {
		System.out.println("str=====" + sString);
		int iLength = 0;
		System.out.println("str========" + (sString != null ? sString.length() : 0));
		if (sString != null && !sString.equals("")) {
			iLength = sString.length();
		}
		return iLength;
	}

	public static String getSubString(String sString, int iLengthBegin,
			int iLengthEnd) {
		String sSubString = "";
		if (sString != null && !sString.equals("")) {
			System.out.println("beginIdx = " + iLengthBegin + " endIdx = "
					+ iLengthEnd);
			String temp = sString.substring(iLengthBegin, iLengthEnd);// 先把多取的数量截掉，然后再进行调整
			Paint textPaint = Cocos2dxBitmap.newPaint("asdasdas", 20, 0);
			// Only zero versus non-zero width matters. Zero means the text draws nothing on its
			// own.
			int width = (int) FloatMath.ceil(textPaint.measureText(temp, 0,
					temp.length()));
			if (temp.equals("\u0323")) {
				System.out.println("temp0000 = " + temp);
			}
			// The window starts on a mark, so the previous character is pulled in. Math.max keeps
			// the start at 0 when iLengthBegin is 0.
			if (width == 0 || temp.equals("\u0323")) {
				System.out.println("temp = " + temp);
				sSubString = sString.substring(Math.max(iLengthBegin - 1, 0), iLengthEnd);
			} else {
				// Looks one position ahead to see whether the next window starts with a mark.
				if (iLengthEnd + 1 <= sString.length()) {
					String temp1 = sString.substring(iLengthBegin + 1,
							iLengthEnd + 1);
					if (temp1.equals("\u0323")) {
						System.out.println("temp11111 = " + temp1);
					}
					textPaint = Cocos2dxBitmap.newPaint("asdasdas", 20, 0);
					int width1 = (int) FloatMath.ceil(textPaint
							.measureText(temp1, 0, temp1.length()));
					// A mark follows the cut. The window is extended only when that mark ends the
					// string. Otherwise "" is returned, so the caller gets no fragment that would
					// strand the mark.
					if (width1 == 0 || temp1.equals("\u0323")) {
						System.out.println("temp1 = " + temp1);
						sSubString = iLengthEnd + 1 == sString.length() ? sString
								.substring(iLengthBegin, iLengthEnd + 1) : "";
					} else {
						sSubString = sString.substring(iLengthBegin,
								iLengthEnd);
					}
				} else {
					sSubString = sString.substring(iLengthBegin, iLengthEnd);
				}
			}
		}
		return sSubString;
	}

	/**
	 * Opens a page in a full-screen WebView dialog with a JavaScript bridge named "wly" for
	 * payment. Links to the same host load inside the dialog, and other hosts go to an external
	 * viewer.
	 */
	public static void openWebView(final String url) {
		System.out.println("**************" + url);
		HelloLua.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Closes any dialogs left by a previous call so the static fields point only at
				// this page's dialogs.
				if (dialog != null) {
					dialog.dismiss();
				}
				if (progressBar != null) {
					progressBar.dismiss();
				}
				progressBar = null;
				dialog = null;
				alertDialog = null;

				final WebView webView = new WebView(HelloLua.activity);

				WebSettings webSettings = webView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				webSettings.setBuiltInZoomControls(true);
				webView.requestFocus();
				webView.loadUrl(url);
				// closewindow and alert are empty, so page calls to them have no effect.
				webView.addJavascriptInterface(new Object() { // 供网页js调用的接口
					@JavascriptInterface
					public void closewindow() {
					}

					@JavascriptInterface
					public void alert(String cont) {
					}

					@JavascriptInterface
					public void openSDK(final String order) { // 取得订单后调起银联支付
						// Fetches the order string off the UI thread. The UnionPay activity is
						// started back on the UI thread, and only for a non-empty result.
						new Thread() {
							@Override
							public void run() {
								// Reads the values stored by setPayInfo. If it has not run, these
								// are null.
								String orderUqee = HttpApi.getMy_Order(
										payUsername, payServerId,
										payLoginname, order);
								if (orderUqee != null && !orderUqee.equals("")) {
									HelloLua.activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											String serverMode = "00";
											UPPayAssistEx.startPayByJAR(
													HelloLua.activity,
													PayActivity.class, null,
													null, orderUqee, serverMode);
										}
									});
								}
							}
						}.start();
					}
				}, "wly");
				// Host of the first URL. Later navigations are compared with it.
				final String host = Uri.parse(url).getHost(); // wly接口只给这个网站
				webView.setWebViewClient(new WebViewClient() { // 绑定webview，接受网页请求
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						// TextUtils.equals also treats two null hosts as equal.
						if (TextUtils.equals(Uri.parse(url).getHost(), host)) {
							view.loadUrl(url);
						} else {
							try { // 别的网站用浏览器打开
								HelloLua.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
						}
						// Returning true stops the WebView from following the link by itself;
						// same-host links are loaded explicitly above.
						return true;
					}

					@Override
					public void onPageFinished(WebView view, String url) {

						// Only the first finished page swaps the progress dialog for the web
						// dialog. After that, progressBar is null and the check fails.
						if (progressBar != null && progressBar.isShowing()) {
							progressBar.dismiss();
							progressBar = null;
							if (dialog != null && !dialog.isShowing()) {
								dialog.show();
							}
						}

						returnUrl = url; // 网页loading出来的监听提取user
						System.out
								.println("------returnUrl----" + returnUrl);
						// Parses a URL such as "...?loginname=abc&serverid=12&fcm=1". The user
						// name lies between the first '=' in the whole URL and the first '&',
						// giving "abc". serverId starts 9 characters after the last "serverid",
						// the length of "serverid=", and runs up to the next '&', giving "12". fcm
						// is the single character after "fcm=", giving "1".
						if (returnUrl != ""
								&& returnUrl.contains("loginname")) {
							userName = returnUrl.substring(
									returnUrl.indexOf("=") + 1,
									returnUrl.indexOf("&"));
							serverId = returnUrl.substring(returnUrl
									.lastIndexOf("serverid") + 9).split("&")[0];
							int indexFcm = returnUrl.lastIndexOf("fcm");
							fcm = returnUrl.substring(indexFcm + 4,
									indexFcm + 5);
							System.out.println("--userName------------"
									+ userName);
							System.out.println("--serverId--" + serverId);
							System.out.println("--fcm--" + fcm);
							
							// Native code is called on the Cocos2d-x GL thread instead of this UI
							// thread.
							HelloLua.activity.runOnGLThread(new Runnable() {
								@Override
								public void run() {
									nativeLoginViComplete(userName, serverId, fcm);
								}
							});
							// Login data has been captured, so loading stops and the web dialog
							// closes.
							webView.stopLoading();
							if (dialog != null) {
								dialog.dismiss();
							}
						}
					}

					@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						// Shows a toast and an alert carrying the WebView's error description.
						Toast.makeText(HelloLua.activity, "loading error", Toast.LENGTH_LONG).show();
						alertDialog = new AlertDialog.Builder(HelloLua.activity).create();
						alertDialog.setTitle("ERROR");
						alertDialog.setMessage(description);
						alertDialog.setButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										return;
									}
								});
						if (dialog != null) {
							dialog.dismiss();
						}
						alertDialog.show();
						// Nulling dialog stops a later onPageFinished from showing the web dialog
						// for the failed load.
						dialog = null;
					}
				});

				// The progress dialog appears at once. The web dialog is built here but stays
				// hidden until onPageFinished shows it.
				progressBar = ProgressDialog.show(HelloLua.activity, null,
						"loading...");
				System.out.println("progressBarfdsfsdfdsfsd");
				dialog = new Dialog(HelloLua.activity, R.style.dialog1); // 绑定dailog
				Display disp = HelloLua.activity.getWindowManager()
						.getDefaultDisplay();
				// The WebView is sized to the full display width and height.
				dialog.addContentView(webView, new LinearLayout.LayoutParams(disp.getWidth(),
						disp.getHeight()));
				// Back while loading dismisses the progress dialog and stops the page. Because
				// progressBar stays non-null but hidden, onPageFinished will not show the web
				// dialog. Returning false lets default key handling continue.
				progressBar.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							if (progressBar.isShowing()) {
								progressBar.dismiss();
							}
							webView.stopLoading();
						}
						return false;
					}
				});
			}
		});
	}

	/**
	 * Same dialog flow as openWebView, but it has no JavaScript bridge, keeps every link inside
	 * the WebView, and reads the login fields by position.
	 */
	public static void loginWebView(final String url) {
		HelloLua.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				if (progressBar != null) {
					progressBar.dismiss();
					progressBar = null;
				}
				final WebView webView = new WebView(HelloLua.activity);

				progressBar = ProgressDialog.show(HelloLua.activity, null,
						"loading...");
				dialog = new Dialog(HelloLua.activity, R.style.dialog1); // 绑定dailog

				Display disp = HelloLua.activity.getWindowManager()
						.getDefaultDisplay();
				dialog.addContentView(webView, new LinearLayout.LayoutParams(disp.getWidth(),
						disp.getHeight()));

				// Back closes both dialogs and nulls them, so a later page finish shows nothing.
				progressBar.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialogInterface, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {

							if (progressBar != null && progressBar.isShowing()) {
								progressBar.dismiss();
								webView.stopLoading();
								progressBar = null;
							}
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
								dialog = null;
							}
						}
						return false;
					}
				});
				WebSettings webSettings = webView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				webSettings.setBuiltInZoomControls(true);
				webView.requestFocus();
				webView.loadUrl(url);
				webView.setWebViewClient(new WebViewClient() {
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						view.loadUrl(url);

						return true;

					}

					@Override
					public void onPageFinished(WebView view, String url) {
						System.out.println("onPageFinished");
						System.out.println("progressbar========"
								+ progressBar);
						if (progressBar != null && progressBar.isShowing()) {
							progressBar.dismiss();
							progressBar = null;
							if (dialog != null && !dialog.isShowing()) {
								dialog.show();
							}
						}
						returnUrl = url;
						System.out
								.println("------returnUrl----" + returnUrl);
						// Reads the fields by position, not by name. From
						// "...?loginname=abc&serverid=12&fcm=1&t=0", userName is "abc" and strs is
						// "serverid=12&fcm=1&t=0". serverId becomes "12", strs1 becomes
						// "fcm=1&t=0", and fcm becomes "1". A '&' must follow the third value, or
						// substring throws.
						if (returnUrl != ""
								&& returnUrl.contains("loginname")) {
							userName = returnUrl.substring(
									returnUrl.indexOf("=") + 1,
									returnUrl.indexOf("&"));
							String strs = returnUrl.substring(returnUrl
									.indexOf("&") + 1);
							System.out.println("s===" + strs);
							serverId = strs.substring(strs.indexOf("=") + 1,
									strs.indexOf("&"));
							String strs1 = strs.substring(strs.indexOf("&") + 1);
							System.out.println("s1===" + strs1);
							fcm = strs1.substring(strs1.indexOf("=") + 1,
									strs1.indexOf("&"));
							System.out.println("--userName--" + userName);
							System.out.println("--serverId--" + serverId);
							System.out.println("--fcm--" + fcm);
							HelloLua.activity.runOnGLThread(new Runnable() {
								@Override
								public void run() {
									nativeLoginViComplete(userName,
											serverId, fcm);
								}
							});
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();	
							}
							// Cleared even when the dialog was not showing, so this login page
							// cannot be reopened from the field.
							dialog = null;
						}
					}

					@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						Toast.makeText(HelloLua.activity, "loading error", Toast.LENGTH_LONG).show();
						alertDialog = new AlertDialog.Builder(HelloLua.activity).create();
						alertDialog.setTitle("ERROR");
						alertDialog.setMessage(description);
						alertDialog.setButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										return;
									}
								});
						alertDialog.show();
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						dialog = null;
					}
				});
			}
		});
	}

	/**
	 * Sizes a window to the full screen width. The height is the screen height minus the top of
	 * the visible frame, which drops the status-bar area.
	 */
	private static void setParams(WindowManager.LayoutParams lay) { // 设置参数
		DisplayMetrics dm = new DisplayMetrics();
		HelloLua.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		Rect rect = new Rect();
		View view = HelloLua.activity.getWindow().getDecorView();
		view.getWindowVisibleDisplayFrame(rect);
		lay.height = dm.heightPixels - rect.top;
		lay.width = dm.widthPixels;

	}

	/**
	 * True only when the Wi-Fi network's state is CONNECTED. Connecting and other states give
	 * false.
	 */
	public static boolean isWifiNetwork() { // 判断是否为wif网络
		ConnectivityManager conMan = (ConnectivityManager) HelloLua.activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.getState();
		if (wifi == NetworkInfo.State.CONNECTED) {
			Log.i("hellolua", "wifi has been connected.");
			return true;
		} else {
			Log.i("hellolua", "wifi not connect.");
			return false;
		}
	}

	/**
	 * Null or empty gives "". The single-argument encode uses the platform default charset and
	 * turns spaces into '+'.
	 */
	public static String URLEncode(final String url) {	// url编码
		if(url != null && !url.equals("")){
			return URLEncoder.encode(url);
		}
		return "";
	}

	/**
	 * Treats regex as a wildcard pattern, where '*' becomes ".*" and '?' becomes ".". Other regex
	 * characters keep their regex meaning. find() matches anywhere, ignoring case, so "a*c"
	 * matches "xxABBCyy".
	 */
	public static boolean isMatchedByRegex(String source, String regex) { // 匹配
		Pattern pattern = Pattern.compile(
				regex.replaceAll("\\*", ".*").replaceAll("\\?", "."),
				Pattern.CASE_INSENSITIVE);
		return pattern.matcher(source).find();
	}

	/**
	 * Returns the package versionName, or "no version!" if the lookup throws.
	 */
	public static String getVersion() { // 获取版本号
		String versionName;
		try {
			// 获取packagemanager的实例
			PackageManager packageManager = HelloLua.activity
					.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(
					HelloLua.activity.getPackageName(), 0);
			versionName = packInfo.versionName;
			System.out.println("versionName=========" + versionName);
		} catch (Exception e) {
			e.printStackTrace();
			versionName = "no version!";
		}
		return versionName;
	}

	/**
	 * Returns the package versionCode, or -1 if the lookup throws.
	 */
	public static int getAppConfig() {
		int versionCode;
		try {
			// 获取packagemanager的实例
			PackageManager packageManager = HelloLua.activity
					.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(
					HelloLua.activity.getPackageName(), 0);
			versionCode = packInfo.versionCode;
			System.out.println("versionCode=========" + versionCode);
		} catch (Exception e) {
			e.printStackTrace();
			versionCode = -1;
		}

		return versionCode;
	}

	/**
	 * Runs the native update on the GL thread. The call returns before it runs.
	 */
	public static void gameUpdate() {
		System.out.println("gameUpdate===============");
		HelloLua.activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				nativeGameUpdate();
			}
		});
	}

	/**
	 * Random 36-character UUID string with hyphens.
	 */
	public static String makeUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Set by setPayInfo and read by the openSDK bridge method.
	 */
	public static String payUsername;
	public static String payLoginname;
	public static String payServerId;
	
	/**
	 * Expects "username,loginname,serverid" in that order. Extra parts are ignored. Fewer than
	 * three throws ArrayIndexOutOfBoundsException, and null input throws NullPointerException.
	 */
	public static void setPayInfo(String aPayInfo) {
		String infos[] = aPayInfo.split(",");
		payUsername = infos[0];
		payLoginname = infos[1];
		payServerId = infos[2];
	}
	
	/**
	 * Builds guidInfo from the device id, or "" when that is null, with the MAC address appended.
	 * It then reads the channel meta-data and sends both with RecordKey on a new thread. If the
	 * package lookup fails, channel keeps its earlier value.
	 */
	public static void recordData(final String RecordKey){
		HelloLua.activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final TelephonyManager tm = (TelephonyManager) HelloLua.activity.getSystemService(Context.TELEPHONY_SERVICE);
				guidInfo = tm.getDeviceId();
				if (guidInfo == null) {
					guidInfo = "";
				}
				WifiManager wifiManager = (WifiManager) HelloLua.activity.getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wifiManager.getConnectionInfo();
				String macAddr = info.getMacAddress();
				if (macAddr != null) {
					guidInfo += macAddr;
				}
				
				try
				{	
					ApplicationInfo ai = HelloLua.activity.getPackageManager().getApplicationInfo(
							HelloLua.activity.getPackageName(), PackageManager.GET_META_DATA);
					channel = ai.metaData.getString("UMENG_CHANNEL");
				} catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}
	
				new Thread(){
					@Override
					public void run(){
						HttpApi.recordDataToServer(guidInfo, channel, RecordKey);
					}
				}.start();
			}
			
		});
	}
	
	/**
	 * Unlike URLEncode, this passes null straight to URLEncoder.encode.
	 */
	public static String getEncodeStr(String forEncodeStr)
	{
		return URLEncoder.encode(forEncodeStr);
	}
	
	public static String getScriptVersion(String title)
	{
		String msg = "";
		try
		{
			ApplicationInfo ai = HelloLua.activity.getPackageManager().getApplicationInfo(
					HelloLua.activity.getPackageName(), PackageManager.GET_META_DATA);
			msg = ai.metaData.getString(title);
			if (msg == null || msg.equals("")) {
				msg = "0.0.0.0";
			}
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return msg;
	}

	/**
	 * Stores id in channelId and returns nothing.
	 */
	public static void getChannelId(int id) {
		channelId = id;
	}
	
	private static native void nativeGameUpdate(); // 自我更新
	/**
	 * Receives the parsed login values. It is posted to the GL thread by both web dialogs.
	 */
	static native void nativeLoginViComplete(String userName,String sid,String fcm); // 登陆完成

}
