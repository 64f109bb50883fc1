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
 * Lightbox explaining how customers rate a handyman with the QR code. It is shown over the first
 * backdrop, and Close removes both.
 */
public class FragmentHowTo extends Fragment {

	// The other information boxes that close the same way show their own layout
	int layout = R.layout.frag_howto;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(layout, container, false);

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
				getActivity().getSupportFragmentManager().beginTransaction().remove(FragmentHowTo.this).commit();
			}
		});

		getView().startAnimation(animation);
	}

}
