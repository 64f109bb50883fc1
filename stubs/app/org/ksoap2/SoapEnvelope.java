package org.ksoap2;

/**
 * Stand-in for ksoap2's SoapEnvelope (no registry here serves ksoap2): the SOAP version constant and
 * the two bodies of a call. bodyOut is the request's SoapObject; after HttpTransportSE.call, bodyIn
 * is the reply's body element read as a SoapObject, or the SoapFault of a Fault reply.
 */
public class SoapEnvelope {

	public static final int VER11 = 110;

	public int version;
	public Object bodyIn;
	public Object bodyOut;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
