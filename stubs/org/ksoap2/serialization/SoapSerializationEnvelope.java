/*
 * Stand-in for ksoap2's SoapSerializationEnvelope (ksoap2 is not served by the registries here):
 * writes a SOAP 1.1 request envelope and reads the result out of the answer. With dotNet true the
 * parameters are written in the operation's namespace, as .NET services expect.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope {

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public boolean dotNet;
    private SoapObject bodyOut;
    private Object bodyIn;

    /** Only SOAP 1.1 (SoapEnvelope.VER11) is written. */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    public String toXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
        String prefix = dotNet ? "" : "n0:";
        xml.append('<').append(prefix).append(bodyOut.getName())
                .append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(bodyOut.getNamespace())).append("\">");
        // Each value is written as its toString text with no xsi:type attribute, whatever setType
        // was given.
        for (PropertyInfo property : bodyOut.getProperties()) {
            if (property.getValue() == null)
                xml.append('<').append(property.getName()).append(" xsi:nil=\"true\"/>");
            else
                xml.append('<').append(property.getName()).append('>').append(escape(property.getValue().toString()))
                        .append("</").append(property.getName()).append('>');
        }
        return xml.append("</").append(prefix).append(bodyOut.getName()).append("></soap:Body></soap:Envelope>").toString();
    }

    /**
     * Takes the first element of the answer's Body: a Fault becomes a SoapFault, otherwise the
     * text of the operation's result element is the response.
     */
    public void parseBody(Element body) {
        Element response = firstElement(body);
        if (response != null && "Fault".equals(response.getLocalName())) {
            bodyIn = new SoapFault(childText(response, "faultcode"), childText(response, "faultstring"));
            return;
        }
        Element result = response == null ? null : firstElement(response);
        // Always a SoapPrimitive of the element's whole text, even for a complex result, where
        // ksoap2 would give a SoapObject; an empty Body gives null.
        bodyIn = result == null ? null : new SoapPrimitive(result.getTextContent());
    }

    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault)
            throw (SoapFault) bodyIn;
        return bodyIn;
    }

    static Element firstElement(Node parent) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node instanceof Element)
                return (Element) node;
        return null;
    }

    private static String childText(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node instanceof Element && name.equals(node.getLocalName()))
                return node.getTextContent();
        return "";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
