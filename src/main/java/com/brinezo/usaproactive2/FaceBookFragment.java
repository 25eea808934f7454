/*
 * Hosts a Facebook login button and reacts to session changes. When the session opens, it shows
 * the user's name, gender and location as toasts; when it closes, it cancels NameSetupFragment's
 * social dialog. Login results go through the static onActivityResultFaceBook, which forwards them
 * to the shared UiLifecycleHelper and the active Session. If the session is then open, it fetches
 * profile fields and may store a picture URL, send an auth record through updateCloud, load the
 * picture and save the phone settings. The helper is static and is only created in onCreate, so
 * some instance must have been created before onActivityResultFaceBook runs; each lifecycle
 * callback is forwarded to it.
 */
package com.brinezo.usaproactive2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

public class FaceBookFragment extends Fragment {

	LoginButton authButton;
	View rootView;
	/**
	 * Shared by all instances, and each onCreate replaces it, so the static result path always
	 * uses the most recently created helper.
	 */
	private static UiLifecycleHelper uiHelper;

    /**
     * Routes every session status change reported through the helper into onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
    	@Override
    	public void call(Session session, SessionState state,Exception exception) {
    		onSessionStateChange(session, state, exception);
    	}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	uiHelper = new UiLifecycleHelper(getActivity(), callback);
    	uiHelper.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
    	rootView = inflater.inflate(R.layout.facebook, container, false);

    	authButton = (LoginButton) rootView.findViewById(R.id.facebook_sign_in_button);
    	// Binding the button to this fragment makes the login result arrive in this fragment's
    	// onActivityResult rather than only in the activity's.
    	authButton.setFragment(this);
    	// Requested at login; the email field read later is only returned when the user grants
    	// "email".
    	List<String> readPermissions = Arrays.asList("email", "user_likes", "user_status");
    	authButton.setReadPermissions(readPermissions);

    	return rootView;
    }

    private void onSessionStateChange(Session session, SessionState state,Exception exception) {

    	// Only the opened and closed states act; intermediate states such as opening fall through
    	// and do nothing.
    	if (state.isOpened()) {
    		Common.printToast("FB Logged in...");

    		// Runs asynchronously, so the toasts appear after this method has returned; a failed
    		// request gives a null user and nothing is shown.
    		Request.newMeRequest(session, new Request.GraphUserCallback() {
    			@Override
    			public void onCompleted(GraphUser user, Response response) {
    				if (user!= null)
    				{
    					Common.printToast("FB User: " + user.getName());
    					if (user.getProperty("gender")!= null)
    					{
    						Common.printToast("FB User Gender: " + user.getProperty("gender").toString());
    					}
    					if (user.getLocation()!= null)
    					{
    						Common.printToast("FB User Current Location: "+ user.getLocation().getProperty("name").toString());
    					} 
    				}                                    
    			}
    		}).executeAsync();
    	} 
    	else if (state.isClosed()) {
    		Common.printToast("FB Logged out...");

    		// Closing the session also dismisses the dialog that NameSetupFragment keeps in a
    		// static field.
    		NameSetupFragment.socialDialog.cancel();
    	}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	Common.printToast("FB OnActivityResult in FB Class...");

    	// Goes through the static method so that this fragment and code without a fragment
    	// reference share one result path.
    	onActivityResultFaceBook(requestCode, resultCode, data);	
    }

    public static void onActivityResultFaceBook(int requestCode, int resultCode, Intent intent) {
    	uiHelper.onActivityResult(requestCode, resultCode, intent);
    	Common.printToast("FB OnActivityResult...");	

    	// The result is also handed to the active session, using Common.mActivity as the activity.
    	Session.getActiveSession().onActivityResult(Common.mActivity, requestCode, resultCode, intent);

    	// The profile request is made only when the forwarded result leaves the session open.
    	if (Session.getActiveSession().isOpened()) {
    		Common.printToast("FB getActiveSession.isOpened");

    		Bundle params = new Bundle();
    		// The callback below calls toString on id and token_for_business, so these two must be
    		// present in the response; email is missing when the user declines its permission.
    		params.putString("fields", "id,name,first_name,last_name,link,gender,email,birthday,token_for_business");
    		new Request(Session.getActiveSession(), "/me/", params, HttpMethod.GET, new Request.Callback() {
    			public void onCompleted(Response response) {

    				GraphObject graphObject = response.getGraphObject();
    				// A failed request has no graph object, and then nothing is stored or saved.
    				if (graphObject != null) {

    					Common.printToast("FB Response : " + response);
    					Common.printToast("FB UserID : " + graphObject.getProperty("id"));
    					Common.printToast("FB User FirstName : " + graphObject.getProperty("first_name"));  
    					Common.printToast("FB User LastName : " + graphObject.getProperty("last_name")); 
    					Common.printToast("FB Link : " + graphObject.getProperty("link"));
    					Common.printToast("FB Gender : " + graphObject.getProperty("gender"));
    					Common.printToast("FB Email : " + graphObject.getProperty("email"));
    					Common.printToast("FB Birthday : " + graphObject.getProperty("birthday"));

    					Common.printToast("FB Token for business : " + graphObject.getProperty("token_for_business"));

                        String userId, token_for_business, userEmail, profilePicUrl; 

                        userId = graphObject.getProperty("id").toString();
                        token_for_business = graphObject.getProperty("token_for_business").toString();
                        // The cast yields null when email is absent, and that null is passed on to
                        // updateCloud.
                        userEmail = (String) graphObject.getProperty("email");
                        profilePicUrl = graphURL() + userId + "/picture?type=large"; 
                        
                        Common.printToast("profilePicUrl="+ profilePicUrl);
                           
                        // There are three cases. No stored URL stores the large-picture URL. A
                        // stored URL that is neither this user's plain nor large picture URL is
                        // replaced by the plain URL without "?type=large". A stored URL that
                        // matches either leaves everything unchanged except the save below.
                        if (Common.mPhoneSetting.headPhotoURL == null) {
                        	Common.mPhoneSetting.headPhotoURL= profilePicUrl;	
	       	                updateCloud(token_for_business, userEmail);
    	                    Common.printToast("displaying profile pic - fb1");
    	                    // Type 1 marks that the picture has already been loaded for this login
    	                    // type, so it is loaded only on the first switch to 1 and not on later
    	                    // logins.
    	                    if (Common.mPhoneSetting.lastValidatedUType !=1){
    	                    	new LoadProfileImage(NameSetupFragment.headIV).execute(Common.mPhoneSetting.headPhotoURL);
    	                    	Common.mPhoneSetting.lastValidatedUType = 1;
    	                    }
    	        	        } 
                        else if (!Common.mPhoneSetting.headPhotoURL.equals(graphURL() + userId + "/picture") && !Common.mPhoneSetting.headPhotoURL.equals(profilePicUrl)) {
            	     	    Common.mPhoneSetting.headPhotoURL = graphURL() + userId + "/picture";
             		        updateCloud(token_for_business, userEmail);
        		            Common.printToast("displaying profile pic - fb2");
        		            if (Common.mPhoneSetting.lastValidatedUType !=1){
        		            	new LoadProfileImage(NameSetupFragment.headIV).execute(Common.mPhoneSetting.headPhotoURL);
        		            	Common.mPhoneSetting.lastValidatedUType = 1;
        		            }
        	     		     }           
                        // Runs whenever a graph object arrived, even when neither branch changed
                        // anything.
                        LocalStorage.savePhoneSetting();
                    }    
                }   
            }).executeAsync();
    	} 
    }
    
    @Override
    public void onResume() {
    	super.onResume();

    	// For scenarios where the main activity is launched and user
    	// session is not null, the session state change notification
    	// may not be triggered. Trigger it if it's open/closed.
    	Session session = Session.getActiveSession();
    	// Replays only opened or closed states; a null session or one in another state is skipped.
    	if (session != null && (session.isOpened() || session.isClosed()) ) {
    		onSessionStateChange(session, session.getState(), null);
    	}
    	uiHelper.onResume();
    }
    
    @Override
    public void onPause() {
      super.onPause();
      uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
      super.onDestroy();
      uiHelper.onDestroy();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      uiHelper.onSaveInstanceState(outState);
    }
  
    /** The Graph host of the profile pictures: the "graphURL" setting, else Facebook's. */
    static String graphURL() {
    	// Read from the "MyPREFERENCES" preferences file of Common.mActivity on every call.
    	return Common.mActivity.getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE).getString("graphURL", "https://graph.facebook.com/");
    }

    static void updateCloud(String token_for_business, String userEmail) {
    	// The business token, not the Graph user id, serves as the UID.
    	String UID = token_for_business;
    	String NAME = Common.mPhoneSetting.userName;
        String EMAIL = userEmail;
    	String UID_TYPE = "2";   // social media user ID type
    	// device ID: "0x" followed by the MAC address without separators ("0x" with no band kept)
    	String DID = "0x"+Common.mPhoneSetting.macAddress.replace(":", "");

        // The record is a JSON object with keys UID, NAME, EMAIL, UID_TYPE and DID; Gson escapes
        // the values (a quote in the name stays in the name).
        JsonObject record = new JsonObject();
        record.addProperty("UID", UID);
        record.addProperty("NAME", NAME);
        record.addProperty("EMAIL", EMAIL);
        record.addProperty("UID_TYPE", UID_TYPE);
        record.addProperty("DID", DID);
		// The serialized object is handed to Auth.mAuth as a single string.
		Auth.mAuth.setAuthRecord(record.toString());
    }
    
}
