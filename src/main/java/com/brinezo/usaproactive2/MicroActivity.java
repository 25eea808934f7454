/*
 * Stores one date's activity in 144 ten-minute slots, which are read and written through a time
 * string with a two-digit hour and a two-digit minute; two objects are equal when only their dates
 * match.
 */
package com.brinezo.usaproactive2;

class MicroActivity{
	public String date;
	public short[] mData = new short[144];	// 10 minute resolution
	
	MicroActivity(String date_, short[] data_){
		date=date_;
		System.arraycopy(data_, 0, mData, 0, mData.length);

	}
	
	short getMData(String time){
		int hr=Integer.parseInt(time.substring(0, 2));
		int min=Integer.parseInt(time.substring(3, 5));
		// The slot is hour*6 plus minute/10, so "13:47" gives 78+4=82.
		return mData[hr*6+min/10];
	}
	void setMData(String time, short x){
		int hr=Integer.parseInt(time.substring(0, 2));
		int min=Integer.parseInt(time.substring(3, 5));
		mData[hr*6+min/10] = x;
	}
	// comparison depends solely on the date!!!
	public boolean equals(Object obj){
	      if (((MicroActivity)obj).date.compareTo(date)==0) return true;
	      else return false;
	}
}
