package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Stand-in for ksoap2's HttpTransportSE: SOAP 1.1 over HTTP. call posts the envelope's request as
 * text/xml with the SOAPAction header and reads the reply into the envelope's bodyIn. A Fault
 * (HTTP 500) lands in bodyIn as a SoapFault; any other status than 200 throws HttpResponseException.
 * The timeout, in milliseconds, holds for connecting and for reading.
 */
public class HttpTransportSE {

	String url;
	int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		SoapSerializationEnvelope soapEnvelope = (SoapSerializationEnvelope) envelope;
		byte[] request = soapEnvelope.createRequestData();

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();

			int status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {
				InputStream in = connection.getInputStream();
				soapEnvelope.parseBody(in);
				in.close();
				return;
			}
			InputStream error = connection.getErrorStream();
			if (status == HttpURLConnection.HTTP_INTERNAL_ERROR && error != null) {
				try {
					soapEnvelope.parseBody(error);
				} catch (IOException e) {
					// not a SOAP reply: reported below as the HTTP status it is
				}
				if (soapEnvelope.bodyIn instanceof SoapFault) {
					return;
				}
			}
			throw new HttpResponseException("HTTP request failed, HTTP status: " + status);
		} finally {
			connection.disconnect();
		}
	}
}
