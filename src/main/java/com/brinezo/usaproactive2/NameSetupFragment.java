/*
 * Builds the setup screen for the user name, the SOS switch, the cloud storage switches, the
 * social link and the done button, and keeps its views in static fields that each onCreateView
 * reassigns. A name edit is committed when the editor action fires or the field loses focus. In
 * appMode 1 the name is saved at once; in other modes a three-choice dialog passes the chosen
 * index to processUserChange. processUserChange fetches a lid through Auth and then reloads from
 * the cloud, uploads local data, or clears the cloud records. The three cloud switches are packed
 * into Common.storageMode by updateStorageModeFlag and unpacked again by initCloudSwitch.
 */
package com.brinezo.usaproactive2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.brinezo.flipview.AnimationFactory;

import java.util.ArrayList;

public class NameSetupFragment extends Fragment {

    /**
     * These static views are shared by every instance and point at whichever layout was inflated
     * last.
     */
    static EditText nameET;
	static DisplayMetrics dm;
    static View rootView;
    public static ImageView headIV;
    static float density;
    static TextView doneTV;
    static TextView instructionTV;
    static TextView socialTV;
    public static Switch sosSW;
    public static Switch cloudSW;	// cloud setting
    public static Switch wifiSW;		// wifi only setting
    public static Switch cloudSyncModeSW;

