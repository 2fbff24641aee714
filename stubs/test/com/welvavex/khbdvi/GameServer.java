// Stand-in for the game server, on this machine: answers HttpApi's two requests.
// /order makes an order number from the request ("" when it names no order); /record keeps the events.
package com.welvavex.khbdvi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class GameServer {
	public static final BlockingQueue<Map<String, String>> events = new LinkedBlockingQueue<>();
	private static final AtomicInteger orders = new AtomicInteger();
	private static HttpServer server;

	public static synchronized void start(String address) throws IOException {
		if (server != null) {
			return;
		}
		URI uri = URI.create(address);
		server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext("/order", exchange -> {
			Map<String, String> query = query(exchange.getRequestURI());
			String order = query.getOrDefault("order", "");
			answer(exchange, order.isEmpty() ? "" : String.format("%s-%s-%s-%d",
					query.get("serverid"), query.get("loginname"), order, orders.incrementAndGet()));
		});
		server.createContext("/record", exchange -> {
			events.add(query(exchange.getRequestURI()));
			answer(exchange, "ok");
		});
		server.start();
	}

	private static Map<String, String> query(URI uri) {
		Map<String, String> query = new HashMap<>();
		for (String pair : uri.getRawQuery().split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
		}
		return query;
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
