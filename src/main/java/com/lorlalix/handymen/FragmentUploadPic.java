/*
 * Runs the profile-picture step of a pager-based registration flow: the user picks an image from a
 * gallery or the camera, a crop activity squares it, a rounded view previews it and the image is
 * uploaded. Every stage shares one file, Handymen/Images/profile.jpg under external storage: the
 * camera and the crop activity write to it, loadImage decodes it for the preview, and sendFile and
 * ftpFile upload it. Results return through onActivityResult by request code: PICKED starts a
 * crop, CROPPED uploads and refreshes the preview, and FB_CROP uploads and moves on. Navigation
 * saves the target page through GlobalVariables before moving the IntroActivity pager, to page 11
 * going forward and page 9 going back.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lorlalix.handymen.crop.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FragmentUploadPic extends Fragment {

    /**
     * Key under which newInstance stores its message in the fragment's arguments and onCreateView
     * reads it back.
     */
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    /**
     * Root view inflated in onCreateView; onActivityCreated looks its buttons up here, so it
     * relies on onCreateView having run first, which the fragment lifecycle ensures.
     */
    View v;

    boolean isUser = true;
    Context mContext;
    /**
     * Set true only when a crop result with extras comes back; onResume clears it each time the
     * fragment resumes.
     */
    boolean picSelected = false;

    private final int REQUEST_CODE_FROM_GALLERY = 1;
    private final int REQUEST_CODE_CLICK_IMAGE = 2;

    /**
     * Request codes matched in onActivityResult: both the gallery and camera buttons use PICKED, a
     * crop started after a pick uses CROPPED, and a crop forced by cropIfNecessary uses FB_CROP.
     */
    final int CROPPED = 3;
    final int PICKED = 4;
    final int FB_CROP = 5;

    private Uri outputFileUri;

    Uri mImageCaptureUri;

    /**
     * Builds the fragment with its message kept in the arguments bundle rather than a field, so it
     * is still there when the framework recreates the fragment.
     */
    public static final FragmentUploadPic newInstance(String message) {
        FragmentUploadPic f = new FragmentUploadPic();
        Bundle bdl = new Bundle(1);
        bdl.putString(EXTRA_MESSAGE, message);
        f.setArguments(bdl);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContext = getActivity();
        String message = getArguments().getString(EXTRA_MESSAGE);
        v = inflater.inflate(R.layout.frag_uploadpic, container, false);

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume()
    {

        super.onResume();

        // Clears the selection flag on each resume, so only a crop result that arrives later can
        // set it again.
        picSelected = false;

        // Makes sure the shared image folder exists before the camera or crop activity is asked to
        // write profile.jpg into it; the result of mkdirs is not checked.
        File file = new File(Environment.getExternalStorageDirectory().getPath(), "Handymen/Images");
        if (!file.exists()) {
            file.mkdirs();
        }

        // Redraws the preview from whatever profile.jpg holds now, such as a file written while
        // another activity was in front.
        loadImage();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ImageButton cmdAgree = (ImageButton) v.findViewById(R.id.cmdContinueUpload);
        ImageButton cmdDisagree = (ImageButton) v.findViewById(R.id.cmdBackUpload);

        cmdAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uploads the current profile.jpg, then saves page 11 as the registration position
                // before showing it, so the stored page matches the page being displayed.
                sendFile();

                GlobalVariables gv = new GlobalVariables();
                gv.saveRegistrationPage(mContext, 11);

                ((IntroActivity) getActivity()).getPager().setCurrentItem(11, true);
                getActivity().overridePendingTransition(R.anim.slideup_info, R.anim.slideup_info);

            }
        });
        cmdDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Going back saves page 9 and then shows it, in the same save-then-move order as
                // the forward button.
                GlobalVariables gv = new GlobalVariables();
                gv.saveRegistrationPage(mContext, 9);

                ((IntroActivity) getActivity()).getPager().setCurrentItem(9, true);
                getActivity().overridePendingTransition(R.anim.slideup_info, R.anim.slideup_info);

            }
        });

        // These two buttons are looked up in the activity's view hierarchy rather than in v, so
        // they must be present there when onActivityCreated runs.
        ImageButton cmdFromGallery = (ImageButton)getActivity().findViewById(R.id.cmdFromGallery);
        ImageButton cmdTakePhoto = (ImageButton)getActivity().findViewById(R.id.cmdTakePhoto);

        cmdFromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent galleryIntent = new Intent();

                // Show only images, no videos or anything else
                galleryIntent.setType("image/*");
                galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

                // The gallery result comes back under PICKED, the same code the camera uses, so
                // onActivityResult handles both sources in one branch.
                startActivityForResult(galleryIntent, PICKED);
            }
        });

        cmdTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                path = path + "/Handymen/Images/profile.jpg";

                File file = new File(path);
                Uri outputFileUri = Uri.fromFile(file);

                // Keeps the capture target so the camera writes straight into the shared
                // profile.jpg that the PICKED branch falls back to.
                mImageCaptureUri = outputFileUri;

                Intent captureIntent = new Intent(
                        android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

                startActivityForResult(captureIntent, PICKED);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();

        // Any result other than RESULT_OK, such as a cancelled pick or crop, is ignored and leaves
        // profile.jpg as it was.
        if (resultCode == activity.RESULT_OK) {

            switch (requestCode) {

                case CROPPED: {

                    // Uploads and refreshes only when the crop result carries extras; a result
                    // without extras changes nothing here.
                    Bundle extras = data.getExtras();

                    if (extras != null) {

                        picSelected = true;
                        sendFile();
                        loadImage();
                    }

                    break;
                }
                case PICKED: {
                    Uri tempUri = null;
                    // If the camera returns no Intent, data.getData() throws, the catch leaves
                    // tempUri null, and the code below falls back to the file the camera wrote.
                    try {
                        tempUri = data.getData();
                    } catch (Exception e) {
                    }

                    String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                    path = path + "/Handymen/Images/profile.jpg";

                    File file = new File(path);
                    Uri outputFileUri = Uri.fromFile(file);

                        // imagePath is the source for the crop: the picked content resolved to a
                        // file path, or profile.jpg itself when no URI came back or resolving it
                        // throws.
                        String imagePath;

                        // Without a picked URI, fall back to the camera output file
                        if (tempUri == null)
                            imagePath = path;

                        else {
                            try {
                                OpenFilesPath openFilesPath = new OpenFilesPath();
                                imagePath = openFilesPath.getPath(mContext, tempUri);
                            } catch (Exception ex) {
                                imagePath = path;
                            }
                        }

                        path = Environment.getExternalStorageDirectory().getAbsolutePath();
                        path = path + "/Handymen/Images/profile.jpg";

                        // Asks CropImage for a 1:1 crop scaled to 300 by 300, written to path
                        // rather than returned as data; the source is imagePath and the result is
                        // profile.jpg, so a gallery image is copied into the shared file only
                        // through this crop.
                        Intent cropIntent = new Intent(getActivity(), CropImage.class);

                        cropIntent.putExtra("outputX", 300);
                        cropIntent.putExtra("outputY", 300);

                        cropIntent.putExtra("aspectX", 1);
                        cropIntent.putExtra("aspectY", 1);

                        cropIntent.putExtra("scale", true);
                        cropIntent.putExtra("return-data", false);
                        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, path);

                    cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, path);

                    cropIntent.putExtra("image-path", imagePath);

                        // start activity for result
                        startActivityForResult(cropIntent, CROPPED);


                    break;
                }
                case FB_CROP: {
                    // A crop started by cropIfNecessary ends here: upload, save page 11, then move
                    // the pager to it, the same steps as the continue button.
                    sendFile();

                    GlobalVariables gv = new GlobalVariables();
                    gv.saveRegistrationPage(mContext, 11);

                    ((IntroActivity) getActivity()).getPager().setCurrentItem(11, true);
                    getActivity().overridePendingTransition(R.anim.slideup_info, R.anim.slideup_info);
                }

            }

        }
    }

    /**
     * Path lookup delegated to CommonFunctions with the fragment's context.
     */
    public String getRealPathFromURI(Uri contentUri) {

        CommonFunctions cf = new CommonFunctions(mContext);
        return cf.getRealPathFromURI(contentUri);
    }

    /**
     * Creates profile.jpg directly under the external storage root, not in Handymen/Images, and
     * returns null when storage is not mounted; a failed createNewFile is ignored and the File is
     * still returned.
     */
    private File getTempFile() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            File f = new File(Environment.getExternalStorageDirectory(),"profile.jpg");
            try {
                f.createNewFile();
            } catch (IOException e) {

            }
            return f;
        }
        return null;
    }

    /**
     * Offers one chooser that joins a gallery pick with one explicit capture Intent for each
     * activity that handles ACTION_IMAGE_CAPTURE, each set to write profile.jpg; every choice
     * returns under PICKED.
     */
    private void openImageIntent() {

        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        path = path + "/Handymen/Images/profile.jpg";

        File file = new File(path);
        Uri outputFileUri = Uri.fromFile(file);

        mImageCaptureUri = outputFileUri;

        // Camera.
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(
                android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getActivity().getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for(ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            // Setting both the component and the package pins each copy to one camera activity, so
            // the chooser lists each camera as its own entry.
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            cameraIntents.add(intent);
        }

        // Filesystem.
        final Intent galleryIntent = new Intent();

        // Show only images, no videos or anything else
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

        startActivityForResult(chooserIntent, PICKED);
    }

    public void cropPhoto()
    {
    }

    /**
     * Shows profile.jpg in the rounded view, or the default avatar when decodeFile returns null
     * because the file is missing or cannot be decoded; exceptions, such as there being no
     * activity, are swallowed and leave the view unchanged.
     */
    public void loadImage()
    {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();

        String picPath = path + "/Handymen/Images/profile.jpg";

        try {
            Bitmap bmp = BitmapFactory.decodeFile(picPath);

            if(bmp == null)
            {
                RoundedImageView img = (RoundedImageView) getActivity().findViewById(R.id.imgNewPic);
                img.setImageResource(R.drawable.avatar);
            }

            else {
                RoundedImageView img = (RoundedImageView) getActivity().findViewById(R.id.imgNewPic);
                img.setImageBitmap(bmp);
            }
        }

        catch(Exception ex)
        {

        }
    }

    /**
     * Checks profile.jpg before moving on: for example a 400 by 300 image shows a toast and starts
     * a crop whose result returns as FB_CROP, while a 300 by 300 image is uploaded at once and the
     * pager moves to page 11.
     */
    public void cropIfNecessary()
    {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        path = path + "/Handymen/Images/profile.jpg";

        try {
            Bitmap bmp = BitmapFactory.decodeFile(path);
            // When profile.jpg is missing or cannot be decoded, bmp is null and the method does
            // nothing: no crop, no upload, no page change.
            if(bmp != null)
            {
                if (bmp.getHeight() != bmp.getWidth())
                {
                    Toast.makeText(mContext, "Please crop this image before proceeding.", Toast.LENGTH_LONG).show();

                    Intent cropIntent = new Intent(getActivity(), CropImage.class);

                    cropIntent.putExtra("aspectX", 1);
                    cropIntent.putExtra("aspectY", 1);

                    // Unlike the crop after a pick, no outputX or outputY is sent and scale is
                    // false, so only a 1:1 aspect is requested; the source and the destination are
                    // both profile.jpg.
                    cropIntent.putExtra("scale", false);
                    cropIntent.putExtra("return-data", false);

                    cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, path);

                    cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, path);

                    cropIntent.putExtra("image-path", path);

                    // start activity for result
                    startActivityForResult(cropIntent, FB_CROP);
                }


                else {

                    sendFile();

                    GlobalVariables gv = new GlobalVariables();
                    gv.saveRegistrationPage(mContext, 11);

                    ((IntroActivity) getActivity()).getPager().setCurrentItem(11, true);
                    getActivity().overridePendingTransition(R.anim.slideup_info, R.anim.slideup_info);
                }
            }
        }

        catch(Exception ex)
        {

        }
    }

    /**
     * Uploads profile.jpg under the key formed from the user ID plus ".png", with
     * "profile_picture" as the third argument, through AWSTransfer; the call gives back no result,
     * and any outcome is left to AWSTransfer.
     */
    public void sendFile()
    {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        path = path + "/Handymen/Images/profile.jpg";

        CommonFunctions cf = new CommonFunctions(getActivity());
        AWSTransfer awsTransfer = new AWSTransfer(getActivity());

        awsTransfer.uploadImage(path, cf.getUserID() + ".png", "profile_picture");
    }

    /**
     * Returns a status string instead of throwing: outCome starts as the error text and becomes
     * the success text only after storeFile succeeds and disconnect returns, and every exception
     * ends at the error text.
     */
    public String ftpFile(String filePath)
    {
        // Takes the host as the part of ConnProperties.LOCAL before the first colon, so
        // "files.local:21" gives "files.local"; a fixed address is used when LOCAL is null.
        String SERVER = ConnProperties.LOCAL != null ? ConnProperties.LOCAL.split(":")[0] : "203.0.113.10";
        String USERNAME = "YOUR_FTP_USERNAME";
        String PASSWORD = "YOUR_FTP_PASSWORD";

        String outCome = "Error occured uploading pic!";
                FTPClient mFTP = new FTPClient();
        try {
            mFTP.connect(SERVER);
            // Login and store both report failure by returning false, so each is turned into an
            // IOException to reach the shared error path.
            if (!mFTP.login(USERNAME, PASSWORD)) throw new IOException("FTP login refused");
            mFTP.setFileType(FTP.BINARY_FILE_TYPE);
            mFTP.enterLocalPassiveMode();
            mFTP.changeWorkingDirectory("/www.uploads.example/profile_pictures");
            File file = new File(filePath);

            FileInputStream ifile = new FileInputStream(file);

            CommonFunctions cf = new CommonFunctions(getActivity());
            // The remote name is the user ID plus ".png", the same naming sendFile uses, and the
            // file is stored in binary mode in the profile_pictures directory.
            if (!mFTP.storeFile(cf.getUserID() + ".png", ifile)) throw new IOException("FTP store refused");

            mFTP.disconnect();

            outCome = "File Uploaded successfully!";

        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return outCome;
    }

    /**
     * Runs ftpFile on profile.jpg off the UI thread, since the FTP calls block, and shows the
     * returned status string in a toast.
     */
    public class ftpImages extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strUrl) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            path = path + "/Handymen/Images/profile.jpg";

            return ftpFile(path);
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the UI thread, so showing the toast here is allowed.
            Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
        }
    }

}
