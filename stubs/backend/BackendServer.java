/*
 * A small working replacement of the AuvergneTrip backend: the web services the app's
 * webservices/AuvergneTripClient posts to (ws/login, ws/signup, ws/password, ws/favorites/get|set,
 * ws/fiche-trip, ws/oi/near, ws/memories, ws/memory, ws/memory/create|edit|delete), which cannot be
 * had here. Built on the JDK's com.sun.net.httpserver, listening on 127.0.0.1 only, answering in the
 * shapes the client reads. All state is in memory: accounts, favourites, memories, the
 * photos received (served back at GET /photos/<id>.jpg) and a few seeded tourist offers (OIs)
 * around Clermont-Ferrand. The share addresses it hands out (BASE/user/<uid>, BASE/memory/<id>) have
 * no page here: the app only passes them on. Needs Gson and commons-fileupload (see Wire).
 * Use: BackendServer.start(port) ... stop(); or `java backend.BackendServer [port]`.
 */
package backend;

import backend.Wire.Request;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

import static backend.Wire.*;

public final class BackendServer {

	static final String BLANK = "This value should not be blank.", NOT_FOUND = "This value not found.",
			INVALID = "This value is invalid.", USED = "This value is already used.";
	static final List<String> VISIBILITIES = Arrays.asList("public", "amis", "outdoor");

