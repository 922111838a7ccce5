package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * STAND-IN of the app's backend, a .NET SOAP web service that can't be had. One SOAP 1.1 endpoint on
 * 127.0.0.1:{@link #PORT}: the body's operation element holds one property whose text is the request
 * JSON {"method", "req_params"}; the reply's {Operation}Result element holds the answer JSON
 * {"res_code", "res_msg", "res_params"}. Records live in memory ({@link Store}); every answer is
 * computed from them. Started alone by {@link #main}, by tests in-process through {@link #start}.
 */
public class StandInServer {
	public static final int PORT = 18765;
	public static final String NAMESPACE = "http://transport.juning.li/";

	/** One backend method: params are "req_params" (an object, an array or null). */
	public interface Method {
		JSONObject call(Store store, Object params) throws Exception;
	}

	private static StandInServer sRunning;

	public final Store store = new Store();
	private final Map<String, Method> mMethods = new HashMap<String, Method>();

	private StandInServer() {
		UserMethods.register(mMethods);
		LogisticsMethods.register(mMethods);
		FinanceMethods.register(mMethods);
	}

	/** Starts the server once per JVM and returns it. */
	public static synchronized StandInServer start() throws IOException {
		if (sRunning == null) {
			final StandInServer s = new StandInServer();
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			http.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange ex) throws IOException {
					s.serve(ex);
				}
			});
			http.start();
			sRunning = s;
		}
		return sRunning;
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("stand-in backend listening on http://127.0.0.1:" + PORT + "/");
	}

	/** Dispatches one request on its method code. */
	public synchronized JSONObject handle(JSONObject req) {
		Method m = mMethods.get(req.optString("method"));
		if (m == null) {
			return Store.fail("未知的方法: " + req.optString("method"));
		}
		try {
			return m.call(store, req.opt("req_params"));
		} catch (Exception e) {
			return Store.fail("请求参数有误: " + e.getMessage());
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		String op = "Post";
		JSONObject answer;
		try {
			InputStream in = ex.getRequestBody();
			byte[] body = in.readAllBytes();
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
			Element bodyEl = firstChild(firstChild(doc.getDocumentElement(), "Body"), null);
			op = bodyEl.getLocalName();
			Element prop = firstChild(bodyEl, null);
			answer = handle(new JSONObject(prop.getTextContent()));
		} catch (Exception e) {
			answer = Store.fail("无法解析请求: " + e);
		}
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<" + op + "Response xmlns=\"" + NAMESPACE + "\"><" + op + "Result>"
				+ escape(answer.toString()) + "</" + op + "Result></" + op + "Response>"
				+ "</soap:Body></soap:Envelope>";
		byte[] out = xml.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static Element firstChild(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		throw new IllegalArgumentException("no element " + localName + " in " + parent.getNodeName());
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
