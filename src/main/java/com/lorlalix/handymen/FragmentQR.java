/*
 * Shows a QR code for the signed-in handyman, built from the ID and full name in the first row of
 * tblUserDetails as "HANDYMANID:<id>:<name>". onResume redraws it each time the page comes back.
 * The share button rebuilds it, saves it as a JPEG under Handymen/Images on external storage, and
 * offers the file through a share chooser. A how-to button adds FragmentHowTo over a lightbox
 * backdrop. Both database helpers use mActivity from onAttach, so they need the fragment attached.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.qrcode.QRCodeEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FragmentQR extends Fragment {
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	View vw;
	Activity mActivity;
	/**
	 * Refilled from the database whenever a code is built; the name also becomes the saved file's
	 * name.
	 */
	String handymanID,handymanName;

	public static final FragmentQR newInstance(String message){
		FragmentQR f = new FragmentQR();
		Bundle bdl = new Bundle(1);
		bdl.putString(EXTRA_MESSAGE, message);
		f.setArguments(bdl);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getArguments().getString(EXTRA_MESSAGE);
		View v = inflater.inflate(R.layout.frag_qr, container, false);
		vw=v;

		//Scroll text while using ellipsize attribute of textview
		TextView txtScroll=(TextView) v.findViewById(R.id.txtMarquee);
		txtScroll.setSelected(true);

		RelativeLayout relAboutQR=(RelativeLayout) v.findViewById(R.id.relAboutQR);
		ImageButton cmdCloseAboutQR=(ImageButton) v.findViewById(R.id.cmdCloseAboutQR);

		ImageButton cmdHow=(ImageButton) v.findViewById(R.id.cmdHow);
		ImageButton cmdShare=(ImageButton) v.findViewById(R.id.ImageButton01);

		cmdHow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				//Open fragment how to
				GlobalVariables gv=new GlobalVariables();
				// The backdrop is shown first, then the how-to page is added on top of it.
				gv.showBackOfLightBox(mActivity);
				FragmentManager fragmentManager=getActivity().getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				FragmentHowTo fragBroadcast = new FragmentHowTo();
				fragmentTransaction.setCustomAnimations(R.anim.slideup_info, R.anim.slidedown_info, R.anim.slideup_info, R.anim.slidedown_info);
				// Added rather than replaced, so this page stays underneath; the child is tagged
				// "Broadcast".
				fragmentTransaction.add(R.id.relFragChild, fragBroadcast, "Broadcast");
				fragmentTransaction.commit();

			}
		});
		
			cmdCloseAboutQR.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides only the about panel; the code image stays as it is.
				relAboutQR.setVisibility(View.GONE);
			}
		});

		cmdShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
		    		//Retrieve the content and generate a QR code of handyman details
		    		handymanID=getUserID();
		    		handymanName=getUserName();
		    		// Example payload: ID "7" and name "A B" give "HANDYMANID:7:A B"; 200 is the
		    		// size handed to the encoder.
		    		QRCodeEncoder qrCodeEncoder = new QRCodeEncoder("HANDYMANID:"+handymanID+":"+handymanName,
		    		        null,
		    		        "TEXT_TYPE", 
		    		        BarcodeFormat.QR_CODE.toString(), 200);
		    		
					Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
					ImageView view = (ImageView) vw.findViewById(R.id.imgQRCode);
					view.setImageBitmap(bitmap);
					
	    			// If the folders cannot be made, opening the file below throws
	    			// FileNotFoundException, which is caught and printed.
	    			File folder= new File(Environment.getExternalStorageDirectory().getPath(), "Handymen/Images");
			    	if (!folder.exists()) {
			    		folder.mkdirs();
			   		}

			    	String path =  Environment.getExternalStorageDirectory().getAbsolutePath();
			        // The file name is the lower-cased name with spaces removed, so "A B" becomes
			        // "ab.jpg" and a later share overwrites it.
			        path = path + "/Handymen/Images/"+handymanName.toLowerCase().replace(" ", "")+".jpg";
			        
					File file = new File(path);
					OutputStream fOut = new FileOutputStream(file);
					// Quality 100 is JPEG's highest; the stream is flushed and closed before the
					// share intent so the file is complete.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					fOut.flush();
					fOut.close();
			        
			        Intent share = new Intent(Intent.ACTION_SEND);
			        share.setType("image/jpeg");
			    	share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			    	startActivity(Intent.createChooser(share, "Share Image"));
				}
		         
		        catch (WriterException e) {
		        	// do nothing
		        }
		        catch (IllegalArgumentException e) {
		        	// do nothing
				}
				catch (FileNotFoundException e) {
					// File errors are only printed; by then the image view already shows the new
					// code.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		});

		return v;
	}

	@Override
	public void onResume(){
		super.onResume();

		// Rebuilt on every resume, so a changed name or ID shows when the page returns; if
		// encoding fails, the previous image stays in place.
		try{
    		//Retrieve the content and generate a QR code of handyman details
    		handymanID=getUserID();
    		handymanName=getUserName();
    		QRCodeEncoder qrCodeEncoder = new QRCodeEncoder("HANDYMANID:"+handymanID+":"+handymanName,
    		        null,
    		        "TEXT_TYPE", 
    		        BarcodeFormat.QR_CODE.toString(), 200);
    		
			Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
			// vw was set in onCreateView, which runs before onResume.
			ImageView view = (ImageView) vw.findViewById(R.id.imgQRCode);
			view.setImageBitmap(bitmap);
		}
         
        catch (WriterException e) {
        	// do nothing
        }
        catch (IllegalArgumentException e) {
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept as the context for the database helpers below.
		mActivity=activity;
	}

	public String getUserName(){
		//Retrieve username information from sqlite
		DBHelper helper=new DBHelper(mActivity);
		SQLiteDatabase database=helper.getReadableDatabase();
		// Only the first row is used; first name and surname are joined with a space and trimmed,
		// so "A" with surname "" gives "A".
		Cursor c=database.rawQuery("SELECT * FROM tblUserDetails", null);
		c.moveToFirst();
		String fullName = c.getString(c.getColumnIndex("firstName"))+" "+c.getString(c.getColumnIndex("surname"));
		c.close();
		database.close();
		return fullName.trim();
	}

	public String getUserID(){
		//Retrieve user ID from sqlite
		DBHelper helper=new DBHelper(mActivity);
		SQLiteDatabase database=helper.getReadableDatabase();
		Cursor c=database.rawQuery("SELECT * FROM tblUserDetails", null);
		c.moveToFirst();
		// Reads userID from the same first row and trims it.
		String id = c.getString(c.getColumnIndex("userID"));
		c.close();
		database.close();
		return id.trim();
	}
}
