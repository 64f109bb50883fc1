package com.lorlalix.handymen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * First-run tutorial, also opened from the settings pages. MainActivity adds it to relFragChild
 * (tag "AppIntro") over the first backdrop. It tells what each page of the menu is for, in the
 * interface in use, and Close removes it with the backdrop.
 */
public class AppTutorial extends FragmentHowTo {

	public AppTutorial() {
		layout = R.layout.fragment_app_tutorial;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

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

		return v;
	}

}
