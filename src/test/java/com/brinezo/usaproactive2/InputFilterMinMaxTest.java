/*
 * Checks InputFilterMinMax.filter with the typed text appended at the field's end: null keeps the
 * edit, and an empty string refuses it.
 */
package com.brinezo.usaproactive2;

import static org.junit.Assert.*;

import android.text.SpannedString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputFilterMinMaxTest {

	private static CharSequence type(InputFilterMinMax f, String field, String typed) {
		return f.filter(typed, 0, typed.length(), new SpannedString(field), field.length(), field.length());
	}

	@Test
	public void keepsEditsInsideTheBoundsWhicheverOrderTheyComeIn() {
		InputFilterMinMax hours = new InputFilterMinMax(0, 23);
		assertNull(type(hours, "2", "3"));
		assertEquals("", type(hours, "2", "5"));
		assertEquals("", type(hours, "", "x"));
		// Bounds given as strings in reversed order still accept "19".
		assertNull(type(new InputFilterMinMax("23", "0"), "1", "9"));
	}
}
