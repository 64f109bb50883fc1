/*
 * Shows the contractor agreement as formatted HTML on a page of the intro pager and sends the user
 * on according to which button they press. onCreateView inflates the layout, keeps the root in v
 * and builds the agreement text. onActivityCreated then finds both buttons through v, so it relies
 * on onCreateView having run first. Agree starts InitActivity and finishes the host. Disagree
 * stores registration page 14 and moves the pager to item 14. markAsRegistered writes a status row
 * into tblregstatus.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

public class FragmentContractTwo extends Fragment{

    /**
     * Set from getActivity() in onCreateView and used later by the disagree handler to save the
     * registration page.
     */
    Context mContext;

	public FragmentContractTwo() {
        //empty constructor required for fragment subclasses
    }

    View v;
    /**
     * Argument key; newInstance stores its message under this name in the fragment's arguments
     * bundle.
     */
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    boolean isUser = true;

    /**
     * Passes the message through setArguments rather than a constructor, because Android rebuilds
     * fragments with the empty constructor and restores only the arguments bundle.
     */
    public static final FragmentContractTwo newInstance(String message)
    {
        FragmentContractTwo f = new FragmentContractTwo();
        Bundle bdl = new Bundle(1);
        bdl.putString(EXTRA_MESSAGE, message);
        f.setArguments(bdl);
        return f;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        mContext = getActivity();


        getArguments().getString(EXTRA_MESSAGE);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; adding it here too would attach it twice.
        v = inflater.inflate(R .layout.frag_contracttwo, container, false);

        TextView txtText = (TextView) v.findViewById(R.id.textView2);

        // A bold notice paragraph placed before the agreement body, ending in two line breaks so
        // it is set apart from the clauses that follow.
        String contractAddition = "<strong>(The literature outlining the requirement to pay a monthly subscription seen in the below contract will be void until such a point that the Beta testing phase of the launch is complete. Handymen will contact you with a date indicating when Beta is due to finish, this is estimated to be 3 months after the launch of Beta - 23rd August. Up until this point this service will be free of charge. No monthly subscription cost will be required to participate).</strong><br><br>";

        String theContract = contractAddition + "We warrant that we have all necessary skills, equipment and resources to undertake the category of work in " +
                "which we have stated whilst registering with <strong>Handymen</strong>, and we shall not agree to undertake any project for which we do not " +
                "have the necessary skills, equipment and resources."+
                "<br/><br/>We agree and accept that:" +
                "<br/>• it shall be entirely in the discretion of <strong>Handymen</strong> as to whether we are registered as a handyman on its site" +
                "<br/>• if we are registered a fee of <strong>$10 United States Dollars</strong> will be invoiced and payable by us, and if we are in arrears with any payment our " +
                "registration as a handyman will be suspended; and" +
                "<br/>• that the sole purpose of <strong>Handymen</strong> is to put suitably qualified contractors in touch with clients, and that <strong>Handymen</strong> will thereafter play " +
                "no part in any contractual arrangement which thereafter may be entered into with a client" +
                "<br/>• in particular, <strong>Handymen</strong> has no knowledge of, and gives no warranty as to, the ability of the client to pay for any work done; this being " +
                "a matter entirely between us and the client; and" +
                "<br/>• we accept that <strong>Handymen</strong> may on written notice to us, and without giving any reason, terminate our registration with " +
                "<strong>Handymen</strong>, and our liability to make payment of fees to <strong>Handymen</strong> will immediately cease." +
                "<br/><br/><strong>The terms and conditions set out in this form govern your registration as a <strong>Handymen</strong> contractor, and by clicking the box indicating your acceptance " +
                "you signify your agreement to those terms and conditions. If you are entering into this agreement on behalf of a company or other legal entity, you represent that you " +
                "have the authority to bind such entity to these terms and conditions, in which case the terms “we” and “our” shall refer to such entity. If you do not have such " +
                "authority, or if you do not agree with these terms and conditions, you must not register, or click the box indicating your acceptance.</strong>"+
                "<br/>";

        // Html.fromHtml turns the strong and br tags into styled spans and line breaks, so the
        // tags are not shown as literal text.
        txtText.setText(Html.fromHtml(theContract));



        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // v was assigned in onCreateView, which the fragment lifecycle always runs before
        // onActivityCreated, so it is not null here.
        ImageButton cmdAgree = (ImageButton) v.findViewById(R.id.cmdContinueContracttwo);
        ImageButton cmdDisagree = (ImageButton) v.findViewById(R.id.cmdBackContracttwo);

        cmdAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the host after starting InitActivity means Back does not return to the
                // agreement.
                Intent intent = new Intent(getActivity(),InitActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        });

        cmdDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GlobalVariables gv = new GlobalVariables();

                // Stores page 14 through GlobalVariables before moving the pager to the same
                // index. The cast on the next line requires the host to be an IntroActivity,
                // otherwise a ClassCastException is thrown.
                gv.saveRegistrationPage(mContext,14);

                ((IntroActivity)getActivity()).getPager().setCurrentItem(14, true);
                getActivity().overridePendingTransition(R.anim.slideup_info, R.anim.slideup_info);

            }
        });

    }

    /**
     * Adds one row to tblregstatus with column setting set to "1". Every call adds another row,
     * because insert does not replace existing ones. The fragment must be attached, since DBHelper
     * is built from getActivity().
     */
    public void markAsRegistered()
    {
        ContentValues insertValues = new ContentValues();
        insertValues.put("setting", "1");
        DBHelper dbHelper = new DBHelper(getActivity());
        SQLiteDatabase db;

        db = dbHelper.getReadableDatabase();
        // insert returns the new row id, or -1 on failure; that value is not checked here. A null
        // nullColumnHack is allowed because insertValues is never empty.
        db.insert("tblregstatus", null, insertValues);


        db.close();

    }
}
