package com.brinezo.usaproactive2;

/**
 * One day's body composition: the date as yyyy-MM-dd, weight in kg, BMI, and water, fat and bone
 * as shown on the weight result panel.
 */
class Weight {
	public String date;
	public float weight;
	public float bmi;
	public float water;
	public float fat;
	public float bone;

	Weight(String date, float weight, float bmi, float water, float fat, float bone) {
		this.date = date;
		this.weight = weight;
		this.bmi = bmi;
		this.water = water;
		this.fat = fat;
		this.bone = bone;
	}
}
