/*
 * Stands in for the publisher's catalogue web service: the JSON services the app reaches through
 * JsonServiceOperation.buildUrl (R.string.serviceDomain + servicePath, or a document's url, + the
 * service file name such as WSCollection.json) and the images its replies point at.
 *
 * It listens on 127.0.0.1 only and answers from the small catalogue in stubs/server/data (or the
 * folder named by -Dcatalog.data): collection.json, documents/<name>.json (one issue each: pages with
 * links and media, articles), accounts.json, products.json, messages.json, ads.json, feeds.json,
 * images/*.png and web/*.html. "$SERVER" in the data becomes http://127.0.0.1:<port>. Link and media
 * rectangles are kept as fractions of the page and scaled to the pageSize/landscapePageSize asked
 * (in landscape, to the page's half of a two-page spread).
 * Each reply is computed from the request: a document's "authorized" from the subscriber's
 * entitlements (subscriberId -> account), the subscriber found by e-mail (mode=createAccount makes
 * one, in memory only), page N of WSPageLinks, the article asked, search over article texts. The
 * stores are stand-ins that never pay, so a purchase or restore is always refused; validate looks at
 * the account's in-app subscription. Every request is recorded with its query/body arguments (plus
 * "_path" and "_method") under its last path segment: requests("WSAudit.json"). hold(name) keeps a
 * service's replies back until release(name), so that a test can order replies.
 *
 * Start alone (from the project folder; port defaults to 18089, the port of R.string.serviceDomain):
 *   mvn -q dependency:build-classpath -Dmdep.outputFile=/tmp/catalog-cp.txt
 *   java -cp "$(cat /tmp/catalog-cp.txt)" stubs/server/java/com/lorsavia/stubs/CatalogServer.java [port]
 */
