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

public class FragmentErrorBox extends Fragment {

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
	 * The message arrives only through this Intent, which is also kept in the arguments; onCreateView
	 * takes it back from there, so a re-created box shows it too.
	 */
	public FragmentErrorBox(Intent intent){
		this.i=intent;
		Bundle args = new Bundle();
		args.putParcelable("intent", intent);
		setArguments(args);
	}

	/**
	 * Fragments that the framework re-creates are built through this public no-argument
	 * constructor, and their saved arguments are restored afterwards.
	 */
	public FragmentErrorBox(){ }

	public static final FragmentErrorBox newInstance(String message) {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.errorlightbox, container, false);
		mContext = getActivity();
		
	
		// Needs arguments holding an "intent" entry; getArguments() is null when the no-argument
		// constructor is used directly with no arguments set.
		i = getArguments().getParcelable("intent");
		// Only "theMessage" is read; txtDescription is looked up but never given text.
		theMessage = i.getStringExtra("theMessage");
		
		txtAlert = (TextView) v.findViewById(R.id.txtAlert);
		txtDescription = (TextView) v.findViewById(R.id.txtDescription);
		
		txtAlert.setText(theMessage);
		
		
		
		ImageButton cmdOK = (ImageButton) v.findViewById(R.id.cmdOK);
		cmdOK.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				 // Takes this box off the screen with a plain remove transaction and no animation.
				 getActivity().getSupportFragmentManager().beginTransaction().remove(FragmentErrorBox.this).commit();

				
			}
		});
		
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

}
