/*
 * Lets the user sign in to Google+ through one Google Play services client that also carries the
 * Fitness APIs, and draws a sign-in button whose label switches between sign in and sign out. A
 * click does one of four things: it connects, it shows the progress dialog while a connect is
 * pending, it starts resolution of a stored failed result, or, when already connected, it offers
 * sign-out. onConnectionFailed stores failures, and onActivityGooglePlus clears them after a
 * successful resolution. onConnected relabels the button, records the display name, may refresh
 * the profile photo and may schedule Fitness capture. onCreateGP must run, through onCreate or
 * initGooglePlusClient, before mPlusClient is used.
 */
package com.brinezo.usaproactive2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.gson.JsonObject;

/**
 * Hosts the sign-in button and one GoogleApiClient for the Plus and Fitness APIs (GoogleFit uses it
 * too, as GoogleFit.mPlusClient). Client, dialog,
 * button and the last failed connection result are static so the static helpers can use them
 * without an instance.
 */
public class GooglePlusFragment extends Fragment implements
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
  
	  /**
	   * This is the request code passed to startResolutionForResult, and onActivityGooglePlus acts
	   * only on results that carry it together with RESULT_OK.
	   */
	  private static final int REQUEST_CODE_RESOLVE_ERR = 9020;
	  private static final String TAG = "ExampleActivity";
	  /**
	   * mConnectionResult holds the last failure from onConnectionFailed; when it is null there is
	   * no pending resolution, so a click connects instead of resolving.
	   */
	  public static ProgressDialog mConnectionProgressDialog;			private static ConnectionResult mConnectionResult;

	  
	  /**
	   * mGooglePlusFragment is the instance that onCreateGP registers for connection callbacks, so
	   * it must be assigned before onCreateGP builds the client.
	   */
	  public static GoogleApiClient mPlusClient;		public static GooglePlusFragment mGooglePlusFragment;
	  
	  /**
	   * profilePicUpdated is false from a click until updateProfileInfo finishes, so onConnected
	   * refreshes the profile only for a sign-in the user started; personName feeds the signed-in
	   * dialog.
	   */
	  static SignInButton googlePlusButton;		private static String personName;		private static boolean profilePicUpdated;

	  @Override
	  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		  // Set to true so that a connect finishing without a click does not refresh the profile
		  // in onConnected.
		  profilePicUpdated=true;
		  
		  // The button is built once and reused each time the view is created.
		  if(googlePlusButton==null){
			  googlePlusButton = new SignInButton(Common.mActivity.getApplicationContext());
		  }
		  googlePlusButton.setSize(com.google.android.gms.common.SignInButton.SIZE_WIDE);
		  Common.printToast("plus Button child count: "+googlePlusButton.getChildCount());
		  // Resets the label to the sign-in text; onConnected switches it to sign-out when a
		  // connection succeeds.
		  drawSignIn();
		 	// The dialog is rebuilt with each view; onConnectionFailed reads whether it is
		 	// showing, and onConnected dismisses it.
		 	mConnectionProgressDialog = new ProgressDialog(Common.mActivity);
		  	mConnectionProgressDialog.setMessage("Signing in...");
		    googlePlusButton.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View view) {
		    	  profilePicUpdated=false;
		    	  Common.printToast("GP: onClick");		      
		    		  if (!mPlusClient.isConnected()) {
		    			  if (mConnectionResult == null) {		
		    				  Common.printToast("GP: onClick -> not connected-> nConnectionResult=null");
		    				  if(mPlusClient.isConnecting()){
		    					  // A showing dialog marks that the user is waiting, and
		    					  // onConnectionFailed then starts resolution at once.
		    					  mConnectionProgressDialog.show();
		    				  }else{
		    					  mPlusClient.connect();
		    					  // give the connection attempt time to report a resolvable failure
		    					  new Handler().postDelayed(new Runnable() {
	    							  public void run() {
	    								  try {		    									  
		    							      // If the connect failed within 300 ms,
		    							      // onConnectionFailed has stored the result here;
		    							      // otherwise nothing runs, and the result waits for
		    							      // the next click.
		    							      if(mConnectionResult!=null){
		    							    	  mConnectionResult.startResolutionForResult(Common.mActivity, REQUEST_CODE_RESOLVE_ERR);
		    							      }
		    							    } catch (IntentSender.SendIntentException e) {		    							    		
		    										Common.printToast("GP: onClick -> IntentSender.SendIntentException: "+e.getMessage().toString());		    				  
		    								    	  // Clears the failure and reconnects so that a fresh
		    								    	  // failure can be stored.
		    								    	  mConnectionResult = null;
		    								    	  mPlusClient.connect();		    									  
		    							    }
	    								  }}, 300);
		    				  }
		    			  } else {
		    				  Common.printToast("GP: onClick -> not connected-> nConnectionResult not null");
		    				  try {
		    					// The resolution outcome comes back through onActivityResult with
		    					// REQUEST_CODE_RESOLVE_ERR.
		    					mConnectionResult.startResolutionForResult(Common.mActivity, REQUEST_CODE_RESOLVE_ERR);
		    				  } catch (IntentSender.SendIntentException e) {		    					
		    								Common.printToast("GP: onClick -> IntentSender.SendIntentException: "+e.getMessage().toString());
		    				    			  mConnectionResult = null;
		    				    			  mPlusClient.connect();		    					
		    					
		    				  }
		    			  }
		    		  }else{

		    			  new AlertDialog.Builder(Common.mActivity).setMessage(Common.mActivity.getString(R.string.GP_SIGNED_IN_AS_)+personName)
		    			  .setPositiveButton(Common.mActivity.getString(R.string.GP_SIGN_OUT), new DialogInterface.OnClickListener() {
		    			        @Override
		    			        public void onClick(DialogInterface dialog, int which) {
		    			        	// Clearing the Google Fit bit keeps onConnected from
		    			        	// scheduling Google Fit real-time capture.
		    			        	Common.mSetting.googleFitOn &= ~GoogleFitEdit.MASK_GOOGLE_FIT_ON;
		    			        	// Runs before disconnect, while the client is still connected.
		    			        	Plus.AccountApi.clearDefaultAccount(mPlusClient);
		    			        	drawSignIn();
		    			        	// updateProfileInfo still sees the connected client here
		    			        	// because disconnect comes after it; socialDialog must be
		    			        	// non-null on this path.
		    			        	NameSetupFragment.socialDialog.cancel();updateProfileInfo();
		    			        	mPlusClient.disconnect();
		    			        	GoogleFit.stopRealTimeCapture();
		    			        	}})
		    					.setNegativeButton(R.string.DIALOG_CANCEL, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}})
		    					.show();    				        
		    		  }
		      }
		    });
		  // The button is the fragment's whole view.
		  return googlePlusButton;
	  }
	  

	  
		/**
		 * Walks every child of the SignInButton and gives each TextView the sign-in label at 16
		 * sp, since the button's inner layout is not known in advance.
		 */
		void drawSignIn(){
			for(int i=0;i<googlePlusButton.getChildCount();i++){
				View v=googlePlusButton.getChildAt(i);
				Common.printToast("plus Button view: "+i);
				if (v instanceof TextView) {
				    TextView tv = (TextView) v;
				    tv.setText(R.string.GP_SIGN_IN_WITH_GOOGLE);
				    tv.setTextSize(16);
				    Common.printToast("plus Button text view: "+i);
				}
			}
		}
		/**
		 * Does the same walk with the sign-out label; it is static and null-checked because
		 * onActivityGooglePlus and onConnected can call it before any view exists.
		 */
		static void drawSignOut(){
			if(googlePlusButton==null)return;
			for(int i=0;i<googlePlusButton.getChildCount();i++){
				View v=googlePlusButton.getChildAt(i);
				Common.printToast("plus Button view: "+i);
				if (v instanceof TextView) {
				    TextView tv = (TextView) v;
				    tv.setText(R.string.GP_SIGN_OUT);
				    tv.setTextSize(16);
				    Common.printToast("plus Button text view: "+i);
				}
			}
		}
	  
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  // Assigned before onCreateGP so the builder registers this instance as the callbacks and
		  // the failure listener.
		  mGooglePlusFragment = this;
		  onCreateGP();
	  }
	  
	  /**
	   * Each call builds a new client and stores it both here and in GoogleFit. The client
	   * requests the Plus login scope and the Fitness recording, history, sessions and sensors
	   * APIs, with write scopes for location, activity and body data.
	   */
	  public static void onCreateGP(){
		    GoogleFit.mPlusClient = mPlusClient = new GoogleApiClient.Builder(Common.mActivity)
		    .addApi(Plus.API)
		    .addScope(Plus.SCOPE_PLUS_LOGIN)
		    .addApi(Fitness.RECORDING_API)
		    .addApi(Fitness.HISTORY_API)
		    .addApi(Fitness.SESSIONS_API)
		    .addApi(Fitness.SENSORS_API)

		    .addScope(new Scope("https://www.googleapis.com/auth/fitness.location.write"))
		    .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
		    .addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write"))
		    .addConnectionCallbacks(mGooglePlusFragment)
		    .addOnConnectionFailedListener(mGooglePlusFragment)
		    .build();
		    
	  }
	  
	  @Override
	  public void onStart() {
	    super.onStart();
	    // Connects when the fragment starts; onStop disconnects, so each start and stop cycle
	    // makes its own connection.
	    if (!mPlusClient.isConnected()) {
	      mPlusClient.connect();
	    }
	    Common.printToast("GP: onStart");
	  }

	  @Override
	  public void onStop() {
	    super.onStop();
	    mPlusClient.disconnect();
	    Common.printToast("GP: onStop");
	  }

	  public void onConnectionFailed(ConnectionResult result) {
	    Common.printToast("GP: onConnectionFailed");
	    // The progress dialog shows only after a click during a pending connect, so only then is
	    // resolution started at once, and the dialog closes. Otherwise the result waits for the
	    // next click.
	    if (mConnectionProgressDialog.isShowing()) {	
	    	Common.printToast("mConnectionProgressDialog.isShowing()");
	      if (result.hasResolution()) {
	    	  Common.printToast("GP: onConnectionFailed->result.hasResolution");		
	        try {
	          result.startResolutionForResult(Common.mActivity, REQUEST_CODE_RESOLVE_ERR);
	          Common.printToast("GP: startResolution for result");	          
	        } catch (IntentSender.SendIntentException e) {
	          // If the resolution intent cannot be sent, connecting is simply retried.
	          mPlusClient.connect();
	        }
	      }
	      mConnectionProgressDialog.dismiss();
	    }
	    // The result is stored even after resolution has started, so later clicks retry resolution
	    // until onActivityGooglePlus clears it on RESULT_OK.
	    mConnectionResult = result;
	  }

	  public void onActivityResult(int requestCode, int responseCode,
	    Intent intent) {
		  super.onActivityResult(requestCode, responseCode, intent);
		  Common.printToast("GP: onActivityResult in GP Class");
	        // Passes the result to the static handler, which needs no fragment instance.
	        onActivityGooglePlus(requestCode,responseCode);
	  }
	  
	  /**
	   * Acts only on RESULT_OK for REQUEST_CODE_RESOLVE_ERR. It drops the stored failure, then
	   * either refreshes the label and profile when a person is available, or starts a connect
	   * whose outcome arrives in onConnected or onConnectionFailed. If a connect is already
	   * pending, it starts nothing.
	   */
	  public static void onActivityGooglePlus(int requestCode, int responseCode) {
		  Common.printToast("GP: onActivityResult");		  
		  if (requestCode == REQUEST_CODE_RESOLVE_ERR
			      && responseCode == Activity.RESULT_OK) {
			  mConnectionResult = null;
			  if(mPlusClient.isConnected()){
				  if (Plus.PeopleApi.getCurrentPerson(mPlusClient) != null) {
					  drawSignOut();
					  NameSetupFragment.socialDialog.cancel();
					  updateProfileInfo();
			  			}
			  }else if(!mPlusClient.isConnecting()){
				  mPlusClient.connect();
			  }			    
		  }
	  }
	  
	  @Override
	  public void onConnected(Bundle connectionHint) {
	    Common.printToast("GP: onConnected!");
	    if(!mPlusClient.isConnected()) return;
	    mConnectionProgressDialog.dismiss();
	    if (Plus.PeopleApi.getCurrentPerson(mPlusClient) != null) {
	    	drawSignOut();
	    	personName=Plus.PeopleApi.getCurrentPerson(mPlusClient).getDisplayName();
			Common.printToast(personName + " is connected.");
			// Refreshes the profile only after a click has cleared profilePicUpdated and only
			// while the name-setup image view exists, because updateProfileInfo loads the photo
			// into NameSetupFragment.headIV.
			if(!profilePicUpdated && NameSetupFragment.headIV!=null){
				updateProfileInfo();
				if(NameSetupFragment.socialDialog!=null)NameSetupFragment.socialDialog.cancel();
			}
	    }
		// When the Google Fit bit is set, capture starts 3000 ms later, and only if a persistent
		// BLE connection is needed and the primary device is connected at that moment.
		if((Common.mSetting.googleFitOn&GoogleFitEdit.MASK_GOOGLE_FIT_ON)!=0){
			  new Handler().postDelayed(new Runnable() {public void run() {
				  if(!BLE.needPersistentConnect())return;
				  if(!Common.mBLE.isPrimaryDeviceConnected())return;
				  GoogleFit.startRealTimeCapture();Common.printToast("Google Fit: startRealTimeCapture");
				  }}, 3000);
		}
	  }

	  public void onConnectionSuspended(int cause) {
		  Common.printToast("GP: onConnectionSuspended");
	  }
	  
	  /**
	   * Needs a connected client with a current person. It updates personName, derives the photo
	   * URL, and updates the cloud record and loads the image only when that URL is new; the phone
	   * settings are saved in every case.
	   */
	  static void updateProfileInfo() {
		  
		  if (mPlusClient.isConnected() && Plus.PeopleApi.getCurrentPerson(mPlusClient) != null) {
			  Person currentPerson = Plus.PeopleApi
					      .getCurrentPerson(mPlusClient);
			  personName=currentPerson.getDisplayName();
			  Common.printToast(personName + " is connected.");
			  
			  Common.printToast("profileUrl="+currentPerson.getUrl());
			  String profilePicUrl= currentPerson.getImage().getUrl();
			  Common.printToast("id : email="+currentPerson.getId()+" : "+Plus.AccountApi.getAccountName(mPlusClient));
			  Common.printToast("profilePicUrl="+profilePicUrl);

			  // the last two characters of the image URL are its size; replace them with 30% of the screen height in dp
			  if(Common.mPhoneSetting.headPhotoURL==null){
				  // For example, a screen 1920 pixels high at density 3.0 is 640 dp tall, and 30%
				  // of that is 192, so a URL ending in "50" ends in "192" instead.
				  Common.mPhoneSetting.headPhotoURL=profilePicUrl.substring(0, profilePicUrl.length()-2)+
						  String.valueOf((int)(NameSetupFragment.dm.heightPixels/NameSetupFragment.density*0.3f));
				  updateCloud(currentPerson.getId(), Plus.AccountApi.getAccountName(mPlusClient));
				  Common.printToast("displaying profile pic - gp1");
					// The image is loaded, and lastValidatedUType set to 3, only while
					// lastValidatedUType is not already 3.
					if(Common.mPhoneSetting.lastValidatedUType!=3){
						new LoadProfileImage(NameSetupFragment.headIV).execute(Common.mPhoneSetting.headPhotoURL);
						Common.mPhoneSetting.lastValidatedUType=3;
					}
			  }else{
		            String curURL=profilePicUrl.substring(0, profilePicUrl.length()-2) +
		        		    String.valueOf((int)(NameSetupFragment.dm.heightPixels/NameSetupFragment.density*0.3f));
					// An unchanged URL skips the cloud update and the image load.
					if(!Common.mPhoneSetting.headPhotoURL.equals(curURL)){
						Common.mPhoneSetting.headPhotoURL=profilePicUrl.substring(0, profilePicUrl.length()-2)+
								String.valueOf((int)(NameSetupFragment.dm.heightPixels/NameSetupFragment.density*0.3f));
				        updateCloud(currentPerson.getId(), Plus.AccountApi.getAccountName(mPlusClient));
						Common.printToast("displaying profile pic - gp2");
						if(Common.mPhoneSetting.lastValidatedUType!=3){
							new LoadProfileImage(NameSetupFragment.headIV).execute(Common.mPhoneSetting.headPhotoURL);
							Common.mPhoneSetting.lastValidatedUType=3;
						}
				    }
			  }
			  // Saved whenever a person is available, even if nothing changed.
			  LocalStorage.savePhoneSetting();
	          profilePicUpdated=true;
		  }
	  }
	  
	  /**
	   * The colons of macAddress are dropped: "12:34:56:78:9A:BC" becomes "0x123456789ABC",
	   * and with no band kept yet ("") the device id is "0x".
	   */
	  static void updateCloud(String uid, String email){
		  // device id: the MAC address as hex without separators
		  String did="0x"+Common.mPhoneSetting.macAddress.replace(":", "");
		  // a JSON object; Gson escapes the values, so a quote in the name stays in the name
		  JsonObject record=new JsonObject();
		  // UID and EMAIL come from the Plus person and account, while NAME comes from the stored
		  // user name, not the Plus display name.
		  record.addProperty("UID", uid);
		  record.addProperty("NAME", Common.mPhoneSetting.userName);
		  record.addProperty("EMAIL", email);
		  record.addProperty("UID_TYPE", "4");
		  record.addProperty("DID", did);
		  Auth.mAuth.setAuthRecord(record.toString());

	  }
	  
	  /**
	   * Sets up the client without attaching a fragment: it creates a detached instance to receive
	   * callbacks, builds the dialog and the client, and connects at once. The dialog must exist
	   * before the connect, because both connection callbacks use it.
	   */
	  static void initGooglePlusClient(){
		  mGooglePlusFragment = new GooglePlusFragment();
		  mConnectionProgressDialog = new ProgressDialog(Common.mActivity);
		  mConnectionProgressDialog.setMessage(Common.mActivity.getString(R.string.GP_SIGNING_IN_));
		  onCreateGP();
		  mPlusClient.connect();
		  }
	    
}
