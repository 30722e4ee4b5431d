/*
 * Stand-in for ksoap2's HttpTransportSE (ksoap2 is not served by the registries here): POSTs the
 * envelope over HTTP with the SOAPAction header and reads the answer into it. An HTTP error
 * without a SOAP Fault in its body throws an IOException; a Fault throws a SoapFault.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Sends the envelope's XML with one timeout for both connecting and reading, then parses any
 * answer, error bodies included, with the JDK DOM parser and passes the first SOAP Body to
 * envelope.parseBody; on an error status getResponse runs first, so a parsed Fault can be thrown
 * before the IOException.
 */
public class HttpTransportSE {

    private final String url;
    private final int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        byte[] request = envelope.toXml().getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            connection.setFixedLengthStreamingMode(request.length);
            OutputStream os = connection.getOutputStream();
            os.write(request);
            os.close();

            int status = connection.getResponseCode();
            InputStream is = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            Document document = null;
            if (is != null) {
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setNamespaceAware(true);
                    document = factory.newDocumentBuilder().parse(is);
                } catch (Exception e) {
                    if (status < 400)
                        throw new IOException("Unreadable SOAP answer: " + e);
                } finally {
                    is.close();
                }
            }
            NodeList bodies = document == null ? null : document.getElementsByTagNameNS(SoapSerializationEnvelope.ENV, "Body");
            if (bodies == null || bodies.getLength() == 0)
                throw new IOException("HTTP request failed, HTTP status: " + status);
            envelope.parseBody((org.w3c.dom.Element) bodies.item(0));
            if (status >= 400) {
                envelope.getResponse();
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }
        } finally {
            connection.disconnect();
        }
    }
}
