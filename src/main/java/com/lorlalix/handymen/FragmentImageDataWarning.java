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
 * Lightbox warning that job pictures are downloaded over the data connection. It is shown over the
 * first backdrop on the first downloads, and OK removes both.
 */
public class FragmentImageDataWarning extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_imagedatawarning, container, false);

		Button cmdOK = (Button) v.findViewById(R.id.cmdOK);
		cmdOK.setOnClickListener(new View.OnClickListener() {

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
				getActivity().getSupportFragmentManager().beginTransaction().remove(FragmentImageDataWarning.this).commit();
			}
		});

		getView().startAnimation(animation);
	}

}
