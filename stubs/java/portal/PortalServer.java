/*
 * Stands in for the portal's back-end server, which can't be had. It answers the app's QueryUtil
 * calls from stubs/data.json, kept in memory, on 127.0.0.1; tests and the start point
 * QueryUtil.SERVER_URL at url().
 *
 * Protocol: every app call is a POST to /<action> with form fields (multipart/form-data when
 * files come along, each file in a part named "file"). The answer is JSON
 * {"result":"ok","data":...} or {"result":<error code>}; object keys are the vo property names.
 * The session travels in the cookie PSESSION; a request without a known one gets a new anonymous
 * session. GET /images/<name>, /files/<id><ext> and /apk/isptg.apk serve bytes (Range answered
 * with 206).
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PortalServer {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String COOKIE = "PSESSION";

	/** What one cookie holds: the logged-in account, its bound device, the account checkbase verified. */
	private static class Session {
		String user;
		String device;
		String verified;
	}

	private final JSONObject data;
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	/** Images the app uploaded, by path under images/. */
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	/** Generated images and file contents, by seed. */
	private final Map<String, byte[]> generated = new HashMap<String, byte[]>();
	/** File requests, each as "files/<name> <Range header>", and the file bytes' send rate (test hooks). */
	private final List<String> ranges = new ArrayList<String>();
	private volatile int rate;
	private HttpServer server;
	private ExecutorService executor;
	private int seq = 1000;
	private long lastTime;

	/** Loads stubs/data.json from the working folder (the project root). */
	public PortalServer() throws IOException, JSONException {
		this(new File("stubs/data.json"));
	}

	public PortalServer(File dataFile) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), UTF8));
		times(data);
	}

	/** Starts listening on 127.0.0.1; port 0 takes a free port. Returns the port. */
	public synchronized int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
		return getPort();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The base address for QueryUtil.SERVER_URL, ending in "/". */
	public String url() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public synchronized void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Test hook: adds a notice for one account (null or "" = everyone), returns its id. */
	public synchronized String addNotice(String username, String title, String content)
			throws JSONException {
		String id = "n" + (++seq);
		array("notices").put(new JSONObject().put("id", id).put("to", username == null ? "" : username)
				.put("tittle", title).put("content", content).put("creatime", now()));
		return id;
	}

	/** Test hook: sets the latest app version; the apk bytes follow it. */
	public synchronized void setVersionCode(int versionCode) throws JSONException {
		data.getJSONObject("app").put("versionCode", versionCode);
	}

	/** Test hook: file bytes go out at most this many a second per request (0, the default: at once). */
	public void setRate(int bytesPerSecond) {
		rate = bytesPerSecond;
	}

	/** Test hook: the file requests so far, each as "files/<name> <Range header>". */
	public synchronized List<String> ranges() {
		return new ArrayList<String>(ranges);
	}

	/** Test hook: the live data (accounts, letters, feedbacks, reports, ...); read it under synchronized (server). */
	public JSONObject data() {
		return data;
	}

	public static void main(String[] args) throws Exception {
		PortalServer server = new PortalServer();
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("portal stand-in listening at " + server.url());
	}

	/* ---------------- HTTP ---------------- */

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			if (path.startsWith("images/")) {
				Http.bytes(ex, image(path.substring(7)), path.endsWith(".png") ? "image/png" : "image/jpeg", 0);
			} else if (path.startsWith("files/")) {
				synchronized (this) {
					ranges.add(path + " " + ex.getRequestHeaders().getFirst("Range"));
				}
				Http.bytes(ex, file(path.substring(6)), "application/octet-stream", rate);
			} else if (path.equals("apk/isptg.apk")) {
				Http.bytes(ex, apk(), "application/vnd.android.package-archive", 0);
			} else {
				api(ex, path);
			}
		} catch (Exception e) {
			Http.send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
		} finally {
			ex.close();
		}
	}

	private void api(HttpExchange ex, String action) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		List<Object[]> files = new ArrayList<Object[]>();
		byte[] body = Http.read(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			Http.multipart(body, type.substring(type.indexOf("boundary=") + 9), p, files);
		} else {
			Http.form(new String(body, UTF8), p);
		}
		Http.form(ex.getRequestURI().getRawQuery(), p);
		String host = ex.getRequestHeaders().getFirst("Host");
		String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/";
		String sid = Http.cookie(ex.getRequestHeaders().getFirst("Cookie"), COOKIE);
		JSONObject answer;
		synchronized (this) {
			Session s = sid == null ? null : sessions.get(sid);
			if (s == null || "online".equals(action)) {
				sessions.remove(sid);
				sid = UUID.randomUUID().toString().replace("-", "");
				s = new Session();
				sessions.put(sid, s);
				ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/");
			}
			answer = call(action, p, files, s, base);
			if ("logout".equals(action)) {
				sessions.remove(sid);
			}
		}
		Http.send(ex, 200, "application/json; charset=UTF-8", answer.toString().getBytes(UTF8));
	}

	/* ---------------- the app's calls ---------------- */

	private JSONObject call(String action, Map<String, String> p, List<Object[]> files, Session s,
			String base) throws Exception {
		JSONObject me = s.user == null ? null : find("accounts", "username", s.user);
		JSONObject o;
		List<JSONObject> list = new ArrayList<JSONObject>();
		switch (action) {
		case "imageurl":
			return ok(base + "images/");
		case "startimage":
			return ok(data.getJSONObject("startImage"));
		case "about":
		case "share":
			return ok(data.getString(action));
		case "version":
			return ok(data.getJSONObject("app").getInt("versionCode"));
		case "login":
			o = find("accounts", "username", p.get("username"));
			if (o == null || !o.getString("password").equals(p.get("password"))) {
				return fail("errorpassword");
			}
			if (o.optInt("status") != 0) {
				return fail(o.optInt("status") == 1 ? "disabled" : "backuser");
			}
			s.user = o.getString("username");
			s.device = device(p);
			if (s.device.length() > 0) {
				data.getJSONObject("devices").put(s.device, s.user);
			}
			return ok(profile(o));
		case "autologin":
			o = find("accounts", "username", data.getJSONObject("devices").optString(device(p), null));
			if (device(p).length() == 0 || o == null || o.optInt("status") != 0) {
				return fail("error");
			}
			s.user = o.getString("username");
			s.device = device(p);
			return ok(profile(o));
		case "logout":
			if (s.device != null && s.device.length() > 0) {
				data.getJSONObject("devices").remove(s.device);
			}
			return ok(null);
		case "online":
			return ok(null);
		case "updatepwd":
			o = find("accounts", "username", p.get("username"));
			if (o == null) {
				return fail("error");
			}
			// without the old password only the logged-in owner may change it
			if ("".equals(str(p, "oldpwd")) ? !o.getString("username").equals(s.user)
					: !o.getString("password").equals(p.get("oldpwd"))) {
				return fail("errorpassword");
			}
			o.put("password", str(p, "newpwd"));
			return ok(null);
		case "resettingpwd":
			o = find("accounts", "username", p.get("username"));
			if (o == null || !o.getString("username").equals(s.verified)) {
				return fail("error");
			}
			o.put("password", str(p, "newpwd"));
			s.verified = null;
			return ok(null);
		case "checkbase":
			o = find("accounts", "username", p.get("username"));
			if (o == null) {
				return fail("errorname");
			}
			if ("".equals(o.optString("email"))) {
				return fail("errorrename");
			}
			if (!o.getString("email").equalsIgnoreCase(str(p, "email"))) {
				return fail("erroremail");
			}
			s.verified = o.getString("username");
			return ok(s.verified);
		case "updatebase":
			if (me == null) {
				return fail("error");
			}
			me.put("realname", str(p, "realname")).put("email", str(p, "email"));
			return ok(null);
		case "clerkemail":
		case "feedback":
			array(action.equals("feedback") ? "feedbacks" : "letters").put(
					new JSONObject(p).put("from", s.user == null ? "" : s.user).put("creatime", now()));
			return ok(null);
		case "pushcount":
			int unread = 0;
			for (JSONObject n : me == null ? list : notices(me)) {
				unread += read(me, n) ? 0 : 1;
			}
			return ok(unread);
		case "notices":
			if (me == null) {
				return fail("nologin");
			}
			for (JSONObject n : notices(me)) {
				list.add(view(n).put("status", read(me, n) ? "1" : "0"));
			}
			return ok(page(newest(list, "creatime"), p));
		case "notice":
			o = find("notices", "id", p.get("id"));
			if (me == null || o == null || !notices(me).contains(o)) {
				return fail("notfound");
			}
			if (!read(me, o)) {
				me.getJSONArray("read").put(o.getString("id"));
			}
			return ok(view(o).put("status", "1"));
		case "announcements":
			for (JSONObject a : items(array("announcements"))) {
				list.add(view(a));
			}
			return ok(page(newest(list, "creatime"), p));
		case "announcement":
			return found(find("announcements", "id", p.get("id")));
		case "announcementreplies":
		case "forumposts":
			o = find(action.equals("forumposts") ? "topics" : "announcements", "id", p.get("id"));
			return o == null ? fail("notfound")
					: ok(page(newest(items(o.getJSONArray(action.equals("forumposts") ? "posts" : "replies")),
							"creatime"), p));
		case "announcementreply":
		case "replypost":
			o = find(action.equals("replypost") ? "topics" : "announcements", "id", p.get("id"));
			if (me == null || o == null) {
				return fail(me == null ? "nologin" : "notfound");
			}
			o.getJSONArray(action.equals("replypost") ? "posts" : "replies").put(new JSONObject()
					.put("owner", s.user).put("username", who(me)).put("creatime", now())
					.put("time", str(p, "time")).put("content", str(p, "content") + images(files, base)));
			return ok(null);
		case "addressbook":
			return ok(addressbook(str(p, "key"), p));
		case "informationtypes":
		case "forumtypes":
		case "newstypes":
			return ok(array(action));
		case "informationdowns":
			for (JSONObject d : items(array("informationdowns"))) {
				if (("".equals(str(p, "typeid")) || d.getString("typeid").equals(p.get("typeid")))
						&& d.getString("name").toLowerCase().contains(str(p, "key").toLowerCase())) {
					list.add(new JSONObject().put("id", d.getString("id")).put("name", d.getString("name"))
							.put("remark", d.optString("remark")).put("downtotal", d.optInt("downtotal"))
							.put("size", String.format(Locale.US, "%.1fM", d.getInt("bytes") / 1048576.0))
							.put("address", base + "files/" + d.getString("id") + ext(d.getString("name"))));
				}
			}
			return ok(page(list, p));
		case "downloadcount":
			o = find("informationdowns", "id", p.get("id"));
			if (o == null) {
				return fail("notfound");
			}
			o.put("downtotal", o.optInt("downtotal") + 1);
			return ok(null);
		case "forumcontents":
		case "myforumcontents":
			if (action.equals("myforumcontents") && me == null) {
				return fail("nologin");
			}
			for (JSONObject t : items(array("topics"))) {
				if (action.equals("myforumcontents") ? t.getString("owner").equals(s.user)
						: t.getString("boardid").equals(p.get("boardid")) && "1".equals(t.getString("status"))) {
					list.add(view(t));
				}
			}
			return ok(page(newest(list, "creatime"), p));
		case "forumcontent":
			return found(find("topics", "id", p.get("id")));
		case "creatpost":
			if (me == null || find("forumtypes", "id", p.get("boardid")) == null) {
				return fail(me == null ? "nologin" : "notfound");
			}
			array("topics").put(new JSONObject().put("id", "t" + (++seq)).put("boardid", p.get("boardid"))
					.put("owner", s.user).put("username", who(me)).put("title", str(p, "title"))
					.put("content", str(p, "content") + images(files, base)).put("source", "手机客户端")
					.put("creatime", now()).put("time", str(p, "time")).put("status", "1")
					.put("posts", new JSONArray()));
			return ok(null);
		case "reports":
			if (me == null) {
				return fail("nologin");
			}
			for (JSONObject r : items(array("reports"))) {
				if (r.getString("owner").equals(s.user)) {
					list.add(r);
				}
			}
			return ok(page(newest(list, "creatime"), p));
		case "report":
			o = find("reports", "id", p.get("id"));
			return found(o != null && o.getString("owner").equals(s.user) ? o : null);
		case "newreport":
			if (me == null) {
				return fail("nologin");
			}
			array("reports").put(new JSONObject().put("id", "r" + (++seq)).put("owner", s.user)
					.put("username", who(me)).put("areaname", me.optString("areaname"))
					.put("tittle", str(p, "title")).put("content", str(p, "content") + images(files, base))
					.put("creatime", now()).put("time", str(p, "time")));
			return ok(null);
		case "articles":
			for (JSONObject a : items(array("articles"))) {
				if (a.getString("categoryid").equals(p.get("categoryid"))) {
					list.add(a);
				}
			}
			return ok(page(newest(list, "createtime"), p));
		case "article":
			return found(find("articles", "id", p.get("id")));
		case "indexlist":
			for (JSONObject f : items(array("focusnews"))) {
				list.add(new JSONObject().put("id", f.getString("id")).put("image", f.getString("image"))
						.put("tittle", find("articles", "id", f.getString("articleid")).getString("title")));
			}
			return ok(page(list, p));
		case "indexcontent":
			o = find("focusnews", "id", p.get("id"));
			return found(o == null ? null : find("articles", "id", o.getString("articleid")));
		default:
			return fail("unknown");
		}
	}

	/** Contacts matching the key, paged by contact, grouped by department in data order. */
	private JSONArray addressbook(String key, Map<String, String> p) throws JSONException {
		List<JSONObject> hits = new ArrayList<JSONObject>();
		for (JSONObject group : items(array("addressbook"))) {
			for (JSONObject c : items(group.getJSONArray("contacts"))) {
				String text = group.getString("department") + c.optString("name") + c.optString("cellphone")
						+ c.optString("telephone");
				if (text.contains(key)) {
					hits.add(new JSONObject(c.toString()).put("department", group.getString("department")));
				}
			}
		}
		JSONArray groups = new JSONArray();
		JSONObject last = null;
		for (JSONObject c : slice(hits, p)) {
			if (last == null || !last.getString("department").equals(c.getString("department"))) {
				last = new JSONObject().put("department", c.getString("department")).put("contacts", new JSONArray());
				groups.put(last);
			}
			last.getJSONArray("contacts").put(c);
		}
		return groups;
	}

	/** Stores uploaded images and returns the HTML that shows them. */
	private String images(List<Object[]> files, String base) {
		StringBuilder html = new StringBuilder();
		for (Object[] f : files) {
			String name = "upload/" + (++seq) + ext((String) f[0]);
			uploads.put(name, (byte[]) f[1]);
			html.append("<p><img src=\"").append(base).append("images/").append(name).append("\"/></p>");
		}
		return html.toString();
	}

	/* ---------------- data helpers ---------------- */

	private static JSONObject ok(Object result) throws JSONException {
		return new JSONObject().put("result", "ok").put("data", result);
	}

	private static JSONObject fail(String code) throws JSONException {
		return new JSONObject().put("result", code);
	}

	private static JSONObject found(JSONObject o) throws JSONException {
		return o == null ? fail("notfound") : ok(view(o));
	}

	/** A copy for the app: reply lists become their count, delivery fields are dropped. */
	private static JSONObject view(JSONObject o) throws JSONException {
		JSONObject copy = new JSONObject(o.toString());
		for (String key : new String[] { "replies", "posts" }) {
			if (copy.has(key)) {
				copy.put("postnumber", String.valueOf(copy.getJSONArray(key).length()));
				copy.remove(key);
			}
		}
		copy.remove("to");
		return copy;
	}

	private static JSONObject profile(JSONObject account) throws JSONException {
		return new JSONObject().put("username", account.getString("username"))
				.put("realname", account.optString("realname")).put("email", account.optString("email"))
				.put("areaid", account.optString("areaid"))
				.put("defaultpwd", "123456".equals(account.getString("password")));
	}

	private static String who(JSONObject account) {
		return "".equals(account.optString("realname")) ? account.optString("username")
				: account.optString("realname");
	}

	/** Notices addressed to everyone or to this account. */
	private List<JSONObject> notices(JSONObject account) throws JSONException {
		List<JSONObject> mine = new ArrayList<JSONObject>();
		for (JSONObject n : items(array("notices"))) {
			if ("".equals(n.optString("to")) || n.getString("to").equals(account.getString("username"))) {
				mine.add(n);
			}
		}
		return mine;
	}

	private static boolean read(JSONObject account, JSONObject notice) throws JSONException {
		if (!account.has("read")) {
			account.put("read", new JSONArray());
		}
		JSONArray read = account.getJSONArray("read");
		for (int i = 0; i < read.length(); i++) {
			if (notice.getString("id").equals(read.optString(i))) {
				return true;
			}
		}
		return false;
	}

	private JSONArray array(String name) throws JSONException {
		if (!data.has(name)) {
			data.put(name, new JSONArray());
		}
		return data.getJSONArray(name);
	}

	private JSONObject find(String array, String key, String value) throws JSONException {
		for (JSONObject o : items(array(array))) {
			if (value != null && value.equals(o.optString(key))) {
				return o;
			}
		}
		return null;
	}

	private static List<JSONObject> items(JSONArray array) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			if (array.optJSONObject(i) != null) {
				list.add(array.optJSONObject(i));
			}
		}
		return list;
	}

	private static List<JSONObject> newest(List<JSONObject> list, final String key) {
		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.valueOf(b.optString(key, "0")).compareTo(Long.valueOf(a.optString(key, "0")));
			}
		});
		return list;
	}

	/** Page "page" (from 1) of "size" items; without them, everything. */
	private static <T> List<T> slice(List<T> list, Map<String, String> p) {
		int page = Math.max(1, Integer.parseInt(p.containsKey("page") ? p.get("page") : "1"));
		int size = Integer.parseInt(p.containsKey("size") ? p.get("size") : "0");
		if (size <= 0) {
			return list;
		}
		long from = Math.min((long) (page - 1) * size, list.size());
		return list.subList((int) from, (int) Math.min(from + size, list.size()));
	}

	private static JSONArray page(List<JSONObject> list, Map<String, String> p) {
		return new JSONArray(slice(list, p));
	}

	private static String str(Map<String, String> p, String key) {
		return p.get(key) == null ? "" : p.get(key);
	}

	/** The device key bound at login: the device id, or the subscriber id when there is none. */
	private static String device(Map<String, String> p) {
		return "".equals(str(p, "deviceid")) ? str(p, "subscriberid") : str(p, "deviceid");
	}

	private static String ext(String name) {
		return name.lastIndexOf('.') < 0 ? ".jpg" : name.substring(name.lastIndexOf('.')).toLowerCase();
	}

	/** Strictly increasing milliseconds, so newer items always sort first. */
	private String now() {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return String.valueOf(lastTime);
	}

	/** data.json writes times as "yyyy-MM-dd HH:mm"; the app wants milliseconds. */
	private static void times(Object node) throws JSONException {
		if (node instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) node).length(); i++) {
				times(((JSONArray) node).get(i));
			}
		} else if (node instanceof JSONObject) {
			JSONObject o = (JSONObject) node;
			for (Iterator<String> keys = o.keys(); keys.hasNext();) {
				String key = keys.next();
				if ((key.equals("creatime") || key.equals("createtime")) && !o.getString(key).matches("\\d+")) {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
					format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
					try {
						o.put(key, String.valueOf(format.parse(o.getString(key)).getTime()));
					} catch (java.text.ParseException e) {
						throw new JSONException(key + ": " + o.getString(key));
					}
				} else {
					times(o.get(key));
				}
			}
		}
	}

	/* ---------------- bytes ---------------- */

	private synchronized byte[] image(String name) {
		if (uploads.containsKey(name)) {
			return uploads.get(name);
		}
		if (!name.endsWith(".png")) {
			return null;
		}
		if (!generated.containsKey(name)) {
			generated.put(name, Http.png(name.hashCode() | 0x404040, name.startsWith("start") ? 360 : 96));
		}
		return generated.get(name);
	}

	private synchronized byte[] file(String name) throws JSONException {
		JSONObject d = find("informationdowns", "id", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
		return d == null ? null : pattern("file:" + d.getString("id"), d.getInt("bytes"));
	}

	private synchronized byte[] apk() throws JSONException {
		JSONObject app = data.getJSONObject("app");
		return pattern("apk:" + app.getInt("versionCode"), app.getInt("apkBytes"));
	}

	/** Deterministic bytes made from the seed. */
	private byte[] pattern(String seed, int length) {
		String key = seed + "/" + length;
		if (!generated.containsKey(key)) {
			byte[] bytes = new byte[length];
			new Random(seed.hashCode()).nextBytes(bytes);
			generated.put(key, bytes);
		}
		return generated.get(key);
	}
}
