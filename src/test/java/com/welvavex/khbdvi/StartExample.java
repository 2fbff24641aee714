package com.welvavex.khbdvi;

import com.welvavex.JNI.JNITools;

import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.ShadowJNITools;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vn.batbai.dong.R;

/** The start: Android (Robolectric) starts HelloLua; this plays the engine's part and calls each job as the scripts do. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	private static void print(String job, Object result) {
		System.out.println("==> " + job + " = " + result);
	}

	@Test
	public void run() throws Exception {
		HelloLua activity = Robolectric.buildActivity(HelloLua.class).setup().get();
		GameServer.start(activity.getString(R.string.game_server));

		print("getExternalSdCardPath()", JNITools.getExternalSdCardPath());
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
		print("gameUpdate() -> engine", ShadowJNITools.calls.poll(5, TimeUnit.SECONDS));
		print("makeUUID()", JNITools.makeUUID());
		JNITools.setPayInfo("nguyenvan,nv2024,3");
		print("setPayInfo(\"nguyenvan,nv2024,3\")", JNITools.payUsername + " / " + JNITools.payLoginname + " / " + JNITools.payServerId);
		JNITools.recordData("first_login");
		print("recordData(\"first_login\") -> game server", GameServer.events.poll(5, TimeUnit.SECONDS));
		print("getScriptVersion(\"SCRIPT_VERSION\")", JNITools.getScriptVersion("SCRIPT_VERSION"));
		JNITools.getChannelId(5);
		print("getChannelId(5)", JNITools.channelId);
	}
}
