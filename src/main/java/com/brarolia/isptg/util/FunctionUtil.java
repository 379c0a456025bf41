/*
 * Stateless helpers grouped in one class, apart from the screen size fields filled by
 * `initWidhtHeight`. They cover the network type, date text in four patterns, and selective URL
 * escaping. They also check e-mail and phone formats, replace emotion names with image tags, and
 * classify files by extension against fixed lists. The extension checks all go through `isType`,
 * which lower-cases the input before comparing, and `isDocument` combines the six document lists.
 */
package com.brarolia.isptg.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.brarolia.isptg.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 公共工具方法
 */
public class FunctionUtil {

	// 网络状态
	public static final int NO_NETWORK = 0;
	public static final int WIFI_NETWORK = 1;
	public static final int NO_WIFI_NETWORK = 2;

	// 屏幕宽高, initWidhtHeight 之后有效
	public static int screenWidth;
	/**
	 * Both stay 0 until `initWidhtHeight` has run once.
	 */
	public static int screenHeight;

	private static final String[] VIDEO = { ".mp4", ".3gp", ".avi", ".rmvb", ".rm", ".wmv", ".mkv", ".flv", ".mov", ".mpg", ".mpeg" };
	private static final String[] PHOTO = { ".jpg", ".jpeg", ".png", ".gif", ".bmp" };
	private static final String[] MUSIC = { ".mp3", ".wav", ".wma", ".amr", ".aac", ".ogg", ".m4a", ".mid" };
	private static final String[] TXT = { ".txt" };
	private static final String[] XLS = { ".xls", ".xlsx" };
	private static final String[] PPT = { ".ppt", ".pptx" };
	private static final String[] WORD = { ".doc", ".docx" };
	private static final String[] PDF = { ".pdf" };
	private static final String[] HTML = { ".html", ".htm" };

	// 表情名, 如 f_static_007
	private static final Pattern EXPRESSION = Pattern.compile("f_static_\\d{3}");

