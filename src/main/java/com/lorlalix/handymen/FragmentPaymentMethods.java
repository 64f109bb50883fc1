/*
 * Registration-wizard page where the user toggles cash, mobile and transfer as accepted payment
 * methods; each button flips a boolean and swaps its image between the colored and gray versions.
 * Continue writes the three flags to tblPaymentTypes and IntroVariables, records page 12 as the
 * current registration page and moves the pager there. Back records and moves to page 10 without
 * saving. The hosting activity must be an IntroActivity, since both buttons cast to it.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class FragmentPaymentMethods extends Fragment {
	
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	
	public static final FragmentPaymentMethods newInstance(String message)
	{
	    FragmentPaymentMethods f = new FragmentPaymentMethods();
	    Bundle bdl = new Bundle(1);
	    bdl.putString(EXTRA_MESSAGE, message);
	    f.setArguments(bdl);
	    return f;
	}

	private SQLiteDatabase database;
	boolean isUser = true;
	/**
	 * All three methods start unselected; only the toggle listeners change them.
	 */
	boolean cashSelected = false, mobileSelected = false, transferSelected = false;
	Context mContext;
	View v;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mContext = this.getActivity();
		
		getArguments().getString(EXTRA_MESSAGE);
		
		v = inflater.inflate(R.layout.frag_paymenttype, container,
				false);
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The listeners are wired here rather than in onCreateView, using the view inflated there.
		ImageButton cmdAgree,cmdDisagree;
		cmdAgree = (ImageButton) v.findViewById(R.id.cmdContPayType);
		cmdDisagree = (ImageButton) v.findViewById(R.id.cmdBackPayType);
		
		cmdAgree.setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View view)
		      {
		    	  // The flags are saved before the pager moves, so page 12 sees the current
		    	  // choices in IntroVariables.
		    	  savePaymentDetails();
		    	  GlobalVariables gv = new GlobalVariables();
		  		  gv.saveRegistrationPage(mContext, 12);
		          ((IntroActivity)getActivity()).getPager().setCurrentItem(12,true);
		          getActivity().overridePendingTransition(R.anim.slideup_info,R.anim.slideup_info);
		      }

		});
		
		cmdDisagree.setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View view)
		      {
		    	  GlobalVariables gv = new GlobalVariables();
		  		  gv.saveRegistrationPage(mContext, 10);
		          ((IntroActivity)getActivity()).getPager().setCurrentItem(10,true);
		          getActivity().overridePendingTransition(R.anim.slideup_info,R.anim.slideup_info);
		      }

		});

		final ImageButton cmdCash, cmdMobile, cmdTransfer;
		cmdCash = (ImageButton) v.findViewById(R.id.cmdTypeCash);
		cmdMobile = (ImageButton) v.findViewById(R.id.cmdTypeMobile);
		cmdTransfer = (ImageButton) v.findViewById(R.id.cmdTypeTransfer);
		
		cmdCash.setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View v)
		      {
		    	  // Each tap inverts the flag and shows the gray image when the method is off, the
		    	  // colored image when it is on.
		    	  if (cashSelected) {
						cmdCash.setImageResource(R.drawable.pay_cash_gray);
						cashSelected = false;
					} else {
						cashSelected = true;
						cmdCash.setImageResource(R.drawable.pay_cash);
					}
		    	}

		});
         
		cmdMobile.setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View v)
		      {
		    	  if (mobileSelected) {
						cmdMobile.setImageResource(R.drawable.pay_mobile_gray);
						mobileSelected = false;
					} else {
						cmdMobile.setImageResource(R.drawable.pay_mobile);
						mobileSelected = true;
					}
		    	}

		});
		
		cmdTransfer.setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View v)
		      {
		    	  if (transferSelected) {
						cmdTransfer.setImageResource(R.drawable.pay_transfer_gray);
						transferSelected = false;
					} else {
						cmdTransfer.setImageResource(R.drawable.pay_transfer);
						transferSelected = true;
					}
		    	}

		});
		
	}

	/**
	 * The booleans are stored by SQLite as 1 or 0. The update has no where clause, so it applies
	 * to every row of tblPaymentTypes. IntroVariables keeps an in-memory copy for later wizard
	 * pages.
	 */
	public void savePaymentDetails() {
		ContentValues insertValues = new ContentValues();
		insertValues
				.put("cash", cashSelected);
		insertValues
		.put("mobile", mobileSelected);
		insertValues
		.put("transfer", transferSelected);
		IntroVariables.payTypeCash = cashSelected;
		IntroVariables.payTypeMobile = mobileSelected;
		IntroVariables.payTypeTransfer = transferSelected;
		
		DBHelper helper = new DBHelper(getActivity());
		database = helper.getReadableDatabase();
		database.update("tblPaymentTypes", insertValues, null, null);
		database.close();
		}

	
}
