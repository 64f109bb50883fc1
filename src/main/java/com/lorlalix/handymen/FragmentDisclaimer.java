/*
 * Shows the disclaimer and privacy text as the first page of the intro pager. It also records the
 * user's registration page through GlobalVariables: 0 whenever the view is created, and 1 after
 * agreeing. Agree moves the pager to item 1, and disagree finishes the host activity.
 * onActivityCreated finds the buttons through v, which onCreateView sets first.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

public class FragmentDisclaimer extends Fragment {

	public FragmentDisclaimer() {
        //empty constructor required for fragment subclasses
    }

    /**
     * Set in onCreateView; the agree handler casts it to IntroActivity, so the host must be that
     * class.
     */
    Context mContext;
    View v;
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

    /**
     * The message goes into the arguments bundle so it survives fragment recreation.
     */
    public static final FragmentDisclaimer newInstance(String message)
    {
        FragmentDisclaimer f = new FragmentDisclaimer();
        Bundle bdl = new Bundle(1);
        bdl.putString(EXTRA_MESSAGE, message);
        f.setArguments(bdl);
        return f;
    }

    MainActivity.MyPageAdapter pageAdapter;


   /**
    * Bullets are written as &#8226; entities followed by br tags rather than li items.
    */
   String str_disclaimer = "<p>Whilst  a limited due diligence investigation will be carried out before any handyman  is permitted to register with <strong>Handymen</strong>, <strong>Handymen</strong> gives no  warranty as to:</p>" +
           "<ul>" +
           "  &#8226;&nbsp;the competence of the handyman to carry out any  particular task;<br/>" +
           "  &#8226;&nbsp;the ultimate quality of any work which may be  carried out by the handyman, or<br/>" +
           "&#8226;&nbsp;as to the reasonableness of the charges which  may be raised by the handyman<br/>" +
           "</ul>" +
           "<p>and  accepts no responsibility as to any such matters, or in relation to any other  difference or dispute which may arise between the handyman and the client.</p>" +
           "<p><strong>Privacy</strong></p>" +
           "<p><strong>Handymen </strong>respects the privacy of users of this application. Certain strictly  non-personal data concerning the number and general location of users of the  application, their handyman requirements and similar matters, may be used or  transmitted to third parties. On no account, however, will any personal  information relating to users and which may enable them to be identified or  contacted (including, without limitation, their names, physical or postal addresses,  email addresses or telephone numbers) be used or transmitted to third parties.</p>";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        mContext = getActivity();

        v = inflater.inflate(R.layout.activity_disclaimer, container, false);

        TextView txtDisc = (TextView) v.findViewById(R.id.txtDisclaimer);

        // fromHtml converts the strong, p and br tags and the character entities into styled text
        // for the TextView.
        txtDisc.setText(Html.fromHtml(str_disclaimer));

        GlobalVariables gv = new GlobalVariables();

        // Runs each time the view is created, so revisiting this page resets the stored
        // registration page to 0.
        gv.saveRegistrationPage(mContext, 0);

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // v is non-null here because onCreateView always runs before onActivityCreated.
        ImageButton cmdAgree = (ImageButton) v.findViewById(R.id.cmdContinueDisclaimer);
        ImageButton cmdDisagree = (ImageButton) v.findViewById(R.id.cmdBackDisclaimer);

        cmdAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((IntroActivity)mContext).getPager().setCurrentItem(1, true);
                getActivity().overridePendingTransition(R.anim.slideup_info, R.anim.slideup_info);

                // The saved page index 1 matches the pager item just selected, so the stored page
                // and the visible page agree.
                GlobalVariables gv = new GlobalVariables();
                gv.saveRegistrationPage(mContext,1);
            }
        });

        cmdDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the host ends the registration flow without moving the pager.
                getActivity().finish();
            }
        });

    }
}