    @Override 
	public void onCreate( Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 

        // This is a local Handler, separate from the field h that onCreateView sets.
        Handler h = new Handler();

        // The intro dialog appears only during the first-run flow at step 1, and only after a 1000
        // ms delay, so it opens once the screen is up.
        if(Common.appMode == 1 && FirstStartFragment.setupStep == 1) { // first time user
            h.postDelayed(new Runnable() {
                public void run() {
                    FirstStartFragment.introDialog1 = new AlertDialog.Builder(Common.mActivity)
                            .setTitle(R.string.NS_STEP_1_)
                            .setMessage(Common.mActivity.getString(R.string.NS_USERS_ARE_IDENTIFIED_BY_))
                            .setPositiveButton(R.string.DIALOG_OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                    // The message view is looked up after show(), because the dialog's content
                    // views are only reachable once it has been shown.
                    TextView messageView = (TextView) FirstStartFragment.introDialog1.findViewById(android.R.id.message);
                    messageView.setTextSize(14);
                }
            }, 1000);
        }
    }
    
	@Override 
	public View onCreateView( 
			LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState) { 
		
		
		
		// dm holds the full display size in pixels; density converts that width to dp for the text
		// size below.
		dm = new DisplayMetrics();
		Common.mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		density=getResources().getDisplayMetrics().density;
		// The done handler needs this Handler for its delayed flip; the field stays null until
		// this line runs.
		h = new Handler();
		
		rootView = inflater.inflate(R.layout.name_setup, container, false); 
        headIV = (ImageView)rootView.findViewById(R.id.headImageView);

        instructionTV=(TextView)rootView.findViewById(R.id.instructionTextView);
		// The instruction text scales with screen width: 1080 px at density 3 is 360 dp, and
		// 360/18 gives text size 20.
		float instructionTextSize=dm.widthPixels/density/18f;
		instructionTV.setTextSize(instructionTextSize);
		
		socialTV=(TextView)rootView.findViewById(R.id.socialSwitch);

		doneTV=(TextView)rootView.findViewById(R.id.done);

        sosSW=(Switch)rootView.findViewById(R.id.sosSwitch);
        cloudSW=(Switch)rootView.findViewById(R.id.cloudSwitch);
        wifiSW=(Switch)rootView.findViewById(R.id.wifiSwitch);
        cloudSyncModeSW=(Switch)rootView.findViewById(R.id.cloudSyncModeSwitch);

        // The profile photo is downloaded only when a non-empty URL is stored; LoadProfileImage is
        // handed the ImageView it fills.
        if (!(Common.mPhoneSetting.headPhotoURL==null || Common.mPhoneSetting.headPhotoURL.equals(""))) {
            // Start downloading image asynchronously
            new LoadProfileImage(headIV).execute(Common.mPhoneSetting.headPhotoURL);
        }
        // The row gets zero height, so its size comes only from its weight: weight 0 collapses the
        // SOS row, while 0.08 gives it a share of the parent's spare space.
        if(!BLE.isSOSable) { // hide SOS option if phone incapable
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    0f
            );
            ((LinearLayout) sosSW.getParent()).setLayoutParams(params);
        } else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    .08f
            );
            ((LinearLayout) sosSW.getParent()).setLayoutParams(params);
        }
        // The switch is set from the stored sosEnabled flag, so the screen opens with the saved
        // SOS state.
        if(Common.mPhoneSetting.sosEnabled){ // set initial value
            sosSW.setChecked(true);
        }
        else{
            sosSW.setChecked(false);
        }

		instructionTV.setTypeface(Common.fontl);
		socialTV.setTypeface(Common.fontr);
		doneTV.setTypeface(Common.fontr);
		sosSW.setTypeface(Common.fontl);
        cloudSW.setTypeface(Common.fontl);
        wifiSW.setTypeface(Common.fontl);
        cloudSyncModeSW.setTypeface(Common.fontl);
		
		nameET=(EditText)rootView.findViewById(R.id.nameEditText);
		nameET.setSelectAllOnFocus(true);
		nameET.setTypeface(Common.fontl);

		// allow only letters, digits and spaces
		InputFilter filter = new InputFilter() { 
	        // Returning "" rejects the whole inserted chunk if any one character is neither a
	        // space nor a letter or digit, so pasting "Ann-Lee" inserts nothing. Returning null
	        // keeps the input unchanged, and isLetterOrDigit also accepts non-Latin letters.
	        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) { 
	               for (int i = start; i < end; i++) { 
	            	   if (source.charAt(i)!=' ' && !Character.isLetterOrDigit(source.charAt(i))) { 
	                   
	                   return ""; 
	                } 
	            } 
	            return null; 
	        } 
		};
		nameET.setFilters(new InputFilter[] { filter });

		nameET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            // Only the IME_NULL action with a key-down event commits the name; the && keeps
	            // event from being read for other action ids.
	            if (actionId == EditorInfo.IME_NULL
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
        	    	Common.hideKb(nameET);
        	    	// Nothing happens unless the text differs from the saved userName, so pressing
        	    	// Enter again on an unchanged name does nothing.
        	    	if(!nameET.getText().toString().equals(Common.mPhoneSetting.userName)){
                        // During first-run setup the name is saved directly, with no user-change
                        // dialog.
                        if (Common.appMode == 1) {
                            Common.mPhoneSetting.userName = nameET.getText().toString();
                            LocalStorage.savePhoneSetting();
                        }

                        if(Common.appMode!=1) {
                            // let user to choose whether or not copy local record to cloud
                            Log.d("QQQQQ", "nameET:userName=" + nameET.getText() + ":" + Common.mPhoneSetting.userName);
                            // The choices come from cloudChoices with index 0 preselected, and the
                            // dialog cannot be dismissed by back or by an outside tap. OK passes
                            // the checked index to processUserChange.
                            AlertDialog processDialog = new AlertDialog.Builder(Common.mActivity)
                                    .setTitle(R.string.NS_SWITCHING_TO_ANOTHER_USER_DETECTED_)
                                    .setSingleChoiceItems(cloudChoices, 0, null)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.DIALOG_OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            // The checked position is 0, 1 or 2 and matches the
                                            // order of cloudChoices, which is the code
                                            // processUserChange branches on.
                                            int selectedChoice = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                            Common.printToast("Before processUserChange");
                                            processUserChange(selectedChoice);
                                        }
                                    })
                                    .setNegativeButton(R.string.DIALOG_CANCEL, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            // Cancel puts the saved name back into the field, so
                                            // the field and userName match again.
                                            nameET.setText(Common.mPhoneSetting.userName);
                                        }
                                    })
                                    .show();
                        }

        	    	}
	            }
	            // Every editor action is reported as consumed, including ones this listener
	            // ignored.
	            return true;
	        }
	    });
		
		rootView.setBackgroundColor(Color.WHITE);
		// Loading the saved name here means the commit checks see no change until the user edits
		// the field.
		nameET.setText(Common.mPhoneSetting.userName);

        // The switches are set before their change listeners are attached further down, so this
        // first setup does not rewrite storageMode or save settings.
        initCloudSwitch();

		// finish name setup
		((LinearLayout) doneTV.getParent()).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Modes 5, 4 and 2 return to the normal start and then set appMode to 2. Because
				// that happens before the next test, the first-run branch cannot also run in the
				// same click.
				if (Common.appMode == 5 || Common.appMode == 4 || Common.appMode == 2) {
                    ((MainActivity) Common.mActivity).removeAllGenericFragment();
					((MainActivity) Common.mActivity).normalStart();
					Common.appMode=2;	
				}
				if (Common.appMode == 1) {
                    ((MainActivity) Common.mActivity).removeAllGenericFragment();
					// Setup moves to step 2 and the first-start adapter is rebuilt; the flip to
					// the next page is delayed by 1 s through h.
					FirstStartFragment.setupStep = 2;
					((MainActivity) Common.mActivity).setFirstStartAdaptor();
			        h.postDelayed(new Runnable(){public void run(){
			        	AnimationFactory.flipTransition(FirstStartFragment.mViewAnimator, AnimationFactory.FlipDirection.LEFT_RIGHT);
			        }}, 1000);
				}
			}
		});
		
		
		// Losing focus commits the name the same way Enter does. Here the dialog has no Cancel
		// button and is not marked non-cancelable.
		nameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			   public void onFocusChange(View v, boolean hasFocus) {
				   if(!hasFocus){
					   Common.hideKb(nameET);
			        	if(!nameET.getText().toString().equals(Common.mPhoneSetting.userName)){
			        		if (Common.appMode == 1) {
                                Common.mPhoneSetting.userName = nameET.getText().toString();
                            	LocalStorage.savePhoneSetting();
                            }

                            if(Common.appMode!=1) {// before user changing
                                // let user to choose whether or not copy local record to cloud
                                Log.d("QQQQQ", "nameET:userName=" + nameET.getText() + ":" + Common.mPhoneSetting.userName);
                                AlertDialog processDialog = new AlertDialog.Builder(Common.mActivity)
                                        .setTitle(R.string.NS_SWITCHING_TO_ANOTHER_USER_DETECTED_)
                                        .setSingleChoiceItems(cloudChoices, 0, null)
                                        .setPositiveButton(R.string.DIALOG_OK, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                int selectedChoice = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                                Common.printToast("Before processUserChange");
                                                processUserChange(selectedChoice);
                                            }
                                        })
                                        .show();
                            }

                        }

						   }
						   
			   }
		   });
	    // The watcher only writes log lines and changes nothing.
	    nameET.addTextChangedListener(new TextWatcher() {
	        public void afterTextChanged(Editable s) {Log.d("XXXX","changing Text");}

	        public void beforeTextChanged(CharSequence s, int start,
	                int count, int after) {
	        }

	        public void onTextChanged(CharSequence s, int start,
	                int before, int count) {
	            
	    	    Log.d("XXXX","changed Text");
	        }
	    }); 
        socialTV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // show social networking login view
                showSocialDialog();
            }
        });
	    // Each cloud-switch change recomputes storageMode, shows or hides the dependent switches,
	    // and saves the mode into the phone settings. Turning cloud on during first-run setup also
	    // tries to load a backup from the cloud.
	    cloudSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateStorageModeFlag();
                setCloudSettingSwitchVisibility();

                // save to db
                Common.mPhoneSetting.storageMode = Common.storageMode;
                LocalStorage.savePhoneSetting();

                // preload data into local db, when logging in
                if(cloudSW.isChecked() && Common.appMode==1) {
                    // download from cloud and update local storage
                    Common.attemptToLoadBackupFromCloud();
                }
            }
        });
        // The Wi-Fi switch recomputes and saves storageMode the same way, without loading
        // anything.
        wifiSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateStorageModeFlag();
                setCloudSettingSwitchVisibility();

                // save to db
                Common.mPhoneSetting.storageMode = Common.storageMode;
                LocalStorage.savePhoneSetting();
            }
        });
        // The sync switch recomputes and saves storageMode the same way.
        cloudSyncModeSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateStorageModeFlag();
                setCloudSettingSwitchVisibility();

                // save to db
                Common.mPhoneSetting.storageMode = Common.storageMode;
                LocalStorage.savePhoneSetting();
            }
        });
        // This is a click listener, so only taps react and setChecked calls do not. Turning the
        // switch on hands over to SOS.diagSOS; turning it off only clears sosEnabled in memory.
        sosSW.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(sosSW.isChecked()) {
                    SOS.diagSOS();
                } else{
                    Common.mPhoneSetting.sosEnabled = false;
                }
            }
        });


		Common.setESCKeyHld(nameET);
        return rootView; 
    } 
    
    /**
     * This initializer runs when the fragment is constructed, so Common.mActivity must already be
     * set. The string order fixes the codes 0 to 2 used by processUserChange.
     */
    final String cloudChoices[] = {Common.mActivity.getString(R.string.NS_RELOAD_DATA_FROM_CLOUD_),
            Common.mActivity.getString(R.string.NS_UPDATE_CLOUD_WITH_LOCAL_),
            Common.mActivity.getString(R.string.NS_START_AS_NEW_USER_)};

    /**
     * The dialog is static and built once; later calls reshow that same dialog and its view.
     */
    static AlertDialog socialDialog = null;

    /**
     * The first call inflates the layout, styles it and builds the dialog. Cancel only cancels it,
     * which lets a later call show it again.
     */
    void showSocialDialog() {
        if(socialDialog!=null) {
            socialDialog.show();
        }
        else {
            View dialogView = View.inflate(Common.mActivity, R.layout.social_network_setup, null);
            setupSocialViewUI(dialogView);

            socialDialog = new AlertDialog.Builder(Common.mActivity)
                    .setView(dialogView)
                    .setCancelable(false)
                    .setNegativeButton(R.string.DIALOG_CANCEL, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .show();
        }

    }
    Handler h;
    /**
     * Gives the title and body text views of the social dialog their font, size, 20 px padding and
     * centered text.
     */
    void setupSocialViewUI(View view_) {
        TextView titleView = (TextView)view_.findViewById(R.id.socialTitleTextView);
        TextView v = (TextView)view_.findViewById(R.id.socialTextView);
        titleView.setTypeface(Common.fontr);
        titleView.setTextSize(18);
        titleView.setPadding(20,20,20,20);
        titleView.setGravity(Gravity.CENTER);
        v.setTypeface(Common.fontr);
        v.setTextSize(15);
        v.setPadding(20,20,20,20);
        v.setGravity(Gravity.CENTER);
    }

    /**
     * code is the chosen dialog index. Every branch first saves the field text as userName, then
     * calls getLid with the MAC in hex and the user name. The work that needs the new lid runs in
     * the callback, which starts by storing Auth.lid in the phone settings.
     */
    void processUserChange(int code) {
        final String oldUser = Common.mPhoneSetting.userName;
        final String oldLid = Auth.lid;

        // Choice 0 chains each load inside the previous one's callback: lid, then settings, then
        // history, then micro-activity. Each stage saves locally or redraws after its data has
        // arrived.
        if (code == 0) { // reload cloud record for next user
            Common.mPhoneSetting.userName = nameET.getText().toString();
            LocalStorage.savePhoneSetting();

            Runnable finalRunnable = new Runnable() {
                public void run() {
                    Common.updateSleepGraphics();
                    LocalStorage.saveMicroActivity();
                }
            };
            Runnable afterLoadHistoryRunnable = new Runnable() {
                public void run() {
                    // Micro-activity loading starts here, but its graphics and local save wait for
                    // finalRunnable; the history update runs right away.
                    Common.mCloudStorage.loadMicroActivity(finalRunnable);
                    Common.updateHistoryGraphics();
                    LocalStorage.saveHistory();
                }
            };

            Runnable afterLoadSettingRunnable = new Runnable() {
                public void run() {
                    Common.printToast("in afterLoadSettingRunnable");
                    LocalStorage.saveSetting();
                    Common.mCloudStorage.loadHistory(afterLoadHistoryRunnable);
                }
            };
            // get lid->load settings->load history->load microactivity
            final Runnable getLidRunnable = new Runnable() {
                public void run() {
                    Common.mPhoneSetting.lid = Auth.lid;
                    LocalStorage.savePhoneSetting();
                    Common.mSetting.lastUpdatedTime = ""; // the user asked for the cloud's setting: the local one is older
                    Common.mCloudStorage.loadSetting(afterLoadSettingRunnable);
                }
            };
            // Drops the colons of a MAC like "12:34:56:78:9A:BC", giving "0x123456789ABC"; with
            // no band kept yet the MAC is "".
            String macRaw = "0x" + Common.mPhoneSetting.macAddress.replace(":", "");
            Auth.mAuth.getLid(macRaw,
                    Common.mPhoneSetting.userName, getLidRunnable);

            // For tech 1 the band's records are cleared right after getLid is called, not inside
            // the callback.
            if (Common.mPhoneSetting.tech == 1) {// clear existing record!!!
                BLE.clearHistoryAndSleepRecord();
            }
        } else if (code == 1) { // upload local to cloud
            Common.mPhoneSetting.userName = nameET.getText().toString();
            LocalStorage.savePhoneSetting();
            // re-fetch lid first
            Runnable getLidRunnable = new Runnable() {
                public void run() {
                    Common.mPhoneSetting.lid = Auth.lid;
                    LocalStorage.savePhoneSetting();
                    Common.mCloudStorage.saveSetting();
                    Common.mCloudStorage.saveHistory();
                    Common.mCloudStorage.saveMicroActivity();

                    Common.printToast("Local->Cloud");
                }
            };
            String macRaw = "0x" + Common.mPhoneSetting.macAddress.replace(":", "");
            Auth.mAuth.getLid(macRaw,
                    Common.mPhoneSetting.userName, getLidRunnable);
        } else if (code == 2) { // clear cloud storage for new user
            Common.mPhoneSetting.userName = nameET.getText().toString();
            LocalStorage.savePhoneSetting();
            // re-fetch lid first
            Runnable getLidRunnable = new Runnable() {
                public void run() {
                    Common.mPhoneSetting.lid = Auth.lid;
                    LocalStorage.savePhoneSetting();
                    Common.mCloudStorage.saveSetting();
                    Common.mCloudStorage.deleteHistory();
                    Common.mCloudStorage.deleteMicroActivity();

                    // New empty lists replace the old ones, so code still holding the previous
                    // lists keeps the old entries.
                    Common.history = new ArrayList<History>();
            	    Common.microActivity = new ArrayList<MicroActivity>();

            	    LocalStorage.saveHistory();
            	    LocalStorage.saveMicroActivity();

            	    Common.updateHistoryGraphics();
            	    Common.updateSleepGraphics();

                    Common.printToast("Clear Cloud, Lid: " + Auth.lid);

                    BLE.clearHistoryAndSleepRecord();
                }
            };
            String macRaw = "0x" + Common.mPhoneSetting.macAddress.replace(":", "");
            Auth.mAuth.getLid(macRaw,
                    Common.mPhoneSetting.userName, getLidRunnable);
        } // end of if
    }

    /**
     * Packs the switch states into storageMode.
     */
    public void updateStorageModeFlag() {


        // Cloud off always gives 0. With cloud on: Wi-Fi plus sync gives 2, Wi-Fi alone gives 3,
        // sync alone gives 5, and neither gives 6.
        if(cloudSW.isChecked()) { // non local
            if (cloudSyncModeSW.isChecked()) {
                if (wifiSW.isChecked())
                    Common.storageMode = 2;
                else
                    Common.storageMode = 5;
            } else {
                if (wifiSW.isChecked())
                    Common.storageMode = 3;
                else
                    Common.storageMode = 6;
            }
            if (wifiSW.isChecked()) {
                if (cloudSyncModeSW.isChecked())
                    Common.storageMode = 2;
                else
                    Common.storageMode = 3;
            } else {
                if (cloudSyncModeSW.isChecked())
                    Common.storageMode = 5;
                else
                    Common.storageMode = 6;
            }
        } else { // local mode

            Common.storageMode = 0;
        }
    }
    /**
     * Modes 0 and -1 count as local and hide the Wi-Fi and sync switches; any other value shows
     * them. INVISIBLE keeps their layout space.
     */
    public void setCloudSettingSwitchVisibility() {
        switch (Common.storageMode) {
            case 0:case -1:		// local
                wifiSW.setVisibility(View.INVISIBLE);
                cloudSyncModeSW.setVisibility(View.INVISIBLE);
                break;
            default:	// cloud
                wifiSW.setVisibility(View.VISIBLE);
                cloudSyncModeSW.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Unpacks storageMode into the switches, the reverse of updateStorageModeFlag. Mode 6 gives
     * cloud on, Wi-Fi off and sync off, which packs back to 6. Mode 1 gives cloud on, Wi-Fi on and
     * sync off, which packs back to 3.
     */
    public void initCloudSwitch() {
        // initialize cloud switch dialog based on current cloud settings
        switch(Common.storageMode) {
            case -1: // local; leave the switches as they are
                break;
            case 0: // local
                // With cloud off, the dependent switches are hidden here directly, because no
                // change listener is attached yet.
                cloudSW.setChecked(false);
                wifiSW.setVisibility(View.INVISIBLE);
                cloudSyncModeSW.setVisibility(View.INVISIBLE);
                break;
            // Modes 1 to 3 mean Wi-Fi only; modes 4 to 6 mean any network.
            case 1: case 2: case 3:
                wifiSW.setChecked(true);
                cloudSW.setChecked(true);
                break;
            case 4: case 5: case 6:
                wifiSW.setChecked(false);
                cloudSW.setChecked(true);
                break;
        }
        // Only modes 2 and 5 turn sync on; every other value, including 0 and -1, turns it off.
        switch(Common.storageMode) {
            case 2: case 5: // sync
                cloudSyncModeSW.setChecked(true);
                break;
            case 4: default: // no sync
                cloudSyncModeSW.setChecked(false);
                break;
        }
    }

}
