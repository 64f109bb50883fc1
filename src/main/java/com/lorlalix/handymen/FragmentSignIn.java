/*
 * Runs the sign-in step of a pager-based registration flow, either through Facebook login or
 * through a local form of name, surname, email and password. onCreateView inflates the layout and
 * wires two tab buttons that swap which of two panels is visible. onActivityCreated then registers
 * the Facebook login callback and the form's continue and back buttons. A successful Facebook
 * login sends a Graph "me" request whose JSON fills the static IntroVariables fields, loads and
 * saves the profile picture, and moves the pager to page 3. The form path writes the same fields
 * into tblUserDetails and moves to page 4, back returns to page 1, and each move first records the
 * page through GlobalVariables.saveRegistrationPage.
 */
package com.lorlalix.handymen;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSignIn extends Fragment {
	
	/**
	 * Opened only inside the continue handler and closed right after its update.
	 */
	private SQLiteDatabase database;
	View v;
	
	Context mContext;

	
	EditText txtUName;
	EditText txtEmail;
	EditText txtPassword;
	EditText txtRePassword;
	EditText txtSurname;
	TextView txtConfText;
	
	public final static String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    ImageButton cmdSignIn;
    ImageButton cmdNewUser;
    
    /**
     * Created in onActivityCreated; onActivityResult forwards login results to it, which is how
     * the login button's result reaches the callback registered there.
     */
    CallbackManager callbackManager;
    URL imgURL; 
	
    /**
     * Puts the message under EXTRA_MESSAGE in the arguments; onCreateView needs non-null
     * arguments, so the fragment should be built through this factory.
     */
    public static final FragmentSignIn newInstance(String message) {
    	
		FragmentSignIn f = new FragmentSignIn();
		Bundle bdl = new Bundle(1);
		bdl.putString(EXTRA_MESSAGE, message);
		f.setArguments(bdl);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		FacebookSdk.sdkInitialize(getActivity());
		
		mContext = getActivity();
		// getArguments() must be non-null here or this line throws; the message value itself is
		// not kept.
		getArguments().getString(EXTRA_MESSAGE);
		
		v = inflater.inflate(R.layout.activity_login, container, false);
		
		txtUName = (EditText) v.findViewById(R.id.txtUname);
		txtEmail = (EditText) v.findViewById(R.id.txtEmail);
		txtPassword = (EditText) v.findViewById(R.id.txtPassword);
		txtRePassword = (EditText) v.findViewById(R.id.txtReEnter);
		txtSurname = (EditText) v.findViewById(R.id.txtSurname);
		txtConfText = (TextView) v.findViewById(R.id.txtConfText);
		
		cmdSignIn = (ImageButton) v.findViewById(R.id.cmdSignIn);
		cmdNewUser = (ImageButton) v.findViewById(R.id.cmdNewUser);
		
		// Only one of these panels is visible at a time, and the tab images switch between norm
		// and gray to mark the active one.
		final RelativeLayout relSignIn = (RelativeLayout) v.findViewById(R.id.relSignIn);
		final RelativeLayout relNewUser = (RelativeLayout) v.findViewById(R.id.relContent);
		
		cmdSignIn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				relSignIn.setVisibility(View.VISIBLE);
				relNewUser.setVisibility(View.INVISIBLE);
				
				cmdSignIn.setImageResource(R.drawable.signin_norm);
				cmdNewUser.setImageResource(R.drawable.new_user_gray);
			}
		});
		
		
		cmdNewUser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				relSignIn.setVisibility(View.INVISIBLE);
				relNewUser.setVisibility(View.VISIBLE);
				
				cmdSignIn.setImageResource(R.drawable.signin_gray);
				cmdNewUser.setImageResource(R.drawable.new_user_norm);
				
			}
		});
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		FacebookSdk.sdkInitialize(getActivity());
		// These views are looked up in the activity's hierarchy, which contains this fragment's
		// view by the time onActivityCreated runs.
		LoginButton loginButton = (LoginButton) getActivity().findViewById(R.id.login_button);
		// The email field read from the Graph response below is only returned when the email
		// permission is granted.
		loginButton.setReadPermissions("user_friends", "email");
		// Sends the login activity's result to this fragment's onActivityResult rather than the
		// activity's.
		loginButton.setFragment(this);
		
		// Callback registration
		    callbackManager = CallbackManager.Factory.create();
		    loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
		        @Override
		        public void onSuccess(LoginResult loginResult) {
		        	
		        	// When no profile is available yet, the picture URL step is skipped, but the
		        	// toast and the Graph request below still run.
		        	Profile profile = Profile.getCurrentProfile();
		        	
		        	if (profile != null) {
		        		 try {
							    imgURL = new URL(profile.getProfilePictureUri(400, 400).toString());
							    RoundedImageView fbAvatar = (RoundedImageView) getActivity().findViewById(R.id.imgFacebookAvatar);
							    
							    RoundedImageView profilePic = (RoundedImageView) getActivity().findViewById(R.id.imgNewPic);
							} catch (IOException e) {
								e.printStackTrace();
							}
					}
		        	
		            Toast.makeText(getActivity(), "Login Success", Toast.LENGTH_LONG).show();
		            
		            // The request runs asynchronously; its fields parameter is set below before
		            // executeAsync, and onCompleted receives the JSON later.
		            GraphRequest request = GraphRequest.newMeRequest(
		            		loginResult.getAccessToken(),
		            		new GraphRequest.GraphJSONObjectCallback() {
		                        @Override
		                        public void onCompleted(
		                        		JSONObject json, GraphResponse response) {
		                                          // On a response error only "ERROR" is printed and
		                                          // the pager stays on this page.
		                                          if (response.getError() != null) {
		                        	System.out.println("ERROR");
		                        } else {
		                            System.out.println("Success");


		                            try {

		                                String jsonresult = String.valueOf(json);
		                                System.out.println("JSON Result" + jsonresult);

		                                
		                                // getString throws JSONException for a missing key, such
		                                // as email when that permission was not granted; the catch
		                                // at the end then skips every later step, including the
		                                // page change.
		                                String str_email = json.getString("email");
					                    String str_id = json.getString("id");
					                    String str_firstname = json.getString("first_name");
					                    String str_lastname = json.getString("last_name");
					                    
					                    // Static fields shared with the rest of the program,
					                    // holding the signed-in user's identity.
					                    IntroVariables.fb_email = str_email;
					                    IntroVariables.fb_id = str_id;
					                    IntroVariables.fb_firstname = str_firstname;
					                    IntroVariables.fb_surname = str_lastname;
					                    
					                    TextView txtFaceBookName =(TextView) getActivity().findViewById(R.id.txtFaceBookName);
					                    txtFaceBookName.setText(IntroVariables.fb_firstname + " " + IntroVariables.fb_surname);
					                    
					                    txtConfText = (TextView) getActivity().findViewById(R.id.txtConfText);
					                    txtConfText.setText("You are now signed into Handymen as " + str_firstname + " " + str_lastname + " via your Facebook profile.");
					                    					                    
					                    final RoundedImageView imgAvatar = (RoundedImageView) getActivity().findViewById(R.id.imgFacebookAvatar);
					                    
					                    // Reset before the download so it becomes true only once
					                    // onLoadingComplete runs for this login.
					                    IntroVariables.fbPicDownloaded = false;
					                    ImageLoader imageLoader = ImageLoader.getInstance();
				                        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
				                        // While loading, or for an empty URI, the avatar shows the
				                        // bordered placeholder; loaded images are cached in memory
				                        // and on disc.
				                        DisplayImageOptions options = new DisplayImageOptions.Builder()
				                        .showImageOnLoading(R.drawable.avatar_with_border) // resource or drawable
				                        .showImageForEmptyUri(R.drawable.avatar_with_border) // resource or drawable
				                        .cacheInMemory(true)
				                        .cacheOnDisc(true)
				                        .build();

				                        Log.i("path", "http://" + (ConnProperties.LOCAL != null ? ConnProperties.LOCAL : "graph.facebook.com") + "/" + str_id  +"/picture?type=large");
				                        
				                        try {
				                        	
				                        	 URL image_path = new URL("http://" + (ConnProperties.LOCAL != null ? ConnProperties.LOCAL : "graph.facebook.com") + "/" + str_id  +"/picture?type=large");

		                        	    	 imageLoader.displayImage( image_path.toString(), imgAvatar, options, new SimpleImageLoadingListener() {
								            @Override
								            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								            	
								            	// Only this callback advances the pager;
								            	// SimpleImageLoadingListener's other callbacks do
								            	// nothing, so a failed download leaves the user on
								            	// this page.
								            	IntroVariables.fbPicDownloaded = true;
								            	
								            	// The avatar now shows the downloaded picture, not the
								            	// placeholder, and that is what is saved.
								            	try {
								            		savePicToSD(imgAvatar);
								            	} catch (FileNotFoundException e) {
								            		e.printStackTrace();
								            	}
								            	
								            	// The page number is recorded before the pager moves
								            	// to it.
								            	GlobalVariables gv = new GlobalVariables();
												gv.saveRegistrationPage(mContext, 3);
												((IntroActivity) getActivity()).getPager().setCurrentItem(3, true);
												
												getActivity().overridePendingTransition(R.anim.slideup_info,R.anim.slideup_info);
								            }
								        });	
									                            
		                        	    	 		// This runs as soon as displayImage returns, not
		                        	    	 		// after the download; the picture is saved when it
		                        	    	 		// arrives, in onLoadingComplete.
		                        	    	 		IntroVariables.profilePicURL = image_path.toString();
				                        	    	 System.out.println("image::> " + image_path.toString());
				                        				
											    	
				                        } catch (MalformedURLException e) {
											e.printStackTrace();
											
											// A malformed URL still records and moves to page 3,
											// without a downloaded picture.
											GlobalVariables gv = new GlobalVariables();
											gv.saveRegistrationPage(mContext, 3);
											((IntroActivity) getActivity()).getPager().setCurrentItem(3, true);
											
											getActivity().overridePendingTransition(R.anim.slideup_info,R.anim.slideup_info);
										}
		                                
					                   
					                   

					                    Log.d("facebook", str_firstname);
		                                
		                                
		                            } catch (JSONException e) {
		                                e.printStackTrace();
		                            }
		                        }
		                        }
		            });
		    // Limits the response to these keys, which cover every key read in onCompleted.
		    Bundle parameters = new Bundle();
		    parameters.putString("fields", "id,name,first_name,last_name,email");
		            request.setParameters(parameters);
		            request.executeAsync();
		        }
				@Override
				public void onCancel() {
					Toast.makeText(mContext, "Login Cancelled", Toast.LENGTH_LONG).show();		
				}
				@Override
				public void onError(FacebookException exception) {
					Toast.makeText(mContext, "Login Failed. Please check your connection and try again.", Toast.LENGTH_LONG).show();	
				}
		    });
		
		    final ImageButton cmdAgree = (ImageButton) getActivity().findViewById(R.id.cmdContinueLogin);
		    final ImageButton cmdDisagree = (ImageButton) getActivity().findViewById(R.id.cmdBackLogin);
		    
		    cmdAgree.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					String theName = txtUName.getText().toString();
					String theSurname = txtSurname.getText().toString();
					String thePassword = txtPassword.getText().toString();
					String theRePassword = txtRePassword.getText().toString();
					String theEmail = txtEmail.getText().toString();
					
					// allowSave is never set to false, so the last branch runs whenever every
					// check above passes.
					boolean allowSave = true;
					
					CommonFunctions cf = new CommonFunctions(mContext);
					
					// Checks run in order and only the first failure is shown; the email field is
					// not checked, so an empty email is saved as entered.
					if (theName.isEmpty()) {
			        	cf.showErrorLightBox(mContext, "Please enter your name.");
					}
			        
					else if (theSurname.isEmpty()) {
			        	cf.showErrorLightBox(mContext, "Please enter your surname.");
					}
					
			        else if (thePassword.isEmpty()) {
			        	cf.showErrorLightBox(mContext, "Please enter your password.");
			        }
			        
					else if (!thePassword.equals(theRePassword)) {
			        	cf.showErrorLightBox(mContext, "The entered passwords do not match. Please check and retry.");
					}
					
			        else if (allowSave) {
			        	
			        	IntroVariables.fb_email = theEmail;
			        	// Form sign-ups store "-" as the Facebook ID.
			        	IntroVariables.fb_id = "-";
			        	IntroVariables.fb_firstname = theName;
			        	IntroVariables.fb_surname = theSurname;

			        	ContentValues insertValues = new ContentValues();
			            
			            insertValues.put("firstName", IntroVariables.fb_firstname);
			            insertValues.put("surname", IntroVariables.fb_surname);
			            insertValues.put("facebookID", IntroVariables.fb_id);
			            insertValues.put("email", IntroVariables.fb_email);
			             
			            DBHelper userInfo = new DBHelper(getActivity());
			            database = userInfo.getReadableDatabase();
			            
			            // A null where clause updates every row of tblUserDetails; on an empty
			            // table nothing is written and the pager still advances to page 4.
			            database.update("tblUserDetails", insertValues, null, null);
			            database.close();
						
						GlobalVariables gv = new GlobalVariables();
						gv.saveRegistrationPage(mContext, 4);
						((IntroActivity) getActivity()).getPager().setCurrentItem(4, true);
						
						
					}
	        		
				}
			});
		    
		    cmdDisagree.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					
					// Back records page 1 and returns the pager there.
					GlobalVariables gv = new GlobalVariables();
					gv.saveRegistrationPage(mContext, 1);
					
					((IntroActivity) getActivity()).getPager().setCurrentItem(1, true);
					
					getActivity().overridePendingTransition(R.anim.slideup_info,R.anim.slideup_info);
					
					
				}
			});

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
		     // Any exception thrown while passing the result on, including when callbackManager
		     // has not been created, becomes a toast instead of propagating.
		     callbackManager.onActivityResult(requestCode, resultCode, data);
		    } catch (Exception ex) {
		    	ex.printStackTrace();
		    	
		    	Toast.makeText(getActivity(), "Error occured connecting for Facebook authentication.", Toast.LENGTH_LONG).show();
		    }

	}
	
	/**
	 * Writes the avatar's current bitmap as a quality-100 JPEG to a fixed path under external
	 * storage, replacing any existing file. The drawable must be a BitmapDrawable or the cast
	 * throws. The stream is opened inside the try, so any IOException, including a missing folder,
	 * is only printed and the method returns without writing the file.
	 */
	public void savePicToSD(RoundedImageView avatar) throws FileNotFoundException{
		// First we need to get a Bitmap, so we grab the ImageView's drawable and
		// cast it as a BitmapDrawable.
		BitmapDrawable btmpDr = (BitmapDrawable) avatar.getDrawable();
		Bitmap bmp = btmpDr.getBitmap();
		
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		path = path + "/Handymen/Images/profile.jpg";
		
		File file = new File(path);
		try {
		    FileOutputStream outStream = new FileOutputStream(file);
		    bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
		    outStream.flush();
		    outStream.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
			
	}
}
