package com.lorlalix.handymen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Dim backdrop behind the first layer of lightboxes. GlobalVariables adds it to relDarkness under
 * tag "Background", fades its view in and out, and removes it.
 */
public class FragmentDarkness extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_darkness, container, false);
		
		return v;
	}

}
