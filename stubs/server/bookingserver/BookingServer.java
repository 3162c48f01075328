/*
 * Serves the app's booking API from memory for tests and runs. start keeps one server per JVM, so
 * its state outlives a single test. acceptLoop gives each connection its own thread. serve sends a
 * connection whose first byte is 0x16, the start of a TLS handshake, to relay; it reads plain HTTP
 * itself and then route splits the request by path. Verb calls go through the synchronized verb,
 * which records the raw request, checks the offline setting and the device blacklist, then
 * switches on the verb. Most control actions call methods synchronized on the same server.
 */
package bookingserver;

/*
 * Stand-in for the taxi company's booking server (a Cordic SmartServer-like JSON API):
 * POST <any>/SmartSrvISAPI.dll?<verb> with the app's Wrapper JSON {request, id, hash}, replies one line of JSON;
 * GET <any>/content/<file> from stubs/server/data/content. The same port answers http and https (stubs/server/server.jks).
 * It works on what it is sent and keeps users, jobs, quotes and vouchers in memory while it runs;
 * settings, addresses and the fleet come from stubs/server/data (paths relative to the project root).
 * Not rebuilt: dispatching drivers (a job's status, driver and vehicle position change only through the
 * control calls below) and taking card payments (unpaid unless a test's own markPaid call;
 * the 3-D Secure page /pay only offers complete/declined). SMS codes and password emails are not sent: read them back.
 * Start: BookingServer.start(port) from tests, or main() on 18080. Control over HTTP: GET /control/<action>?...
 */

import com.google.gson.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import javax.net.ssl.*;

public class BookingServer {
	static final String DIR = "stubs/server/";
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	static BookingServer running;

	public final int port;
	ServerSocket server, tlsServer;
	JsonObject settings, hello;
	JsonArray addresses, fleet;
	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<Integer, Job> jobs = new LinkedHashMap<>();
	final Map<String, Quote> quotes = new HashMap<>();
	final Map<String, String> lastRequests = new HashMap<>();
	final Random random = new Random();
	int nextUser = 101, nextJob = 1001, nextVoucher = 1;
	/** last SMS code and its phone; last password email and the new password in it */
	public String lastSmsCode, lastSmsPhone, lastMailTo, lastMailPassword;

	static class User {
		int userID, status, fails, resends;
		String name, phone, email, password, session = "", smsCode, device;
		Boolean prefMarketEmail;
		JsonArray vouchers = new JsonArray();
		Set<Integer> usedVouchers = new HashSet<>();
	}

	static class Job {
		int id, userID, status = 1, cancelReason, nextStop, priceAvailable, voucherID;
		String uuid, payment, vehicle, reason = "", payUrl = "";
		double price;
		boolean paid;
		JsonObject req, track;
		JsonArray answers;
	}

	static class Quote {
		long expires;
		String key;
		JsonObject price;
	}

