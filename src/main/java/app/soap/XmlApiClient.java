package app.soap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Sends the SOAP requests that SoapRequestBuilder makes to the operator's web service and parses
 * the replies. The service's address is the setting "itshk.service.url" (a system property, or the
 * environment variable ITSHK_SERVICE_URL), by default the stand-in server on this machine.
 */
public class XmlApiClient {
    public static final String DEFAULT_SERVICE_URL = "http://localhost:8095/Service.asmx";
    public static final String NAMESPACE = "http://tempuri.org/";

    public static String serviceUrl() {
        String url = System.getProperty("itshk.service.url");
        if (url == null || url.isEmpty()) {
            url = System.getenv("ITSHK_SERVICE_URL");
        }
        return url == null || url.isEmpty() ? DEFAULT_SERVICE_URL : url;
    }

    /** Posts the request body for the named method; returns the reply text, or "" when the service can't be reached. */
    public String postRequest(String method, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(serviceUrl()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", NAMESPACE + method);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    reply.write(buffer, 0, read);
                }
                return reply.toString("UTF-8");
            }
        } catch (Exception e) {
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Parses a reply into a DOM document; null when the text is empty or not XML. */
    public Document parseDocument(String xml) {
        if (xml == null || xml.isEmpty()) {
            return null;
        }
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }
}
