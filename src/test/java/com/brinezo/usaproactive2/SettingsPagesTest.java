package com.brinezo.usaproactive2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.brinezo.usaproactive2.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

	static MainActivity start() {
		MainActivity activity = Start.launch().get();
		Start.idle(2000);
		return activity;
	}

	static MainActivity openSettings() {
		MainActivity activity = start();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
		Start.idle(1500);
		return activity;
	}

	/** Taps tile i, lets its editor slide in and returns the editor's panel. */
	static View openEditor(int i) {
		SettingFragment.displayViewFLs[i].performClick();
		Start.idle(1500);
		return SettingFragment.editView.findViewById(SettingFragment.editViewIDs[i]);
	}

	/** Types the text into the editor's field and confirms with the keyboard's Done key. */
	static void enter(int i, int field, String text) {
		EditText et = (EditText) openEditor(i).findViewById(field);
		et.setText(text);
		et.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Start.idle(1500);
	}

	static String tile(int i) {
		return Start.screenTexts(SettingFragment.displayViewFLs[i]).replace('\n', ' ');
	}

	static String stored(String key) {
		return Common.mActivity.getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE).getString(key, "");
	}

	/** The setting as the next start would load it from local storage. */
	static Setting storedSetting() {
		return new Setting().fromJson(stored("settingData"));
	}

	static void tapDone(View panel) {
		panel.findViewById(R.id.doneButton).performClick();
		Start.idle(1500);
	}

	@Test
	public void settingsEditorsSaveAndShowTheirValues() {
		MainActivity activity = openSettings();
		String page = Start.screenTexts(activity.getWindow().getDecorView());
		assertTrue(page, page.contains("Age") && page.contains("Stride length") && page.contains("English"));

		enter(4, R.id.ageEditText, "45");
		enter(5, R.id.heightEditText, "180");
		enter(6, R.id.weightEditText, "72");
		enter(7, R.id.strideLengthEditText, "70");
		openEditor(1).findViewById(R.id.calImageButton).performClick();
		enter(1, R.id.targetEditText, "8000");
		openEditor(0).findViewById(R.id.femaleImageButton).performClick();
		Start.idle(1500);
		View lang = openEditor(10);
		((Spinner) lang.findViewById(R.id.languageSpinner)).setSelection(1);
		tapDone(lang);

		assertTrue(tile(4), tile(4).startsWith("45"));
		assertTrue(tile(5), tile(5).startsWith("180"));
		assertTrue(tile(6), tile(6).startsWith("72"));
		assertTrue(tile(7), tile(7).startsWith("70"));
		assertTrue(tile(1), tile(1).startsWith("8000") && tile(1).contains("kcal"));
		Setting s = storedSetting();
		assertEquals(45, s.age);
		assertEquals(180, s.height);
		assertEquals(72, s.weight, 0.01);
		assertEquals(70, s.sLength);
		assertEquals(8000, s.goal);
		assertEquals((byte) -0x80, s.goalUnit);
		assertEquals(1, s.gender);
		assertEquals(1, s.language);
		assertTrue(tile(10), tile(10).contains("German"));

		// Tapping the sync box leaves the settings page for the pages.
		((View) MainActivity.syncTV.getParent().getParent()).performClick();
		Start.idle(1500);
		assertEquals(2, Common.appMode);
		assertTrue(MainActivity.myViewPager.getAdapter() instanceof MainActivity.NormalAdapter);
		Common.mSetting.language = 0; // the settings stay in memory: later tests start in English
	}

	@Test
	public void editorsRefuseEmptyAndOutOfRangeValues() {
		openSettings();
		enter(4, R.id.ageEditText, "45");
		// The filter refuses a digit that takes the age above 120: "45" then "0" stays "45".
		EditText ageET = (EditText) openEditor(4).findViewById(R.id.ageEditText);
		ageET.getText().append("0");
		assertEquals("45", ageET.getText().toString());
		ageET.setText("");
		ageET.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Start.idle(1500);
		assertEquals(-1, storedSetting().age);
		assertTrue(tile(4), tile(4).contains("Age"));
	}

	@Test
	public void alarmTileFollowsThe12or24HourSwitch() {
		openSettings();
		View alarm = openEditor(8);
		((CheckBox) alarm.findViewById(R.id.alarmOnCheckBox)).setChecked(true);
		((EditText) alarm.findViewById(R.id.hrEditText)).setText("19");
		((EditText) alarm.findViewById(R.id.minEditText)).setText("05");
		tapDone(alarm);
		String before = tile(8);

		View clock = openEditor(9);
		clock.findViewById(R.id.hr24CheckBox).performClick();
		tapDone(clock);
		String after = tile(8);
		assertNotEquals(before, after);
		assertTrue(before + " / " + after, (before + after).contains("19:05") && (before + after).contains("7:05PM"));
		assertEquals(storedSetting().hr24 == 0, after.contains("7:05PM"));
	}

	@Test
	public void alarmSwitchedOnByTheMinutesDoneKeySetsItsModeBit() {
		openSettings();
		Common.mSetting.alarmOn = 0; // the alarm is off: its check box opens unchecked
		enter(8, R.id.minEditText, "30");
		Setting s = storedSetting();
		assertEquals(-128, s.alarmOn);
		assertEquals(0x40, s.modeOn & 0x40);
	}

	@Test
	public void nameSetupFromTheTodayBox() {
		MainActivity activity = start();
		MainActivity.actionBarView.findViewById(R.id.todayLinearLayout).performClick();
		Start.idle(1500);
		assertEquals(5, Common.appMode);
		View root = activity.getWindow().getDecorView();
		EditText name = (EditText) root.findViewById(R.id.nameEditText);
		assertNotNull(name);
		name.setText("Robin");
		name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Start.idle(500);
		AlertDialog change = Start.showingDialog("Switching to another user");
		assertNotNull(change);
		String choices = Start.dialogText(change);
		assertTrue(choices, choices.contains("Reload data from cloud") && choices.contains("Update cloud with local data")
				&& choices.contains("Start as new user"));
		change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.idle(1500);
		assertEquals("Robin", Common.mPhoneSetting.userName);

		((Switch) root.findViewById(R.id.cloudSwitch)).setChecked(true);
		((Switch) root.findViewById(R.id.wifiSwitch)).setChecked(true);
		((Switch) root.findViewById(R.id.cloudSyncModeSwitch)).setChecked(false);
		Start.idle(500);
		PhoneSetting saved = new PhoneSetting().fromJson(stored("PhoneSettingData"));
		assertEquals(3, saved.storageMode);
		assertEquals("Robin", saved.userName);

		root.findViewById(R.id.socialSwitch).performClick();
		Start.idle(500);
		AlertDialog social = Start.showingDialog(activity.getString(R.string.SNS_VALIDATE_ID_BY_SOCIAL_NETWORK));
		assertNotNull(social);
		social.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		((View) root.findViewById(R.id.done).getParent()).performClick();
		Start.idle(1500);
		assertEquals(2, Common.appMode);
		assertTrue(MainActivity.myViewPager.getAdapter() instanceof MainActivity.NormalAdapter);
	}

	/** Cell col of row in one of the Extra page's grids: the image that takes the tap. */
	static View cell(View root, int content, int row, int col) {
		ViewGroup r = (ViewGroup) ((ViewGroup) root.findViewById(content)).getChildAt(row);
		return ((ViewGroup) r.getChildAt(col)).getChildAt(0);
	}

	/** Taps a reminder time and sets it through its time picker. */
	static void pickTime(View root, int id, int hour, int minute) {
		root.findViewById(id).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void extraPageSettingsAreSaved() {
		// The band picked earlier is a PR121, whose watch has a rotatable screen.
		PhoneSetting band = new PhoneSetting();
		band.unsetAll();
		band.tech = 1;
		band.deviceName = "PR121";
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE)
				.edit().putString("PhoneSettingData", new com.google.gson.Gson().toJson(band)).commit();
		MainActivity activity = start();
		MainActivity.mTabHost.setCurrentTab(4);
		Start.idle(1500);
		View root = activity.getWindow().getDecorView();
		assertEquals(4, MainActivity.myViewPager.getCurrentItem());
		Setting set = Common.mSetting;
		int mode = set.modeOn, goalAlert = set.goalAlert, notification = set.notificationOn;

		// A watch mode, the screen rotation cell and a notification type each flip their bit;
		// the empty cell after the rotation cell takes no tap.
		cell(root, R.id.modeContent, 0, 0).performClick();
		cell(root, R.id.modeContent, 3, 1).performClick();
		cell(root, R.id.modeContent, 3, 2).performClick();
		cell(root, R.id.notificationContent, 0, 0).performClick();
		Start.idle(1000);
		Setting s = storedSetting();
		assertEquals(mode ^ 1, s.modeOn);
		assertEquals(goalAlert ^ 8, s.goalAlert);
		assertEquals(notification ^ 2, s.notificationOn);

		// Turning the Move reminder on opens its editor; the picked times are packed and saved.
		cell(root, R.id.reminderContent, 0, 0).performClick();
		Start.idle(1500);
		pickTime(root, R.id.moveEveryValueTextView, 1, 0);
		pickTime(root, R.id.moveStartValueTextView, 8, 30);
		pickTime(root, R.id.moveStopValueTextView, 18, 0);
		assertFalse(root.findViewById(R.id.notificationContent).isShown());
		root.findViewById(R.id.doneButton1).performClick();
		Start.idle(1500);
		// The editor has left: the Notification panel shows again.
		assertTrue(root.findViewById(R.id.notificationContent).isShown());
		s = storedSetting();
		assertEquals(1, s.reminderOn & 1);
		// start 08:30, stop 18:00, every 60 minutes (byte-swapped)
		assertEquals(0x081e12003c00L, s.move);

		// The cells' handlers after the edit: the rotation cell flips goalAlert back, not a mode bit.
		cell(root, R.id.modeContent, 3, 1).performClick();
		cell(root, R.id.modeContent, 3, 2).performClick();
		Start.idle(1000);
		s = storedSetting();
		assertEquals(goalAlert, s.goalAlert);
		assertEquals(mode ^ 1, s.modeOn);
	}
}