package com.lorsavia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class CatalogServer {
	public static final int DEFAULT_PORT = 18089;

	private final ObjectMapper mapper = new ObjectMapper();
	private final SecureRandom random = new SecureRandom();
	private final HttpServer http;
	private final ExecutorService executor;
	private final File data;
	private final String base;
	private final String servicePath;
	private final ObjectNode collection;
	private final Map<String, ObjectNode> documents = new LinkedHashMap<String, ObjectNode>();
	private final ArrayNode accounts;
	private final JsonNode products, messages, ads, feeds;
	private final Map<String, List<Map<String, String>>> requests = new ConcurrentHashMap<String, List<Map<String, String>>>();
	private final Set<String> held = new HashSet<String>();

	public static CatalogServer start(int port) {
		try {
			return new CatalogServer(port, dataDirectory());
		} catch (IOException e) {
			throw new IllegalStateException("catalogue stand-in could not start on port " + port + ": " + e, e);
		}
	}

	public static void main(String[] args) throws Exception {
		final CatalogServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				server.stop();
			}
		});
		System.out.println("Catalogue stand-in on " + server.base + server.servicePath + " (data " + server.data + "); Ctrl-C stops it");
		Thread.sleep(Long.MAX_VALUE);
	}

	private CatalogServer(int port, File data) throws IOException {
		this.data = data;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		try {
			collection = (ObjectNode) load("collection.json");
			servicePath = "/" + collection.get("collection").asText();
			for (JsonNode name : collection.get("documents")) {
				documents.put(servicePath + "/" + name.asText(), (ObjectNode) load("documents/" + name.asText() + ".json"));
			}
			accounts = (ArrayNode) load("accounts.json");
			products = load("products.json");
			messages = load("messages.json");
			ads = load("ads.json");
			feeds = load("feeds.json");
		} catch (IOException | RuntimeException e) {
			// the socket is closed by the server's own dispatcher: start it to free the port
			http.start();
			http.stop(0);
			throw e;
		}
		executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "CatalogServer");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public synchronized void hold(String serviceName) {
		held.add(serviceName);
	}

	public synchronized void release(String serviceName) {
		held.remove(serviceName);
		notifyAll();
	}

	/** The arguments of every request received so far for a service file name, e.g. "WSAudit.json". */
	public List<Map<String, String>> requests(String serviceName) {
		List<Map<String, String>> list = requests.get(serviceName);
		if (list == null && !serviceName.contains(".")) {
			list = requests.get(serviceName + ".json");
		}
		if (list == null) {
			return new ArrayList<Map<String, String>>();
		}
		synchronized (list) {
			return new ArrayList<Map<String, String>>(list);
		}
	}

	private static File dataDirectory() {
		String configured = System.getProperty("catalog.data");
		if (configured != null) {
			return new File(configured);
		}
		for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			File candidate = new File(dir, "stubs/server/data");
			if (candidate.isDirectory()) {
				return candidate;
			}
		}
		return new File("stubs/server/data");
	}

	private JsonNode load(String name) throws IOException {
		String text = new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
		return mapper.readTree(text.replace("$SERVER", base));
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> args = parseQuery(exchange.getRequestURI().getRawQuery());
			boolean post = "POST".equalsIgnoreCase(exchange.getRequestMethod());
			if (post) {
				args.putAll(parseBody(readAll(exchange.getRequestBody())));
			}
			int slash = path.lastIndexOf('/');
			String name = path.substring(slash + 1);
			String scope = path.substring(0, Math.max(slash, 0));
			record(name, args, path, exchange.getRequestMethod());
			synchronized (this) {
				while (held.contains(name)) {
					wait();
				}
			}

			if (name.endsWith(".png")) {
				sendFile(exchange, new File(data, "images/" + name), "image/png");
			} else if (name.endsWith(".html")) {
				sendFile(exchange, new File(data, "web/" + name), "text/html; charset=utf-8");
			} else {
				JsonNode reply = route(name, scope, args, post);
				if (reply == null) {
					send(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
				} else {
					prune(reply);
					String json = mapper.writeValueAsString(reply).replace("{}", "{ }");
					send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JsonNode route(String name, String scope, Map<String, String> args, boolean post) {
		ObjectNode doc = documents.get(scope);
		boolean collectionScope = scope.equals(servicePath) || scope.isEmpty();
		if (doc == null && !collectionScope) {
			return null;
		}
		ObjectNode account = accountById(args.get("subscriberId"));
		switch (name) {
		case "WSCollection.json":
			return wrap("CollectionMetadata", collection(account));
		case "WSDocument.json":
			return doc == null ? null : wrap("DocumentDetails", details(doc, account, true));
		case "WSPages.json":
			return doc == null ? null : wrap("PagesMetadata", pages(doc, 1, pageCount(doc), args,
					!"false".equals(args.get("populateLinks")), "true".equals(args.get("pruneArticleIds"))));
		case "WSPageLinks.json": {
			int first = intArg(args, "startPage", 1);
			int last = Math.min(pageCount(doc), first + Math.max(intArg(args, "batchSize", 1), 1) - 1);
			return doc == null || first < 1 || first > last ? null : wrap("PagesMetadata", pages(doc, first, last, args, true, false));
		}
		case "WSArticle.json":
			return articles(doc, args);
		case "WSFeed.json":
			return feed(args);
		case "WSMessages.json":
			return wrap("MessageMetadata", messages(args.get("appType")));
		case "WSAdvertisement.json":
			return wrap("AdvertisementMetadata", advertisements(args));
		case "WSInAppProductList.json":
			return wrap("InAppProductsMetadata", productList());
		case "WSInAppPurchase.json":
			return wrap("PurchaseMetadata", purchase(account, args, post));
		case "WSSubscriber.json":
			return wrap("SubscriberMetadata", subscriber(args));
		case "WSAudit.json":
			return wrap("WSBase", status("success", "audit recorded for " + (doc == null ? "the collection" : scope)));
		case "WSSearch.json":
			return wrap("SearchMetadata", search(doc, args));
		case "WSBugReport.json":
			return wrap("WSBase", status("success", "bug report recorded"));
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- collection and documents

	private ObjectNode collection(ObjectNode account) {
		ObjectNode reply = status("success", "");
		reply.putAll(collection);
		ArrayNode list = reply.putArray("documents");
		ObjectNode latest = null;
		for (ObjectNode doc : documents.values()) {
			list.add(metadata(doc, account));
			if (latest == null || doc.get("digitalPublishDate").asText().compareTo(latest.get("digitalPublishDate").asText()) > 0) {
				latest = doc;
			}
		}
		reply.put("latestDocumentDetails", details(latest, account, false));
		if (account != null) {
			reply.put("subscriberId", account.get("subscriberId").asText());
		}
		reply.put("currentInAppSubscriber", subscriptionValid(account));
		return reply;
	}

	private String urlOf(ObjectNode doc) {
		for (Map.Entry<String, ObjectNode> e : documents.entrySet()) {
			if (e.getValue() == doc) {
				return e.getKey();
			}
		}
		return null;
	}

	private String nameOf(ObjectNode doc) {
		String url = urlOf(doc);
		return url.substring(url.lastIndexOf('/') + 1);
	}

	private int pageCount(ObjectNode doc) {
		return doc == null ? 0 : doc.get("pages").size();
	}

	private ObjectNode metadata(ObjectNode doc, ObjectNode account) {
		ObjectNode m = mapper.createObjectNode();
		m.put("documentId", doc.get("documentId").asInt());
		m.put("url", urlOf(doc));
		m.put("thumbnailImage", base + servicePath + "/images/cover-" + nameOf(doc) + ".png");
		m.put("authorized", authorized(doc, account));
		for (String key : new String[] { "shortTitle", "description", "loginType", "digitalPublishDate", "mobileCommerceEnabled" }) {
			if (doc.has(key)) {
				m.put(key, doc.get(key));
			}
		}
		return m;
	}

	private ObjectNode details(ObjectNode doc, ObjectNode account, boolean withArticles) {
		ObjectNode d = status("success", "");
		d.putAll(metadata(doc, account));
		d.put("numPages", pageCount(doc));
		for (String key : new String[] { "title", "initialPage", "coverSize", "referrers", "accessDeniedMsg" }) {
			if (doc.has(key)) {
				d.put(key, doc.get(key));
			}
		}
		if (withArticles) {
			ArrayNode list = d.putArray("articles");
			for (JsonNode article : doc.get("articles")) {
				list.add(article(article, false));
			}
		}
		return d;
	}

	/** Free issues are open to all; others only to an account entitled to them (or, when sold in-app, with a running subscription). */
	private boolean authorized(ObjectNode doc, ObjectNode account) {
		String loginType = doc.get("loginType").asText();
		if ("NO_LOGIN".equals(loginType)) {
			return true;
		}
		if (account == null) {
			return false;
		}
		for (JsonNode id : account.path("entitlements")) {
			if (id.asInt() == doc.get("documentId").asInt()) {
				return true;
			}
		}
		return "ECOMMERCE_INAPP_LOGIN".equals(loginType) && subscriptionValid(account);
	}

	private boolean subscriptionValid(ObjectNode account) {
		JsonNode sub = account == null ? null : account.get("subscription");
		return sub != null && LocalDate.now().toString().compareTo(sub.get("endDate").asText()) <= 0;
	}

	// ---------------------------------------------------------------- pages, links, media

	private ObjectNode pages(ObjectNode doc, int first, int last, Map<String, String> args, boolean withLinks, boolean pruneArticleIds) {
		JsonNode coverSize = doc.get("coverSize");
		int[] portrait = size(args.get("pageSize"), coverSize);
		int[] landscape = size(args.get("landscapePageSize"), coverSize);
		List<String> articleIds = new ArrayList<String>();
		for (JsonNode article : doc.get("articles")) {
			articleIds.add(article.get("articleId").asText());
		}
		String url = urlOf(doc);
		String name = nameOf(doc);
		int count = pageCount(doc);

		ObjectNode reply = status("success", "");
		reply.put("documentUrl", url);
		reply.put("documentLastModified", doc.get("lastModified").asLong());
		reply.put("coverSize", coverSize);
		reply.put("morePages", last < count);
		reply.put("hasLowResImages", false);
		ArrayNode order = reply.putArray("readingOrder");
		ArrayNode list = reply.putArray("pages");
		for (int n = first; n <= last; n++) {
			order.add(n);
			JsonNode src = doc.get("pages").get(n - 1);
			ObjectNode page = list.addObject();
			page.put("pageNumber", n);
			page.put("folio", src.has("folio") ? src.get("folio").asText() : String.valueOf(n));
			page.put("image", base + url + "/mobile2/page-" + ((n - 1) % 4 + 1) + ".png");
			page.put("tnImage", base + url + "/mobile_tn2/tn-" + ((n - 1) % 4 + 1) + ".png");
			page.put("tnImage2", base + url + "/mobile_tn/tn-" + ((n - 1) % 4 + 1) + ".png");
			page.put("imageSize", coverSize);
			page.put("shareUrl", base + url + "?page=" + n);
			// the cover stands alone, then pages pair up: 2-3, 4-5, ...
			ArrayNode spread = page.putArray("spread");
			int left = n == 1 ? 1 : n - (n % 2 == 0 ? 0 : 1);
			spread.add(left);
			if (left > 1 && left + 1 <= count) {
				spread.add(left + 1);
			}
			ArrayNode ids = mapper.createArrayNode();
			for (JsonNode id : src.path("articleIds")) {
				if (!pruneArticleIds || articleIds.contains(id.asText())) {
					ids.add(id.asText());
				}
			}
			if (ids.size() > 0) {
				page.put("articleIds", ids);
			}
			page.put("hasLinks", src.path("links").size() > 0);
			// landscape boxes are those of the whole spread: a page of a two-page spread takes half
			// of its width, the right-hand page the right half (as the app's AltPageAdapter lays
			// the spread's pages side by side)
			int[] box = spread.size() == 2 ? new int[] { landscape[0] / 2, landscape[1] } : landscape;
			int shift = n == left ? 0 : box[0];
			ArrayNode links = page.putArray("links");
			ArrayNode landscapeLinks = page.putArray("landscapeLinks");
			if (withLinks) {
				for (JsonNode link : src.path("links")) {
					links.add(link(link, portrait, 0));
					landscapeLinks.add(link(link, box, shift));
				}
			}
			ArrayNode media = page.putArray("media");
			ArrayNode landscapeMedia = page.putArray("landscapeMedia");
			for (JsonNode m : src.path("media")) {
				media.add(media(m, portrait, 0));
				landscapeMedia.add(media(m, box, shift));
			}
		}
		return reply;
	}

	private static int[] size(String arg, JsonNode fallback) {
		if (arg != null && arg.matches("\\d+x\\d+")) {
			String[] wh = arg.split("x");
			return new int[] { Integer.parseInt(wh[0]), Integer.parseInt(wh[1]) };
		}
		return new int[] { fallback.get("x").asInt(), fallback.get("y").asInt() };
	}

	private ObjectNode link(JsonNode src, int[] box, int shift) {
		ObjectNode l = mapper.createObjectNode();
		l.put("linkId", src.get("linkId").asInt());
		if (src.has("link")) {
			l.put("link", src.get("link").asText());
		}
		l.put("alt", src.path("alt").asText());
		l.put("x", shift + (int) Math.round(src.get("x").asDouble() * box[0]));
		l.put("y", (int) Math.round(src.get("y").asDouble() * box[1]));
		l.put("x2", shift + (int) Math.round(src.get("x2").asDouble() * box[0]));
		l.put("y2", (int) Math.round(src.get("y2").asDouble() * box[1]));
		l.put("adjW", 1.0f);
		l.put("adjH", 1.0f);
		l.put("destPageNumber", src.path("page").asInt(-1));
		return l;
	}

	private ObjectNode media(JsonNode src, int[] box, int shift) {
		ObjectNode m = mapper.createObjectNode();
		for (String key : new String[] { "url", "popupType", "title", "closeButtonPosition" }) {
			if (src.has(key)) {
				m.put(key, src.get(key).asText());
			}
		}
		m.put("x", (float) (shift + src.path("x").asDouble() * box[0]));
		m.put("y", (float) (src.path("y").asDouble() * box[1]));
		m.put("w", (int) Math.round(src.path("w").asDouble() * box[0]));
		m.put("h", (int) Math.round(src.path("h").asDouble() * box[1]));
		return m;
	}

	// ---------------------------------------------------------------- articles, feeds, search

	private ObjectNode article(JsonNode src, boolean withBody) {
		ObjectNode a = mapper.createObjectNode();
		Iterator<Map.Entry<String, JsonNode>> fields = src.getFields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> f = fields.next();
			if (withBody || !(f.getKey().equals("articleBody") || f.getKey().equals("media"))) {
				a.put(f.getKey(), f.getValue());
			}
		}
		return a;
	}

	private JsonNode articles(ObjectNode doc, Map<String, String> args) {
		String articleId = args.get("articleId");
		List<ObjectNode> scope = doc != null ? Collections.singletonList(doc) : new ArrayList<ObjectNode>(documents.values());
		if (articleId != null) {
			for (ObjectNode d : scope) {
				for (JsonNode article : d.get("articles")) {
					if (articleId.equals(article.get("articleId").asText())) {
						return wrap("ArticleData", article(article, true));
					}
				}
			}
			return null;
		}
		boolean withBody = !"false".equals(args.get("includeContents"));
		ArrayNode list = mapper.createArrayNode();
		for (ObjectNode d : scope) {
			for (JsonNode article : d.get("articles")) {
				list.add(article(article, withBody));
			}
		}
		return wrap("linked-list", list);
	}

	private JsonNode feed(Map<String, String> args) {
		String articleId = args.get("articleId");
		if (articleId != null) {
			for (JsonNode f : feeds) {
				for (JsonNode article : f.get("articles")) {
					if (articleId.equals(article.get("articleId").asText())) {
						return wrap("ArticleData", article(article, true));
					}
				}
			}
			return null;
		}
		int batch = intArg(args, "batchSize", Integer.MAX_VALUE);
		ArrayNode list = mapper.createArrayNode();
		for (JsonNode f : feeds) {
			ObjectNode feed = list.addObject();
			feed.put("title", f.get("title").asText());
			ArrayNode articles = feed.putArray("articles");
			for (JsonNode article : f.get("articles")) {
				if (articles.size() < batch) {
					articles.add(article(article, false));
				}
			}
		}
		return wrap("linked-list", list);
	}

	private ObjectNode search(ObjectNode doc, Map<String, String> args) {
		String query = args.get("searchQuery") == null ? "" : args.get("searchQuery").trim().toLowerCase();
		int max = intArg(args, "maxCharacters", 30);
		ArrayNode results = mapper.createArrayNode();
		for (ObjectNode d : doc != null ? Collections.singletonList(doc) : new ArrayList<ObjectNode>(documents.values())) {
			for (JsonNode article : d.get("articles")) {
				String text = (article.path("title").asText() + " " + article.path("teaser").asText() + " "
						+ article.path("articleBody").asText().replaceAll("<[^>]*>", " ")).replaceAll("\\s+", " ");
				int at = query.isEmpty() ? -1 : text.toLowerCase().indexOf(query);
				if (at >= 0) {
					ObjectNode hit = results.addObject();
					hit.put("articleId", article.get("articleId").asText());
					hit.put("title", article.path("title").asText());
					hit.put("documentUrl", urlOf(d));
					hit.put("firstPageNumber", article.path("firstPageNumber").asInt());
					int from = Math.max(0, Math.min(at, text.length() - max));
					hit.put("excerpt", text.substring(from, Math.min(text.length(), from + max)));
				}
			}
		}
		ObjectNode reply = status("success", results.size() + " hits");
		reply.put("results", results);
		return reply;
	}

	// ---------------------------------------------------------------- messages, ads, products

	private ObjectNode messages(String appType) {
		ObjectNode reply = status("success", "");
		ArrayNode list = reply.putArray("messages");
		for (JsonNode m : messages) {
			if (appType == null || !m.has("appType") || appType.equals(m.get("appType").asText())) {
				ObjectNode copy = list.addObject();
				copy.putAll((ObjectNode) m);
				copy.remove("appType");
			}
		}
		return reply;
	}

	/** returntype=all gives every ad; otherwise only those of the type asked (default "banner"). */
	private ObjectNode advertisements(Map<String, String> args) {
		boolean all = "all".equals(args.get("returntype"));
		String type = args.get("type") == null ? "banner" : args.get("type");
		ObjectNode reply = status("success", "");
		ArrayNode list = reply.putArray("advertisements");
		ArrayNode assets = reply.putArray("assets");
		for (JsonNode ad : ads) {
			if (all || type.equals(ad.path("type").asText())) {
				ObjectNode copy = list.addObject();
				copy.putAll((ObjectNode) ad);
				copy.remove("type");
				copy.put("offline", 0);
				assets.add(ad.get("imageLink").asText());
			}
		}
		return reply;
	}

	/** Every issue sold in-app gets its single-issue products and the collection's subscriptions. */
	private ObjectNode productList() {
		ObjectNode reply = status("success", "");
		reply.put("androidNonce", random.nextLong());
		ArrayNode list = reply.putArray("documentData");
		for (ObjectNode doc : documents.values()) {
			if (!"ECOMMERCE_INAPP_LOGIN".equals(doc.get("loginType").asText())) {
				continue;
			}
			int id = doc.get("documentId").asInt();
			ObjectNode entry = list.addObject();
			entry.put("documentUrl", urlOf(doc));
			ArrayNode items = entry.putArray("products");
			for (JsonNode p : products) {
				if (!p.has("documentId") || p.get("documentId").asInt() == id) {
					ObjectNode item = items.addObject();
					item.put("productId", p.get("productId").asText());
					item.put("productType", p.get("productType").asText());
					item.put("basename", p.get("productId").asText());
					item.put("documentId", id);
					item.put("documentUrl", urlOf(doc));
				}
			}
		}
		return reply;
	}

	// ---------------------------------------------------------------- subscribers and purchases

	private synchronized ObjectNode accountById(String subscriberId) {
		for (JsonNode a : accounts) {
			if (subscriberId != null && subscriberId.equals(a.get("subscriberId").asText())) {
				return (ObjectNode) a;
			}
		}
		return null;
	}

	private synchronized ObjectNode subscriber(Map<String, String> args) {
		String email = args.get("emailAddress") == null ? "" : args.get("emailAddress").trim();
		String phoneId = args.get("phoneId");
		String mode = args.get("mode");
		ObjectNode account = null;
		for (JsonNode a : accounts) {
			boolean match = email.isEmpty() ? phoneId != null && contains(a.path("devices"), phoneId)
					: email.equalsIgnoreCase(a.get("emailAddress").asText());
			if (match) {
				account = (ObjectNode) a;
			}
		}
		if ("createAccount".equals(mode)) {
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				return subscriberReply("failure", "invalidEmail: " + email, null, false);
			}
			if (account != null) {
				return subscriberReply("failure", "accountExists: " + email, account, true);
			}
			int next = 1000;
			for (JsonNode a : accounts) {
				next = Math.max(next, Integer.parseInt(a.get("subscriberId").asText().replaceAll("\\D", "")));
			}
			account = accounts.addObject();
			account.put("subscriberId", "S-" + (next + 1));
			account.put("emailAddress", email);
			account.putArray("entitlements");
			account.putArray("devices");
			addDevice(account, phoneId);
			return subscriberReply("success", "account created", account, false);
		}
		if (account == null) {
			return subscriberReply("failure", "noSubscriber: " + (email.isEmpty() ? "this device" : email), null, false);
		}
		ArrayNode devices = account.has("devices") ? (ArrayNode) account.get("devices") : account.putArray("devices");
		if (phoneId != null && !contains(devices, phoneId) && account.has("maxDevices")
				&& devices.size() >= account.get("maxDevices").asInt()) {
			return subscriberReply("failure", "deviceLimitReached: at most " + account.get("maxDevices").asInt() + " device(s) per account", account, true);
		}
		addDevice(account, phoneId);
		return subscriberReply("success", "", account, true);
	}

	private ObjectNode subscriberReply(String status, String message, ObjectNode account, boolean found) {
		ObjectNode reply = status(status, message);
		if (account != null) {
			reply.put("subscriberId", account.get("subscriberId").asText());
		}
		reply.put("foundExistingSubscriber", found);
		return reply;
	}

	private static boolean contains(JsonNode list, String value) {
		for (JsonNode v : list) {
			if (v.asText().equals(value)) {
				return true;
			}
		}
		return false;
	}

	private static void addDevice(ObjectNode account, String phoneId) {
		ArrayNode devices = account.has("devices") ? (ArrayNode) account.get("devices") : account.putArray("devices");
		if (phoneId != null && !contains(devices, phoneId)) {
			devices.add(phoneId);
		}
	}

	/**
	 * mode=validate answers from the account's in-app subscription. A purchase (POST), a restore or a
	 * receipt check needs the store to confirm a payment; the stores here are stand-ins that never
	 * took one, so the server refuses them.
	 */
	private ObjectNode purchase(ObjectNode account, Map<String, String> args, boolean post) {
		String mode = args.get("mode");
		if (!post && "validate".equals(mode)) {
			JsonNode sub = account == null ? null : account.get("subscription");
			if (sub == null) {
				return subscriberReply("failure", "noSubscription: nothing to validate", account, account != null);
			}
			ObjectNode reply = subscriberReply(subscriptionValid(account) ? "success" : "failure",
					subscriptionValid(account) ? "subscription valid" : "subscriptionExpired: " + sub.get("endDate").asText(), account, true);
			reply.put("startDate", sub.get("startDate").asText());
			reply.put("endDate", sub.get("endDate").asText());
			ObjectNode verified = reply.putArray("verifiedPurchases").addObject();
			verified.put("productId", sub.get("productId").asText());
			return reply;
		}
		String store = args.get("store") == null ? "the" : args.get("store");
		String what = args.get("productId") == null ? "this device" : args.get("productId");
		return subscriberReply("failure", "notPaid: " + store + " store reported no payment for " + what, account, account != null);
	}

	// ---------------------------------------------------------------- helpers

	private ObjectNode status(String status, String message) {
		ObjectNode node = mapper.createObjectNode();
		node.put("status", status);
		node.put("message", message);
		return node;
	}

	private ObjectNode wrap(String key, JsonNode value) {
		ObjectNode node = mapper.createObjectNode();
		node.put(key, value);
		return node;
	}

	/** The app reads "{}" as null, so empty objects are left out. */
	private static void prune(JsonNode node) {
		Iterator<JsonNode> it = node.iterator();
		while (it.hasNext()) {
			JsonNode child = it.next();
			if (child.isObject() && child.size() == 0) {
				it.remove();
			} else {
				prune(child);
			}
		}
	}

	private static int intArg(Map<String, String> args, String key, int fallback) {
		try {
			return Integer.parseInt(args.get(key).trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	private void record(String name, Map<String, String> args, String path, String method) {
		Map<String, String> entry = new LinkedHashMap<String, String>(args);
		entry.put("_path", path);
		entry.put("_method", method);
		List<Map<String, String>> list = requests.computeIfAbsent(name, k -> Collections.synchronizedList(new ArrayList<Map<String, String>>()));
		list.add(Collections.unmodifiableMap(entry));
	}

	private static Map<String, String> parseQuery(String raw) throws IOException {
		Map<String, String> args = new LinkedHashMap<String, String>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				args.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return args;
	}

	/** A JSON body {"PurchaseRequest":{...}} (any single wrapper key) or a flat object; else a form body. */
	private Map<String, String> parseBody(String body) throws IOException {
		Map<String, String> args = new LinkedHashMap<String, String>();
		String text = body.trim();
		if (!text.startsWith("{")) {
			return parseQuery(text);
		}
		JsonNode node = mapper.readTree(text);
		if (node.size() == 1 && node.getElements().next().isObject()) {
			node = node.getElements().next();
		}
		Iterator<Map.Entry<String, JsonNode>> fields = node.getFields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> f = fields.next();
			args.put(f.getKey(), f.getValue().isNull() ? null : f.getValue().isValueNode() ? f.getValue().asText() : f.getValue().toString());
		}
		return args;
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toString("UTF-8");
	}

	private static void sendFile(HttpExchange exchange, File file, String type) throws IOException {
		if (file.isFile()) {
			send(exchange, 200, type, Files.readAllBytes(file.toPath()));
		} else {
			send(exchange, 404, "text/plain", ("not found: " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
