/*
 * Home screen fragment: it counts app openings, opens a broadcast form or a QR scanner, and shows
 * a notification popup reached from a status bar. onAttach stores the activity in mActivity before
 * onCreateView uses it for the open counter. onCreateView looks up the notification rows that
 * onResume then wires with click handlers, so onResume depends on views found earlier. The
 * instance is retained across configuration changes, and most notification rows only show a short
 * toast when tapped.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class FragmentMain extends Fragment {
    // extras data
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

    Activity mActivity;
    RelativeLayout relPopupNotifs;
    RelativeLayout relNotifBar;
    RelativeLayout relNotifPaused;
    RelativeLayout relNotifAttention;
    RelativeLayout relNotifNotifyMe;
    RelativeLayout relNotifBroadcast;
    RelativeLayout relNotifScheduled;
    RelativeLayout relNotifChanges;
    RelativeLayout reNotifJobs;

    public static final FragmentMain newInstance(String message) {
        FragmentMain f = new FragmentMain();
        final Bundle bdl = new Bundle(1);
        bdl.putString(EXTRA_MESSAGE, message);
        f.setArguments(bdl);

        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retaining keeps this fragment object across configuration changes; onAttach and
        // onCreateView still run again, refreshing mActivity and the view fields.
        this.setRetainInstance(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)

    {
        final View v = inflater.inflate(R.layout.frag_main, container, false);
        TextView txtMarquee = (TextView) v.findViewById(R.id.txtMarquee);
        // A TextView scrolls its marquee only while selected, so selecting it here starts the
        // scroll.
        txtMarquee.setSelected(true);


        GlobalVariables gv = new GlobalVariables();

        // The increment runs only while the stored count is 10 or less; if each call adds one, the
        // count stops at 11, e.g. 10 passes the check and becomes 11, after which no further
        // increments happen.
        if (gv.getOpenedCount(mActivity) <=10){
            //INCREASE
            gv.incOpenedCount(mActivity);
        }


        ImageButton cmdHM = (ImageButton) v.findViewById(R.id.cmdSearch);
        ImageButton cmdRate = (ImageButton) v.findViewById(R.id.cmdRate);

        cmdHM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GlobalVariables gv = new GlobalVariables();
                // The lightbox backdrop is shown before the broadcast form is added on top of it.
                gv.showBackOfLightBox(getActivity());

                // The shared myBroadcasts value is cleared before the form is created, so the form
                // does not see a value left by an earlier use.
                GlobalVariables.myBroadcasts = null;

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                FragmentNewBroadcast fragBroadcast = new FragmentNewBroadcast();

                // The form slides up on entry; 0 means no exit animation.
                fragmentTransaction.setCustomAnimations(R.anim.slideup_info, 0);
                // The form is added, not replaced, into relFragChild under the tag "Broadcast", so
                // this fragment stays underneath it.
                fragmentTransaction.add(R.id.relFragChild, fragBroadcast, "Broadcast");
                fragmentTransaction.commit();

               }
        });
     cmdRate.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
             //SCAN QR CODE
             startActivity(new Intent(mActivity, QRCodeReaderActivity.class));
         }
     });

        relPopupNotifs = (RelativeLayout) v.findViewById(R.id.relNotifPopUp);
        ImageButton cmdCloseNotifs = (ImageButton) v.findViewById(R.id.cmdCloseNotifs);

        // The popup is hidden with GONE, which also frees its layout space; tapping the status bar
        // below makes it visible again.
        cmdCloseNotifs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //CLOSE POPUP NOTIFICATIONS
                relPopupNotifs.setVisibility(View.GONE);
            }
        });


        relNotifBar = (RelativeLayout) v.findViewById(R.id.relStatusBar);
        relNotifBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //SHOW POPUP NOTIFICATIONS
                relPopupNotifs.setVisibility(View.VISIBLE);

            }
        });

        // These rows are only looked up here; their click handlers are attached in onResume.
        relNotifPaused = (RelativeLayout) v.findViewById(R.id.relNotifPaused);
        relNotifAttention = (RelativeLayout) v.findViewById(R.id.relNotifAttention);
        relNotifNotifyMe = (RelativeLayout) v.findViewById(R.id.relNotifNotifyMe);
        relNotifBroadcast = (RelativeLayout) v.findViewById(R.id.relNotifBroadcast);
        relNotifScheduled = (RelativeLayout) v.findViewById(R.id.relNotifScheduled);
        relNotifChanges = (RelativeLayout) v.findViewById(R.id.relNotifChanges);
        reNotifJobs = (RelativeLayout) v.findViewById(R.id.relNotifJobs);


        return v;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;

    }

    @Override
    public void onResume()
    {
        // Listeners are set again on each resume, replacing the earlier ones on the same views,
        // which must already exist from onCreateView.
        super.onResume();

        //PAUSED NOTIFICATION
        relNotifPaused.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toasts use mActivity, the activity stored in onAttach, rather than calling
                // getActivity.
                Toast.makeText(mActivity, "Paused job notif clicked", Toast.LENGTH_SHORT).show();

            }
        });

        //ATTENTION NOTIFICATION
        relNotifAttention.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mActivity, "Attention notif clicked", Toast.LENGTH_SHORT).show();

            }
        });
        //NOTIFY ME NOTIFICATION
        relNotifNotifyMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mActivity, "Notify me notif clicked", Toast.LENGTH_SHORT).show();

            }
        });

        //BROADCAST NOTIFICATION
        relNotifBroadcast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        //SCHEDULED NOTIFICATION
        relNotifScheduled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mActivity, "Scheduled job notif clicked", Toast.LENGTH_SHORT).show();

            }
        });

        //CHANGES NOTIFICATION
        relNotifChanges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mActivity, "Changes notif clicked", Toast.LENGTH_SHORT).show();

            }
        });

        //NEW JOBS NOTIFICATION
        reNotifJobs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Toast.makeText(mActivity, "New job notif clicked", Toast.LENGTH_SHORT).show();

            }
        });
    }

}
