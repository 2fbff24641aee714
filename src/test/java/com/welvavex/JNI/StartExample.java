/*
 * Goes once through the JNITools calls in the order a session might make them and prints each
 * result, asserting nothing. It therefore fails only on an exception, for example a null pay
 * intent or dialog being dereferenced. Native calls and server events are read from the
 * ShadowJNITools and GameServer queues with a five-second limit, and null is printed when nothing
 * came. The web part reuses JNIToolsTest's static helpers, which drive the pages through the
 * WebView client and the wly object.
 */
package com.welvavex.JNI;

import static com.welvavex.JNI.JNIToolsTest.PAGE;
import static com.welvavex.JNI.JNIToolsTest.page;
import static com.welvavex.JNI.JNIToolsTest.pageFinished;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.welvavex.khbdvi.GameServer;
import com.welvavex.khbdvi.HelloLua;

import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.ShadowJNITools;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import vn.batbai.dong.R;

/** The start: Android (Robolectric) starts HelloLua; this plays the engine's part and calls each job as the scripts do. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	private static void print(String job, Object result) {
		// String concatenation prints a null result as "null".
		System.out.println("==> " + job + " = " + result);
	}

	@Test
	public void run() throws Exception {
		HelloLua activity = Robolectric.buildActivity(HelloLua.class).setup().get();
		// A second start does nothing, so this can run after JNIToolsTest in the same JVM.
		GameServer.start(activity.getString(R.string.game_server));

		print("getExternalSdCardPath()", JNITools.getExternalSdCardPath());
		// The "a" is followed by a combining dot below, so the per-index loop shows how
		// getSubString treats a slice that ends before the mark or holds only the mark.
		String name = "Hoàng Ha\u0323nh";
		print("getStringLength(\"" + name + "\")", JNITools.getStringLength(name));
		for (int i = 0; i < name.length(); i++) {
			print("getSubString(name, " + i + ", " + (i + 1) + ")", "[" + JNITools.getSubString(name, i, i + 1) + "]");
		}
		print("isWifiNetwork()", JNITools.isWifiNetwork());
		print("URLEncode(\"tên & mật khẩu\")", JNITools.URLEncode("tên & mật khẩu"));
		print("getEncodeStr(\"a=b c\")", JNITools.getEncodeStr("a=b c"));
		print("isMatchedByRegex(\"Update_2.ZIP\", \"update_?.zip\")", JNITools.isMatchedByRegex("Update_2.ZIP", "update_?.zip"));
		print("getVersion()", JNITools.getVersion());
		print("getAppConfig()", JNITools.getAppConfig());
		JNITools.gameUpdate();
		// The thread name in the printed call shows the engine call ran on GLThread.
		print("gameUpdate() -> engine", ShadowJNITools.calls.poll(5, TimeUnit.SECONDS));
		print("makeUUID()", JNITools.makeUUID());
		JNITools.setPayInfo("nguyenvan,nv2024,3");
		print("setPayInfo(\"nguyenvan,nv2024,3\")", JNITools.payUsername + " / " + JNITools.payLoginname + " / " + JNITools.payServerId);
		JNITools.recordData("first_login");
		print("recordData(\"first_login\") -> game server", GameServer.events.poll(5, TimeUnit.SECONDS));
		print("getScriptVersion(\"SCRIPT_VERSION\")", JNITools.getScriptVersion("SCRIPT_VERSION"));
		JNITools.getChannelId(5);
		print("getChannelId(5)", JNITools.channelId);

		// the web pages: the example plays the page's part through the WebView's client and JS interface
		JNITools.loginWebView(PAGE + "login");
		// The finished url carries login, server and fcm values, which JNIToolsTest expects to
		// reach the engine, with the dialog then closed.
		pageFinished(page(), PAGE + "login?loginname=nv2024&serverid=3&fcm=0&lang=vi");
		print("loginWebView(login page) -> engine", ShadowJNITools.calls.poll(5, TimeUnit.SECONDS));
		// This opens the shop page in a new dialog and calls wly.openSDK; the finished load below
		// is then reported to that shop dialog.
		JNIToolsTest.payFromPage("GOLD100");
		pageFinished(page(), PAGE + "shop");
		print("openWebView(shop page) showing", JNITools.dialog.isShowing());
		// Waits up to five seconds for the pay screen. With pay info "nguyenvan,nv2024,3" the tn
		// follows GameServer's form, for example "3-nv2024-GOLD100-1", where the last number
		// counts the orders served so far.
		print("wly.openSDK(\"GOLD100\") -> UnionPay order", JNIToolsTest.payScreenWithin(activity, 5000).getStringExtra("tn"));
		// A url carrying login parameters must close the shop dialog too, and pass the values to
		// the engine.
		pageFinished(page(), PAGE + "shop?loginname=nv2024&serverid=3&fcm=0&lang=vi");
		print("openWebView(login page) -> engine", ShadowJNITools.calls.poll(5, TimeUnit.SECONDS));
		JNITools.loginWebView(PAGE + "login");
		// Error -2 on a fresh login dialog; the printed line joins the toast text with the alert's
		// title and message.
		shadowOf(page()).getWebViewClient().onReceivedError(page(), -2, "net::ERR_NAME_NOT_RESOLVED", PAGE);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		print("loginWebView(unreachable page)", ShadowToast.getTextOfLatestToast() + " / "
				+ shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
	}
}
