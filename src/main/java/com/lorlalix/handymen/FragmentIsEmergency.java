/*
 * One page of the registration pager, asking whether the user takes emergency jobs. The answer
 * lives in the static IntroVariables.isEmergency as "1" or "0", is toggled by the yes and no
 * buttons, and is written to the user details table only when the user continues. Continue and
 * back each record a target page number through GlobalVariables and move the IntroActivity pager
 * there, so the hosting activity must be an IntroActivity. Buttons are wired in onActivityCreated
 * because that step uses the view stored by onCreateView.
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

public class FragmentIsEmergency extends Fragment {
    // extras data
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

    SQLiteDatabase database;


    boolean isUser =true;
    View v;

    Context mContext;



    /**
     * Factory that packs the message into the arguments bundle under EXTRA_MESSAGE, where
     * onCreateView reads it back.
     */
    public static final FragmentIsEmergency newInstance(String message) {
        FragmentIsEmergency f = new FragmentIsEmergency();
        final Bundle bdl = new Bundle(1);
        bdl.putString(EXTRA_MESSAGE, message);
        f.setArguments(bdl);
        return f;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mContext = getActivity();

        getArguments().getString(EXTRA_MESSAGE);

        v = inflater.inflate(R.layout.frag_isemergency, container, false);




        return v;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each time the activity is created the answer resets to "0", so the page starts at no
        // whatever was chosen before.
        IntroVariables.isEmergency = "0";
        ImageButton cmdAgree = (ImageButton) v.findViewById(R.id.cmdContinueEmergency);
        ImageButton cmdDisagree = (ImageButton) v.findViewById(R.id.cmdBackEmergency);
        final ImageButton cmdEmerYes = (ImageButton) v.findViewById(R.id.cmdEmerYes);
        final ImageButton cmdEmerNo = (ImageButton) v.findViewById(R.id.cmdEmerNo);

        cmdEmerYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes highlights itself, greys out no and stores "1"; the no handler mirrors this
                // with "0".
                cmdEmerYes.setImageResource(R.drawable.yes_norm);
                cmdEmerNo.setImageResource(R.drawable.no_grey);
                IntroVariables.isEmergency = "1";
            }
        });
        cmdEmerNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cmdEmerYes.setImageResource(R.drawable.yes_gray);
                cmdEmerNo.setImageResource(R.drawable.no);
                IntroVariables.isEmergency = "0";
            }
        });

        cmdAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The answer is written before the page changes, so the table holds the choice
                // made on this page when the next page appears.
                setEmergencyState();
                //SAVE CURRENT PAGE


                GlobalVariables gv = new GlobalVariables();

                // Page 13 is saved and then passed to the pager, so the stored resume point and
                // the shown page agree.
                gv.saveRegistrationPage(mContext, 13);

                ((IntroActivity)getActivity()).getPager().setCurrentItem(13, true);
                getActivity().overridePendingTransition(R.anim.slideup_info, R.anim.slideup_info);

            }
        });
        cmdDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GlobalVariables gv = new GlobalVariables();

                // Back records and shows page 11, in the same save-then-navigate order as
                // continue, and does not write the answer.
                gv.saveRegistrationPage(mContext, 11);


                ((IntroActivity) getActivity()).getPager().setCurrentItem(11, true);
                getActivity().overridePendingTransition(R.anim.slideup_info, R.anim.slideup_info);


            }
        });
    }
    public void setEmergencyState(){
        ContentValues insertValues = new ContentValues();
        insertValues.put("isEmergency", IntroVariables.isEmergency);

        DBHelper helper = new DBHelper(getActivity());
        SQLiteDatabase database = helper.getReadableDatabase();
        // A null where clause with null args updates every row of tblUserDetails, setting
        // isEmergency on all of them.
        database.update("tblUserDetails", insertValues, null, null);
        database.close();
    }
}
