/*
 * Shows a short "going offline" or "going online" message with a matching icon, chosen from the
 * fromState extra of an Intent passed to the constructor. The Intent is kept in the arguments
 * bundle, so onCreateView can read it back even when the fragment is re-created through the
 * no-argument constructor.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class FragmentSwitchAvailability extends Fragment {
	
	public final static String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    
	MainActivity.MyPageAdapter pageAdapter;
	
	public static final FragmentSwitchAvailability newInstance(String message)
	{
	    // Returns null; usable instances come from the Intent constructor.
	    return null;
	}

    Intent i;
	
    /**
     * The Intent must carry a "fromState" extra; onCreateView reads it, from the arguments, so a
     * re-created fragment has it too.
     */
    public FragmentSwitchAvailability(Intent i){
        this.i=i;
        Bundle args = new Bundle();
        args.putParcelable("intent", i);
        setArguments(args);
    }

    public FragmentSwitchAvailability(){ }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.frag_switching_availability, container, false);
        i = getArguments().getParcelable("intent");
        TextView txtHeading = (TextView)v.findViewById(R.id.textView1);
        TextView txtDesc = (TextView)v.findViewById(R.id.textView2);

        ImageView stateIcon = (ImageView)v.findViewById(R.id.imageView1);
        // Only the exact string "Online" selects the offline message, any other value selects the
        // online one, and a missing extra makes this line throw.
        if (i.getStringExtra("fromState").equals("Online")){
            stateIcon.setImageResource(R.drawable.goingoffline);
            txtHeading.setText("Going offline...");
            txtDesc.setText("Please wait a moment whilst we set your account offline.");
        } else {
            stateIcon.setImageResource(R.drawable.goingonline);
            txtHeading.setText("Going online...");
            txtDesc.setText("Please wait a moment whilst we set your account online.");
        }
		return v;
	}

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
	}
}
