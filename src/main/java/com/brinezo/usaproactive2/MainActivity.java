/*
 * Hosts the whole app: at start it loads the saved settings synchronously and applies the language
 * locale. It then builds the custom action bar and the colour drawer, and fills a pager with pages
 * chosen by the phone setting's tech and BLE.needPersistentConnect(), with a tab bar kept in step
 * with the pager. Common.appMode decides what the pager holds: mode 2 shows the tabbed pages from
 * Common.arrFragment via NormalAdapter, modes 4 and 5 show a single settings or name page via
 * GenericAdapter and curFragment, and mode 1 works with the first-start page. normalStart,
 * NormalAdapter.getCount and setupTabs each derive the same page set from the same conditions, so
 * they must change together. Permission results, BLE/NFC tech switches and the reset, BLE, NFC and
 * export dialogs all act on static state in Common, BLE, NFC and LocalStorage, reached through
 * Common.mActivity.
 */
package com.brinezo.usaproactive2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import com.facebook.AppEventsLogger;
import com.brinezo.flipview.AnimationFactory;
import com.brinezo.slidingmenu.adapter.NavDrawerListAdapter;
import com.brinezo.slidingmenu.model.NavDrawerItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Many static helpers below dereference Common.mActivity, myViewPager, mTabHost, actionBarView or
 * syncTV, so they can only be called once onCreate has assigned those fields.
 */
public class MainActivity extends FragmentActivity {

	/**
	 * Request codes passed to requestPermissions; onRequestPermissionsResult switches on them to
	 * tell the storage request from the location request.
	 */
	public final static int EXTERNAL_STORAGE_PERMISSION=1323;
	public final static int ACCESS_COARSE_LOCATION_PERMISSION=1324;

	private String[] navMenuTitles;
	private TypedArray navMenuIcons;

	private CharSequence mDrawerTitle;
	private CharSequence mTitle;

	private ArrayList<NavDrawerItem> navDrawerItems;
	private NavDrawerListAdapter adapter;

	/**
	 * Static so that static helpers such as refreshNormalView can swap its adapter; the adapter is
	 * replaced whenever the app moves between the tabbed pages and a single-page screen.
	 */
	static public CustomedViewPager myViewPager;

	public static View rootView;
	public static TabHost mTabHost;


	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	static public View actionBarView;
	public static TextView syncTV;

	private Common mCommon;

	/**
	 * Pager position of each tab, rebuilt by setupTabs. For example, with BLE but no persistent
	 * connection it becomes {0,1,2}, because HistoryFragment.index and SleepFragment.index are
	 * then 1 and 2.
	 */
	public static int[] majorTabIndex;

	/**
	 * Page returned by GenericAdapter; NormalAdapter.getItem also overwrites it with the last page
	 * it created. startNameSetup and removeAllGenericFragment read it, so it must not be null when
	 * they run.
	 */
	private static Fragment curFragment;
	/**
	 * Held so that repeated calls to normalStart do not stack a second profile reminder; only the
	 * OK handler clears it.
	 */
	private AlertDialog fillSettingAlertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("X=X","??????.");
		// Marks the start-up pass so that checkTech skips refreshNormalView; it is cleared just
		// before normalStart builds the pages once.
		Common.isStartingUp = true;

		super.onCreate(savedInstanceState);
		// Assigned before initSetting because setLocale, the timeout toast and other static
		// helpers reach the activity through this field.
		Common.mActivity=this;

		mCommon = new Common();

		// Blocks until the stored setting is loaded or 5 seconds pass, so language, locale and
		// screen size are known before any layout is inflated.
		initSetting();


		// Cached first history date; onResume compares it to decide whether to restore history
		// from the cloud.
		localFirstHistoryDate=LocalStorage.getHistoryFirstDate();

		// Placeholder sized for the largest page set; normalStart replaces it with an array sized
		// for the chosen tech.
		Common.arrFragment=new Fragment[5]; //MAX USED FOR TECH=BLE AND NEED PERSISTENT CONNECT

		setContentView(R.layout.activity_main);
		rootView = findViewById(android.R.id.content);

		// Fonts must exist before setupActionBar styles the sync and date text views, and
		// setColorChooser must run before setupActionBar because both use getActionBar on the same
		// layout.
		Common.setFonts();
		setColorChooser();
		setupActionBar();

		// Mode 2 is the tabbed view; checkTech returns early only in mode 1, so setting mode 2
		// here lets checkTech run.
		Common.appMode=2;

		// The pager must exist before normalStart, which calls setNormalAdaptor and setupTabs on
		// myViewPager.
		setViewPager();
		startMSG();
		// Runs while isStartingUp is still true, so a tech switch here does not rebuild the pages;
		// normalStart below builds them once for the updated tech.
		checkTech(false);
		Common.isStartingUp = false;
		normalStart();

		// Preprocesses the history and sleep data that freshLoadAllData, inside normalStart, has
		// just loaded.
		genAllList();

		Common.setThemeColor();

		Common.setupCron();
		GooglePlusFragment.initGooglePlusClient();


