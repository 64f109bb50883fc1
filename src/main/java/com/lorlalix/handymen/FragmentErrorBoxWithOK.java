/*
 * Shows a message passed in an Intent extra in the errorlightboxwithok layout as a dismissible
 * alert box. onCreateView takes the Intent back from the arguments, reads the "theMessage" extra
 * and puts it in txtAlert. Tapping cmdOK removes the box through the host activity's support
 * fragment manager.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FragmentErrorBoxWithOK extends Fragment {

	Context mContext;
	String theMessage;
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	TextView txtAlert;
	TextView txtDescription;
	Intent i;
	
	
	MainActivity.MyPageAdapter pageAdapter;
	RelativeLayout relDelJob;
	RelativeLayout relDelSchedule;
	
	 
	/**
	 * onCreateView reads the message from this Intent, kept in the arguments so that a re-created
	 * box has it too.
	 */
	public FragmentErrorBoxWithOK(Intent intent){
		this.i=intent;
		Bundle args = new Bundle();
		args.putParcelable("intent", intent);
		setArguments(args);
	}

	/**
	 * The framework uses this constructor when it re-creates the fragment and then restores the
	 * saved arguments.
	 */
	public FragmentErrorBoxWithOK(){ }

	public static final FragmentErrorBoxWithOK newInstance(String message) {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.errorlightboxwithok, container, false);
		mContext = getActivity();
		
	
		// If the arguments hold no Intent under "intent", the next line throws a
		// NullPointerException.
		i = getArguments().getParcelable("intent");
		theMessage = i.getStringExtra("theMessage");
		
		txtAlert = (TextView) v.findViewById(R.id.txtAlert);
		txtDescription = (TextView) v.findViewById(R.id.txtDescription);
		
		// txtDescription is looked up above but stays unchanged, so only the alert line shows the
		// message.
		txtAlert.setText(theMessage);
		
		
		
		ImageButton cmdOK = (ImageButton) v.findViewById(R.id.cmdOK);
		cmdOK.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				 // The remove transaction runs without custom animations, so the box vanishes at
				 // once.
				 getActivity().getSupportFragmentManager().beginTransaction().remove(FragmentErrorBoxWithOK.this).commit();

				
			}
		});
		
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

}
