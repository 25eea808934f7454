/*
 * Pushes this app's step, distance, calorie, height, weight and sleep records into Google Fit,
 * reads a month of daily aggregates back into a dialog, and runs a periodic real-time capture
 * loop. buildFitnessClient must run first, because every other method goes through the shared
 * static client mPlusClient. The insert and read paths block on PendingResult.await, so they are
 * reached through the AsyncTask subclasses at the bottom rather than the UI thread. The real-time
 * path is a cycle: a handler runnable sets GoogleFitRTBLE and asks BLE for fresh data,
 * processRTBLE turns the new step total into step, distance and speed deltas, and a background
 * task writes them. Every path is gated by bits of Common.mSetting.googleFitOn.
 */
package com.brinezo.usaproactive2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessActivities;
import com.google.android.gms.fitness.FitnessStatusCodes;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.DataSourcesRequest;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.request.SensorRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.android.gms.fitness.result.DataSourcesResult;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleFit
{
	static final String TAG = "GoogleFit";
	/**
	 * Set by insertRTStepDistanceSpeed just before it asks BLE for today's data, and cleared again
	 * at the top of processRTBLE.
	 */
	static boolean GoogleFitRTBLE = false;
    /**
     * Holds the last location sample source matched in startLocationCapture; RealTimeCapturePeriod
     * below is both the repeat delay of the capture loop and the sensor sampling rate, and is 0
     * until startRealTimeCapture sets it.
     */
    static DataSource locationDataSource = null;
    
	// Google Fit
	static int RealTimeCapturePeriod = 0;
	
	/**
	 * The previous and latest step totals and the time each was taken; processRTBLE shifts current
	 * into last on every call, and the real-time insert reports the difference over that interval.
	 */
	static int lastSteps = 0;
	static int currentSteps = 0;
	static Date lastTimeStamp = null;
	static Date currentTimeStamp = null;
	/**
	 * Derived by processRTBLE from the step delta, and written as the distance and speed points of
	 * the current interval.
	 */
	static float distance = 0;
	static float speed = 0;
	
	
	/**
	 * Reposts itself after each run, so one post from startRealTimeCapture starts a repeating
	 * loop. The loop continues while any real-time bit is set, whether or not the BLE check made
	 * at start still holds. Only removeCallbacks in stop or startRealTimeCapture ends it.
	 */
	static Runnable RealTimeCaptureRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Common.printToast("realTimeCaptureRunnable");
			insertRTStepDistanceSpeed();

	    	if ((Common.mSetting.googleFitOn & GoogleFitEdit.MASK_GOOGLE_FIT_RT_ALL) != 0)
	    		Common.hdr.postDelayed(RealTimeCaptureRunnable, RealTimeCapturePeriod);
		}
	};
	
	//=== Building the Client
    public static GoogleFit mFragment;
    /**
     * Created by buildFitnessClient; the isConnected checks in the location methods dereference
     * it, so they need it built first.
     */
    public static GoogleApiClient mPlusClient;
    public static ProgressDialog mConnectionProgressDialog;
    private static final int REQUEST_CODE_RESOLVE_ERR = 9020;
    private static ConnectionResult mConnectionResult;
    private static OnDataPointListener mLocationListener = null;
    /**
     * Builds the shared client with the recording, history, sessions and sensors APIs and the
     * three write scopes. enableAutoManage ties connect and disconnect to the FragmentActivity's
     * lifecycle, so no explicit connect call appears here. The caller's runnable is the
     * continuation that runs once the connection is up.
     */
    public static void buildFitnessClient(final Runnable runnable)
    {
		Common.printToast("<<onCreateGP>>");
		// Create the Google Api Client with access to the Fitness APIs
        mPlusClient =  new GoogleApiClient.Builder(Common.mActivity)
                .addApi(Fitness.RECORDING_API)
                .addApi(Fitness.HISTORY_API)
                .addApi(Fitness.SESSIONS_API)
                .addApi(Fitness.SENSORS_API)
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.location.write"))
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write"))
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() 
				{
					@Override
					public void onConnected(Bundle connectionHint) 
					{
						Log.i(TAG, "Connected!!!");
						// Now you can make calls to the Fitness APIs.
		                Handler hdr = new Handler();
		                // Posting rather than calling directly lets the runnable run after
		                // onConnected has returned, on the looper of the thread that delivered the
		                // callback.
		                hdr.post(runnable);
					}
		
					@Override
					public void onConnectionSuspended(int cause) 
					{
						// Only the two documented causes are logged; any other cause value is
						// ignored.
						if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) 
							Log.i(TAG, "Connection lost.  Cause: Network Lost.");
						else if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) 
							Log.i(TAG, "Connection lost.  Reason: Service Disconnected");
					}
				})
				.enableAutoManage((FragmentActivity)Common.mActivity, 0, new GoogleApiClient.OnConnectionFailedListener() 
				{
					@Override
					public void onConnectionFailed(ConnectionResult result) 
					{
						// Called whenever the API client fails to connect.
						Log.i(TAG, "Google Play services connection failed. Cause: " + result.toString());
					}
				})
                .build();		
    }
    
	//=== Real Time Run Related
	static void insertRTStepDistanceSpeedDataSet()
	{
		// A null lastTimeStamp means processRTBLE has not run yet; once it has, currentTimeStamp
		// is also set, so both getTime calls below are safe.
		if (lastTimeStamp == null) return;
				
		if ((Common.mSetting.googleFitOn & GoogleFitEdit.MASK_GOOGLE_FIT_ON) != 0)
		{
			long millisStart;
            long millisEnd;
            DataSet dataSet;

            millisEnd = currentTimeStamp.getTime();
    		// Adding 1 ms makes each interval start just after the previous one ended, so
    		// consecutive real-time points never share a millisecond.
    		millisStart = lastTimeStamp.getTime() + 1;
    		
    		// Steps, distance and speed each get their own derived data source and a single point
    		// over the same interval, and each is inserted by its own blocking call.
    		if ((Common.mSetting.googleFitOn & GoogleFitEdit.MASK_GOOGLE_FIT_RT_STEPS) != 0)	// Micro Steps
    		{
				dataSet = DataSet.create(new DataSource.Builder()
                	.setAppPackageName(Common.mActivity.getPackageName())
                	.setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                	.setName(Common.mActivity.getString(R.string.app_name) + Common.mActivity.getString(R.string.GF_STEPS_WALKED))
                	.setType(DataSource.TYPE_DERIVED)
                	.setObfuscated(false)
                	.build());            

    			// The int difference boxes to Integer, so addDataPoint writes it with setInt;
    			// distance and speed are floats and go through setFloat.
    			addDataPoint(dataSet, millisStart, millisEnd, Field.FIELD_STEPS, currentSteps - lastSteps);
    			
    			Common.printToast("Google Fit Inserting Steps (Micro)");
    			insertDataSet(dataSet);
    		}

    		if ((Common.mSetting.googleFitOn & GoogleFitEdit.MASK_GOOGLE_FIT_RT_DISTANCE) != 0)	// Micro Distance
    		{
    			dataSet = DataSet.create(new DataSource.Builder()
					.setAppPackageName(Common.mActivity.getPackageName())
					.setDataType(DataType.TYPE_DISTANCE_DELTA)
					.setName(Common.mActivity.getString(R.string.app_name) + Common.mActivity.getString(R.string.GF_DISTANCE_WALKED))									            
					.setType(DataSource.TYPE_DERIVED)
					.setObfuscated(false)
					.build());            

    			addDataPoint(dataSet, millisStart, millisEnd, Field.FIELD_DISTANCE, distance);
    			
    			Common.printToast("Google Fit Inserting Distance (Micro)");
    			insertDataSet(dataSet);
    		}
    		
    		if ((Common.mSetting.googleFitOn & GoogleFitEdit.MASK_GOOGLE_FIT_RT_SPEED) != 0)	// Micro Speed
    		{
    			dataSet = DataSet.create(new DataSource.Builder()
					.setAppPackageName(Common.mActivity.getPackageName())
					.setDataType(DataType.TYPE_SPEED)
					.setName(Common.mActivity.getString(R.string.app_name) + Common.mActivity.getString(R.string.GF_SPEED))									            
					.setType(DataSource.TYPE_DERIVED)
					.setObfuscated(false)
					.build());            

    			addDataPoint(dataSet, millisStart, millisEnd, Field.FIELD_SPEED, speed);
    			
    			Common.printToast("Google Fit Inserting Speed (Micro)");
    			insertDataSet(dataSet);
    		}
		}		
	}
	
	
	/**
	 * Shifts the previous reading into the last fields and derives the interval's values. Example:
	 * totals 1000 then 1120 with sLength 70 give distance 120 * 70 / 100 = 84. If 60 s passed,
	 * speed is 84 / 60 = 1.4. The write itself is handed to GoogleFitUpdateRTData, so this method
	 * does not block.
	 */
	public static void processRTBLE(int currentSteps)
	{
		GoogleFitRTBLE = false;
		
		if ((Common.mSetting.googleFitOn & GoogleFitEdit.MASK_GOOGLE_FIT_RT_ALL) != 0)
		{
			lastTimeStamp = currentTimeStamp;
			currentTimeStamp = new Date();
			// The argument shadows the static field, so the class-qualified name is needed to
			// reach the stored total.
			lastSteps = GoogleFit.currentSteps;
			GoogleFit.currentSteps = currentSteps;
			distance = (GoogleFit.currentSteps - lastSteps) * Common.mSetting.sLength / 100f;
			if (lastTimeStamp != null)
			{
				// A zero interval would divide by zero, so speed is forced to 0 when both
				// timestamps land on the same millisecond.
				if ((currentTimeStamp.getTime() - lastTimeStamp.getTime()) != 0)
					speed = distance / ((currentTimeStamp.getTime() - lastTimeStamp.getTime()) / 1000f);
				else
					speed = 0;
			}
			else
			{
				speed = 0;
				try
				{
					// On the first call there is no previous reading, so the interval is anchored
					// at today's midnight. The step delta is measured from a stored total of 0. If
					// the parse fails, lastTimeStamp stays null and the format call below receives
					// null.
					lastTimeStamp = Common.dateTimeFormat.parse(Common.dateFormat.format(new Date()) + " 00:00:00");
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
			}
			Common.printToast("last:current:step:distance:speed=" + Common.dateTimeFormat.format(lastTimeStamp) + "=" + Common.dateTimeFormat.format(currentTimeStamp) + "=" + (GoogleFit.currentSteps - lastSteps) + ":" + distance + ":" + speed);
			
			new GoogleFitUpdateRTData().execute("");
		}
		
		
	}
	
	/**
	 * Raises the flag first so the data requested from BLE.updateToday can be told apart from
	 * other updates; processRTBLE clears it.
	 */
	static void insertRTStepDistanceSpeed()
	{
		GoogleFitRTBLE = true;
		BLE.updateToday();
	}
	
	/**
	 * Both the handler loop and the location listener are torn down;
	 * unregisterLocationDataListener does nothing while the client is disconnected.
	 */
	public static void stopRealTimeCapture()
	{
		Common.hdr.removeCallbacks(RealTimeCaptureRunnable);
		unregisterLocationDataListener();

		Common.printSysToast(Common.mActivity.getString(R.string.GF_REALTIME_CAPTURE_STOPPED));
	}
		
	public static void startRealTimeCapture()
	{
		// Clearing any earlier chain first stops a restart from leaving two loops posting the same
		// runnable.
		Common.hdr.removeCallbacks(RealTimeCaptureRunnable);
		unregisterLocationDataListener();

    	// Interval codes 0 to 4 map to 1, 5, 15, 30 and 60 minutes. Any other value leaves the
    	// period as it was, which is 0 before the first successful match.
    	switch (Common.mSetting.googleFitOn & GoogleFitEdit.MASK_GOOGLE_FIT_RT_INTERVAL)
    	{
    		case 0: RealTimeCapturePeriod = 1 * 60 * 1000; break;
    		case 1: RealTimeCapturePeriod = 5 * 60 * 1000; break;
    		case 2: RealTimeCapturePeriod = 15 * 60 * 1000; break;
    		case 3: RealTimeCapturePeriod = 30 * 60 * 1000; break;
    		case 4: RealTimeCapturePeriod = 60 * 60 * 1000; break;
    	}
		if ((Common.mSetting.googleFitOn & GoogleFitEdit.MASK_GOOGLE_FIT_ON) != 0)							// Google Fit
		{
			if ((Common.mSetting.googleFitOn & GoogleFitEdit.MASK_GOOGLE_FIT_RT_ALL) != 0)						// Real Time Capture
			{				
				// The repeating loop only starts when BLE reports it needs a persistent
				// connection. Location capture starts whenever real-time capture is enabled.
				if (BLE.needPersistentConnect())
		        {
					Common.hdr.postDelayed(RealTimeCaptureRunnable, RealTimeCapturePeriod);
		        }
				
				startLocationCapture();
				
				Common.printSysToast(Common.mActivity.getString(R.string.GF_REALTIME_CAPTURE_STARTED));		
			}
		}
	}
	
	/**
	 * Writes the current height and weight as single raw points, each inserted by its own blocking
	 * call.
	 */
	static void insertSetting()
	{
		Calendar c;
		
		if ((Common.mSetting.googleFitOn & GoogleFitEdit.MASK_GOOGLE_FIT_ON) != 0)
		{
			long millisStart;
			long millisEnd;
	
			// Start and end come from two successive clock reads, so the point covers an instant
			// with end never before start.
			c = Calendar.getInstance();
			millisStart = c.getTimeInMillis();
		
			c = Calendar.getInstance();
			millisEnd = c.getTimeInMillis();
			
			if ((Common.mSetting.googleFitOn & GoogleFitEdit.MASK_GOOGLE_FIT_H_HEIGHT) != 0)	// Height
			{
				Common.printToast("Google Fit Inserting Height");
				// Height is divided by 100 before writing, so 175 becomes 1.75; weight is cast to
				// float so prepareDataSet takes the setFloat branch.
				DataSet dataSet = prepareDataSet(DataType.TYPE_HEIGHT, millisStart, millisEnd, Field.FIELD_HEIGHT, Common.mSetting.height / 100f, Common.mActivity.getString(R.string.app_name) + Common.mActivity.getString(R.string.GF_HEIGHT));
		    	insertDataSet(dataSet);
			}
			if ((Common.mSetting.googleFitOn & GoogleFitEdit.MASK_GOOGLE_FIT_H_WEIGHT) != 0)	// Weight
			{
				Common.printToast("Google Fit Inserting Weight");
				DataSet dataSet = prepareDataSet(DataType.TYPE_WEIGHT, millisStart, millisEnd, Field.FIELD_WEIGHT, (float)Common.mSetting.weight, Common.mActivity.getString(R.string.app_name) + Common.mActivity.getString(R.string.GF_WEIGHT));
		    	insertDataSet(dataSet);
			}
		}		
	}

	/**
	 * Builds one sleep session spanning every day in Common.microActivity and one activity-segment
	 * data set. Each day has 144 ten-minute slots, and a slot that qualifies becomes one segment.
	 * It expects at least one day in the list, and the final insert blocks for up to a minute.
	 */
	public static void insertSleep()
	{
		if ((Common.mSetting.googleFitOn & GoogleFitEdit.MASK_GOOGLE_FIT_H_SLEEP) == 0) return;
				
		Common.printToast("Google Fit Inserting Sleep");
		
		// The first and last entries fix the session bounds, so the list must be in date order for
		// the session to cover all its points.
		MicroActivity firstDay = Common.microActivity.get(0);
		MicroActivity lastDay = Common.microActivity.get(Common.microActivity.size() - 1);
		
		Calendar c = Calendar.getInstance();
		long mintime, maxtime;

		try { c.setTime(Common.dateFormat.parse(firstDay.date)); }
		catch (ParseException e) { e.printStackTrace(); }
		mintime = c.getTimeInMillis();

		// The end is one millisecond before midnight following the last day; if that parse fails,
		// the calendar keeps the first day's value and the end falls 1 ms before the start.
		try { c.setTime(DateUtil.addDays(Common.dateFormat.parse(lastDay.date), 1)); }
		catch (ParseException e) { e.printStackTrace(); }
		maxtime = c.getTimeInMillis() - 1;
	
		Session session = new Session.Builder()
			.setName(Common.mActivity.getString(R.string.app_name) + Common.mActivity.getString(R.string.GF_DAILY_SLEEP))
			.setDescription(Common.mActivity.getString(R.string.GF_DAILY_SLEEP_CAPTURED_BY_) + Common.mActivity.getString(R.string.app_name))
			.setIdentifier(Common.mActivity.getString(R.string.app_name) + Common.mActivity.getString(R.string.GF_SLEEP))
			.setActivity(FitnessActivities.SLEEP)
			.setStartTime(mintime, TimeUnit.MILLISECONDS)
			.setEndTime(maxtime, TimeUnit.MILLISECONDS)
			.build();
		
		DataSource dataSource = new DataSource.Builder()
			.setAppPackageName(Common.mActivity.getPackageName())
			.setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
			.setName(Common.mActivity.getString(R.string.GF_DAILY_SLEEP_2))
			.setType(DataSource.TYPE_RAW)
			.build();
				
		DataSet dataSet = DataSet.create(dataSource);
					
		// The session bounds are already built, so mintime and maxtime are reused here as per-slot
		// bounds.
		for (int m = 0; m < Common.microActivity.size(); m++)
		{
			MicroActivity ma = Common.microActivity.get(m);
			
			Date date = null;
			// A date that fails to parse leaves date null, and DateUtil.addMins then receives
			// null.
			try { date = Common.dateTimeFormat.parse(ma.date + " 00:00:00"); }
			catch (ParseException e) { e.printStackTrace(); }
			
			mintime = 0; maxtime = 0;
			// one interval per 10 minutes of the day
			for (int j = 0; j < 24 * 6; j++)
			{
				String sleepValue = null;
				
				// start of current interval
				c.setTime(DateUtil.addMins(date, j * 10));
				// Slot j covers 10*j to 10*(j+1) minutes past midnight, minus 1 ms at the end. For
				// example, j = 6 runs from 01:00:00.000 to 01:09:59.999. mData needs at least 144
				// entries per day.
				mintime = c.getTimeInMillis();
					
				// end of current interval
				c.setTime(DateUtil.addMins(date, (j + 1) * 10));
				maxtime = c.getTimeInMillis() - 1;
					
				// A slot counts only when bit 0x8000 is set and the low byte is not 0xFF. Low
				// bytes 0 to 15 map to deep, 16 to 31 to light, and 32 to 254 to awake. For
				// example, 0x8014 has low byte 20 and becomes light sleep.
				if ((ma.mData[j] & 0x8000) != 0 && (ma.mData[j] & 0xFF) != 0xFF)					// sleep
				{
					if ((ma.mData[j] & 0xFF) < 16)
					{
						sleepValue = FitnessActivities.SLEEP_DEEP;
					}
					else if ((ma.mData[j] & 0xFF) < 32)
					{
						sleepValue = FitnessActivities.SLEEP_LIGHT;
					}
					else
					{
						sleepValue = FitnessActivities.SLEEP_AWAKE;
					}
				}
				
				// Slots that fail the test add no point, so gaps stay empty instead of being
				// filled with a default.
				if (sleepValue != null)
				{
		    		DataPoint point = dataSet.createDataPoint()
		    				   .setTimeInterval(mintime, maxtime, TimeUnit.MILLISECONDS);
		    		point.getValue(Field.FIELD_ACTIVITY).setActivity(sleepValue);
		    		dataSet.add(point);
				}
			}
		}
    	// Nothing is sent when no slot qualified. Session insert takes the session and its
    	// segments together.
    	if (dataSet.getDataPoints().size() != 0)
    	{
    		SessionInsertRequest request = new SessionInsertRequest.Builder()
    				.setSession(session)
    				.addDataSet(dataSet)
    				.build();
    			
    		Status status = Fitness.SessionsApi.insertSession(mPlusClient, request).await(1, TimeUnit.MINUTES);
    	}
		
	}
	
	/**
	 * Collects one day-long point per history entry into up to three data sets, then inserts each
	 * enabled set once. Each flag is tested again before a set is used, so a set that was never
	 * created is not touched while the flags stay unchanged during the call.
	 */
	static void insertHistory()
	{
		long baseTime;
		long millisStart;
		long millisEnd;
		DataSet stepsDataSet = null;
		DataSet distanceDataSet = null;
		DataSet calDataSet = null;
		
		Calendar c = Calendar.getInstance();
		
		if ((Common.mSetting.googleFitOn & GoogleFitEdit.MASK_GOOGLE_FIT_ON) != 0)
		{
			if ((Common.mSetting.googleFitOn & GoogleFitEdit.MASK_GOOGLE_FIT_H_STEPS) != 0)	// Steps
			{
				stepsDataSet = DataSet.create(new DataSource.Builder()
                	.setAppPackageName(Common.mActivity.getPackageName())
                	.setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                	.setName(Common.mActivity.getString(R.string.app_name) + Common.mActivity.getString(R.string.GF_DAILY_STEPS))									            
                	.setType(DataSource.TYPE_DERIVED)
                	.setObfuscated(false)
                	.build());            
			}
			if ((Common.mSetting.googleFitOn & GoogleFitEdit.MASK_GOOGLE_FIT_H_DISTANCE) != 0)	// Distance
			{
				distanceDataSet = DataSet.create(new DataSource.Builder()
                	.setAppPackageName(Common.mActivity.getPackageName())
                	.setDataType(DataType.TYPE_DISTANCE_DELTA)
                	.setName(Common.mActivity.getString(R.string.app_name) + Common.mActivity.getString(R.string.GF_DAILY_DISTANCE_WALKED))									            
                	.setType(DataSource.TYPE_DERIVED)
                	.setObfuscated(false)
                	.build());            
			}
			if ((Common.mSetting.googleFitOn & GoogleFitEdit.MASK_GOOGLE_FIT_H_CALORIES) != 0)	// Calories
			{
				calDataSet = DataSet.create(new DataSource.Builder()
                	.setAppPackageName(Common.mActivity.getPackageName())
                	.setDataType(DataType.TYPE_CALORIES_EXPENDED)
                	.setName(Common.mActivity.getString(R.string.app_name) + Common.mActivity.getString(R.string.GF_DAILY_CALORIES_EXPENDED))									            
                	.setType(DataSource.TYPE_DERIVED)
                	.setObfuscated(false)
                	.build());            
			}
		}
			
		// Add every HISTORY item to the data sets
		for (int h = 0; h < Common.history.size(); h++)
		{
			// Each entry becomes a point from 00:00:00 to 23:59:59 of its date.
			History history = Common.history.get(h);
			Common.printToast("History TimeStamp: " + history.date);
			
			baseTime = 0;
			millisStart = 0;
			millisEnd = 0;
			try
			{
				// baseTime is the fixed cutoff that the check below compares against.
				c.setTime(Common.dateTimeFormat.parse("2000-01-01 00:00:00"));			
				baseTime = c.getTimeInMillis();
				c.setTime(Common.dateTimeFormat.parse(history.date + " 00:00:00"));			
				millisStart = c.getTimeInMillis();				
				c.setTime(Common.dateTimeFormat.parse(history.date + " 23:59:59"));
				millisEnd = c.getTimeInMillis();
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}

			// Entries dated before 2000-01-01 are skipped. A history date that fails to parse
			// leaves millisStart at 0, so that entry is skipped too.
			if (baseTime <= millisStart)
			{
				if ((Common.mSetting.googleFitOn & GoogleFitEdit.MASK_GOOGLE_FIT_ON) != 0)								// TOTALS
				{
					if ((Common.mSetting.googleFitOn & GoogleFitEdit.MASK_GOOGLE_FIT_H_STEPS) != 0)								// Steps
						addDataPoint(stepsDataSet, millisStart, millisEnd, Field.FIELD_STEPS, history.getSteps());

					// Distance is written unchanged when the unit equals Common.b2i((byte)0x80),
					// and otherwise multiplied by 0.6213712, so 10 becomes 6.213712.
					if ((Common.mSetting.googleFitOn & GoogleFitEdit.MASK_GOOGLE_FIT_H_DISTANCE) != 0)								// Distance
						addDataPoint(distanceDataSet, millisStart, millisEnd, Field.FIELD_DISTANCE, history.getDistanceUnit() == Common.b2i((byte)0x80) ? history.getDistance() : history.getDistance() * 0.6213712f);
					
					if ((Common.mSetting.googleFitOn & GoogleFitEdit.MASK_GOOGLE_FIT_H_CALORIES) != 0)								// Cal
						addDataPoint(calDataSet, millisStart, millisEnd, Field.FIELD_CALORIES, (float)history.getTotalCal());
				}
			}
		}
			
		// Enabled sets are inserted even when the history list is empty and they hold no points.
		if ((Common.mSetting.googleFitOn & GoogleFitEdit.MASK_GOOGLE_FIT_ON) != 0)
		{
			if ((Common.mSetting.googleFitOn & GoogleFitEdit.MASK_GOOGLE_FIT_H_STEPS) != 0)
			{
				Common.printToast("Google Fit Inserting Steps");
				insertDataSet(stepsDataSet);					
			}
			if ((Common.mSetting.googleFitOn & GoogleFitEdit.MASK_GOOGLE_FIT_H_DISTANCE) != 0)
			{
				Common.printToast("Google Fit Inserting Distance");
				insertDataSet(distanceDataSet);
			}
			if ((Common.mSetting.googleFitOn & GoogleFitEdit.MASK_GOOGLE_FIT_H_CALORIES) != 0)
			{
				Common.printToast("Google Fit Inserting Calories");
				insertDataSet(calDataSet);
			}
		}
	}
	
    void insertSession(Session session, DataSet datasetSteps, DataSet datasetCal)
    {
    	    	
    	// Build a session insert request  
    	SessionInsertRequest request = new SessionInsertRequest.Builder()
    			.setSession(session)
    			.addDataSet(datasetSteps)
    			.addDataSet(datasetCal)
    			.build();
    	
   		Status status = Fitness.SessionsApi.insertSession(mPlusClient, request).await(1, TimeUnit.MINUTES);
    }
	
    Session prepareSession(String name, String description, String identifier, String activity,
    		long start, long end)
    {
    	return new Session.Builder()
				.setName(name)
				.setDescription(description)
				.setIdentifier(identifier)
				.setActivity(activity)
				.setStartTime(start, TimeUnit.MILLISECONDS)
				.setEndTime(end, TimeUnit.MILLISECONDS)
				.build();
    }
    
    /**
     * Blocks for up to a minute. A non-success status, from rejection or from the wait running
     * out, gets the problem toast, and the status is not returned to the caller.
     */
    static void insertDataSet(DataSet dataSet)
    {
    	Status insertStatus;

    	PendingResult<Status> pendingResult = Fitness.HistoryApi.insertData(mPlusClient, dataSet);
    	        
        insertStatus = pendingResult.await(1, TimeUnit.MINUTES);
        
        if (!insertStatus.isSuccess()) 
        {
            Common.printToast("There was a problem inserting the dataset.");
        }
        else
        {
            Common.printToast("The dataset should had been inserted.");            
        }    	
    }
    
    /**
     * Wraps a single point of the given type in a new raw data source named by the caller. The
     * value must be an Integer or a Float; any other boxed type fails the Float cast.
     */
    static DataSet prepareDataSet(DataType dataType, long start, long end, Field fieldType, Object value, String name)
    {
        DataSet dataSet;
        
        DataSource dataSource = new DataSource.Builder()
			.setAppPackageName(Common.mActivity.getPackageName())
			.setDataType(dataType)
			.setName(name)
			.setType(DataSource.TYPE_RAW)
			.build();
              
		dataSet = DataSet.create(dataSource);        		

		DataPoint point = dataSet.createDataPoint()
		   .setTimeInterval(start, end, TimeUnit.MILLISECONDS);
		
		// Integer values use setInt, and everything else is cast to Float, so a Double or Long
		// here throws ClassCastException.
		if (value instanceof Integer)
			point.getValue(fieldType).setInt((Integer)value);
		else
			point.getValue(fieldType).setFloat((Float)value);
		
		dataSet.add(point);
    	
    	return dataSet;
    }

    /**
     * Appends one point to an existing set, with the same Integer-or-Float rule as prepareDataSet.
     */
    static void addDataPoint(DataSet dataSet, long start, long end, Field fieldType, Object value)
    {
		DataPoint point = dataSet.createDataPoint()
				.setTimeInterval(start, end, TimeUnit.MILLISECONDS);
		
		if (value instanceof Integer)
			point.getValue(fieldType).setInt((Integer)value);
		else
			point.getValue(fieldType).setFloat((Float)value);
		
		dataSet.add(point);    	
    }
    
    private static DataReadRequest queryFitnessData() 
    {
		// Query from midnight one month ago until the end of today.
		Calendar cal = Calendar.getInstance();
		try
		{
			// Today's midnight is rebuilt by formatting the date and parsing it back with a fixed
			// time; if the parse fails, the calendar keeps the current time.
			cal.setTime(Common.dateTimeFormat.parse(Common.dateFormat.format(new Date()) + " 00:00:00"));
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		
		// Subtracting one month after anchoring at midnight keeps the start on a day boundary. A
		// run on day D begins at 00:00:00 of the same day number in the previous month.
		cal.add(Calendar.MONTH, -1);
		long startTime = cal.getTimeInMillis();
		try
		{
			cal.setTime(Common.dateTimeFormat.parse(Common.dateFormat.format(new Date()) + " 23:59:59"));
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
    	long endTime = cal.getTimeInMillis();
		
		// DUMP DATA TIMES
		Common.printToast("Google Fit - Range Start: " + Common.dateTimeFormat.format(startTime));
		Common.printToast("Google Fit - Range End: " + Common.dateTimeFormat.format(endTime));

		// Six types are aggregated and bucketed by day, so the result comes back as buckets rather
		// than plain data sets.
		return new DataReadRequest.Builder()
			.aggregate(DataType.TYPE_WEIGHT, DataType.AGGREGATE_WEIGHT_SUMMARY)
			.aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA)
			.aggregate(DataType.TYPE_DISTANCE_DELTA, DataType.AGGREGATE_DISTANCE_DELTA)
			.aggregate(DataType.TYPE_SPEED, DataType.AGGREGATE_SPEED_SUMMARY)
			.aggregate(DataType.TYPE_CALORIES_EXPENDED, DataType.AGGREGATE_CALORIES_EXPENDED)
			.aggregate(DataType.TYPE_LOCATION_SAMPLE, DataType.AGGREGATE_LOCATION_BOUNDING_BOX)
			.bucketByTime(1, TimeUnit.DAYS)
			.setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
			.build();
	}
    
	// Parsing Data
	private static void printData(DataReadResult dataReadResult) 
	{
		// The text stays empty when the result has neither buckets nor data sets, and the dialog
		// is still shown.
		String str = "";
		// If the DataReadRequest object specified aggregated data, dataReadResult will be returned
		// as buckets containing DataSets, instead of just DataSets.
		if (dataReadResult.getBuckets().size() > 0) 
		{
			str += "\n\nNumber of returned buckets of DataSets is: " + dataReadResult.getBuckets().size();
			for (Bucket bucket : dataReadResult.getBuckets()) 
			{
				List<DataSet> dataSets = bucket.getDataSets();
				for (DataSet dataSet : dataSets) 
					str += dumpDataSet(dataSet);
			}
		}
		else if (dataReadResult.getDataSets().size() > 0)
		{
			str += "\n\nNumber of returned DataSets is: " + dataReadResult.getDataSets().size();
			for (DataSet dataSet : dataReadResult.getDataSets()) 
				str += dumpDataSet(dataSet);
		}
		buildDialog(str);
	}

	/**
	 * Concatenates, for each point, its type name, start and end, and every field's name and
	 * value, using the localized label strings.
	 */
	private static String dumpDataSet(DataSet dataSet)
	{
		String str = new String();
		str += Common.mActivity.getString(R.string.GF_DATA_RETURNED_FOR_DATA_TYPE_) + dataSet.getDataType().getName();
		
		for (DataPoint dp : dataSet.getDataPoints())
		{
			str += Common.mActivity.getString(R.string.GF_DATA_POINT_);
			str += Common.mActivity.getString(R.string.GF_TYPE_) + dp.getDataType().getName();
			str += Common.mActivity.getString(R.string.GF_START_) + Common.dateTimeFormat.format(dp.getStartTime(TimeUnit.MILLISECONDS));
			str += Common.mActivity.getString(R.string.GF_END_) + Common.dateTimeFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS));
			for (Field field : dp.getDataType().getFields())
				str += Common.mActivity.getString(R.string.GF_FIELD_) + field.getName() + Common.mActivity.getString(R.string.GF_VALUE_) +  dp.getValue(field);
		}
		return str;
	}
	
	/**
	 * Called from the background read path, so the dialog is built inside runOnUiThread; the text
	 * sits in a ScrollView because a month of points can exceed the screen.
	 */
	static void buildDialog(final String text)
	{
		Common.mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
			    
		    	ScrollView svalert = new ScrollView(Common.mActivity);
		    	TextView tvalert = new TextView(Common.mActivity);
		    	tvalert.setText(text);
		    	tvalert.setTextSize(15);
		    	tvalert.setTypeface(Common.fontr);
		    	tvalert.setPadding(5, 5, 5, 5);
		    	svalert.addView(tvalert);
		   	    
			    new AlertDialog.Builder(Common.mActivity)
				    .setTitle(R.string.GF_GOOGLE_FIT_HISTORY_30_DAYS)
				    .setView(svalert)
			   		.setPositiveButton(R.string.DIALOG_OK, new DialogInterface.OnClickListener()
			   		{
			   			public void onClick(DialogInterface dialog, int which)
			   			{
			   				dialog.dismiss();
			   			}
			   		})
			   		.setIcon(android.R.drawable.ic_dialog_info)
			   	    .show();
			}});
	}
