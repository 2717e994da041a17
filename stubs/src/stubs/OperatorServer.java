package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/*
 * Stand-in for the bus operator's SOAP web service, which cannot be had: a small working
 * replacement that runs on loopback (JDK com.sun.net.httpserver, no other dependencies).
 * It answers the app's SOAP 1.1 requests (POST, method named by the SOAPAction header or by the
 * first element in soap:Body) with replies computed from its own small data (Store: cities,
 * routes and fares, seats, users, bookings, wallet) and from the request's parameters; it also
 * serves the plain pages the app opens in WebViews and placeholder PNG images under /images/.
 *
 * Start alone:  javac -d /tmp/stubs $(find stubs/src -name '*.java') && java -cp /tmp/stubs stubs.OperatorServer 8095
 * The app reads its address from the setting itshk.service.url (system property, or environment
 * variable ITSHK_SERVICE_URL); default http://localhost:8095/Service.asmx.
 *
 * Each area registers its requests in its own class (HomeService, SearchService, ...), listed once
 * in the constructor below: server.register("MethodName", params -> replyXml) for SOAP requests,
 * server.registerPage("/path", query -> html) for pages.
 */
public class OperatorServer {
    public static final String NAMESPACE = "http://tempuri.org/";

    /**
     * Computes the reply elements (XML placed inside MethodResult) of one request from its
     * parameters, or an HTML page from the query (and form) parameters of a GET or POST.
     */
    public interface Handler {
        String handle(Map<String, String> params);
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, Handler> pages = new HashMap<>();

    private OperatorServer(HttpServer http) {
        this.http = http;
        this.store = new Store(base());
        // one line per area
        HomeService.register(this);
        SearchService.register(this);
        PaymentService.register(this);
        AccountService.register(this);
        BookingService.register(this);
        WalletService.register(this);
        InfoService.register(this);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "operator-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts a server on 127.0.0.1 at this port (0 = any free port). */
    public static OperatorServer start(int port) {
        try {
            return new OperatorServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stand-in server on port " + port, e);
        }
    }

    public static void main(String[] args) {
        OperatorServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
        System.out.println(server.url());
    }

    /** The service address to give the app (setting itshk.service.url). */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/Service.asmx";
    }

    /** The address of this server without the service path, e.g. base() + "/images/banner1.png" (pages and images). */
    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public Store store() {
        return store;
    }

    public void register(String method, Handler handler) {
        handlers.put(method, handler);
    }

    /** Serves this path (exactly, or every path under it when it ends with "/") as an HTML page. */
    public void registerPage(String path, Handler handler) {
        pages.put(path, handler);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            Handler page = page(path);
            if (page != null) {
                Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                    params.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
                }
                String html;
                synchronized (store) {
                    html = page.handle(params);
                }
                send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/images/") && path.endsWith(".png")) {
                send(exchange, 200, "image/png", placeholderPng(path));
            } else if ("POST".equals(exchange.getRequestMethod())) {
                serveSoap(exchange, body);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Handler page(String path) {
        Handler page = pages.get(path);
        if (page == null) {
            for (Map.Entry<String, Handler> entry : pages.entrySet()) {
                if (entry.getKey().endsWith("/") && path.startsWith(entry.getKey())) {
                    return entry.getValue();
                }
            }
        }
        return page;
    }

    private void serveSoap(HttpExchange exchange, byte[] body) throws IOException {
        Element call = methodElement(body);
        String method = exchange.getRequestHeaders().getFirst("SOAPAction");
        if (method != null) {
            method = method.replace("\"", "").trim();
            method = method.substring(method.lastIndexOf('/') + 1);
        }
        if ((method == null || method.isEmpty()) && call != null) {
            method = call.getLocalName() != null ? call.getLocalName() : call.getTagName();
        }
        Handler handler = method == null ? null : handlers.get(method);
        if (handler == null) {
            send(exchange, 500, "text/xml; charset=utf-8", fault("unknown method " + method));
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        if (call != null) {
            for (Node child = call.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element) {
                    String name = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
                    params.put(name, child.getTextContent());
                }
            }
        }
        String reply;
        synchronized (store) {
            reply = handler.handle(params);
        }
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body><" + method + "Response xmlns=\"" + NAMESPACE + "\"><" + method + "Result>"
                + (reply == null ? "" : reply)
                + "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>";
        send(exchange, 200, "text/xml; charset=utf-8", envelope.getBytes(StandardCharsets.UTF_8));
    }

    /** The method element: the first element inside soap:Body (null when the body is not XML). */
    private static Element methodElement(byte[] body) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element && "Body".equals(node.getLocalName())) {
                    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                        if (child instanceof Element) {
                            return (Element) child;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // not a SOAP envelope: the SOAPAction header alone names the method, with no parameters
        }
        return null;
    }

