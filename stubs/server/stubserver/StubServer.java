/*
 * Stand-in for the vendor's servers, which are not part of this project: the card login
 * (203.0.113.20 /HKWebServerAPI/checkUserMobile), the record uploads (203.0.113.18 /HKAppAPI/addHeart1
 * and 203.0.113.20 /HKUpDataAPI/uploadHeart1), the update check and its APK (updates.example),
 * the ECG college page (www.homepage.example) and the TCP port SocketControl sends to
 * (www.ecgvendor.example). Plain JDK only. Its cards and latest version are in data.properties
 * beside this file; what arrives is kept in memory for tests. Tests call start() (free ports on
 * 127.0.0.1) and put hostSettings() into the default SharedPreferences (see Configs.mapUrl).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

	/** One addHeart1 upload: the headers it named and the bytes after "&data:". */
	public static class Heart {
		public final String card;
		public final int heartrate;
		public final int datasize;
		public final byte[] data;
		public final Map<String, String> headers;

		Heart(String card, int heartrate, int datasize, byte[] data, Map<String, String> headers) {
			this.card = card;
			this.heartrate = heartrate;
			this.datasize = datasize;
			this.data = data;
			this.headers = headers;
		}
	}

	/** One uploadHeart1 upload: the card and heart rate headers, the part's file name and bytes. */
	public static class Upload {
		public final String card;
		public final int heartrate;
		public final String filename;
		public final byte[] data;

		Upload(String card, int heartrate, String filename, byte[] data) {
			this.card = card;
			this.heartrate = heartrate;
			this.filename = filename;
			this.data = data;
		}
	}

	/** What one connection to the TCP port delivered. */
	public static class Delivery {
		public final String card;
		public final byte[] data;

		Delivery(String card, byte[] data) {
			this.card = card;
			this.data = data;
		}
	}

	private static final Charset GBK = Charset.forName("GBK");
	private static final byte[] DATA_PREFIX = "&data:".getBytes(StandardCharsets.US_ASCII);

	private final Properties data = new Properties();
	private final HttpServer http;
	private final ServerSocket socket;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Thread acceptor = new Thread(this::acceptLoop, "stub-server-socket");
	private final List<Heart> hearts = new CopyOnWriteArrayList<Heart>();
	private final List<Upload> uploads = new CopyOnWriteArrayList<Upload>();
	private final List<Delivery> deliveries = new CopyOnWriteArrayList<Delivery>();

	private StubServer(int httpPort, int socketPort) throws IOException {
		InputStream in = StubServer.class.getResourceAsStream("data.properties");
		try {
			data.load(in);
		} finally {
			in.close();
		}
		InetAddress local = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
		http.createContext("/HKWebServerAPI/checkUserMobile", this::checkUserMobile);
		http.createContext("/HKAppAPI/addHeart1", this::addHeart1);
		http.createContext("/HKUpDataAPI/uploadHeart1", this::uploadHeart1);
		http.createContext("/api/checkVersion.php", this::checkVersion);
		http.createContext("/", this::page);
		http.setExecutor(pool);
		socket = new ServerSocket(socketPort, 50, local);
		http.start();
		acceptor.start();
	}

	/** Starts on free ports of 127.0.0.1. */
	public static StubServer start() throws IOException {
		return new StubServer(0, 0);
	}

	/** Starts on the given ports of 127.0.0.1 (0 = a free one). */
	public static StubServer start(int httpPort, int socketPort) throws IOException {
		return new StubServer(httpPort, socketPort);
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int socketPort() {
		return socket.getLocalPort();
	}

	/** Closes both ports before it returns. */
	public void stop() {
		http.stop(0);
		try {
			socket.close();
			acceptor.join(2000);
		} catch (IOException | InterruptedException e) {
		}
		pool.shutdownNow();
	}

	/** addHeart1 uploads that were accepted. */
	public List<Heart> hearts() {
		return hearts;
	}

	/** uploadHeart1 uploads that were accepted. */
	public List<Upload> uploads() {
		return uploads;
	}

	/** What the TCP port received. */
	public List<Delivery> deliveries() {
		return deliveries;
	}

	/** The version code the update check answers (data.properties gives the first one). */
	public void setVersionCode(int code) {
		data.setProperty("version.code", String.valueOf(code));
	}

	/** The default SharedPreferences entries that point the hosts named in the code at this server. */
	public Map<String, String> hostSettings() {
		String h = "127.0.0.1:" + httpPort();
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("host:203.0.113.20", h);
		map.put("host:203.0.113.18", h);
		map.put("host:updates.example", h);
		map.put("host:www.homepage.example", h);
		map.put("host:www.ecgvendor.example", "127.0.0.1:" + socketPort());
		return map;
	}

	// GET ?ic=&pwd= : "-1" unknown card, "-3" wrong password, "-2" not activated, else the profile
	private void checkUserMobile(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		String ic = q.get("ic");
		String pwd = q.get("pwd");
		String reply;
		if (ic == null || data.getProperty("card." + ic + ".pwd") == null) {
			reply = "-1";
		} else if (!data.getProperty("card." + ic + ".pwd").equals(pwd)) {
			reply = "-3";
		} else if (!"1".equals(card(ic, "actived"))) {
			reply = "-2";
		} else {
			reply = "{\"birthday\":" + str(card(ic, "birthday"))
					+ ",\"weight\":" + str(card(ic, "weight"))
					+ ",\"name\":" + str(card(ic, "name"))
					+ ",\"gender\":" + str(card(ic, "gender"))
					+ ",\"crowd\":" + str(card(ic, "crowd"))
					+ ",\"tall\":" + str(card(ic, "tall"))
					+ ",\"iccardactived\":" + str(card(ic, "actived")) + "}";
		}
		send(ex, 200, "text/plain; charset=GBK", reply.getBytes(GBK));
	}

	// POST, parameters as headers, body "&data:" + datasize bytes
	private void addHeart1(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String card = ex.getRequestHeaders().getFirst("iccardnumber");
		String pwd = ex.getRequestHeaders().getFirst("pwd");
		int size = number(ex.getRequestHeaders().getFirst("datasize"));
		boolean ok = "POST".equals(ex.getRequestMethod()) && card != null
				&& pwd != null && pwd.equals(data.getProperty("card." + card + ".pwd"))
				&& startsWith(body, DATA_PREFIX) && size >= 0 && size == body.length - DATA_PREFIX.length;
		if (ok) {
			byte[] samples = new byte[size];
			System.arraycopy(body, DATA_PREFIX.length, samples, 0, size);
			Map<String, String> headers = new HashMap<String, String>();
			for (String key : ex.getRequestHeaders().keySet())
				headers.put(key.toLowerCase(), ex.getRequestHeaders().getFirst(key));
			hearts.add(new Heart(card, number(headers.get("heartrate")), size, samples, headers));
		}
		send(ex, 200, "application/json", (ok ? "{\"ret\":\"1\"}" : "{\"ret\":\"0\"}").getBytes(StandardCharsets.US_ASCII));
	}

	// POST multipart with a part named "ecg"; the card header must be one of ours
	private void uploadHeart1(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String card = ex.getRequestHeaders().getFirst("iccardnumber");
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		boolean ok = false;
		int b = type == null ? -1 : type.indexOf("boundary=");
		if ("POST".equals(ex.getRequestMethod()) && card != null
				&& data.getProperty("card." + card + ".pwd") != null && b >= 0) {
			byte[] delim = ("--" + type.substring(b + 9).trim()).getBytes(StandardCharsets.US_ASCII);
			byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
			int start = indexOf(body, delim, 0);
			int head = start < 0 ? -1 : indexOf(body, crlf2, start);
			if (head >= 0) {
				String partHeaders = new String(body, start, head - start, StandardCharsets.UTF_8);
				int from = head + crlf2.length;
				byte[] end = ("\r\n" + new String(delim, StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII);
				int to = indexOf(body, end, from);
				if (to >= 0 && partHeaders.contains("name=\"ecg\"")) {
					byte[] bytes = new byte[to - from];
					System.arraycopy(body, from, bytes, 0, bytes.length);
					String filename = null;
					int f = partHeaders.indexOf("filename=\"");
					if (f >= 0)
						filename = partHeaders.substring(f + 10, partHeaders.indexOf('"', f + 10));
					uploads.add(new Upload(card, number(ex.getRequestHeaders().getFirst("heartrate")), filename, bytes));
					ok = true;
				}
			}
		}
		send(ex, 200, "text/plain", (ok ? "0" : "1").getBytes(StandardCharsets.US_ASCII));
	}

	// GET ?versionCode=N : the latest code and where its APK is
	private void checkVersion(HttpExchange ex) throws IOException {
		String have = query(ex).get("versionCode");
		if (have == null || !have.matches("\\d+")) {
			send(ex, 400, "text/plain", "versionCode missing".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null)
			host = "127.0.0.1:" + httpPort();
		String json = "{\"code\":" + Integer.parseInt(data.getProperty("version.code"))
				+ ",\"url\":\"http://" + host + "/" + data.getProperty("version.apk") + "\"}";
		send(ex, 200, "application/json", json.getBytes(StandardCharsets.US_ASCII));
	}

	// GET / : the college page; GET /<apk> : the APK of the version check
	private void page(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String apk = "/" + data.getProperty("version.apk");
		if (path.equals("/")) {
			String html = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>ECG College</title></head>\n"
					+ "<body><h1>ECG College</h1>\n<p>How to read an ECG: the P wave, the QRS complex and the T wave.</p>\n"
					+ "<ul><li>Heart rate: 60 to 100 beats a minute at rest.</li><li>QRS width: under 120 ms.</li></ul>\n"
					+ "</body></html>\n";
			send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals(apk)) {
			InputStream in = StubServer.class.getResourceAsStream(apk.substring(1));
			byte[] bytes;
			try {
				bytes = in.readAllBytes();
			} finally {
				in.close();
			}
			send(ex, 200, "application/vnd.android.package-archive", bytes);
		} else {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
		}
	}

	// TCP (SocketControl): a line with the card number, a line with the byte count n, n bytes of
	// the .avg record; answers "OK" when the card is ours and a whole record (55 55 ...) arrived, else "ERR"
	private void acceptLoop() {
		while (!socket.isClosed()) {
			try {
				final Socket s = socket.accept();
				pool.execute(() -> serve(s));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			String reply = "ERR\n";
			try {
				String card = line(in);
				int n = Integer.parseInt(line(in).trim());
				byte[] bytes = new byte[n];
				in.readFully(bytes);
				if (data.getProperty("card." + card + ".pwd") != null
						&& n >= 2 && bytes[0] == 0x55 && bytes[1] == 0x55) {
					deliveries.add(new Delivery(card, bytes));
					reply = "OK\n";
				}
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
			OutputStream out = s.getOutputStream();
			out.write(reply.getBytes(StandardCharsets.US_ASCII));
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0)
				throw new IOException("connection ended inside a line");
			if (c != '\r')
				b.write(c);
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	private String card(String ic, String field) {
		return data.getProperty("card." + ic + "." + field, "");
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> map = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw == null)
			return map;
		for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private static String str(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static boolean startsWith(byte[] a, byte[] prefix) {
		if (a.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
			if (a[i] != prefix[i])
				return false;
		return true;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		for (int i = from; i <= a.length - b.length; i++) {
			int j = 0;
			while (j < b.length && a[i + j] == b[j])
				j++;
			if (j == b.length)
				return i;
		}
		return -1;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Starts on fixed ports: args http port, socket port (defaults 8080, 8090), and prints them. */
	public static void main(String[] args) throws IOException {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
		StubServer server = start(httpPort, socketPort);
		System.out.println("vendor server stand-in: http 127.0.0.1:" + server.httpPort()
				+ ", socket 127.0.0.1:" + server.socketPort());
		for (Map.Entry<String, String> e : server.hostSettings().entrySet())
			System.out.println(e.getKey() + " -> " + e.getValue());
	}
}
