/*
 * Unlike a real mail service, this delivers nothing. It listens on a random loopback port and
 * appends each POST that carries an email field to a local file under a fixed subject. Anything
 * else gets 400.
 */
package de.alsanor.SpyWebCamStandard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the mail service that the app's motion notifications go to (it can't be had here),
 * not part of the app: takes the app's POSTs (email, time, changeRatio) on loopback, appends each
 * message to a mailbox file and answers "OK"; a request without an address gets 400.
 */
public class MailStandIn {
	final HttpServer server;

	public MailStandIn(final File mailbox) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> fields = new HashMap<String, String>();
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				for (String pair : body.split("&")) {
					String[] kv = pair.split("=", 2);
					if (kv.length == 2)
						fields.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
				}
				String answer = "OK";
				int status = 200;
				if (!"POST".equals(exchange.getRequestMethod()) || !fields.containsKey("email")) {
					answer = "no address";
					status = 400;
				} else {
					synchronized (MailStandIn.this) {
						FileWriter out = new FileWriter(mailbox, true);
						out.write("To: " + fields.get("email") + "\nSubject: SpyWebCam: motion detected\n\nMotion at "
								+ fields.get("time") + ", change ratio " + fields.get("changeRatio") + " %\n\n");
						out.close();
					}
				}
				byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(status, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/notification";
	}

	public void stop() {
		server.stop(0);
	}
}
