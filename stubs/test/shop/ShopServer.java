/* Stand-in for the pattern shop's server (patternshop.example) on 127.0.0.1:80, serving the files in stubs/. */
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ShopServer {
	public static Map<String, String> lastMessage;
	static final Set<String> sales = new HashSet<>();
	static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			server.createContext("/", ShopServer::handle);
			server.start();
		}
	}

	static synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replace("/android/", "");
		Map<String, String> q = form(exchange.getRequestURI().getRawQuery());
		String body = "";
		int status = 200;
		String[] p = null;
		// number|language|price tier|name|picture|text
		for (String line : Files.readAllLines(Path.of("stubs/patterns.txt"))) {
			String[] f = line.split("\\|", 6);
			if (path.equals(f[1] + "Liste.php"))
				body += f[0] + "|" + f[3] + "|http://patternshop.example" + f[4] + "|" + (f[2].equals("0") ? 0 : 1) + "<|>";
			if (f[0].equals(q.get("no")) || f[0].equals(q.get("sfr")))
				p = f;
		}
		if (path.equals("tarif.php") && p != null)
			body = p[2].equals("0") || sales.contains(q.get("u") + p[0]) ? "0|" + p[5]
					: p[2] + "|" + p[5].substring(0, p[5].indexOf('.') + 1);
		if (path.equals("tarifSatis.php") && p != null) {
			sales.add(q.get("u") + p[0]);
			body = "1";
		}
		if (path.equals("iletisim.php")) {
			lastMessage = form(new String(exchange.getRequestBody().readAllBytes()));
			System.out.println("shop: message " + lastMessage);
			status = lastMessage.size() == 4 ? 200 : 400;
		}
		if (path.equals("duyuru.php"))
			body = Files.readString(Path.of("stubs/duyuru.txt"));
		byte[] bytes = path.startsWith("/img/") ? Files.readAllBytes(Path.of("stubs/pattern.png")) : body.getBytes();
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	static Map<String, String> form(String encoded) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : (encoded == null ? "" : encoded).split("&"))
			if (pair.matches("\\w+=.+"))
				fields.put(pair.split("=")[0], URLDecoder.decode(pair.split("=", 2)[1], StandardCharsets.UTF_8));
		return fields;
	}
}
