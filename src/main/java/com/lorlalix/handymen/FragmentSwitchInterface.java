package com.lorlalix.handymen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Full-screen notice shown while a handyman switches between the user and handyman interfaces.
 * The caller restarts the app shortly after adding it, so it has no button.
 */
public class FragmentSwitchInterface extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_switching_interface, container, false);
	}

}
