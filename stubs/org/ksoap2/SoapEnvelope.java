/*
 * Stand-in for ksoap2's SoapEnvelope (ksoap2 is not served by the registries here): the SOAP
 * version that an envelope is made for.
 */
package org.ksoap2;

public class SoapEnvelope {

    /** SOAP 1.1, the only version SoapSerializationEnvelope writes. */
    public static final int VER11 = 110;
}
