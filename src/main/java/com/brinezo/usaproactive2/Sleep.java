/*
 * Stores one day's sleep data as 144 bytes, one per ten-minute slot, and reads or writes a slot by
 * an "hh:mm" time; two records are equal when their date strings match.
 */
package com.brinezo.usaproactive2;

class Sleep {
	public String date;
	public byte []sData = new byte[144];

	/**
	 * Copies exactly 144 bytes, so the array passed in must hold at least that many.
	 */
	Sleep( String date, byte []sData ) {
		this.date = date;
		System.arraycopy(sData, 0, this.sData, 0, this.sData.length);
	}
	
    /**
     * Hour comes from chars 0-1 and minutes from chars 3-4; slot = hh*6 + mm/10, e.g. "07:35"
     * gives 42 + 3 = 45.
     */
    byte getSData( String hhmm )
    {
    	int hh = Integer.parseInt(hhmm.substring(0, 2));
    	int mm = Integer.parseInt(hhmm.substring(3, 5));
    	return sData[hh*6+mm/10];
    }
    
 
    void setSData( String hhmm, byte data )
    {
    	int hh = Integer.parseInt(hhmm.substring(0, 2));
    	int mm = Integer.parseInt(hhmm.substring(3, 5));
    	sData[hh*6+mm/10] = data;
    }
    
    @Override
    public boolean equals(Object obj) {
    	// obj must be a Sleep; only the date strings are compared.
    	Sleep event = (Sleep) obj;
    	return ( event.date.compareTo(date) ==0 );
    }
}
