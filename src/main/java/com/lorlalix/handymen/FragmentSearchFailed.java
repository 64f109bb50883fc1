package com.lorlalix.handymen;

import android.content.Intent;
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
 * Lightbox shown in relFragChild when FragmentSearching fails to post the job. The Intent holds
 * the job extras FragmentSearching was given, so "Try again" posts it again with a new
 * FragmentSearching; Close removes it with the first backdrop.
 */
public class FragmentSearchFailed extends Fragment {

	public FragmentSearchFailed(){
	}

	/**
	 * The extras are kept as the arguments, so they are still there if the fragment is re-created.
	 */
	public FragmentSearchFailed(Intent job){
		setArguments(job.getExtras());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_searchfailed, container, false);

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
				Intent i = new Intent();
				i.putExtras(getArguments());

				// The first backdrop stays behind the new FragmentSearching.
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				FragmentSearching fragSearch = new FragmentSearching(i);
				fragmentTransaction.setCustomAnimations(R.anim.slideup_linear, 0, R.anim.slideup_linear, 0);
				fragmentTransaction.add(R.id.relFragChild, fragSearch, "Search");
				fragmentTransaction.commit();

				closeLightbox();
			}
		});

		return v;
	}

	/**
	 * Slides down and drops the first backdrop as the animation starts.
	 */
	public void cancelLightbox(){
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slidedown_info);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				GlobalVariables gv = new GlobalVariables();
				gv.removeBackOfLightBox(getActivity());
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				getActivity().getSupportFragmentManager().beginTransaction().remove(FragmentSearchFailed.this).commit();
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
				getActivity().getSupportFragmentManager().beginTransaction().remove(FragmentSearchFailed.this).commit();
			}
		});

		getView().startAnimation(animation);
	}

}