	BookingServer(int port) throws Exception {
		this.port = port;
		settings = read("data/settings.json").getAsJsonObject();
		hello = settings.getAsJsonObject("hello");
		addresses = read("data/addresses.json").getAsJsonArray();
		fleet = read("data/fleet.json").getAsJsonArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(DIR + "server.jks")) {
			ks.load(in, "seldalio".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "seldalio".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		tlsServer = ctx.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		for (ServerSocket ss : new ServerSocket[]{server, tlsServer}) {
			Thread t = new Thread(() -> acceptLoop(ss), "booking-server");
			t.setDaemon(true);
			t.start();
		}
	}

	static JsonElement read(String path) throws IOException {
		return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DIR + path)), StandardCharsets.UTF_8));
	}

	/** Starts the server on 127.0.0.1:port, or returns the one already running in this JVM. */
	public static synchronized BookingServer start(int port) {
		if (running == null) {
			try {
				running = new BookingServer(port);
			} catch (Exception e) {
				throw new RuntimeException("booking server: " + e, e);
			}
		}
		return running;
	}

	public void stop() {
		synchronized (BookingServer.class) {
			try {
				server.close();
				tlsServer.close();
			} catch (IOException e) {
			}
			if (running == this)
				running = null;
		}
	}

	public static void main(String[] args) throws Exception {
		BookingServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		System.out.println("Booking server stand-in on http(s)://127.0.0.1:" + s.port + "/");
		Thread.currentThread().join();
	}

	// ---- HTTP and TLS on one port

	void acceptLoop(ServerSocket ss) {
		while (!ss.isClosed()) {
			try {
				Socket s = ss.accept();
				Thread t = new Thread(() -> serve(s), "booking-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	void serve(Socket s) {
		try (Socket sock = s) {
			sock.setSoTimeout(30000);
			PushbackInputStream peek = new PushbackInputStream(sock.getInputStream(), 1);
			int first = peek.read();
			if (first < 0)
				return;
			Socket io = sock;
			boolean https = sock instanceof SSLSocket;
			peek.unread(first);
			if (first == 0x16) {
				relay(sock, peek);
				return;
			}
			InputStream in = new BufferedInputStream(peek);
			String[] line = readLine(in).split(" ");
			Map<String, String> headers = new HashMap<>();
			for (String h; !(h = readLine(in)).isEmpty(); ) {
				int c = h.indexOf(':');
				if (c > 0)
					headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
			}
			byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
			String host = headers.getOrDefault("host", "127.0.0.1:" + port);
			Reply r = route(line[0], line.length > 1 ? line[1] : "/", new String(body, StandardCharsets.UTF_8),
				(https ? "https://" : "http://") + host);
			byte[] out = r.body;
			OutputStream os = io.getOutputStream();
			os.write(("HTTP/1.1 " + r.status + "\r\nContent-Type: " + r.type + "\r\nContent-Length: " + out.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			os.write(out);
			os.flush();
			io.close();
		} catch (Exception e) {
			// the client went away
		}
	}

	/** TLS on the same port: pipes the connection through the server's own TLS socket
	 * (Conscrypt, the provider under Robolectric, cannot wrap an accepted socket whose first byte was read) */
	void relay(Socket sock, InputStream in) throws IOException {
		try (Socket t = new Socket(InetAddress.getByName("127.0.0.1"), tlsServer.getLocalPort())) {
			OutputStream to = t.getOutputStream();
			Thread up = new Thread(() -> {
				try {
					in.transferTo(to);
				} catch (IOException e) {
				}
			}, "booking-tls");
			up.setDaemon(true);
			up.start();
			t.getInputStream().transferTo(sock.getOutputStream());
		}
	}

	static String readLine(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c; (c = in.read()) >= 0 && c != '\n'; )
			if (c != '\r')
				b.append((char) c);
		return b.toString();
	}

	record Reply(String status, String type, byte[] body) {
		Reply(String status, String type, String text) {
			this(status, type, text.getBytes(StandardCharsets.UTF_8));
		}
	}

	Reply route(String method, String target, String body, String base) throws IOException {
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q), query = q < 0 ? "" : target.substring(q + 1);
		String lower = path.toLowerCase();
		Map<String, String> params = new HashMap<>();
		for (String p : query.split("&"))
			if (p.contains("="))
				params.put(p.substring(0, p.indexOf('=')), URLDecoder.decode(p.substring(p.indexOf('=') + 1), StandardCharsets.UTF_8));
		if (lower.endsWith("/smartsrvisapi.dll") && method.equals("POST"))
			return new Reply("200 OK", "application/json; charset=utf-8", verb(query.toLowerCase(), body, base));
		if (lower.contains("/content/")) {
			String name = path.substring(lower.indexOf("/content/") + 9);
			Path f = Paths.get(DIR + "data/content/" + URLDecoder.decode(name, StandardCharsets.UTF_8));
			if (name.contains("..") || !Files.isRegularFile(f))
				return new Reply("404 Not Found", "text/plain", "not found");
			String type = name.endsWith(".png") ? "image/png" : name.endsWith(".json") ? "application/json" : "image/jpeg";
			return new Reply("200 OK", type, Files.readAllBytes(f));
		}
		if (lower.startsWith("/control/"))
			return new Reply("200 OK", "application/json; charset=utf-8", control(path.substring(9), params));
		if (lower.startsWith("/pay"))
			return new Reply("200 OK", "text/html; charset=utf-8", payPage(lower, params.getOrDefault("job", "0")));
		return new Reply("404 Not Found", "text/plain", "not found");
	}

	// ---- verbs

	synchronized String verb(String verb, String body, String base) {
		JsonObject req;
		String device;
		try {
			JsonObject w = JsonParser.parseString(body).getAsJsonObject();
			lastRequests.put(verb, w.get("request").getAsString());
			req = JsonParser.parseString(w.get("request").getAsString()).getAsJsonObject();
			device = str(w, "id");
		} catch (Exception e) {
			return error("Bad request");
		}
		if (bool(settings, "offline"))
			return "{\"access\":1,\"offlineMessage\":" + GSON.toJson(str(hello, "offlineMessage")) + "}";
		boolean blacklisted = settings.getAsJsonArray("blacklist").contains(new JsonPrimitive(device));
		switch (verb) {
			case "hello": return hello(req, blacklisted);
			case "register": return register(req, blacklisted);
			case "credentials": return credentials(req);
			case "search": return search(req);
			case "location": return location(req);
			case "showfree": return showfree(req);
			case "book": return book(req, blacklisted, base);
			case "jobstatus": return jobstatus(req);
			case "resolvestatus": return resolvestatus(req, base);
			case "cancel": return cancel(req);
			case "feedback": return feedback(req);
			case "vouchers": return vouchers(req);
			case "trackme": return trackme(req);
			default: return error("Unknown verb " + verb);
		}
	}

	/** access for a user's session: 0 ok, 4 not activated, 5 unknown session */
	int access(JsonObject req) {
		User u = users.get(integer(req, "userID"));
		if (u != null && u.status == 2)
			return 4;
		return u == null || u.session.isEmpty() || !u.session.equals(str(req, "session")) ? 5 : 0;
	}

	String hello(JsonObject req, boolean blacklisted) {
		JsonObject o = hello.deepCopy();
		JsonObject acc = account(req.getAsJsonObject("user"));
		int access = blacklisted ? 3 : access(req);
		if (access == 0 && req.get("user") instanceof JsonObject && !str(req.getAsJsonObject("user"), "account").isEmpty() && acc == null)
			access = 2;
		if (acc != null)
			o.add("references", acc.get("references"));
		User u = users.get(integer(req, "userID"));
		o.addProperty("session", access == 0 ? u.session : "");
		o.addProperty("access", access);
		return GSON.toJson(o);
	}

	JsonObject account(JsonObject user) {
		if (user != null)
			for (JsonElement e : settings.getAsJsonArray("accounts")) {
				JsonObject a = e.getAsJsonObject();
				if (str(a, "account").equalsIgnoreCase(str(user, "account")) && str(a, "username").equals(str(user, "username"))
					&& str(a, "password").equals(str(user, "password")))
					return a;
			}
		return null;
	}

	String credentials(JsonObject req) {
		JsonObject a = account(req), o = new JsonObject();
		o.addProperty("valid", a != null);
		o.add("references", a != null ? a.get("references") : new JsonArray());
		return GSON.toJson(o);
	}

	// Register: registerError 1 ok, 2 wrong code, 3 phone used, 4 email used, 5 too many code requests, 6 bad phone,
	// 7 bad email, 8 black-listed, 9 unknown user or wrong password, 10 too many logins, 11 bad session; userStatus 2 awaiting SMS, 3 active
	String register(JsonObject req, boolean blacklisted) {
		int phase = integer(req, "phase");
		String email = str(req, "email").trim(), phone = str(req, "phone").trim();
		User u = users.get(integer(req, "userID"));
		if (phase == 0 || phase == 4 || phase == 5 || u == null && (phase == 1 || phase == 2))
			u = byEmail(email);
		if (blacklisted && phase != 7)
			return registerReply(null, phase, 8);
		switch (phase) {
			case 0:
			case 3: {
				if (phase == 3 && u == null)
					return registerReply(null, phase, 9);
				if (phase == 3 && u.status == 3 && !u.session.equals(str(req, "session")))
					return registerReply(null, phase, 11);
				if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
					return registerReply(null, phase, 7);
				if (phone.replaceAll("\\D", "").length() < 7 || !phone.matches("\\+?[0-9 ()-]+"))
					return registerReply(null, phase, 6);
				User other = byEmail(email);
				if (other != null && other != u || phase == 0 && u != null && u.status == 3)
					return registerReply(null, phase, 4);
				for (User p : users.values())
					if (p != u && digits(p.phone).equals(digits(phone)))
						return registerReply(null, phase, 3);
				if (u == null) {
					u = new User();
					u.userID = nextUser++;
					users.put(u.userID, u);
				}
				boolean newPhone = !digits(phone).equals(digits(u.phone));
				u.name = str(req, "name");
				u.email = email;
				u.phone = phone;
				if (!str(req, "password").isEmpty())
					u.password = str(req, "password");
				if (req.has("prefMarketEmail"))
					u.prefMarketEmail = req.get("prefMarketEmail").getAsBoolean();
				if (phase == 0 || newPhone)
					sendSms(u);
				return registerReply(u, phase, 1, phase == 0 || newPhone ? 1 : 0, 0);
			}
			case 1:
				if (u == null)
					return registerReply(null, phase, 9);
				if (++u.resends > 5)
					return registerReply(null, phase, 5);
				sendSms(u);
				return registerReply(u, phase, 1, 1, 0);
			case 2:
				if (u == null)
					return registerReply(null, phase, 9);
				if (u.smsCode == null || !u.smsCode.equals(str(req, "smsCode").trim()))
					return registerReply(null, phase, 2);
				u.status = 3;
				u.smsCode = null;
				u.resends = 0;
				if (u.session.isEmpty())
					u.session = UUID.randomUUID().toString();
				return registerReply(u, phase, 1);
			case 4:
				if (u == null)
					return registerReply(null, phase, 9);
				if (u.fails >= 5)
					return registerReply(null, phase, 10);
				if (!str(req, "password").equals(u.password))
					return registerReply(null, phase, ++u.fails >= 5 ? 10 : 9);
				u.fails = 0;
				if (u.status == 3)
					u.session = UUID.randomUUID().toString();
				return registerReply(u, phase, 1);
			case 5:
				if (u == null)
					return registerReply(null, phase, 9);
				u.password = Long.toString(78364164096L + Math.floorMod(random.nextLong(), 2742745743360L), 36);   // 8 characters
				u.session = "";
				u.fails = 0;
				lastMailTo = u.email;
				lastMailPassword = u.password;
				return registerReply(u, phase, 1, 0, 1);
			case 7:
				return registerReply(u, phase, access(req) == 5 ? 11 : 1);
			default:
				return error("Unknown phase " + phase);
		}
	}

	User byEmail(String email) {
		for (User u : users.values())
			if (u.email.equalsIgnoreCase(email))
				return u;
		return null;
	}

	static String digits(String s) {
		return s == null ? "" : s.replaceAll("\\D", "");
	}

	void sendSms(User u) {
		u.status = 2;
		u.smsCode = String.format("%04d", random.nextInt(10000));
		lastSmsCode = u.smsCode;
		lastSmsPhone = u.phone;
	}

	String registerReply(User u, int phase, int err) {
		return registerReply(u, phase, err, 0, 0);
	}

	String registerReply(User u, int phase, int err, int smsSent, int emailSent) {
		JsonObject o = new JsonObject();
		o.addProperty("registerError", err);
		o.addProperty("phase", phase);
		o.addProperty("userID", u == null || err != 1 ? 0 : u.userID);
		o.addProperty("userStatus", u == null || err != 1 ? 0 : u.status);
		if (u != null && err == 1) {
			o.addProperty("name", u.name);
			o.addProperty("phone", u.phone);
			o.addProperty("email", u.email);
			o.addProperty("session", u.session);
			o.addProperty("prefMarketEmail", u.prefMarketEmail != null && u.prefMarketEmail);
		}
		o.addProperty("smsSent", smsSent);
		o.addProperty("emailSent", emailSent);
		o.addProperty("lockedMins", err == 10 || err == 5 ? 30 : 0);
		return GSON.toJson(o);
	}

	// ---- addresses and vehicles

	String search(JsonObject req) {
		String[] words = str(req, "address").toLowerCase().split("[\\s,]+");
		List<JsonObject> found = new ArrayList<>();
		for (JsonElement e : addresses) {
			JsonObject a = e.getAsJsonObject();
			String text = (str(a, "premise") + " " + str(a, "address") + " " + str(a, "name")).toLowerCase();
			if (Arrays.stream(words).allMatch(text::contains))
				found.add(a);
		}
		double lat = num(req, "latitude"), lng = num(req, "longitude");
		if (lat != 0 || lng != 0)
			found.sort(Comparator.comparingDouble(a -> km(lat, lng, num(a, "latitude"), num(a, "longitude"))));
		int limit = integer(req, "matchlimit") > 0 ? integer(req, "matchlimit") : 10;
		return matches(found.subList(0, Math.min(limit, found.size())));
	}

	String location(JsonObject req) {
		double lat = num(req, "latitude"), lng = num(req, "longitude");
		double within = (integer(req, "precision") > 0 ? integer(req, "precision") : 100) / 1000.0;
		List<JsonObject> found = new ArrayList<>();
		for (JsonElement e : addresses)
			if (km(lat, lng, num(e.getAsJsonObject(), "latitude"), num(e.getAsJsonObject(), "longitude")) <= within)
				found.add(e.getAsJsonObject());
		found.sort(Comparator.comparingDouble(a -> km(lat, lng, num(a, "latitude"), num(a, "longitude"))));
		return matches(found);
	}

	String matches(List<JsonObject> list) {
		JsonObject o = new JsonObject();
		o.addProperty("count", list.size());
		o.add("match", GSON.toJsonTree(list));
		return GSON.toJson(o);
	}

	String showfree(JsonObject req) {
		double lat = num(req, "latitude"), lng = num(req, "longitude");
		double radius = (integer(req, "radius") > 0 ? integer(req, "radius") : 5000) / 1000.0;
		JsonArray types = hello.getAsJsonArray("vehicleTypes"), list = new JsonArray(), etas = new JsonArray();
		int[] best = new int[types.size() + 1];
		Arrays.fill(best, -1);
		for (JsonElement e : fleet) {
			JsonObject v = e.getAsJsonObject();
			double d = km(lat, lng, num(v, "latitude"), num(v, "longitude"));
			if (d > radius || busy(str(v, "id")))
				continue;
			int mask = 0, eta = minutes(d);
			for (int i = 0; i < types.size(); i++)
				if (v.getAsJsonArray("types").contains(types.get(i))) {
					mask |= 1 << i;
					best[i + 1] = best[i + 1] < 0 ? eta : Math.min(best[i + 1], eta);
				}
			best[0] = best[0] < 0 ? eta : Math.min(best[0], eta);
			JsonObject f = new JsonObject();
			f.add("lat", v.get("latitude"));
			f.add("lng", v.get("longitude"));
			f.add("desc", v.get("desc"));
			f.addProperty("mask", mask);
			f.add("dir", v.get("dir"));
			f.add("vel", v.get("vel"));
			list.add(f);
		}
		for (int b : best)
			etas.add(b);
		JsonObject o = new JsonObject();
		o.add("vehicle", list);
		o.add("vehicleType", types);
		o.add("eta", etas);
		return GSON.toJson(o);
	}

	boolean busy(String vehicle) {
		for (Job j : jobs.values())
			if (vehicle.equals(j.vehicle) && j.status >= 3 && j.status <= 5)
				return true;
		return false;
	}

	JsonObject vehicle(String id) {
		for (JsonElement e : fleet)
			if (str(e.getAsJsonObject(), "id").equalsIgnoreCase(id))
				return e.getAsJsonObject();
		return null;
	}

	int minutes(double km) {
		return Math.max(1, (int) Math.ceil(km / num(settings, "speedKmh") * 60));
	}

	// ---- quotes and bookings

	/** the trip's stops: pickup, vias, then drop-off when given */
	static List<JsonObject> stops(JsonObject req) {
		List<JsonObject> s = new ArrayList<>();
		s.add(req.getAsJsonObject("pickup"));
		if (req.get("via") instanceof JsonArray)
			for (JsonElement v : req.getAsJsonArray("via"))
				s.add(v.getAsJsonObject());
		if (dropoff(req))
			s.add(req.getAsJsonObject("dropoff"));
		return s;
	}

	static boolean dropoff(JsonObject req) {
		return req.get("dropoff") instanceof JsonObject && !str(req.getAsJsonObject("dropoff"), "address").isEmpty();
	}

	JsonObject price(JsonObject req, User u) {
		List<JsonObject> s = stops(req);
		boolean priced = dropoff(req);
		double km = 0;
		for (int i = 1; i < s.size(); i++)
			km += km(num(s.get(i - 1), "latitude"), num(s.get(i - 1), "longitude"), num(s.get(i), "latitude"), num(s.get(i), "longitude"));
		JsonObject t = settings.getAsJsonObject("tariff");
		String type = str(req, "vehicleType");
		double factor = t.getAsJsonObject("factor").has(type) ? num(t.getAsJsonObject("factor"), type) : 1;
		double base = priced ? money((num(t, "base") + km * num(t, "perKm")) * factor) : 0;
		double surcharge = priced ? money(num(t, "perVia") * (s.size() - 2)) : 0, price = money(base + surcharge), voucher = 0;
		JsonObject v = u == null ? null : voucher(u, integer(req, "voucherID"));
		if (v != null && priced)
			voucher = Math.min(price, num(v, "value"));
		JsonObject o = new JsonObject();
		o.addProperty("priceAvailable", priced ? 1 : 0);
		o.addProperty("basePrice", base);
		o.addProperty("surcharge", surcharge);
		o.addProperty("price", price);
		o.addProperty("voucherValue", voucher);
		return o;
	}

	static double money(double d) {
		return Math.round(d * 100) / 100.0;
	}

	JsonObject voucher(User u, int id) {
		for (JsonElement e : u.vouchers)
			if (integer(e.getAsJsonObject(), "voucherID") == id && !u.usedVouchers.contains(id))
				return e.getAsJsonObject();
		return null;
	}

	/** what a quote was made for: the stops, vehicle type, payment and voucher */
	static String tripKey(JsonObject req) {
		StringBuilder b = new StringBuilder(str(req, "vehicleType") + "|" + str(req, "payment") + "|" + integer(req, "voucherID"));
		for (JsonObject s : stops(req))
			b.append('|').append(num(s, "latitude")).append(',').append(num(s, "longitude"));
		return b.toString();
	}

	String book(JsonObject req, boolean blacklisted, String base) {
		int access = blacklisted ? 3 : access(req);
		User u = users.get(integer(req, "userID"));
		if (!(req.get("pickup") instanceof JsonObject) || str(req.getAsJsonObject("pickup"), "address").isEmpty())
			return error("Please give a pickup address");
		String payment = str(req, "payment").toLowerCase();
		if (payment.equals("account") && account(req.getAsJsonObject("user")) == null)
			return error("The account details are not valid");
		JsonObject o = price(req, u);
		if (access == 0 && !bool(req, "book")) {
			Quote q = new Quote();
			q.expires = System.currentTimeMillis() + (long) (num(settings, "quoteMinutes") * 60000);
			q.key = tripKey(req);
			q.price = o.deepCopy();
			String token = UUID.randomUUID().toString();
			quotes.put(token, q);
			o.addProperty("jwtQuote", token);
		} else if (access == 0) {
			Quote q = quotes.get(str(req, "jwtQuote"));
			boolean quoted = bool(hello, payment + "Quotation");
			if (q != null || quoted) {
				if (q == null || q.expires < System.currentTimeMillis() || !q.key.equals(tripKey(req)))
					return "{\"errorCode\":72}";
				o = q.price.deepCopy();
				quotes.remove(str(req, "jwtQuote"));
			}
			Job r = jobs.get(integer(req, "replaces"));
			if (r != null && (r.userID != u.userID || !cancellable(r)))
				return error("Booking " + r.id + " can no longer be changed");
			if (r != null)
				r.status = 7;
			Job j = new Job();
			j.id = nextJob++;
			j.userID = u.userID;
			j.uuid = str(req, "uuid");
			j.payment = payment;
			j.req = req;
			j.price = num(o, "price");
			j.priceAvailable = integer(o, "priceAvailable");
			j.voucherID = integer(req, "voucherID");
			if (voucher(u, j.voucherID) != null)
				u.usedVouchers.add(j.voucherID);
			if (payment.equals("card") && bool(hello, "card3d")) {
				j.status = 0;   // awaiting the 3-D Secure payment
				j.payUrl = base + "/pay?job=" + j.id;
			}
			jobs.put(j.id, j);
			o.addProperty("jobID", j.id);
			o.addProperty("authorised", paid(j));
			o.addProperty("authCode", paid(j) ? "A" + j.id : "");
			o.addProperty("payUrl", j.payUrl);
			o.addProperty("payID", j.id);
			o.add("pickup", req.get("pickup"));
			if (dropoff(req))
				o.add("dropoff", req.get("dropoff"));
			o.add("via", req.has("via") ? req.get("via") : new JsonArray());
			o.addProperty("review", receipt(base, j));
		} else
			o.addProperty("review", "");
		o.addProperty("access", access);
		return GSON.toJson(o);
	}

	/** the job's receipt page (not served), given by book and resolvestatus alike */
	static String receipt(String base, Job j) {
		return base + "/receipt?job=" + j.id;
	}

	boolean paid(Job j) {
		return j.paid;
	}

	/** the card a booking was paid with: a stored card by its token, else a new card taken on the 3-D Secure page */
	static String card(Job j) {
		String token = str(j.req.getAsJsonObject("card"), "token");
		return !token.isEmpty() ? token : String.format("************%04d", j.id % 10000);
	}

	static boolean cancellable(Job j) {
		return j.status >= 0 && j.status <= 4;
	}

	// ---- statuses

	JsonObject status(Job j, int id, boolean withRoute) {
		JsonObject o = new JsonObject();
		o.addProperty("job", id);
		o.addProperty("status", j == null ? 0 : j.status);
		o.addProperty("cancelReason", j == null ? 0 : j.cancelReason);
		JsonArray route = new JsonArray();
		double precision = num(settings, "routePrecision");
		if (j != null && withRoute) {
			List<JsonObject> s = stops(j.req);
			for (int i = 1; i < s.size(); i++) {
				route.add(Math.round((num(s.get(i - 1), "latitude") - num(s.get(i), "latitude")) * precision));
				route.add(Math.round((num(s.get(i - 1), "longitude") - num(s.get(i), "longitude")) * precision));
			}
		}
		o.add("route", route);
		o.addProperty("precision", precision);
		JsonObject v = j == null || j.vehicle == null ? null : vehicle(j.vehicle);
		o.addProperty("latitude", v == null ? 0 : num(v, "latitude"));
		o.addProperty("longitude", v == null ? 0 : num(v, "longitude"));
		int eta = 0;
		if (v != null && j.status != 4 && j.status < 6) {
			List<JsonObject> s = stops(j.req);
			JsonObject to = j.status == 5 ? s.get(Math.min(j.nextStop, s.size() - 1)) : s.get(0);
			eta = minutes(km(num(v, "latitude"), num(v, "longitude"), num(to, "latitude"), num(to, "longitude")));
		}
		o.addProperty("eta", eta);
		o.addProperty("nextStop", j == null ? 0 : j.nextStop);
		for (String k : new String[]{"driverName", "driverBadge", "driverPhone", "driverImage", "vehicleReg"})
			o.addProperty(k, v == null ? "" : str(v, k));
		o.addProperty("vehicle", v == null ? "" : str(v, "desc"));
		o.addProperty("canShowDriverInfo", v != null && j.status >= 3 && j.status <= 5);
		return o;
	}

	String jobstatus(JsonObject req) {
		Set<Integer> route = new HashSet<>();
		if (req.get("route") instanceof JsonArray)
			for (JsonElement e : req.getAsJsonArray("route"))
				route.add(e.getAsInt());
		JsonArray list = new JsonArray();
		if (req.get("job") instanceof JsonArray)
			for (JsonElement e : req.getAsJsonArray("job"))
				list.add(status(jobs.get(e.getAsInt()), e.getAsInt(), route.contains(e.getAsInt())));
		JsonObject o = new JsonObject();
		o.add("status", list);
		return GSON.toJson(o);
	}

	String resolvestatus(JsonObject req, String base) {
		Job j = jobs.get(integer(req, "job"));
		for (Job k : jobs.values())
			if (j == null && !str(req, "uuid").isEmpty() && str(req, "uuid").equals(k.uuid))
				j = k;
		JsonObject r = new JsonObject();
		if (j != null) {
			r.add("pickup", j.req.get("pickup"));
			if (dropoff(j.req))
				r.add("dropoff", j.req.get("dropoff"));
			r.add("via", j.req.has("via") ? j.req.get("via") : new JsonArray());
		}
		r.addProperty("payID", j == null ? 0 : j.id);
		r.addProperty("authCode", j != null && paid(j) ? "A" + j.id : "");
		r.addProperty("authorised", j != null && paid(j));
		r.addProperty("price", j == null ? 0 : j.price);
		r.addProperty("priceAvailable", j == null ? 0 : j.priceAvailable);
		r.addProperty("review", j == null ? "" : receipt(base, j));
		r.addProperty("card", j != null && paid(j) ? card(j) : "");
		r.addProperty("expiry", j != null && paid(j) ? "12/30" : "");
		r.addProperty("payUrl", j == null ? "" : j.payUrl);
		r.addProperty("error", j != null && j.cancelReason == 4 ? "Card declined" : "");
		JsonObject o = new JsonObject();
		JsonArray s = new JsonArray(), rs = new JsonArray();
		s.add(status(j, j == null ? integer(req, "job") : j.id, false));
		rs.add(r);
		o.add("status", s);
		o.add("resolve", rs);
		return GSON.toJson(o);
	}

	/** keeps the passenger's latest position and the buddy it is shared with on the booking */
	String trackme(JsonObject req) {
		Job j = jobs.get(integer(req, "job"));
		if (j == null)
			return error("Unknown booking " + integer(req, "job"));
		j.track = new JsonObject();
		j.track.addProperty("latitude", num(req, "latitude"));
		j.track.addProperty("longitude", num(req, "longitude"));
		j.track.addProperty("buddy", str(req, "buddy"));
		return "{\"p\":1}";
	}

	String cancel(JsonObject req) {
		Job j = jobs.get(integer(req, "job"));
		if (j == null)
			return error("Unknown booking " + integer(req, "job"));
		JsonObject o = new JsonObject();
		int access = access(req);
		if (access == 0 && integer(req, "userID") != j.userID)
			access = 5;
		boolean ok = access == 0 && bool(hello, "canCancel") && cancellable(j);
		if (ok) {
			j.status = 7;
			j.reason = str(req, "reason");
			users.get(j.userID).usedVouchers.remove(j.voucherID);
		}
		o.addProperty("access", access);
		o.addProperty("status", j.status);
		o.addProperty("needsRefund", ok && j.payment.equals("card") && paid(j));
		return GSON.toJson(o);
	}

	String feedback(JsonObject req) {
		Job j = jobs.get(integer(req, "job"));
		if (j == null)
			return error("Unknown booking " + integer(req, "job"));
		JsonObject o = new JsonObject();
		if (req.get("answers") instanceof JsonArray) {
			j.answers = req.getAsJsonArray("answers");
			o.add("thanks", settings.get("thanks"));
		} else {
			o.add("questions", settings.get("questions"));
			o.add("answers", j.answers == null ? new JsonArray() : j.answers);
		}
		return GSON.toJson(o);
	}

	// voucherError: 1 ok, 2 unknown code, 3 already redeemed, 4 expired
	String vouchers(JsonObject req) {
		User u = users.get(integer(req, "userID"));
		String code = str(req, "promoCode").trim();
		int err = 1;
		if (!code.isEmpty()) {
			JsonObject promo = null;
			for (JsonElement e : settings.getAsJsonArray("promoCodes"))
				if (str(e.getAsJsonObject(), "promoCode").equalsIgnoreCase(code))
					promo = e.getAsJsonObject();
			String now = now();
			if (promo == null || u == null)
				err = 2;
			else {
				for (JsonElement e : u.vouchers)
					if (str(e.getAsJsonObject(), "promoCode").equalsIgnoreCase(code))
						err = 3;
				if (err == 1 && !str(promo, "expiresOn").isEmpty() && str(promo, "expiresOn").compareTo(now) < 0)
					err = 4;
			}
			if (err == 1) {
				JsonObject v = new JsonObject();
				v.addProperty("voucherID", nextVoucher++);
				v.add("voucherType", promo.get("voucherType"));
				v.addProperty("validFrom", now);
				v.add("expiresOn", promo.get("expiresOn"));
				v.add("value", promo.get("value"));
				v.addProperty("basis", 0);
				v.add("description", promo.get("description"));
				v.addProperty("promoCode", str(promo, "promoCode"));
				v.addProperty("icon", "");
				v.addProperty("iconversion", 0);
				v.addProperty("referredName", "");
				u.vouchers.add(v);
			}
		}
		JsonArray list = new JsonArray();
		if (u != null)
			for (JsonElement e : u.vouchers)
				if (!u.usedVouchers.contains(integer(e.getAsJsonObject(), "voucherID")))
					list.add(e);
		JsonObject o = new JsonObject();
		o.addProperty("voucherError", err);
		o.add("vouchers", list);
		return GSON.toJson(o);
	}

	static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	// ---- the 3-D Secure page stand-in: it takes no card, it only ends on .../complete or .../declined

	synchronized String payPage(String path, String job) {
		Job j = jobs.get(Integer.parseInt(job.replaceAll("\\D", "0")));
		if (j == null)
			return "<html><body><p>Unknown booking</p></body></html>";
		if (path.endsWith("/declined")) {
			j.status = 7;
			j.cancelReason = 4;
			return "<html><body><p>Payment declined</p></body></html>";
		}
		if (path.endsWith("/complete"))
			return "<html><body><p>Payment submitted</p></body></html>";
		return "<html><body><h3>Pay " + j.price + " for booking " + j.id + "</h3>"
			+ "<p><a id=\"pay\" href=\"/pay/complete?job=" + j.id + "\">Pay</a></p>"
			+ "<p><a id=\"decline\" href=\"/pay/declined?job=" + j.id + "\">Decline</a></p></body></html>";
	}

	// ---- control calls (tests call these directly; runs use GET /control/<action>?...)

	/** sets a booking's status (1 booked, 3 accepted, 4 arrived, 5 on board, 6 completed, 7 cancelled) */
	public synchronized void setStatus(int job, int status) {
		Job j = jobs.get(job);
		j.status = status;
		j.nextStop = status == 5 ? 1 : status == 6 ? stops(j.req).size() : 0;
	}

	/** gives a booking a fleet vehicle (and its driver) by fleet id, e.g. "C1"; the booking becomes accepted */
	public synchronized void assign(int job, String vehicle) {
		Job j = jobs.get(job);
		j.vehicle = vehicle(vehicle) != null ? str(vehicle(vehicle), "id") : null;
		if (j.status < 3)
			setStatus(job, 3);
	}

	/** moves a fleet vehicle; on board, the booking's next stop moves on once the vehicle is within 100 m of it */
	public synchronized void moveVehicle(String vehicle, double lat, double lng) {
		JsonObject v = vehicle(vehicle);
		double y = lat - num(v, "latitude"), x = (lng - num(v, "longitude")) * Math.cos(Math.toRadians(lat));
		if (x != 0 || y != 0)
			v.addProperty("dir", (int) ((Math.toDegrees(Math.atan2(x, y)) + 360) % 360));
		v.addProperty("latitude", lat);
		v.addProperty("longitude", lng);
		for (Job j : jobs.values()) {
			List<JsonObject> s = stops(j.req);
			if (str(v, "id").equals(j.vehicle) && j.status == 5 && j.nextStop < s.size()
				&& km(lat, lng, num(s.get(j.nextStop), "latitude"), num(s.get(j.nextStop), "longitude")) < 0.1)
				j.nextStop++;
		}
	}

	/** marks a booking's card payment taken; a booking awaiting its 3-D Secure payment becomes booked */
	public synchronized void markPaid(int job) {
		Job j = jobs.get(job);
		j.paid = true;
		if (j.status == 0)
			j.status = 1;
	}

	public synchronized void setOffline(boolean offline, String message) {
		settings.addProperty("offline", offline);
		if (message != null)
			hello.addProperty("offlineMessage", message);
	}

	public synchronized void blacklist(String deviceId) {
		settings.getAsJsonArray("blacklist").add(deviceId);
	}

	/** sets a hello flag (card3d, route, canCancel...) or a top-level setting (quoteMinutes...) */
	public synchronized void set(String key, JsonElement value) {
		(hello.has(key) ? hello : settings).add(key, value);
	}

	public void setFlag(String key, boolean value) {
		set(key, new JsonPrimitive(value));
	}

	/** makes every quote given so far expired */
	public synchronized void expireQuotes() {
		for (Quote q : quotes.values())
			q.expires = 0;
	}

	/** the request JSON last received for a verb (case-insensitive), or null */
	public synchronized String lastRequest(String verb) {
		return lastRequests.get(verb.toLowerCase());
	}

	/** what trackme last kept on a booking (latitude, longitude, buddy), or null */
	public synchronized JsonObject tracked(int job) {
		return jobs.get(job).track;
	}

	/** the booking ids stored so far, oldest first */
	public synchronized List<Integer> jobIds() {
		return new ArrayList<>(jobs.keySet());
	}

	String control(String action, Map<String, String> p) {
		try {
			JsonObject o = new JsonObject();
			switch (action) {
				case "status": setStatus(Integer.parseInt(p.get("job")), Integer.parseInt(p.get("status"))); break;
				case "assign": assign(Integer.parseInt(p.get("job")), p.get("vehicle")); break;
				case "move": moveVehicle(p.get("vehicle"), Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lng"))); break;
				case "offline": setOffline(Boolean.parseBoolean(p.get("on")), p.get("message")); break;
				case "blacklist": blacklist(p.get("device")); break;
				case "set": set(p.get("key"), JsonParser.parseString(p.get("value"))); break;
				case "expire": expireQuotes(); break;
				case "sms": o.addProperty("code", lastSmsCode); o.addProperty("phone", lastSmsPhone); break;
				case "mail": o.addProperty("email", lastMailTo); o.addProperty("password", lastMailPassword); break;
				case "last": return String.valueOf(lastRequest(p.get("verb")));
				case "jobs": o.add("jobs", GSON.toJsonTree(jobIds())); break;
				case "tracked": o.add("tracked", tracked(Integer.parseInt(p.get("job")))); break;
				default: return error("Unknown control " + action);
			}
			o.addProperty("ok", true);
			return GSON.toJson(o);
		} catch (Exception e) {
			return error(String.valueOf(e));
		}
	}

	// ---- helpers

	static String error(String text) {
		JsonObject o = new JsonObject();
		o.addProperty("error", text);
		return GSON.toJson(o);
	}

	static String str(JsonObject o, String k) {
		return o != null && o.get(k) != null && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
	}

	static double num(JsonObject o, String k) {
		try {
			return o != null && o.get(k) != null && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static int integer(JsonObject o, String k) {
		return (int) num(o, k);
	}

	static boolean bool(JsonObject o, String k) {
		return o != null && o.get(k) != null && o.get(k).isJsonPrimitive() && o.get(k).getAsBoolean();
	}

	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 12742 * Math.asin(Math.sqrt(a));
	}
}
