package com.lorlalix.handymen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

/**
 * Lightbox shown in relSecondChild when FragmentScheduling fails. Its arguments are the job bundle
 * FragmentScheduling was given, so "Try again" starts a new FragmentScheduling with them; Close
 * removes it with the second backdrop.
 */
public class FragmentScheduleFailed extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_schedulefailed, container, false);

		Button cmdClose = (Button) v.findViewById(R.id.cmdClose);
		cmdClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelLightbox();
			}
		});

		Button cmdRetry = (Button) v.findViewById(R.id.cmdRetry);
		cmdRetry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The second backdrop stays behind the new FragmentScheduling.
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				FragmentScheduling fragSchedule = new FragmentScheduling();
				fragSchedule.setArguments(new Bundle(getArguments()));
				fragmentTransaction.setCustomAnimations(R.anim.slideup_linear, 0, R.anim.slideup_linear, 0);
				fragmentTransaction.add(R.id.relSecondChild, fragSchedule, "Schedule");
				fragmentTransaction.commit();

				closeLightbox();
			}
		});

		return v;
	}

	/**
	 * Slides down and drops the second backdrop as the animation starts.
	 */
	public void cancelLightbox(){
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slidedown_info);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				GlobalVariables gv = new GlobalVariables();
				gv.removeSecondBackOfLightBox(getActivity());
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				getActivity().getSupportFragmentManager().beginTransaction().remove(FragmentScheduleFailed.this).commit();
			}
		});

		getView().startAnimation(animation);
	}

	/**
	 * Slides up and leaves the backdrop, for the retry.
	 */
	public void closeLightbox(){
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slideup_off_linear);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				getActivity().getSupportFragmentManager().beginTransaction().remove(FragmentScheduleFailed.this).commit();
			}
		});

		getView().startAnimation(animation);
	}

}
