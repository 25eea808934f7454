/*
 * Lets the user pick an installed app whose launch can be stored on a tag. onCreate maps each
 * launchable app's label to its package name and shows the labels in a spinner; checkBaseInfo
 * turns the selected label into an AppsInfo with the START action. When opened from the tag info
 * screen, onResume takes the tag and the "baseinfo" extra from the intent, recomputes the NDEF
 * flags from the tag's tech list and preselects the app named in that info.
 */
package com.melrevik.appsys.nfctag.nfc.app;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import com.melrevik.appsys.nfctag.nfc.base.Const;
import com.melrevik.appsys.nfctag.nfc.base.NfcBaseActivity;
import com.brinezo.usaproactive2.R;

import java.util.HashMap;
import java.util.List;

/**
 *<p>java类名称：AppsActivity</p>
 *<p>java类简述：应用程序标签生成操作页面</p>
 *
 */
public class AppsActivity extends NfcBaseActivity{

	private static final String TAG = "AppsActivity";
	
	private Spinner apps;
	private Button submit;
	private Button writeTag;
	/**
	 * Maps display label to package name; the spinner's entries are this map's keys.
	 */
	private HashMap<String, String> appsData;
	private PackageManager pm;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apps_main);
        apps = (Spinner)this.findViewById(R.id.appsSelect);
        submit = (Button)this.findViewById(R.id.submit);
        writeTag = (Button)this.findViewById(R.id.write);
        
        pm = this.getPackageManager();
        if(pm != null) {
        	appsData = new HashMap<String, String>();
        	// The filter below keeps only packages that have a launch intent, so services and
        	// libraries never appear in the list.
        	List<ApplicationInfo> appsList = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        	if(appsList != null) {
        		for(ApplicationInfo ai : appsList) {
        			String appsLabel = ai.loadLabel(this.getPackageManager()).toString();
        			// A label that is shared by two apps keeps only the last package put, so one
        			// of them cannot be chosen.
        			if(pm.getLaunchIntentForPackage(ai.packageName) != null)
        				appsData.put(appsLabel, ai.packageName);
        		}
        	}
        }
        
        // Spinner positions follow this map's key order, which showInfoInTag relies on to turn a
        // package back into a position.
        ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, appsData.keySet().toArray(new String[0]));
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		apps.setAdapter(arrayAdapter);
		
		submit.setOnClickListener(submitListener);
		writeTag.setOnClickListener(writeListener);
		
		ImageView returnImageView = (ImageView) this.findViewById(R.id.return_img11);
		returnImageView.setOnClickListener(returnOnClickListener);
    }
	
	@Override
	protected int checkBaseInfo() {
		// The selected label is mapped back to its package; the action is always START.
		String key = (String)apps.getSelectedItem();
		String pkg = appsData.get(key);
		Log.d(TAG, "PKG[" + pkg + "] selected");
		baseInfo = new AppsInfo(pkg, EnumAppsAction.START);
		return Const.SUCCESS;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "AppsActivity onResume()");
		
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras(); 
		
		if(bundle != null) {
			// The extra is only present when this screen was opened from the tag info screen's
			// tap, which puts it under this key.
			AppsInfo info = (AppsInfo) bundle.getSerializable("baseinfo");
			if(info != null){
				Parcelable parcelableTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				if(parcelableTag != null) {
					this.tag = (Tag)parcelableTag;
					this.isNdef = hasTech(Ndef.class.getName(), this.tag.getTechList());
					this.isFormatable = hasTech(NdefFormatable.class.getName(), tag.getTechList());
				}else{
					Log.w(TAG, "getParcelableExtra(NfcAdapter.EXTRA_TAG) is null");
				}
				showInfoInTag(info);
			}
		}
		
	}


	protected void showInfoInTag(AppsInfo bi) {
		String pkg = bi.getPkg();
		
		// The keys are taken from the same map, which is not changed after onCreate, so index i
		// matches spinner position i. If no label maps to pkg, the selection is left as it is.
		String[] keys = new String[appsData.keySet().size()];
		appsData.keySet().toArray(keys);
		
		for(int i = 0; i < keys.length; i++) {
			if(pkg.equals(appsData.get(keys[i]))) {
				this.apps.setSelection(i);
				break;
			}
		}
	}

}
