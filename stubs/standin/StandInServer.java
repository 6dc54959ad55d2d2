/*
 * Stand-in for the app's data server (data.example, m.appdata.example) and its image host
 * (imgsrc.hubblesite.org), which can't be had here. The app keeps its URLs; the JVM's proxy
 * settings (http.proxyHost, http.proxyPort) send its requests here, so each request URI is absolute.
 * Answers are computed from catalogue.txt (id, tab, title) and the files in images/.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class StandInServer implements HttpHandler {
	public static final int PAGE_SIZE = 3;
	public static final String IMAGES = "http://imgsrc.hubblesite.org/hu/db/images/";
	/** The seven sizes, in the order of the viewer's slots and of the act=checkall answer. */
	static final String[] SIZES = { "small_web.jpg", "web.jpg", "large_web.jpg", "web_print.jpg",
		"pdf.pdf", "full_jpg.jpg", "full_tif.tif" };
	/** The item tags of the same sizes ("" where an item has no tag for that size). */
	static final String[] TAGS = { "Small", "Medium", "Large", "large_with_title", "pdf",
		"hight_quality_jpg", "hight_quality_tif" };

	private final File m_dir;
	private final List<String[]> m_catalogue = new ArrayList<String[]>();

	StandInServer(File dir) throws IOException {
		m_dir = dir;
		for (String line : Files.readAllLines(new File(dir, "catalogue.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.contains("\t")) m_catalogue.add(line.split("\t", 2));
		}
	}

	/** Serves dir (holding catalogue.txt and images/) on 127.0.0.1 at the given port, 0 for any free one. */
	public static HttpServer start(File dir, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new StandInServer(dir));
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		String query = uri.getQuery() == null ? "" : uri.getQuery();
		if (path.equals("/data/hubblesite/index.php")) {
			String act = param(query, "act");
			if ("gettotal".equals(act)) {
				send(exchange, 200, "text/plain", String.valueOf((m_catalogue.size() + PAGE_SIZE - 1) / PAGE_SIZE).getBytes());
				return;
			} else if ("docache".equals(act)) {
				send(exchange, 200, "text/xml", page(param(query, "page")).getBytes(StandardCharsets.UTF_8));
				return;
			} else if ("checkall".equals(act)) {
				send(exchange, 200, "text/plain", checkall(param(query, "id")).getBytes());
				return;
			}
		} else if (path.startsWith("/hu/db/images/")) {
			File file = new File(new File(m_dir, "images"), path.substring("/hu/db/images/".length()));
			if (file.getParentFile().getName().equals("images") && file.isFile()) {
				// Not image/*: on the JVM URL.getContent() would turn that into an image producer.
				send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
				return;
			}
		}
		send(exchange, 404, "text/plain", "not found".getBytes());
	}

	/** pr2010009a gives hs-2010-09-a, as the viewer names an image's files; null for another form. */
	static String fileBase(String id) {
		if (id == null || !id.matches("pr\\d{7}[a-z]")) return null;
		return "hs-" + id.substring(2, 6) + "-" + id.substring(7, 9) + "-" + id.substring(9, 10);
	}

	private boolean exists(String base, int slot) {
		return base != null && new File(new File(m_dir, "images"), base + "-" + SIZES[slot]).isFile();
	}

	private String checkall(String id) {
		String base = fileBase(id);
		StringBuilder answer = new StringBuilder();
		for (int slot = 0; slot < SIZES.length; slot++) {
			answer.append(slot > 0 ? "," : "").append(exists(base, slot));
		}
		return answer.toString();
	}

	private String page(String number) {
		int page;
		try {
			page = Integer.parseInt(number);
		} catch (NumberFormatException e) {
			page = 0;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<hubble>\n");
		xml.append("<total>").append(m_catalogue.size()).append("</total>\n");
		for (int i = (page - 1) * PAGE_SIZE; page > 0 && i < page * PAGE_SIZE && i < m_catalogue.size(); i++) {
			String[] entry = m_catalogue.get(i);
			String base = fileBase(entry[0]);
			xml.append("<item>\n");
			tag(xml, "id", entry[0]);
			tag(xml, "title", entry[1]);
			tag(xml, "link", IMAGES + base + "-" + SIZES[1]);
			tag(xml, "thumb", IMAGES + base + "-" + SIZES[0]);
			for (int slot = 0; slot < SIZES.length; slot++) {
				if (exists(base, slot)) tag(xml, TAGS[slot], IMAGES + base + "-" + SIZES[slot]);
			}
			xml.append("</item>\n");
		}
		return xml.append("</hubble>\n").toString();
	}

	private static void tag(StringBuilder xml, String name, String text) {
		String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		xml.append('<').append(name).append('>').append(escaped).append("</").append(name).append(">\n");
	}

	private static String param(String query, String name) {
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
		}
		return null;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
