/*
 * Robolectric tests of JNITools. Each test starts a fresh HelloLua, makes sure the local
 * GameServer is listening at the game_server address, and empties both the server's event queue
 * and ShadowJNITools' record of native calls. Native calls are checked as text that includes the
 * calling thread's name, and they are polled with a timeout because they arrive on the GLThread
 * worker. Web dialogs are driven by invoking the WebView client's callbacks by hand, and payment
 * by calling the page's wly object through reflection. The static helpers are shared with
 * StartExample.
 */
package com.welvavex.JNI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unionpay.uppay.PayActivity;
import com.welvavex.khbdvi.GameServer;
import com.welvavex.khbdvi.HelloLua;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.ShadowJNITools;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import vn.batbai.dong.R;

@RunWith(RobolectricTestRunner.class)
public class JNIToolsTest {
	static final String PAGE = "http://127.0.0.1:18090/";
	private HelloLua activity;

	@Before
	public void start() throws Exception {
		JNITools.progressBar = null; // a new start: no dialogs of an earlier one
		JNITools.dialog = null;
		// setup() runs onCreate, so HelloLua.activity points at this instance before any JNITools
		// call.
		activity = Robolectric.buildActivity(HelloLua.class).setup().get();
		// Does nothing once a server is running, so repeated setups don't bind the port again.
		GameServer.start(activity.getString(R.string.game_server));
		// Cleared after the activity starts, so nothing queued by setup or by earlier tests can
		// satisfy a later poll.
		ShadowJNITools.calls.clear();
		GameServer.events.clear();
	}

	private static String nativeCall() throws InterruptedException {
		// Gives null after five seconds without a call, so a missing call fails the assertEquals
		// instead of hanging the test.
		return ShadowJNITools.calls.poll(5, TimeUnit.SECONDS);
	}

	static WebView page() {
		// The WebView is the first child of the dialog's content root; dialog is only set after
		// loginWebView or openWebView.
		return (WebView) ((ViewGroup) JNITools.dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	static void pageFinished(WebView page, String url) {
		// Robolectric loads no real page, so the client's callback is invoked directly with the
		// url a finished load would report.
		shadowOf(page).getWebViewClient().onPageFinished(page, url);
	}

	static Intent payScreenWithin(HelloLua activity, long millis) throws InterruptedException {
		// Polls every 50 ms until millis pass: idling the main looper runs posted work, and then
		// the next started activity is checked. With 1500 ms that is about 30 polls; null means
		// nothing started in time.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null) {
				return started;
			}
		}
		return null;
	}

	static void payFromPage(String order) throws Exception {
		JNITools.openWebView(PAGE + "shop");
		// wly is the name under which the WebView exposes this object to the page's scripts;
		// setAccessible lets the call through even if its class is not public.
		Object wly = shadowOf(page()).getJavascriptInterface("wly");
		Method openSDK = wly.getClass().getMethod("openSDK", String.class);
		openSDK.setAccessible(true);
		// Callers then wait with payScreenWithin, because the pay screen comes only after a server
		// request.
		openSDK.invoke(wly, order);
	}

	@Test
	public void startSetsTheActivityForTheScripts() {
		assertSame(activity, HelloLua.activity);
	}

	@Test
	public void externalSdCardPathIsTheStorageDirectory() {
		assertTrue(new File(JNITools.getExternalSdCardPath()).isDirectory());
	}

	@Test
	public void stringLengthCountsCharacters() {
		// Nine visible characters give 9, and the empty string gives 0.
		assertEquals(9, JNITools.getStringLength("xin chào!"));
		assertEquals(0, JNITools.getStringLength(""));
	}

	private static String eachCharacter(String s) {
		StringBuilder out = new StringBuilder();
		// Every one-char slice [i, i+1) is bracketed, so an empty or widened slice shows in the
		// output.
		for (int i = 0; i < s.length(); i++) {
			out.append('[').append(JNITools.getSubString(s, i, i + 1)).append(']');
		}
		return out.toString();
	}

