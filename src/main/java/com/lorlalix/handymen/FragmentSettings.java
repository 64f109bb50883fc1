/*
 * Runs the settings screen: it shows the stored user's full name and profile picture, and wires
 * buttons that open feedback, profile-edit and tutorial child fragments, share the app, or show
 * the picture enlarged. Name and picture come from the first row of the local tblUserDetails table
 * and from a fixed profile.jpg on external storage. They are loaded again in onResume, so changes
 * made in child fragments appear on return. A picked image goes through onActivityResult to the
 * crop activity, which writes profile.jpg; the crop result then starts a background FTP upload of
 * that file. Most methods use mActivity from onAttach and rootView from onCreateView, so they work
 * only after both have run.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlalix.handymen.crop.CropImage;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FragmentSettings extends Fragment {

    /**
     * Key under which newInstance stores the message argument and onCreateView reads it back.
     */
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    RelativeLayout relEditProfile;
    Activity mActivity;
    View rootView;
    EditText txtName, txtSurname,txtEmail;
    ImageButton cmdPhoto, cmdGallery, cmdSave, cmdCancel;

    /**
     * Create the fragment through this factory: onCreateView calls getArguments().getString, and
     * getArguments() holds no bundle when the fragment is built with the bare constructor.
     */
    public static final FragmentSettings newInstance(String message) {
        FragmentSettings f = new FragmentSettings();
        Bundle bdl = new Bundle(1); // Number of arguments
        bdl.putString(EXTRA_MESSAGE, message);
        f.setArguments(bdl);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final String message = getArguments().getString(EXTRA_MESSAGE);
        rootView = inflater.inflate(R.layout.frag_settings, container, false);

        RelativeLayout layout = (RelativeLayout) rootView
                .findViewById(R.id.relComments);
        relEditProfile = (RelativeLayout) rootView
                .findViewById(R.id.relEditProfile);
        ImageButton cmdCloseEditBox = (ImageButton) rootView
                .findViewById(R.id.imageButton1);
        ImageButton cmdFeedBack = (ImageButton) rootView
                .findViewById(R.id.cmdFeedback);
        ImageButton cmdEditProfile = (ImageButton) rootView
                .findViewById(R.id.cmdEditProfile);
        ImageButton cmdViewTutorial = (ImageButton) rootView
                .findViewById(R.id.cmdViewTutorial);
        ImageButton cmdShareApp = (ImageButton) rootView
                .findViewById(R.id.cmdShareApp);

        // Feedback darkens the background through the lightbox, then adds FragmentFeedback on top
        // of the current content in relFragChild. It uses add, not replace, under the tag
        // "Feedback". The cast needs the host activity to be MainActivity.
        cmdFeedBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                GlobalVariables gv = new GlobalVariables();
                gv.showBackOfLightBox(getActivity());

                FragmentManager fragmentManager = ((MainActivity) getActivity())
                        .getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager
                        .beginTransaction();
                FragmentFeedback fragPersonView = new FragmentFeedback();
                fragmentTransaction.setCustomAnimations(R.anim.slideup_info,
                        R.anim.slideup_info, R.anim.slideup_info,
                        R.anim.slideup_info);
                fragmentTransaction.add(R.id.relFragChild, fragPersonView,
                        "Feedback");
                fragmentTransaction.commit();

            }
        });

        // Same pattern as feedback, but it slides up on enter and down on exit, and the fragment
        // is tagged "Broadcast".
        cmdEditProfile.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                GlobalVariables gv = new GlobalVariables();
                gv.showBackOfLightBox(getActivity());

                FragmentManager fragmentManager = ((MainActivity) getActivity())
                        .getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager
                        .beginTransaction();
                FragmentEditUProfile fragPersonView = new FragmentEditUProfile();
                fragmentTransaction.setCustomAnimations(R.anim.slideup_info,
                        R.anim.slidedown_info, R.anim.slideup_info,
                        R.anim.slidedown_info);
                fragmentTransaction.add(R.id.relFragChild, fragPersonView,
                        "Broadcast");
                fragmentTransaction.commit();
            }

        });

        // Uses mActivity rather than getActivity(). The two-argument setCustomAnimations sets only
        // enter and exit animations, with none for back-stack pops.
        cmdViewTutorial.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                GlobalVariables gv = new GlobalVariables(mActivity);
                gv.showBackOfLightBox(mActivity);

                FragmentManager fragmentManager = ((MainActivity) mActivity)
                        .getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager
                        .beginTransaction();
                AppTutorial appTutorial = new AppTutorial();
                fragmentTransaction.setCustomAnimations(R.anim.slideup_linear,
                        R.anim.slidedown_info);
                fragmentTransaction.add(R.id.relFragChild, appTutorial,
                        "AppIntro");
                fragmentTransaction.commit();
            }
        });

        cmdShareApp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                CommonFunctions cf = new CommonFunctions(mActivity);
                cf.ShareApp(mActivity);
            }
        });

        // Only hides the inline edit panel; the stored user details are left as they were.
        cmdCloseEditBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                relEditProfile.setVisibility(View.GONE);
            }
        });

        final RoundedImageView imgMyPic = (RoundedImageView) rootView
                .findViewById(R.id.imgNewPic);

        // Hands the displayed bitmap to the viewer through the static
        // GlobalVariables.displayBitmap. The cast assumes the current drawable is a
        // BitmapDrawable.
        imgMyPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = ((BitmapDrawable) imgMyPic.getDrawable())
                        .getBitmap();
                GlobalVariables.displayBitmap = bitmap;

                CommonFunctions cf = new CommonFunctions(mActivity);
                cf.showImageViewer(mActivity);
            }
        });

        getUserDetails();
        loadImage();
        return rootView;
    }

    @Override
    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so that a name or picture changed elsewhere replaces the values
        // shown at creation.
        getUserDetails();
        loadImage();
    }

    /**
     * Treats tblUserDetails as holding one user and reads userID from its first row, with
     * surrounding whitespace trimmed. The table must hold at least one row: on an empty table
     * moveToFirst returns false and getString throws.
     */
    public String getUserID() {

        DBHelper helper = new DBHelper(mActivity);
        SQLiteDatabase database = helper.getReadableDatabase();

        Cursor c = database.rawQuery("SELECT * FROM tblUserDetails", null);
        c.moveToFirst();

        String id = c.getString(c.getColumnIndex("userID"));

        c.close();
        database.close();

        return id.trim();
    }

    /**
     * NO_CACHE stops Picasso from serving an old copy from memory after the crop overwrites the
     * same path. The avatar is shown while loading and when the file is missing, and the image is
     * scaled to 200x200.
     */
    public void loadImage() {

        String path = Environment.getExternalStorageDirectory().getAbsolutePath();

        path = path + "/Handymen/Images/profile.jpg";

        RoundedImageView img = (RoundedImageView) rootView
                .findViewById(R.id.imgNewPic);

        Picasso.with(getActivity()).load("file:" + path)
                .memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.drawable.avatar)
                .error(R.drawable.avatar).resize(200, 200)
                .into(img);
    }

    /**
     * Joins the first and last name with a space, so "Ana" and "Lee" display as "Ana Lee". The
     * local TextView hides the EditText field of the same name.
     */
    public void getUserDetails() {

        DBHelper helper = new DBHelper(mActivity);
        SQLiteDatabase database = helper.getReadableDatabase();

        Cursor c = database.rawQuery("SELECT * FROM tblUserDetails", null);
        c.moveToFirst();

        TextView txtName = (TextView) rootView.findViewById(R.id.txtName);
        txtName.setText(c.getString(c.getColumnIndex("firstName")) + " "
                + c.getString(c.getColumnIndex("surname")));

        c.close();
        database.close();
    }

    /**
     * Request codes matched in onActivityResult: PICKED for a chosen gallery image, CROPPED for
     * the return from CropImage.
     */
    final int CROPPED = 3;
    final int PICKED = 4;
    Uri mImageCaptureUri;

    /**
     * Turns a content URI into a filesystem path by reading the MediaStore DATA column of the
     * first row the resolver returns.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = mActivity.getContentResolver().query(contentUri, null,
                null, null, null);
        cursor.moveToFirst();
        int idx = cursor
                .getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        return cursor.getString(idx);
    }

    /**
     * Decodes profile.jpg straight from disk into imgNewPic2, which is looked up on the activity
     * rather than on rootView. decodeFile returns null when the file is missing or unreadable, and
     * the avatar is shown instead. Any exception leaves the image unchanged.
     */
    public void loadEditImage() {

        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        String s = path +"/Handymen/Images/profile.jpg";

        try {
            Bitmap bmp = BitmapFactory.decodeFile(s);
            if (bmp == null) {
                RoundedImageView img = (RoundedImageView) mActivity
                        .findViewById(R.id.imgNewPic2);
                img.setImageResource(R.drawable.avatar);
            } else {
                RoundedImageView img = (RoundedImageView) mActivity
                        .findViewById(R.id.imgNewPic2);
                img.setImageBitmap(bmp);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Fills the edit fields with the first row's values, so txtName, txtSurname and txtEmail must
     * already point to views.
     */
    public void getUserEditDetails() {

        DBHelper helper = new DBHelper(mActivity);
        SQLiteDatabase database = helper.getReadableDatabase();

        Cursor c = database.rawQuery("SELECT * FROM tblUserDetails", null);
        c.moveToFirst();

        txtName.setText(c.getString(c.getColumnIndex("firstName")));
        txtSurname.setText(c.getString(c.getColumnIndex("surname")));
        txtEmail.setText(c.getString(c.getColumnIndex("email")));

        c.close();
        database.close();
    }

    /**
     * Passing null as the where clause updates every row of tblUserDetails, which fits its
     * one-user use. Afterwards the header name is refreshed, a toast confirms the save and the
     * edit panel closes.
     */
    public void updateUserDetails() {

        ContentValues insertValues = new ContentValues();

        insertValues.put("firstName", txtName.getText().toString());
        insertValues.put("surname", txtSurname.getText().toString());
        insertValues.put("email", txtEmail.getText().toString());

        DBHelper helper = new DBHelper(mActivity);
        SQLiteDatabase database = helper.getReadableDatabase();

        database.update("tblUserDetails", insertValues, null, null);

        database.close();
        getUserDetails();

        Toast.makeText(mActivity, "Settings successfully updated!",
                Toast.LENGTH_SHORT).show();

        relEditProfile.setVisibility(View.GONE);

    }

    /**
     * Runs the upload off the main thread. A new task instance is needed on each call because an
     * AsyncTask can execute only once.
     */
    public void sendFile() {
        ftpImages task = new ftpImages();
        task.execute();
    }

    /**
     * Uploads the file at filePath over FTP and returns a message for the caller to show. The host
     * is the part of ConnProperties.LOCAL before the first colon, so "host:8080" gives "host"; a
     * fixed address is used when LOCAL is null.
     */
    public String ftpFile(String filePath) {

        String SERVER = ConnProperties.LOCAL != null ? ConnProperties.LOCAL.split(":")[0] : "203.0.113.10";
        String USERNAME = "FTP_USERNAME";
        String PASSWORD = "FTP_PASSWORD";
        // This error text is returned unless every step below succeeds, since every exception is
        // caught and logged.
        String outCome = "Error occured uploading pic!";

        FTPClient mFTP = new FTPClient();

        try {
            mFTP.connect(SERVER);
            // A refused login is turned into an IOException so that execution skips straight to
            // the error outcome.
            if (!mFTP.login(USERNAME, PASSWORD)) throw new IOException("FTP login refused");
            // Binary mode sends the image bytes unchanged, and passive mode has the client open
            // the data connection.
            mFTP.setFileType(FTP.BINARY_FILE_TYPE);
            mFTP.enterLocalPassiveMode();

            mFTP.changeWorkingDirectory("/www.files.example/profile_pictures");

            // set file
            File file = new File(filePath);
            FileInputStream ifile = new FileInputStream(file);
            CommonFunctions cf = new CommonFunctions(mActivity);
            // write file
            if (!mFTP.storeFile(cf.getUserID() + ".png", ifile)) throw new IOException("FTP store refused");
            mFTP.disconnect();
            outCome = "File Uploaded successfully!";

        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return outCome;
    }

    // Uploads the stored profile picture in the background and toasts the outcome
    public class ftpImages extends AsyncTask<String, String, String> {

        /**
         * The params are ignored; the task always uploads the fixed profile.jpg written by the
         * crop step.
         */
        @Override
        protected String doInBackground(String... params) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            path = path +"/Handymen/Images/profile.jpg";
            return ftpFile(path);
        }

        @Override
        protected void onPostExecute(String result) {
            Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled or failed result is dropped, so neither the crop nor the upload happens.
        if (resultCode != mActivity.RESULT_OK)
            return;
        switch (requestCode) {
            case CROPPED:
                // A crop result starts the upload and refreshes the edit preview at once. The
                // preview may therefore change before the upload finishes.
                Bundle extras = data.getExtras();
                if (extras != null) {
                    ftpImages ftpTask = new ftpImages();
                    ftpTask.execute();

                    loadEditImage();

                }
                break;

            case PICKED:
                // Send the picked image to the cropper, which writes the profile picture
                Uri tempUri = data.getData();
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();

                path = path +"/Handymen/Images/profile.jpg";

                // Requests a square 300x300 crop written to profile.jpg. With return-data false,
                // the image comes back through that file rather than in the result intent.
                Intent intent = new Intent(mActivity,
                        CropImage.class);
                intent.putExtra("outputX", 300);
                intent.putExtra("outputY", 300);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("scale", false);
                intent.putExtra("return-data", false);
                intent.putExtra("output", path);
                intent.putExtra("output", path);

                intent.putExtra("image-path", getRealPathFromURI(tempUri));

                // Using CROPPED makes the crop result come back into the CROPPED case above, which
                // uploads the file.
                startActivityForResult(intent, CROPPED);
                break;
        }
    }
}
