package org.ksoap2;

import java.io.IOException;

/**
 * Stand-in for ksoap2's SoapFault: a SOAP 1.1 Fault reply. HttpTransportSE.call puts it in the
 * envelope's bodyIn, and SoapSerializationEnvelope.getResponse throws it.
 */
public class SoapFault extends IOException {

	public String faultcode;
	public String faultstring;

	public SoapFault(String faultcode, String faultstring) {
		super(faultcode + ": " + faultstring);
		this.faultcode = faultcode;
		this.faultstring = faultstring;
	}
}
