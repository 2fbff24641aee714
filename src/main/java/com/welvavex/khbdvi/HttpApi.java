/*
 * Sends the game's server requests as HTTP GETs. Each public method builds a query from its
 * arguments, URL-encoded in UTF-8, and get() puts the game_server string resource of
 * HelloLua.activity in front of it, so that activity must have been created first. The reply body
 * is read as UTF-8 and trimmed. Any exception inside get(), including a null activity or an error
 * status, is printed and turns into an empty string; recordDataToServer ignores the reply.
 */
package com.welvavex.khbdvi;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import vn.batbai.dong.R;

public class HttpApi {

	// 向游戏服务器取支付订单，没有订单时返回""
	public static String getMy_Order(String username, String serverId,
			String loginname, String order) {
		// Each value is encoded on its own, so a "&" or "=" inside a name cannot split the query:
		// "a&b" becomes "a%26b".
		return get("order?username=" + encode(username) + "&serverid="
				+ encode(serverId) + "&loginname=" + encode(loginname)
				+ "&order=" + encode(order));
	}

	// 上报统计数据
	public static void recordDataToServer(String guid, String channel,
			String key) {
		get("record?guid=" + encode(guid) + "&channel=" + encode(channel)
				+ "&key=" + encode(key));
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static String get(String path) {
		try {
			// The path is appended as is, so the resource must end with "/" for "order?..." to
			// reach /order.
			String server = HelloLua.activity.getString(R.string.game_server);
			HttpURLConnection conn = (HttpURLConnection) new URL(server + path)
					.openConnection();
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