    private static byte[] fault(String message) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + esc(message)
                + "</faultstring></soap:Fault></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** A 160x80 PNG of one colour chosen from the path, so each image looks different. */
    private static byte[] placeholderPng(String path) throws IOException {
        int width = 160;
        int height = 80;
        int hash = path.hashCode();
        byte[] pixel = {(byte) (64 + (hash & 0x7f)), (byte) (64 + ((hash >> 8) & 0x7f)), (byte) (64 + ((hash >> 16) & 0x7f))};
        byte[] raw = new byte[height * (1 + width * 3)];
        for (int y = 0, i = 0; y < height; y++) {
            raw[i++] = 0;
            for (int x = 0; x < width; x++) {
                raw[i++] = pixel[0];
                raw[i++] = pixel[1];
                raw[i++] = pixel[2];
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] header = {0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0};
        header[2] = (byte) (width >> 8);
        header[3] = (byte) width;
        header[6] = (byte) (height >> 8);
        header[7] = (byte) height;
        chunk(png, "IHDR", header);
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        png.write(new byte[] {(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
        png.write(typeBytes);
        png.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        long value = crc.getValue();
        png.write(new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
    }

    // ---- helpers for the area handlers: reply elements and parameters ----

    public static String esc(Object value) {
        return value == null ? "" : String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The gateway stand-in's page that goes on to the next address at once. */
    public static String redirectPage(String label, String next) {
        return "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + esc(next) + "\"></head>"
                + "<body><p>" + esc(label) + "</p><p><a href=\"" + esc(next) + "\">Continue</a></p></body></html>";
    }

    /** One element holding a value (escaped). */
    public static String el(String name, Object value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    /** One table-like element with child elements from name/value pairs, e.g. row("ITSSources", "CM_CityID", 1, ...). */
    public static String row(String name, Object... namesAndValues) {
        StringBuilder xml = new StringBuilder("<").append(name).append('>');
        for (int i = 0; i < namesAndValues.length; i += 2) {
            xml.append(el(String.valueOf(namesAndValues[i]), namesAndValues[i + 1]));
        }
        return xml.append("</").append(name).append('>').toString();
    }

    /** The common status element: StatusMessage with children Status and StatusMessage. */
    public static String status(Object status, String message) {
        return row("StatusMessage", "Status", status, "StatusMessage", message);
    }

    /** A parameter's text, "" when absent. */
    public static String param(Map<String, String> params, String name) {
        String value = params.get(name);
        return value == null ? "" : value.trim();
    }

    /** A parameter as an int, 0 when absent or not a number. */
    public static int intParam(Map<String, String> params, String name) {
        try {
            return Integer.parseInt(param(params, name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A parameter as a double, 0 when absent or not a number. */
    public static double doubleParam(Map<String, String> params, String name) {
        try {
            return Double.parseDouble(param(params, name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A money amount as the service writes it, e.g. 420.00. */
    public static String money(double amount) {
        return String.format(java.util.Locale.US, "%.2f", amount);
    }
}
