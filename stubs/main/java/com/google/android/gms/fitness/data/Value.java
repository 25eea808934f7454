/*
 * Stand-in for Google Fit's Value (sign-in service, not rebuilt): one field's value in a
 * data point.
 */
package com.google.android.gms.fitness.data;

public final class Value {
	private final int format;
	private boolean set;
	private int intValue;
	private float floatValue;
	private String stringValue;

	Value(int format) {
		this.format = format;
	}

	public boolean isSet() {
		return set;
	}

	/**
	 * This stub's setters and readers accept any format, whereas Google Fit's Value throws
	 * IllegalStateException when the value's format differs.
	 */
	public void setInt(int v) {
		intValue = v;
		floatValue = v;
		set = true;
	}

	public void setFloat(float v) {
		floatValue = v;
		intValue = (int) v;
		set = true;
	}

	public void setActivity(String activity) {
		stringValue = activity;
		set = true;
	}

	public int asInt() {
		return intValue;
	}

	public float asFloat() {
		return floatValue;
	}

	public String asActivity() {
		return stringValue;
	}

	@Override
	public String toString() {
		if (!set) return "unset";
		switch (format) {
			case Field.FORMAT_INT32: return String.valueOf(intValue);
			case Field.FORMAT_STRING: return stringValue;
			default: return String.valueOf(floatValue);
		}
	}
}
