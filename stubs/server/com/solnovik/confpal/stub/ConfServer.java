/*
 * Stand-in for the app's conference server (the product's own back end, which we don't have).
 * A small working server on the JDK's HTTP server: it serves the sample conference of a data file
 * (stubs/conference.json: {"table": [ {column: value} ]}, the app's table and column names) and keeps
 * what clients send in memory, answering from that state.
 * Run: java -cp <classes> com.solnovik.confpal.stub.ConfServer [port] [data file]; tests call start(0, file).
 * Answers are JSON; a refused request is HTTP 400 with {"error": "..."}, an unknown file HTTP 404.
 *   GET  /load?edition=E&userid=U       every table of the file's one edition (E is not checked; users without
 *                                       passwords, public groups and U's chat groups); with U > 0 also U's interest,
 *                                       note, contact, conn_request
 *   GET  /announcements?confid=C        {"announcement": [...]}
 *   GET  /connrequests?userid=U         {"conn_request": [requests from or to U]}
 *   GET  /contacts?userid=U             {"contact": [...]}
 *   GET  /chatgroups?userid=U           {"groups": [U's chat groups], "group_member": [...]}
 *   GET  /user?userid=U                 {"user": [row]}
 *   POST /usercard?userid=U body {column: value}   U's card fields (any user column but id and password): {"user": [row]}
 *   POST /login body {"email": E, "password": P}   {"user": [row]}
 *   POST /group?action=join|leave&userid=U&groupid=G   {"result": 1|0, "groups": [G], "group_member": [G's members]}
 *   POST /chat?userid=U&touserid=T      the chat group of the two (made when missing): {"groups": [g], "group_member": [...]}
 *   POST /sync?userid=U&table=note|interest[&objecttype=T]   body [rows]: replaces U's rows (of that type)
 *   POST /send?deviceid=D               body {"scorecard": [...], "scorecard_answer": [...], "action_log": [...]}
 *   POST /connrequest?action=connect|ignore&confid=C&fmuserid=U&touserid=T&msg=M   connect accepts T's pending
 *                                       request to U, or else sends U's request to T; ignore refuses T's request.
 *                                       Answers {"message": {"result": 1|0, "message": "..."}}
 *   GET  /postinfo?confid=C&media=twitter&userid=|exhid=|sessionid=   {"message": "<text to share>"}
 *   Chat messages, questions and meeting requests: rows {id, object_id, user_id, body, created (ms)}, kept in
 *   tables chat_msg (object = group), question (object = session), meeting (object = exhibitor); POSTs take the
 *   body {"body": B} (an empty B is refused) and answer {table: [the new row]}
 *   GET  /chatmsgs?groupid=G&userid=U&since=S   {"chat_msg": [G's messages from S on]} (U must be in G)
 *   POST /chatmsg?groupid=G&userid=U            U's message to chat group G
 *   GET  /questions?sessionid=S                 {"question": [the session's questions]}
 *   POST /question?sessionid=S&userid=U         U's question (U = 0: a guest)
 *   GET  /meetings?userid=U                     {"meeting": [U's meeting requests]}
 *   POST /meeting?exhibitorid=E&userid=U        U's request to meet exhibitor E
 *   GET  /file/userphoto?userid=U&confid=C, /file/images?confid=C&name=N (PNG), /file/attachment?confid=C&id=A (PDF)
 */
