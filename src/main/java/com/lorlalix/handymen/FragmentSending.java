package com.lorlalix.handymen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * "Sending..." overlay shown while a confirmation code is requested for a new phone number. The
 * profile editors add it to relFragChild and remove it by reference when the reply comes.
 */
public class FragmentSending extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_sending, container, false);

		return v;
	}

}
