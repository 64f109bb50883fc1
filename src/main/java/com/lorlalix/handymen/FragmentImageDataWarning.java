package com.lorlalix.handymen;

/**
 * Lightbox warning that job pictures are downloaded over the data connection. It is shown over the
 * first backdrop on the first downloads, and OK removes both.
 */
public class FragmentImageDataWarning extends FragmentHowTo {

	public FragmentImageDataWarning() {
		layout = R.layout.frag_imagedatawarning;
	}

}
