/*
 * Shows a full-width square preview of the bitmap held in GlobalVariables.displayBitmap, with a
 * name and a title taken from the extras of the Intent stored in the fragment's arguments.
 * onCreateView reads that Intent back from the arguments, fills the two text views and sizes the
 * image to the screen width. The close button clears the shared bitmap and removes the fragment
 * through the activity's fragment manager. loadImage, called from onAttach, decodes a fixed
 * profile picture under external storage and shows it in img, or the avatar drawable when decoding
 * gives null.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FragmentTeamImageViewer extends Fragment {
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    MainActivity.MyPageAdapter pageAdapter;
    ImageView img;
    Intent i;
    /**
     * The Intent supplies the "name" and "title" extras that onCreateView shows. Keep it, also in
     * the arguments, so the extras stay available until the view is built, after a re-creation too.
     */
    public FragmentTeamImageViewer(Intent intent) {
        this.i=intent;
        Bundle args = new Bundle();
        args.putParcelable("intent", intent);
        setArguments(args);
    }

    public FragmentTeamImageViewer() { }

    public static final FragmentTeamImageViewer newInstance(String message)
    {

     return null;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



        View v =  inflater.inflate(R.layout.frag_team_image_viewer, container, false);



        // Needs arguments holding an "intent" entry, which only the Intent constructor sets here;
        // the Intent is read back from the arguments rather than from the field.
        i = getArguments().getParcelable("intent");
        final TextView txtName=(TextView)v.findViewById(R.id.txtName);
        final TextView txtTitle=(TextView)v.findViewById(R.id.txtTitle);

        final String theName=(i.getStringExtra("name"));
        final String theTitle=(i.getStringExtra("title"));
        txtName.setText(theName);
        txtTitle.setText(theTitle);
        final ImageButton cmdCloseBox=(ImageButton)v.findViewById(R.id.cmdClose);
        img=(ImageView)v.findViewById(R.id.imgPicPreview);
       // The size comes from the system display metrics, so on a 1080 px wide screen the preview
       // becomes 1080 by 1080.
       int width=Resources.getSystem().getDisplayMetrics().widthPixels;
        img.setLayoutParams(new RelativeLayout.LayoutParams(width, width));

        try {
            img.setImageBitmap(GlobalVariables.displayBitmap);

        }
        catch (Exception ex)
        {

        }
        cmdCloseBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clears the shared bitmap before the fragment is removed, so the bitmap is not
                // kept once this viewer closes.
                GlobalVariables.displayBitmap=null;
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .remove(FragmentTeamImageViewer.this)
                        .commit();

            }
        });

        return v;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        loadImage();
    }

    public void loadImage() {

        String path= Environment.getExternalStorageDirectory().getAbsolutePath();
        // The file sits at a fixed path below the external storage root, ending in
        // Handymen/Images/profile.jpg.
        String imagePath=path+"/Handymen/Images/profile.jpg";




        try {

            Bitmap bmp= BitmapFactory.decodeFile(imagePath);

            // decodeFile gives null for a missing or undecodable file, and that case falls back to
            // the avatar drawable.
            if (bmp == null) {
                img.setImageResource(R.drawable.avatar);
            } else {
                img.setImageBitmap(bmp);
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();

        }	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
}
