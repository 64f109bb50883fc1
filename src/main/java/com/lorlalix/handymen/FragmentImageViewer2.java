/*
 * Shows a full-screen image preview with a close button, drawing the bitmap held in the static
 * GlobalVariables.displayBitmap. Closing clears that shared bitmap and removes this fragment
 * through the activity's support fragment manager, so whoever opens the viewer sets displayBitmap
 * first. A separate loader reads a fixed profile picture from external storage into the same
 * ImageView.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.Intent;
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

public class FragmentImageViewer2 extends Fragment {
    // extras data
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

    MainActivity.MyPageAdapter pageAdapter;
    Intent i;

    ImageView img;

    public static final FragmentImageViewer2 newInstance(String message) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)

    {
        final View v = inflater.inflate(R.layout.activity_image_viewer, container, false);
        ImageButton cmdCloseBox = (ImageButton) v.findViewById(R.id.cmdClose);
        img = (ImageView) v.findViewById(R.id.imgPicPreview);
        // The bitmap comes from shared static state; any exception while setting it is swallowed,
        // leaving the view with whatever the layout gives it.
        try{img.setImageBitmap(GlobalVariables.displayBitmap);}catch(Exception e){}

        cmdCloseBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the shared bitmap before removal drops the static reference, so a later
                // viewer opened without setting it shows no old image.
                GlobalVariables.displayBitmap = null;

                getActivity().getSupportFragmentManager().beginTransaction().remove(FragmentImageViewer2.this).commit();
            }
        });
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        loadImage();
    }
    public void loadImage(){
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        String s = path + "/Handymen/Images/profile.jpg";
        try {
            // decodeFile returns null when the file is absent or cannot be decoded, and that null
            // selects the bundled avatar drawable below.
            Bitmap bmp = BitmapFactory.decodeFile(s);
            if(bmp == null){
                img.setImageResource(R.drawable.avatar);
            }else{
                img.setImageBitmap(bmp);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

}
