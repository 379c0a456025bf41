/*
 * Every public method builds one request through `post`, or through `multipart` when files are
 * attached. Both open the connection with `open` and read the reply with `answer`, then pass the
 * JSON to one decoder: `ok`, `result`, `text`, `number`, `bean`, `list`, `addressbooks` or
 * `setUser`. `open` sends the cookie held in `StringUtil` and `answer` replaces it whenever the
 * server sets a new one, so all calls share one server session until `logout` clears it. `setUser`
 * and the account methods also write the current user's fields into `StringUtil`. Any exception or
 * non-200 status is turned into null before it reaches a decoder, so callers only see the
 * documented failure values.
 */
package com.brarolia.isptg.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.brarolia.isptg.vo.Addressbook;
import com.brarolia.isptg.vo.Announcement;
import com.brarolia.isptg.vo.Announcementreply;
import com.brarolia.isptg.vo.Article;
import com.brarolia.isptg.vo.Contacts;
import com.brarolia.isptg.vo.FocusNew;
import com.brarolia.isptg.vo.Forumcontent;
import com.brarolia.isptg.vo.Forumpost;
import com.brarolia.isptg.vo.Forumtype;
import com.brarolia.isptg.vo.Guide;
import com.brarolia.isptg.vo.Informationdown;
import com.brarolia.isptg.vo.Informationtype;
import com.brarolia.isptg.vo.Notice;
import com.brarolia.isptg.vo.Report;

/**
 * 门户服务器的访问接口，所有方法都在后台线程调用。
 * 
 * 每个请求是 POST 到 SERVER_URL + 动作名，参数为表单字段（带图片时用 multipart/form-data）；
 * 服务器回答 JSON：{"result":"ok","data":...}，失败时 result 为错误码。会话 cookie 保存在
 * StringUtil.cookie / StringUtil.sessionId 中，每次请求带上。对象的 JSON 字段名与 vo 的属性名相同。
 * 列表方法失败时返回 null，没有数据时返回空列表，页码从 1 开始。
 */
public class QueryUtil {

	/** 服务器地址，以 "/" 结尾；每次请求时读取 */
	public static volatile String SERVER_URL = "http://127.0.0.1:8080/";
	/** 图片基址，图片的相对路径接在它后面；启动时由 queryImageUrl 的结果更新 */
	public static volatile String IMAGEURL = SERVER_URL + "images/";
	/** 登录失败的原因：3 账号或密码错误，1 账号被禁用，2 后台用户，0 连不上服务器 */
	public static int loginStatus = 0;

	/**
	 * Separates the multipart parts; this exact text must not occur inside any field value or file
	 * content, or the body would be split at the wrong place.
	 */
	private static final String BOUNDARY = "----isptgFormBoundary7MA4YWxk";

	/* ---------------- 启动、登录与账号 ---------------- */

	/** 图片基址，失败时返回 null */
	public static String queryImageUrl() {
		return text(post("imageurl"));
	}

	/** 启动页图片，图片地址为 IMAGEURL 加上服务器给的相对路径 */
	public static Guide queryStartImage() {
		Guide guide = bean(Guide.class, post("startimage"));
		// A null or empty image is left as is; otherwise a relative path such as "start.png"
		// becomes `IMAGEURL` plus "start.png".
		if (guide != null && guide.getImage() != null && !"".equals(guide.getImage())) {
			guide.setImage(IMAGEURL + guide.getImage());
		}
		return guide;
	}

	/** 用登录时绑定的设备号自动登录 */
	public static boolean autoLogin(String subscriberId, String deviceId) {
		// Cleared first so a failed auto-login does not keep the default-password flag from an
		// earlier user.
		StringUtil.IS_DEFAULT_PWD = false;
		return setUser(data(post("autologin", "subscriberid", subscriberId,
				"deviceid", deviceId)));
	}

	public static boolean login(String userName, String password,
			String subscriberId, String deviceId) {
		// Reset first, so a null answer or an unlisted error code leaves 0.
		loginStatus = 0;
		StringUtil.IS_DEFAULT_PWD = false;
		JSONObject json = post("login", "username", userName, "password",
				password, "subscriberid", subscriberId, "deviceid", deviceId);
		if (json == null) {
			return false;
		}
		String result = json.optString("result");
		if ("errorpassword".equals(result)) {
			loginStatus = 3;
		} else if ("disabled".equals(result)) {
			loginStatus = 1;
		} else if ("backuser".equals(result)) {
			loginStatus = 2;
		}
		// For the three listed codes the result is not "ok", so `data` gives null and `setUser`
		// returns false, leaving `loginStatus` as the reason; on success `loginStatus` stays 0.
		return setUser(data(json));
	}

