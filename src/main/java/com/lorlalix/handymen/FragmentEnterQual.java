/*
 * Collects the user's qualifications and spoken languages as one registration page and saves them
 * before the intro pager moves on. The inflated view is kept in a field, and onActivityCreated
 * uses it to wire the two buttons. Continue checks both fields, copies them into IntroVariables
 * and tblUserDetails, records page 10 and moves the IntroActivity pager there. Back records page 7
 * and moves the pager to it.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

public class FragmentEnterQual extends Fragment {

	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	Context mContext;
	
	/**
	 * Set in onCreateView; onActivityCreated runs later and reads its child views from it.
	 */
	View v;
	boolean isUser = true;

	public static final FragmentEnterQual newInstance(String message) {
		FragmentEnterQual f = new FragmentEnterQual();
		Bundle bdl = new Bundle(1);
		bdl.putString(EXTRA_MESSAGE, message);
		f.setArguments(bdl);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();

		// getArguments() is null unless the fragment was built through newInstance, so this line
		// needs that path.
		getArguments().getString(EXTRA_MESSAGE);
		v = inflater.inflate(R.layout.frag_enterqual, container, false);
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ImageButton cmdAgree = (ImageButton) v.findViewById(R.id.cmdContinueEnterQual);
		ImageButton cmdDisagree = (ImageButton) v.findViewById(R.id.cmdBackEnterQual);
		final EditText txtQualifications = (EditText) v.findViewById(R.id.txtQualifications);
		final EditText txtLanguages = (EditText) v.findViewById(R.id.txtLanguages);
		
		
		
		cmdAgree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String qualifications = txtQualifications.getText().toString().trim();
				String languages = txtLanguages.getText().toString().trim();
				
				// Both inputs are trimmed, so spaces alone count as empty. Qualifications are
				// checked first, so when both are blank only the qualifications message appears.
				if (qualifications.equals("")) {
					Toast.makeText(mContext, "Please enter your Qualifications", Toast.LENGTH_LONG).show();
				} else if (languages.equals("")) {
					Toast.makeText(mContext, "Please enter the languages you speak and understand", Toast.LENGTH_LONG).show();
				} else {

					// The static IntroVariables fields get the values as well as the database.
					IntroVariables.qualifications = qualifications;
					IntroVariables.languages = languages;
					
					ContentValues insertValues = new ContentValues();
					insertValues.put("qualifications", qualifications);
					insertValues.put("languages", languages);
					
					DBHelper helper = new DBHelper(getActivity());
					SQLiteDatabase database = helper.getReadableDatabase();
					// With a null where clause, the update writes these two columns into every row
					// of tblUserDetails.
					database.update("tblUserDetails", insertValues, null, null);
					database.close();

					GlobalVariables gv = new GlobalVariables();
					// The page number is saved before the pager is moved to the same index, 10.
					gv.saveRegistrationPage(mContext, 10);
					(((IntroActivity) getActivity()).getPager()).setCurrentItem(
							10, true);
					getActivity().overridePendingTransition(R.anim.slideup_info,
							R.anim.slideup_info);
				}

			}

		});

		cmdDisagree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GlobalVariables gv = new GlobalVariables();
				gv.saveRegistrationPage(mContext, 7);
				(((IntroActivity) getActivity()).getPager()).setCurrentItem(
						7, true);
				getActivity().overridePendingTransition(R.anim.slideup_info,
						R.anim.slideup_info);

			}
		});

	}

}
