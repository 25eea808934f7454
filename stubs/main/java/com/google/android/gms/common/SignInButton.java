/*
 * Stand-in for Google Play services' SignInButton (sign-in service, not rebuilt): a frame
 * holding one label. The label does not take clicks, so a tap reaches the frame's listener.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SignInButton extends FrameLayout {
	public static final int SIZE_STANDARD = 0;
	public static final int SIZE_WIDE = 1;
	public static final int SIZE_ICON_ONLY = 2;

	private final TextView label;

	public SignInButton(Context context) {
		this(context, null);
	}

	public SignInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		label = new TextView(context);
		label.setText("Sign in");
		label.setTextColor(Color.WHITE);
		label.setGravity(Gravity.CENTER);
		label.setPadding(24, 16, 24, 16);
		setBackgroundColor(0xFFDD4B39);
		setClickable(true);
		addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	/** SIZE_WIDE gives the label more room; the parent's layout decides the rest. */
	public void setSize(int size) {
		label.setMinWidth(size == SIZE_WIDE ? 480 : 0);
	}
}
