/*
 * Stand-in for Google Fit's Field (sign-in service, not rebuilt): a named value of a data
 * type, held as an int, a float or a string.
 */
package com.google.android.gms.fitness.data;

public final class Field {
	public static final int FORMAT_INT32 = 1;
	public static final int FORMAT_FLOAT = 2;
	public static final int FORMAT_STRING = 3;

	public static final Field FIELD_STEPS = new Field("steps", FORMAT_INT32);
	public static final Field FIELD_DISTANCE = new Field("distance", FORMAT_FLOAT);
	public static final Field FIELD_SPEED = new Field("speed", FORMAT_FLOAT);
	public static final Field FIELD_HEIGHT = new Field("height", FORMAT_FLOAT);
	public static final Field FIELD_WEIGHT = new Field("weight", FORMAT_FLOAT);
	public static final Field FIELD_CALORIES = new Field("calories", FORMAT_FLOAT);
	/**
	 * The activity is held as a string here, unlike Google Fit, where this field's format is int32
	 * and setActivity stores the activity as its number.
	 */
	public static final Field FIELD_ACTIVITY = new Field("activity", FORMAT_STRING);
	public static final Field FIELD_LATITUDE = new Field("latitude", FORMAT_FLOAT);
	public static final Field FIELD_LONGITUDE = new Field("longitude", FORMAT_FLOAT);
	public static final Field FIELD_AVERAGE = new Field("average", FORMAT_FLOAT);
	public static final Field FIELD_MAX = new Field("max", FORMAT_FLOAT);
	public static final Field FIELD_MIN = new Field("min", FORMAT_FLOAT);
	public static final Field FIELD_LOW_LATITUDE = new Field("low_latitude", FORMAT_FLOAT);
	public static final Field FIELD_LOW_LONGITUDE = new Field("low_longitude", FORMAT_FLOAT);
	public static final Field FIELD_HIGH_LATITUDE = new Field("high_latitude", FORMAT_FLOAT);
	public static final Field FIELD_HIGH_LONGITUDE = new Field("high_longitude", FORMAT_FLOAT);

	private final String name;
	private final int format;

	private Field(String name, int format) {
		this.name = name;
		this.format = format;
	}

	public String getName() {
		return name;
	}

	public int getFormat() {
		return format;
	}

	@Override
	public String toString() {
		return name;
	}
}