package com.solnovik.confpal.stub;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ConfServer implements HttpHandler {
	/** The signed-in user's own rows, loaded with the edition. */
	private static final List<String> USER_TABLES = Arrays.asList("interest", "note", "contact", "conn_request");
	/** Tables not loaded whole. */
	private static final List<String> NOT_PUBLIC = Arrays.asList("interest", "note", "contact", "conn_request",
			"groups", "group_member", "scorecard", "scorecard_answer", "action_log", "chat_msg", "question", "meeting");

	private final Map<String, Object> db;
	private HttpServer http;
	private long nextId = 1000;
	/** While set, every connection is closed unanswered, as if there were no server (tests of the app offline). */
	public volatile boolean offline;

	@SuppressWarnings("unchecked")
	private ConfServer(String dataFile) throws IOException {
		db = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(Paths.get(dataFile)), UTF_8));
	}

	/** Starts a server on the port (0 = a free one) with the data file's conference. */
	public static ConfServer start(int port, String dataFile) throws IOException {
		ConfServer s = new ConfServer(dataFile);
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.http.createContext("/", s);
		s.http.start();
		return s;
	}

	public static void main(String[] args) throws IOException {
		ConfServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				args.length > 1 ? args[1] : "stubs/conference.json");
		System.out.println("Conference server at http://127.0.0.1:" + s.getPort());
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** A copy of the rows the server holds in a table. */
	public synchronized List<Map<String, Object>> table(String table) {
		return new ArrayList<Map<String, Object>>(rows(table));
	}

	@SuppressWarnings("unchecked")
	private synchronized List<Map<String, Object>> rows(String table) {
		return (List<Map<String, Object>>) db.computeIfAbsent(table, k -> new ArrayList<Object>());
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		if (offline) {
			ex.close();
			return;
		}
		int code = 200;
		byte[] out;
		String type = "application/json; charset=utf-8";
		try {
			Map<String, String> p = params(ex.getRequestURI().getRawQuery());
			String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/file/")) {
				out = file(path, p);
				type = path.endsWith("attachment") ? "application/pdf" : "image/png";
			} else {
				synchronized (this) {
					out = Json.write(answer(path, p, body)).getBytes(UTF_8);
				}
			}
		} catch (Exception e) {
			code = e instanceof FileNotFoundException ? 404 : 400;
			out = Json.write(map("error", String.valueOf(e.getMessage()))).getBytes(UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	@SuppressWarnings("unchecked")
	private Object answer(String path, Map<String, String> p, String body) throws IOException {
		long u = num(p.get("userid"));
		switch (path) {
		case "/load":
			Map<String, Object> a = new LinkedHashMap<String, Object>();
			for (String t : db.keySet())
				if (!NOT_PUBLIC.contains(t))
					a.put(t, t.equals("user") ? users(rows(t)) : rows(t));
			a.putAll(groups(u, false));
			if (u > 0)
				for (String t : USER_TABLES)
					a.put(t, userRows(t, u));
			return a;
		case "/announcements":
			return map("announcement", rows("announcement"));
		case "/connrequests":
			return map("conn_request", userRows("conn_request", u));
		case "/contacts":
			return map("contact", userRows("contact", u));
		case "/chatgroups":
			return groups(u, true);
		case "/user":
			return map("user", users(Arrays.asList(user(u))));
		case "/usercard":
			Map<String, Object> card = user(u);
			for (Map.Entry<String, Object> f : ((Map<String, Object>) Json.parse(body)).entrySet())
				if (card.containsKey(f.getKey()) && !f.getKey().equals("id") && !f.getKey().equals("password"))
					card.put(f.getKey(), f.getValue());
			return map("user", users(Arrays.asList(card)));
		case "/login":
			Map<String, Object> login = (Map<String, Object>) Json.parse(body);
			for (Map<String, Object> r : rows("user"))
				if (String.valueOf(r.get("email")).equalsIgnoreCase(String.valueOf(login.get("email")))
						&& String.valueOf(r.get("password")).equals(login.get("password")))
					return map("user", users(Arrays.asList(r)));
			throw new IllegalArgumentException("Wrong e-mail or password");
		case "/group":
			return group(p.get("action"), u, num(p.get("groupid")));
		case "/chat":
			return chat(u, num(p.get("touserid")));
		case "/sync":
			String table = p.get("table");
			long type = num(p.get("objecttype"));
			if (u <= 0 || !("note".equals(table) || "interest".equals(table)))
				throw new IllegalArgumentException("Cannot sync " + table + " of user " + u);
			rows(table).removeIf(r -> num(r.get("user_id")) == u && (type == 0 || num(r.get("object_type")) == type));
			List<Map<String, Object>> sent = (List<Map<String, Object>>) Json.parse(body);
			for (Map<String, Object> r : sent) {
				r.put("user_id", u);
				rows(table).add(r);
			}
			return map("result", sent.size());
		case "/send":
			return send(p.get("deviceid"), (Map<String, List<Map<String, Object>>>) Json.parse(body));
		case "/connrequest":
			return map("message", connRequest(p.get("action"), num(p.get("fmuserid")), num(p.get("touserid")), p.get("msg")));
		case "/postinfo":
			String conf = String.valueOf(rows("conference").get(0).get("name"));
			if (p.containsKey("userid"))
				return map("message", "Meeting " + name(user(u)) + " at " + conf);
			Map<String, Object> e = find("exhibitor", num(p.get("exhid")));
			if (e != null)
				return map("message", "Visiting " + e.get("name") + " (booth " + e.get("booth_num") + ") at " + conf);
			Map<String, Object> s = find("session", num(p.get("sessionid")));
			if (s != null)
				return map("message", "Attending \"" + s.get("name") + "\" at " + conf);
			throw new IllegalArgumentException("Nothing to share");
		case "/chatmsgs":
			return map("chat_msg", messages("chat_msg", chatGroup(num(p.get("groupid")), u), num(p.get("since"))));
		case "/chatmsg":
			return post("chat_msg", chatGroup(num(p.get("groupid")), u), u, body);
		case "/questions":
			return map("question", messages("question", num(p.get("sessionid")), 0));
		case "/question":
			return post("question", known("session", num(p.get("sessionid"))), u, body);
		case "/meetings":
			return map("meeting", userRows("meeting", u));
		case "/meeting":
			user(u);
			return post("meeting", known("exhibitor", num(p.get("exhibitorid"))), u, body);
		}
		throw new FileNotFoundException(path);
	}

	/** Public groups (and U's chat groups), or only U's chat groups, with their members. */
	private Map<String, Object> groups(long u, boolean chatOnly) {
		List<Object> gs = new ArrayList<Object>(), ms = new ArrayList<Object>();
		for (Map<String, Object> g : rows("groups")) {
			long id = num(g.get("id"));
			if (num(g.get("chat")) == 0 ? !chatOnly : member(id, u) != null) {
				gs.add(g);
				ms.addAll(members(id));
			}
		}
		return map("groups", gs, "group_member", ms);
	}

	private List<Map<String, Object>> members(long groupId) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : rows("group_member"))
			if (num(m.get("group_id")) == groupId)
				l.add(m);
		return l;
	}

	private Map<String, Object> member(long groupId, long u) {
		for (Map<String, Object> m : rows("group_member"))
			if (num(m.get("group_id")) == groupId && num(m.get("user_id")) == u)
				return m;
		return null;
	}

	private Object group(String action, long u, long groupId) {
		Map<String, Object> g = find("groups", groupId);
		if (g == null)
			throw new IllegalArgumentException("No group " + groupId);
		user(u);
		Map<String, Object> m = member(groupId, u);
		int result = 0;
		if ("join".equals(action) && m == null && num(g.get("enrollment_policy")) == 1) {
			rows("group_member").add(map("group_id", groupId, "user_id", u));
			result = 1;
		} else if ("leave".equals(action) && m != null) {
			rows("group_member").remove(m);
			result = 1;
		}
		return map("result", result, "groups", Arrays.asList(g), "group_member", members(groupId));
	}

	private Object chat(long u, long to) {
		Map<String, Object> me = user(u), other = user(to);
		Map<String, Object> att = null;
		for (Map<String, Object> r : rows("attendee"))
			if (num(r.get("user_id")) == to)
				att = r;
		if (u == to || att != null && (num(att.get("directory_optout")) & 4) != 0)
			throw new IllegalArgumentException(name(other) + " does not take chats");
		for (Map<String, Object> g : rows("groups")) {
			long id = num(g.get("id"));
			if (num(g.get("chat")) == 1 && member(id, u) != null && member(id, to) != null)
				return map("groups", Arrays.asList(g), "group_member", members(id));
		}
		long id = nextId++;
		rows("groups").add(map("id", id, "name", name(me) + ", " + name(other), "description", "",
				"enrollment_policy", 2, "since", System.currentTimeMillis(), "msgboard_id", id, "chat", 1));
		rows("group_member").add(map("group_id", id, "user_id", u));
		rows("group_member").add(map("group_id", id, "user_id", to));
		return chat(u, to);
	}

	/** The chat group's id when U is one of its members. */
	private long chatGroup(long groupId, long u) {
		if (member(groupId, u) == null)
			throw new IllegalArgumentException("User " + u + " is not in chat group " + groupId);
		return groupId;
	}

	/** The id when the table has that row. */
	private long known(String table, long id) {
		if (find(table, id) == null)
			throw new IllegalArgumentException("No " + table + " " + id);
		return id;
	}

	/** The table's rows about the object, created from since (ms) on. */
	private List<Map<String, Object>> messages(String table, long object, long since) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> r : rows(table))
			if (num(r.get("object_id")) == object && num(r.get("created")) >= since)
				l.add(r);
		return l;
	}

	/** Keeps U's text (body {"body": B}, B not empty) about the object in the table; answers {table: [row]}. */
	@SuppressWarnings("unchecked")
	private Object post(String table, long object, long u, String body) {
		Object text = ((Map<String, Object>) Json.parse(body)).get("body");
		if (text == null || text.toString().trim().isEmpty())
			throw new IllegalArgumentException("Empty message");
		Map<String, Object> r = map("id", nextId++, "object_id", object, "user_id", u, "body", text.toString().trim(),
				"created", System.currentTimeMillis());
		rows(table).add(r);
		return map(table, Arrays.asList(r));
	}

	/** Keeps scorecards with their answers (a resent card replaces the earlier one) and the action log. */
	private Object send(String device, Map<String, List<Map<String, Object>>> data) {
		List<Map<String, Object>> cards = data.getOrDefault("scorecard", new ArrayList<Map<String, Object>>());
		for (Map<String, Object> c : cards) {
			long id = num(c.get("id"));
			rows("scorecard").removeIf(r -> device.equals(r.get("device_id")) && num(r.get("id")) == id);
			rows("scorecard_answer").removeIf(r -> device.equals(r.get("device_id")) && num(r.get("scorecard_id")) == id);
		}
		for (String t : new String[] { "scorecard", "scorecard_answer", "action_log" })
			for (Map<String, Object> r : data.getOrDefault(t, new ArrayList<Map<String, Object>>())) {
				r.put("device_id", device);
				rows(t).add(r);
			}
		return map("result", cards.size());
	}

	/** connect: accepts to's pending request to from, or else sends from's request to to; ignore: refuses to's request. */
	private Object connRequest(String action, long from, long to, String msg) {
		user(from);
		user(to);
		boolean connect = "connect".equals(action);
		for (Map<String, Object> r : rows("conn_request"))
			if (num(r.get("status")) == 0 && num(r.get("from_user_id")) == to && num(r.get("to_user_id")) == from) {
				r.put("status", connect ? 1 : 2);
				if (connect) {
					rows("contact").add(map("id", nextId++, "user_id", from, "contact_user_id", to));
					rows("contact").add(map("id", nextId++, "user_id", to, "contact_user_id", from));
				}
				return map("result", 1, "message", connect ? "Connected" : "Request ignored");
			}
		if (!connect)
			return map("result", 0, "message", "No pending request");
		for (Map<String, Object> c : userRows("contact", from))
			if (num(c.get("contact_user_id")) == to)
				return map("result", 0, "message", "Already connected");
		for (Map<String, Object> r : userRows("conn_request", from))
			if (num(r.get("status")) == 0 && num(r.get("to_user_id")) == to)
				return map("result", 0, "message", "A request is already pending");
		rows("conn_request").add(map("id", nextId++, "from_user_id", from, "to_user_id", to,
				"request_time", System.currentTimeMillis(), "personal_msg", msg == null ? "" : msg, "status", 0));
		return map("result", 1, "message", "Request sent");
	}

	private byte[] file(String path, Map<String, String> p) throws IOException {
		Map<String, Object> attachment = path.equals("/file/attachment") ? find("attachment", num(p.get("id"))) : null;
		if (attachment != null)
			return pdf((String) attachment.get("file_name"));
		String name = path.equals("/file/userphoto") ? (String) user(num(p.get("userid"))).get("photo")
				: path.equals("/file/images") ? p.get("name") : null;
		if (name == null || name.isEmpty())
			throw new FileNotFoundException(path);
		return png(name);
	}

	/** A 32 x 32 PNG of one colour picked by the name. */
	static byte[] png(String name) throws IOException {
		int n = 32, rgb = name.hashCode() & 0x7f7f7f | 0x404040;
		ByteArrayOutputStream raw = new ByteArrayOutputStream(), z = new ByteArrayOutputStream();
		for (int y = 0; y < n; y++) {
			raw.write(0);
			for (int x = 0; x < n; x++) {
				raw.write(rgb >> 16);
				raw.write(rgb >> 8 & 255);
				raw.write(rgb & 255);
			}
		}
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			raw.writeTo(d);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(n).putInt(n).put(new byte[] { 8, 2, 0, 0, 0 }).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		byte[] t = type.getBytes(ISO_8859_1);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}

	/** A one-page PDF showing the file name. */
	static byte[] pdf(String title) {
		String text = "BT /F1 18 Tf 72 720 Td (" + title.replaceAll("[()\\\\]", "") + ") Tj ET";
		String[] objs = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder b = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		for (int k = 0; k < objs.length; k++) {
			xref.append(String.format("%010d 00000 n \n", b.length()));
			b.append(k + 1).append(" 0 obj\n").append(objs[k]).append("\nendobj\n");
		}
		int start = b.length();
		b.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		return b.toString().getBytes(ISO_8859_1);
	}

	private Map<String, Object> user(long id) {
		Map<String, Object> u = find("user", id);
		if (u == null)
			throw new IllegalArgumentException("No user " + id);
		return u;
	}

	private static String name(Map<String, Object> u) {
		return u.get("first_name") + " " + u.get("last_name");
	}

	/** User rows without their passwords. */
	private static List<Object> users(List<Map<String, Object>> rows) {
		List<Object> l = new ArrayList<Object>();
		for (Map<String, Object> r : rows) {
			Map<String, Object> c = new LinkedHashMap<String, Object>(r);
			c.remove("password");
			l.add(c);
		}
		return l;
	}

	private List<Map<String, Object>> userRows(String table, long u) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> r : rows(table))
			if (table.equals("conn_request") ? num(r.get("from_user_id")) == u || num(r.get("to_user_id")) == u
					: num(r.get("user_id")) == u)
				l.add(r);
		return l;
	}

	private Map<String, Object> find(String table, long id) {
		for (Map<String, Object> r : rows(table))
			if (num(r.get("id")) == id)
				return r;
		return null;
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int k = 0; k < kv.length; k += 2)
			m.put((String) kv[k], kv[k + 1]);
		return m;
	}

	private static long num(Object o) {
		if (o instanceof Number)
			return ((Number) o).longValue();
		try {
			return o == null ? 0 : Long.parseLong(o.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static Map<String, String> params(String query) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		if (query != null)
			for (String kv : query.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0)
					p.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
			}
		return p;
	}
}
