/*
 * Shows a gear image that spins endlessly at one turn per 3000 ms over a colored logo. Tapping the
 * gear flips FirstStartFragment.mViewAnimator left to right when that animator exists. Views and
 * the animation sit in static fields, so other code sees whichever view was inflated last.
 */
package com.brinezo.usaproactive2;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.brinezo.flipview.AnimationFactory;

public class RotatingGearFragment extends Fragment{

    private static final String GEAR_BK_COLOR = "#07ACF3";
    public static ImageView gearIV;
    public static ImageView logoIV;
	public static View mView ;
	private static Animation gearAnimation ;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mView  = inflater.inflate(R.layout.rotating_gear, container, false);
        gearIV = (ImageView) mView.findViewById(R.id.gearImageView);
        logoIV = (ImageView) mView.findViewById(R.id.logoImageView);
        logoIV.setBackgroundColor(Color.parseColor(GEAR_BK_COLOR));
        
        // Must come after gearIV is looked up, because rotateGear attaches the animation to it.
        rotateGear();
        gearIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(FirstStartFragment.mViewAnimator != null){
                    AnimationFactory.flipTransition(FirstStartFragment.mViewAnimator, AnimationFactory.FlipDirection.LEFT_RIGHT);
                }
            }
        });
      
		return mView;
	}
	/**
	 * Duration is the squared distance from (x, y) to the point (screenWidth, screenHeight),
	 * divided by 10; e.g. a point 100 px left of it gives 10000/10 = 1000 ms per turn. Needs
	 * rotateGear to have run so gearAnimation exists.
	 */
	private void changeGearSpeed(float x, float y) {
		int length = (int)((x-Common.screenWidth)*(x-Common.screenWidth)+(y-Common.screenHeight)*(y-Common.screenHeight));
		gearAnimation.setDuration(length/10);
	}
	
	private void rotateGear() {
		// Pivots at half the view's width and height, so the gear turns about its centre.
		gearAnimation = new RotateAnimation(0f, 360,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
            0.5f);
		gearAnimation.setDuration(3000);
		gearAnimation.setRepeatCount(Animation.INFINITE);
		gearAnimation.setInterpolator(new LinearInterpolator());
		gearAnimation.setRepeatMode(Animation.RESTART);
		gearAnimation.setFillAfter(true);
        gearIV.setAnimation(gearAnimation);
	}
	
	
}
