package org.ksoap2.transport;

import java.io.IOException;

/** Stand-in for ksoap2's HttpResponseException: the service answered with an HTTP status other than 200. */
public class HttpResponseException extends IOException {

	public HttpResponseException(String message) {
		super(message);
	}
}