		//CHECK BLE PERMISSION HERE
		if(Common.appMode==2) {
			Log.d("X=X","b4 check version M.");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Log.d("X=X","b4 check location access granted");
				// BLE scanning on API 23 and above needs coarse location; when it is missing the
				// dialog's dismiss asks for it and startBLE then runs from
				// onRequestPermissionsResult.
				if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
					//not granted yet
					//prompt user for access permission
					final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
					builder.setTitle("Location Access");
					builder.setMessage("The BLE access for Android 6 Marshmallow(or above) needs location access. Please grant location access so this app can launch BLE functionality.");
					builder.setPositiveButton(android.R.string.ok, null);
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							Log.d("X=X","b4 requestPermissions.");
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								// The request is made on dismiss rather than on the OK click, so
								// closing the dialog by any means still asks.
								Common.mActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_COARSE_LOCATION_PERMISSION);
							}
						}
					});
					builder.show();
				} else {
					//location access already granted, start BLE
					startBLE();
				}
			} else {
				//no runtime permission needed below Android M
				startBLE();
			}

		}
	}

	/**
	 * Called from onResume in mode 2. It does nothing below API 23 or when write access is already
	 * granted; otherwise it explains and asks for both read and write, and the answer is handled
	 * in onRequestPermissionsResult.
	 */
	public static void checkFileAccessPermission() {
		//CHECK FILE ACCESS PERMISSION HERE
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(Common.mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
				//not granted yet
				//prompt user for access permission
				final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Common.mActivity);
				builder.setTitle("File Access");
				builder.setMessage("The file creation mechanism in Android 6 Marshmallow(or above) needs explicit file access permission. Please grant file access right so that this app can create file for sharing purpose.");
				builder.setPositiveButton(android.R.string.ok, null);
				builder.setOnDismissListener(new android.app.AlertDialog.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						//request file access permission
						Log.d("X=X", "b4 requestPermissions. 2");
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							Log.d("X=X", "b4 requestPermissions. 3");
							Common.mActivity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_PERMISSION);
						}
					}
				});
				builder.show();
			}
		}
	}

	/**
	 * Storage is accepted only when both entries are granted, so a result array shorter than 2 or
	 * any denial finishes the activity and exits the process. Location grant starts BLE according
	 * to appMode; an empty or denied location result shows a notice and exits on dismiss.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.d("X=X", "onRequestPermissionsResult: "+requestCode);
		switch(requestCode) {
			case EXTERNAL_STORAGE_PERMISSION:
				if (grantResults.length > 1 && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
					try {
						// On grant the share image is generated right away; an IOException is only
						// printed.
						Common.genPNG();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else {
					//file access permission denied, quit the app
					Common.mActivity.finish();
					System.exit(0);
				}
				break;
			case ACCESS_COARSE_LOCATION_PERMISSION:
				// An empty result array falls to the denial branch below.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d("-", "coarse location permission granted");
					//start BLE now that location access is granted
					if(Common.appMode==2) {
						// Tech 0 is turned into 1 and saved before BLE starts, so the next launch
						// finds BLE already chosen; the pages are then rebuilt for it.
						if(Common.mPhoneSetting.tech==0) {
							Common.mPhoneSetting.tech=1;
							LocalStorage.savePhoneSetting();

							if(Common.mBLE!=null) {  stopBLE(); }
							startBLE();
							BLE.bleLocked=false; //reset BLE lock status
							refreshNormalView();
						} else startBLE();

					} else if(Common.appMode==1) {
						//start BLE for first start mode
						Common.mPhoneSetting.tech=1;
						startBLE();
					}
				} else {
					//coarse access for BLE denied, tell the user and quit
					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// The process ends only when this notice is dismissed, since the message tells
					// the user the app cannot run without location access.
					builder.setTitle("Location Access Denied");
					builder.setMessage("Since location access has not been granted, this app will not be able to run properly on Android 6 Marshmallow or above.");
					builder.setPositiveButton(android.R.string.ok, null);
					builder.setOnDismissListener(new android.app.AlertDialog.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							Common.mActivity.finish();
							System.exit(0);
						}});
					builder.show();
				}
				break;
		}
	}

	/**
	 * Loads stored data only into empty lists, so calling it again from refreshNormalView keeps
	 * what is already in memory; microActivity is created first when null so size() is safe.
	 */
	public void freshLoadAllData() {
		if(Common.history.size()==0) Common.loadHistoryDelta();

		if(Common.microActivity==null) Common.microActivity = new ArrayList<>();
		if(Common.microActivity.size()==0) Common.loadMicroActivityDelta();
	}

	/**
	 * Builds the page set for the current tech and connection need, installs it in the pager and
	 * rebuilds the tabs to match. The 5, 3 or 2 pages here must agree with NormalAdapter.getCount
	 * and with setupTabs, which decide from the same conditions. The static index fields tell
	 * HistoryFragment, SleepFragment and ExtraFragment their own pager positions.
	 */
	public void normalStart() {
		freshLoadAllData();

		Common.printToast("normalStart()="
				+Common.mPhoneSetting.deviceName
				+":"
				+Common.deviceName
				+":"
				+BLE.needPersistentConnect());

		if(Common.mPhoneSetting.tech==1) {
			if(BLE.needPersistentConnect()) {
				Common.arrFragment=new Fragment[5];
				Common.arrFragment[0]=new ActivityFragment();
				Common.arrFragment[1]=new WeightFragment();
				Common.arrFragment[2]=new HistoryFragment();
				Common.arrFragment[3]=new SleepFragment();
				Common.arrFragment[4]=new ExtraFragment();

				// Set alongside the array so that majorTabIndex in setupTabs picks them up;
				// History is page 2 here but page 1 in the other two sets.
				HistoryFragment.index=2;
				SleepFragment.index=3;
				ExtraFragment.index=4;
			} else {
				Common.arrFragment=new Fragment[3];
				Common.arrFragment[0]=new ActivityFragment();
				Common.arrFragment[1]=new HistoryFragment();
				Common.arrFragment[2]=new SleepFragment();

				HistoryFragment.index=1;
				SleepFragment.index=2;
			}
		} else {
			Common.arrFragment=new Fragment[2];
			Common.arrFragment[0]=new ActivityFragment();
			Common.arrFragment[1]=new HistoryFragment();

			HistoryFragment.index=1;
		}
		// The new adapter is installed first because setupTabs then selects tab 0 against the
		// pager holding the new page set.
		setNormalAdaptor();

		Common.printToast("before setupTabs-----------------------------------------------------------------------");
		setupTabs();
		Common.printToast("after setupTabs-----------------------------------------------------------------------");

		if (!Common.mSetting.isNoneUnset()) {
			// The reminder appears when isNoneUnset reports false; the field guard keeps a second
			// reminder from opening while one is already held.
			if(fillSettingAlertDialog==null) {
				fillSettingAlertDialog = new AlertDialog.Builder(Common.mActivity)
						.setTitle(R.string.app_name)
						.setMessage("Please complete personal profile setup.")
						.setPositiveButton(R.string.DIALOG_OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								fillSettingAlertDialog=null;
							}
						})
						.setIcon(android.R.drawable.ic_dialog_info).show();
			}
		}
	}

	/**
	 * Each single-page switch clears the adapter so the pager drops the old pages, sets
	 * curFragment, then installs a fresh GenericAdapter whose only page is curFragment;
	 * curFragment must be assigned before setAdapter.
	 */
	public void setFirstStartAdaptor() {
		Log.d("ZZZZAct2FitZZZZ","in setFirstStartAdaptor");
		myViewPager.setAdapter(null);

		curFragment=new FirstStartFragment();

		myViewPager.setAdapter(new GenericAdapter(getSupportFragmentManager()));
		myViewPager.invalidate();
	}

	/**
	 * Callers set appMode themselves: startNameSetup moves mode 2 to 5 and leaves mode 1
	 * unchanged.
	 */
	public void setNameAdaptor() {
		Log.d("ZZZZAct2FitZZZZ","in setNameAdaptor");
		myViewPager.setAdapter(null);

		curFragment=new NameSetupFragment();

		myViewPager.setAdapter(new GenericAdapter(getSupportFragmentManager()));
		myViewPager.invalidate();
	}

	/**
	 * Removes every page the NormalAdapter holds and collapses the tab bar. The cast requires the
	 * pager to hold a NormalAdapter, which is true in mode 2, the only mode from which it is
	 * called here.
	 */
	public void removeAllNormalFragment() {
		Log.d("ZZZZAct2FitZZZZ","in removeAllFragment");

		android.support.v4.app.FragmentManager fm = getSupportFragmentManager(); //from support library
		Fragment fragInsideView;

		for(int i=0;i<myViewPager.getAdapter().getCount();i++) {
			// getItem also sets curFragment, so after this loop curFragment is the last normal
			// page.
			fragInsideView=((NormalAdapter) myViewPager.getAdapter()).getItem(i);
			if(fragInsideView!=null) {
				fm.beginTransaction().remove(fragInsideView).commit();
			}
		}

		// Weights 1.0 and 0.0 give the pager the whole height and hide the tab bar while a
		// single-page screen is shown; setupTabs restores 0.9 and 0.1.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		params.weight = 1.0f;
		((LinearLayout)myViewPager.getParent()).setLayoutParams(params);

		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		params.weight = 0.0f;
		((LinearLayout)mTabHost.getTabWidget().getParent()).setLayoutParams(params);

		mTabHost.clearAllTabs();
	}

	/**
	 * Removes only curFragment, so curFragment must be the fragment GenericAdapter is showing.
	 */
	public void removeAllGenericFragment() {
		Log.d("ZZZZAct2FitZZZZ","in removeAllFragment");

		android.support.v4.app.FragmentManager fm = getSupportFragmentManager(); //from support library

		fm.beginTransaction().remove(curFragment).commit();
	}

	/**
	 * Returns without change in mode 3; otherwise it shows the settings page as the pager's single
	 * page.
	 */
	public void setSettingAdaptor() {
		if(Common.appMode==3) return;
		Log.d("ZZZZAct2FitZZZZ","in setSettingAdaptor");
		myViewPager.setAdapter(null);

		curFragment=new SettingFragment();
		myViewPager.setAdapter(new GenericAdapter(getSupportFragmentManager()));
		myViewPager.invalidate();
	}

	/**
	 * Creates a NormalAdapter over Common.arrFragment, which must already hold the new page set.
	 */
	public void setNormalAdaptor() {

		myViewPager.setAdapter(null);

		Common.printToast("arr Count:"+Common.arrFragment.length);

		myViewPager.setAdapter(new NormalAdapter(getSupportFragmentManager()));
		myViewPager.invalidate();
	}

	/**
	 * Rebuilds display arrays from Common.history and Common.microActivity; each group is skipped
	 * when its list is empty, and a null microActivity is replaced with an empty list first.
	 */
	static public void genAllList() {
		if(Common.history.size()>0) {
			Log.d("XXXXAct2FitAAAA","gen History Array START");
			Common.preprocessHistData();
			Common.genHistoryDateString();
			Log.d("XXXXAct2FitAAAA","gen History Array END");
		}

		if(Common.microActivity==null) Common.microActivity = new ArrayList<>();
		if(Common.microActivity.size()>0) {
			Log.d("XXXXAct2FitAAAA","gen Sleep Array START");
			Common.preprocessMicroActivityData();
			Common.genSleepListData2();
			Common.genSleepDayString();
			Common.genSleepWeekMonthString();
			Log.d("XXXXAct2FitAAAA","gen Sleep Array END");
		}

	}

	/**
	 * The share provider gets its intent when the menu is created, which also generates the PNG;
	 * an IOException leaves the provider without an intent.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);

		menu.findItem(R.id.menu_item_share);
		Common.mShareActionProvider = (ShareActionProvider) menu.findItem(R.id.menu_item_share).getActionProvider();

		try {
			Common.mShareActionProvider.setShareIntent(this.getDefaultShareIntent());
		} catch (IOException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Generates the image through Common.genPNG, then attaches png/attach.png from external
	 * storage as the single stream of an ACTION_SEND_MULTIPLE intent.
	 */
	public Intent getDefaultShareIntent() throws IOException {
		Common.printToast("[getDefaultShareIntent]");

		Common.genPNG();
		String path = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
		File dir = new File(path, "png/");

		File attachFile=new File(dir,"attach.png");
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(Uri.fromFile(attachFile));

		Intent shareIntent =new Intent();
		shareIntent.setType("image/png");
		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT,	"Hey, take a look at how I hitted my Act2Fit target");
		shareIntent.putExtra(Intent.EXTRA_TITLE,	"Hey, take a look at how I hitted my Act2Fit target");
		shareIntent.putExtra(Intent.EXTRA_TEXT,		"This is my Act2Fit achievement!");
		shareIntent.putExtra(Intent.EXTRA_STREAM, uris);
		return shareIntent;
	}

	/**
	 * The drawer toggle gets first claim on the icon tap. Settings depends on appMode: mode 2
	 * tears down the tab pages and mode 5 the single page, both then show settings and set mode 4;
	 * mode 1 flips the first-start view instead.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Handle action bar actions click
		switch (item.getItemId()) {
			case R.id.action_about:
				showAboutDialog();
				return true;

			// Sharing is done by the ShareActionProvider set in onCreateOptionsMenu, so the click
			// is only consumed.
			case R.id.menu_item_share:
				return true;

			case R.id.action_settings:

				if(Common.appMode==2) {
					removeAllNormalFragment();
					setSettingAdaptor();
					Common.appMode=4;
				}
				else if(Common.appMode==5) {
					removeAllGenericFragment();
					setSettingAdaptor();
					Common.appMode=4;
				}
				else if(Common.appMode==1) {
					if(FirstStartFragment.mViewAnimator!=null) {
						AnimationFactory.flipTransition(FirstStartFragment.mViewAnimator, AnimationFactory.FlipDirection.LEFT_RIGHT);
					}
				}

				return true;
			case R.id.action_reset:
				resetDialog();
				return true;
			case R.id.action_export:
				export();
				return true;
			case R.id.action_ble:
				bleDialog();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/* Called whenever we call invalidateOptionsMenu() */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// If the nav drawer is open, hide action items related to the content view
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
		menu.findItem(R.id.action_settings).setVisible(!drawerOpen);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Stores the title in mTitle so onDrawerClosed can restore it.
	 */
	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	/**
	 * When using the ActionBarDrawerToggle, you must call it during onPostCreate() and onConfigurationChanged()...
	 */

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Builds the drawer with four untitled entries, one per icon at positions 0 to 3 of
	 * nav_drawer_icons. SlideMenuClickListener uses the tapped position as the theme colour index,
	 * so adding entries adds theme indices. Also wires the toggle that swaps the action bar title
	 * and rebuilds the menu on open and close.
	 */
	private void setColorChooser () {
		mTitle = mDrawerTitle = getTitle();

		// nav drawer icons from resources
		navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

		navDrawerItems = new ArrayList<NavDrawerItem>();

		// adding nav drawer items to array
		navDrawerItems.add(new NavDrawerItem("", navMenuIcons
				.getResourceId(0, -1)));
		navDrawerItems.add(new NavDrawerItem("", navMenuIcons
				.getResourceId(1, -1)));
		navDrawerItems.add(new NavDrawerItem("", navMenuIcons
				.getResourceId(2, -1)));
		navDrawerItems
				.add(new NavDrawerItem("", navMenuIcons.getResourceId(3, -1)));

		// Recycle the typed array
		navMenuIcons.recycle();

		// setting the nav drawer list adapter
		adapter = new NavDrawerListAdapter(getApplicationContext(),
				navDrawerItems);
		mDrawerList.setAdapter(adapter);

		// enabling action bar app icon and behaving it as toggle button
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, R.string.app_name, R.string.app_name ) {
			public void onDrawerClosed(View view) {
				getActionBar().setTitle(mTitle);
				// calling onPrepareOptionsMenu() to show action bar icons
				invalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				getActionBar().setTitle(mDrawerTitle);
				// calling onPrepareOptionsMenu() to hide action bar icons
				invalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
	}

	/**
	 * The offscreen limit of 5 keeps every page of the largest set alive. Swiping calls
	 * _setCurrentTab, and the tab listener in setupTabs calls setCurrentItem, so tabs and pages
	 * follow each other in both directions.
	 */
	private void setViewPager() {
		Common.printToast("setViewPage0--------------------------------------------------------------");

		NormalAdapter adapter = new NormalAdapter(getSupportFragmentManager());

		myViewPager = (CustomedViewPager) findViewById(R.id.pager);
		myViewPager.setOffscreenPageLimit(5);
		myViewPager.setAdapter(adapter);

		Common.printToast("setViewPage99--------------------------------------------------------------");

		myViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			public void onPageSelected(int position) {
				Common.printToast("setOnPageChangeListener--------------------------------------------------------------");

				_setCurrentTab(position);

			}
		});
		Common.printToast("setViewPage100--------------------------------------------------------------");

	}

	/**
	 * Single-page adapter whose page is whatever curFragment holds when the pager asks for it.
	 */
	public class GenericAdapter extends FragmentPagerAdapter {
		private final int PAGE_COUNT = 1;

		public GenericAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			return curFragment;
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}
	}

	/**
	 * Pages come from Common.arrFragment; getCount recomputes the count from tech and connection
	 * need on every call, so it must give the same 5, 3 or 2 that normalStart used to size the
	 * array.
	 */
	public class NormalAdapter extends FragmentPagerAdapter {
		private int PAGE_COUNT;

		public NormalAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			// Positions past the array give null, for example when tech changed after the array
			// was built and getCount now reports more pages.
			if (position < Common.arrFragment.length) {
				curFragment=Common.arrFragment[position];
				return Common.arrFragment[position];
			} else {
				return null;
			}
		}

		@Override
		public int getCount() {
			if(Common.mPhoneSetting.tech==1) {
				if(BLE.needPersistentConnect()) PAGE_COUNT=5;
				else PAGE_COUNT=3;
			} else {
				PAGE_COUNT=2;
			}
			return PAGE_COUNT;
		}
	}

	/**
	 * Builds the same tabs as setupTabs, but the pager keeps the whole height with weights 1.0 and
	 * 0.0, and no label fonts, widths or highlight are set.
	 */
	private void setupDummyTabs() {

		if (mTabHost == null) {

			mTabHost = (TabHost) rootView
					.findViewById(android.R.id.tabhost);
			mTabHost.setup();

			Common.printToast("setupTabs; tabNum: "+mTabHost.getTabWidget().getChildCount());

			mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {
					for (int i=0; i<mTabHost.getTabWidget().getChildCount(); i++) {
						TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewWithTag("tv");
						if(tv!=null) {
							if (mTabHost.getCurrentTab() != i) {
								tv.setTextColor(Common.tColor20[Common.mPhoneSetting.themeColorIndex]);
							} else {
								tv.setTextColor(Common.tColor30[Common.mPhoneSetting.themeColorIndex]);
							}
						}
					}

					mTabHost.getTabWidget().invalidate();
					myViewPager.setCurrentItem(mTabHost.getCurrentTab());
				}
			});
		}

		// Clear existing tabs before rebuilding them
		if(mTabHost.getTabWidget()!=null && mTabHost.getTabWidget().getChildCount()!=0) {
			_setCurrentTab(0);
			mTabHost.clearAllTabs();
		}

		// Pager takes the whole height, tab bar is collapsed
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		params.weight = 1.0f;
		((LinearLayout)myViewPager.getParent()).setLayoutParams(params);

		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		params.weight = 0.0f;
		((LinearLayout)mTabHost.getTabWidget().getParent()).setLayoutParams(params);

		Common.printToast("setupTabs; tabNum2: "+mTabHost.getTabWidget().getChildCount());


		if(Common.mPhoneSetting.tech==1) {
			if(BLE.needPersistentConnect()) {
				majorTabIndex =	new int[] {0,1,HistoryFragment.index,SleepFragment.index,ExtraFragment.index};

				mTabHost.addTab(mTabHost.newTabSpec(Common.mActivity.getString(R.string.TAB_ICON_ACTIVITY))
						.setIndicator(LayoutInflater.from(Common.mActivity).inflate(R.layout.tab_icon_activity, null,	false))
						.setContent(new TabHost.TabContentFactory() {
							public View createTabContent(String tag) {
								return new View(Common.mActivity);
							}
						}));

				mTabHost.addTab(mTabHost.newTabSpec(Common.mActivity.getString(R.string.TAB_ICON_WEIGHT))
						.setIndicator(LayoutInflater.from(Common.mActivity).inflate(R.layout.tab_icon_weight, null,	false))
						.setContent(new TabHost.TabContentFactory() {
							public View createTabContent(String tag) {
								return new View(Common.mActivity);
							}
						}));

				mTabHost.addTab(mTabHost.newTabSpec(Common.mActivity.getString(R.string.TAB_ICON_HISTORY))
						.setIndicator(LayoutInflater.from(Common.mActivity).inflate(R.layout.tab_icon_history, null,	false))
						.setContent(new TabHost.TabContentFactory() {
							public View createTabContent(String tag) {
								return new View(Common.mActivity);
							}
						}));

				mTabHost.addTab(mTabHost.newTabSpec(Common.mActivity.getString(R.string.TAB_ICON_SLEEP))
						.setIndicator(LayoutInflater.from(Common.mActivity).inflate(R.layout.tab_icon_sleep, null,	false))
						.setContent(new TabHost.TabContentFactory() {
							public View createTabContent(String tag) {
								return new View(Common.mActivity);
							}
						}));

				mTabHost.addTab(mTabHost.newTabSpec(Common.mActivity.getString(R.string.TAB_ICON_EXTRA))
						.setIndicator(LayoutInflater.from(Common.mActivity).inflate(R.layout.tab_icon_extra, null,	false))
						.setContent(new TabHost.TabContentFactory() {
							public View createTabContent(String tag) {
								return new View(Common.mActivity);
							}
						}));
			} else {
				majorTabIndex =	new int[] {0,HistoryFragment.index,SleepFragment.index};

				mTabHost.addTab(mTabHost.newTabSpec(Common.mActivity.getString(R.string.TAB_ICON_ACTIVITY))
						.setIndicator(LayoutInflater.from(Common.mActivity).inflate(R.layout.tab_icon_activity, null,	false))
						.setContent(new TabHost.TabContentFactory() {
							public View createTabContent(String tag) {
								return new View(Common.mActivity);
							}
						}));

				mTabHost.addTab(mTabHost.newTabSpec(Common.mActivity.getString(R.string.TAB_ICON_HISTORY))
						.setIndicator(LayoutInflater.from(Common.mActivity).inflate(R.layout.tab_icon_history, null,	false))
						.setContent(new TabHost.TabContentFactory() {
							public View createTabContent(String tag) {
								return new View(Common.mActivity);
							}
						}));

				mTabHost.addTab(mTabHost.newTabSpec(Common.mActivity.getString(R.string.TAB_ICON_SLEEP))
						.setIndicator(LayoutInflater.from(Common.mActivity).inflate(R.layout.tab_icon_sleep, null,	false))
						.setContent(new TabHost.TabContentFactory() {
							public View createTabContent(String tag) {
								return new View(Common.mActivity);
							}
						}));

			}
		} else {
			majorTabIndex =	new int[] {0,HistoryFragment.index};

			mTabHost.addTab(mTabHost.newTabSpec(Common.mActivity.getString(R.string.TAB_ICON_ACTIVITY))
					.setIndicator(LayoutInflater.from(Common.mActivity).inflate(R.layout.tab_icon_activity, null,	false))
					.setContent(new TabHost.TabContentFactory() {
						public View createTabContent(String tag) {
							return new View(Common.mActivity);
						}
					}));

			mTabHost.addTab(mTabHost.newTabSpec(Common.mActivity.getString(R.string.TAB_ICON_HISTORY))
					.setIndicator(LayoutInflater.from(Common.mActivity).inflate(R.layout.tab_icon_history, null,	false))
					.setContent(new TabHost.TabContentFactory() {
						public View createTabContent(String tag) {
							return new View(Common.mActivity);
						}
					}));
		}

		mTabHost.invalidate();

	}

	/**
	 * Finds and sets up the TabHost on first use and installs a listener that recolours the labels
	 * and moves the pager to the chosen tab. Each call clears old tabs, splits the height 0.9 to
	 * 0.1 between pager and tab bar, adds one tab per page in the same order as normalStart's
	 * array, sizes the labels and highlights tab 0.
	 */
	private void setupTabs() {

		if (mTabHost == null) {

			mTabHost = (TabHost) rootView
					.findViewById(android.R.id.tabhost);
			mTabHost.setup();

			Common.printToast("setupTabs; tabNum: "+mTabHost.getTabWidget().getChildCount());

			mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {
					// Each unselected label takes the tColor20 shade and the selected one
					// tColor30, both indexed by the theme colour chosen in the drawer.
					for (int i=0; i<mTabHost.getTabWidget().getChildCount(); i++) {
						TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewWithTag("tv");
						if(tv!=null) {
							if (mTabHost.getCurrentTab() != i) {
								tv.setTextColor(Common.tColor20[Common.mPhoneSetting.themeColorIndex]);
							} else {
								tv.setTextColor(Common.tColor30[Common.mPhoneSetting.themeColorIndex]);
							}
						}
					}

					mTabHost.getTabWidget().invalidate();
					myViewPager.setCurrentItem(mTabHost.getCurrentTab());
				}
			});
		}

		// Clear existing tabs before rebuilding them
		if(mTabHost.getTabWidget()!=null && mTabHost.getTabWidget().getChildCount()!=0) {
			_setCurrentTab(0);
			mTabHost.clearAllTabs();
		}

		// The pager gets 90% of the height and the tab bar 10%, undoing the 1.0 and 0.0 set by
		// removeAllNormalFragment.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		params.weight = 0.9f;
		((LinearLayout)myViewPager.getParent()).setLayoutParams(params);

		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		params.weight = 0.1f;
		((LinearLayout)mTabHost.getTabWidget().getParent()).setLayoutParams(params);

		Common.printToast("setupTabs; tabNum2: "+mTabHost.getTabWidget().getChildCount());


		if(Common.mPhoneSetting.tech==1) {
			if(BLE.needPersistentConnect()) {
				// Maps tab position to pager position; with all five pages it is {0,1,2,3,4}.
				majorTabIndex =	new int[] {0,1,HistoryFragment.index,SleepFragment.index,ExtraFragment.index};

				mTabHost.addTab(mTabHost.newTabSpec(Common.mActivity.getString(R.string.TAB_ICON_ACTIVITY))
						.setIndicator(LayoutInflater.from(Common.mActivity).inflate(R.layout.tab_icon_activity, null,	false))
						.setContent(new TabHost.TabContentFactory() {
							public View createTabContent(String tag) {
								return new View(Common.mActivity);
							}
						}));

				mTabHost.addTab(mTabHost.newTabSpec(Common.mActivity.getString(R.string.TAB_ICON_WEIGHT))
						.setIndicator(LayoutInflater.from(Common.mActivity).inflate(R.layout.tab_icon_weight, null,	false))
						.setContent(new TabHost.TabContentFactory() {
							public View createTabContent(String tag) {
								return new View(Common.mActivity);
							}
						}));

				mTabHost.addTab(mTabHost.newTabSpec(Common.mActivity.getString(R.string.TAB_ICON_HISTORY))
						.setIndicator(LayoutInflater.from(Common.mActivity).inflate(R.layout.tab_icon_history, null,	false))
						.setContent(new TabHost.TabContentFactory() {
							public View createTabContent(String tag) {
								return new View(Common.mActivity);
							}
						}));

				mTabHost.addTab(mTabHost.newTabSpec(Common.mActivity.getString(R.string.TAB_ICON_SLEEP))
						.setIndicator(LayoutInflater.from(Common.mActivity).inflate(R.layout.tab_icon_sleep, null,	false))
						.setContent(new TabHost.TabContentFactory() {
							public View createTabContent(String tag) {
								return new View(Common.mActivity);
							}
						}));

				mTabHost.addTab(mTabHost.newTabSpec(Common.mActivity.getString(R.string.TAB_ICON_EXTRA))
						.setIndicator(LayoutInflater.from(Common.mActivity).inflate(R.layout.tab_icon_extra, null,	false))
						.setContent(new TabHost.TabContentFactory() {
							public View createTabContent(String tag) {
								return new View(Common.mActivity);
							}
						}));

				TextView tv;
				tv=(TextView) findViewById(R.id.activity_icon_tv);
				if(tv!=null) {
					tv.setTypeface(Common.fontr);
					tv.setTextSize(14);
					// Width is 80% of the screen split five ways: 360 dp at density 2.0 gives 720
					// px, times 0.8 is 576, divided by 5 is 115 px after truncation.
					Common.correctWidth(tv,(int)((Common.screenWidthDp*Common.screenDensity)*0.8/5));
				}

				tv=(TextView) findViewById(R.id.weight_icon_tv);
				if(tv!=null) {
					tv.setTypeface(Common.fontr);
					tv.setTextSize(14);
					Common.correctWidth(tv,(int)((Common.screenWidthDp*Common.screenDensity)*0.8/5));
				}

				tv=(TextView) findViewById(R.id.history_icon_tv);
				if(tv!=null) {
					tv.setTypeface(Common.fontr);
					tv.setTextSize(14);
					Common.correctWidth(tv,(int)((Common.screenWidthDp*Common.screenDensity)*0.8/5));
				}

				tv=(TextView) findViewById(R.id.sleep_icon_tv);
				if(tv!=null) {
					tv.setTypeface(Common.fontr);
					tv.setTextSize(14);
					// The sleep label alone uses a sixth, which is 576 / 6 = 96 px with the
					// numbers above.
					Common.correctWidth(tv,(int)((Common.screenWidthDp*Common.screenDensity)*0.8/6));
				}

				tv=(TextView) findViewById(R.id.extra_icon_tv);
				if(tv!=null) {
					tv.setTypeface(Common.fontr);
					tv.setTextSize(14);
					Common.correctWidth(tv,(int)((Common.screenWidthDp*Common.screenDensity)*0.8/5));
				}
			} else {
				majorTabIndex =	new int[] {0,HistoryFragment.index,SleepFragment.index};

				mTabHost.addTab(mTabHost.newTabSpec(Common.mActivity.getString(R.string.TAB_ICON_ACTIVITY))
						.setIndicator(LayoutInflater.from(Common.mActivity).inflate(R.layout.tab_icon_activity, null,	false))
						.setContent(new TabHost.TabContentFactory() {
							public View createTabContent(String tag) {
								return new View(Common.mActivity);
							}
						}));

				mTabHost.addTab(mTabHost.newTabSpec(Common.mActivity.getString(R.string.TAB_ICON_HISTORY))
						.setIndicator(LayoutInflater.from(Common.mActivity).inflate(R.layout.tab_icon_history, null,	false))
						.setContent(new TabHost.TabContentFactory() {
							public View createTabContent(String tag) {
								return new View(Common.mActivity);
							}
						}));

				mTabHost.addTab(mTabHost.newTabSpec(Common.mActivity.getString(R.string.TAB_ICON_SLEEP))
						.setIndicator(LayoutInflater.from(Common.mActivity).inflate(R.layout.tab_icon_sleep, null,	false))
						.setContent(new TabHost.TabContentFactory() {
							public View createTabContent(String tag) {
								return new View(Common.mActivity);
							}
						}));

			}

		} else {
			majorTabIndex =	new int[] {0,HistoryFragment.index};

			mTabHost.addTab(mTabHost.newTabSpec(Common.mActivity.getString(R.string.TAB_ICON_ACTIVITY))
					.setIndicator(LayoutInflater.from(Common.mActivity).inflate(R.layout.tab_icon_activity, null,	false))
					.setContent(new TabHost.TabContentFactory() {
						public View createTabContent(String tag) {
							return new View(Common.mActivity);
						}
					}));

			mTabHost.addTab(mTabHost.newTabSpec(Common.mActivity.getString(R.string.TAB_ICON_HISTORY))
					.setIndicator(LayoutInflater.from(Common.mActivity).inflate(R.layout.tab_icon_history, null,	false))
					.setContent(new TabHost.TabContentFactory() {
						public View createTabContent(String tag) {
							return new View(Common.mActivity);
						}
					}));

			TextView tv;
			tv=(TextView) findViewById(R.id.activity_icon_tv);
			if(tv!=null) {
				tv.setTypeface(Common.fontr);
				tv.setTextSize(14);
				// With two tabs the labels still use a sixth of 80% of the width.
				Common.correctWidth(tv,(int)((Common.screenWidthDp*Common.screenDensity)*0.8/6));
			}


			tv=(TextView) findViewById(R.id.history_icon_tv);
			if(tv!=null) {
				tv.setTypeface(Common.fontr);
				tv.setTextSize(14);
				Common.correctWidth(tv,(int)((Common.screenWidthDp*Common.screenDensity)*0.8/6));
			}
		}

		// Every label starts in the unselected colour; the current tab is highlighted below.
		for (int i=0; i<mTabHost.getTabWidget().getChildCount(); i++) {
			TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewWithTag("tv");
			if(tv!=null) {
				tv.setTextColor(Common.tColor20[Common.mPhoneSetting.themeColorIndex]);
			}
		}

		_setCurrentTab(0);

		TextView tv = (TextView) mTabHost.getCurrentTabView().findViewWithTag("tv");
		if(tv!=null) {
			tv.setTextColor(Common.tColor30[Common.mPhoneSetting.themeColorIndex]);
		}

		mTabHost.invalidate();

	}

	/**
	 * Replaces the action bar with the custom action_bar layout, hides the home icon's container
	 * and stores the view for the static text helpers. It then fills the date box, wires the today
	 * area to name setup and writes the last-sync line.
	 */
	private void setupActionBar() {
		ActionBar actionBar=getActionBar();

		actionBar.setCustomView(R.layout.action_bar);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowHomeEnabled(true);

		// hide the container of the home view
		View homeLayout = (View) findViewById(android.R.id.home).getParent();
		homeLayout.setVisibility(View.GONE);

		actionBarView=actionBar.getCustomView();



		syncTV         =  (TextView) actionBarView.findViewById(R.id.syncTimeTextView);
		syncTV.setTypeface(Common.fontl);

		updateDateBox();

		LinearLayout layout = (LinearLayout) actionBarView.findViewById(R.id.todayLinearLayout);
		// Tapping the today area opens the name setup page.
		layout.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { startNameSetup(); } });


		// lastSyncTime is parsed as yyyy-MM-dd HH:mm:ss; a null or empty value shows the
		// never-synced text, and a value that fails to parse leaves the sync text as the layout
		// set it.
		if(Common.mSetting.lastSyncTime!=null) {
			if(!Common.mSetting.lastSyncTime.equals("")) {
				String lastSyncString=Common.mSetting.lastSyncTime;
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
				Date date=null;

				try { date = format.parse(lastSyncString); } catch (ParseException e) { e.printStackTrace(); }

				if(date!=null) {
					SimpleDateFormat sdf;
					// Any hr24 value other than -128 picks the 12-hour pattern with AM/PM; -128
					// picks the 24-hour pattern.
					if(Common.mSetting.hr24!=-128) sdf = new SimpleDateFormat("hh:mm aa dd/MM", Locale.US);
					else sdf = new SimpleDateFormat("HH:mm dd/MM", Locale.US);

					String dateString = sdf.format(date);

					// The prefix says last connection when a persistent BLE link is needed and
					// last sync otherwise.
					if(BLE.needPersistentConnect()) setSyncText(getString(R.string.B_LAST_CONNECTION_)+dateString);
					else setSyncText(getString(R.string.B_LAST_SYNC_ON_)+dateString);

				}
			} else {
				setSyncText(getString(R.string.B_NEVER_SYNC_BEFORE));
			}
		} else {
			setSyncText(getString(R.string.B_NEVER_SYNC_BEFORE));
		}

	}

	/**
	 * Writes today's date with the US-locale pattern MMM dd yyyy, so month names stay English
	 * whatever the app locale.
	 */
	static public void updateDateBox() {
		TextView textView =(TextView) actionBarView.findViewById(R.id.dateTextView);
		textView.setTypeface(Common.fontl);

		textView.setTextSize(15);
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy", Locale.US);
		String dateString = sdf.format(Calendar.getInstance().getTime());
		textView.setText(dateString);
	}

	/**
	 * Does nothing when name setup is already shown. From mode 2 it removes the tab pages and sets
	 * mode 5; from mode 1 it swaps the single page and stays in mode 1.
	 */
	public void startNameSetup() {
		if(!curFragment.getClass().equals(NameSetupFragment.class)) {
			Log.d("AAAAAct2FitBBBB","in nameSqure click hdlr");

			if(Common.appMode==2) {
				removeAllNormalFragment();
				setNameAdaptor();
				Common.appMode=5;
			}  else if(Common.appMode==1) {
				removeAllGenericFragment();
				setNameAdaptor();
			}
		}
	}

	/**
	 * Pager swipes and tab rebuilds select tabs through here, so each such switch also calls
	 * Common.checkValidAPK.
	 */
	void _setCurrentTab(int i) {

		mTabHost.setCurrentTab(i);
		Common.checkValidAPK();

	}

	/**
	 * Initialises toasts with toastEnabled off, so debug printToast output is disabled, and marks
	 * the app as in front.
	 */
	static private void startMSG() {
		Common.initToast();

		Common.toastEnabled=false;

		Common.isInFront = true;
	}

	/**
	 * Creates and initialises BLE only when none exists, so restarting it requires stopBLE first
	 * to null Common.mBLE.
	 */
	static public void startBLE() {
		if(Common.mBLE==null) {
			Common.printToast("Instantiating BLE");
			Common.mBLE = new BLE();
			Common.mBLE.initBT();
		}
	}

	/**
	 * Same guard as startBLE: a second call while Common.mNFC is set does nothing.
	 */
	static public void startNFC() {
		if(Common.mNFC==null) {
			Common.printToast("Instantiating NFC");
			Common.mNFC = new NFC();
			NFC.initNFC();
		}
	}

	/**
	 * Read from local storage in onCreate and refreshed after a cloud restore; onResume triggers
	 * the restore only when it is empty.
	 */
	static String localFirstHistoryDate;

	/**
	 * Restores cloud history first; its callback redraws, saves locally and only then starts the
	 * micro activity restore, so the two loads run strictly in that order.
	 */
	static public void loadHistoryAndMicroActivityFromCloudToLocal() {
		Common.printToast("====================================restore from cloud history=================================================");

		Common.mCloudStorage.loadHistory(new Runnable() {
			public void run() {
				Common.printToast("====================================update History Graphics=================================================");
				Common.updateHistoryGraphics();
				LocalStorage.saveHistory(); //copy history to local storage
				// Refreshed from the copy just saved so later onResume calls compare against it.
				localFirstHistoryDate=LocalStorage.getHistoryFirstDate(); //update LocalFirstHistoryDate

				Common.printToast("====================================restore from cloud microActivity=================================================");

				Common.mCloudStorage.loadMicroActivity(new Runnable() {
					public void run() {
						Common.printToast("====================================update Sleep Graphics=================================================");
						Common.updateSleepGraphics();
						LocalStorage.saveMicroActivity(); //copy microActivity to local storage
					}
				});
			}
		});
	}

	/**
	 * Volatile so the busy loop in initSetting sees the timer thread clear it.
	 */
	static volatile boolean startTimeoutFlag;

	/**
	 * Resets the setting objects, loads the phone setting, starts auth and cloud, then loads the
	 * setting locally and through Common.loadSetting, whose completion runnable sets
	 * settingLoaded. Language, locale, DateUtil and screen size are applied next. The calling
	 * thread then spins until settingLoaded is set or a 5000 ms timer clears startTimeoutFlag, and
	 * finally cancels the timer.
	 */
	static private void initSetting() {


		Common.mSetting=new Setting();
		Common.mSetting.unsetAll();

		Common.mPhoneSetting=new PhoneSetting();
		Common.mPhoneSetting.unsetAll();
		LocalStorage.loadPhoneSetting();

		Auth.mAuth = new Auth();
		Auth.mAuth.initAuth();
		// Auth's lid comes from the phone setting just loaded, so loadPhoneSetting must run before
		// this line.
		Auth.lid=Common.mPhoneSetting.lid;

		CloudStorage.initCloud();

		Common.storageMode=Common.mPhoneSetting.storageMode;


		// Cleared before the load starts; only the completion runnable below sets it.
		Common.settingLoaded = false;

		Runnable runnable = new Runnable() {
			public void run() {
				Common.settingLoaded = true;
				// Locale, screen size and locale-dependent arrays are refreshed again only when
				// the cloud's setting has replaced the local one. The extra graphics are refreshed
				// on every completion.
				if(CloudStorage.settingUpdatedFlag==CloudStorage.SETTING_JUST_UPDATED_LOCAL)	{
					setLocaleByLang(Common.mSetting.language);
					Common.getScreenDimension();
					reloadArrayForLocaleChanged();
				}
				Common.updateExtraGraphics();
			}
		};
		// Local values are loaded before Common.loadSetting receives the completion runnable.
		LocalStorage.loadSetting(); //load setting from local storage
		Common.loadSetting(runnable);


		//check language default
		if (!Common.mSetting.isNoneUnset()) {
			// When isNoneUnset reports false, the language becomes the device default index from
			// getDefaultLangIndex.
			Common.mSetting.language = getDefaultLangIndex();
		}

		setLocaleByLang(Common.mSetting.language);

		//ensure locale is set and ready before calling screen dimension information
		DateUtil.init();
		Common.getScreenDimension();

		startTimeoutFlag=true;
		// After 5000 ms the timer starts another thread that clears the flag and shows the
		// cannot-access-setting toast, which ends the wait.
		Timer timeout = new java.util.Timer();
		timeout.schedule(
				new TimerTask() {
					@Override
					public void run() {
						new Thread(new Runnable() {
							public void run() {

								//terminate loading setting pending operation
								startTimeoutFlag=false;

								Common.printSysToast(Common.mActivity.getString(R.string.MA_CANNOT_ACCESS_SETTING_RECORDS_));

							}
						}).start();
					}
				},
				5000
		);
		// Spins on the calling thread until the completion runnable sets settingLoaded or the
		// timeout clears startTimeoutFlag, whichever comes first.
		while(Common.settingLoaded==false && startTimeoutFlag) {}//block until setting is loaded or timeout happen

		// Stops the timer so a load that finished in time does not also raise the timeout toast.
		timeout.cancel();
		timeout.purge();


	}


	/**
	 * Makes the sync text frame, syncTV's grandparent, leave settings: in mode 4 a click removes
	 * the settings page, rebuilds the tab pages, sets mode 2 and refreshes today's data. In other
	 * modes the click does nothing.
	 */
	static public void setSyncTextHandler() {

		LinearLayout layout = (LinearLayout) syncTV.getParent().getParent();

		layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if(Common.appMode==4) {
					((MainActivity)Common.mActivity).removeAllGenericFragment();
					((MainActivity)Common.mActivity).normalStart();
					Common.appMode=2;
					BLE.updateToday();

				}
			}
		});

	}

	static public void setSyncText(String s) {
		syncTV.setText(s);
	}

	/**
	 * The background goes on syncTV's parent and the frame colour on its grandparent; strings use
	 * Color.parseColor formats such as #RRGGBB, and an unknown format throws
	 * IllegalArgumentException.
	 */
	static public void setSyncTextBgColor(String c)	{
		LinearLayout ll = (LinearLayout)syncTV.getParent();
		ll.setBackgroundColor(Color.parseColor(c));
	}

	static public void setSyncTextFrameColor(String c)	{
		LinearLayout ll = (LinearLayout)syncTV.getParent().getParent();
		ll.setBackgroundColor(Color.parseColor(c));
	}

	static public void setSyncTextColor(String c)	{
		syncTV.setTextColor(Color.parseColor(c));
	}

	/**
	 * Every result is handed to both the Google Plus and the BLE handlers before the base class
	 * sees it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		GooglePlusFragment.onActivityGooglePlus(requestCode, resultCode);
		BLE.onActivityResultBLE(requestCode, resultCode, data);
		super.onActivityResult(requestCode,resultCode,data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Adds one entry so the saved bundle is never empty.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	/**
	 * In mode 2, notification access and storage permission are checked each time the activity
	 * returns. The cloud restore runs only when storageMode is nonzero and mode is 2 with an empty
	 * localFirstHistoryDate. Tech 2 resumes NFC and tech 1 resumes BLE; a device without Bluetooth
	 * LE support then finishes and exits, after those calls.
	 */
	@Override
	protected void onResume()
	{
		Common.printToast("MA: onResume");
		super.onResume();

		if(Common.appMode==2) {
			NotificationInterceptor.checkNotificationAccess(); //Notification Interceptor Access

			//CHECK FILE ACCESS PERMISSION HERE
			checkFileAccessPermission();
		}

		if(Common.mPhoneSetting.storageMode!=0) {
			Common.printToast("=!= localFirstHistoryDate:"+localFirstHistoryDate);

			if((Common.appMode==2) && "".equals(localFirstHistoryDate)) //cloud sync only under normal mode
			{
				Common.printToast("=!= calling loadHistoryAndMicroActivityFromCloudToLocal();");
				loadHistoryAndMicroActivityFromCloudToLocal();
			}
		}

		if(Common.mPhoneSetting.tech==2) NFC.onResumeNFC();
		Common.isInFront = true;

		// Resumes BLE only for tech 1; tech 0 and 2 leave it alone here.
		if(Common.mPhoneSetting.tech==1) BLE.onResumeBLE();

		if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

			Common.printToast("No LE Supported!");
			this.finish();
			System.exit(0);
			return;
		}

		AppEventsLogger.activateApp(this);

		Common.printToast("onResume--------------------------------------------------------------------------------------------------------------------");
	}

	/**
	 * Pauses NFC whatever the tech, clears isInFront and cancels any pending toast.
	 */
	@Override
	protected void onPause()
	{
		// The base class runs first here, while onResume runs it before its own steps as well.
		super.onPause();
		NFC.onPauseNFC();
		Common.isInFront = false;

		Common.cancelToast();
		AppEventsLogger.deactivateApp(this);
		Common.printToast("onPause");

	}


	@Override
	protected void onStop()
	{
		super.onStop();
		Common.cancelToast();
		Common.printToast("onStop");
	}

	@Override
	protected void onDestroy() {
		if(Common.mBLE!=null) Common.mBLE.bleStop();

		Common.cancelToast();
		this.finish();
		System.exit(0);

		super.onDestroy();
		Common.printToast("onDestroy");
	}


	@Override
	public void onBackPressed() {

		//while a persistent BLE connection is up, offer to keep running in the background
		if(Common.mBLE!=null && Common.mBLE.isPrimaryDeviceConnected() && BLE.needPersistentConnect()) {
			// Background sends the home intent so the activity and its connection stay alive, and
			// Exit ends the process; without a live persistent link, Back behaves normally.
			new AlertDialog.Builder(Common.mActivity)
					.setTitle(R.string.app_name)
					.setMessage(getString(R.string.app_name)+" "+getString(R.string.MA_CURRENTLY_CONNECTED_TO_YOUR_BLE_,Common.mActivity.getString(R.string.app_name)))
					.setPositiveButton(getString(R.string.DIALOG_BACKGROUND), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {


							Intent i = new Intent(Intent.ACTION_MAIN);
							i.addCategory(Intent.CATEGORY_HOME);
							startActivity(i);
						}
					})
					.setNegativeButton(getString(R.string.DIALOG_EXIT), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							System.exit(0);

						}
					})
					.setIcon(android.R.drawable.ic_dialog_info).show();


		} else {
			super.onBackPressed();
		}
	}


	/**
	 *
	 * Call this to close the soft keyboard.
	 * @param view - text field used to enter text.
	 */
	public void hideKeyboard(View view){
		InputMethodManager inputMgr = (InputMethodManager)Common.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		NFC.onNewIntentNFC(intent);
	}


	/**
	 * Only indices 0, 1, 2, 3, 8 and 12 change the locale; any other index, such as 7 from a
	 * Russian device default, leaves the current resources locale as it is.
	 */
	static void setLocaleByLang(int lang) {
		switch (lang) {
			case 0:
				setLocale(Locale.ENGLISH);
				break;
			case 1:
				setLocale(Locale.GERMAN);
				break;
			case 2:
				setLocale(Locale.FRENCH);
				break;
			case 3:
				setLocale(new Locale("es"));
				break;
			case 8:
				setLocale(new Locale("nl"));
				break;
			case 12:
				setLocale(Locale.ITALIAN);
				break;
		}
	}

	/**
	 * Updates the base context's resources in place, so strings loaded after this call use the
	 * locale; views already showing text keep it until rebuilt, which reloadArrayForLocaleChanged
	 * does for tabs and lists.
	 */
	static void setLocale(Locale locale) {
		Configuration config = new Configuration();
		config.locale = locale;
		Common.mActivity.getBaseContext().getResources().updateConfiguration(config, Common.mActivity.getBaseContext().getResources().getDisplayMetrics());
	}

	static int getDefaultLangIndex() {
		// Index numbering matches setLocaleByLang's cases; a language matching none of these, such
		// as ko, falls back to 0. For example zh with country TW gives 9 and zh with CN gives 10.
		int ret = 0;
		String lang = Locale.getDefault().getLanguage();
		// Matching uses contains, so order matters. "zh" in China (simplified) must be tested
		// before any other "zh".
		if(lang.contains("en")) ret=0;
		else if(lang.contains("de")) ret=1;
		else if(lang.contains("fr")) ret=2;
		else if(lang.contains("es")) ret=3;
		else if(lang.contains("sv")) ret=4;
		else if(lang.contains("no")) ret=5;
		else if(lang.contains("fi")) ret=6;
		else if(lang.contains("ru")) ret=7;
		else if(lang.contains("nl")) ret=8;
		else if(lang.contains("zh") && Locale.getDefault().getCountry().equals("CN")) ret=10;
		else if(lang.contains("zh")) ret=9;
		else if(lang.contains("ja")) ret=11;
		else if(lang.contains("it")) ret=12;
		return ret;
	}

	/**
	 * Rebuilds the menu with the new strings, rebuilds the tabs except in mode 4 where none are
	 * shown, reinitialises DateUtil and regenerates the list strings.
	 */
	static public void reloadArrayForLocaleChanged() {
		((MainActivity)Common.mActivity).invalidateOptionsMenu();

		if(Common.appMode!=4) ((MainActivity)Common.mActivity).setupTabs();
		DateUtil.init();
		genAllList();
	}

	/**
	 * Chooses the data link and is skipped in mode 1. A device without an NFC adapter is forced to
	 * tech 1 with BLE restarted, and only then does isLockBLE clear the BLE lock. With tech 0 on
	 * API 23 and above, a missing coarse location permission is requested and
	 * onRequestPermissionsResult finishes the switch; otherwise tech becomes 1 here. Any other
	 * saved tech is left alone.
	 */
	static void checkTech(boolean isLockBLE)  {
		if(Common.appMode==1) return;

		if(NfcAdapter.getDefaultAdapter(Common.mActivity) == null){ //no NFC supported on this device

			Common.mPhoneSetting.tech=1;
			LocalStorage.savePhoneSetting();
			if(Common.mBLE!=null) stopBLE();
			startBLE();
			if(isLockBLE) BLE.bleLocked=false;

		} else if(Common.mPhoneSetting.tech==0) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Common.printToast("checktech1");
				if(Common.mActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
					Common.printToast("checktech2");
					final AlertDialog.Builder builder = new AlertDialog.Builder(Common.mActivity);
					builder.setTitle("This app needs location access");
					builder.setMessage("Please grant location access so this app can detect beacons.");
					builder.setPositiveButton(android.R.string.ok, null);
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							Common.mActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_COARSE_LOCATION_PERMISSION);
						}
					});
					builder.show();
				} else {
					Common.printToast("checktech3");
					Common.mPhoneSetting.tech=1;
					LocalStorage.savePhoneSetting();
					stopNFC();
					if(Common.mBLE!=null) stopBLE();
					startBLE();
					BLE.bleLocked=false;
					// At start normalStart builds the pages right after checkTech.
					if(!Common.isStartingUp) refreshNormalView();
				}
			} else {
				Common.mPhoneSetting.tech=1;
				LocalStorage.savePhoneSetting();
				stopNFC();
				if(Common.mBLE!=null) stopBLE();
				startBLE();
				BLE.bleLocked=false;
				// Below API 23 the rebuild is posted 500 ms later on the calling thread's Handler,
				// so from onCreate it runs after normalStart has already built the pages.
				new android.os.Handler().postDelayed(
						new Runnable() {
							public void run() {
								refreshNormalView();
								}},500);
				}
		}
	}

	/**
	 * Acts only in mode 2: tears down the tab pages and rebuilds them for the current tech.
	 */
	static public void refreshNormalView() {
		Common.printToast("refreshNormalView---------------------------------------------------------------------------------------------------------------");
		if(Common.appMode==2) {
			((MainActivity) Common.mActivity).removeAllNormalFragment();
			((MainActivity) Common.mActivity).normalStart();
		}
	}

	/**
	 * Acts only in mode 4: removes and recreates the settings page.
	 */
	static public void refreshSettingView() {
		if(Common.appMode==4) {
			((MainActivity) Common.mActivity).removeAllGenericFragment();
			((MainActivity) Common.mActivity).setSettingAdaptor();
		}
	}

	/**
	 * Stops scanning and the connection and writes a disconnected-at line with the current time.
	 * It then nulls Common.mBLE so the next startBLE builds a new instance, and resets
	 * currentHRDevice to 0.
	 */
	static public void stopBLE() {
		if(Common.mBLE!=null) {
			BLE.stopScan();
			Common.mBLE.bleStop();
			BLE.drawSyncText(Common.mActivity.getString(R.string.B_DISCONNECTED_ON_)+Common.dateTimeFormat.format(Calendar.getInstance().getTime()));
			Common.mBLE=null;

			BLE.currentHRDevice=0;
		}
	}

	static public void stopNFC() {
		if(Common.mNFC!=null) {
			NFC.stopNFC();
			NFC.drawSyncText(Common.mActivity.getString(R.string.B_DISCONNECTED_ON_)+Common.dateTimeFormat.format(Calendar.getInstance().getTime()),"#FFFFFF","#FF0000");
			Common.mNFC=null;
		}
	}

	/**
	 * Kept as fields so the option handlers built in setupResetDialog and export can dismiss their
	 * own dialog.
	 */
	AlertDialog resetDialog,exportDialog;

	/**
	 * Static so updateBLEOptionDialogRunnable can reach the dialog's content view.
	 */
	public static AlertDialog bleDialog,nfcDialog;

	/**
	 * Inflates a fresh BLE options view and gives it a newly generated ID, saved in
	 * setupBLEDialogID for the refresh runnable to find and replace. The primary row shows the
	 * connected device name or None and, when BLE exists, opens the device list; the clock row
	 * appears only for devices BLE.isValidAnalogClockDevice accepts.
	 */
	@SuppressLint("SetTextI18n")
	static public View setupBLEDialog() {

		View layout_dialog  = View.inflate(Common.mActivity,R.layout.ble_dialog,null);
		View block_primary      = layout_dialog.findViewById(R.id.ble_primary);
		View block_analog_clock = layout_dialog.findViewById(R.id.ble_analog_clock);

		setupBLEDialogID = View.generateViewId();
		layout_dialog.setId(setupBLEDialogID);

		if(Common.mBLE!=null) {

			if(Common.mBLE.isPrimaryDeviceConnected()) {
				((TextView)((ViewGroup)block_primary).getChildAt(0)).setText("\nPrimary BLE Device:\n"+Common.mBLE.mPriDevice.getName()+"\n");
			} else {
				((TextView) ((ViewGroup) block_primary).getChildAt(0)).setText("\nPrimary BLE Device:\nNone\n");
			}

			block_primary.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Common.printToast("PRIMARY CLICKED");

					// The cached device list is cleared before the primary list dialog is built.
					BLE.bleDialogState=1;
					Common.mBLE.displayDevices=null;
					Common.mBLE.genPrimaryListDialog(Common.mBLE.setupBLEDialog());

				}
			});
		}
		else {
			((TextView)((ViewGroup)block_primary).getChildAt(0)).setText("\nPrimary BLE Device: None\n");
		}

		//analog clock calibration only for supported devices
		if(BLE.isValidAnalogClockDevice(Common.mPhoneSetting.deviceName)) {
			block_analog_clock.setVisibility(View.VISIBLE);
			((TextView)((ViewGroup)block_analog_clock).getChildAt(0)).setText("\nCalibrate Analog Clock\n");
			block_analog_clock.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Date d = Calendar.getInstance().getTime();
					TimePickerDialog.OnTimeSetListener t = new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

							// After one update, further picks are ignored for 1000 ms, until the
							// Handler sets the flag back.
							if(analogClockUpdateReady) {
								analogClockUpdateReady=false;
								new android.os.Handler().postDelayed(
										new Runnable() {
											public void run() {
												analogClockUpdateReady=true;
											}},1000);

									BLE.updateAnalogClock(hourOfDay,minute);
							}
						}
					};
					// Starts at the current time with is24HourView false, so the picker shows a
					// 12-hour clock.
					new TimePickerDialog(Common.mActivity,t,DateUtil.getHourOfDay(d),DateUtil.getMinute(d),false).show();
				}
			});
		} else {
			block_analog_clock.setVisibility(View.GONE);
		}
		Common.overrideFonts(layout_dialog);

		return layout_dialog;
	}

	/**
	 * Each wristband option acts only when the primary BLE device is connected and otherwise shows
	 * a toast. The wristband rows are hidden unless tech is 1, leaving only the phone reset.
	 * Handlers dismiss resetDialog, so resetDialog() must assign that field before any click.
	 */
	View setupResetDialog() {
		View layout_dialog = View.inflate(Common.mActivity, R.layout.reset_dialog, null);
		TextView reset_caption  = (TextView)layout_dialog.findViewById(R.id.reset_caption);
		View reset_all_data         = layout_dialog.findViewById(R.id.reset_all_data);
		View reset_band_all         = layout_dialog.findViewById(R.id.reset_band_all);
		View reset_band_today_step  = layout_dialog.findViewById(R.id.reset_band_today_step);
		View reset_band_all_data    = layout_dialog.findViewById(R.id.reset_band_all_data);
		View reset_band_shipping_mode = layout_dialog.findViewById(R.id.reset_band_shipping_mode);
		View reset_cloud_data_local_data  = layout_dialog.findViewById(R.id.reset_cloud_data_local_data);

		reset_caption.setText("\n" + Common.mActivity.getString(R.string.R_SELECT_A_RESET_OPTION) + "\n");
		((TextView)((ViewGroup)(reset_all_data                 )).getChildAt(0)).setText("\n" + Common.mActivity.getString(R.string.R_RESET_ALL_DATA_AND_SHUTDOWN) + " - " + Common.mActivity.getString(R.string.R_WRISTBAND_AND_PHONE  ) + "\n");
		((TextView)((ViewGroup)(reset_band_all                 )).getChildAt(0)).setText("\n" + Common.mActivity.getString(R.string.R_RESET_ALL_DATA_AND_SHUTDOWN) + " - " + Common.mActivity.getString(R.string.R_WRISTBAND          ) + "\n");
		((TextView)((ViewGroup)(reset_band_today_step          )).getChildAt(0)).setText("\n" + Common.mActivity.getString(R.string.R_RESET_TODAY_STEP_ONLY         ) + " - " + Common.mActivity.getString(R.string.R_WRISTBAND          ) + "\n");
		((TextView)((ViewGroup)(reset_band_all_data            )).getChildAt(0)).setText("\n" + Common.mActivity.getString(R.string.R_RESET_STEP_AND_SLEEP_HISTORIC_DATA_ONLY) + " - " + Common.mActivity.getString(R.string.R_WRISTBAND          ) + "\n");
		((TextView)((ViewGroup)(reset_band_shipping_mode       )).getChildAt(0)).setText("\n" + Common.mActivity.getString(R.string.R_SHUTDOWN_ONLY) + " - " + Common.mActivity.getString(R.string.R_WRISTBAND          ) + "\n");
		((TextView)((ViewGroup)(reset_cloud_data_local_data    )).getChildAt(0)).setText("\n" + Common.mActivity.getString(R.string.R_RESET_ALL_DATA                   ) + " - " + Common.mActivity.getString(R.string.R_PHONE              ) + "\n");

		reset_all_data.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Common.mBLE.isPrimaryDeviceConnected()) {
					Common.mBLE.FED1_A0(); //reset all
					Common.mBLE.FED1_A1(); //reset historic data
					Common.mBLE.FED1_DED0();//shutdown

					// The full reset also empties phone data after the wristband commands are
					// sent.
					clearCloudData();
					resetDialog.dismiss();

					Common.printSysToast("Wristband, Cloud & Phone data\nare reset.\nWristband should had been shutdown.");
				} else {
					if(!Common.mBLE.isPrimaryDeviceConnected()) Common.printSysToast("No Connected BLE Device\nfor wristband reset.");
				}
			}
		});
		reset_band_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Common.mBLE.isPrimaryDeviceConnected()) {
					Common.mBLE.FED1_A0();
					Common.mBLE.FED1_A1();
					Common.mBLE.FED1_DED0();
					resetDialog.dismiss();

					Common.printSysToast("All Wristband data\nare reset.\nWristband should had been shutdown.");

				} else {
					if(!Common.mBLE.isPrimaryDeviceConnected()) Common.printSysToast("No Connected BLE Device\nfor wristband reset.");
				}
			}
		});
		reset_band_today_step.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Common.mBLE.isPrimaryDeviceConnected()) {
					Common.mBLE.FED1_A0();
					resetDialog.dismiss();

					Common.printSysToast("Wristband today step data\nis reset.");

				} else {
					if(!Common.mBLE.isPrimaryDeviceConnected()) Common.printSysToast("No Connected BLE Device\nfor wristband reset.");
				}
			}
		});
		reset_band_all_data.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(Common.mBLE.isPrimaryDeviceConnected()) {
					Common.mBLE.FED1_A1();
					resetDialog.dismiss();

					Common.printSysToast("Wristband steps and sleep historic \ndata are reset.");

				} else {
					if(!Common.mBLE.isPrimaryDeviceConnected()) Common.printSysToast("No Connected BLE Device\nfor wristband reset.");
				}
			}
		});
		reset_band_shipping_mode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(Common.mBLE.isPrimaryDeviceConnected()) {
					Common.mBLE.FED1_DED0();
					resetDialog.dismiss();

					Common.printSysToast("Wristband should had been shutdown.");

				} else {
					if(!Common.mBLE.isPrimaryDeviceConnected()) Common.printSysToast("No Connected BLE Device\nfor wristband reset.");
				}
			}
		});
		reset_cloud_data_local_data.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				clearCloudData();

				resetDialog.dismiss();

				Common.printSysToast("Cloud and phone data\nare reset.");
			}
		});

		if(Common.mPhoneSetting.tech!=1) {
			reset_all_data.setVisibility(View.GONE);
			reset_band_all.setVisibility(View.GONE);
			reset_band_today_step.setVisibility(View.GONE);
			reset_band_all_data.setVisibility(View.GONE);
			reset_band_shipping_mode.setVisibility(View.GONE);
		}

		return layout_dialog;
	}

	/**
	 * Replaces history and micro activity with new empty lists, saves those empty lists to local
	 * storage and redraws both graphics.
	 */
	void clearCloudData() {
		Common.history=new ArrayList<>();
		Common.microActivity=new ArrayList<>();

		LocalStorage.saveHistory();
		LocalStorage.saveMicroActivity();


		Common.updateHistoryGraphics();
		Common.updateSleepGraphics();
	}

	/**
	 * Not cancelable, so only the DONE button closes it.
	 */
	void nfcDialog() {
		View layout_dialog = setupNFCDialog();

		nfcDialog =
				new AlertDialog.Builder(Common.mActivity)
						.setView(layout_dialog)
						.setCancelable(false)
						.setPositiveButton(R.string.DONE, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						})
						.show();

	}

	/**
	 * The checkbox state is set before the listener is attached, so the initial value does not
	 * trigger a tech switch. Checking moves to tech 2 with storageMode 0 and starts NFC;
	 * unchecking returns to BLE, asking for location first on API 23 and above as checkTech does.
	 */
	View setupNFCDialog() {
		View layout_dialog = View.inflate(Common.mActivity, R.layout.nfc_dialog, null);
		CheckBox nfc_enabled  = (CheckBox)((ViewGroup)(layout_dialog.findViewById(R.id.nfc_enable))).getChildAt(0);
		nfc_enabled.setText("NFC Enabled");

		if(Common.mPhoneSetting.tech==2) nfc_enabled.setChecked(true);
		else nfc_enabled.setChecked(false);

		nfc_enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(isChecked) {
					Common.printToast("checktech0");

					Common.mPhoneSetting.tech=2;
					Common.storageMode=0;
					LocalStorage.savePhoneSetting();
					stopBLE();
					startNFC();
					refreshNormalView();
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						Common.printToast("checktech1");
						if(Common.mActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
							Common.printToast("checktech2");
							final AlertDialog.Builder builder = new AlertDialog.Builder(Common.mActivity);
							builder.setTitle("This app needs location access");
							builder.setMessage("Please grant location access so this app can detect beacons.");
							builder.setPositiveButton(android.R.string.ok, null);
							builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									Common.mActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_COARSE_LOCATION_PERMISSION);
								}
							});
							builder.show();
						} else {
							Common.printToast("checktech3");
							Common.mPhoneSetting.tech=1;
							Common.storageMode=0;
							LocalStorage.savePhoneSetting();
							stopNFC();
							if(Common.mBLE!=null) stopBLE();
							startBLE();
							refreshNormalView();
						}
					} else {
						Common.mPhoneSetting.tech=1;
						LocalStorage.savePhoneSetting();
						stopNFC();
						if(Common.mBLE!=null) stopBLE();
						startBLE();
						refreshNormalView();
					}
				}
			}
		});

		Common.overrideFonts(layout_dialog);
		return layout_dialog;
	}

	/**
	 * ID of the latest view built by setupBLEDialog; each call replaces it.
	 */
	static int setupBLEDialogID;

	//continuously update dialog info
	static Runnable updateBLEOptionDialogRunnable = new Runnable() {
		// Every 2000 ms this swaps the dialog's content view for a freshly built one so the
		// connection state shown stays current. It reposts itself on each run whether or not the
		// view was found, so each bleDialog call starts one more such chain.
		@Override
		public void run() {

			//remove current dialog view, replace it with new one
			View dialogView = bleDialog.findViewById(setupBLEDialogID);
			ViewGroup parent;
			if(dialogView!=null) {
				parent=(ViewGroup)dialogView.getParent();
				parent.removeView(dialogView);

				dialogView=setupBLEDialog();
				parent.addView(dialogView);
			}

			new Handler().postDelayed(updateBLEOptionDialogRunnable, 2000);
		}
	};

	/**
	 * Cleared for 1000 ms after each analog clock update.
	 */
	static boolean analogClockUpdateReady=true;


	/**
	 * setupBLEDialog assigns the view ID before the dialog is stored, and the first refresh is
	 * posted 2000 ms after the dialog is shown.
	 */
	void bleDialog() {
		View layout_dialog = setupBLEDialog(); //assigned ID here

		bleDialog =
				new AlertDialog.Builder(Common.mActivity)
						.setView(layout_dialog)
						.setCancelable(true)
						.setPositiveButton(R.string.DIALOG_CANCEL, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						})
						.show();

		Button dialogButton = bleDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		dialogButton.setTextColor(Color.parseColor("#520F3D"));
		dialogButton.setTextSize(20);


		//repeatedly refresh the page here
		new Handler().postDelayed(updateBLEOptionDialogRunnable, 2000);

	}

	/**
	 * The field must be assigned before any option click, since the handlers call
	 * resetDialog.dismiss().
	 */
	void resetDialog() {

		View layout_dialog = setupResetDialog();

		Common.overrideFonts(layout_dialog);

		resetDialog =
				new AlertDialog.Builder(Common.mActivity)
						.setView(layout_dialog)
						.setCancelable(true)
						.setPositiveButton(R.string.DIALOG_CANCEL, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						})
						.show();


		Button dialogButton = resetDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		dialogButton.setTextColor(Color.parseColor("#520F3D"));
		dialogButton.setTextSize(20);

	}

	/**
	 * Shows the app name, the package version name and the build time from
	 * Common.getBuildDateLong, formatted as yyyy-MM-dd HH:mm:ss. After show, the platform title
	 * divider is looked up and made transparent.
	 */
	void showAboutDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		TextView myMsg = new TextView(Common.mActivity);
		myMsg.setText("\nAbout");

		myMsg.setTextSize(20);
		myMsg.setTypeface(Common.fontr);

		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);

		builder.setCustomTitle(myMsg);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);

		TextView textView = new TextView(Common.mActivity);
		try {
			textView.setText("\n"+getString(R.string.app_name)+"\n\nVersion "+getPackageManager().getPackageInfo(getPackageName(), 0).versionName+"\n\nBuilt on "+sdf.format(new Date(Common.getBuildDateLong()))+"."+"\n\n");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		textView.setTypeface(Common.fontr);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		textView.setTextSize(15);
		textView.setTextColor(Color.parseColor("#520F3D"));

		builder.setView(textView);

		builder.setPositiveButton(android.R.string.cancel, null);
		builder.setOnDismissListener(new AlertDialog.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}

		});


		android.app.AlertDialog dialog = builder.create();
		dialog.show();

		// Looked up by resource name because the divider ID belongs to the platform, not to this
		// app's resources.
		int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
		View divider = dialog.findViewById(dividerId);
		divider.setBackgroundColor(Color.TRANSPARENT);

		Button dialogButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		dialogButton.setTextColor(Color.parseColor("#520F3D"));
		dialogButton.setTextSize(20);
	}

	/**
	 * Only the daily option is wired; it writes the CSV and then closes the dialog.
	 */
	void export() {


		View layout_dialog = View.inflate(Common.mActivity,R.layout.export_dialog,null);
		View export_daily=layout_dialog.findViewById(R.id.export_daily);

		export_daily.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dailyExport();
				exportDialog.dismiss();
			}
		});


		exportDialog =
				new AlertDialog.Builder(Common.mActivity)
						.setView(layout_dialog)
						.setCancelable(true)
						.setPositiveButton(R.string.DIALOG_CANCEL, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {


								dialog.cancel();
							}
						})
						.show();


		Button dialogButton = exportDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		dialogButton.setTextColor(Color.parseColor("#520F3D"));
		dialogButton.setTextSize(20);

	}

	/**
	 * Writes dailyCsvGen's text to csv/act2fit2_daily_ plus a yyyyMMdd_HHmmss stamp and .csv on
	 * external storage, so names differ per second. It then offers the file through an e-mail
	 * chooser. getBytes uses the platform default charset, and an IOException is only printed.
	 */
	void dailyExport() {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");

		try {
			//create a file on external storage for the CSV export
			String path = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();

			File dir = new File(path, "csv/");

			if(!dir.exists())	//not existing yet
				dir.mkdirs();

			File myFile=new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator+"csv/act2fit2_daily_"+new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.US).format(Calendar.getInstance().getTime())+".csv");

			myFile.createNewFile();

			FileOutputStream fOut = new FileOutputStream(myFile);
			fOut.write(dailyCsvGen().getBytes());
			fOut.close();


			emailIntent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(myFile));
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Act2Fit2 Daily CSV Export");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,"Please collect the attached Daily CSV file.");
			startActivity(Intent.createChooser(emailIntent, "E-mail"));


		} catch (IOException e) {
			e.printStackTrace();
		}


	}

	/**
	 * One row per history entry, in Common.history order, joined to the first sleep entry with an
	 * equal date through a linear scan per row. Rows without a match get a dash in both sleep
	 * columns.
	 */
	String dailyCsvGen() {

		int i,j;
		String csv=getString(R.string.app_name);
		csv+=" Daily Data for " + Common.mPhoneSetting.userName+"\n";
		csv+="DATE(mm/dd/yyyy),STEPS,CALORIES(kCal),EX. TIME(HR),DEEP SLEEP(HR),LIGHT SLEEP(HR)\n";

		List<History> historyList= Common.history;
		List<SleepListData> dataSleepList= Common.sleepListData;



		History history;
		SleepListData sleepListData;

		for(i=0;i<historyList.size();i++) //foreach history entry
		{
			history=historyList.get(i);
			sleepListData=null;
			//find dataSleepList which matches this history date
			for(j=0;j<dataSleepList.size();j++) {
				if(dataSleepList.get(j).date.equals(history.date)) {
					sleepListData=dataSleepList.get(j);
					break;
				}
			}

			if(sleepListData!=null) {
				// Exercise time is divided by 60.0f, so 90 becomes 1.5 in the HR column.
				csv+=history.date+","
						+history.getSteps()+","
						+history.getTotalCal()+","
						+history.getExTime()/60.0f+","
						+sleepListData.deepSleep+","
						+sleepListData.lightSleep+"\n";
			} else {
				//dataSleepList not found
				csv+=history.date+","
						+history.getSteps()+","
						+history.getTotalCal()+","
						+history.getExTime()/60.0f+","
						+"-"+","	//incomplete line
						+"-"+"\n";	//still newline
			}
		}

		return csv;
	}


	//=====================SUPPORT CLASS========

	private class SlideMenuClickListener implements ListView.OnItemClickListener
	{

		/**
		 * Positions 0 to 3 match the four entries added in setColorChooser; setThemeColor then
		 * applies the chosen colour.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			Log.d("????Act2Fit????","clicked side bar item: "+position);

			// the drawer item position selects the theme color
			Common.mPhoneSetting.themeColorIndex=position;
			Common.setThemeColor();
		}

	}
}
