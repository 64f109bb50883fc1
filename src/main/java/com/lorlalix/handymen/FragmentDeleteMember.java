/*
 * Shows a lightbox that lists the team members stored in tblMyTeam, with the ListView stretched to
 * fit every row. When the table is empty, a "no team" panel is shown instead. newInstance and
 * onResume publish the fragment through the static f and GlobalVariables.delFragment so other
 * screens can reach it. The cancel and close buttons refresh the edit-profile screen's team
 * details and then slide the lightbox away. onAttach stores mActivity before onCreateView runs,
 * and loadList needs both that context and the inflated view v.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class FragmentDeleteMember extends Fragment {
    /**
     * Root view from onCreateView; loadList finds its panels through it, so loadList can run only
     * after inflation.
     */
    View v;
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    ListView lv;
    /**
     * Reopened by every loadList call and closed once the rows have been read.
     */
    SQLiteDatabase database;
    ImageButton cmdCancel;
    RelativeLayout relRemove;
    /**
     * Assigned in onAttach, which runs before onCreateView, so the adapter and the close animation
     * get a non-null context.
     */
    Activity mActivity;
    MainActivity.MyPageAdapter pageAdapter;

    /**
     * Also stores the new instance in the static f and in GlobalVariables.delFragment, so each
     * call replaces the globally reachable fragment.
     */
    public static final FragmentDeleteMember newInstance(String message)
    {
        f = new FragmentDeleteMember();
        Bundle bdl = new Bundle(1);
        bdl.putString(EXTRA_MESSAGE, message);
        f.setArguments(bdl);
        GlobalVariables.delFragment = f;
        return f;
    }


    ImageButton cmdPhoto,cmdGallery, cmdSave,cmdER;
    EditText txtName, txtSurname, txtPosition;
    Uri mImageCaptureUri;

    final int CROPPED = 3;
    final int PICKED = 4;
    /**
     * Holds the instance most recently built by newInstance, including the one built from
     * onResume.
     */
    static FragmentDeleteMember f;
    String buttonERState;
    boolean isER;

    public final FragmentDeleteMember getInstance()
    {
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        v = inflater.inflate(R.layout.frag_deletemember, container, false);
        ImageButton cmdCloseBox = (ImageButton) v.findViewById(R.id.ImageButton10);
        lv = (ListView)v.findViewById(R.id.lstMembers);

        cmdCancel = (ImageButton) v.findViewById(R.id.cmdCancel);

        relRemove = (RelativeLayout) v.findViewById(R.id.relRemovingLightBox);

        // Runs after v and lv are assigned, because loadList reads both.
        loadList(mActivity);

        cmdCancel.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                // Refreshes the edit-profile fragment's team list before closing so that it
                // reflects the current table. GlobalVariables.editProfile must already be set, or
                // a NullPointerException is thrown.
                FragmentEditHProfile frag = GlobalVariables.editProfile;
                frag.getTeamDetails();

                closeLightbox();

            }
        });

        cmdCloseBox.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                
            	FragmentEditHProfile frag = GlobalVariables.editProfile;
                frag.getTeamDetails();

                closeLightbox();

            }
        });


        return v;
    }

    /**
     * Reads every row of tblMyTeam, uses columns 1 to 4 and skips column 0. Each row is encoded as
     * one string: id 7, name A, surname B and position C become "7;A;B;C;" followed by
     * profilePicDownloadLink with 7 appended. The method then toggles the panels and binds and
     * resizes the list.
     */
    public void loadList(Context mContext) {
        final ArrayList<String> memberList = new ArrayList<String>();

        DBHelper db = new DBHelper(mContext);
        database = db.getReadableDatabase();

        try {
            Cursor cursor = database.rawQuery("SELECT * FROM tblMyTeam", null);
            // On an empty table moveToFirst returns false and isAfterLast is true, so the loop
            // never runs and the list stays empty.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                String memberID = cursor.getString(1);
                String name = cursor.getString(2);
                String surname = cursor.getString(3);
                String position = cursor.getString(4);

                String imageURL = GlobalVariables.profilePicDownloadLink + memberID;
                memberList.add(memberID + ";" + name + ";" + surname + ";" + position + ";" + imageURL);
                cursor.moveToNext();
            }

            cursor.close();
            database.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        RelativeLayout relNoTeam = (RelativeLayout) v.findViewById(R.id.relNoTeam);
        RelativeLayout relBottom = (RelativeLayout) v.findViewById(R.id.relBottom);
        RelativeLayout relInstructions = (RelativeLayout) v.findViewById(R.id.relInstructions);



        // With no members the "no team" panel is shown and the bottom bar and instructions are
        // hidden; with one or more members the reverse applies.
        if(memberList.size() == 0)
        {
            relNoTeam.setVisibility(View.VISIBLE);
            relBottom.setVisibility(View.GONE);
            relInstructions.setVisibility(View.GONE);
        }
        else
        {
            relNoTeam.setVisibility(View.GONE);
            relBottom.setVisibility(View.VISIBLE);
            relInstructions.setVisibility(View.VISIBLE);
        }

        SpecialAdapterMembers arrayAdapter = new SpecialAdapterMembers(mActivity,
                android.R.layout.simple_list_item_1, memberList);

        arrayAdapter.notifyDataSetChanged();

        lv.setAdapter(arrayAdapter);
        // Must run after setAdapter, because the height is measured from the adapter's rows.
        setListViewHeightBasedOnItems(lv);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);



    }


    @Override
    public void onResume() {
        super.onResume();
        // newInstance builds a fresh fragment and points both f and delFragment at it. The next
        // line points delFragment back at this visible instance, so only f keeps the new one.
        newInstance("delFrag");
        GlobalVariables.delFragment = this;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }



    /**
     * relRemove is found in onCreateView, so this and hideRemovingLightBox work only once the view
     * exists.
     */
    public void showRemovingLightBox()
    {
        relRemove.setVisibility(View.VISIBLE);
    }
    public void hideRemovingLightBox()
    {
        relRemove.setVisibility(View.GONE);
    }
	/**
	 * Sums the measured height of every row plus one divider between each pair, then sets that as
	 * the list height. For example, 3 rows of 60px with a 2px divider give 180 + 2 × 2 = 184.
	 * Returns false and leaves the height unchanged when there is no adapter.
	 */
	public static boolean setListViewHeightBasedOnItems(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                // Passing null as the convertView makes the adapter build a fresh row each time;
                // measure(0, 0) asks for its unconstrained size.
                View item = listAdapter.getView(itemPos, null, listView);
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers; an empty list has none.
            int totalDividersHeight = listView.getDividerHeight() *
                    Math.max(numberOfItems - 1, 0);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;

        } else {
            return false;
        }

    }



    //slide down animation, then remove this fragment
    public void closeLightbox() {
        // Starts a slide-down animation on this fragment's view. When the animation starts it
        // calls removeSecondBackOfLightBox, and the fragment is removed only when the animation
        // ends, so the view stays on screen while it moves. getView() must be non-null when this
        // is called.
        Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.slidedown_info);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                GlobalVariables gv = new GlobalVariables();
                gv.removeSecondBackOfLightBox(mActivity);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // commit schedules the removal on the main thread rather than doing it at once.
                FragmentDeleteMember.this
                        .getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.slidedown_info, 0,
                                R.anim.slidedown_info, 0)
                        .remove(FragmentDeleteMember.this).commit();

            }
        });
        getView().startAnimation(animation);

    }


}