	/** A refused call: becomes {"code":400,"details":[{"property":..,"message":..}]}. */
	static final class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final String property;
		Failure(String property, String message) { super(message); this.property = property; }
	}

	static final class User {
		String uid, firstname, lastname, mail, password, fbid;
		final Set<String> favorites = new LinkedHashSet<String>();
	}

	static final class Memory {
		int id;
		String uid, title, description, oi = "", namePlace = "", categoryPlace = "", visibility = "public";
		Double latitude, longitude;
		List<String> thematics = new ArrayList<String>();
		final List<Integer> photos = new ArrayList<Integer>();
	}

	/** A seeded tourist offer, from "id|title|commune|category|lat|lng|content_html". */
	static final class Oi {
		final String id, title, commune, category, contentHtml, phone;
		final double lat, lng;

		Oi(String row) {
			String[] f = row.split("\\|");
			id = f[0]; title = f[1]; commune = f[2]; category = f[3];
			lat = Double.parseDouble(f[4]); lng = Double.parseDouble(f[5]);
			contentHtml = f[6];
			phone = "04 73 00 00 0" + id; // made up
		}
	}

	/** Real coordinates; categories are Consts.CATEGORIES[1..6]; the restaurant and hotel are made up. */
	static final List<Oi> OIS = Arrays.asList(
			new Oi("1|Cath\u00e9drale Notre-Dame-de-l'Assomption|Clermont-Ferrand|Patrimoine|45.77886|3.08664|<p>Cath\u00e9drale gothique en pierre de Volvic, au sommet de la butte.</p>"),
			new Oi("2|Puy de D\u00f4me|Orcines|Nature|45.77251|2.96434|<p>Volcan embl\u00e9matique de la cha\u00eene des Puys, panorama au sommet.</p>"),
			new Oi("3|Vulcania|Saint-Ours|Loisirs|45.81513|2.93936|<p>Parc d'attractions consacr\u00e9 aux volcans et aux sciences de la Terre.</p>"),
			new Oi("4|Place de Jaude|Clermont-Ferrand|\u00c9v\u00e9nements|45.77722|3.08200|<p>Grande place du centre-ville : march\u00e9 de No\u00ebl et f\u00eates en plein air.</p>"),
			new Oi("5|Basilique Notre-Dame-du-Port|Clermont-Ferrand|Patrimoine|45.78120|3.08960|<p>Basilique romane du XIIe si\u00e8cle, class\u00e9e au patrimoine mondial.</p>"),
			new Oi("6|Lac d'Aydat|Aydat|Nature|45.66360|2.98360|<p>Lac n\u00e9 d'une coul\u00e9e de lave : baignade et promenade autour de l'eau.</p>"),
			new Oi("7|Ch\u00e2teau de Murol|Murol|Patrimoine|45.57670|2.94470|<p>Forteresse m\u00e9di\u00e9vale sur un piton basaltique, animations costum\u00e9es.</p>"),
			new Oi("8|Restaurant Le Petit Volcan|Clermont-Ferrand|Restauration|45.77750|3.08500|<p>Cuisine auvergnate : truffade, pot\u00e9e et fromages AOP.</p>"),
			new Oi("9|H\u00f4tel Les D\u00f4mes|Clermont-Ferrand|H\u00e9bergement|45.77900|3.08000|<p>H\u00f4tel au c\u0153ur de la ville, vue sur la cha\u00eene des Puys.</p>"));

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "backend");
		t.setDaemon(true);
		return t;
	});
	private final CountDownLatch stopped = new CountDownLatch(1);
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<Integer, Memory> memories = new TreeMap<Integer, Memory>();
	private final Map<Integer, byte[]> photos = new HashMap<Integer, byte[]>();
	private int nextUser = 1, nextMemory = 1, nextPhoto = 1;

	private BackendServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	/** Starts a server on 127.0.0.1:port (0 = any free port) and returns it running. */
	public static BackendServer start(int port) throws IOException {
		BackendServer backend = new BackendServer(port);
		backend.server.start();
		return backend;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
		stopped.countDown();
	}

	public int getPort() { return server.getAddress().getPort(); }

	/** "http://127.0.0.1:PORT/", the value for the auvergnetrip.server property. */
	public String getBaseUrl() { return "http://127.0.0.1:" + getPort() + "/"; }

	/** Port from args[0], else from the auvergnetrip.server property, else 8080; runs until killed. */
	public static void main(String[] args) throws Exception {
		String setting = System.getProperty("auvergnetrip.server");
		int port = args.length > 0 ? Integer.parseInt(args[0]) : setting != null ? URI.create(setting).getPort() : -1;
		BackendServer backend = start(port > 0 ? port : 8080);
		System.out.println("AuvergneTrip backend replacement listening on " + backend.getBaseUrl());
		backend.stopped.await();
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String host = exchange.getRequestHeaders().getFirst("Host");
			String base = host != null ? "http://" + host + "/" : getBaseUrl();
			Request request = Wire.read(exchange);
			Object answer;
			synchronized (this) {
				answer = route(exchange.getRequestURI().getPath(), request, base);
			}
			if (answer instanceof byte[]) send(exchange, 200, "image/jpeg", answer);
			else if (answer != null) send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(answer));
			else send(exchange, 404, "text/plain; charset=utf-8", "Not found");
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int status, String type, Object body) throws IOException {
		byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A JSON answer (maps and lists), photo bytes, or null for 404. Every JSON answer is HTTP 200 (the code is inside). */
	private Object route(String path, Request req, String base) {
		try {
			switch (path) {
			case "/ws/login": return login(req, base);
			case "/ws/signup": return signup(req, base);
			case "/ws/password": return forgottenPassword(req);
			case "/ws/favorites/get": return getFavorites(req);
			case "/ws/favorites/set": return setFavorites(req);
			case "/ws/fiche-trip": return ficheTrip(req, base);
			case "/ws/oi/near": return oiNear(req, base);
			case "/ws/memories": return obj("code", 200, "other_info", obj("content", memoriesHtml(user(req), base)));
			case "/ws/memory": return obj("code", 200, "memory", memoryJson(memory(req, user(req)), base));
			case "/ws/memory/create": return saveMemory(req, base, false);
			case "/ws/memory/edit": return saveMemory(req, base, true);
			case "/ws/memory/delete": return deleteMemory(req);
			default: return path.matches("/photos/\\d{1,9}\\.jpg") ? photos.get(Integer.valueOf(path.substring(8, path.length() - 4))) : null;
			}
		} catch (Failure f) {
			return obj("code", 400, "details", Arrays.asList(obj("property", f.property, "message", f.getMessage())));
		}
	}

	// ---------------------------------------------------------------- accounts

	private Object login(Request req, String base) throws Failure {
		User user;
		if (req.has("password")) {
			if (req.get("mail").isEmpty()) throw new Failure("mail", BLANK);
			user = find(req.get("mail"), null);
			if (user == null) throw new Failure("mail", NOT_FOUND);
			if (!user.password.equalsIgnoreCase(req.get("password"))) throw new Failure("password", INVALID);
		} else if (!req.get("fbid").isEmpty()) {
			user = find(null, req.get("fbid"));
			if (user == null) throw new Failure("fbid", INVALID);
		} else {
			throw new Failure("password", BLANK);
		}
		return account(user, base);
	}

	private Object signup(Request req, String base) throws Failure {
		for (String field : new String[] { "firstname", "lastname", "mail" }) {
			if (req.get(field).isEmpty()) throw new Failure(field, BLANK);
		}
		if (req.get("password").isEmpty() && req.get("fbid").isEmpty()) throw new Failure("password", BLANK);
		if (!req.get("mail").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Failure("mail", INVALID);
		if (find(req.get("mail"), null) != null) throw new Failure("mail", USED);
		if (!req.get("fbid").isEmpty() && find(null, req.get("fbid")) != null) throw new Failure("fbid", USED);
		User user = new User();
		user.uid = "u" + nextUser++;
		user.firstname = req.get("firstname");
		user.lastname = req.get("lastname");
		user.mail = req.get("mail");
		user.password = req.get("password"); // MD5 hex as the client sends it
		user.fbid = req.get("fbid");
		users.put(user.uid, user);
		return account(user, base);
	}

	private Object forgottenPassword(Request req) throws Failure {
		if (req.get("mail").isEmpty()) throw new Failure("mail", BLANK);
		if (find(req.get("mail"), null) == null) throw new Failure("mail", NOT_FOUND);
		return obj("code", 200); // no mail is sent from here
	}

	private Object account(User user, String base) {
		int outdoor = 0;
		for (Memory m : memories.values()) {
			if (m.uid.equals(user.uid) && "outdoor".equals(m.visibility)) outdoor++;
		}
		return obj("code", 200, "user", obj("uid", user.uid), "other_info", obj("account", obj("url_share",
				base + "user/" + user.uid, "firstname", user.firstname, "lastname", user.lastname, "nb_memories_outdoor", outdoor)));
	}

	/** The user with this mail (any case), or with this Facebook id when mail is null. */
	private User find(String mail, String fbid) {
		for (User u : users.values()) {
			if (mail != null ? u.mail.equalsIgnoreCase(mail) : u.fbid.equals(fbid)) return u;
		}
		return null;
	}

	private User user(Request req) throws Failure {
		User user = users.get(req.get("uid"));
		if (user == null) throw new Failure("uid", NOT_FOUND);
		return user;
	}

	// ---------------------------------------------------------------- favourites and places

	private Object getFavorites(Request req) throws Failure {
		List<Object> fav = new ArrayList<Object>();
		for (String id : user(req).favorites) fav.add(obj("id", id));
		return obj("code", 200, "cookies", obj("fav", fav));
	}

	private Object setFavorites(Request req) throws Failure {
		User user = user(req);
		List<Map<String, String>> actions = Wire.parseActionFav(req.get("action_fav"));
		if (actions == null) throw new Failure("action_fav", INVALID);
		for (Map<String, String> action : actions) {
			if (action == null || !Arrays.asList("add", "delete").contains(action.get("action"))) throw new Failure("action_fav", INVALID);
		}
		for (Map<String, String> action : actions) {
			String id = action.get("id") != null ? action.get("id").trim() : "";
			if (id.isEmpty()) continue;
			if ("add".equals(action.get("action"))) user.favorites.add(id);
			else user.favorites.remove(id);
		}
		return obj("code", 200);
	}

	/** Always a bare array (the client reads only an array): unknown or malformed ids give nothing. */
	private Object ficheTrip(Request req, String base) {
		List<String> ids = Wire.parseStringArray(req.get("array_ids"));
		List<Object> found = new ArrayList<Object>();
		for (String id : new LinkedHashSet<String>(ids == null ? Collections.<String> emptyList() : ids)) {
			Oi oi = oi(id);
			if (oi != null) {
				found.add(obj("modified", "2014-06-01 10:00:00", "id", oi.id, "lat", oi.lat, "long", oi.lng, "title", oi.title,
						"commune", oi.commune, "phone", oi.phone, "category", oi.category, "thumb", "",
						"url_online", base + "site/offre/" + oi.id + ".html", "content_html", oi.contentHtml));
			}
		}
		return found;
	}

	private Object oiNear(Request req, String base) throws Failure {
		final double lat = number(req, "lat", true), lng = number(req, "lng", true);
		List<Oi> sorted = new ArrayList<Oi>(OIS);
		Collections.sort(sorted, Comparator.comparingDouble(oi -> distance(lat, lng, oi.lat, oi.lng)));
		List<Object> near = new ArrayList<Object>();
		for (Oi oi : sorted) {
			near.add(obj("modified", "2014-06-01 10:00:00", "id", oi.id, "lat", oi.lat, "long", oi.lng, "title", oi.title,
					"city", oi.commune, "category", oi.category, "url", base + "site/offre/" + oi.id + ".html"));
		}
		return obj("code", 200, "other_info", obj("oi", near));
	}

	/** Great-circle distance in metres (haversine). */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	private static Oi oi(String id) {
		for (Oi oi : OIS) {
			if (oi.id.equals(id)) return oi;
		}
		return null;
	}

	/** The field as a number; null when absent or NaN, unless required. */
	private static Double number(Request req, String field, boolean required) throws Failure {
		if (req.get(field).isEmpty() && required) throw new Failure(field, BLANK);
		try {
			Double value = req.get(field).isEmpty() ? null : Double.valueOf(req.get(field));
			if (value != null && (value.isInfinite() || (value.isNaN() && required))) throw new Failure(field, INVALID);
			return value == null || value.isNaN() ? null : value;
		} catch (NumberFormatException e) {
			throw new Failure(field, INVALID);
		}
	}

	// ---------------------------------------------------------------- memories

	private Memory memory(Request req, User user) throws Failure {
		Memory memory = req.get("id").matches("\\d{1,9}") ? memories.get(Integer.valueOf(req.get("id"))) : null;
		if (memory == null || !memory.uid.equals(user.uid)) throw new Failure("id", NOT_FOUND);
		return memory;
	}

	/**
	 * Create, or edit (id; `photos` = JSON array of removed photo ids; fields left out keep their value).
	 * New files come under keys "1", "2", ... All checks come before any change.
	 */
	private Object saveMemory(Request req, String base, boolean edit) throws Failure {
		User user = user(req);
		Memory memory = edit ? memory(req, user) : new Memory();
		List<String> removed = req.has("photos") && edit ? Wire.parseStringArray(req.get("photos")) : new ArrayList<String>();
		if (removed == null) throw new Failure("photos", INVALID);
		if (req.get("title").isEmpty()) throw new Failure("title", BLANK);
		if (req.get("description").isEmpty()) throw new Failure("description", BLANK);
		Oi oi = oi(req.get("oi"));
		if (oi == null && !req.get("oi").isEmpty()) throw new Failure("oi", NOT_FOUND);
		String visibility = req.get("visibility").isEmpty() ? memory.visibility : req.get("visibility");
		if (!VISIBILITIES.contains(visibility)) throw new Failure("visibility", INVALID);
		List<String> thematics = req.has("thematics") ? Wire.parseStringArray(req.get("thematics")) : memory.thematics;
		if (thematics == null) throw new Failure("thematics", INVALID);
		Double latitude = number(req, "latitude", false), longitude = number(req, "longitude", false);

		memory.title = req.get("title");
		memory.description = req.get("description");
		memory.visibility = visibility;
		memory.thematics = thematics;
		if (oi != null || req.has("category_place")) {
			memory.oi = oi != null ? oi.id : "";
			memory.categoryPlace = oi != null ? oi.category : req.get("category_place");
		}
		memory.namePlace = !req.get("name_place").isEmpty() ? req.get("name_place") : oi != null ? oi.title : memory.namePlace;
		memory.latitude = latitude != null ? latitude : oi != null ? Double.valueOf(oi.lat) : memory.latitude;
		memory.longitude = longitude != null ? longitude : oi != null ? Double.valueOf(oi.lng) : memory.longitude;
		for (String id : removed) {
			Integer photo = id.matches("\\d{1,9}") ? Integer.valueOf(id) : null;
			if (photo != null && memory.photos.remove(photo)) photos.remove(photo);
		}
		for (byte[] file : req.files.values()) {
			photos.put(nextPhoto, file);
			memory.photos.add(nextPhoto++);
		}
		if (!edit) {
			memory.id = nextMemory++;
			memory.uid = user.uid;
			memories.put(memory.id, memory);
		}
		return obj("code", 200, "other_info", obj("url", base + "memory/" + memory.id));
	}

	private Object deleteMemory(Request req) throws Failure {
		Memory memory = memory(req, user(req));
		memories.remove(memory.id);
		for (Integer photo : memory.photos) photos.remove(photo);
		return obj("code", 200);
	}

	private static Object memoryJson(Memory m, String base) {
		List<Object> thematics = new ArrayList<Object>(), pictures = new ArrayList<Object>();
		for (String code : m.thematics) thematics.add(obj("code", code));
		for (Integer id : m.photos) pictures.add(obj("path_file", "photos/" + id + ".jpg", "id_photo", String.valueOf(id)));
		return obj("id", String.valueOf(m.id), "title", m.title, "description", m.description, "oi", m.oi,
				"name_place", m.namePlace, "category_place", m.categoryPlace, "latitude", m.latitude, "longitude", m.longitude,
				"visibility", m.visibility, "thematics", thematics, "photos", pictures, "url", base + "memory/" + m.id);
	}

	/** The My memories content, newest first: title, place, description, photos, edit_ID / delete_ID / share links. */
	private String memoriesHtml(User user, String base) {
		StringBuilder b = new StringBuilder();
		for (Memory m : memories.values()) {
			if (!m.uid.equals(user.uid)) continue;
			b.insert(0, "<div class=\"souvenir\" id=\"souvenir_" + m.id + "\">\n" + memoryHtml(m, base)
					+ "<p class=\"actions\"><a href=\"edit_" + m.id + "\">Modifier</a> | <a href=\"delete_" + m.id
					+ "\">Supprimer</a> | <a href=\"" + base + "memory/" + m.id + "\">Partager</a></p>\n</div>\n");
		}
		return b.length() > 0 ? b.toString() : "<p class=\"aucun-souvenir\">Vous n'avez pas encore de souvenir. "
				+ "<a href=\"AJOUTER_SOUVENIR\">Ajouter un souvenir</a></p>\n";
	}

	private static String memoryHtml(Memory m, String base) {
		StringBuilder b = new StringBuilder("<h2 class=\"titre\">" + html(m.title) + "</h2>\n<p class=\"lieu\">"
				+ html(m.namePlace) + "</p>\n<p class=\"description\">" + html(m.description) + "</p>\n");
		for (int i = 0; i < m.photos.size(); i++) {
			b.append(i == 0 ? "<p class=\"photos\">" : "").append("<img src=\"" + base + "photos/" + m.photos.get(i) + ".jpg\" alt=\"\"/>")
					.append(i == m.photos.size() - 1 ? "</p>\n" : "");
		}
		return b.toString();
	}
}
