/*
 * Shows the saved gender as pictures. setPic reads Common.mSetting.gender: 0 shows only the
 * coloured male image at full width, 1 only the coloured female image, and -1 both plain images at
 * half width each. Any other value leaves the views unchanged. The views are static, so
 * GenderEditFragment can call setPic after a change, but only once onCreateView has set them.
 */
package com.brinezo.usaproactive2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class GenderDisplayFragment extends Fragment {

    static View rootView;
    
    static ImageView male;
    static ImageView female;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	rootView = inflater.inflate(R.layout.gender_display, container, false);
    	Log.d("-----Act2Fit-----","Gender_Display");
        
        male = (ImageView)rootView.findViewById(R.id.maleImageView);
        female = (ImageView)rootView.findViewById(R.id.femaleImageView);              
        
        setPic();

        return rootView;
    }
   
    /**
     * With a width of 0, the LinearLayout shares space by weight: weights 1 and 0 give one view
     * the whole row and the other none.
     */
    static void setWeight(View button, float weight) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
        button.setLayoutParams(params);
    }
 
    public static void setPic() {
        switch(Common.mSetting.gender) {
            case 0: // male
                setWeight(male, 1);
                setWeight(female, 0);                        
                male.setImageResource(R.drawable.colored_male);         
                male.setVisibility(View.VISIBLE);
                female.setVisibility(View.INVISIBLE);
                break;
                
            case 1: // female
                setWeight(male, 0);
                setWeight(female, 1);                
                female.setImageResource(R.drawable.colored_female);
                male.setVisibility(View.INVISIBLE);
                female.setVisibility(View.VISIBLE);
                break;
                
            // Weights 0.5 and 0.5 split the row evenly between the two plain images.
            case -1: // unknown gender: show both
                setWeight(male, 0.5f);
                setWeight(female, 0.5f);
                male.setImageResource(R.drawable.male);
                female.setImageResource(R.drawable.female);
                male.setVisibility(View.VISIBLE);
                female.setVisibility(View.VISIBLE);
                break;
        }
    }
}
