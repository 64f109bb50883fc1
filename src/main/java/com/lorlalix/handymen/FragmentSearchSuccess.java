/*
 * Shows a search-result lightbox with a close button. Closing it switches the main screen to page
 * 3, refreshes that broadcasts page from the server and reloads its list, and clears the lightbox
 * backdrop. It then slides the fragment out and removes it.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

public class FragmentSearchSuccess extends Fragment {
	
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	
	MainActivity.MyPageAdapter pageAdapter;
	
	/**
	 * Places message under EXTRA_MESSAGE in a one-entry arguments Bundle before returning the new
	 * fragment.
	 */
	public static final FragmentSearchSuccess newInstance(String message)
	{
	    FragmentSearchSuccess f = new FragmentSearchSuccess();
	    Bundle bdl = new Bundle(1);
	    bdl.putString(EXTRA_MESSAGE, message);
	    f.setArguments(bdl);
	    return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.frag_searchresult, container, false);
				
		ImageButton cmdCloseBox = (ImageButton)v.findViewById(R.id.cmdClose);
		
		cmdCloseBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
               cancelLightbox();
            }
        });
		
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
	}
	
	/**
	 * The page switch, refresh and backdrop removal run when the animation starts; the fragment is
	 * removed only when it ends. GlobalVariables.mainContext must be a MainActivity for the
	 * refresh to do anything. The removal uses plain commit, which throws IllegalStateException if
	 * the activity has already saved its state.
	 */
	public void cancelLightbox()
	{
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slideup_info_again);

		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
				
				// Any failure here, such as a broadcasts page not yet made, is ignored so
				// the lightbox still closes.
				try
				{
					((MainActivity)GlobalVariables.mainContext).setFragmentToVisible(3);
					FragmentBroadcasts frag = (FragmentBroadcasts) ((MainActivity)GlobalVariables.mainContext).getSpecificFragment(3);
					frag.refreshServerData();
					frag.loadList(GlobalVariables.mainContext);
				}
				catch(Exception e)
				{
				}
				
				GlobalVariables gv = new GlobalVariables();
				gv.removeBackOfLightBox(getActivity());

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				
				getActivity().getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.slidedown_info, 0,
						R.anim.slidedown_info, 0).
				remove(FragmentSearchSuccess.this)
				.commit();
			}
		});

		getView().startAnimation(animation);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}

}