	/**
	 * 记录屏幕宽高
	 */
	public static void initWidhtHeight(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		// The values are the display metrics in pixels for the activity's default display.
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	/**
	 * 资源目录建立
	 */
	public static void createCatalog() {
		if (hasSDCard()) {
			new File(StringUtil.DWON_PATH).mkdirs();
			// `mkdirs` creates missing parent folders too; its result is ignored, so a folder that
			// already exists is not an error.
			new File(StringUtil.DWONLOAD_PATH).mkdirs();
		}
	}

	/**
	 * 当前网络类型: NO_NETWORK, WIFI_NETWORK 或 NO_WIFI_NETWORK(移动网络)
	 */
	public static int isConnectedType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NO_NETWORK;
		}
		// Only `TYPE_WIFI` gives `WIFI_NETWORK`; any other connected type, mobile or otherwise,
		// falls through to `NO_WIFI_NETWORK`.
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return WIFI_NETWORK;
		}
		return NO_WIFI_NETWORK;
	}

	/**
	 * 加载失败提示
	 */
	public static void showToast(Context context) {
		Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 详情页时间
	 */
	public static String timeFormat(long time) {
		return format("yyyy年MM月dd日 HH:mm", time);
	}

	/**
	 * 列表时间
	 */
	public static String timeFormat1(long time) {
		return format("yyyy-MM-dd", time);
	}

	public static String timeFormat2(long time) {
		return format("yyyy-MM-dd HH:mm:ss", time);
	}

	/**
	 * 论坛时间
	 */
	public static String timeFormat3(long time) {
		return format("yyyy-MM-dd HH:mm", time);
	}

	private static String format(String pattern, long time) {
		// A fresh `SimpleDateFormat` per call means no formatter instance is shared between
		// threads; `time` is epoch milliseconds.
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
	}

	/**
	 * 判断是否有SD卡
	 */
	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 只编码地址中不能直接传送的字符(中文、空格等), 纯ASCII地址原样返回
	 */
	public static String urlEncode(String url) {
		StringBuilder sb = new StringBuilder();
		// The loop steps by code point, so a surrogate pair advances two chars and is encoded as
		// one four-byte UTF-8 sequence.
		for (int i = 0; i < url.length(); i += Character.charCount(url.codePointAt(i))) {
			int c = url.codePointAt(i);
			String s = new String(Character.toChars(c));
			// Control chars, space, non-ASCII and the listed unsafe symbols are escaped;
			// everything else passes through unchanged, including `%`, `/`, `?` and `&`, so
			// existing escapes and query syntax survive. For example, "a b中" becomes
			// "a%20b%E4%B8%AD".
			if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0) {
				try {
					// `URLEncoder` writes a space as "+", which this replaces with "%20"; a
					// literal "+" is never escaped here, so only spaces produce it.
					sb.append(URLEncoder.encode(s, "UTF-8").replace("+", "%20"));
				} catch (UnsupportedEncodingException e) {
					sb.append(s);
				}
			} else {
				sb.append(s);
			}
		}
		return sb.toString();
	}

	/**
	 * 邮箱格式
	 */
	public static boolean isEmail(String email) {
		return email.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	}

	/**
	 * 验证手机号
	 */
	public static boolean isPhoneNumberValid1(String phone) {
		// Exactly 11 digits, the first 1 and the second 3 to 9; "13800000000" passes,
		// "12800000000" fails.
		return phone.matches("^1[3-9]\\d{9}$");
	}

	/**
	 * 验证固话, 如 029-88888888, 02988888888, 88888888
	 */
	public static boolean isPhoneNumberValid2(String phone) {
		// The optional area code is 0 plus two or three digits with an optional hyphen, followed
		// by a 7- or 8-digit number.
		return phone.matches("^(0\\d{2,3}-?)?\\d{7,8}$");
	}

	/**
	 * 隐藏软键盘
	 */
	public static void inputManager(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			// The view supplies the window token, so it must belong to the window whose keyboard
			// should close.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * 把内容中的表情名替换为表情图片
	 */
	public static String showExpression(String content) {
		if (content == null) {
			return "";
		}
		// `$0` inserts the whole matched name as the drawable file name. Only three digits are
		// matched, so "f_static_0071" becomes the tag for 007 followed by a plain "1".
		return EXPRESSION.matcher(content).replaceAll("<img src=\"file:///android_res/drawable/$0.png\"/>");
	}

	/**
	 * 通知媒体库扫描目录
	 */
	public static void scanDirAsync(Context context, String dir) {
		Intent intent = new Intent(StringUtil.ACTION_MEDIA_SCANNER_SCAN_DIR);
		intent.setData(Uri.fromFile(new File(dir)));
		// The broadcast returns at once and the scan runs later, hence "Async".
		context.sendBroadcast(intent);
	}

	// 文件类型, 参数为带点的扩展名, 如 ".pdf"
	public static boolean isVideo(String fileType) {
		return isType(fileType, VIDEO);
	}

	public static boolean isPhoto(String fileType) {
		return isType(fileType, PHOTO);
	}

	public static boolean isMusic(String fileType) {
		return isType(fileType, MUSIC);
	}

	public static boolean isDocument(String fileType) {
		return isTxtOfDoc(fileType) || isXlsOfDoc(fileType) || isPPtOfDoc(fileType)
				|| isWordOfDoc(fileType) || isPdfOfDoc(fileType) || isHtmlOfDoc(fileType);
	}

	public static boolean isTxtOfDoc(String fileType) {
		return isType(fileType, TXT);
	}

	public static boolean isXlsOfDoc(String fileType) {
		return isType(fileType, XLS);
	}

	public static boolean isPPtOfDoc(String fileType) {
		return isType(fileType, PPT);
	}

	public static boolean isWordOfDoc(String fileType) {
		return isType(fileType, WORD);
	}

	public static boolean isPdfOfDoc(String fileType) {
		return isType(fileType, PDF);
	}

	public static boolean isHtmlOfDoc(String fileType) {
		return isType(fileType, HTML);
	}

	private static boolean isType(String fileType, String[] types) {
		// Comparison ignores case with an English locale, so ".JPG" matches ".jpg"; the argument
		// must include the leading dot.
		String type = fileType.toLowerCase(Locale.ENGLISH);
		for (String t : types) {
			if (t.equals(type)) {
				return true;
			}
		}
		return false;
	}
}
