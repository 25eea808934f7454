/*
 * Holds one day's sleep summary as a plain record: the date, the bed and wake time strings, and
 * the light and deep sleep amounts, all read directly through public fields.
 */
package com.brinezo.usaproactive2;

class SleepListData {

    public String   date;
    public String sleepTime;
    public String wakeTime;
    public float lightSleep;
    public float deepSleep;

    SleepListData(String inDate,
                  String inSleepTime,
                  String inWakeTime,
                  float inLightSleep,
                  float inDeepSleep) {

        date = inDate;
        sleepTime = inSleepTime ;
        wakeTime = inWakeTime ;
        lightSleep = inLightSleep ;
        deepSleep = inDeepSleep ;
    }
};
