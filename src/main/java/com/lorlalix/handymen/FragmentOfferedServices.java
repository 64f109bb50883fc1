package com.lorlalix.handymen;

/**
 * Lightbox telling a handyman that the job was accepted and the customer will call. It is shown
 * over the first backdrop, and Close removes both.
 */
public class FragmentOfferedServices extends FragmentHowTo {

	public FragmentOfferedServices() {
		layout = R.layout.frag_offered_services;
	}

}
