/*
 * Part of the small working replacement of the AuvergneTrip backend (see BackendServer): reads the
 * requests the app's loopj client sends (query string, then an application/x-www-form-urlencoded
 * body, or a multipart/form-data one when files are put, split by commons-fileupload's
 * MultipartStream), and reads and writes JSON with Gson (no org.json here: Android has its own).
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.fileupload.ParameterParser;

import java.io.*;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Wire {

	/** Nulls written (a memory without a position has latitude and longitude null), HTML left as it is. */
	static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private static final Pattern NAME = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"");

	/** One request: its form fields, and its files by key ("1", "2", ... in numeric order). */
	static final class Request {
		final Map<String, String> fields = new HashMap<String, String>();
		final Map<String, byte[]> files = new TreeMap<String, byte[]>(
				(a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));

		/** The field trimmed, "" when absent. */
		String get(String key) { return fields.containsKey(key) ? fields.get(key).trim() : ""; }

		boolean has(String key) { return fields.containsKey(key); }
	}

	/** Reads the query string and the body (form-encoded or multipart: parts with a filename go to files). */
	static Request read(HttpExchange exchange) throws IOException {
		Request request = new Request();
		if (exchange.getRequestURI().getRawQuery() != null) {
			parseUrlEncoded(exchange.getRequestURI().getRawQuery(), request.fields);
		}
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		String boundary = new ParameterParser().parse(type, ';').get("boundary");
		if (!type.toLowerCase().startsWith("multipart/form-data") || boundary == null) {
			Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
			parseUrlEncoded(body.hasNext() ? body.next() : "", request.fields);
			return request;
		}
		MultipartStream parts = new MultipartStream(exchange.getRequestBody(), boundary.getBytes(StandardCharsets.ISO_8859_1), 8192, null);
		for (boolean more = parts.skipPreamble(); more; more = parts.readBoundary()) {
			String headers = parts.readHeaders();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			parts.readBodyData(content);
			Matcher name = NAME.matcher(headers);
			if (name.find()) {
				if (headers.toLowerCase().contains("filename=")) request.files.put(name.group(1), content.toByteArray());
				else request.fields.put(name.group(1), new String(content.toByteArray(), StandardCharsets.UTF_8));
			}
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

	// ---------------------------------------------------------------- JSON in and out

	/** ["a","b"] -> [a, b], trimmed, blank strings left out; null when the text is not an array of strings. */
	static List<String> parseStringArray(String json) {
		try {
			List<String> values = new ArrayList<String>();
			for (String value : GSON.fromJson(json, String[].class)) {
				if (value != null && !value.trim().isEmpty()) values.add(value.trim());
			}
			return values;
		} catch (RuntimeException e) { // not JSON, not an array, or "" (read as null)
			return null;
		}
	}

	/** {"fav":[{"id":"1","lang":"FR","action":"add"}, ...]}: its "fav" list. */
	private static final class Favorites {
		List<Map<String, String>> fav;
	}

	/** {"fav":[...]} -> one map per object; null without "fav" or when the text is not such JSON. */
	static List<Map<String, String>> parseActionFav(String json) {
		try {
			return GSON.fromJson(json, Favorites.class).fav;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** obj("code", 200, "user", obj(...)) -> {"code":200,"user":{...}} once written by GSON (lists become arrays). */
	static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> object = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			object.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return object;
	}

	/** Text for HTML, line breaks kept as <br/>. */
	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;").replace("\r\n", "\n").replace("\n", "<br/>");
	}
}