	@Test
	public void subStringKeepsALetterWithItsDotBelow() {
		assertEquals("[H][][a\u0323][n]", eachCharacter("Ha\u0323n"));
		assertEquals("[H][a\u0323][a\u0323]", eachCharacter("Ha\u0323"));
	}

	@Test
	public void wifiNetworkIsTheWifiConnectionState() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The connectivity shadow sets what is reported for TYPE_WIFI; flipping it from CONNECTED
		// to DISCONNECTED must flip isWifiNetwork as well.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(JNITools.isWifiNetwork());
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(JNITools.isWifiNetwork());
	}

	@Test
	public void urlEncodingOfTextAndOfEmpty() {
		// UTF-8 form encoding: space becomes "+", "&" becomes %26, "=" becomes %3D, and "à"
		// becomes its two bytes %C3%A0.
		assertEquals("a+b%26c%3D%C3%A0", JNITools.URLEncode("a b&c=à"));
		assertEquals("", JNITools.URLEncode(""));
		assertEquals("a+b%26c%3D%C3%A0", JNITools.getEncodeStr("a b&c=à"));
	}

	@Test
	public void wildcardMatchIgnoresCase() {
		// Matching is by wildcard and ignores case: "?" matches "1" and "*" matches "2" before
		// ".zip".
		assertTrue(JNITools.isMatchedByRegex("Update_1.2.ZIP", "update_?.*.zip"));
		assertFalse(JNITools.isMatchedByRegex("patch.zip", "update*"));
	}

	@Test
	public void versionNameAndCodeComeFromTheManifest() {
		assertEquals("1.2.0", JNITools.getVersion());
		assertEquals(12, JNITools.getAppConfig());
	}

	@Test
	public void gameUpdateReachesTheEngineOnTheGlThread() throws Exception {
		JNITools.gameUpdate();
		// The shadow records the thread name, so "GLThread" proves the call went through the
		// activity's GL worker and not the test thread.
		assertEquals("GLThread: nativeGameUpdate()", nativeCall());
	}

	@Test
	public void uuidIsNewEachTime() {
		String uuid = JNITools.makeUUID();
		// A round trip through UUID.fromString checks the canonical lowercase form, and a second
		// call must differ.
		assertEquals(uuid, UUID.fromString(uuid).toString());
		assertNotEquals(uuid, JNITools.makeUUID());
	}

	@Test
	public void payInfoIsSplitIntoUserLoginServer() {
		JNITools.setPayInfo("user,login,server");
		assertEquals("user", JNITools.payUsername);
		assertEquals("login", JNITools.payLoginname);
		assertEquals("server", JNITools.payServerId);
	}

	@Test
	public void recordDataSendsGuidChannelAndKey() throws Exception {
		// The guid is only expected to begin with this device id, so anything may follow it.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		JNITools.recordData("login");
		// The report reaches GameServer's /record over HTTP, so it is awaited for up to five
		// seconds.
		Map<String, String> event = GameServer.events.poll(5, TimeUnit.SECONDS);
		assertTrue(event.get("guid"), event.get("guid").startsWith("356938035643809"));
		assertEquals("official", event.get("channel"));
		assertEquals("login", event.get("key"));
	}

	@Test
	public void scriptVersionIsTheManifestMetaData() {
		assertEquals("1.2.0.3", JNITools.getScriptVersion("SCRIPT_VERSION"));
		assertEquals("0.0.0.0", JNITools.getScriptVersion("NO_SUCH_KEY"));
	}

	@Test
	public void channelIdIsKept() {
		JNITools.getChannelId(7);
		assertEquals(7, JNITools.channelId);
	}

	@Test
	public void loginPageHandsTheLoginToTheEngine() throws Exception {
		JNITools.loginWebView(PAGE + "login");
		Dialog dialog = JNITools.dialog;
		pageFinished(page(), PAGE + "login");
		assertTrue(dialog.isShowing());
		// A finished url with loginname, serverid and fcm must pass those three to the engine in
		// that order and close the dialog; t is not passed on.
		pageFinished(page(), PAGE + "done?loginname=nv2024&serverid=12&fcm=0&t=1");
		assertEquals("GLThread: nativeLoginViComplete(nv2024, 12, 0)", nativeCall());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void backKeyWhileLoadingCancelsTheLogin() {
		JNITools.loginWebView(PAGE + "login");
		Dialog progress = JNITools.progressBar;
		// Back on the progress dialog closes it, and the web dialog must then stay hidden even
		// after the page finishes.
		progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(progress.isShowing());
		pageFinished(page(), PAGE + "login");
		assertFalse(JNITools.dialog.isShowing());
	}

	@Test
	public void webPageShowsAfterLoadingAndHandsOnALogin() throws Exception {
		JNITools.openWebView(PAGE + "news");
		Dialog dialog = JNITools.dialog;
		pageFinished(page(), PAGE + "news");
		assertTrue(dialog.isShowing());
		assertNull(JNITools.progressBar);
		WebViewClient client = shadowOf(page()).getWebViewClient();
		client.shouldOverrideUrlLoading(page(), "http://other.example/pay"); // not in the page, where wly is
		// A foreign url must leave the WebView on its page and go to another activity as the
		// intent's data.
		assertEquals(PAGE + "news", shadowOf(page()).getLastLoadedUrl());
		assertEquals("http://other.example/pay", shadowOf(activity).getNextStartedActivity().getDataString());
		// A url on the same server loads inside the WebView instead.
		client.shouldOverrideUrlLoading(page(), PAGE + "shop");
		assertEquals(PAGE + "shop", shadowOf(page()).getLastLoadedUrl());
		// Login parameters close the dialog on any finished url, not only on the login page.
		pageFinished(page(), PAGE + "done?loginname=nv2024&serverid=3&fcm=1&t=2");
		assertEquals("GLThread: nativeLoginViComplete(nv2024, 3, 1)", nativeCall());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void payFromThePageOpensUnionPayWithTheServersOrder() throws Exception {
		JNITools.setPayInfo("user,login,server");
		payFromPage("O1");
		Intent pay = payScreenWithin(activity, 5000);
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		// GameServer builds serverid-loginname-order-counter, so pay info "user,login,server" with
		// order O1 gives, for example, "server-login-O1-1". The counter is matched as digits
		// because it grows over the run.
		assertTrue(pay.getStringExtra("tn"), pay.getStringExtra("tn").matches("server-login-O1-\\d+"));
	}

	@Test
	public void noOrderFromTheServerOpensNoPayScreen() throws Exception {
		JNITools.setPayInfo("user,login,server");
		payFromPage("");
		// GameServer answers an empty order with an empty body, so no pay screen may start; the
		// shorter 1.5 s wait keeps the test brief.
		assertNull(payScreenWithin(activity, 1500));
	}

	@Test
	public void loadErrorShowsToastAndErrorAlertInBothDialogs() {
		JNITools.loginWebView(PAGE + "login");
		// The error's description must become the alert's message under the title ERROR, together
		// with a "loading error" toast.
		shadowOf(page()).getWebViewClient().onReceivedError(page(), -2, "net::ERR_NAME_NOT_RESOLVED", PAGE);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("loading error", ShadowToast.getTextOfLatestToast());
		assertEquals("ERROR", shadowOf(alert).getTitle());
		assertEquals("net::ERR_NAME_NOT_RESOLVED", shadowOf(alert).getMessage());
		assertTrue(alert.isShowing());
		JNITools.openWebView(PAGE + "news");
		shadowOf(page()).getWebViewClient().onReceivedError(page(), -6, "net::ERR_CONNECTION_REFUSED", PAGE);
		// A second error, now on the plain web dialog, must raise a new alert of its own and leave
		// JNITools.dialog null.
		assertNotEquals(alert, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("net::ERR_CONNECTION_REFUSED", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(JNITools.dialog);
	}
}
