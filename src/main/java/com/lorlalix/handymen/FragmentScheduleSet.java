/*
 * Shows a lightbox that carries an Intent in its arguments and has only a close button. Closing
 * slides the view up, and the second lightbox backdrop is removed when the animation starts. When
 * the animation ends, the fragment removes itself and calls the main screen and the shared
 * timeline and broadcast lists in GlobalVariables to show and reload. Each of those calls has its
 * own try, so one failing call does not stop the others.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

public class FragmentScheduleSet extends Fragment {
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	/**
	 * i holds the intent; onCreateView reloads it from the arguments, so it survives re-creation
	 * through the empty constructor.
	 */
	MainActivity.MyPageAdapter pageAdapter; Intent i;
	
	public FragmentScheduleSet(Intent intent) {
		i=intent;
		Bundle args = new Bundle();
		args.putParcelable("intent", intent);
		setArguments(args);
	}
	
	/**
	 * The framework re-creates fragments through this empty constructor and then restores the
	 * saved arguments.
	 */
	public FragmentScheduleSet() {
	}
	
	 public static final FragmentScheduleSet newInstance(String message){
		 return null;
	 }
	 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The arguments must be set; with the empty constructor alone, getArguments() returns null
		// here.
		i = getArguments().getParcelable("intent");
		View v = inflater.inflate(R.layout.frag_scheduleset, container, false);
		
		ImageButton cmdCloseBox=(ImageButton) v.findViewById(R.id.cmdClose);
		cmdCloseBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				closeLightbox();
			}
		});
		
		return v;
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	
	public void closeLightbox(){
		// Needs the fragment attached for this context and its view present, since getView() runs
		// the animation below.
		Animation animation=AnimationUtils.loadAnimation(getActivity(), R.anim.slideup_off_linear);
		animation.setAnimationListener(new  Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// Removed only when the animation ends, so the slide-up stays visible for its full
				// length; by then the box may be gone with its screen, or the screen's state saved.
				if (getActivity() == null) return;
				getActivity().getSupportFragmentManager().beginTransaction().remove(FragmentScheduleSet.this).commitAllowingStateLoss();
				// Each refresh sits in its own try with an empty catch, so a null global or a
				// failing call skips only that step.
				try{
					((MainActivity) GlobalVariables.mainContext).setFragmentToVisible(1);
				} 
				catch(Exception e){}
				try{
					GlobalVariables.timeline.loadList(true, false);
				} 
				catch(Exception e){}
				
				try{
					GlobalVariables.htimeline.loadList(true, false);
				} 
				catch(Exception e){}
				
				try{
					// The broadcasts are fetched from the server first, then the list is reloaded
					// with the main context.
					FragmentBroadcasts frag=GlobalVariables.myBroadcasts;
					frag.refreshServerData();
					frag.loadList(GlobalVariables.mainContext);
				} 
				catch(Exception e){}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				// The backdrop is removed as the slide begins, so it clears while the box is still
				// moving.
				GlobalVariables gv=new GlobalVariables();
				gv.removeSecondBackOfLightBox(getActivity());
			}
		});
		getView().startAnimation(animation);
	}

}
