/*
 * Stands in for the portal's back-end server, which can't be had: the HTTP plumbing of
 * PortalServer (bytes with Range, form and multipart parsing, generated PNG images).
 */
package portal;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

class Http {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** Whole body (200) or the asked byte range (206); 404 when there is nothing. rate: bytes a second, 0 = at once. */
	static void bytes(HttpExchange ex, byte[] body, String type, int rate) throws IOException {
		if (body == null) {
			send(ex, 404, "text/plain", "not found".getBytes(UTF8));
			return;
		}
		int from = 0, to = body.length - 1, code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range != null && range.startsWith("bytes=")) {
			String[] r = range.substring(6).split("-", -1);
			if (r[0].trim().length() == 0) {
				from = Math.max(0, body.length - Integer.parseInt(r[1].trim()));
			} else {
				from = Integer.parseInt(r[0].trim());
				if (r[1].trim().length() > 0) {
					to = Math.min(to, Integer.parseInt(r[1].trim()));
				}
			}
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
				send(ex, 416, "text/plain", new byte[0]);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
		}
		byte[] part = Arrays.copyOfRange(body, from, to + 1);
		if (rate <= 0 || "HEAD".equals(ex.getRequestMethod())) {
			send(ex, code, type, part);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, part.length);
		OutputStream out = ex.getResponseBody();
		for (int at = 0; at < part.length; at += 4096) {
			out.write(part, at, Math.min(4096, part.length - at));
			out.flush();
			try {
				Thread.sleep(4096000L / rate);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		out.close();
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** A square PNG of one colour. */
	static byte[] png(int rgb, int side) {
		try {
			ByteArrayOutputStream pixels = new ByteArrayOutputStream();
			DeflaterOutputStream deflate = new DeflaterOutputStream(pixels);
			for (int y = 0; y < side; y++) {
				deflate.write(0);
				for (int x = 0; x < side; x++) {
					deflate.write(new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
				}
			}
			deflate.close();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(png);
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			new DataOutputStream(header).write(new byte[] { 0, 0, (byte) (side >> 8), (byte) side, 0, 0,
					(byte) (side >> 8), (byte) side, 8, 2, 0, 0, 0 });
			chunk(out, "IHDR", header.toByteArray());
			chunk(out, "IDAT", pixels.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(UTF8));
		crc.update(body);
		out.writeInt(body.length);
		out.write(type.getBytes(UTF8));
		out.write(body);
		out.writeInt((int) crc.getValue());
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static void form(String text, Map<String, String> p) throws IOException {
		if (text == null) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	static String cookie(String header, String name) {
		Matcher m = header == null ? null : Pattern.compile(name + "=([^;\\s]+)").matcher(header);
		return m != null && m.find() ? m.group(1) : null;
	}

	/** Fields go to p; each file part becomes {file name, bytes}. */
	static void multipart(byte[] body, String boundary, Map<String, String> p, List<Object[]> files) {
		byte[] delimiter = ("\r\n--" + boundary).getBytes(UTF8);
		byte[] text = new byte[body.length + 2];
		text[0] = '\r';
		text[1] = '\n';
		System.arraycopy(body, 0, text, 2, body.length);
		int at = indexOf(text, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length + 2;
			int next = indexOf(text, delimiter, start);
			if (next < 0) {
				break;
			}
			int split = indexOf(text, "\r\n\r\n".getBytes(UTF8), start);
			String headers = new String(text, start, split - start, UTF8);
			byte[] content = Arrays.copyOfRange(text, split + 4, next);
			Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(headers);
			Matcher fileName = Pattern.compile("\\bfilename=\"([^\"]*)\"").matcher(headers);
			if (fileName.find()) {
				files.add(new Object[] { fileName.group(1), content });
			} else if (name.find()) {
				p.put(name.group(1), new String(content, UTF8));
			}
			at = next;
		}
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer: for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
