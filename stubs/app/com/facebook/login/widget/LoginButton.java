package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.login.LoginResult;

/**
 * Stand-in for the Facebook SDK's LoginButton, a plain Button. A click signs in the account that
 * the run supplies (system property handymen.fb.id; the "me" request answers its other fields)
 * and reports onSuccess; with no account supplied it reports onCancel, as when the user backs out.
 */
public class LoginButton extends Button {

	FacebookCallback<LoginResult> callback;

	public LoginButton(Context context) {
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getText().length() == 0) setText("Log in with Facebook");
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback == null) return;
				String id = System.getProperty("handymen.fb.id");
				if (id == null) {
					callback.onCancel();
				} else {
					Profile.setCurrentProfile(new Profile(id));
					callback.onSuccess(new LoginResult(new AccessToken(id)));
				}
			}
		});
	}

	// The run's account grants what is asked.
	public void setReadPermissions(String... permissions) {
	}

	// The sign-in ends on the click, not in an activity result, so the fragment is not needed.
	public void setFragment(Fragment fragment) {
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}
}
