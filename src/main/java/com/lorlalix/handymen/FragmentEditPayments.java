/*
 * Shows a lightbox fragment in which the user switches three payment methods (cash, mobile,
 * transfer) on or off and saves them. After inflating the layout, onCreateView calls
 * displayPaymentDetails, which reads the first row of tblPaymentTypes into three "0"/"1" string
 * flags and shows a coloured or gray image for each button. Toggle taps change only those
 * in-memory flags and images. The continue button writes the flags back with savePaymentDetails,
 * refreshes the profile fragment held in GlobalVariables.editProfile, then slides the box away
 * with cancelLightbox; the close and back buttons call closeLightbox without saving.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.Toast;

public class FragmentEditPayments extends Fragment {

	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	Context mContext;
	MainActivity.MyPageAdapter pageAdapter;
	View v;
	SQLiteDatabase database;
	/**
	 * Each flag is "1" when its method is selected; any other value counts as unselected. The "0"
	 * defaults are replaced by the stored values when the view is created.
	 */
	String cashSelected = "0";
	String mobileSelected = "0";
	String transferSelected = "0";
	/**
	 * Stores the message in the arguments bundle under EXTRA_MESSAGE, where the framework keeps it
	 * when it re-creates the fragment.
	 */
	public static final FragmentEditPayments newInstance(String message)
	{
		FragmentEditPayments f = new FragmentEditPayments();
		Bundle bdl = new Bundle(1);
		bdl.putString(EXTRA_MESSAGE, message);
		f.setArguments(bdl);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The last two arguments ensure LayoutParams are inflated
		// properly.
		v = inflater.inflate(R.layout.frag_edit_pay, container, false);
        // Must be set before displayPaymentDetails, which opens DBHelper with this context.
        mContext = getActivity();

        // Loads the stored flags before the toggle listeners exist, so the first tap starts from
        // the saved state: if cash is stored as "1", one tap turns it gray and sets "0".
        displayPaymentDetails();

        ImageButton cmdCloseBox = (ImageButton) v.findViewById(R.id.ImageButton10);
		cmdCloseBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeLightbox();
			}
		});

		ImageButton cmdAgree = (ImageButton) v.findViewById(R.id.cmdContPayType);
		ImageButton cmdDisagree = (ImageButton) v.findViewById(R.id.cmdBackPayType);

        cmdAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving comes before the profile refresh so that the profile's
                // displayPaymentDetails reads the new values; GlobalVariables.editProfile has to
                // be set by this point.
                savePaymentDetails();
                Toast.makeText(mContext, "Payment methods successfully updated.", Toast.LENGTH_SHORT).show();
                FragmentEditHProfile frag = GlobalVariables.editProfile;
                frag.displayPaymentDetails();
                cancelLightbox();
            }
        });

        cmdDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLightbox();
                }
            });

        final ImageButton cmdCash = (ImageButton) v.findViewById(R.id.cmdTypeCash);
        final ImageButton cmdMobile = (ImageButton) v.findViewById(R.id.cmdTypeMobile);
        final ImageButton cmdTransfer = (ImageButton) v.findViewById(R.id.cmdTypeTransfer);

        cmdCash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only "1" counts as on, so a tap on any other value switches the method on.
                if(cashSelected.equals("1")) {
                    cmdCash.setImageResource(R.drawable.pay_cash_gray);
                    cashSelected = "0";
                } else {
                    cashSelected = "1";
                    cmdCash.setImageResource(R.drawable.pay_cash);
                }
            }
        });

        cmdMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( mobileSelected.equals("1")) {
                    cmdMobile.setImageResource(R.drawable.pay_mobile_gray);
                    mobileSelected = "0";
                } else {
                    cmdMobile.setImageResource(R.drawable.pay_mobile);
                    mobileSelected = "1";
                }
            }
        });

        cmdTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(transferSelected.equals("1")) {
                    cmdTransfer.setImageResource(R.drawable.pay_transfer_gray);
                    transferSelected = "0";
                } else {
                    cmdTransfer.setImageResource(R.drawable.pay_transfer);
                    transferSelected = "1";
                }
            }
        });

		return v;

	}

    @Override
	public void onAttach(Activity activity) {
    	super.onAttach(activity);
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
	    Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
	    // setLayerType only exists from API level 11 (Honeycomb), so older devices skip the
	    // hardware-layer step and receive the animation unchanged.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
	    {
	        // When the superclass supplies no animation but a resource id was given, that resource
	        // is loaded here.
	        if (animation == null && nextAnim != 0) {
	            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
	        }   
	        if (animation != null) {
	            // Uses a hardware layer while the view animates; the listener below resets it to
	            // none when the animation ends.
	            getView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
	            animation.setAnimationListener(new Animation.AnimationListener() 
	            {
	                @Override
	                public void onAnimationStart(Animation animation) {}
	    
	                @Override
	                public void onAnimationRepeat(Animation animation) {}
	    
	                @Override
	                public void onAnimationEnd(Animation animation) {
	                    getView().setLayerType(View.LAYER_TYPE_NONE, null);
	                }
	            });
	        }
	    }   
	    return animation;
	}

    /**
     * With a null where clause, update writes the three flags to every row of tblPaymentTypes; if
     * the table has no rows, nothing is stored.
     */
    public void savePaymentDetails() {
        ContentValues insertValues = new ContentValues();
        insertValues.put("cash", cashSelected);
        insertValues.put("mobile", mobileSelected);
        insertValues.put("transfer", transferSelected);

        DBHelper dbh = new DBHelper(getActivity());
        database=dbh.getReadableDatabase();
        database.update("tblPaymentTypes", insertValues, null, null);
        database.close();

    }
    public void displayPaymentDetails() {
        // Uses the inflated view v, so this only works after onCreateView has assigned it.
        final ImageButton picCash = (ImageButton) v.findViewById(R.id.cmdTypeCash);
        final ImageButton picMobile = (ImageButton) v.findViewById(R.id.cmdTypeMobile);
        final ImageButton picTransfer = (ImageButton) v.findViewById(R.id.cmdTypeTransfer);

        String cashVal, transVal, mobileVal;
        DBHelper dbh = new DBHelper(mContext);
        SQLiteDatabase database = dbh.getReadableDatabase();
        // Only the first row is used; the columns are looked up by name, so column order does not
        // matter.
        Cursor c = database.rawQuery("SELECT * FROM tblPaymentTypes", null);
        c.moveToFirst();
        cashVal=c.getString(c.getColumnIndex("cash"));
        transVal=c.getString(c.getColumnIndex("transfer"));
        mobileVal=c.getString(c.getColumnIndex("mobile"));
        // The fields are overwritten here so that later toggles and savePaymentDetails start from
        // the stored state, not from the "0" defaults.
        cashSelected = cashVal;
        transferSelected = transVal;
        mobileSelected = mobileVal;
        c.close();
        database.close();

        // A value equal to "1" shows the coloured image; anything else shows the gray one,
        // matching how the toggle listeners read the flags.
        if(cashVal.equals("1")) {
            picCash.setImageResource(R.drawable.pay_cash);
        } else {
            picCash.setImageResource(R.drawable.pay_cash_gray);
        }

        if(mobileVal.equals("1")) {
            picMobile.setImageResource(R.drawable.pay_mobile);
        } else {
            picMobile.setImageResource(R.drawable.pay_mobile_gray);
        }

        if(transVal.equals("1")) {
            picTransfer.setImageResource(R.drawable.pay_transfer);
        } else {
            picTransfer.setImageResource(R.drawable.pay_transfer_gray);
        }
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Slides the lightbox down without saving. When the animation starts, it removes the second
	 * backdrop through GlobalVariables; when it ends, it removes this fragment.
	 */
	public void closeLightbox(){
		Animation animation;
		animation = AnimationUtils.loadAnimation(mContext, R.anim.slidedown_info);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation anim) {
				GlobalVariables gv = new GlobalVariables();
				gv.removeSecondBackOfLightBox(mContext);	
			}
			
			@Override
			public void onAnimationRepeat(Animation anim) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The removal waits until the animation ends so that the view stays visible while
				// it slides. The custom animations set here apply only to entering and
				// pop-entering, so no exit animation is added.
				getActivity().getSupportFragmentManager().beginTransaction()
					.setCustomAnimations(R.anim.slidedown_info, 0, 
							R.anim.slidedown_info, 0)
					.remove(FragmentEditPayments.this).commit();
				 
			}
		});
		// Needs the fragment's view to exist, so this is only valid while the view is attached.
		getView().startAnimation(animation);
	}

    /**
     * Used after a successful save. It follows the same order as closeLightbox (backdrop removed
     * at start, fragment removed at end) but slides the view up with slideup_off_linear.
     */
    public void cancelLightbox(){
        Animation animation;
        animation = AnimationUtils.loadAnimation(mContext, R.anim.slideup_off_linear);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                GlobalVariables gv = new GlobalVariables();
                gv.removeSecondBackOfLightBox(mContext);
            }

            @Override
            public void onAnimationRepeat(Animation anim) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slidedown_info, 0,
                                R.anim.slidedown_info, 0)
                        .remove(FragmentEditPayments.this).commit();

            }
        });
        // The animation runs on the root view returned from onCreateView, so the whole lightbox
        // moves as one.
        getView().startAnimation(animation);
    }

}
