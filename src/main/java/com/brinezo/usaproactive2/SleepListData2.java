/*
 * Holds one day's sleep record with separate upper and lower values for light and for deep sleep,
 * set once by the constructor and read through public fields.
 */
package com.brinezo.usaproactive2;

class SleepListData2 {

    public String date;
    public String sleepTime;
    public String wakeTime;
    /**
     * Each upper and lower pair is stored exactly as passed; nothing checks that the upper value
     * is at least the lower one.
     */
    public float upperLightSleep;
    public float lowerLightSleep;
    public float upperDeepSleep;
    public float lowerDeepSleep;

    SleepListData2(String inDate,
                  String inSleepTime,
                  String inWakeTime,
                  float inUpperLightSleep,
                  float inLowerLightSleep,
                  float inUpperDeepSleep,
                  float inLowerDeepSleep) {

        date = inDate;
        sleepTime = inSleepTime ;
        wakeTime = inWakeTime ;
        upperLightSleep = inUpperLightSleep;
        lowerLightSleep = inLowerLightSleep;
        upperDeepSleep = inUpperDeepSleep;
        lowerDeepSleep = inLowerDeepSleep;
    }
};
