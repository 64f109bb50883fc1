/*
 * Runs one registration page: an image opens the online payment page in a browser, and Continue
 * and Back buttons save a registration page number and move the IntroActivity pager to that page.
 * onCreateView inflates the layout into v and wires the pay image. onActivityCreated then looks
 * the two buttons up in that same v, so it depends on onCreateView having run first. The fragment
 * lifecycle ensures that order.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

public class FragmentPaymentSelector extends Fragment  {
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";  
	 View v;
	 Context mContext;
	 boolean isUser=true;

	  /**
	   * Builds the page with the message stored in a one-entry arguments bundle under
	   * EXTRA_MESSAGE.
	   */
	  public static final FragmentPaymentSelector newInstance(String message){
		   FragmentPaymentSelector f = new FragmentPaymentSelector();
		   Bundle bdl = new Bundle(1);
		   bdl.putString(EXTRA_MESSAGE, message);
		   f.setArguments(bdl);
		   return f;
		  }
	  
	  
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext=getActivity();
		getArguments().getString(EXTRA_MESSAGE);

	v = inflater.inflate(R.layout.frag_paymentselector, container, false);

	ImageView cmdPayNow=(ImageView) v.findViewById(R.id.ImageButton03);
	
	// The payment address goes out as an ACTION_VIEW intent on an https URI, so whichever app
	// handles web links, usually a browser, opens it outside this screen.
	cmdPayNow.setOnClickListener(new OnClickListener() {

		@Override
		public void onClick(View v) {
			String paynowURL="https://www.paynow.co.zw/interface/initiatetransaction";
			 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(paynowURL));
			 startActivity(browserIntent); 
			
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
		// Both buttons sit in the view held in v from onCreateView, which has already run by this
		// point in the lifecycle.
		ImageButton cmdAgree=(ImageButton) v.findViewById(R.id.cmdContinuePaySel);
		ImageButton cmdDisagree=(ImageButton) v.findViewById(R.id.cmdBackPaySel);
		

		cmdAgree.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVariables gv=new GlobalVariables();
				// Page 17 is saved before the pager moves to it, so the stored number and the page
				// on screen agree.
				gv.saveRegistrationPage(mContext, 17);
				((IntroActivity) getActivity()).getPager().setCurrentItem(17, true);
				getActivity().overridePendingTransition(R.anim.slideup_info,R.anim.slideup_info);
			}
		});


		cmdDisagree.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				GlobalVariables gv=new GlobalVariables();
				// Back saves and shows page 15, two below Continue's 17.
				gv.saveRegistrationPage(mContext, 15);
				((IntroActivity) getActivity()).getPager().setCurrentItem(15, true);
				getActivity().overridePendingTransition(R.anim.slideup_info,R.anim.slideup_info);
			}
		});
	}
}
