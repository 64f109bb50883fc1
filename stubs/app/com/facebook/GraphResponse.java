package com.facebook;

/**
 * Stand-in for the Facebook SDK's GraphResponse: the stand-in's "me" request answers from the
 * run's account and does not fail, so there is no error.
 */
public class GraphResponse {

	public FacebookException getError() {
		return null;
	}
}
