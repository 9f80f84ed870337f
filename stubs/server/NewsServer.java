// Stand-in for the app's news server (NewsClient's protocol), its JSON ad server, search suggestions and
// Mixpanel's endpoints. Every answer is computed from the request and the JSON files of the data folder.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.function.Predicate;

public class NewsServer {
	static final int PAGE = 4; // articles per category and answer

	/** Tracking GETs and Mixpanel posts as "METHOD /path?query data", for tests to read. */
	public final List<String> log = Collections.synchronizedList(new ArrayList<>());
	private final HttpServer http;
	private final File dir;
	private final List<Map<String, Object>> categories, articles, ads;
	private final Map<String, Object> countries, tenant, settings, adSettings;
	private final List<Object> suggestions;
	private final Map<String, User> users = new HashMap<>();
	private final Map<String, long[]> tally = new HashMap<>();
	private final Map<String, Integer> adTurn = new HashMap<>();

	/** What the server keeps per access token. */
	public static class User {
		public String country, deviceToken, notify, email, event, usage, purchase, oauth;
		public int logins, premium;
		public Set<String> removed = new LinkedHashSet<>(), points = new LinkedHashSet<>();
		public List<Object> read = new ArrayList<>();
		public List<String> searches = new ArrayList<>(), locals = new ArrayList<>();
		public Map<String, Long> votes = new HashMap<>();
	}

