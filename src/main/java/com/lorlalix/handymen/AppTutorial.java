package com.lorlalix.handymen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

/**
 * First-run tutorial, also opened from the settings pages. MainActivity adds it to relFragChild
 * (tag "AppIntro") over the first backdrop. It tells what each page of the menu is for, in the
 * interface in use, and Close removes it with the backdrop.
 */
public class AppTutorial extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_app_tutorial, container, false);

		TextView txtText = (TextView) v.findViewById(R.id.txtText);

		if (((MainActivity) getActivity()).getCurrentUserType().equals("user")) {
			txtText.setText("Settings: your profile, this tutorial and sharing the app.\n\n"
					+ "Schedule: the jobs you have booked with tradesmen.\n\n"
					+ "Home: broadcast a job to the tradesmen of a trade, or scan a tradesman's QR code to rate them.\n\n"
					+ "Broadcasts: your jobs and the tradesmen who answered them. Call one to book the job.\n\n"
					+ "Contacts: the tradesmen you have booked.");
		}
		else {
			txtText.setText("Settings: your profile, team, payment options and availability.\n\n"
					+ "Schedule: the jobs customers have booked with you.\n\n"
					+ "Jobs: new jobs in your trade. Accept one to offer your services.\n\n"
					+ "My QR: show it to a customer after a job so they can rate you.");
		}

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
				getActivity().getSupportFragmentManager().beginTransaction().remove(AppTutorial.this).commit();
			}
		});

		getView().startAnimation(animation);
	}

}