	/** 结束服务器上的会话并丢掉 cookie */
	public static boolean logout() {
		boolean ok = ok(post("logout"));
		// The cookie is dropped even when the logout request failed, so the next request goes out
		// without a session until a new Set-Cookie arrives.
		StringUtil.cookie = "";
		StringUtil.sessionId = "";
		return ok;
	}

	/** 以游客身份打开新的会话 */
	public static boolean online() {
		return ok(post("online"));
	}

	/** 返回 "ok"、"errorpassword" 或其他错误码，连不上时为 null */
	public static String updatepwd(String userName, String oldPwd, String newPwd) {
		// `result` returns null both when the request fails and when the answer has no "result"
		// field.
		return result(post("updatepwd", "username", userName, "oldpwd", oldPwd,
				"newpwd", newPwd));
	}

	/** 重设 checkbase 验证过的账号的密码 */
	public static String resettingpwd(String userName, String newPwd) {
		return result(post("resettingpwd", "username", userName, "newpwd", newPwd));
	}

	/** 找回密码时核对账号和邮箱；"ok" 时把该账号记入 StringUtil.USERNAME */
	public static String checkbase(String userName, String email) {
		String result = result(post("checkbase", "username", userName, "email", email));
		if ("ok".equals(result)) {
			StringUtil.USERNAME = userName;
		}
		return result;
	}

	/** 修改当前用户的姓名和邮箱 */
	public static String updatebase(String realName, String email) {
		String result = result(post("updatebase", "realname", realName, "email", email));
		if ("ok".equals(result)) {
			StringUtil.REAL_USERNAME = realName;
			StringUtil.EMAIL = email;
		}
		return result;
	}

	/* ---------------- 书记信箱、意见反馈、关于、分享 ---------------- */

	public static boolean sendClerkEmail(String name, String sex, String age,
			String idCard, String address, String mobile, String email,
			String telephone, String subject, String time, String content) {
		return ok(post("clerkemail", "name", name, "sex", sex, "age", age,
				"idcard", idCard, "address", address, "mobile", mobile,
				"email", email, "telephone", telephone, "subject", subject,
				"time", time, "content", content));
	}

	public static boolean feedBack(String time, String content, String contact) {
		return ok(post("feedback", "time", time, "content", content, "contact", contact));
	}

	/** 关于页面的 HTML */
	public static String queryAbout() {
		return text(post("about"));
	}

	/** 分享的文字 */
	public static String queryShare() {
		return text(post("share"));
	}

	/* ---------------- 通知与公告 ---------------- */

	/** 当前用户未读通知的数目，失败时为 0 */
	public static int queryPushCount() {
		// Non-numeric data also gives 0, the same as a failed request.
		return number(post("pushcount"));
	}

	/** 通知详情，服务器同时把它记为已读 */
	public static Notice queryNotice(String id) {
		return bean(Notice.class, post("notice", "id", id));
	}

	public static ArrayList<Notice> queryNotices(String type, int curPage, int pageSize) {
		return list(Notice.class, post("notices", "type", type, "page", curPage,
				"size", pageSize));
	}

	public static ArrayList<Announcement> queryAnnouncements(String type,
			int curPage, int pageSize) {
		return list(Announcement.class, post("announcements", "type", type,
				"page", curPage, "size", pageSize));
	}

	public static Announcement queryAnnouncement(String id) {
		return bean(Announcement.class, post("announcement", "id", id));
	}

	public static ArrayList<Announcementreply> queryAnnouncementreplylist(
			String announcementId, int curPage, int pageSize) {
		return list(Announcementreply.class, post("announcementreplies", "id",
				announcementId, "page", curPage, "size", pageSize));
	}

	/** 发表对公告的评论 */
	public static boolean sendAnnouncement(String announcementId,
			String announcementTitle, String content, String time) {
		return ok(post("announcementreply", "id", announcementId, "title",
				announcementTitle, "content", content, "time", time));
	}

	/* ---------------- 通讯录 ---------------- */

	public static ArrayList<Addressbook> queryAddressBook(int curPage, int pageSize) {
		return addressbooks(data(post("addressbook", "page", curPage,
				"size", pageSize)));
	}

