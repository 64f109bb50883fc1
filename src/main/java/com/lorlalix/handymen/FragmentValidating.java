package com.lorlalix.handymen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * "Validating..." overlay shown while the confirmation code for a new phone number is checked. The
 * profile editors add it to relFragChild and remove it by reference when the reply comes.
 */
public class FragmentValidating extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_validating, container, false);

		return v;
	}

}
