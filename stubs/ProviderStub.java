/*
 * Stand-in for a data provider: the other institutions' HTTP servers that the library queries
 * cannot be had here. It answers search, scan and capabilities requests of the protocol from
 * its own small data file, stubs/units.xml, on this machine (loopback) only, on any path.
 *
 * Start: java stubs/ProviderStub.java PORT
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ProviderStub {

	private static final String UNIT_PATH = "/DataSets/DataSet/Units/Unit/";

	private final HttpServer server;
	private final List<Element> units;
	private final TreeSet<String> paths = new TreeSet<String>();

	/** Reads the units of the data file and listens on the loopback address; port 0 takes a free one. */
	public ProviderStub(int port, File data) throws Exception {
		Element dataRoot = parse(new InputSource(data.toURI().toString()));
		units = children(child(child(dataRoot, "DataSet"), "Units"));
		for (Element unit : units) {
			collectPaths(unit, UNIT_PATH.substring(0, UNIT_PATH.length() - 1));
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		ProviderStub stub = new ProviderStub(Integer.parseInt(args[0]), new File("stubs/units.xml"));
		System.out.println("Provider stand-in listening on http://localhost:" + stub.getPort() + "/");
	}

	private void handle(HttpExchange exchange) throws java.io.IOException {
		String reply;
		try {
			reply = answer(exchange, readRequest(exchange.getRequestBody()));
		} catch (Exception e) {
			reply = null;
		}
		byte[] bytes = (reply == null ? "no request of the protocol" : reply).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", reply == null ? "text/plain" : "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(reply == null ? 400 : 200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Parses the form field "query" of the POST body as the request document. */
	private Element readRequest(InputStream in) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			body.write(buffer, 0, n);
		}
		String query = null;
		for (String field : body.toString("ISO-8859-1").split("&")) {
			if (field.startsWith("query=")) {
				query = URLDecoder.decode(field.substring(6), "UTF-8");
			}
		}
		Element root = parse(new InputSource(new java.io.StringReader(query)));
		if (!root.getLocalName().equals("request") || child(root, "header") == null) {
			throw new IllegalArgumentException("not a request");
		}
		return root;
	}

	/** Computes the reply to one request; null for a request type that the protocol does not have. */
	private String answer(HttpExchange exchange, Element request) {
		Element header = child(request, "header");
		String type = text(child(header, "type"));
		String content;
		String diagnostic;
		try {
			if (type.equals("search")) {
				Element search = child(request, "search");
				Element format = child(search, "responseFormat");
				int start = Integer.parseInt(format.getAttribute("start"));
				int limit = Integer.parseInt(format.getAttribute("limit"));
				Element filter = children(child(search, "filter")).get(0);
				List<Element> hits = new ArrayList<Element>();
				for (Element unit : units) {
					if (matches(unit, filter)) {
						hits.add(unit);
					}
				}
				List<Element> page = hits.subList(Math.min(start, hits.size()), (int) Math.min((long) start + limit, hits.size()));
				StringBuilder records = new StringBuilder();
				for (Element unit : page) {
					write(unit, records);
				}
				content = contentElement(page.size(), start, hits.size(),
						"<DataSets xmlns=\"" + units.get(0).getNamespaceURI() + "\"><DataSet><Units>" + records + "</Units></DataSet></DataSets>");
				diagnostic = diagnostic("QUERY", "INFO", hits.size() + " of " + units.size() + " units match the filter");
			} else if (type.equals("scan")) {
				String path = text(child(child(request, "scan"), "concept"));
				checkPath(path);
				TreeSet<String> values = new TreeSet<String>();
				for (Element unit : units) {
					String value = value(unit, path);
					if (value != null) {
						values.add(value);
					}
				}
				content = contentElement(values.size(), 0, values.size(), "<scan>" + list("value", values) + "</scan>");
				diagnostic = diagnostic("QUERY", "INFO", values.size() + " distinct values of " + path);
			} else if (type.equals("capabilities")) {
				content = contentElement(paths.size(), 0, paths.size(), "<capabilities>" + list("concept", paths) + "</capabilities>");
				diagnostic = diagnostic("QUERY", "INFO", paths.size() + " concepts");
			} else {
				return null;
			}
		} catch (UnknownPathException e) {
			content = "";
			diagnostic = diagnostic("CONCEPT", "ERROR", "concept not held by this provider: " + e.getMessage());
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<response xmlns=\"" + request.getNamespaceURI() + "\">"
				+ "<header><version software=\"ProviderStub\">1.0</version>"
				+ "<sendTime>" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()) + "</sendTime>"
				+ "<source>" + escape("http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath()) + "</source>"
				+ "<destination>" + escape(text(child(header, "source"))) + "</destination>"
				+ "<type>" + escape(type) + "</type></header>"
				+ content
				+ "<diagnostics>" + diagnostic + "</diagnostics></response>";
	}

	/** Evaluates a filter element, a comparison or an and, or, not, andNot or orNot of filters, on one unit. */
	private boolean matches(Element unit, Element filter) {
		String op = filter.getLocalName();
		List<Element> operands = children(filter);
		if (op.equals("not")) return !matches(unit, operands.get(0));
		if (op.equals("and")) return matches(unit, operands.get(0)) && matches(unit, operands.get(1));
		if (op.equals("or")) return matches(unit, operands.get(0)) || matches(unit, operands.get(1));
		if (op.equals("andNot")) return !(matches(unit, operands.get(0)) && matches(unit, operands.get(1)));
		if (op.equals("orNot")) return !(matches(unit, operands.get(0)) || matches(unit, operands.get(1)));
		String path = filter.getAttribute("path");
		checkPath(path);
		String value = value(unit, path);
		if (op.equals("isNull")) return value == null;
		if (op.equals("isNotNull")) return value != null;
		if (value == null) return false;
		if (op.equals("in")) {
			for (Element one : operands) {
				if (compare(value, text(one)) == 0) return true;
			}
			return false;
		}
		String given = text(filter);
		if (op.equals("like")) return value.matches(("\\Q" + given + "\\E").replace("*", "\\E.*\\Q"));
		int order = compare(value, given);
		if (op.equals("equals")) return order == 0;
		if (op.equals("notEquals")) return order != 0;
		if (op.equals("lessThan")) return order < 0;
		if (op.equals("lessThanOrEquals")) return order <= 0;
		if (op.equals("greaterThan")) return order > 0;
		if (op.equals("greaterThanOrEquals")) return order >= 0;
		throw new IllegalArgumentException("unknown operator " + op);
	}

	/** Compares as numbers when both sides are numbers, else as text. */
	private static int compare(String a, String b) {
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	private void checkPath(String path) {
		if (!paths.contains(path)) {
			throw new UnknownPathException(path);
		}
	}

	/** The text that a concept path names in one unit: its child A, then B, and so on; null if missing. */
	private static String value(Element unit, String path) {
		Element e = unit;
		for (String name : path.substring(UNIT_PATH.length()).split("/")) {
			e = child(e, name);
			if (e == null) return null;
		}
		return text(e);
	}

	private void collectPaths(Element e, String path) {
		List<Element> kids = children(e);
		for (Element kid : kids) {
			collectPaths(kid, path + "/" + kid.getLocalName());
		}
		if (kids.isEmpty()) {
			paths.add(path);
		}
	}

	private static String contentElement(int count, int start, int total, String inner) {
		return "<content recordDropped=\"0\" recordCount=\"" + count + "\" recordStart=\"" + start
				+ "\" totalSearchHits=\"" + total + "\">" + inner + "</content>";
	}

	private static String diagnostic(String code, String severity, String message) {
		return "<diagnostic code=\"" + code + "\" severity=\"" + severity + "\">" + escape(message) + "</diagnostic>";
	}

	private static String list(String name, Iterable<String> values) {
		StringBuilder sb = new StringBuilder();
		for (String v : values) {
			sb.append('<').append(name).append('>').append(escape(v)).append("</").append(name).append('>');
		}
		return sb.toString();
	}

	private static void write(Element e, StringBuilder sb) {
		sb.append('<').append(e.getLocalName()).append('>');
		List<Element> kids = children(e);
		for (Element kid : kids) {
			write(kid, sb);
		}
		if (kids.isEmpty()) {
			sb.append(escape(text(e)));
		}
		sb.append("</").append(e.getLocalName()).append('>');
	}

	private static Element parse(InputSource source) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(source).getDocumentElement();
	}

	private static List<Element> children(Element parent) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				result.add((Element) n);
			}
		}
		return result;
	}

	private static Element child(Element parent, String localName) {
		for (Element e : children(parent)) {
			if (e.getLocalName().equals(localName)) return e;
		}
		return null;
	}

	private static String text(Element e) {
		return e == null ? "" : e.getTextContent().trim();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static class UnknownPathException extends RuntimeException {
		UnknownPathException(String path) {
			super(path);
		}
	}
}
