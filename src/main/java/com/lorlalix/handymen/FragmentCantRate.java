/*
 * Lightbox with one Close button: tapping it calls closeLightbox, which plays the slide-down
 * animation on the fragment's view and removes the fragment only when that animation ends.
 */
package com.lorlalix.handymen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

/**
 * Lightbox shown by RateActivity when the server refuses the rating (reply "4"). RateActivity has
 * no backdrop fragment, so Close removes only this one.
 */
public class FragmentCantRate extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_cant_rate, container, false);

		Button cmdClose = (Button) v.findViewById(R.id.cmdClose);
		cmdClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeLightbox();
			}
		});

		return v;
	}

	public void closeLightbox(){
		// The listener has to be set before startAnimation below, so that onAnimationEnd fires for
		// this run.
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slidedown_info);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Removing the fragment any earlier would take its view away before the slide-down
				// could play. getActivity() is called here, so the fragment must still be attached
				// when the animation ends.
				getActivity().getSupportFragmentManager().beginTransaction().remove(FragmentCantRate.this).commit();
			}
		});

		getView().startAnimation(animation);
	}

}
