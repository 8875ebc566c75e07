// Stand-in for the game's web server, on this machine: HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443,
// its certificate taken from the key store that javax.net.ssl.trustStore names. It keeps every request
// it gets (method, path, query, form body) and answers the API paths that the app calls with
// {"status":1}. A run hands it other answers with answer(path, body): the hourly notice, a sound file,
// a refusal. Any other path answers 404.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer implements HttpHandler {
	private static final List<String> API = Arrays.asList("/api_android/receive-systeminfo",
			"/api_android/billing-finish", "/api_android/billing-report", "/rewrite/index.php");

	private static GameServer instance;

	public static class Request {
		public final String method, path, query, body;

		Request(String method, String path, String query, String body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
		}

		@Override
		public String toString() {
			return method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " [" + body + "]");
		}
	}

	private final List<Request> requests = new ArrayList<Request>();
	private final Map<String, String> answers = new ConcurrentHashMap<String, String>();

	/** Starts the server once; later calls hand back the same one. */
	public static synchronized GameServer start() throws Exception {
		if (instance == null) {
			GameServer server = new GameServer();
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
			KeyStore keyStore = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
				keyStore.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			for (HttpServer s : new HttpServer[] { http, https }) {
				s.createContext("/", server);
				s.setExecutor(Executors.newCachedThreadPool());
				s.start();
			}
			instance = server;
		}
		return instance;
	}

	/** What the path answers from now on; null goes back to the default. */
	public void answer(String path, String body) {
		if (body == null) {
			answers.remove(path);
		} else {
			answers.put(path, body);
		}
	}

	/** The requests got so far for the path, or for every path when it is null. */
	public List<Request> requests(String path) {
		List<Request> found = new ArrayList<Request>();
		synchronized (requests) {
			for (Request r : requests) {
				if (path == null || r.path.equals(path)) {
					found.add(r);
				}
			}
		}
		return found;
	}

	/** Forgets the requests and the answers handed to it. */
	public void reset() {
		synchronized (requests) {
			requests.clear();
		}
		answers.clear();
	}

	@Override
	public void handle(HttpExchange exchange) throws java.io.IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(body);
		String path = exchange.getRequestURI().getPath();
		synchronized (requests) {
			requests.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(),
					body.toString(StandardCharsets.UTF_8)));
		}
		String answer = answers.get(path);
		if (answer == null && API.contains(path)) {
			answer = "{\"status\":1}";
		}
		byte[] bytes = (answer == null ? "Not Found" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type",
				(answer != null && answer.startsWith("{") ? "application/json" : "text/plain") + "; charset=UTF-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