	@SuppressWarnings("unchecked")
	private NewsServer(int port, File dir) throws IOException {
		this.dir = dir;
		categories = (List<Map<String, Object>>) read("categories.json");
		articles = (List<Map<String, Object>>) read("articles.json");
		countries = (Map<String, Object>) read("countries.json");
		tenant = (Map<String, Object>) read("tenant.json");
		settings = (Map<String, Object>) read("settings.json");
		Map<String, Object> a = (Map<String, Object>) read("ads.json");
		adSettings = (Map<String, Object>) a.get("settings");
		ads = (List<Map<String, Object>>) a.get("ads");
		suggestions = (List<Object>) read("suggestions.json");
		for (Map<String, Object> art : articles) {
			if (art.get("tally") != null) {
				tally.put((String) art.get("id"), ((List<Object>) art.get("tally")).stream().mapToLong(o -> (Long) o).toArray());
			}
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static NewsServer start(int port, File dataDir) throws IOException {
		return new NewsServer(port, dataDir);
	}

	public synchronized User user(String accessToken) {
		return users.get(accessToken);
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("NewsServer on http://localhost:" + args[0]);
	}

	private Object read(String name) throws IOException {
		return parse(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
	}

	private void handle(HttpExchange x) throws IOException {
		int status = 200;
		byte[] out;
		String type = "application/json; charset=utf-8";
		try {
			String path = x.getRequestURI().getPath(), body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> p = form(x.getRequestURI().getRawQuery());
			p.putAll(form(body));
			Object answer;
			synchronized (this) {
				answer = answer(x.getRequestMethod(), path, x.getRequestURI().toString(), p);
			}
			String base = "http://" + x.getRequestHeaders().getFirst("Host"), n = answer instanceof File ? ((File) answer).getName() : "";
			if (n.endsWith(".png") || n.endsWith(".mp4")) {
				type = n.endsWith(".png") ? "image/png" : "video/mp4";
				out = Files.readAllBytes(((File) answer).toPath());
			} else {
				type = n.endsWith(".xml") ? "application/xml" : n.isEmpty() ? type : "text/html; charset=utf-8";
				String s = n.isEmpty() ? (answer instanceof String ? (String) answer : json(answer)) : Files.readString(((File) answer).toPath());
				out = s.replace("$SERVER", base).getBytes(StandardCharsets.UTF_8);
			}
		} catch (NoSuchElementException e) {
			status = 404;
			out = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			status = 400;
			out = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
		}
		x.getResponseHeaders().set("Content-Type", status == 200 ? type : "text/plain");
		x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(out);
		}
	}

	private Object answer(String method, String path, String uri, Map<String, String> p) {
		if (path.startsWith("/t/")) { // tracking GETs of ads and feeds
			log.add(method + " " + uri);
			return "";
		}
		if (path.startsWith("/oauth/")) { // premium login page of a token: its form logs in, logout=true logs out
			User u = users.computeIfAbsent(path.substring(7), t -> new User());
			u.oauth = method.equals("POST") ? need(p, "user") : "true".equals(p.get("logout")) ? null : u.oauth;
			return new File(dir, method.equals("POST") ? "page/reload.html" : "page/oauth.html");
		}
		switch (path) {
		case "/track":
		case "/engage": // Mixpanel: data = base64 of a JSON list of events or profile updates
			log.add(method + " " + path + " " + new String(Base64.getMimeDecoder().decode(need(p, "data")), StandardCharsets.UTF_8));
			return "1\n";
		case "/decide": // Mixpanel: this server has no surveys or in-app notifications
			return map("surveys", List.of(), "notifications", List.of());
		case "/rest/action/ad":
			return ad(p);
		case "/suggest": // OpenSearch form: [text, [suggestions holding it]]
			String q = need(p, "q"), l = q.toLowerCase(Locale.ROOT);
			return List.of(q, suggestions.stream().filter(s -> ((String) s).toLowerCase(Locale.ROOT).contains(l)).toArray());
		case "/articles":
			return articles(p);
		}
		if (!method.equals("POST")) {
			File f = new File(dir, path).getAbsoluteFile();
			if (!f.isFile() || path.contains("..") || path.endsWith(".json")) {
				throw new NoSuchElementException("no file " + path);
			}
			return f;
		}
		User u = users.computeIfAbsent(need(p, "accesstoken"), t -> new User());
		if (u.country == null) {
			u.country = countries.keySet().iterator().next();
		}
		switch (path) {
		case "/morearticles": {
			String id = need(p, "category");
			Set<String> sent = new HashSet<>(split(p.get("ids"), ","));
			Map<String, Object> cat = categories.stream().filter(c -> id.equals(c.get("id")) && in(c, u.country)).findFirst().orElse(null);
			Map<String, Object> c = cat != null ? category(cat, byCategory(id), sent, true, u, null)
					: category(map("id", id, "name", id, "local", locals(u.country).contains(id), "search", !locals(u.country).contains(id)), byText(id), sent, true, u, null);
			return map("categories", List.of(c));
		}
		case "/similar": {
			String cluster = need(p, "cluster"), article = p.get("article");
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> a : articles) {
				if (cluster.equals(a.get("clusterId")) && !a.get("id").equals(article)) {
					list.add(article(a, true, u));
				}
			}
			if (list.isEmpty()) {
				throw new NoSuchElementException("no similar articles in " + cluster);
			}
			return map("categories", List.of(map("id", cluster, "articles", list)));
		}
		case "/config":
			return map("config", tenant(need(p, "country")));
		case "/loyalty":
			u.points.addAll(split(p.get("loyaltypoints"), ","));
			return loyalty(u, new LinkedHashMap<>());
		case "/vote": {
			String id = need(p, "article"), answer = need(p, "answer");
			Map<String, Object> a = articles.stream().filter(o -> id.equals(o.get("id")) && tally.containsKey(id)).findFirst()
					.orElseThrow(() -> new NoSuchElementException("no vote " + id));
			if (!answer.matches("[01]")) {
				throw new IllegalArgumentException("answer must be 0 or 1");
			}
			Long old = u.votes.put(id, Long.valueOf(answer));
			if (old != null) {
				tally.get(id)[old.intValue()]--;
			}
			tally.get(id)[Integer.parseInt(answer)]++;
			u.email = p.getOrDefault("email", u.email);
			u.deviceToken = p.getOrDefault("devicetoken", u.deviceToken);
			return map("categories", List.of(map("id", "VOTE", "articles", List.of(article(a, true, u)))));
		}
		case "/premium":
			u.premium = Integer.parseInt(need(p, "premium"));
			return map("premium", String.valueOf(u.premium));
		case "/devicetoken":
			u.deviceToken = need(p, "devicetoken");
			u.premium = Math.max(u.premium, Integer.parseInt(p.getOrDefault("premium", "0")));
			return map("premium", String.valueOf(u.premium));
		case "/notify":
			u.notify = p.get("notify");
			u.deviceToken = p.get("devicetoken");
			u.email = p.get("email");
			return map("accessToken", p.get("accesstoken"));
		}
		throw new NoSuchElementException("unknown path " + path);
	}

	/** The full load: the user's categories of the asked country, changed as the request says. */
	private Object articles(Map<String, String> p) {
		String country = need(p, "country");
		Map<String, Object> cfg = tenant(country);
		String token = p.getOrDefault("accesstoken", UUID.randomUUID().toString());
		User u = users.computeIfAbsent(token, t -> new User());
		u.country = country;
		u.logins++;
		List<String> locals = locals(country);
		u.removed.addAll(split(p.get("removecategories"), "\\|"));
		u.removed.removeAll(split(p.get("addcategories"), "\\|"));
		u.searches.removeAll(split(p.get("removesearch"), "\\|"));
		u.locals.removeAll(split(p.get("removelocal"), "\\|"));
		String search = p.get("addsearch"), local = p.get("addlocal");
		if (search != null && !search.isEmpty() && !u.searches.contains(search)) {
			u.searches.add(search);
		}
		if (local != null && !local.isEmpty() && !u.locals.contains(local)) {
			if (!locals.contains(local)) {
				throw new IllegalArgumentException("unknown local category " + local);
			}
			u.locals.add(local);
		}
		if (p.get("readids") != null) {
			u.read = new ArrayList<>(split(p.get("readids"), ","));
		}
		u.points.addAll(split(p.get("loyaltypoints"), ","));
		u.purchase = p.getOrDefault("inapppurchase", u.purchase);
		u.event = p.getOrDefault("eventsubscription", u.event);
		u.usage = p.getOrDefault("categoryusage", u.usage);
		boolean longSummary = !"false".equals(p.get("longsummary"));
		String first = p.get("articleid") == null ? null : p.get("articleid").replaceFirst("^_", "");

		List<Map<String, Object>> cats = new ArrayList<>();
		List<Object> ignored = new ArrayList<>();
		for (Map<String, Object> c : categories) {
			if (!in(c, country)) {
				continue;
			}
			if (u.removed.contains(c.get("name"))) {
				ignored.add(category(c, a -> false, Set.of(), longSummary, u, null));
			} else {
				// the app opens the first category on a linked article, so that category holds it too
				Predicate<Map<String, Object>> f = byCategory((String) c.get("id"));
				cats.add(category(c, cats.isEmpty() ? f.or(a -> a.get("id").equals(first)) : f, Set.of(), longSummary, u, first));
			}
		}
		for (String l : u.locals) {
			cats.add(category(map("id", l, "name", l, "local", true), byText(l), Set.of(), longSummary, u, first));
		}
		if (u.locals.isEmpty()) {
			cats.add(map("id", "LOCAL", "name", settings.get("localInputName"), "local", true, "input", true));
		}
		for (String s : u.searches) {
			cats.add(category(map("id", s, "name", s, "search", true), byText(s), Set.of(), longSummary, u, first));
		}
		if (!cats.isEmpty()) {
			cats.get(0).put("read", u.read);
		}
		Map<String, Object> codes = new LinkedHashMap<>();
		countries.forEach((k, v) -> codes.put(k, ((Map<?, ?>) v).get("name")));

		Map<String, Object> r = new LinkedHashMap<>(settings);
		r.remove("localInputName");
		r.putAll(map("accessToken", token, "numlogin", u.logins, "country", country, "premium", String.valueOf(u.premium),
				"premiumcontent", u.purchase != null, "oauth", u.oauth, "suggest", "$SERVER/suggest?q=", "wikipedia", ((Map<?, ?>) countries.get(country)).get("language"),
				"shareserver", "$SERVER", "ad", u.premium > 0 ? null : adSettings,
				"config", cfg.get("lastconfig").equals(p.get("lastconfig")) ? null : cfg,
				"categories", cats, "ignoredcategories", ignored, "countries", map("map", codes), "localcategories", locals));
		Map<?, ?> ev = (Map<?, ?>) ((Map<?, ?>) countries.get(country)).get("event");
		if (ev != null) { // the edition's event goes out until the user answers it; a yes is thanked with its message
			if (u.event == null || !u.event.endsWith("=" + ev.get("name"))) {
				r.put("event", ev);
			}
			if (("event=" + ev.get("name")).equals(p.get("eventsubscription"))) {
				r.put("message", ev.get("thanks"));
			}
		}
		return loyalty(u, r);
	}

	private Map<String, Object> loyalty(User u, Map<String, Object> r) {
		long all = articles.stream().filter(a -> a.get("loyaltyPoint") != null).count();
		long found = articles.stream().filter(a -> u.points.contains(a.get("loyaltyPoint"))).count();
		r.put("loyaltyPoints", found);
		r.put("missingPoints", all - found);
		return r;
	}

	/** A copy of the category with its next articles: the first match of each cluster, not in sent, at most PAGE. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> category(Map<String, Object> c, Predicate<Map<String, Object>> f, Set<String> sent, boolean longSummary, User u, String first) {
		Map<String, Object> r = new LinkedHashMap<>(c);
		r.remove("countries");
		List<Map<String, Object>> leads = new ArrayList<>();
		Set<Object> clusters = new HashSet<>();
		for (Map<String, Object> a : articles) {
			if (f.test(a) && clusters.add(a.getOrDefault("clusterId", a.get("id"))) && !sent.contains(a.get("id"))) {
				leads.add(a);
			}
		}
		leads.sort(Comparator.comparing(a -> !a.get("id").equals(first)));
		List<Object> list = new ArrayList<>();
		for (Map<String, Object> a : leads.subList(0, Math.min(PAGE, leads.size()))) {
			list.add(article(a, longSummary, u));
		}
		r.put("articles", list);
		r.put("moreArticles", leads.size() > PAGE);
		if (c.get("categories") != null) { // sub-categories bring their own articles
			List<Object> subs = new ArrayList<>();
			for (Object s : (List<?>) c.get("categories")) {
				subs.add(category((Map<String, Object>) s, byCategory((String) ((Map<?, ?>) s).get("id")), sent, longSummary, u, null));
			}
			r.put("categories", subs);
		}
		return r;
	}

	/** A copy of the article as the app reads it: vote tally in percent, this user's answer, summary cut unless long. */
	private Map<String, Object> article(Map<String, Object> a, boolean longSummary, User u) {
		Map<String, Object> r = new LinkedHashMap<>(a);
		r.remove("cat");
		r.remove("tally");
		r.put("size", a.get("clusterId") == null ? 1 : articles.stream().filter(o -> a.get("clusterId").equals(o.get("clusterId"))).count());
		String s = (String) a.get("summary");
		if (!longSummary && s != null && s.length() > 160) {
			r.put("summary", s.substring(0, s.lastIndexOf(' ', 160)) + " …");
		}
		long[] t = tally.get(a.get("id"));
		if (t != null) {
			long total = t[0] + t[1], yes = total == 0 ? 0 : Math.round(100.0 * t[0] / total);
			r.put("voteresult", List.of(yes, total == 0 ? 0 : 100 - yes));
			r.put("votetotal", total);
			r.put("myvote", u.votes.getOrDefault(a.get("id"), -1L));
		}
		return r;
	}

	private Map<String, Object> tenant(String country) {
		Object c = countries.get(country);
		if (c == null) {
			throw new IllegalArgumentException("unknown country " + country);
		}
		Map<String, Object> r = new LinkedHashMap<>(tenant);
		r.put("shortname", country);
		r.put("lastconfig", country + "-" + Integer.toHexString(json(r).hashCode()));
		return r;
	}

	/** JsonAdView's request: the next ad of the asked zone in turn, else of the default zone "". */
	private Object ad(Map<String, String> p) {
		if (!"adsummary".equals(p.get("adtype")) || !need(p, "screen").matches("\\d+x\\d+x[\\d.]+")) {
			throw new IllegalArgumentException("bad ad request");
		}
		String zone = p.getOrDefault("zone", "");
		List<Map<String, Object>> list = new ArrayList<>();
		for (String z : new String[] { zone, "" }) {
			if (list.isEmpty()) {
				ads.stream().filter(a -> z.equals(a.get("zone"))).forEach(list::add);
			}
		}
		int turn = adTurn.merge(zone, 1, Integer::sum) - 1;
		Map<String, Object> a = list.get(turn % list.size());
		Map<String, Object> r = map("image", a.get("image"), "link", a.get("link"),
				"track", "$SERVER/t/view?ad=" + a.get("id") + "&zone=" + zone, "trackclick", "$SERVER/t/click?ad=" + a.get("id"));
		if (Boolean.TRUE.equals(a.get("xl"))) {
			r.put("xl", true);
		}
		return r;
	}

	private Predicate<Map<String, Object>> byCategory(String id) {
		return a -> ((List<?>) a.get("cat")).contains(id);
	}

	/** Articles whose title, topic, summary or pages hold the term, ignoring case. */
	private Predicate<Map<String, Object>> byText(String term) {
		String t = term.toLowerCase(Locale.ROOT);
		return a -> (a.get("title") + " " + a.get("topic") + " " + a.get("summary") + " " + a.get("html")).toLowerCase(Locale.ROOT).contains(t);
	}

	private boolean in(Map<String, Object> c, String country) {
		return ((List<?>) c.get("countries")).contains(country);
	}

	@SuppressWarnings("unchecked")
	private List<String> locals(String country) {
		Object c = countries.get(country);
		return c == null ? List.of() : (List<String>) ((Map<?, ?>) c).get("locals");
	}

	private static String need(Map<String, String> p, String name) {
		String v = p.get(name);
		if (v == null || v.isEmpty()) {
			throw new IllegalArgumentException("missing parameter " + name);
		}
		return v;
	}

	private static List<String> split(String s, String regex) {
		return s == null || s.isEmpty() ? List.of() : Arrays.asList(s.split(regex));
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		for (String kv : split(s, "&")) {
			int i = kv.indexOf('=');
			m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	// A small JSON reader and writer: objects are LinkedHashMaps, arrays Lists, numbers Long or Double.
	static Object parse(String s) {
		int[] p = { 0 };
		return value(s, p);
	}

	private static Object value(String s, int[] p) {
		while (Character.isWhitespace(s.charAt(p[0]))) {
			p[0]++;
		}
		char c = s.charAt(p[0]);
		if (c == '{' || c == '[') {
			Map<String, Object> m = new LinkedHashMap<>();
			List<Object> l = new ArrayList<>();
			p[0]++;
			while (true) {
				while (Character.isWhitespace(s.charAt(p[0]))) {
					p[0]++;
				}
				if (s.charAt(p[0]) == ',') {
					p[0]++;
				} else if (s.charAt(p[0]) == '}' || s.charAt(p[0]) == ']') {
					p[0]++;
					return c == '{' ? m : l;
				} else if (c == '[') {
					l.add(value(s, p));
				} else {
					String k = (String) value(s, p);
					p[0] = s.indexOf(':', p[0]) + 1;
					m.put(k, value(s, p));
				}
			}
		}
		if (c == '"') {
			StringBuilder b = new StringBuilder();
			while ((c = s.charAt(++p[0])) != '"') {
				if (c == '\\') {
					c = s.charAt(++p[0]);
					if (c == 'u') {
						c = (char) Integer.parseInt(s.substring(p[0] + 1, p[0] + 5), 16);
						p[0] += 4;
					} else if ("bfnrt".indexOf(c) >= 0) {
						c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
					}
				}
				b.append(c);
			}
			p[0]++;
			return b.toString();
		}
		int start = p[0];
		while (p[0] < s.length() && ",]} \t\r\n".indexOf(s.charAt(p[0])) < 0) {
			p[0]++;
		}
		String t = s.substring(start, p[0]);
		return t.equals("null") ? null : t.equals("true") || t.equals("false") ? (Object) Boolean.valueOf(t)
				: t.matches("-?\\d+") ? (Object) Long.valueOf(t) : Double.valueOf(t);
	}

	static String json(Object o) {
		if (o instanceof String) {
			StringBuilder b = new StringBuilder("\"");
			for (char c : ((String) o).toCharArray()) {
				b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			}
			return b.append('"').toString();
		}
		StringJoiner j;
		if (o instanceof Map) {
			j = new StringJoiner(",", "{", "}");
			((Map<?, ?>) o).forEach((k, v) -> j.add(json(k) + ":" + json(v)));
		} else if (o instanceof Collection || o instanceof Object[]) {
			j = new StringJoiner(",", "[", "]");
			(o instanceof Object[] ? Arrays.asList((Object[]) o) : (Collection<?>) o).forEach(v -> j.add(json(v)));
		} else {
			return String.valueOf(o);
		}
		return j.toString();
	}
}
