/*
 * Lightbox fragment with two buttons that both dismiss it with an animation. newInstance stores
 * who opened it in the "sender" argument, which onCreateView reads back. When the exit animation
 * starts, the dim backdrop behind the lightbox is removed (the splash variant when sender is
 * "Splash"); when it ends, the fragment removes itself and, for the splash screen, resumes
 * registration on the SplashActivity held in GlobalVariables.splashContext. The close button and
 * the beta button differ only in which exit animation they play.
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

public class FragmentBeta extends Fragment {
    /**
     * Must be non-null, since both dismiss paths call sender.equals; "Splash" selects the
     * splash-screen handling.
     */
    String sender;
    MainActivity.MyPageAdapter pageAdapter;
    Bundle bundle;
    public static final String EXTRA_MESSAGE="EXTRA_MESSAGE";

    public static final FragmentBeta newInstance(String message)
    {
        FragmentBeta f = new FragmentBeta();

        // Capacity 1 because the bundle only ever holds the sender.
        Bundle bdl = new Bundle(1);

        bdl.putString("sender", message);
        f.setArguments(bdl);

        return f;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.frag_beta, container, false);

        bundle = this.getArguments();
        // Requires the fragment to have been created through newInstance; otherwise getArguments
        // returns null here.
        sender = bundle.getString("sender");

        ImageButton cmdCloseBox = (ImageButton) v.findViewById(R.id.cmdClose);
        cmdCloseBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){
                closeLightbox();
            }
        });

        ImageButton cmdBeta = (ImageButton) v.findViewById(R.id.cmdUseBeta);
        cmdBeta.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view){
                // Uses the slide-up exit animation but otherwise ends the same way as
                // closeLightbox.
                cancelLightbox();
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
    }

    public void closeLightbox()
    {
        // The removal waits for the animation to end, so the view slides down fully before the
        // fragment leaves the manager.
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slidedown_info);

        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slidedown_info, 0, R.anim.slidedown_info, 0)
                        .remove(FragmentBeta.this)
                        .commit();

                // Registration on the splash screen continues only after the lightbox has gone.
                if (sender.equals("Splash"))
                {
                    SplashActivity splash = (SplashActivity) GlobalVariables.splashContext;
                    splash.startRegistration();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {

                GlobalVariables gv = new GlobalVariables();

                // The backdrop is cleared as soon as the animation starts, so it is already gone
                // while the box is still sliding out.
                if (sender.equals("Splash"))
                {
                    gv.removeSplashBackOfLightBox(getActivity());
                }
                else gv.removeBackOfLightBox(getActivity());
            }
        });

        getView().startAnimation(animation);
    }

    public void cancelLightbox()
    {
        // Slide-up exit; the later remove transaction still uses the slidedown_info custom
        // animation.
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slideup_off_linear);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

                GlobalVariables gv = new GlobalVariables();

                if (sender.equals("Splash"))
                {
                    gv.removeSplashBackOfLightBox(getActivity());
                }
                else gv.removeBackOfLightBox(getActivity());
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slidedown_info, 0, R.anim.slidedown_info, 0)
                        .remove(FragmentBeta.this)
                        .commit();

                if (sender.equals("Splash"))
                {
                    // Same splash resume as in closeLightbox: registration goes on only after this
                    // lightbox is removed.
                    SplashActivity splash = (SplashActivity) GlobalVariables.splashContext;
                    splash.startRegistration();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        });

        getView().startAnimation(animation);
    }

}
