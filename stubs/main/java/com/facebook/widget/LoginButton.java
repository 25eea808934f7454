/*
 * Stand-in for the Facebook SDK's LoginButton (sign-in service, not rebuilt). A tap logs in
 * when no session is open: a new active session waits for the login, and the login answers
 * OK at once for the local account, through the fragment's onActivityResult as the real
 * login screen would. A tap with a session open logs out.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
	private Fragment fragment;
	private CharSequence logInLabel;
	private List<String> readPermissions = new ArrayList<String>();

	public LoginButton(Context context) {
		super(context);
		init();
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/** The label the layout gives is the log-in label. */
	private void init() {
		logInLabel = getText().length() > 0 ? getText() : "Log in with Facebook";
		setBackgroundColor(0xFF3B5998);
		setTextColor(Color.WHITE);
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {
					session.closeAndClearTokenInformation();
				} else {
					logIn();
				}
				setLabel();
			}
		});
		setLabel();
	}

	private void logIn() {
		final Session session = new Session(getContext());
		Session.setActiveSession(session);
		session.startLogin();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (fragment != null)
					fragment.onActivityResult(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, new Intent());
				else
					session.onActivityResult(null, Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, null);
				setLabel();
			}
		});
	}

	private void setLabel() {
		Session session = Session.getActiveSession();
		setText(session != null && session.getState() == SessionState.OPENED ? "Log out" : logInLabel);
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = permissions;
	}

	public List<String> getReadPermissions() {
		return readPermissions;
	}
}
