/*
 * Runs the registration flow as a vertically swiping pager of eighteen fragments, after making
 * sure the Handymen/Images folder exists on external storage. onCreate builds the fragment list
 * and wraps it in MyPageAdapter. It then attaches the adapter to the VerticalViewPager and jumps
 * to the page index stored by GlobalVariables, so the user resumes where they left off. That
 * stored value is read as a position in the list returned by getFragments.
 */
package com.lorlalix.handymen;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends FragmentActivity {
    VerticalViewPager pager;
    MyPageAdapter pageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        // Check if storage directories exists
        File direct = new File(Environment.getExternalStorageDirectory().getPath(), "Handymen/Images");
        // mkdirs also creates any missing parent folders, so Handymen and Images are both made in
        // one call.
        if(!direct.exists())
        {
            direct.mkdirs();
        }

        // Add Fragments to Adapter one by one
        List<Fragment> fragments = getFragments();
        pageAdapter = new MyPageAdapter(getSupportFragmentManager(), fragments);
        pager = (VerticalViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(pageAdapter);

        // Get last registration page visited
        GlobalVariables gv = new GlobalVariables();
        int pageNo = gv.getLastRegistrationPage(this);
        // Runs after setAdapter so the saved index refers to the adapter's pages; an index of 3,
        // for example, opens FacebookConf.
        pager.setCurrentItem(pageNo);
    }

    /**
     * Returns the pager typed as its superclass ViewPager, which lets callers move between
     * registration pages.
     */
    public ViewPager getPager()
    {
        return pager;
    }

    /**
     * The order here fixes each page's index: 0 is Disclaimer and 17 is CashEmail. Inserting or
     * reordering entries changes which page a saved registration index resumes on.
     */
    private List<Fragment> getFragments()
    {
        List<Fragment> fList = new ArrayList<Fragment>();
        fList.add(FragmentDisclaimer.newInstance("Disclaimer"));
        fList.add(FragmentCharSelector.newInstance("CharSelector"));
        fList.add(FragmentSignIn.newInstance("SignIn"));
        fList.add(FragmentFacebookConf.newInstance("FacebookConf"));
        fList.add(FragmentEnterPhone.newInstance("EnterPhone"));
        fList.add(FragmentPhoneConf.newInstance("PhoneConf"));
        fList.add(FragmentEnterName.newInstance("EnterName"));
        fList.add(FragmentEnterHDetails.newInstance("EnterHDetails"));
        fList.add(FragmentEnterAddress.newInstance("EnterAddress"));
        fList.add(FragmentEnterQual.newInstance("EnterQual"));
        fList.add(FragmentUploadPic.newInstance("UploadPic"));
        fList.add(FragmentPaymentMethods.newInstance("PaymentMethods"));
        fList.add(FragmentIsEmergency.newInstance("IsEmergency"));
        fList.add(FragmentEnterID.newInstance("EnterID"));
        fList.add(FragmentContractOne.newInstance("ContractOne"));
        fList.add(FragmentContractTwo.newInstance("ContractTwo"));
        fList.add(FragmentPaymentSelector.newInstance("PaymentSelector"));
        fList.add(FragmentCashEmail.newInstance("CashEmail"));

        return fList;
    }

    /**
     * Shrinks and fades pages by their offset from the centre page, where position 0 is the
     * current page and ±1 a neighbour. Scale is 1 - |position|, floored at 0.85, and alpha rises
     * linearly from 0.5 at that floor to 1 at full size. For example, position 0.1 gives a scale
     * of 0.9 and an alpha of 0.5 + 0.05 / 0.15 * 0.5 ≈ 0.67.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            // Pages more than one position away are made fully transparent rather than scaled.
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // The margins are the space freed by shrinking. For a 600×1000 page at scale 0.9,
                // the horizontal margin is 30 and the vertical margin is 50. A page at a positive
                // position therefore shifts by -30 + 25 = -5 pixels.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * Serves the prebuilt fragment list by index, so getItem hands back the same instance for a
     * position and getCount fixes the page count at the list size.
     */
    class MyPageAdapter extends FragmentPagerAdapter
    {
        private List<Fragment> fragments;

        public MyPageAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }
    }
}