	/** 按联系人分页，结果按部门分组 */
	public static ArrayList<Addressbook> searchAddressBook(String key,
			int curPage, int pageSize) {
		// Uses the same action as `queryAddressBook`, adding only the "key" field.
		return addressbooks(data(post("addressbook", "key", key, "page", curPage,
				"size", pageSize)));
	}

	/* ---------------- 资料下载 ---------------- */

	public static ArrayList<Informationtype> queryInformationtyp() {
		return list(Informationtype.class, post("informationtypes"));
	}

	public static ArrayList<Informationdown> queryInformationdowns(
			String typeId, int curPage, int pageSize) {
		// Delegates with an empty key to share the request and the save-path setup.
		return querySearchInformationdowns(typeId, "", curPage, pageSize);
	}

	public static ArrayList<Informationdown> querySearchInformationdowns(
			String typeId, String key, int curPage, int pageSize) {
		ArrayList<Informationdown> downs = list(Informationdown.class, post(
				"informationdowns", "typeid", typeId, "key", key, "page",
				curPage, "size", pageSize));
		if (downs != null) {
			for (Informationdown down : downs) {
				// The local path is the download folder plus the server's file name, for example
				// `DWONLOAD_PATH` plus "plan.pdf".
				down.setSavePath(StringUtil.DWONLOAD_PATH + down.getName());
			}
		}
		return downs;
	}

	public static boolean addDownloadCOunt(String informationdownId) {
		return ok(post("downloadcount", "id", informationdownId));
	}

	/* ---------------- 论坛 ---------------- */

	public static ArrayList<Forumtype> queryForumtypes() {
		return list(Forumtype.class, post("forumtypes"));
	}

	public static ArrayList<Forumcontent> queryForumcontents(String boardId,
			int curPage, int pageSize) {
		return list(Forumcontent.class, post("forumcontents", "boardid", boardId,
				"page", curPage, "size", pageSize));
	}

	public static Forumcontent queryForumcontent(String id) {
		return bean(Forumcontent.class, post("forumcontent", "id", id));
	}

	/** 当前用户发表的主题帖 */
	public static ArrayList<Forumcontent> queryMyforumcontentlist(int curPage,
			int pageSize) {
		return list(Forumcontent.class, post("myforumcontents", "page", curPage,
				"size", pageSize));
	}

	public static ArrayList<Forumpost> queryForumpostlist(String topicId,
			int curPage, int pageSize) {
		return list(Forumpost.class, post("forumposts", "id", topicId, "page",
				curPage, "size", pageSize));
	}

	/** 发表主题帖，图片随表单上传 */
	public static boolean creatPost(String boardId, String boardName,
			String title, String content, String time, ArrayList<File> files) {
		// `files` may be null or empty, in which case only the text fields are sent.
		return ok(multipart("creatpost", files, "boardid", boardId, "boardname",
				boardName, "title", title, "content", content, "time", time));
	}

	/** 回复主题帖，图片随表单上传 */
	public static boolean replyPost(String topicId, String topicTitle,
			String content, String time, ArrayList<File> files) {
		return ok(multipart("replypost", files, "id", topicId, "title",
				topicTitle, "content", content, "time", time));
	}

	/* ---------------- 报送 ---------------- */

	/** 当前用户的报送，分页 */
	public static ArrayList<Report> queryReports(int curPage, int pageSize) {
		return list(Report.class, post("reports", "page", curPage,
				"size", pageSize));
	}

	public static Report queryReportDetail(String id) {
		return bean(Report.class, post("report", "id", id));
	}

	/** 新建报送，图片随表单上传 */
	public static boolean newreport(String title, String content, String time,
			ArrayList<File> files) {
		return ok(multipart("newreport", files, "title", title, "content",
				content, "time", time));
	}

	/* ---------------- 新闻 ---------------- */

	/** 首页的新闻分类 */
	public static ArrayList<Informationtype> queryNewsTypes() {
		return list(Informationtype.class, post("newstypes"));
	}

	public static ArrayList<Article> queryCategoryList(String categoryId,
			int curPage, int pageSize) {
		return list(Article.class, post("articles", "categoryid", categoryId,
				"page", curPage, "size", pageSize));
	}

	public static Article queryArticle(String id) {
		return bean(Article.class, post("article", "id", id));
	}

	/** 焦点新闻的详情 */
	public static Article queryIndexContent(String id) {
		return bean(Article.class, post("indexcontent", "id", id));
	}

	public static ArrayList<FocusNew> queryIndexList(int curPage, int pageSize) {
		return list(FocusNew.class, post("indexlist", "page", curPage, "size",
				pageSize));
	}

