/*
 * Part of the small working replacement of the AuvergneTrip backend (see BackendServer): reads the
 * POST bodies the app's loopj client sends (application/x-www-form-urlencoded, or
 * multipart/form-data when files are put) and writes JSON and HTML by hand (no org.json here).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.*;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Wire {

	/** One request: its form fields, and its files by key ("1", "2", ... in numeric order). */
	static final class Request {
		final Map<String, String> fields = new HashMap<String, String>();
		final Map<String, byte[]> files = new TreeMap<String, byte[]>(
				(a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));

		/** The field trimmed, "" when absent. */
		String get(String key) { return fields.containsKey(key) ? fields.get(key).trim() : ""; }

		boolean has(String key) { return fields.containsKey(key); }
	}

	/** Reads the query string and the body (form-encoded or multipart) of an exchange. */
	static Request read(HttpExchange exchange) throws IOException {
		Request request = new Request();
		if (exchange.getRequestURI().getRawQuery() != null) {
			parseUrlEncoded(exchange.getRequestURI().getRawQuery(), request.fields);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = exchange.getRequestBody().read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		byte[] body = out.toByteArray();
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
		if (type.toLowerCase().startsWith("multipart/form-data") && boundary.find()) {
			parseMultipart(body, boundary.group(1), request);
		} else {
			parseUrlEncoded(new String(body, StandardCharsets.UTF_8), request.fields);
		}
		return request;
	}

	static void parseUrlEncoded(String text, Map<String, String> into) {
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty()) {
				into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return text;
		}
	}

	/** Parts with a filename go to files, the others to fields. */
	static void parseMultipart(byte[] body, String boundary, Request request) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		Pattern name = Pattern.compile("(?i)[; ]name=\"([^\"]*)\""), filename = Pattern.compile("(?i)filename=");
		for (int at = indexOf(body, delimiter, 0); at >= 0;) {
			int start = at + delimiter.length, next = indexOf(body, delimiter, start);
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break; // the closing delimiter
			}
			int end = next < 0 ? body.length : next;
			end -= end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n' ? 2 : 0;
			int headersEnd = indexOf(body, new byte[] { '\r', '\n', '\r', '\n' }, start);
			if (headersEnd >= 0 && headersEnd + 4 <= end) {
				String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
				byte[] content = Arrays.copyOfRange(body, headersEnd + 4, end);
				Matcher m = name.matcher(headers);
				if (m.find()) {
					if (filename.matcher(headers).find()) request.files.put(m.group(1), content);
					else request.fields.put(m.group(1), new String(content, StandardCharsets.UTF_8));
				}
			}
			at = next;
		}
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- JSON in (the exact shapes the app sends)

	private static final String STRING = "\"((?:[^\"\\\\]|\\\\.)*)\"";
	private static final Pattern JSON_STRING = Pattern.compile(STRING), JSON_OBJECT = Pattern.compile("\\{([^{}]*)\\}"),
			JSON_PAIR = Pattern.compile(STRING + "\\s*:\\s*" + STRING), ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");

	/** ["a","b"] -> [a, b], blank strings left out; null when the text is not an array. */
	static List<String> parseStringArray(String json) {
		if (!json.startsWith("[") || !json.endsWith("]")) return null;
		List<String> values = new ArrayList<String>();
		for (Matcher m = JSON_STRING.matcher(json); m.find();) {
			if (!unescape(m.group(1)).trim().isEmpty()) values.add(unescape(m.group(1)).trim());
		}
		return values;
	}

	/** {"fav":[{"id":"1","lang":"FR","action":"add"}, ...]} -> one map per object; null without "fav". */
	static List<Map<String, String>> parseActionFav(String json) {
		if (!json.contains("\"fav\"")) return null;
		List<Map<String, String>> actions = new ArrayList<Map<String, String>>();
		for (Matcher object = JSON_OBJECT.matcher(json.substring(json.indexOf("\"fav\""))); object.find();) {
			Map<String, String> action = new HashMap<String, String>();
			for (Matcher pair = JSON_PAIR.matcher(object.group(1)); pair.find();) {
				action.put(unescape(pair.group(1)), unescape(pair.group(2)));
			}
			actions.add(action);
		}
		return actions;
	}

	private static String unescape(String s) {
		StringBuffer b = new StringBuffer();
		Matcher m = ESCAPE.matcher(s);
		while (m.find()) {
			String e = m.group(1);
			char c = e.length() == 5 ? (char) Integer.parseInt(e.substring(1), 16)
					: e.equals("n") ? '\n' : e.equals("t") ? '\t' : e.equals("r") ? '\r' : e.charAt(0);
			m.appendReplacement(b, Matcher.quoteReplacement(String.valueOf(c)));
		}
		return m.appendTail(b).toString();
	}

	// ---------------------------------------------------------------- JSON and HTML out

	/** Already-written JSON. */
	static final class Json {
		final String text;
		Json(String text) { this.text = text; }
		@Override public String toString() { return text; }
	}

	/** obj("code", 200, "user", obj(...)) -> {"code":200,"user":{...}} */
	static Json obj(Object... keysAndValues) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			b.append(i == 0 ? "" : ",").append(quote((String) keysAndValues[i])).append(':').append(value(keysAndValues[i + 1]));
		}
		return new Json(b.append('}').toString());
	}

	static Json arr(Collection<?> items) {
		StringBuilder b = new StringBuilder("[");
		for (Object item : items) {
			b.append(b.length() == 1 ? "" : ",").append(value(item));
		}
		return new Json(b.append(']').toString());
	}

	private static String value(Object v) {
		if (v instanceof Double && (((Double) v).isNaN() || ((Double) v).isInfinite())) return "null";
		if (v == null || v instanceof Json || v instanceof Number || v instanceof Boolean) return String.valueOf(v);
		return v instanceof Collection ? arr((Collection<?>) v).text : quote(v.toString());
	}

	static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c == '\n') b.append("\\n");
			else if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}

	/** Text for HTML, line breaks kept as <br/>. */
	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;").replace("\r\n", "\n").replace("\n", "<br/>");
	}
}
