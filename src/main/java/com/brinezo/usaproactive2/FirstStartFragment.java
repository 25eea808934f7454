/*
 * Runs the first-run setup screen. onCreateView inflates the flip view and, in setting mode
 * (appMode 1), makes back or escape either flip child 1 back or finish the activity. onCreate
 * drives the intro through the static setupStep. At 0 it shows a welcome dialog after 3 seconds:
 * with NFC the user picks BLE or NFC, and without NFC, BLE is chosen and saved at once. A choice
 * sets setupStep to 1 and starts name setup through MainActivity. At 2 it shows the step-two
 * dialog after 1 second, and OK sets setupStep to -1.
 */
package com.brinezo.usaproactive2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.brinezo.flipview.AnimationFactory;
import com.brinezo.flipview.AnimationFactory.FlipDirection;

public class FirstStartFragment extends Fragment {

    /**
     * Static so other classes can reach the view and its animator; each onCreateView replaces
     * them.
     */
    public static View mView = null;
    public static ViewAnimator mViewAnimator;
    public static AlertDialog introDialog0 = null, introDialog1 = null, introDialog2 = null;

    /**
     * In onCreate, 0 shows the welcome dialog and 2 shows the step-two dialog, while 1 and -1,
     * which are set here, make it show nothing.
     */
    public static int setupStep = 0;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	    	
        mView = inflater.inflate(R.layout.start_up, container, false);
        mViewAnimator = (ViewAnimator)mView.findViewById(R.id.viewFlipperStartUp);
        Log.d("CCCCAct2FitDDDD", "FirstStartFragment mViewAnimator: " + mViewAnimator );
    	
    	// The key listener only receives the back key while the root view holds focus, so it is
    	// made focusable in touch mode and focused.
    	mView.setFocusableInTouchMode(true);
    	mView.requestFocus();
    	mView.setOnKeyListener(new OnKeyListener() {
    		
    		public boolean onKey(View v, int keyCode, KeyEvent event) {

                // app mode 1: setting mode
                if(Common.appMode == 1 && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)) {
                    // The key's up event is consumed too; only its down event acts.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
                	Log.d("AAAAAct2FitBBBB", "in onKey Esc of Setting");
                    // Child 1 is the flipped side, so flipping returns to child 0; from any other
                    // child, back quits.
                    if(mViewAnimator.getDisplayedChild() == 1) {
                        AnimationFactory.flipTransition(mViewAnimator, FlipDirection.LEFT_RIGHT);
                    }
                    else {
                        Common.mActivity.finish(); // quit.
                    }
                     return true;
                }
    			return false;
    		}
    	});    	
    	
        return mView;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        // Handler used to execute code on the UI thread
        Handler handler = new Handler();

        if(setupStep ==0) {
            // Whether an NFC adapter exists decides whether the user is offered a choice between
            // BLE and NFC.
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(Common.mActivity);
            if (nfcAdapter != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        introDialog0 = new AlertDialog.Builder(Common.mActivity).setTitle(R.string.app_name)
                                .setMessage( Common.mActivity.getString(R.string.FS_WELCOME_TO_) + " " +
                                        Common.mActivity.getString(R.string.app_name) + " " +
                                        Common.mActivity.getString(R.string.FS_WE_WILL_GUIDE_YOU_V2))
                                .setPositiveButton(R.string.BLE, new OnClickListener() { public void onClick(DialogInterface dialog, int which) {

                                    // From Android 6, BLE scanning needs the coarse location
                                    // runtime permission, so it is checked before BLE starts.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  // For Android 6 Marshmallow and up needs to ask access of Location
                                        Common.printToast("checktech1-1");


                                        if (Common.mActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                            Log.d("X=X", "location access not granted");

                                            AlertDialog.Builder builder = new AlertDialog.Builder(Common.mActivity);
                                            builder.setTitle("Location Access");
                                            builder.setMessage("The BLE access for Android 6 Marshmallow(or above) needs location access. Please grant location access so this app can launch BLE functionality.");
                                            // The OK button only dismisses the dialog. Any way of
                                            // closing it therefore reaches the dismiss listener
                                            // and the permission request.
                                            builder.setPositiveButton(android.R.string.ok, null);

                                            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                public void onDismiss(DialogInterface dialog) {
                                                    Log.d("X=X", "b4 requestPermissions. 2");
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                        Log.d("X=X", "b4 requestPermissions. 3");
                                                        // On this path neither tech nor setupStep is changed
                                                        // here, so setupStep stays 0; the answer returns
                                                        // under
                                                        // MainActivity.ACCESS_COARSE_LOCATION_PERMISSION.
                                                        Common.mActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MainActivity.ACCESS_COARSE_LOCATION_PERMISSION);
                                                    }
                                                }
                                            });
                                            builder.show();
                                        } else {
                                            Log.d("X=X", "location access granted");
                                            // tech 1 goes with the BLE button and tech 2 with the
                                            // NFC button.
                                            Common.mPhoneSetting.tech = 1;
                                            MainActivity.startBLE();
                                            setupStep = 1;
                                            ((MainActivity) Common.mActivity).startNameSetup();
                                        }
                                    } else {
                                        Common.mPhoneSetting.tech = 1;
                                        MainActivity.startBLE();
                                        setupStep = 1;
                                        ((MainActivity) Common.mActivity).startNameSetup();
                                    }
                                }

                                })
                                .setNegativeButton(R.string.NFC, new OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Common.mPhoneSetting.tech = 2;
                                        MainActivity.startNFC();
                                        setupStep = 1;
                                        ((MainActivity) Common.mActivity).startNameSetup();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setCancelable(false).show();
                    }
                }, 3000);
            } else {
                // no NFC on this device: BLE is used
                Common.mPhoneSetting.tech = 1;
                // Saved before the dialog appears, so BLE stays selected even if the user presses
                // cancel.
                LocalStorage.savePhoneSetting();
                MainActivity.startBLE();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        introDialog0 = new AlertDialog.Builder(Common.mActivity).setTitle(R.string.app_name)
                                .setMessage(Common.mActivity.getString(R.string.FS_WELCOME_TO_) + " " +
                                        Common.mActivity.getString(R.string.app_name) + " " +
                                        Common.mActivity.getString(R.string.FS_WE_WILL_GUIDE_YOU_))
                                .setPositiveButton(R.string.DIALOG_OK, new OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                                    setupStep = 1;
                                    ((MainActivity) Common.mActivity).startNameSetup();
                                }
                                })
                                .setNegativeButton (R.string.DIALOG_CANCEL, new OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel ends the intro without starting name setup; BLE
                                        // has already been started above.
                                        setupStep = -1;
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                }, 3000);
            }
        }
        else if (setupStep ==2) {
            // The step-two dialog appears after 1000 ms instead of the 3000 ms used for the
            // welcome.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    introDialog2 = new AlertDialog.Builder(Common.mActivity).setTitle(R.string.FS_STEP_2_)
                            .setMessage(R.string.FS_HERE_WE_COLLECT_INFORMATION_)
                            .setPositiveButton(R.string.DIALOG_OK, new OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                                    setupStep = -1;
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                    ((TextView)introDialog2.findViewById(android.R.id.message)).setTextSize(14);
                }
            }, 1000);
        }
    }

}
