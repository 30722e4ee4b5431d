/*
 * Stand-in for ksoap2's SoapFault (ksoap2 is not served by the registries here): a SOAP Fault in
 * the answer, thrown by getResponse and by the transport.
 */
package org.ksoap2;

import java.io.IOException;

/**
 * Has no faultactor or detail, unlike ksoap2's.
 */
public class SoapFault extends IOException {

    public final String faultcode;
    public final String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultcode + ": " + faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