// Display History Data
	
	static void loadGoogleFit()
	{
        // Blocking read of up to a minute, followed by the dialog; it reaches the UI only through
        // buildDialog.
        DataReadRequest readRequest = queryFitnessData();
		// Invoke the History API to fetch the data with the query
        
		DataReadResult dataReadResult = 
				Fitness.HistoryApi.readData(mPlusClient, readRequest).await(1, TimeUnit.MINUTES);
        
	    printData(dataReadResult);	    
	}
	
// SENSORS AND LOCATION FUNCTIONALITY
    public static void startLocationCapture()
	{
    	// Find a data source for the LOCATION_SAMPLE type.
    	Fitness.SensorsApi.findDataSources(mPlusClient, new DataSourcesRequest.Builder()
			.setDataTypes(DataType.TYPE_LOCATION_SAMPLE)
			.setDataSourceTypes(DataSource.TYPE_RAW)
			.build())
    	.setResultCallback(
			new com.google.android.gms.common.api.ResultCallback<DataSourcesResult>() 
			{
				@Override
				public void onResult(DataSourcesResult dataSourcesResult) 
				{
					Log.i(TAG, "Result: " + dataSourcesResult.getStatus().toString());
					// Only the first location source found while no listener exists is registered.
					// Once registration sets mLocationListener, later sources in the same result
					// are skipped. If the client was disconnected, the listener stays null and the
					// next matching source tries again.
					for (DataSource dataSource : dataSourcesResult.getDataSources()) 
					{
						Log.i(TAG, "Data source found: " + dataSource.toString());
						Log.i(TAG, "Data Source type: " + dataSource.getDataType().getName());
						
						if (dataSource.getDataType().equals(DataType.TYPE_LOCATION_SAMPLE) && mLocationListener == null) 
						{
							locationDataSource = dataSource;
							// Clears any earlier recording subscription before registering the new
							// listener.
							unregisterLocationDataListener();
							Log.i(TAG, "Data source for LOCATION_SAMPLE found!  Registering.");
							registerLocationDataListener(dataSource, DataType.TYPE_LOCATION_SAMPLE);
						}
					}
				}
			}	
		);
	}
    
    /**
     * Registers a live sensor listener and also subscribes the recording API for location samples.
     * Both results are only logged, and the field keeps the listener so that
     * unregisterLocationDataListener can remove it.
     */
    private static void registerLocationDataListener(DataSource dataSource, DataType dataType) 
    {
    	// Returning here leaves mLocationListener null, which startLocationCapture reads as no
    	// listener yet.
    	if (!mPlusClient.isConnected()) return;
    	
    	// The listener only reports each field name and value as a toast and stores nothing.
    	mLocationListener = 
			new OnDataPointListener() 
			{
				@Override
				public void onDataPoint(DataPoint dataPoint) 
				{
					for (Field field : dataPoint.getDataType().getFields()) 
					{
						Value val = dataPoint.getValue(field);
						Common.printToast("Location DataPoint field: " + field.getName());
						Common.printToast("Location DataPoint value: " + val);
					}
				}
			};

		// The sampling rate is RealTimeCapturePeriod, so it depends on startRealTimeCapture having
		// set the period first.
		Fitness.SensorsApi.add(
				mPlusClient,
				new SensorRequest.Builder()
					.setDataSource(dataSource)
					.setDataType(dataType)
					.setSamplingRate(RealTimeCapturePeriod, TimeUnit.MILLISECONDS)
					.build(),
				mLocationListener)
			.setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() 
			{
				@Override
				public void onResult(com.google.android.gms.common.api.Status status) 
				{
					if (status.isSuccess()) 
						Log.i(TAG, "Listener registered!");
					else 
						Log.i(TAG, "Listener not registered.");
				}
			});
		
		// SUCCESS_ALREADY_SUBSCRIBED counts as success, so an earlier subscription is logged
		// separately instead of as a failure.
		Fitness.RecordingApi.subscribe(mPlusClient, DataType.TYPE_LOCATION_SAMPLE).setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() 
		{
			@Override
			public void onResult(com.google.android.gms.common.api.Status status) 
			{
				if (status.isSuccess()) 
				{
					if (status.getStatusCode() == FitnessStatusCodes.SUCCESS_ALREADY_SUBSCRIBED) 
						Log.i(TAG, "Existing subscription for activity detected.");
					else 
						Log.i(TAG, "Successfully subscribed!");
				} else 
					Log.i(TAG, "There was a problem subscribing.");
			}
		});
    }	

    private static void unregisterLocationDataListener() 
    {
    	// Both removals need a connected client. The recording subscription is always dropped, and
    	// the sensor listener only when one exists; the field is then cleared so that the next
    	// startLocationCapture registers a new one.
    	if (!mPlusClient.isConnected()) return;
    	
		Fitness.RecordingApi.unsubscribe(mPlusClient, DataType.TYPE_LOCATION_SAMPLE).setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() 
		{
			@Override
			public void onResult(com.google.android.gms.common.api.Status status) 
			{
				if (status.isSuccess()) 
					Log.i(TAG, "Successfully unsubscribed for data type: " + "Location Sample");
				else 
					Log.i(TAG, "Failed to unsubscribe for data type: " + "Location Sample");
			}
		});
		
		if (mLocationListener == null) return;
		
		Fitness.SensorsApi.remove(mPlusClient, mLocationListener).setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() 
		{
			@Override
			public void onResult(com.google.android.gms.common.api.Status status) 
			{
				if (status.isSuccess()) 
					Log.i(TAG, "Listener was removed!");
				else 
					Log.i(TAG, "Listener was not removed.");
			}
		});
		mLocationListener = null;
    }
    
