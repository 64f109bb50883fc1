/*
 * Shows a full-width square preview of an image with a name and title, all taken from an Intent
 * given to the constructor, and removes itself when the close button is pressed. The Intent is
 * kept in the arguments bundle, and onCreateView reads it back from there. Picasso loads the image
 * URL and shows a placeholder while loading and on error.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class FragmentImageViewer extends Fragment {

	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	MainActivity.MyPageAdapter pageAdapter;
	ImageView img;
	Intent i;
	
	/**
	 * Saves the intent both in the field and as a parcelable argument, so it survives when the
	 * fragment is recreated from its arguments.
	 */
	public FragmentImageViewer(Intent intent){
		i=intent;
		Bundle args = new Bundle();
		args.putParcelable("intent", intent);
		setArguments(args);
	}

	/**
	 * The framework needs a no-argument constructor to recreate the fragment.
	 */
	public FragmentImageViewer(){ }
  
	public static final FragmentImageViewer newInstance(String message)
	{
	   return null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		
        View v = inflater.inflate(R.layout.frag_team_image_viewer, container, false);
        TextView txtName=(TextView)v.findViewById(R.id.txtName);
        TextView txtTitle=(TextView)v.findViewById(R.id.txtTitle);
        
        // Reads the intent back from the arguments bundle instead of the field; name, title and
        // imageURL are the extras it expects.
        i=getArguments().getParcelable("intent");
        String theName=i.getStringExtra("name");
        String theTitle=i.getStringExtra("title");
        
        txtName.setText(theName);
        txtTitle.setText(theTitle);
        
        ImageButton cmdCloseBox=(ImageButton)v.findViewById(R.id.cmdClose);
        img=(ImageView)v.findViewById(R.id.imgPicPreview);
            
            // square preview as wide as the screen
            int width=Resources.getSystem().getDisplayMetrics().widthPixels;
            RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(width,width);
            img.setLayoutParams(params);
           
            String imgURL=i.getStringExtra("imageURL");
	        Picasso.with(getActivity())
		           .load(imgURL.toString())
			       .placeholder(R.drawable.place_holder)
			       .error(R.drawable.place_holder)
			       .into(img);
        
        cmdCloseBox.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				 // Removes only this fragment and leaves anything beneath it in place.
				 getActivity().getSupportFragmentManager().beginTransaction().remove(FragmentImageViewer.this).commit();
			}
        	
        });
        return v;
        
        

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		loadImage();
	
	}
	
	/**
	 * Tries the fixed profile.jpg on external storage, and shows the avatar resource when it
	 * cannot be decoded.
	 */
	public void loadImage(){

		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		String s = path+"/" + "Handymen"+"/Images/"+"profile"+".jpg";
		
		try{
		Bitmap bmp = BitmapFactory.decodeFile(s);

		if(bmp==null){
			img.setImageResource(R.drawable.avatar);
		}
		else{
			img.setImageBitmap(bmp);
		}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}

		
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	
}
