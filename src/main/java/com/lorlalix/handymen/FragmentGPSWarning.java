package com.lorlalix.handymen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

/**
 * Lightbox warning that a map uses data, shown over the first backdrop before a job's location is
 * opened. The Intent's "type" is "GPS", with "gpsLocation" as "lat,lng", or "Address", with
 * "gpsLocation" as a maps URL that searches for the address.
 */
public class FragmentGPSWarning extends Fragment {

	String type, gpsLocation;

	public FragmentGPSWarning(){
	}

	/**
	 * The extras are kept as the arguments, so they are still there if the fragment is re-created.
	 */
	public FragmentGPSWarning(Intent i){
		setArguments(i.getExtras());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_gpsdatawarning, container, false);

		type = getArguments().getString("type");
		gpsLocation = getArguments().getString("gpsLocation");

		Button cmdCancel = (Button) v.findViewById(R.id.cmdCancel);
		cmdCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeLightbox();
			}
		});

		Button cmdFindinMaps = (Button) v.findViewById(R.id.cmdFindinMaps);
		cmdFindinMaps.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Uri location;
				if (type.equals("GPS")) {
					// "lat, lng" becomes geo:lat,lng?q=lat,lng, which puts a pin on the spot.
					String latLng = gpsLocation.replace(" ", "");
					location = Uri.parse("geo:" + latLng + "?q=" + latLng);
				}
				else {
					location = Uri.parse(gpsLocation.trim().replace(" ", "+"));
				}

				Intent mapIntent = new Intent(Intent.ACTION_VIEW, location);
				startActivity(mapIntent);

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
				getActivity().getSupportFragmentManager().beginTransaction().remove(FragmentGPSWarning.this).commit();
			}
		});

		getView().startAnimation(animation);
	}

}