//-------------------------------------------------------------------------------------------------
//    Google Fit - Background Operations

	public static class GoogleFitBG extends AsyncTask<String, Void, String>
	{
		/**
		 * Runs settings, sleep and history one after another on one worker thread, since each
		 * insert blocks; nothing runs without a client and the master flag.
		 */
		protected String doInBackground(String... params)
		{

			if (mPlusClient != null && (Common.mSetting.googleFitOn & GoogleFitEdit.MASK_GOOGLE_FIT_ON) != 0)
			{
		    	// insertSleep does its own sleep-bit check, and insertSetting and insertHistory
		    	// check their own detail bits.
		    	insertSetting();
		    	insertSleep();
		    	insertHistory();
			}

			return null;
	    }
	}

	public static class GoogleFitUpdateSleep extends AsyncTask<String, Void, String>
	{
		/**
		 * Re-sends only the sleep session, under the same client and master-flag gate.
		 */
		protected String doInBackground(String... params)
		{
			if (mPlusClient != null && (Common.mSetting.googleFitOn & GoogleFitEdit.MASK_GOOGLE_FIT_ON) != 0)
				insertSleep();

			return null;
	    }
	}

	public static class GoogleFitUpdateHistory extends AsyncTask<String, Void, String>
	{
		/**
		 * Re-sends only the daily history totals, under the same gate.
		 */
		protected String doInBackground(String... params)
		{
			if (mPlusClient != null && (Common.mSetting.googleFitOn & GoogleFitEdit.MASK_GOOGLE_FIT_ON) != 0)
				insertHistory();

			return null;
	    }
	}

	public static class GoogleFitUpdateSetting extends AsyncTask<String, Void, String>
	{
		/**
		 * Re-sends only height and weight, under the same gate.
		 */
		protected String doInBackground(String... params)
		{
			if (mPlusClient != null && (Common.mSetting.googleFitOn & GoogleFitEdit.MASK_GOOGLE_FIT_ON) != 0)
				insertSetting();

			return null;
	    }
	}


	public static class GoogleFitUpdateRTData extends AsyncTask<String, Void, String>
	{
		/**
		 * Only the client is checked here; the master flag and the per-type bits are checked
		 * inside insertRTStepDistanceSpeedDataSet.
		 */
		protected String doInBackground(String... params)
		{
			if (mPlusClient != null)
				insertRTStepDistanceSpeedDataSet();

			return null;
	    }
	}


	public static class GoogleFitLoadData extends AsyncTask<String, Void, String>
	{
		/**
		 * Runs the month read off the UI thread, as await requires; the result reaches the screen
		 * through buildDialog.
		 */
		protected String doInBackground(String... params)
		{
	    	loadGoogleFit();
			
			return null;
	    }
	}
}
