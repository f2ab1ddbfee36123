/*
 * Stand-in for the club's member servers (www.members.example, www.pointclub.example,
 * api.reward-hub.example) and the store page (play.google.com), for tests and the
 * README's start command; not part of the app.
 */
package stubserver;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	public static class Member {
		public String id, mail, password, appKey1, appKey2;
		public boolean beacon, available = true, withdrawn;
	}

	public static final Map<String, Member> members = new ConcurrentHashMap<String, Member>();
	public static final List<String> deviceTokens = Collections.synchronizedList(new ArrayList<String>());
	public static final List<String> couponUses = Collections.synchronizedList(new ArrayList<String>());
	public static final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

	private static final Charset SJIS = Charset.forName("Windows-31J");
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final AtomicInteger issued = new AtomicInteger();
	private static HttpsServer server;
	private static boolean seeded;

	/** Starts the server if it is not running; seed data is loaded on the first start only. */
	public static synchronized void start() {
		if (server != null) return;
		try {
			if (!seeded) {
				loadMembers();
				seeded = true;
			}
			KeyStore ks = KeyStore.getInstance("PKCS12");
			char[] pass = "changeit".toCharArray();
			try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
				ks.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			// Inside Robolectric the JDK's own TLS fails; use Conscrypt when present
			SSLContext ssl = Security.getProvider("Conscrypt") != null
					? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer s = HttpsServer.create(
					new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.port", 443)), 0);
			s.setHttpsConfigurator(new HttpsConfigurator(ssl));
			s.setExecutor(Executors.newCachedThreadPool());
			s.createContext("/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					try {
						route(ex);
					} catch (Exception e) {
						send(ex, 500, "text/plain; charset=UTF-8", "error", StandardCharsets.UTF_8);
					} finally {
						ex.close();
					}
				}
			});
			s.start();
			server = s;
		} catch (Exception e) {
			throw new RuntimeException("stub server failed to start", e);
		}
	}

	/** Stops the server so that connections are refused; state is kept. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static Path dataDir() {
		return Paths.get(System.getProperty("stub.data", "stubs/server"));
	}

	private static void loadMembers() throws IOException {
		for (String line : Files.readAllLines(dataDir().resolve("members.tsv"), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\t");
			Member m = newMember(f[0].trim());
			m.mail = f[1].trim();
			m.password = f[2].trim();
			m.beacon = "1".equals(f[3].trim());
		}
	}

	private static Member newMember(String id) {
		Member m = new Member();
		m.id = id;
		m.appKey1 = "K1" + hex(8);
		m.appKey2 = hex(16);
		members.put(id, m);
		return m;
	}

	private static String hex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		return toHex(b);
	}

	private static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	private static void route(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = params(ex);
		if (path.equals("/cpapi/getAppId")) {
			String xml;
			if ("0594".equals(p.get("tenantCd"))) {
				Member m = newMember(String.valueOf(200000 + issued.incrementAndGet()));
				m.beacon = true;
				xml = "<?xml version=\"1.0\" encoding=\"Windows-31J\"?><Result><InsStatus>success</InsStatus><AppID>"
						+ m.id + "</AppID></Result>";
			} else {
				xml = "<Result><InsStatus>error</InsStatus><Code>E001</Code><Message>不正なリクエストです</Message></Result>";
			}
			send(ex, 200, "text/xml; charset=Windows-31J", xml, SJIS);
		} else if (path.equals("/cpapi/getAppKey")) {
			appKeyAnswer(ex, checkSigned(ex.getRequestURI().getRawQuery(), p));
		} else if (path.equals("/cpapi/getAppKeyByMail")) {
			Member found = null;
			for (Member m : members.values()) {
				if (!m.withdrawn && m.mail != null && m.mail.equals(p.get("mailAddress"))
						&& m.password != null && m.password.equals(p.get("password"))) found = m;
			}
			appKeyAnswer(ex, found != null ? found : "mail address or password is wrong");
		} else if (path.equals("/myPoint/login/login")) {
			login(ex, p);
		} else if (path.equals("/myPoint/coupon/getBeaconFunctionSetting")) {
			String id = sessions.get(String.valueOf(cookies(ex).get("t")));
			Member m = id == null ? null : members.get(id);
			html(ex, 200, m == null ? "error" : (m.beacon ? "1" : "0"));
		} else if (path.equals("/myPoint/master/download")) {
			byte[] b = Files.readAllBytes(dataDir().resolve("master.json"));
			sendBytes(ex, 200, "application/json; charset=UTF-8", b);
		} else if (path.equals("/myPoint/push/registDeviceToken")) {
			String id = p.get("netShopMemberId"), token = p.get("deviceToken"), type = p.get("sendType");
			boolean ok = !empty(id) && !empty(token) && !empty(type) && members.containsKey(id);
			if (ok) deviceTokens.add(id + " " + token + " " + type);
			html(ex, ok ? 200 : 400, ok ? "success" : "error");
		} else if (path.equals("/myPoint/coupon/useCoupon")) {
			String count = p.get("usedCount");
			boolean ok = !empty(p.get("couponId")) && !empty(count) && count.matches("-?[0-9]+");
			if (ok) couponUses.add(p.get("couponId") + " " + p.get("memberId") + " " + p.get("shopId") + " " + count);
			html(ex, ok ? 200 : 400, ok ? "success" : "error");
		} else if (path.equals("/myPoint/member/withdraw")) {
			Member m = members.get(String.valueOf(p.get("netShopMemberId")));
			boolean ok = m != null && !m.withdrawn;
			if (ok) {
				m.withdrawn = true;
				sessions.values().removeAll(Collections.singleton(m.id));
			}
			html(ex, ok ? 200 : 400, ok ? "success" : "error");
		} else if (path.equals("/store/apps/details")) {
			store(ex, p.get("id"));
		} else {
			send(ex, 404, "text/plain; charset=UTF-8", "not found", StandardCharsets.UTF_8);
		}
	}

	/** Returns the member for a valid signed getAppKey request, or the reason it failed. */
	private static Object checkSigned(String raw, Map<String, String> p) throws Exception {
		if (!"0594".equals(p.get("tenantCd")) || !"9999".equals(p.get("shopCd"))) return "bad tenant or shop";
		Member m = members.get(String.valueOf(p.get("netShopMemberId")));
		if (m == null || m.withdrawn) return "unknown member";
		int at = raw == null ? -1 : raw.lastIndexOf("&signing=");
		if (at < 0) return "no signing";
		String secret = System.getProperty("stub.secret", "SIGNING_SECRET_PLACEHOLDER");
		byte[] d = MessageDigest.getInstance("MD5").digest((raw.substring(0, at) + secret).getBytes(StandardCharsets.UTF_8));
		if (!toHex(d).equals(raw.substring(at + "&signing=".length()))) return "bad signing";
		return m;
	}

	private static void appKeyAnswer(HttpExchange ex, Object result) throws IOException {
		String xml;
		if (result instanceof Member) {
			Member m = (Member) result;
			xml = "<Result><Status>success</Status><AppLoginKey1>" + m.appKey1 + "</AppLoginKey1><AppLoginKey2>"
					+ m.appKey2 + "</AppLoginKey2></Result>";
		} else {
			xml = "<Result><Status>error</Status><Message>" + result + "</Message></Result>";
		}
		send(ex, 200, "text/xml; charset=UTF-8", xml, StandardCharsets.UTF_8);
	}

	private static void login(HttpExchange ex, Map<String, String> p) throws IOException {
		Member found = null;
		for (Member m : members.values()) {
			if (!m.withdrawn && m.appKey1.equals(p.get("id")) && m.appKey2.equals(p.get("pw"))) found = m;
		}
		if (found == null) {
			html(ex, 200, "error");
			return;
		}
		String token = hex(16);
		sessions.put(token, found.id);
		ex.getResponseHeaders().add("Set-Cookie", "t=" + token + "; Path=/");
		ex.getResponseHeaders().add("Set-Cookie",
				"SESSION_TIMEOUT_IN_SECONDS=" + Integer.getInteger("stub.session.timeout", 1800) + "; Path=/");
		ex.getResponseHeaders().add("Set-Cookie", "ACCOUNT_AVAILABLE=" + (found.available ? 1 : 0) + "; Path=/");
		html(ex, 200, "success");
	}

	private static void store(HttpExchange ex, String id) throws IOException {
		if (id == null || !id.equals(System.getProperty("stub.store.package", "jp.co.braviro.members"))) {
			send(ex, 404, "text/plain; charset=UTF-8", "not found", StandardCharsets.UTF_8);
			return;
		}
		String version = System.getProperty("stub.store.version", "1.0.0");
		String os = System.getProperty("stub.store.os", "4.4");
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
				.append(id).append("</title></head><body>\n");
		if (!version.isEmpty()) {
			sb.append("<div class=\"content\" itemprop=\"softwareVersion\"> ").append(version).append(" </div>\n");
		}
		sb.append("<div class=\"content\" itemprop=\"operatingSystems\"> ").append(os).append(" 以上 </div>\n");
		sb.append("</body></html>\n");
		send(ex, 200, "text/html; charset=UTF-8", sb.toString(), StandardCharsets.UTF_8);
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	/** Query string plus, for POST, the url-encoded form body. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), p);
		if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			InputStream in = ex.getRequestBody();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
			parse(new String(bo.toByteArray(), StandardCharsets.ISO_8859_1), p);
		}
		return p;
	}

	private static void parse(String s, Map<String, String> p) throws IOException {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	private static Map<String, String> cookies(HttpExchange ex) {
		Map<String, String> c = new HashMap<String, String>();
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		if (headers == null) return c;
		for (String h : headers) {
			for (String part : h.split(";")) {
				int eq = part.indexOf('=');
				if (eq > 0) c.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
			}
		}
		return c;
	}

	private static void html(HttpExchange ex, int code, String body) throws IOException {
		send(ex, code, "text/html; charset=Windows-31J", body, SJIS);
	}

	private static void send(HttpExchange ex, int code, String type, String body, Charset cs) throws IOException {
		sendBytes(ex, code, type, body.getBytes(cs));
	}

	private static void sendBytes(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length); // -1 = empty body
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}
}