	/* ---------------- 版本更新 ---------------- */

	/** 服务器上最新版本的 versionCode，失败时为 0 */
	public static int queryVersionCode() {
		return number(post("version"));
	}

	/** 最新安装包的下载地址 */
	public static String apkUrl() {
		// Built from the current `SERVER_URL` without any request.
		return SERVER_URL + "apk/isptg.apk";
	}

	/* ---------------- 请求与解析 ---------------- */

	/** 以表单提交，参数为名、值交替；连不上或回答无法解析时返回 null */
	private static JSONObject post(String action, Object... params) {
		try {
			StringBuilder body = new StringBuilder();
			// Arguments alternate name, value. For `post("notice", "id", "5")` the body is "id=5".
			// Names are sent raw, values are URL-encoded, and ints become their decimal text
			// through `value`. An odd count throws inside the try and yields null.
			for (int i = 0; i < params.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(params[i]).append('=')
						.append(URLEncoder.encode(value(params[i + 1]), "UTF-8"));
			}
			HttpURLConnection conn = open(action,
					"application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			// Encoded as UTF-8 to match the charset declared in the Content-Type header.
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			return answer(conn);
		} catch (Exception e) {
			return null;
		}
	}

	/** 以 multipart/form-data 提交字段和文件（文件的字段名都是 "file"） */
	private static JSONObject multipart(String action, ArrayList<File> files,
			Object... params) {
		try {
			HttpURLConnection conn = open(action,
					"multipart/form-data; boundary=" + BOUNDARY);
			// Chunk length 0 selects the default chunk size, so the body streams out without being
			// buffered or measured first; file sizes need not be known in advance.
			conn.setChunkedStreamingMode(0);
			OutputStream out = conn.getOutputStream();
			for (int i = 0; i < params.length; i += 2) {
				// Each text field is one part: boundary line, Content-Disposition header, blank
				// line, value, CRLF.
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
						+ params[i] + "\"\r\n\r\n" + value(params[i + 1]) + "\r\n")
						.getBytes("UTF-8"));
			}
			if (files != null) {
				for (File file : files) {
					// The type is guessed from the file name, for example "a.jpg" as image/jpeg;
					// unknown names are sent as application/octet-stream.
					String type = URLConnection.guessContentTypeFromName(file.getName());
					out.write(("--" + BOUNDARY
							+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
							+ file.getName() + "\"\r\nContent-Type: "
							+ (type == null ? "application/octet-stream" : type)
							+ "\r\n\r\n").getBytes("UTF-8"));
					InputStream in = new FileInputStream(file);
					try {
						copy(in, out);
					} finally {
						in.close();
					}
					// The CRLF ends the file's bytes before the next boundary line.
					out.write("\r\n".getBytes("UTF-8"));
				}
			}
			// The final boundary carries a trailing "--", which tells the server that no parts
			// follow.
			out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.close();
			return answer(conn);
		} catch (Exception e) {
			return null;
		}
	}

	private static HttpURLConnection open(String action, String contentType)
			throws IOException {
		// `SERVER_URL` is read on every call, so changing it affects the next request.
		HttpURLConnection conn = (HttpURLConnection) new URL(SERVER_URL + action)
				.openConnection();
		// Connect waits up to 10 s and each read up to 30 s; a timeout throws and the caller
		// returns null.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", contentType);
		if (StringUtil.cookie != null && !"".equals(StringUtil.cookie)) {
			conn.setRequestProperty("Cookie", StringUtil.cookie);
		}
		return conn;
	}

	/** 读取回答，记下服务器新给的会话 cookie */
	private static JSONObject answer(HttpURLConnection conn) throws IOException,
			JSONException {
		try {
			// A non-200 status returns null without reading the body; the finally block still
			// disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			String setCookie = conn.getHeaderField("Set-Cookie");
			if (setCookie != null && !"".equals(setCookie)) {
				// Only the name=value pair before the first ";" is kept, and `sessionId` is the
				// text after the first "=". For "sid=abc; Path=/" the cookie is "sid=abc" and
				// `sessionId` is "abc". Without an "=", `indexOf` gives -1, so `sessionId` is the
				// whole cookie.
				StringUtil.cookie = setCookie.split(";")[0].trim();
				StringUtil.sessionId = StringUtil.cookie.substring(StringUtil.cookie
						.indexOf('=') + 1);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			try {
				copy(in, bytes);
			} finally {
				in.close();
			}
			// The body must be a JSON object; anything else throws `JSONException`, which the
			// callers turn into null.
			return new JSONObject(bytes.toString("UTF-8"));
		} finally {
			conn.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Neither stream is closed here; each caller closes its own.
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	private static String value(Object value) {
		return value == null ? "" : value.toString();
	}

	private static boolean ok(JSONObject json) {
		// Success means the result field is exactly "ok"; a missing field reads as "" and counts
		// as failure.
		return json != null && "ok".equals(json.optString("result"));
	}

	private static String result(JSONObject json) {
		return json == null ? null : json.optString("result", null);
	}

	/** 成功回答中的 data，否则 null */
	private static Object data(JSONObject json) {
		// The data value is null when the answer has no "data" field.
		return ok(json) ? json.opt("data") : null;
	}

	private static String text(JSONObject json) {
		Object data = data(json);
		return data instanceof String ? (String) data : null;
	}

	private static int number(JSONObject json) {
		Object data = data(json);
		// Fractions are truncated: 3.7 becomes 3.
		return data instanceof Number ? ((Number) data).intValue() : 0;
	}

	private static <T> T bean(Class<T> type, JSONObject json) {
		Object data = data(json);
		return data instanceof JSONObject ? toBean(type, (JSONObject) data) : null;
	}

	private static <T> ArrayList<T> list(Class<T> type, JSONObject json) {
		Object data = data(json);
		return data instanceof JSONArray ? toList(type, (JSONArray) data) : null;
	}

	private static <T> ArrayList<T> toList(Class<T> type, JSONArray array) {
		ArrayList<T> list = new ArrayList<T>();
		// A null array gives an empty list rather than null.
		for (int i = 0; array != null && i < array.length(); i++) {
			T bean = toBean(type, array.optJSONObject(i));
			// A single element that cannot be converted makes the whole list null, so callers see
			// failure instead of a partial page. A non-object element gives null from
			// `optJSONObject`, and `toBean` then fails.
			if (bean == null) {
				return null;
			}
			list.add(bean);
		}
		return list;
	}

	/** 按 JSON 字段名调用 vo 中同名属性的 String 类型 setter；不是 JSON 对象时返回 null */
	private static <T> T toBean(Class<T> type, JSONObject object) {
		try {
			// The vo class needs a public no-argument constructor; otherwise the exception is
			// caught and null is returned.
			T bean = type.newInstance();
			for (Method method : type.getMethods()) {
				String name = method.getName();
				// Only public one-argument String setters are used; setters of other types are
				// never filled.
				if (name.startsWith("set") && name.length() > 3
						&& method.getParameterTypes().length == 1
						&& method.getParameterTypes()[0] == String.class) {
					// The field name is the setter name minus "set" with its first letter
					// lower-cased: `setRealName` reads the JSON key "realName".
					String key = Character.toLowerCase(name.charAt(3)) + name.substring(4);
					if (object.has(key)) {
						// A JSON null sets null; numbers and booleans arrive as text, for example
						// 12 as "12". Keys the JSON lacks leave the bean's default.
						method.invoke(bean, object.isNull(key) ? null : object.optString(key));
					}
				}
			}
			return bean;
		} catch (Exception e) {
			return null;
		}
	}

	/** 部门分组，每组带 contacts 数组 */
	private static ArrayList<Addressbook> addressbooks(Object data) {
		if (!(data instanceof JSONArray)) {
			return null;
		}
		JSONArray array = (JSONArray) data;
		// The groups are converted first; each group's contacts are then read from the JSON
		// element at the same index.
		ArrayList<Addressbook> books = toList(Addressbook.class, array);
		for (int i = 0; books != null && i < books.size(); i++) {
			// A group without a "contacts" array gets an empty list, because `toList` treats a
			// null array as empty.
			books.get(i).setContacts(toList(Contacts.class, array.optJSONObject(i)
					.optJSONArray("contacts")));
		}
		return books;
	}

	/** 登录成功时记下用户信息 */
	private static boolean setUser(Object data) {
		if (!(data instanceof JSONObject)) {
			return false;
		}
		JSONObject user = (JSONObject) data;
		StringUtil.USERNAME = user.optString("username");
		StringUtil.REAL_USERNAME = user.optString("realname");
		StringUtil.EMAIL = user.optString("email");
		// Falls back to `areaid_Default` when the answer has no "areaid".
		StringUtil.areaid = user.optString("areaid", StringUtil.areaid_Default);
		// Missing or non-boolean values count as false.
		StringUtil.IS_DEFAULT_PWD = user.optBoolean("defaultpwd");
		return true;
	}
}
