// Stand-in for the web server behind xml_member.asp and smart_upload_text.asp, which can't be had here.
// JDK only, HTTPS on 127.0.0.1:8080 with the self-signed key stubs/server/server.p12, read from the
// project's root; its members come from a file of "idx,position,name" lines.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServer {
	// Each message received: its form fields regId, useridx and contents
	public final List<Map<String, String>> messages = new ArrayList<>();
	private final HttpsServer http;
	private final Path members;

	public WebServer(Path members) throws Exception {
		this.members = members;
		char[] password = "password".toCharArray();
		KeyStore key = KeyStore.getInstance(new File("stubs/server/server.p12"), password);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(key, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		http.setHttpsConfigurator(new HttpsConfigurator(tls));
		http.createContext("/xml_member.asp", ex -> answer(ex, memberXml()));
		http.createContext("/smart_upload_text.asp", ex -> answer(ex, upload(form(ex))));
		http.start();
	}

	public static void main(String[] args) throws Exception {
		new WebServer(Path.of(args[0]));
		System.out.println("Serving the members of " + args[0] + " on https://127.0.0.1:8080");
	}

	public void stop() {
		http.stop(0);
	}

	private List<String[]> members() throws IOException {
		List<String[]> list = new ArrayList<>();
		for (String line : Files.readAllLines(members)) {
			if (!line.isBlank()) {
				list.add(line.split(",", 3));
			}
		}
		return list;
	}

	private String memberXml() throws IOException {
		List<String[]> list = members();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DATA>\n");
		xml.append("<RESULT_CD>").append(list.isEmpty() ? 2 : 1).append("</RESULT_CD>\n");
		for (String[] m : list) {
			xml.append("<MEMBER><USERIDX>").append(m[0]).append("</USERIDX><POSITION>").append(m[1])
					.append("</POSITION><USERNAME>").append(m[2]).append("</USERNAME></MEMBER>\n");
		}
		return xml.append("</DATA>\n").toString();
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> fields = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return fields;
	}

	private synchronized String upload(Map<String, String> message) throws IOException {
		List<String> known = new ArrayList<>();
		for (String[] m : members()) {
			known.add(m[0]);
		}
		String receivers = message.getOrDefault("useridx", "");
		if (message.getOrDefault("contents", "").isEmpty() || receivers.isEmpty()
				|| !known.containsAll(Arrays.asList(receivers.split(";")))) {
			return "Fail";
		}
		messages.add(message);
		System.out.println("From " + message.get("regId") + " to " + receivers + ": " + message.get("contents"));
		return "Success";
	}

	private static void answer(HttpExchange ex, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
