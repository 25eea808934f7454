package com.brinezo.usaproactive2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;

/**
 * Holds one BLE session. The constructor resets the static queues and the Handler, so restartBLE
 * and onActivityResultBLE replace Common.mBLE with a fresh instance rather than reusing one.
 */
public class BLE
{
    /**
     * Set in initBT. isPrimaryDeviceConnected and isAuxDeviceConnected use it to ask the system
     * for GATT connection states.
     */
    public static BluetoothManager mBluetoothManager;
    public static BluetoothAdapter mBluetoothAdapter;
    /**
     * Candidate devices from the current scan or bonded-device lookup. mRssis is kept parallel to
     * it, and curDevice indexes both lists.
     */
    private ArrayList<BluetoothDevice> mDevices;
    private ArrayList<Integer> mRssis;
    /**
     * The wristband that mGattCallback treats as primary. Callbacks whose device address matches
     * it take the primary branches.
     */
    public BluetoothDevice mPriDevice;
    /**
     * Devices shown in the selection dialog. The scan callback fills it while bleDialogState is
     * PRIMARY or AUX, and the Rescan helpers rebuild it from bonded devices.
     */
    public ArrayList<BluetoothDevice> displayDevices;
    /**
     * The device matched first in every callback, so a device set as auxiliary is never handled as
     * primary.
     */
    public BluetoothDevice mAuxDevice;
    /**
     * One thread per connect attempt, in the same order as mDevices. The entry at curDevice is
     * interrupted when a device is given up.
     */
    private ArrayList<Thread> mThreads;
    /**
     * The primary GATT client that dispatchQueue, writeFED1/2 and the setNotify helpers send
     * requests through. mConnectGattRunnable closes the old client before storing a new one here.
     */
    private static BluetoothGatt mConnectedGatt;
    /**
     * The auxiliary device's GATT client. It is set on connect and cleared on disconnect or in
     * bleStop.
     */
    private static BluetoothGatt mConnectedAuxGatt;
    /**
     * The last client seen by onConnectionStateChange, for either device.
     */
    BluetoothGatt mGatt;
    Runnable listenRunnable;
    /**
     * Index into mDevices and mThreads of the device being tried. normalBLESetup advances it when
     * a connected device lacks the wristband characteristics.
     */
    private int curDevice;
    /**
     * Set once a device passes normalBLESetup, or when a bonded or user-chosen device is connected
     * directly. While it is set, an invalid device does not move on to the next candidate.
     */
    private boolean validDeviceFound;
    /**
     * First byte of the SOS characteristic's value. A notification with 100 triggers the phone
     * finder, and any other value is passed to SOS.sendSMS.
     */
    private int SOScount;
    private static final String TAG = "BluetoothGattActivity";
    /**
     * The SOS service is looked up under this UUID first, then under SOS_SERVICE_2.
     */
    private static final UUID SOS_SERVICE_1 = UUID.fromString("0000f8a0-0000-1000-8000-00805f9b34fb");
    private static final UUID SOS_SERVICE_2 = UUID.fromString("0000f8b0-0000-1000-8000-00805f9b34fb");
    private static final UUID F800_CHAR_1 = UUID.fromString("0000f800-0000-1000-8000-00805f9b34fb");
    private static final UUID F800_CHAR_2 = UUID.fromString("0000f800-0000-1000-8000-00805f9b34fb");
    /**
     * Wristband data service. FED1 carries history and sleep queries and replies, FED2 carries
     * status reads and settings writes, and FED3 only gets notifications enabled.
     */
    private static final UUID WRIST_BAND_SERVICE = UUID.fromString("0000fed0-0000-1000-8000-00805f9b34fb");
    private static final UUID FED1_CHAR = UUID.fromString("0000fed1-0000-1000-8000-00805f9b34fb");
    private static final UUID FED2_CHAR = UUID.fromString("0000fed2-0000-1000-8000-00805f9b34fb");
    private static final UUID FED3_CHAR = UUID.fromString("0000fed3-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor. Writing
     * ENABLE_NOTIFICATION_VALUE to it makes the peripheral send notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Heart Rate service and its Heart Rate Measurement characteristic. Either device
     * may expose them.
     */
    private static final UUID HRM_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID HRM_CHAR = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    /**
     * Characteristics cached from the current primary client. The setup code refreshes them, and
     * the primary-device dialog nulls them when it switches devices.
     */
    private static BluetoothGattCharacteristic mCharacteristic_FED1,mCharacteristic_FED2,mCharacteristic_FED3;
    private static BluetoothGattCharacteristic mCharacteristic_F800;
    private static BluetoothGattCharacteristic mCharacteristic_HRM_1,mCharacteristic_HRM_2;
    /**
     * True only when SOSSetup found an F800 characteristic. onServicesDiscovered uses it to add
     * 100 ms before normalBLESetup.
     */
    public static boolean isSOSable;
    /**
     * While true, onLeScan ignores any device whose address differs from a non-empty
     * Common.macAddress. Both the constructor and normalBLESetup set it back to true.
     */
    public static boolean bleLocked = true;
    static final int MAX_NOTIFICATION_LENGTH = 2;
    /**
     * Substrings of device names. A match means the link is kept open and reconnected, instead of
     * dropped after each sync. needPersistentConnect, isPersistentConnectDevice and
     * isValidSmartWristband test names against it with String.contains.
     */
    private static final String[] needPersistentDeviceList = new String[] {
            "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "",
    };
    /**
     * Name substrings for wristbands that connect, sync and then disconnect. Only
     * isValidSmartWristband and isNonPersistentConnectDevice use it.
     */
    private static final String[] needNotPersistentDeviceList = new String[] {
            "", "", "",
    };
    private static final String[] spec1DeviceList = new String[] {
            "", "", "",
    };
    /**
     * Name substrings that select the packet layout with date fields. It changes how
     * updatePedometer, didUpdateValue_0xFED1 and didUpdateValue_0xFED2 build or parse data.
     */
    private static final String[] spec2DeviceList = new String[] {
            "", "", "", "", "", "", "", "", "", "",
    };
    private static final String[] spec3DeviceList = new String[] {
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
    };
    /**
     * Name substrings that onLeScan accepts as connectable at all. Any other named device is
     * ignored after the dialog list is updated.
     */
    private static final String[] validDeviceNames = new String[] {
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
    };
    /**
     * Name substrings offered in the primary-device picker, whether the list comes from scanning
     * or from bonded devices.
     */
    private static final String[] validPrimaryDeviceNames = new String[] {
            "", "", "", "", "", "", "", "", "", "", "", "", "", "",
    };
    private static final String[] validAuxDeviceNames = new String[] {
            "", "", "", "", "", "", "", "", "",
    };
    /**
     * Name substrings that the HR-source logic treats as heart-rate capable when choosing
     * currentHRDevice.
     */
    private static final String[] validHRMDeviceNames = new String[] {
            "", "", "", "", "", "", "", "", "",
    };
    private static final String[] validOrientableDeviceNames = new String[] {
            "", "", "", "",
    };
    private static final String[] validAnalogClockDeviceNames = new String[] {
            "",
    };
    /**
     * Connection state of the primary link only. mConnectGattRunnable starts a connect only from
     * DISCONNECTED, and onLeScan appends further candidates only while CONNECTING.
     */
    private static final int BLE_DISCONNECTED = 0;
    private static final int BLE_CONNECTED = 1;
    private static final int BLE_CONNECTING = 2;
    private static int bleState;
    /**
     * Records which queue's operation is in flight. CMD_READY means nothing is outstanding, and
     * any other value lets timeoutQueue count retries.
     */
    private static final int CMD_DESC_WRITE = 1;
    private static final int CMD_FED1_WRITE = 2;
    private static final int CMD_FED2_WRITE = 3;
    private static final int CMD_CHAR_READ = 4;
    private static final int CMD_READY = 0;
    private static int cmdIssued = CMD_READY;
    /**
     * Counts timeouts of the current head. It resets to 0 on every queued completion and in
     * clearQueue.
     */
    private static int cmdRetry = 0;
    private static final int MAX_CMD_RETRY = 3;
    /**
     * Time in milliseconds setTimeout waits for a GATT completion before timeoutQueue runs.
     */
    private static final int MAX_CMD_DELAY = 500;
    /**
     * Codes passed to queueManager naming which completion arrived. They are separate from the
     * CMD_ values stored in cmdIssued.
     */
    private static final int CHAR_FED1_WRITE=2;
    private static final int CHAR_FED2_WRITE=3;
    private static final int CHAR_READ=1;
    private static final int DESC_WRITE=4;
    private static final int CHAR_NOTIFIED=5;
    /**
     * scanMode: bleStop sets NO_SCAN so that later disconnects and restarts no longer reschedule
     * scanning.
     */
    private static final int NO_SCAN = 0;
    private static final int SCAN = 1;
    private static final int READ = 1;
    private static final int WRITE = 2;
    private static final int READY = 0;
    private static int scanMode;
    /**
     * SCAN_DELAY: wait in milliseconds before mStartRunnable restarts scanning after a stop or
     * disconnect.
     */
    private static final int SCAN_DELAY = 1000;
    /**
     * Wait in milliseconds after the queues empty before a non-persistent device is disconnected.
     * It leaves time for follow-up requests to be queued.
     */
    private static final int EMPTY_QUEUE_DETECTION_DELAY = 1300;
    /**
     * Period in milliseconds of disconnectTimerRunnable while the primary link is connected.
     */
    private static final int INACTIVITY_DETECTION_CYCLE = 200;
    /**
     * Pending descriptor writes. dispatchQueue serves this queue first, and each head stays in
     * place until its completion callback removes it.
     */
    private static Queue<BluetoothGattDescriptor> descriptorWriteQueue;
    /**
     * Pending FED1 and FED2 write payloads. FED2 writes are served before FED1 writes.
     */
    private static Queue<byte[]> characteristicWriteFED1DataQueue,characteristicWriteFED2DataQueue;
    /**
     * Pending reads, stored as 1 for FED1 and 2 for FED2.
     */
    private static Queue<Integer> characteristicReadDataQueue;
    /**
     * Created in the constructor. A no-argument Handler binds to the constructing thread's Looper,
     * so all posted runnables run on that thread.
     */
    private static Handler handler;
    private static Runnable timeoutQueueRunnable;
    private static Runnable disconnectRunnable;
    /**
     * Record counts taken from the last FED2 status read, after the maxHistoryReadDay and
     * maxSleepReadDay caps are applied.
     */
    private static int numOfHistoryRecord,numOfSleepRecord;
    /**
     * Caps on how many days of history and sleep to request. A maxHistoryReadDay of -1 means take
     * the device's full count.
     */
    public static int maxHistoryReadDay,maxSleepReadDay;
    /**
     * Last known signal strength. updateRssi treats 0 as disconnected or sync ended, and any other
     * value as connected.
     */
    private static int mRssi;
    private static Runnable stopDiscoveryDisconnectCloseScanRunnable;
    /**
     * Set by every enqueue or read. dispatchQueue clears it when all queues run dry, so post-sync
     * processing runs once per exchange.
     */
    private static boolean isDataExchanging;
    /**
     * Whether today's history row already matched the latest FED2 data. It stops
     * postExchangeDataProcess from saving today's row again.
     */
    private static boolean isTodayUpdated;
    /**
     * True until the first completed sync after construction. That sync saves history and sleep
     * diffs instead of only today's row.
     */
    private static boolean isFirstBLESync;
    private static boolean needUpdateGraphics = true;
    /**
     * Step count and exercise time decoded from the last FED2 status read. updateTodayHistoryArray
     * turns them into today's row.
     */
    private static int steps;
    private static int exerciseTime;
    /**
     * The current 10-minute slot and its start time, set by updatePedometer.
     * updateMicroActivityArray counts backwards from curTimeObj.
     */
    private static int curTimeSlot;
    private static Date curTimeObj;
    private static Calendar calendar;
    private static long SyncStartTime;
    private static long SyncEndTime;
    /**
     * Sleep values for the layout without date fields, indexed from the most recent 10-minute slot
     * backwards. didUpdateValue_0xFED2 reallocates it with numOfSleepRecord entries.
     */
    public static short[] dataMicroActivityRaw;
    static byte currentHR;
    /**
     * Which link supplies heart rate: 0 none, 1 primary, 2 auxiliary. It is updated on connects,
     * disconnects and in the HRM picker.
     */
    public static int currentHRDevice;
    public static BluetoothAdapter.LeScanCallback mLeScanCallback;
    private static Runnable mStartRunnable = new Runnable() {
        @Override
        public void run() {
            startScan();
        }
    };
    /**
     * Reposts itself every INACTIVITY_DETECTION_CYCLE ms only while bleState is CONNECTED, so the
     * loop ends by itself after a disconnect.
     */
    private static Runnable disconnectTimerRunnable = new Runnable() {

        @Override
        public void run() {
            disconnectTimer();
            if(bleState == BLE_CONNECTED)
            {
                handler.postDelayed(disconnectTimerRunnable, INACTIVITY_DETECTION_CYCLE);
            }
        }
    };
    /**
     * One day of sleep data as 10-minute slots: 24 hours times 6 slots.
     */
    private static final int SINGLE_DAY_SLEEP_RECORD_SIZE=6*24;      //144 data points

    /**
     * Cached across sleep packets of the dated layout. A date is decoded only when the header byte
     * changes, and later packets with the same header reuse it.
     */
    int sleepheader = 0;
    String sleepDate = "";

    /**
     * Runs on a thread from runNewThread and is synchronized on the runnable itself. It acts only
     * from DISCONNECTED and switches to CONNECTING first, so duplicate scan hits are added to
     * mDevices instead of starting a second connect.
     */
    private Runnable mConnectGattRunnable = new Runnable() {
        @Override
        public synchronized void run() {
            if(bleState == BLE_DISCONNECTED)
            {
                bleState = BLE_CONNECTING;
                if(mConnectedGatt!=null) mConnectedGatt.close(); //the previous client, replaced below
                mPriDevice = mDevices.get(curDevice);
                // autoConnect is true, so Android keeps trying to reach the device in the
                // background. That lets persistent devices reconnect on the same client later.
                mConnectedGatt = mDevices.get(curDevice).connectGatt(Common.mActivity , true, mGattCallback);
                Common.deviceName = mDevices.get(curDevice).getName();
                Common.printToast(
                        "Attempt ConnectGatt in mConnectGattRunnable: "
                                + mDevices.get(curDevice).getName()
                                + ":"
                                + mDevices.get(curDevice).getAddress());
            }
        }
    };
    /**
     * Receives all GATT events for both devices. Each handler first matches the device address
     * against mAuxDevice, then mPriDevice, to decide which device's logic runs.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // Stores the value only on success. A failed RSSI read keeps the previous mRssi.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                mRssi = rssi;
            }
        }

        // Handles connect and disconnect for both devices. Auxiliary events only update the HR
        // source. Primary events start discovery, resume a persistent link, or tear down and
        // restart scanning.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mGatt = gatt;
            Common.printToast("BLE Connection State Changed...");

            printGattStatus(status, newState);

            if(gatt.getDevice().getAddress().equals(mAuxDevice!=null?mAuxDevice.getAddress():""))
            {
                Common.printToast(">-----------------------AUXILIARY DEVICE STATE CHANGE-------------------------------<");
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    mConnectedAuxGatt = gatt;
                    // Attempts to discover services after successful connection.
                    boolean started = gatt.discoverServices();
                    if (started)
                        Common.printToast("DiscoveryServices: remote service discovery has been started");
                    else
                        Common.printToast("DiscoveryServices: remote service discovery has not been started");
                    BluetoothGattService gattService=gatt.getService(HRM_SERVICE);
                    if(gattService!=null)
                    {
                        mCharacteristic_HRM_2 = gattService.getCharacteristic(HRM_CHAR);
                    }
                    else {
                        mCharacteristic_HRM_2 = null;
                    }
                    if(mCharacteristic_HRM_2!=null)
                    {
                        setNotify_HRM_2();
                        currentHRDevice = 2;
                    }

                } else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
                    mConnectedAuxGatt = null;
                    if(isPrimaryDeviceConnected())
                    {
                        if(isValidHRMDevice(mPriDevice.getName()))
                        {
                            currentHRDevice = 1;
                        }
                        else
                        {
                            currentHRDevice = 0;
                        }
                    }
                    else
                    {
                        currentHRDevice = 0;
                    }
                    drawAuxSyncStatus(Common.mActivity.getString(R.string.B_DISCONNECTED));
                }

            }
            else if(gatt.getDevice().getAddress().equals(mPriDevice!=null?mPriDevice.getAddress():"")) {
                Common.printToast(">-----------------------PRIMARY DEVICE STATE CHANGE-------------------------------<");
                // Connected with success. Only CONNECTING (a fresh connect) or DISCONNECTED on a
                // persistent device (an autoConnect reconnect) are acted on.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
                {
                    if (bleState == BLE_CONNECTING) {
                        // Attempts to discover services after successful connection.
                        Common.printToast("BLE connected, start discovery.");
                        drawSyncText(Common.mActivity.getString(R.string.B_DISCOVERING));
                        boolean started = gatt.discoverServices();
                        if (started)
                            Common.printToast("DiscoveryServices: remote service discovery has been started");
                        else
                            Common.printToast("DiscoveryServices: remote service discovery has not been started");
                        //BLE_CONNECTING->BLE_CONNECTED will be handled by gatt.onServicesDiscovered(gatt, status)
                    }
                    else if(bleState == BLE_DISCONNECTED && needPersistentConnect()) {
                        Common.printToast("BLE connected from reconnect!");
                        mConnectedGatt = gatt;
                        BluetoothGattService gattService = gatt.getService(WRIST_BAND_SERVICE);
                        BluetoothGattService gattServiceHRM = gatt.getService(HRM_SERVICE);
                        if(gattServiceHRM!=null)
                        {
                            mCharacteristic_HRM_1 = gattServiceHRM.getCharacteristic(HRM_CHAR);
                        }
                        else {
                            mCharacteristic_HRM_1 = null;
                        }
                        if (gattService != null) {
                            gattService.getCharacteristics();

                            mCharacteristic_FED1 = gattService.getCharacteristic(FED1_CHAR);
                            mCharacteristic_FED2 = gattService.getCharacteristic(FED2_CHAR);
                            mCharacteristic_FED3 = gattService.getCharacteristic(FED3_CHAR);
                        }
                        if(mCharacteristic_HRM_1!=null)
                        {
                            Common.printToast("HRM setNotify");
                            setNotify_HRM_1();
                            currentHRDevice = 1;
                        }
                        else {
                            currentHRDevice = 0;
                        }

                        // Without FED1 or FED2 the cached services cannot be used. The state goes
                        // back to CONNECTING and discovery reruns, so onServicesDiscovered
                        // completes setup the usual way.
                        if (mCharacteristic_FED1 == null || mCharacteristic_FED2 == null)
                        {
                            drawSyncText(Common.mActivity.getString(R.string.B_CONNECTING));
                            bleState = BLE_CONNECTING;
                            // -1 requests every history day the band reports, and 1 limits sleep
                            // to one past day plus today.
                            maxHistoryReadDay = -1;
                            maxSleepReadDay = 1;
                            // Attempts to discover services after successful connection.
                            boolean started = gatt.discoverServices();
                            if (started)
                                Common.printToast("DiscoveryServices: remote service discovery has been started");
                            else
                                Common.printToast("DiscoveryServices: remote service discovery has not been started");
                        }
                        else
                        {
                            // Both characteristics are cached, so the link counts as connected
                            // right away. The notification enabler is sent, and a FED2 status read
                            // starts the data exchange.
                            drawSyncText(Common.mActivity.getString(R.string.B_RECONNECTED));
                            maxHistoryReadDay = -1;
                            maxSleepReadDay = 1;
                            bleState = BLE_CONNECTED;
                            updateNotificationEnabled();
                            Common.printToast("===============================================================readCharacteristic(2)");
                            readCharacteristic(2);
                        }
                    }
                }
                else if(newState == BluetoothProfile.STATE_DISCONNECTED)
                {
                    Common.printToast("BLE disconnected.");
                    bleState = BLE_DISCONNECTED;
                    // If the primary was the HR source, the auxiliary device takes over when it is
                    // connected and HRM-capable. Otherwise there is no source.
                    if(isValidHRMDevice(mPriDevice.getName()))
                    {
                        if(isAuxDeviceConnected())
                        {
                            if(isValidHRMDevice(mAuxDevice.getName()))
                            {
                                currentHRDevice = 2;
                            }
                            else
                            {
                                currentHRDevice = 0;
                            }
                        }
                        else
                        {
                            currentHRDevice = 0;
                        }
                        drawAuxSyncStatus(Common.mActivity.getString(R.string.B_DISCONNECTED));
                    }
                    checkBTEnabled();
                    // Non-persistent devices are fully torn down: queues cleared, scan stopped,
                    // RSSI set to 0 (which shows the last-sync text), client closed and connect
                    // thread interrupted.
                    if(!needPersistentConnect())
                    {
                        clearQueue();
                        stopScan();
                        mRssi = 0;
                        updateRssi();
                        gatt.close();
                        if(scanMode==SCAN)
                        {
                            handler.removeCallbacks(mStartRunnable);
                            handler.postDelayed(mStartRunnable, SCAN_DELAY);
                        }
                        mThreads.get(curDevice).interrupt();
                    }
                    else
                    {
                        Common.printToast("attempt reconnect gatt..." + Calendar.getInstance().getTime().toString());
                        drawSyncText(Common.mActivity.getString(R.string.B_RECONNECTING_));
                        maxSleepReadDay=0;
                        maxHistoryReadDay=0;
                        if(scanMode==SCAN)
                        {
                            handler.removeCallbacks(mStartRunnable);
                            handler.postDelayed(mStartRunnable, SCAN_DELAY);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Common.printToast("3before getBondedDevice()------------------------------------------------------------------------------------------------------------------");
                                    getBondedDevice();
                                }
                            }, 5);
                        }
                    }

                }
                else if (status == BluetoothGatt.GATT_FAILURE || status == 133) {
                    gatt.disconnect();
                    Common.printToast("BLE disconnected from failure.");
                    bleState = BLE_DISCONNECTED;
                    gatt.close();
                    stopScan();
                    if(scanMode==SCAN)
                    {
                        handler.removeCallbacks(mStartRunnable);
                        handler.postDelayed(mStartRunnable, SCAN_DELAY);
                    }
                    // Non-persistent devices reset RSSI and queues and stop the connect thread.
                    // Persistent devices look for the saved bonded device again and limit the next
                    // read to today.
                    if(!needPersistentConnect())
                    {
                        mRssi = 0;
                        updateRssi();
                        clearQueue();
                        mThreads.get(curDevice).interrupt();
                    }
                    else {
                        Common.printToast("4before getBondedDevice()------------------------------------------------------------------------------------------------------------------");
                        getBondedDevice();
                        maxSleepReadDay=0;
                        maxHistoryReadDay=0;
                    }
                }
            }
        }

        // Logs the status code and the new connection state as readable text. It has no effect on
        // the connection.
        void printGattStatus(int status,int newState)
        {
            switch(status)
            {
                //0x0D
                case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                    Common.printToast("GattStatus:" + "GATT_INVALID_ATTRIBUTE_LENGTH" + "\t" + "A write operation exceeds the maximum length of the attribute");
                    break;
                //0x00
                case BluetoothGatt.GATT_SUCCESS:
                    Common.printToast("GattStatus:" + "GATT_SUCCESS" + "\t" + "A GATT operation completed successfully");
                    break;
                //0x101
                case BluetoothGatt.GATT_FAILURE:
                    Common.printToast("GattStatus:" + "GATT_FAILURE" + "\t" + "A GATT operation failed, errors other than the above");
                    break;
                //0x02
                case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                    Common.printToast("GattStatus:" + "GATT_READ_NOT_PERMITTED" + "\t" + "GATT read operation is not permitted");
                    break;
                //0x03
                case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                    Common.printToast("GattStatus:" + "GATT_WRITE_NOT_PERMITTED" + "\t" + "GATT write operation is not permitted");
                    break;
                //0x05
                case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                    Common.printToast("GattStatus:" + "GATT_INSUFFICIENT_AUTHENTICATION" + "\t" + "Insufficient authentication for a given operation");
                    break;
                //0x06
                case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                    Common.printToast("GattStatus:" + "GATT_REQUEST_NOT_SUPPORTED" + "\t" + "The given request is not supported");
                    break;
                //0x07
                case BluetoothGatt.GATT_INVALID_OFFSET:
                    Common.printToast("GattStatus:" + "GATT_INVALID_OFFSET" + "\t" + "A read or write operation was requested with an invalid offset");
                    break;
                //0x08
                case BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION:
                    Common.printToast("GattStatus:" + "GATT_INSUF_AUTHORIZATION");
                    break;
                //0x85
                case 133:
                    Common.printToast("GattStatus:" + "GATT_ERROR");
                    break;
                //0x0F
                case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                    Common.printToast("GattStatus:" + "GATT_INSUFFICIENT_ENCRYPTION" + "\t" + "Insufficient encryption for a given operation");
                    break;
                default:
                    Common.printToast("GattStatus: Unknown: " + String.valueOf(status));
                    break;
            }
            switch(newState)
            {
                case BluetoothProfile.STATE_DISCONNECTED:
                    Common.printToast("Gatt New State: BluetoothProfile.STATE_DISCONNECTED");
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    Common.printToast("Gatt New State: BluetoothProfile.STATE_CONNECTED");
                    break;
                default:
                    Common.printToast("Gatt New State: Unknown: " + String.valueOf(newState));
                    break;
            }
        }

        // Logs every service UUID on mConnectedGatt. It must be called after discovery, or the
        // list is empty.
        void toastServicesDiscovered() {
            List<BluetoothGattService> services = mConnectedGatt.getServices();
            Common.printToast("Services Discovered:");
            for(BluetoothGattService service : services)
            {
                Common.printToast (service.getUuid().toString());
            }
        }

        // Saves the current address and name as the phone's device, then on the UI thread starts
        // the cloud and loads settings. r1 switches to appMode 2 only when
        // Common.mSetting.isNoneUnset() reports every setting present.
        public void attemptToLoadBackupFromCloud() {
            Common.mPhoneSetting.macAddress = Common.macAddress;
            Common.mPhoneSetting.deviceName = Common.deviceName;
            LocalStorage.savePhoneSetting();
            Common.mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    final Runnable r1=new Runnable() {
                        @Override
                        public void run() {
                            Common.printToast("about to check isNoneUnset");
                            if(Common.mSetting.isNoneUnset())
                            {
                                Common.printToast("about to switch to normal mode.");
                                Common.appMode=2;
                                LocalStorage.saveSetting();
                                MainActivity.setLocaleByLang(Common.mSetting.language);
                                Common.getScreenDimension();
                                MainActivity.reloadArrayForLocaleChanged();
                                Common.switchToNormalMode();
                            }
                        }
                    };
                    CloudStorage.initCloud(new Runnable() {
                        @Override
                        public void run() {
                            Common.loadSetting(r1);
                            Common.mCloudStorage.purgeInvalidDate();
                            Common.printToast("loaded setting in fresh start mode");
                        }
                    });
                }
            });

        }

        // Enables heart-rate notifications right away on the given client, outside the queue, for
        // whichever device the client belongs to. currentHRDevice is set before the characteristic
        // is checked, so a device with the service but no characteristic still becomes the source.
        void HRMSetup(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            BluetoothGattService hrmService=gatt.getService(HRM_SERVICE);
            if(hrmService==null)
            {
                return;
            }
            if(gatt.getDevice().getAddress().equals(mAuxDevice!=null?mAuxDevice.getAddress():""))
            {
                currentHRDevice = 2;
                mCharacteristic_HRM_2=hrmService.getCharacteristic(HRM_CHAR);
                if(mCharacteristic_HRM_2==null)
                {
                    return;
                }
                gatt.setCharacteristicNotification(mCharacteristic_HRM_2,true);
                BluetoothGattDescriptor descriptor=mCharacteristic_HRM_2.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                if(descriptor!=null)
                {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
                else
                {
                    Common.printToast("aux descriptor null");
                }
            }
            else if(gatt.getDevice().getAddress().equals(mPriDevice.getAddress()))
            {
                currentHRDevice = 1;
                mCharacteristic_HRM_1=hrmService.getCharacteristic(HRM_CHAR);
                if(mCharacteristic_HRM_1==null)
                {
                    return;
                }
                gatt.setCharacteristicNotification(mCharacteristic_HRM_1,true);
                BluetoothGattDescriptor descriptor=mCharacteristic_HRM_1.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                if(descriptor!=null)
                {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
                else
                {
                    Common.printToast("primary descriptor null");
                }
            }

            Common.printToast("----------------------------HRMSetup---------------------------------");
        }

        // Finds the SOS service under either UUID, then enables notifications on its F800
        // characteristic through mConnectedGatt. isSOSable records the result, and
        // onServicesDiscovered uses it to space out the next step.
        void SOSSetup(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            BluetoothGattService f800Service =  gatt.getService(SOS_SERVICE_1);
            if(f800Service==null)
            {
                f800Service =  gatt.getService(SOS_SERVICE_2);
            }
            if(f800Service==null)
            {
                isSOSable=false;
                return;
            }
            mCharacteristic_F800=f800Service.getCharacteristic(F800_CHAR_1);
            if(mCharacteristic_F800==null)
            {
                mCharacteristic_F800=f800Service.getCharacteristic(F800_CHAR_2);
            }
            if(mCharacteristic_F800!=null)
            {
                isSOSable=true;
                mConnectedGatt.setCharacteristicNotification(mCharacteristic_F800,true);
                BluetoothGattDescriptor descriptor=mCharacteristic_F800.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);

                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mConnectedGatt.writeDescriptor(descriptor);

                Common.printToast("----------------------------SOSSetup---------------------------------");
            }
            else
            {
                isSOSable=false;
            }
        }

        // For the auxiliary device, only heart rate is set up. For the primary device, setup is
        // staggered: HRM right away, SOS after 100 ms, then normalBLESetup after 100 ms more if
        // SOS wrote a descriptor. The gaps give each direct descriptor write time to finish before
        // the next GATT request.
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            if(gatt.getDevice().getAddress().equals(mAuxDevice!=null?mAuxDevice.getAddress():""))
            {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    HRMSetup(gatt, status);
                }
            }
            else if(gatt.getDevice().getAddress().equals(mPriDevice!=null?mPriDevice.getAddress():""))
            {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Common.printToast("Services Not Successfully Discovered, status: " + status);
                    if(status==0x85)	//disconnect and close, then rescan
                    {
                        stopScan();
                        gatt.disconnect();
                        gatt.close();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startScan();
                            }
                        } , SCAN_DELAY);
                    }
                    return;
                }
                toastServicesDiscovered();
                drawSyncText(Common.mActivity.getString(R.string.B_SERVICE_DISCOVERED));
                HRMSetup(gatt, status);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // SOS is skipped in appMode 1, so isSOSable is false there and
                        // normalBLESetup follows with no extra delay.
                        if(Common.appMode!=1) {
                            SOSSetup(gatt, status);
                        }
                        else
                        {
                            isSOSable=false;
                        }
                        int delay=isSOSable?100:0;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                normalBLESetup(gatt, status);
                            }
                        },delay);
                    }
                },100);
            }
        }

        // Caches the wristband characteristics and records whether the device address changed. It
        // queues notification setup and starts the FED2 read in appMode 2. Then it either marks
        // the device valid and connected, or moves on to the next scanned candidate.
        void normalBLESetup(BluetoothGatt gatt,int status) {
            BluetoothGattService gattService = gatt.getService(WRIST_BAND_SERVICE);

            if (gattService != null) {
                mConnectedGatt = gatt;

                mCharacteristic_FED1 = gattService.getCharacteristic(FED1_CHAR);
                mCharacteristic_FED2 = gattService.getCharacteristic(FED2_CHAR);
                mCharacteristic_FED3 = gattService.getCharacteristic(FED3_CHAR);

                if(mCharacteristic_FED1!=null)
                {
                    String macAddress=mDevices.get(curDevice).getAddress();
                    Common.deviceName=mDevices.get(curDevice).getName();
                    // A different address marks a new device. If a previous address was known, the
                    // dialog for reloading, uploading or restarting data is posted, and the old
                    // address is kept in oldMacAddress.
                    if(Common.macAddress.equals(macAddress))
                    {
                        Common.isNewDevice=false;
                    }
                    else
                    {
                        Common.isNewDevice=true;
                        if(!Common.oldMacAddress.equals(""))
                        {
                            handler.post(CreateNewDeviceDialogRunnable);
                        }
                        Common.oldMacAddress=Common.macAddress;
                        Common.macAddress=macAddress;
                    }

                    // Goes through writeDescriptor, so the CCCD write is queued behind anything
                    // pending rather than competing with the direct writes from HRMSetup and
                    // SOSSetup.
                    setNotify_FED1();
                    if(gatt.getDevice().getName().contains(""))
                    {
                        setNotify_FED2();
                    }
                }
                else
                {
                    Common.printToast("Missing FED1 Characteristics!");
                }

                if(mCharacteristic_FED2!=null) {
                    Common.printToast("Discovered FED2 Characteristics");
                    if(Common.appMode==2)
                    {
                        needPersistentConnect();
                        // On the first sync since construction, every reported history day is
                        // read, plus one past day of sleep.
                        if(isFirstBLESync)
                        {
                            maxHistoryReadDay=-1;
                            maxSleepReadDay=1;
                        }
                        // Reads FED2. didUpdateValue_0xFED2 then decodes the record counts and
                        // queues all history and sleep queries.
                        readCharacteristic(2);
                    }
                }
                else
                {
                    Common.printToast("Missing FED2 Characteristics!");
                }

                if(mCharacteristic_FED3!=null)
                {
                    setNotify_FED3();
                }
                else
                {
                    Common.printToast("NO FED3 Characteristics!");
                }

                // A device with neither FED1 nor FED2 is rejected. The next scanned candidate is
                // tried if one exists and no valid device was found yet; otherwise scanning
                // restarts.
                if(mCharacteristic_FED1==null&&mCharacteristic_FED2==null)	//Invalid Device
                {
                    Common.printToast("<font color=red>"+"INVALID DEVICE DETECTED"+"</font>");
                    if((curDevice+1)<mDevices.size()&&!validDeviceFound){	//not at end of mDevices array
                        bleState = BLE_DISCONNECTED;	//the connect thread then closes this gatt and connects the next one
                        curDevice++;
                        // The new connect thread starts before the old one is interrupted.
                        // mThreads stays index-aligned with mDevices because curDevice was
                        // incremented first.
                        mThreads.add(runNewThread(mConnectGattRunnable));
                        if(mThreads.get(curDevice-1)!=null)
                            mThreads.get(curDevice-1).interrupt();
                    }
                    else{
                        stopScan();	//stop scanning
                        bleState = BLE_DISCONNECTED;
                        gatt.close();
                        clearQueue();
                        if(scanMode==SCAN)
                        {
                            handler.removeCallbacks(mStartRunnable);
                            handler.postDelayed(mStartRunnable, SCAN_DELAY);
                        }
                        mThreads.get(curDevice).interrupt();
                    }
                }
                else										//Valid Device
                {
                    Common.printToast("mPhoneSetting:"+Common.mPhoneSetting.deviceName+":"+Common.deviceName);
                    // The device is saved as the phone's device only when no address was stored
                    // yet. The views are refreshed when the lock is off or nothing was stored.
                    if(!bleLocked||Common.mPhoneSetting.macAddress.equals(""))
                    {
                        if(Common.mPhoneSetting.macAddress.equals(""))
                        {
                            Common.mPhoneSetting.deviceName=Common.deviceName;
                            Common.mPhoneSetting.macAddress=Common.macAddress;
                            LocalStorage.savePhoneSetting();
                        }
                        if(Common.appMode==2)
                        {
                            MainActivity.refreshNormalView();
                        }
                        else if(Common.appMode==4)
                        {
                            MainActivity.refreshSettingView();
                        }
                    }
                    bleLocked=true;
                    bleState = BLE_CONNECTED;
                    drawSyncText(Common.mActivity.getString(R.string.B_CONNECTED));
                    Common.printToast("<font color=green>"+"VALID DEVICE DETECTED"+"</font>");
                    if(Common.appMode==1) {
                        Common.printToast("<font color=green>"+"FRESH START MODE"+"</font>");
                        Common.printToast("<font color=green>"+"MAC ADDRESS:"+Common.macAddress+"@"+Common.deviceName+"</font>");
                        if(needPersistentConnect())
                        {
                            Common.printToast("<font color=green>"+"going to switch to normal mode"+"</font>");
                            Common.setConnectedDialog();
                        }
                    }
                    // From here on the link is live. mRssi comes from the scan list (100 for
                    // bonded or picked devices), so updateRssi shows connected. updatePedometer2
                    // then pushes every setting to the band.
                    mPriDevice=mDevices.get(curDevice);
                    validDeviceFound = true;
                    mRssi = mRssis.get(curDevice);
                    updateRssi();
                    updatePedometer2();
                    handler.post(disconnectTimerRunnable);	//start the disconnect timer
                }
            }
            else {
                Common.printToast("gattService null");
            }
        }

        // Handles completed reads. F800 only updates SOScount. FED1 and FED2 values are decoded,
        // then queueManager pops the read head and dispatches the next operation.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            // Ensure that operation ended in "success" before proceeding...
            if(status==BluetoothGatt.GATT_SUCCESS)
            {
                if(mCharacteristic_F800!=null)
                {
                    if(F800_CHAR_1.equals(characteristic.getUuid())||F800_CHAR_2.equals(characteristic.getUuid()))
                    {
                        byte[] dataBuffer = characteristic.getValue();
                        SOScount = dataBuffer[0];
                    }
                }

                if(FED1_CHAR.equals(characteristic.getUuid())) {
                    didUpdateValue_0xFED1(characteristic.getValue());
                    queueManager(CHAR_READ);
                }
                if(FED2_CHAR.equals(characteristic.getUuid()))
                {
                    didUpdateValue_0xFED2(characteristic.getValue());
                    queueManager(CHAR_READ);
                }
            }
        }

        // Only a successful write advances the matching queue. On failure the head stays,
        // cmdIssued keeps its value, and the armed timeout retries it.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            if(status==BluetoothGatt.GATT_SUCCESS)
            {
                if(FED1_CHAR.equals(characteristic.getUuid()))
                {
                    queueManager(CHAR_FED1_WRITE);
                }
                if(FED2_CHAR.equals(characteristic.getUuid()))
                {
                    queueManager(CHAR_FED2_WRITE);
                }
            }
            else {
                Common.printToast("onCharacteristicWrite: Unknown Status - " +  status);
            }
        }

        // Characteristic notification
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,	BluetoothGattCharacteristic characteristic) {

            super.onCharacteristicChanged(gatt, characteristic);

            Common.printToast("onCharacteristicChanged");

            if(!gatt.getDevice().getAddress().equals(mAuxDevice!=null?mAuxDevice.getAddress():"")
                    && gatt.getDevice().getAddress().equals(mPriDevice!=null?mPriDevice.getAddress():""))
            {

                if(mCharacteristic_FED3!=null)
                {
                    if(FED3_CHAR.equals(characteristic.getUuid()))
                    {
                        Common.printToast("HRM Notification: " + characteristic.getValue());
                    }
                }

                if(mCharacteristic_F800!=null)
                {
                    if(F800_CHAR_1.equals(characteristic.getUuid())||F800_CHAR_2.equals(characteristic.getUuid()))
                    {
                        byte[] dataBuffer = characteristic.getValue();
                        SOScount = dataBuffer[0];
                        // An SOS value of 100 plays the phone-finder sound. Any other value is
                        // treated as a button-press count and sent on by SMS.
                        if(SOScount == 100) {
                            playPhoneFinderSound();
                            Common.printSysToast("Phone Finder Triggered");
                        }
                        else {
                            SOS.sendSMS(SOScount);
                            Common.printSysToast("SOS Button Click Number:" + SOScount);
                        }
                    }
                }

                if(FED1_CHAR.equals(characteristic.getUuid())) {
                    didUpdateValue_0xFED1(characteristic.getValue());
                    queueManager(CHAR_NOTIFIED);
                }
                if(FED2_CHAR.equals(characteristic.getUuid()))
                {
                    byte[] value = characteristic.getValue();
                    // A FED2 notification starting 0x50 0x52 plays the phone finder, and one
                    // starting 0x53 0x4F 0x53 sends an SOS with count 1. Anything else is parsed
                    // as a status packet, which clears the queues and queues fresh queries.
                    if(value[0]==0x50&&value[1]==0x52)
                    {
                        Common.printToast("PHONE FINDER");
                        playPhoneFinderSound();
                    }
                    else if(value[0]==0x53&&value[1]==0x4F&&value[2]==0x53)
                    {
                        Common.printToast("");
                        SOS.sendSMS(1);
                    }
                    else
                    {
                        didUpdateValue_0xFED2(value);
                    }
                    queueManager(CHAR_NOTIFIED);
                }
            }
        }

        // A successful CCCD write pops the descriptor queue, and the next pending operation goes
        // out. A failed write is left for the timeout to retry.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            if(status==BluetoothGatt.GATT_SUCCESS)
            {
                Common.printToast("onDescriptorWrite: GATT_SUCCESS");
                queueManager(DESC_WRITE);
            }
        }

        // The single place where a finished operation leaves its queue. It cancels the pending
        // timeout, removes the head of the queue named by queueType, resets cmdRetry and
        // dispatches the next. A CHAR_NOTIFIED call only marks the link ready, because the
        // notification did not come from a queued request.
        void queueManager(int queueType) {
            if(timeoutQueueRunnable!=null)
                handler.removeCallbacks(timeoutQueueRunnable);

            switch(queueType)
            {
                case CHAR_READ:
                    if(characteristicReadDataQueue.size()>0)
                    {
                        characteristicReadDataQueue.remove();
                    }
                    cmdRetry = 0;
                    break;
                case CHAR_FED1_WRITE:
                    if(characteristicWriteFED1DataQueue.size()>0)
                    {
                        characteristicWriteFED1DataQueue.remove();
                    }
                    cmdRetry = 0;
                    break;
                case CHAR_FED2_WRITE:
                    if(characteristicWriteFED2DataQueue.size()>0)
                    {
                        characteristicWriteFED2DataQueue.remove();
                    }
                    cmdRetry = 0;
                    break;
                case DESC_WRITE:
                    Log.d(TAG,"descriptorWriteQueue.remove() in queueManager():");
                    if(descriptorWriteQueue.size()>0)
                    {
                        descriptorWriteQueue.remove();
                    }
                    cmdRetry = 0;
                    break;
                default:
                    break;
            }

            if(queueType==CHAR_NOTIFIED)
            {
                //data not coming from our queue
                cmdIssued = CMD_READY;
            }
            else {
                cmdIssued = CMD_READY;
                dispatchQueue();
            }
        }
    };
    /**
     * The order here fixes the indices used by processWristbandChange: 0 reloads from the cloud, 1
     * uploads local data, 2 starts over.
     */
    String[] bleDialogChoices = {
            Common.mActivity.getString(R.string.B_RELOAD_DATA_),
            Common.mActivity.getString(R.string.B_UPDATE_CLOUD_),
            Common.mActivity.getString(R.string.B_START_AS_NEW_DEVICE_)
    };
    /**
     * bleDialogState values. They tell onLeScan, the Rescan button and the list click handler
     * which picker is open.
     */
    public static final int BLE_DIALOG_NONE = 0;
    public static final int BLE_DIALOG_PRIMARY = 1;
    public static final int BLE_DIALOG_AUX = 2;
    public static AlertDialog bleDialog;
    private Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    /**
     * Resets the static queues, the Handler and the connection state for a new session. The stored
     * phone address becomes both the current and the previous address, so the first device seen
     * with that address does not count as new.
     */
    public BLE() {
        bleLocked=true;
        isFirstBLESync=true;
        descriptorWriteQueue = new LinkedList<BluetoothGattDescriptor>();
        characteristicWriteFED1DataQueue = new LinkedList<byte[]>();
        characteristicWriteFED2DataQueue = new LinkedList<byte[]>();
        characteristicReadDataQueue = new LinkedList<Integer>();
        Common.macAddress=Common.oldMacAddress=Common.mPhoneSetting.macAddress;
        handler = new Handler();
        validDeviceFound=false;
        bleState=BLE_DISCONNECTED;
    }

    /**
     * Builds the scan callback. Each result may feed the picker list, is then filtered by name and
     * by the address lock, and is either added to the candidate list or starts a new connect
     * attempt.
     */
    void setLeScanCallback() {
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                Common.printToast("onLeScan: common.devicename: common.macAddress: bleLocked="+Common.deviceName+":"+Common.macAddress+":"+bleLocked);

                if (device.getName() == null)
                {
                    Common.printToast("a Null BLE device discovered, disregard this device.");
                    return;
                }

                // While a picker is open, named devices that pass the matching name filter are
                // added once per address, excluding the device already in use. This runs before
                // the connect filters below, so the picker also lists devices the session would
                // ignore.
                if (bleDialogState == BLE_DIALOG_PRIMARY) {
                    if (displayDevices == null) {
                        displayDevices = new ArrayList<BluetoothDevice>();
                    }
                    if (!device.getAddress().equals(Common.mPhoneSetting.macAddress) &&
                            isValidPrimaryDevice(device.getName())) {
                        boolean found = false;
                        for (BluetoothDevice selectedDevice : displayDevices) {
                            if (selectedDevice.getAddress().equals(device.getAddress())) {
                                found = true;
                            }
                        }
                        if (!found) {
                            displayDevices.add(device);
                        }
                    }
                } else if (bleDialogState == BLE_DIALOG_AUX) {
                    if (displayDevices == null) {
                        displayDevices = new ArrayList<BluetoothDevice>();
                    }
                    if (!device.getAddress().equals(mAuxDevice!=null?mAuxDevice.getAddress():"") &&
                            isValidAuxDevice(device.getName())) {
                        boolean found = false;
                        for (BluetoothDevice selectedDevice : displayDevices) {
                            if (selectedDevice.getAddress().equals(device.getAddress())) {
                                found = true;
                            }
                        }
                        if (!found) {
                            displayDevices.add(device);
                        }
                    }

                }

                if(!isValidBLEDevice(device.getName()))
                {
                    Common.printToast("a invalid BLE device discovered, disregard this device: " + device.getName());
                    return;
                }

                // With the lock on and a stored address, only that address may connect. Another
                // wristband can appear in the picker but is never auto-connected.
                if (!device.getAddress().equals(Common.macAddress) && bleLocked && !Common.macAddress.equals("")) {
                    Common.printToast("BLE device locked, disregard this device: " + device.getAddress());
                    return;
                }

                // When idle, the first acceptable device starts a fresh candidate list. While a
                // connect is under way, new addresses are appended, so normalBLESetup can fall
                // back to them if the first one proves invalid.
                if (bleState == BLE_DISCONNECTED) {
                    Common.printToast("a potentially valid BLE device discovered: " + device.getName() + " : " + device.getAddress() + "@" + rssi);
                    mDevices = new ArrayList<BluetoothDevice>();
                    mDevices.add(device);
                    curDevice = 0;
                    validDeviceFound = false;
                    mRssis = new ArrayList<Integer>();
                    mRssis.add(rssi);
                }
                else if (bleState == BLE_CONNECTING){
                    //Double check if this connecting device already exist in the mDevices list
                    String address = device.getAddress();
                    for(Iterator iter = mDevices.iterator(); iter.hasNext(); )
                    {
                        BluetoothDevice currentDevice = (BluetoothDevice)iter.next();
                        if(currentDevice.getAddress().equals(address))
                        {
                            Common.printToast("duplicated device found");
                            return;
                        }
                    }

                    Common.printToast("another BLE device discovered while connecting...");
                    mDevices.add(device);
                    mRssis.add(rssi);
                }

                // Still DISCONNECTED means this result started a new list, so a connect thread is
                // started. Its runnable switches to CONNECTING, which sends later results to the
                // append branch.
                if(bleState == BLE_DISCONNECTED){
                    mThreads = new ArrayList<Thread>();
                    mThreads.add(runNewThread(mConnectGattRunnable));
                }
            }

        };
    }

    /**
     * Looks up the adapter. If Bluetooth is off, it asks the user to enable it after 2 s, and the
     * result comes back through onActivityResultBLE with request code 1. Otherwise it builds the
     * scan callback, schedules a scan in 1 s, and runs a bonded-device lookup 5 ms later.
     */
    public void initBT() {
        Common.printToast("BT Init");
        mBluetoothManager = (BluetoothManager)Common.mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        scanMode=SCAN;
        isSOSable=false;
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            // Create a delay of 2 seconds before turning on Bluetooth
            new Handler().postDelayed(new Runnable()  {
                @Override
                public void run()   {
                    // Prompt the user to grant Bluetooth access
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    Common.mActivity.startActivityForResult(enableBtIntent, 1);
                }
            }, 2000);
        }
        else {
            setLeScanCallback();
            if(scanMode==SCAN)
            {
                stopScan();
                handler.removeCallbacks(mStartRunnable);
                handler.postDelayed(mStartRunnable, SCAN_DELAY);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Common.printToast("2before getBondedDevice()------------------------------------------------------------------------------------------------------------------");
                        getBondedDevice();
                    }
                }, 5);
            }
        }
    }

    /**
     * NO_SCAN is set first, so disconnect callbacks caused by the closes below do not reschedule
     * scanning. Both clients are closed and nulled, and the timers are removed.
     */
    public void bleStop() {
        clearQueue();
        scanMode=NO_SCAN;
        if(mConnectedAuxGatt!=null)
        {
            mConnectedAuxGatt.disconnect();
            mConnectedAuxGatt.close();
            mConnectedAuxGatt=null;
            drawAuxSyncStatus(Common.mActivity.getString(R.string.B_DISCONNECTED));
        }
        if(mConnectedGatt!=null)
        {
            handler.removeCallbacks(disconnectTimerRunnable);
            handler.removeCallbacks(mStartRunnable);
            mConnectedGatt.disconnect();
            mConnectedGatt.close();
            mConnectedGatt=null;
            Common.printToast("onStop: mConnectedGatt make null");
        }
    }

    /**
     * Called on primary disconnect. It re-requests Bluetooth if it was turned off; otherwise it
     * restarts scanning and looks for the saved bonded device.
     */
    void checkBTEnabled() {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            Common.mActivity.startActivityForResult(enableBtIntent, 1);
        }
        else {
            if(scanMode==SCAN)
            {
                stopScan();
                handler.removeCallbacks(mStartRunnable);
                handler.postDelayed(mStartRunnable, SCAN_DELAY);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Common.printToast("1before getBondedDevice()------------------------------------------------------------------------------------------------------------------");
                        getBondedDevice();
                    }
                }, 5);
            }
        }
    }

    /**
     * Connects straight to a bonded wristband whose address equals the saved one, with no scan
     * needed. It returns true whenever any bonded devices exist, whether or not one matched.
     */
    boolean getBondedDevice() {
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        Common.printToast("in getBondedDevice()");
        if (pairedDevices.size() > 0) {
            Common.printToast("getBondedDevice, size:"+String.valueOf(pairedDevices.size()));
            for (BluetoothDevice device : pairedDevices) {
                String devicename = device.getName();
                Common.printToast("getBondedDevice, devicename:"+devicename);
                if(isValidSmartWristband(devicename))
                {
                    if(Common.macAddress.equals(device.getAddress()))
                    {
                        Common.printToast("valid bonded device with same macAddress found!");
                        mDevices = new ArrayList<BluetoothDevice>();
                        mDevices.add(device);
                        curDevice = 0;
                        mPriDevice=device;
                        validDeviceFound = true;
                        mRssis = new ArrayList<Integer>();
                        // A non-zero RSSI makes updateRssi show the connected text once
                        // normalBLESetup copies it into mRssi.
                        mRssis.add(100);
                        mThreads = new ArrayList<Thread>();
                        bleState = BLE_DISCONNECTED;
                        mThreads.add(runNewThread(mConnectGattRunnable));
                    }
                }
            }
            Common.printToast("in getBondedDevice()------------------------------------------------------------------------------------------------------------------");
            return true;
        }
        else{
            Common.printToast("in getBondedDevice()------------------------------------------------------------------------------------------------------------------");
            return false;
        }
    }

    /**
     * Name checks for the listed categories: a null name fails, and a match is any listed entry
     * contained in the name.
     */
    static boolean isValidOrientableDevice(String devicename)
    {
        if(devicename==null)
            return false;
        for(String deviceName:validOrientableDeviceNames)
        {
            if(devicename.contains(deviceName))
                return true;
        }
        return false;
    }

    static boolean isValidAnalogClockDevice(String devicename)
    {
        if(devicename==null)
            return false;
        for(String deviceName:validAnalogClockDeviceNames)
        {
            if(devicename.contains(deviceName))
                return true;
        }
        return false;
    }

    boolean isValidBLEDevice(String devicename)
    {
        if(devicename==null)
            return false;
        for(String deviceName:validDeviceNames)
        {
            if(devicename.contains(deviceName))
                return true;
        }
        return false;
    }

    /**
     * Accepts a name in either the persistent or the non-persistent list. Only these devices can
     * be reconnected through getBondedDevice.
     */
    boolean isValidSmartWristband(String devicename) {
        if(devicename==null)
            return false;
        for(String deviceName:needPersistentDeviceList)
        {
            if(devicename.contains(deviceName))
                return true;
        }
        for(String deviceName:needNotPersistentDeviceList)
        {
            if(devicename.contains(deviceName))
                return true;
        }
        return false;
    }

    /**
     * Starts LE scanning with mLeScanCallback and logs whether the adapter accepted the request.
     * setLeScanCallback must have run first.
     */
    public static void startScan() {
        Common.printToast("startScan() started successfully: "+String.valueOf(mBluetoothAdapter.startLeScan(mLeScanCallback)));
    }

    public static void stopScan() {
        Common.printToast("stopScan()");

        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    /**
     * Runs the runnable on a new thread and returns it, so callers can keep it in mThreads.
     * Exceptions are printed instead of ending the process.
     */
    public static Thread runNewThread(final Runnable tRunnable) {
        Thread tThread = new Thread() {
            public void run() {
                try {
                    tRunnable.run();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        tThread.start();
        return tThread;
    }

    /**
     * Does nothing unless stopDiscoveryDisconnectCloseScanRunnable is set. Otherwise it
     * disconnects and closes the primary, resets RSSI and state, and reschedules scanning.
     */
    void stopDiscoveryDisconnectCloseScan() {
        if(stopDiscoveryDisconnectCloseScanRunnable==null)
            return;

        mConnectedGatt.disconnect();
        Common.printToast("BLE disconnected from failure.");
        stopScan();
        mRssi = 0;
        updateRssi();
        bleState = BLE_DISCONNECTED;
        mConnectedGatt.close();
        mConnectedGatt.connect();
        if(scanMode==SCAN)
        {
            handler.removeCallbacks(mStartRunnable);
            handler.postDelayed(mStartRunnable, SCAN_DELAY);
        }
    }

    /**
     * Issues the head of the first non-empty queue, in the order descriptor writes, FED2 writes,
     * FED1 writes, reads. element() only peeks, so the head stays until queueManager removes it,
     * and a timeout can resend the same request. Each issue records cmdIssued and arms a 500 ms
     * timeout.
     */
    private void dispatchQueue() {
        Common.printToast("in dispatchQueue");
        if(descriptorWriteQueue.size()>0)
        {
            if(disconnectRunnable!=null)
            {
                handler.removeCallbacks(disconnectRunnable);
            }

            // If the link dropped, connect() is asked to bring the client back before the request
            // is sent on it.
            if(bleState==BLE_DISCONNECTED)
            {
                mConnectedGatt.connect();
            }
            if(!mConnectedGatt.writeDescriptor( descriptorWriteQueue.element() ))
            {
                Common.printToast("Failure in writing BLE descriptor");
            }
            cmdIssued = CMD_DESC_WRITE;
            setTimeout();
        }
        else if(characteristicWriteFED2DataQueue.size()>0)
        {
            if(disconnectRunnable!=null)
            {
                handler.removeCallbacks(disconnectRunnable);
            }
            byte[] bufferFED2 = characteristicWriteFED2DataQueue.element();
            mCharacteristic_FED2.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            mCharacteristic_FED2.setValue(bufferFED2);
            if(bleState==BLE_DISCONNECTED)
            {
                mConnectedGatt.connect();
            }
            if(!mConnectedGatt.writeCharacteristic(mCharacteristic_FED2))
            {
                Common.printToast("Failure in writing BLE characteristics");
            }
            cmdIssued = CMD_FED2_WRITE;
            setTimeout();
        }
        else if(characteristicWriteFED1DataQueue.size()>0)
        {
            if(disconnectRunnable!=null)
            {
                handler.removeCallbacks(disconnectRunnable);
            }
            byte[] bufferFED1 = characteristicWriteFED1DataQueue.element();
            mCharacteristic_FED1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            mCharacteristic_FED1.setValue(bufferFED1);
            if(bleState==BLE_DISCONNECTED)
            {
                mConnectedGatt.connect();
            }
            if(!mConnectedGatt.writeCharacteristic(mCharacteristic_FED1))
            {
                Common.printToast("Failure in writing BLE characteristics");
            }
            cmdIssued = CMD_FED1_WRITE;
            setTimeout();
        }
        else if(characteristicReadDataQueue.size()>0)
        {
            if(disconnectRunnable!=null)
            {
                handler.removeCallbacks(disconnectRunnable);
            }
            if(bleState==BLE_DISCONNECTED)
            {
                mConnectedGatt.connect();
            }
            // 1: read FED1, 2: read FED2
            if(characteristicReadDataQueue.element() == 1) {
                if(!mConnectedGatt.readCharacteristic(mCharacteristic_FED1))
                {
                    Common.printToast("Failure in reading BLE characteristics");
                }
            }
            else if(characteristicReadDataQueue.element() == 2) {
                if(!mConnectedGatt.readCharacteristic(mCharacteristic_FED2))
                {
                    Common.printToast("Failure in reading BLE characteristics");
                }
            }
            cmdIssued = CMD_CHAR_READ;
            setTimeout();
        }
        else if(isDataExchanging)
        {
            isDataExchanging=false;
            if(needPersistentConnect())
            {
                Common.printToast("Completed sync, updating graphics");
                postExchangeDataProcess();
            }
        }
    }

    /**
     * Finishes a sync. Non-persistent devices log how long it took. In appMode 2 it updates
     * today's row, stamps lastSyncTime in UTC, saves diffs on the first sync or only today's row
     * later, and redraws the graphs.
     */
    static void postExchangeDataProcess() {
        if(!needPersistentConnect())
        {
            calendar = Calendar.getInstance();
            SyncEndTime = calendar.getTimeInMillis();
            Common.printToast("<font color=green>Total Sync Time: " + String.valueOf((SyncEndTime - SyncStartTime)/1000)+" seconds" + "</font>");
        }
        if(Common.appMode==2)
        {
            LocalStorage.saveSetting();
            updateTodayHistoryArray();
            Common.printToast("isFirstBLESync:isTodayUpdated:numHist:numSleep=" + isFirstBLESync + ":" + isTodayUpdated + ":" + numOfHistoryRecord + ":" + numOfSleepRecord);
            Common.oldLastSyncTime=Common.mSetting.lastSyncTime;
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));//Use UTC here
            Common.mSetting.lastSyncTime = df.format(Calendar.getInstance().getTime());
            Common.saveSetting();
            // The first sync saves every changed history row. Sleep is merged only when records
            // were requested: updateMicroActivityArray folds in the undated layout, then the list
            // is sorted and saved.
            if(isFirstBLESync)
            {
                if(numOfHistoryRecord>0)
                {
                    Common.saveHistoryDiff();
                }
                if(numOfSleepRecord>0)
                {
                    updateMicroActivityArray();
                    sortMicroActivity();
                    Common.saveMicroActivityDiff();
                }
            }
            else if(!isTodayUpdated)
            {
                Common.printToast("updating Today");
                LocalStorage.saveHistory();
                Common.mCloudStorage.saveTodayHistory();
                isTodayUpdated=true;
            }
            Common.updateSleepGraphics();
            Common.updateHistoryGraphics();
            if(isFirstBLESync)
            {
                isFirstBLESync = false;
            }
        }
        else if(Common.appMode==1)
        {
            Common.printToast("<font color=green>"+"Doing the stuff for fresh start mode..."+"</font>");
            Common.printToast("MacAddress: " + Common.macAddress);
        }
    }

    /**
     * Runs every 200 ms while connected. Once the queues are empty, a non-persistent device is
     * scheduled to disconnect after 1300 ms. If work reappears first, that disconnect is
     * cancelled. Persistent devices instead get progress text, and a reconnect when the link is
     * down.
     */
    static void disconnectTimer() {
        Common.printToast("disconnectTimer()");
        if(bleState==BLE_CONNECTED)
        {
            Common.printToast("disconnectTimer():BLE_CONNECTED");
            if(areQueuesEmpty()) {
                Common.printToast("disconnectTimer():BLE_CONNECTED:areQueueEmpty");
                // disconnectRunnable doubles as a flag: non-null means a disconnect is already
                // pending, and the runnable sets it back to null after it runs.
                if(disconnectRunnable==null) {
                    Common.printToast("disconnectTimer():BLE_CONNECTED:areQueueEmpty:disconnectRunnable==null");
                    updateRssi();
                    if(!needPersistentConnect())
                    {
                        // Allow time for data exchange to be queued
                        handler.postDelayed(disconnectRunnable=new Runnable() {

                            @Override
                            public void run() {
                                Common.printToast("Disconnect for completed sync");
                                mConnectedGatt.disconnect();
                                postExchangeDataProcess();
                                disconnectRunnable=null;
                            }
                        }, EMPTY_QUEUE_DETECTION_DELAY);
                    }
                    else
                    {
                        if(needUpdateGraphics)
                        {
                            needUpdateGraphics=false;
                        }
                    }
                }
            }
            else
            {
                Common.printToast("disconnectTimer():BLE_CONNECTED:Queue NOT Empty");
                if(!needPersistentConnect())
                {
                    if(disconnectRunnable!=null)
                    {
                        handler.removeCallbacks(disconnectRunnable);
                        disconnectRunnable=null;
                    }
                }
                else
                {
                    Common.printToast("disconnectTimer():BLE_CONNECTED:UpdateDataExchangeText");
                    // A result of 0% means nothing has finished since the baseline. The command
                    // timeout is rearmed so a stalled exchange still reaches timeoutQueue.
                    if(updateDataExchangeText()==0)
                    {
                        Common.mBLE.setTimeout();
                    }
                }
            }
        }
        else if(needPersistentConnect())
        {
            Common.printToast("attempt reconnect gatt....");
            stopScan();
            mConnectedGatt.connect();
            if(scanMode==SCAN)
            {
                handler.removeCallbacks(mStartRunnable);
                handler.postDelayed(mStartRunnable, SCAN_DELAY);
            }
        }
    }


    /**
     * Each 500 ms timeout with a command outstanding raises cmdRetry and resends the same head.
     * For example, cmdRetry goes 0→1→2→3 over three timeouts, and the fourth (about 2 s without
     * reply) drops the link if work is still pending. Persistent devices then rescan and reconnect
     * after 1 s.
     */
    void timeoutQueue() {
        Log.d("timeoutQueue()","disconnectTimer");
        if(cmdIssued!=CMD_READY&&cmdRetry<MAX_CMD_RETRY)
        {
            cmdRetry++;
        }
        else if(!areQueuesEmpty())
        {
            Common.printToast("Disconnect for max re-try times reached and queue not empty.");
            mConnectedGatt.disconnect();
            mConnectedGatt.close();
            clearQueue();
            stopScan();
            if(needPersistentConnect())
            {
                bleState = BLE_DISCONNECTED;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        startScan();
                        mThreads.add(runNewThread(mConnectGattRunnable)); //a new client: the old one is closed
                    }
                } , SCAN_DELAY);
            }
        }
        else if(!needPersistentConnect())
        {
            Common.printToast("Disconnect for max re-try times reached, with queue empty but need not persistent connect.");
            mConnectedGatt.disconnect();
            mConnectedGatt.close();
        }
        // Runs after every branch. After a teardown the queues are empty, so this only finishes
        // the exchange bookkeeping.
        dispatchQueue();
    }

    /**
     * Replaces any pending timeout with one new timeoutQueueRunnable, so at most one command
     * timeout is armed at a time.
     */
    void setTimeout() {
        handler.removeCallbacks(timeoutQueueRunnable);
        handler.postDelayed(timeoutQueueRunnable  = new Runnable()  {
            @Override
            public void run()
            {
                timeoutQueue();
            }
        }, MAX_CMD_DELAY);
    }

    /**
     * Total pending operations across the four queues, counted in a short.
     */
    static short numPendingInQueue() {
        short queueSize=0;
        queueSize=(short) characteristicWriteFED1DataQueue.size();
        queueSize+=characteristicWriteFED2DataQueue.size();
        queueSize+=characteristicReadDataQueue.size();
        queueSize+=descriptorWriteQueue.size();

        return queueSize;
    }

    /**
     * Baseline for the progress percentage. It is reset to the pending count after every enqueue
     * and after FED2 queues its queries.
     */
    static short maxNumPendingInQueue;

    public static void updateMaxNumPendingInQueue() {
        maxNumPendingInQueue=numPendingInQueue();
    }

    /**
     * Percentage of the baseline already drained, using integer arithmetic and clamped to 0–100.
     * For example, with a baseline of 40 and 10 pending, 100 − 10·100/40 = 75%. Returns 0 and
     * shows no percentage when the baseline is 0.
     */
    public static short updateDataExchangeText() {
        short percentDone=0;
        if(maxNumPendingInQueue!=0)
        {
            percentDone = (short) (100-numPendingInQueue()*100/maxNumPendingInQueue);
            if(percentDone>=100)
            {
                percentDone=100;
            }
            else if(percentDone<0)
            {
                percentDone=0;
            }
            MainActivity.setSyncText(Common.mActivity.getString(R.string.B_DATA_EXCHANGING)+"\n("+percentDone+"%)");
        }
        else
        {
            MainActivity.setSyncText(Common.mActivity.getString(R.string.B_DATA_EXCHANGING));
        }
        return percentDone;
    }

    /**
     * Sets the status text on the UI thread, with colours chosen by which resource string it
     * contains: green for connected, reconnected or syncing; red for disconnected, last-sync,
     * last-connection or reconnecting; a fixed dark background otherwise. The green group is
     * tested first.
     */
    public static void drawSyncText(final String textToDraw) {
        Common.mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(textToDraw.contains(Common.mActivity.getString(R.string.B_RECONNECTED)) ||
                        textToDraw.contains(Common.mActivity.getString(R.string.B_CONNECTED)) ||
                        textToDraw.contains(Common.mActivity.getString(R.string.B_SYNCING))
                        )
                {
                    MainActivity.setSyncTextBgColor("#00FF00");
                    MainActivity.setSyncTextColor("#000000");
                }
                else if (textToDraw.contains(Common.mActivity.getString(R.string.B_DISCONNECTED_ON_)) ||
                        textToDraw.contains(Common.mActivity.getString(R.string.B_LAST_SYNC_ON_)) ||
                        textToDraw.contains(Common.mActivity.getString(R.string.B_LAST_CONNECTION_)) ||
                        textToDraw.contains(Common.mActivity.getString(R.string.B_RECONNECTING_)))
                {
                    MainActivity.setSyncTextBgColor("#FF0000");
                    MainActivity.setSyncTextColor("#FFFFFF");
                }
                else
                {
                    MainActivity.setSyncTextBgColor("#520F3D");
                    MainActivity.setSyncTextColor("#FFFFFF");
                }
                MainActivity.setSyncText(textToDraw);
            }
        });
    }

    /**
     * Stores one dated history packet. Bits 1–7 of byte 18 plus 2015 give the year; its low bit is
     * ORed in as bit 3 with bits 5–7 of byte 17 plus one for the month; bits 0–4 plus one give the
     * day. For example, byte 17 = 0x4A gives month bits 2+1=3 and day 10+1=11 when byte 18's low
     * bit is 0. Invalid dates are dropped.
     */
    private void insertHistoryAndSort(byte[] dataRow) {
        String tempDate = String.format("%04d-%02d-%02d", (dataRow[18]>>1)+2015,((dataRow[18]&1)<<3)|(((dataRow[17]>>5)&7)+1), (dataRow[17]&31)+1);
        Common.printToast("insertHistoryAndSort date: 0x" + Integer.toHexString(dataRow[17])+Integer.toHexString(dataRow[18]) + ":" + tempDate + ";"+ new String(Hex.encodeHex(dataRow)));
        if(!DateUtil.isDateValid(tempDate))
            return;
        byte[] tempByteData=new byte[16];
        System.arraycopy(dataRow,1,tempByteData,0,16);
        // Packets whose copied bytes 5–7 read FF FF 7F are skipped, so no row is stored for them.
        if(tempByteData[5]==(byte)0xFF&&tempByteData[6]==(byte)0xFF&&tempByteData[7]==(byte)0x7F)
        {
            return;
        }
        int index=findHistoryIndexByDate(tempDate);
        if(index!=-1)
        {
            Common.history.set(index,new History(tempDate,tempByteData));
        }
        else {
            Common.history.add(new History(tempDate,tempByteData));
        }
    }

    /**
     * Stores a history packet of the undated layout. The header is a days-back index, so header 0
     * becomes yesterday and header n becomes n+1 days ago. The list is then re-sorted.
     */
    private void insertHistoryAndSort_old(byte[] dataRow, int tempAddDay) {
        String tempDate = new SimpleDateFormat("yyyy-MM-dd").format(DateUtil.addDays(Calendar.getInstance().getTime(),-(tempAddDay+1)));

        byte[] tempByteData=new byte[16];
        System.arraycopy(dataRow,1,tempByteData,0,16);

        int index=findHistoryIndexByDate(tempDate);
        if(index!=-1)
        {
            Common.history.set(index,new History(tempDate,tempByteData));
        }
        else {
            Common.history.add(new History(tempDate,tempByteData));
        }
        sortHistory();
    }

    /**
     * Linear search by exact date string. Returns -1 when the date is absent, which callers treat
     * as append.
     */
    private int findHistoryIndexByDate(String date) {
        for(int i=0;i< Common.history.size();i++)
        {
            if(date.equals(Common.history.get(i).date))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sorts history oldest first by parsing each yyyy-MM-dd date inside the comparator.
     */
    public static void sortHistory() {
        Collections.sort(Common.history, new Comparator<History>() {
            @Override
            public int compare(History t1, History t2) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Date d1 = null;
                try {
                    d1 = format.parse(t1.date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Date d2 = null;
                try {
                    d2 = format.parse(t2.date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                return d1.compareTo(d2);
            }
        });

    }

    /**
     * Folds the undated sleep buffer into per-day arrays. Entry i belongs to the 10-minute slot
     * i·10 minutes before curTimeObj. For example, with curTimeObj at 14:30, i = 3 is 14:00, which
     * is slot 14·6+0 = 84 of that day. Entries with both bit 15 and the low byte all set are
     * skipped.
     */
    private static void updateMicroActivityArray() {
        if(!isSpec2Device())
        {
            for(int i = 0; i < numOfSleepRecord; i++)
            {
                if((dataMicroActivityRaw[i]&0x80FF)==(0x80FF))
                {
                    continue;
                }
                Date tempDate = DateUtil.addMins(curTimeObj, -i * 10);
                int sleepHour = DateUtil.getHourOfDay(tempDate);
                int sleepMin = DateUtil.getMinute(tempDate);

                String tempDateString = Common.dateFormat.format(tempDate);
                int tfIndex = findMicroActivityIndexByDateTime(tempDateString);
                if (tfIndex != -1) {
                    short[] tempMData = Common.microActivity.get(tfIndex).mData;
                    // hour·6 + minute/10 maps a time of day to its slot, from 0 at 00:00 to 143 at
                    // 23:50.
                    tempMData[sleepHour * 6 + sleepMin / 10] = dataMicroActivityRaw[i];
                    Common.microActivity.set(tfIndex, new MicroActivity(tempDateString, tempMData));
                } else {
                    short[] tempMData = new short[SINGLE_DAY_SLEEP_RECORD_SIZE];
                    for (int j = 0; j < tempMData.length; j++) {
                        tempMData[j] = 0;
                    }
                    tempMData[sleepHour * 6 + sleepMin / 10] = dataMicroActivityRaw[i];
                    Common.microActivity.add(new MicroActivity(tempDateString, tempMData));
                }
            }
        }
    }

    private static int findMicroActivityIndexByDateTime(String date) {
        for(int i=0;i< Common.microActivity.size();i++)
        {
            if(date.equals(Common.microActivity.get(i).date))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sorts sleep days oldest first, with the same date parsing as sortHistory.
     */
    public static void sortMicroActivity() {
        Common.printToast("sortMicroActivity()");
        Collections.sort(Common.microActivity, new Comparator<MicroActivity>() {
            @Override
            public int compare(MicroActivity t1, MicroActivity t2) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Date d1 = null;
                try {
                    d1 = format.parse(t1.date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Date d2 = null;
                try {
                    d2 = format.parse(t2.date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                return d1.compareTo(d2);
            }
        });

    }

    /**
     * Decodes one FED1 reply. Bit 7 of the header marks sleep data, and anything else is history.
     * The layout with date fields reads the date from the packet, while the other layout uses the
     * header as a days-back index. Single-byte and null payloads are ignored.
     */
    private void didUpdateValue_0xFED1(byte[] dataBuffer) {
        if(dataBuffer==null)
        {
            return;
        }
        final byte[] value = new byte[dataBuffer.length];
        final short dataLength = (short) dataBuffer.length;
        if (dataLength == 1) {
            return;
        } else {
            System.arraycopy(dataBuffer, 0, value, 0, dataLength);

            final int header = Common.b2i(value[0]);
            Common.printToast("" + new String(Hex.encodeHex(value)));

            // Sleep packets are posted to the Handler, so changes to the shared sleep lists happen
            // on its thread in arrival order.
            if ((header&0x80)!=0) {
                if(isSpec2Device())
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Common.printToast("value: " + new String(Hex.encodeHex(value)));
                            boolean isToday=false;
                            // A new header byte starts a new query, and only then is the date
                            // decoded from bytes 2–3 with the same packing as history.
                            if(sleepheader!=value[0])
                            {
                                sleepheader=value[0];
                                sleepDate = String.format("%04d-%02d-%02d", (Common.b2i(value[3])>>1)+2015,((Common.b2i(value[3])&1)<<3)|(((Common.b2i(value[2])>>5)&7)+1), (Common.b2i(value[2])&31)+1);
                            }
                            Common.printToast("didFED1(sleep) date: " + sleepDate);

                            if(!DateUtil.isDateValid(sleepDate))
                                return;

                            int tfIndex = 0;
                            MicroActivity tempMAValue = null;
                            for (MicroActivity tempInnerMAValue : Common.microActivity ) {
                                if(tempInnerMAValue.date.equals(sleepDate)) {
                                    tfIndex = Common.microActivity.indexOf(tempInnerMAValue);
                                    tempMAValue = tempInnerMAValue;
                                    break;
                                }
                            }
                            if(tempMAValue==null)
                            {
                                short[] tempMData = new short[SINGLE_DAY_SLEEP_RECORD_SIZE];
                                for (int j = 0; j < SINGLE_DAY_SLEEP_RECORD_SIZE; j++) {
                                    tempMData[j] = 0;
                                }
                                tempMAValue=new MicroActivity(sleepDate,tempMData);
                                Common.microActivity.add(tempMAValue);
                                tfIndex = Common.microActivity.indexOf(tempMAValue);

                            }
                            // Byte 1 is the starting slot plus one. When it is 0 the packet also
                            // carries the date, so values start at offset 4 instead of 2. For
                            // example, byte 1 = 10 with a 20-byte packet stores 9 little-endian
                            // pairs into slots 9–17, which matches the 9-slot step in
                            // didUpdateValue_0xFED2.
                            int dataOffset = 2;
                            int done = 0;

                            if(value[1]==0)
                            {
                                dataOffset = 4;
                            }
                            int currentSlot=0;
                            // For today's date, slots at or after the current 10-minute slot are
                            // written as 0, since that time has not finished yet.
                            if(sleepDate.equals(new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime())))
                            {
                                isToday=true;
                                currentSlot=Integer.valueOf(new SimpleDateFormat("HH").format(Calendar.getInstance().getTime()))*6+Integer.valueOf(new SimpleDateFormat("mm").format(Calendar.getInstance().getTime()))/10;
                            }
                            while (dataOffset + 1 < value.length) {
                                int slot = done + (Common.b2i(value[1])==0?0:Common.b2i(value[1])-1);
                                // Stops at the end of the 144-slot day, so a large starting slot
                                // cannot write outside the array.
                                if(slot < 0 || slot >= tempMAValue.mData.length)
                                {
                                    break;
                                }
                                if(isToday==false)
                                {
                                    tempMAValue.mData[done + (Common.b2i(value[1])==0?0:Common.b2i(value[1])-1)] = (short)((value[dataOffset])&0xFF |((value[dataOffset+1]&0xFF)<<8));
                                }
                                else
                                {
                                    if(done + (Common.b2i(value[1])==0?0:Common.b2i(value[1])-1)<currentSlot)
                                        tempMAValue.mData[done + (Common.b2i(value[1])==0?0:Common.b2i(value[1])-1)] = (short)((value[dataOffset])&0xFF |((value[dataOffset+1]&0xFF)<<8));
                                    else
                                        tempMAValue.mData[done + (Common.b2i(value[1])==0?0:Common.b2i(value[1])-1)] = 0;
                                }
                                Common.printToast(Integer.toHexString(currentSlot)+":"+sleepDate+":_m.mData="+Integer.toHexString(done + (Common.b2i(value[1])==0?0:Common.b2i(value[1])-1)) + ":" + Integer.toHexString(tempMAValue.mData[done + (Common.b2i(value[1])==0?0:Common.b2i(value[1])-1)]));
                                done++;
                                dataOffset = dataOffset + (1+1);
                            }
                            Common.microActivity.set(tfIndex, tempMAValue);
                        }
                    });
                }
                else
                {
                    // For the undated layout, the start index is byte 1 shifted left 7 plus the
                    // low 7 bits of byte 0. Bytes are taken from the end of the packet back to
                    // index 2. For example, a 20-byte packet with start 1 fills entries 1–18,
                    // which matches the 18-entry step. Each is stored as 0x8000 | value, with 0
                    // raised to 1 so the entry reads as present.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            int sleepDiffIndex=((value[1]&0xFF)<<7)+(value[0]&0x7F);
                            if(sleepDiffIndex < numOfSleepRecord)
                            {
                                for (int dataIndex = dataLength-1; dataIndex >= 2 && dataMicroActivityRaw != null && sleepDiffIndex < dataMicroActivityRaw.length; dataIndex--) {
                                    int tempDataValue=(Common.b2i(value[dataIndex]));
                                    if(tempDataValue==0)
                                    {
                                        tempDataValue=1;
                                    }
                                    dataMicroActivityRaw[sleepDiffIndex] = (short)(0x8000|tempDataValue&0xFF);
                                    sleepDiffIndex++;
                                }
                            }
                        }
                    });
                }
            }
            else
            {
                // History packets: the dated layout carries its own date. The undated layout
                // accepts only headers below 30, the same cap applied to step queries.
                if(isSpec2Device())
                {
                    insertHistoryAndSort(value);
                }
                else if(header < 30)
                {
                    insertHistoryAndSort_old(value,header);
                }
            }

        }
    }

    /**
     * Decodes the FED2 status (at least 6 bytes). Steps are a 24-bit little-endian value in bytes
     * 0–2, exercise time bytes 3–4, history days byte 5. Then all pending work is cleared and one
     * step query per day plus the sleep queries are queued. For example, byte 5 = 7 with
     * maxHistoryReadDay = 3 gives 3 history queries.
     */
    private void didUpdateValue_0xFED2(byte[] dataBuffer) {
        if(dataBuffer==null)
        {
            return;
        }

        if(dataBuffer.length<6)
        {
            return;
        }
        byte temp [] = new byte[dataBuffer.length];
        System.arraycopy(dataBuffer, 0, temp, 0, dataBuffer.length);
        Common.printToast("" + new String(Hex.encodeHex(temp)));
        steps = Common.b2i(temp[0]) + (Common.b2i(temp[1])<<8) + (Common.b2i(temp[2])<<16);

        if(GoogleFit.GoogleFitRTBLE)
        {
            GoogleFit.processRTBLE(steps);
        }
        exerciseTime = (short) (Common.b2i(temp[3]) + (Common.b2i(temp[4])<<8));
        // Read count of the days for which step data is available
        if(maxHistoryReadDay==-1)
        {
            numOfHistoryRecord = Common.b2i(temp[5]);
        }
        else
        {
            numOfHistoryRecord = (maxHistoryReadDay<Common.b2i(temp[5]))?maxHistoryReadDay:Common.b2i(temp[5]);
        }
        Common.printToast("num of history records: " +numOfHistoryRecord);

        // Read count of the days for which sleep data is available
        if(temp.length>6)
        {
            if(!needPersistentConnect()) {
                numOfSleepRecord = Common.b2i(temp[6]) + (Common.b2i(temp[7]) << 8);
            }
            else
            {
                numOfSleepRecord = Common.b2i(temp[6])*SINGLE_DAY_SLEEP_RECORD_SIZE;
            }
        }
        else
        {
            numOfSleepRecord=0;
            Common.printToast("<font color=blue>length of FED2 msg less than or equal to six detected, set daysofSleep = 0</font>");
        }
        Common.printToast("sleep record num1: " +numOfSleepRecord);
        if(numOfSleepRecord>(maxSleepReadDay*SINGLE_DAY_SLEEP_RECORD_SIZE))
            numOfSleepRecord=maxSleepReadDay*SINGLE_DAY_SLEEP_RECORD_SIZE;
        if(numOfSleepRecord==0) {
            numOfSleepRecord = SINGLE_DAY_SLEEP_RECORD_SIZE;
        }

        Common.printToast("sleep record num2: " +numOfSleepRecord);
        if(numOfSleepRecord>0)
            dataMicroActivityRaw = new short[numOfSleepRecord];
        else
            dataMicroActivityRaw = null;

        // Drops whatever was pending, including this FED2 read, so the exchange restarts from the
        // fresh query list. The first writeFED1 below then goes out directly because the queues
        // are empty.
        clearQueue();

        if(numOfHistoryRecord>0)
        {
            if(numOfHistoryRecord>30)
                numOfHistoryRecord=30;
            for (byte numofDaysProcessed = 0; numofDaysProcessed < numOfHistoryRecord; numofDaysProcessed++) {
                issueStepQueryForDaysBeforeYesterday(numofDaysProcessed);
            }
        }
        int sleepRecordDelta;
        if(isSpec2Device())
        {
            sleepRecordDelta=9;
        }
        else
        {
            sleepRecordDelta=18;
        }
        // For the dated layout, today is requested from slot 0 up to the current slot in steps of
        // 9, and each earlier day from 0 to 144 in steps of 9. For example, at 10:35 the current
        // slot is 63, giving 7 queries for today (0–54) and 17 per past day.
        if(isSpec2Device())
        {
            if(numOfSleepRecord>0)
            {
                Calendar calendar = Calendar.getInstance();
                int currentSlot=calendar.get(Calendar.HOUR_OF_DAY)*6+calendar.get(Calendar.MINUTE)/10;
                if(maxSleepReadDay>0)
                {
                    for(int i=0;i<currentSlot;i+=sleepRecordDelta)
                    {
                        issueSleepQueryForPosition(0,i);	//query by days before today and 10-min slot position
                    }
                }
                for(int i=1;i<maxSleepReadDay+1;i++)
                {
                    for (int n = 0; n < SINGLE_DAY_SLEEP_RECORD_SIZE+1; n+=sleepRecordDelta) {
                        issueSleepQueryForPosition(i,n);
                    }
                }

            }
        }
        else
        {
            // For the undated layout, positions 0, 18, 36, … up to numOfSleepRecord; 144 entries
            // give 8 queries.
            if (numOfSleepRecord > 0) {
                for (int n = 0; n < numOfSleepRecord; n+=sleepRecordDelta) {
                    issueSleepQueryForPosition_old((short)n);
                }
            }
        }
        // Resets the progress baseline to the full query set just queued.
        maxNumPendingInQueue=numPendingInQueue();
    }

    /**
     * Builds today's row from steps, exercise time and stride length in centimetres: sLength as is
     * when distUnit is -128, otherwise times 0.62137. For example, 0.75 becomes 75 cm or 46 cm.
     * The row replaces a same-date row only when its bytes differ, and isTodayUpdated records
     * whether a save is needed.
     */
    static void updateTodayHistoryArray() {
        Common.printToast("updateTodayHistoryArray");
        float distInM = (Common.mSetting.distUnit==-128)?Common.mSetting.sLength:Common.mSetting.sLength*0.62137f;
        int distInCm = (int) (distInM*100);
        Common.curHistory = new History(steps,exerciseTime,distInCm);
        if(Common.history.size()!=0)
        {
            boolean found=false;
            for(int n=0;n<Common.history.size();n++)
            {
                if(Common.history.get(n).date.equals(Common.curHistory.date))
                {
                    found=true;
                    if(Arrays.equals(Common.history.get(n).hData,Common.curHistory.hData))
                    {
                        isTodayUpdated=true;
                    }
                    else
                    {
                        isTodayUpdated=false;
                        Common.history.set(n,Common.curHistory);
                    }
                    break;
                }
            }
            if(!found)
                Common.history.add(Common.curHistory);
            sortHistory();
        }
        else
            Common.history.add(Common.curHistory);
    }

    /**
     * Packet 0x09 with hour mod 12 and minute. For example, 13:05 sends {0x09, 1, 5}.
     */
    public static void updateAnalogClock(int hour, int minute) {
        writeFED2(new byte[] {0x09,(byte)((hour%12)),(byte)minute});
    }

    /**
     * Sends the alarm only while connected: a zero byte, 0x80 when the alarm is on, then alarmTime
     * high byte and low byte. Non-persistent devices only get a note that it waits for the next
     * sync.
     */
    public static void updateAlarm() {
        if(bleState!=BLE_CONNECTED)
        {
            if(!needPersistentConnect())
            {
                Common.printToast("Alarm will be updated on next sync.");
            }
        }
        else
        {
            BLE.writeAlarm(new byte[] {
                    0x00,
                    (byte)(Common.mSetting.alarmOn!=0?0x80:0x00),
                    (byte)(Common.mSetting.alarmTime>>8&0xFF),
                    (byte)(Common.mSetting.alarmTime&0xFF)
            });
        }
    }

    /**
     * Move reminder packet with opcode 0x07 and the low 48 bits of Common.mSetting.move, most
     * significant byte first. When bit 0 of reminderOn is clear, the six value bytes are zero.
     * Written through the queue whatever the connection state.
     */
    public static void updateReminderMove() {
        byte[] reminderValues=new byte[7];
        if((Common.mSetting.reminderOn&1)==1)
        {
            long tempReminder=Common.mSetting.move;
            reminderValues[0]=0x07;
            reminderValues[1]=(byte)(tempReminder>>40&0xFF);
            reminderValues[2]=(byte)(tempReminder>>32&0xFF);
            reminderValues[3]=(byte)(tempReminder>>24&0xFF);
            reminderValues[4]=(byte)(tempReminder>>16&0xFF);
            reminderValues[5]=(byte)(tempReminder>>8&0xFF);
            reminderValues[6]=(byte)(tempReminder&0xFF);
        }
        else
        {
            reminderValues[0]=0x07;
            reminderValues[1]=0x00;
            reminderValues[2]=0x00;
            reminderValues[3]=0x00;
            reminderValues[4]=0x00;
            reminderValues[5]=0x00;
            reminderValues[6]=0x00;
        }
        Common.mBLE.writeReminder(reminderValues);
    }

    /**
     * Same layout as the move reminder, with opcode 0x06, bit 1 of reminderOn and
     * Common.mSetting.pill.
     */
    public static void updateReminderPill() {
        byte[] reminderValues=new byte[7];
        if((Common.mSetting.reminderOn&2)==2)
        {
            long tempReminder=Common.mSetting.pill;
            reminderValues[0]=0x06;
            reminderValues[1]=(byte)(tempReminder>>40&0xFF);
            reminderValues[2]=(byte)(tempReminder>>32&0xFF);
            reminderValues[3]=(byte)(tempReminder>>24&0xFF);
            reminderValues[4]=(byte)(tempReminder>>16&0xFF);
            reminderValues[5]=(byte)(tempReminder>>8&0xFF);
            reminderValues[6]=(byte)(tempReminder&0xFF);
        }
        else
        {
            reminderValues[0]=0x06;
            reminderValues[1]=0x00;
            reminderValues[2]=0x00;
            reminderValues[3]=0x00;
            reminderValues[4]=0x00;
            reminderValues[5]=0x00;
            reminderValues[6]=0x00;
        }
        Common.mBLE.writeReminder(reminderValues);
    }

    /**
     * Same layout, with opcode 0x05, bit 2 of reminderOn and Common.mSetting.hydrate.
     */
    public static void updateReminderHydrate() {
        byte[] reminderValues=new byte[7];
        if((Common.mSetting.reminderOn&4)==4)
        {
            long tempReminder=Common.mSetting.hydrate;
            reminderValues[0]=0x05;
            reminderValues[1]=(byte)(tempReminder>>40&0xFF);
            reminderValues[2]=(byte)(tempReminder>>32&0xFF);
            reminderValues[3]=(byte)(tempReminder>>24&0xFF);
            reminderValues[4]=(byte)(tempReminder>>16&0xFF);
            reminderValues[5]=(byte)(tempReminder>>8&0xFF);
            reminderValues[6]=(byte)(tempReminder&0xFF);
        }
        else
        {
            reminderValues[0]=0x05;
            reminderValues[1]=0x00;
            reminderValues[2]=0x00;
            reminderValues[3]=0x00;
            reminderValues[4]=0x00;
            reminderValues[5]=0x00;
            reminderValues[6]=0x00;
        }
        Common.mBLE.writeReminder(reminderValues);
    }

    /**
     * Queues all three reminder packets in the order move, pill, hydrate, each built as in the
     * single-reminder methods.
     */
    public static void updateReminder() {
        byte[] reminderValues=new byte[7];
        byte[] reminderValues2=new byte[7];
        byte[] reminderValues3=new byte[7];
        if((Common.mSetting.reminderOn&1)==1)
        {
            long tempReminder=Common.mSetting.move;
            reminderValues[0]=0x07;
            reminderValues[1]=(byte)(tempReminder>>40&0xFF);
            reminderValues[2]=(byte)(tempReminder>>32&0xFF);
            reminderValues[3]=(byte)(tempReminder>>24&0xFF);
            reminderValues[4]=(byte)(tempReminder>>16&0xFF);
            reminderValues[5]=(byte)(tempReminder>>8&0xFF);
            reminderValues[6]=(byte)(tempReminder&0xFF);
        }
        else
        {
            reminderValues[0]=0x07;
            reminderValues[1]=0x00;
            reminderValues[2]=0x00;
            reminderValues[3]=0x00;
            reminderValues[4]=0x00;
            reminderValues[5]=0x00;
            reminderValues[6]=0x00;
        }
        Common.mBLE.writeReminder(reminderValues);
        if((Common.mSetting.reminderOn&2)==2)
        {
            long tempReminder=Common.mSetting.pill;
            reminderValues2[0]=0x06;
            reminderValues2[1]=(byte)(tempReminder>>40&0xFF);
            reminderValues2[2]=(byte)(tempReminder>>32&0xFF);
            reminderValues2[3]=(byte)(tempReminder>>24&0xFF);
            reminderValues2[4]=(byte)(tempReminder>>16&0xFF);
            reminderValues2[5]=(byte)(tempReminder>>8&0xFF);
            reminderValues2[6]=(byte)(tempReminder&0xFF);
        }
        else
        {
            reminderValues2[0]=0x06;
            reminderValues2[1]=0x00;
            reminderValues2[2]=0x00;
            reminderValues2[3]=0x00;
            reminderValues2[4]=0x00;
            reminderValues2[5]=0x00;
            reminderValues2[6]=0x00;
        }
        Common.mBLE.writeReminder(reminderValues2);
        if((Common.mSetting.reminderOn&4)==4)
        {
            long tempReminder=Common.mSetting.hydrate;
            reminderValues3[0]=0x05;
            reminderValues3[1]=(byte)(tempReminder>>40&0xFF);
            reminderValues3[2]=(byte)(tempReminder>>32&0xFF);
            reminderValues3[3]=(byte)(tempReminder>>24&0xFF);
            reminderValues3[4]=(byte)(tempReminder>>16&0xFF);
            reminderValues3[5]=(byte)(tempReminder>>8&0xFF);
            reminderValues3[6]=(byte)(tempReminder&0xFF);
        }
        else
        {
            reminderValues3[0]=0x05;
            reminderValues3[1]=0x00;
            reminderValues3[2]=0x00;
            reminderValues3[3]=0x00;
            reminderValues3[4]=0x00;
            reminderValues3[5]=0x00;
            reminderValues3[6]=0x00;
        }
        Common.mBLE.writeReminder(reminderValues3);
    }

    /**
     * These update methods send only while connected, each as an empty FED2 write. Otherwise
     * non-persistent devices only get a note that the change waits for the next sync.
     */
    public static void updateTraining() {
        if(bleState!=BLE_CONNECTED)
        {
            if(!needPersistentConnect())
            {
                Common.printToast("Training Setting will be updated on next sync.");
            }
        }
        else
        {
            BLE.writeTraining(new byte[] {});
        }
    }

    public static void updateHRMLevel() {
        if(bleState!=BLE_CONNECTED)
        {
            if(!needPersistentConnect())
            {
                Common.printToast("HRM Level will be updated on next sync.");
            }
        }
        else
        {
            BLE.writeHRMLevel(new byte[] {});
        }
    }

    public static void updateMode() {
        if(bleState!=BLE_CONNECTED)
        {
            if(!needPersistentConnect())
            {
                Common.printToast("Mode will be updated on next sync.");
            }
        }
        else
        {
            BLE.writeMode(new byte[] {});
        }
    }

    public static void updateNotificationEnabled() {
        if(bleState!=BLE_CONNECTED)
        {
            if(!needPersistentConnect())
            {
                Common.printToast("Notification enabler will be updated on next sync.");
            }
        }
        else
        {
            BLE.writeNotificationEnabler(new byte[] {});
        }
    }

    /**
     * Each write helper logs its payload in hex and hands it to writeFED2, which queues it behind
     * any pending GATT work.
     */
    void writeReminder(byte[] data) {
        Common.printToast("writeReminder: " + new String(Hex.encodeHex(data)));
        writeFED2(data);

    }

    static void writeAlarm(byte[] data) {
        Common.printToast("writeAlarm: " + new String(Hex.encodeHex(data)));
        writeFED2(data);
    }

    static void writeMode(byte[] data) {
        Common.printToast("writeMode: " + new String(Hex.encodeHex(data)));
        writeFED2(data);

    }

    static void writeHRMLevel(byte[] data) {
        Common.printToast("writeHRMLevel: " + new String(Hex.encodeHex(data)));
        writeFED2(data);
    }

    static void writeTraining(byte[] data) {
        Common.printToast("writeTraining: " + new String(Hex.encodeHex(data)));
        writeFED2(data);
    }

    static void writeNotificationEnabler(byte[] data) {
        Common.printToast("writeNotificationEnabler: 0x" + new String(Hex.encodeHex(data)));
        writeFED2(data);
    }

    public void writeNotification(byte[] data) {
        Common.printToast("Sending BLE Notification: 0x" + new String(Hex.encodeHex(data)));
        writeFED2(data);
    }

    /**
     * Sends the single byte 0xA1 on FED1, the same payload as FED1_A1.
     */
    public static void clearHistoryAndSleepRecord() {
        writeFED1(new byte[] {(byte)0xA1});
    }

    /**
     * Requests the history row for one day index; 0 is the first. Replies arrive as FED1 packets
     * with bit 7 clear.
     */
    void issueStepQueryForDaysBeforeYesterday(byte data) {
        writeFED1(new byte[] {data});

    }

    void issueSleepQueryForPosition_old(short data) {
        writeFED1(new byte[] {});
    }

    /**
     * Requests sleep data for a day offset with bit 7 set and a slot position, so the reply header
     * also has bit 7 set and is decoded as sleep. For example, days 1 and position 9 send {0x81,
     * 0x09}.
     */
    void issueSleepQueryForPosition(int days,int position) {
        writeFED1(new byte[] {(byte)((days | 0x80)),(byte)position});

    }


    /**
     * Enables FED3 notifications locally, then queues the CCCD write through writeDescriptor so it
     * waits its turn.
     */
    public static void setNotify_FED3() {
        if(mConnectedGatt==null)
            return;
        mCharacteristic_FED3 = mConnectedGatt.getService(WRIST_BAND_SERVICE).getCharacteristic(FED3_CHAR);

        mConnectedGatt.setCharacteristicNotification(mCharacteristic_FED3,true);

        BluetoothGattDescriptor descriptor=mCharacteristic_FED3.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);

        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        writeDescriptor(descriptor);
        Common.printToast("----------------------------setNotify_FED3---------------------------------");

    }

    /**
     * Same for the primary heart-rate characteristic. It needs the HRM service to be present on
     * mConnectedGatt.
     */
    public static void setNotify_HRM_1() {
        if(mConnectedGatt==null)
            return;
        mCharacteristic_HRM_1 = mConnectedGatt.getService(HRM_SERVICE).getCharacteristic(HRM_CHAR);

        mConnectedGatt.setCharacteristicNotification(mCharacteristic_HRM_1,true);

        BluetoothGattDescriptor descriptor=mCharacteristic_HRM_1.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);

        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        writeDescriptor(descriptor);
        Common.printToast("----------------------------setNotify_HRM---------------------------------");

    }

    /**
     * Writes the auxiliary CCCD directly on mConnectedAuxGatt, outside the queue, since
     * dispatchQueue only sends on the primary client.
     */
    public static void setNotify_HRM_2() {
        if(mConnectedAuxGatt==null)
            return;
        mCharacteristic_HRM_2 = mConnectedAuxGatt.getService(HRM_SERVICE).getCharacteristic(HRM_CHAR);

        mConnectedAuxGatt.setCharacteristicNotification(mCharacteristic_HRM_2,true);

        BluetoothGattDescriptor descriptor=mCharacteristic_HRM_2.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);

        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mConnectedAuxGatt.writeDescriptor(descriptor);
        Common.printToast("----------------------------setNotify_HRM---------------------------------");

    }

    /**
     * Like setNotify_FED3, but returns quietly when the service or characteristic is missing.
     */
    public static void setNotify_FED1() {
        if(mConnectedGatt==null)
            return;
        BluetoothGattService gattService = mConnectedGatt.getService(WRIST_BAND_SERVICE);
        if(gattService==null)
            return;
        mCharacteristic_FED1 = gattService.getCharacteristic(FED1_CHAR);
        if(mCharacteristic_FED1==null)
            return;

        mConnectedGatt.setCharacteristicNotification(mCharacteristic_FED1,true);

        BluetoothGattDescriptor descriptor = mCharacteristic_FED1.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);

        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        writeDescriptor(descriptor);
        Common.printToast("----------------------------setNotify_FED1---------------------------------");

    }

    public static void setNotify_FED2() {
        if(mConnectedGatt==null)
            return;
        BluetoothGattService gattService = mConnectedGatt.getService(WRIST_BAND_SERVICE);
        if(gattService==null)
            return;
        mCharacteristic_FED2 = gattService.getCharacteristic(FED2_CHAR);
        if(mCharacteristic_FED2==null)
            return;

        mConnectedGatt.setCharacteristicNotification(mCharacteristic_FED2,true);

        BluetoothGattDescriptor descriptor=mCharacteristic_FED2.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);

        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        writeDescriptor(descriptor);
        Common.printToast("----------------------------setNotify_FED2---------------------------------");

    }

    /**
     * Empties all four queues, marks the link ready with no retries, and cancels the pending
     * timeout, so no stale request is resent.
     */
    private static void clearQueue() {
        while(characteristicWriteFED1DataQueue.size()!=0)
        {
            characteristicWriteFED1DataQueue.remove();
        }
        while(characteristicWriteFED2DataQueue.size()!=0)
        {
            characteristicWriteFED2DataQueue.remove();
        }
        while(characteristicReadDataQueue.size()!=0)
        {
            characteristicReadDataQueue.remove();
        }
        while(descriptorWriteQueue.size()!=0)
        {
            descriptorWriteQueue.remove();
        }
        cmdIssued=CMD_READY;
        cmdRetry=0;
        if(timeoutQueueRunnable!=null)
            handler.removeCallbacks(timeoutQueueRunnable);
    }

    /**
     * True only when all four queues are empty, meaning no queued operation is outstanding.
     */
    static boolean areQueuesEmpty() {
        if(characteristicWriteFED1DataQueue.size()==0&&characteristicWriteFED2DataQueue.size()==0&&characteristicReadDataQueue.size()==0&&descriptorWriteQueue.size()==0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * When nothing is pending, the payload is both queued and written at once, and the write
     * callback's queueManager later removes it. Otherwise it waits in the queue. Either way, the
     * progress baseline is reset to the new pending count.
     */
    private static void writeFED1(byte[] data) {
        isDataExchanging=true;
        if(areQueuesEmpty()&& mConnectedGatt!=null&&mCharacteristic_FED1!=null){
            characteristicWriteFED1DataQueue.add(data);
            mCharacteristic_FED1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            mCharacteristic_FED1.setValue(data);
            mConnectedGatt.writeCharacteristic(mCharacteristic_FED1);
            Common.printToast("Direct write to FED1: 0x" + new String(Hex.encodeHex(data)));
        }
        else{
            characteristicWriteFED1DataQueue.add(data);
            Common.printToast("put to WriteFED1DataQueue: 0x" + new String(Hex.encodeHex(data)));
        }
        updateMaxNumPendingInQueue();
    }

    private static void writeFED2(byte[] data) {
        isDataExchanging=true;
        if(areQueuesEmpty()&& mConnectedGatt!=null&&mCharacteristic_FED2!=null){
            characteristicWriteFED2DataQueue.add(data);
            mCharacteristic_FED2.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            mCharacteristic_FED2.setValue(data);
            mConnectedGatt.writeCharacteristic(mCharacteristic_FED2);
            Common.printToast("Direct write to FED2: 0x" + new String(Hex.encodeHex(data)));
        }
        else{
            characteristicWriteFED2DataQueue.add(data);
            Common.printToast("put to WriteFED2DataQueue: 0x" + new String(Hex.encodeHex(data)));
        }
        updateMaxNumPendingInQueue();
    }

    /**
     * Queues a read (1 = FED1, 2 = FED2) and issues it right away when nothing is pending. For
     * non-persistent devices it also records the sync start time for postExchangeDataProcess.
     */
    public void readCharacteristic(int data) {
        isDataExchanging=true;
        if(!needPersistentConnect())
        {
            calendar = Calendar.getInstance();
            SyncStartTime = calendar.getTimeInMillis();
        }
        if(areQueuesEmpty()&& mConnectedGatt!=null){
            characteristicReadDataQueue.add(data);
            if(data==1&&mCharacteristic_FED1!=null) {
                Common.printToast("===============================================================readCharacteristics FED1");
                mConnectedGatt.readCharacteristic(mCharacteristic_FED1);
            }
            else if(data==2&&mCharacteristic_FED2!=null) {
                Common.printToast("===============================================================readCharacteristics FED2");
                mConnectedGatt.readCharacteristic(mCharacteristic_FED2);
            }
        }
        else{
            Common.printToast("===============================================================readCharacteristics non-empty queue");
            characteristicReadDataQueue.add(data);
        }
    }

    /**
     * Same pattern for descriptor writes: queue it, and send it at once only when every queue was
     * empty.
     */
    private static void writeDescriptor(BluetoothGattDescriptor descriptor){
        if(areQueuesEmpty()&& mConnectedGatt!=null){
            descriptorWriteQueue.add(descriptor);					//put the descriptor into the write queue
            mConnectedGatt.writeDescriptor(	descriptorWriteQueue.element() );
        }
        else {
            descriptorWriteQueue.add(descriptor);					//put the descriptor into the write queue
        }
    }

    /**
     * Pushes time and user settings on FED1 while connected or connecting. The dated layout adds
     * year−2015, the 0-based month and day−1 before the goal. Then it records the current
     * 10-minute slot for the undated sleep buffer.
     */
    public static void updatePedometer() {
        Common.printToast("updatePedometer:blestate:"+bleState);
        if(bleState!=BLE_CONNECTED&&bleState!=BLE_CONNECTING)
        {
            if(!needPersistentConnect())
            {
                if(Common.toastEnabled)
                    Common.printToast(Common.mActivity.getString(R.string.B_WRISTBAND_IS_CURRENTLY_DISCONNECTED_));
                else
                    Common.printSysToast(Common.mActivity.getString(R.string.B_WRISTBAND_IS_CURRENTLY_DISCONNECTED_));
            }
        }
        else
        {

            Common.printToast("updating Pedometer...");

            byte[] outByte;
            Calendar calendar = Calendar.getInstance();
            if(isSpec2Device()) {
                outByte = new byte[19];
                // hr24 is ORed into the hour. A value of -128, which updateRssi treats as the
                // 24-hour clock, sets bit 7.
                outByte[0] = (byte) ((calendar.get(Calendar.HOUR_OF_DAY))|Common.mSetting.hr24);
                outByte[1] = (byte) ((calendar.get(Calendar.MINUTE)));
                outByte[2] = (byte) ((calendar.get(Calendar.SECOND)));
                outByte[3] = (byte) (calendar.get(Calendar.YEAR)-2015);
                outByte[4] = (byte) (calendar.get(Calendar.MONTH));
                outByte[5] = (byte) (calendar.get(Calendar.DAY_OF_MONTH)-1);
                Common.printToast(outByte[3]+"-"+outByte[4]+"-"+outByte[5]);
                // The goal spans 23 bits over three bytes, with goalUnit's bit 7 on the top byte.
                // For example, 10000 = 0x2710 sends 0x10, 0x27, then 0x00 plus the unit bit.
                outByte[6] = (byte) ((Common.mSetting.goal & 0x000000FF));
                outByte[7] = (byte) ((Common.mSetting.goal & 0x0000FF00) >> 8);
                outByte[8] = (byte) ((Common.mSetting.goalUnit&0x80)|((Common.mSetting.goal & 0x007F0000) >> 16));    //bit7:goalunit    0x80
                int tempDist = (int) ((Common.mSetting.distUnit == -128)?(Common.mSetting.sLength*100f):(Common.mSetting.sLength*0.62137f)*100f);
                outByte[9] = (byte) (tempDist & 0xFF);
                outByte[10] = (byte) (tempDist >> 8 & 0xFF);
                int stepCalScaled10= Common.mSetting.findCalPerStep();
                outByte[11] = (byte) (stepCalScaled10 & 0xFF);
                outByte[12] = (byte) (stepCalScaled10 >> 8 & 0xFF);
                outByte[13] = (byte) (stepCalScaled10 >> 16 & 0xFF);
                // Calories per step fills 31 bits, and distUnit is ORed into bit 7 of the top
                // byte. The BMR follows in three little-endian bytes.
                outByte[14] = (byte) ((stepCalScaled10 >> 24 & 0x7F)|Common.mSetting.distUnit);               //bit7:distunit
                int tempBMR = Common.mSetting.findBMR();
                outByte[15] = (byte) (tempBMR & 0xFF);
                outByte[16] = (byte) (tempBMR >> 8 & 0xFF);
                outByte[17] = (byte) (tempBMR >> 16 & 0xFF);
                outByte[18] = (byte) (Common.mSetting.goalAlert & 0xFF);
            }
            else {
                outByte = new byte[16];
                outByte[0] = (byte) ((calendar.get(Calendar.HOUR_OF_DAY))|Common.mSetting.hr24);
                outByte[1] = (byte) ((calendar.get(Calendar.MINUTE)));
                outByte[2] = (byte) ((calendar.get(Calendar.SECOND)));
                outByte[3] = (byte) (Common.mSetting.goal & 0x000000FF);
                outByte[4] = (byte) ((Common.mSetting.goal & 0x0000FF00) >> 8);
                outByte[5] = (byte) ((Common.mSetting.goalUnit&0x80)|((Common.mSetting.goal & 0x007F0000) >> 16));    //bit7:goalunit    0x80
                int tempDist = (int) ((Common.mSetting.distUnit == -128)?(Common.mSetting.sLength*100f):(Common.mSetting.sLength*0.62137f)*100f);
                outByte[6] = (byte) (tempDist & 0xFF);
                outByte[7] = (byte) (tempDist >> 8 & 0xFF);
                int stepCalScaled10= Common.mSetting.findCalPerStep();
                outByte[8] = (byte) (stepCalScaled10 & 0xFF);
                outByte[9] = (byte) (stepCalScaled10 >> 8 & 0xFF);
                outByte[10] = (byte) (stepCalScaled10 >> 16 & 0xFF);
                outByte[11] = (byte) ((stepCalScaled10 >> 24 & 0x7F)|Common.mSetting.distUnit);               //bit7:distunit
                int tempBMR = Common.mSetting.findBMR();
                outByte[12] = (byte) (tempBMR & 0xFF);
                outByte[13] = (byte) (tempBMR >> 8 & 0xFF);
                outByte[14] = (byte) (tempBMR >> 16 & 0xFF);
                outByte[15] = (byte) (Common.mSetting.goalAlert & 0xFF);
            }
            Common.printToast("updatePedometer: 0x" + new String(Hex.encodeHex(outByte)));
            writeFED1(outByte);

            if(!needPersistentConnect())
            {
                if(Common.toastEnabled)
                    Common.printToast(Common.mActivity.getString(R.string.B_SETTING_HAS_BEEN_WRITTEN));
                else
                    Common.printSysToast(Common.mActivity.getString(R.string.B_SETTING_HAS_BEEN_WRITTEN));
            }
            // Floors the time to its 10-minute slot. For example, 14:37 gives slot 14·6+3 = 87 and
            // the time 14:30:00, which updateMicroActivityArray counts back from.
            curTimeSlot = calendar.get(Calendar.HOUR_OF_DAY)*6+calendar.get(Calendar.MINUTE)/10;
            String curSlotTimeString = calendar.get(Calendar.YEAR)+"-"+String.format("%02d",calendar.get(Calendar.MONTH)+1)+"-"+String.format("%02d",calendar.get(Calendar.DAY_OF_MONTH))+" "+calendar.get(Calendar.HOUR_OF_DAY)+":"+String.valueOf(calendar.get(Calendar.MINUTE)-calendar.get(Calendar.MINUTE)%10)+":00";
            Common.printToast("curTimeSlotString: " + curSlotTimeString);
            try {
                curTimeObj = Common.dateTimeFormat.parse(curSlotTimeString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends every setting in one pass: notification enabler, time and profile, alarm, mode,
     * reminders, HRM level, training. Each write is queued in that order.
     */
    public static void updatePedometer2() {
        Common.printToast("updatePedometer2");
        updateNotificationEnabled();
        updatePedometer();
        updateAlarm();
        updateMode();
        updateReminder();
        updateHRMLevel();
        updateTraining();

    }

    /**
     * Decides by Common.deviceName, then by the saved name. When no name is known at all, it
     * returns true, so an unknown device keeps the link open.
     */
    public static boolean needPersistentConnect() {
        if(Common.deviceName!=null)
        {
            for(String deviceName:needPersistentDeviceList)
            {
                if(Common.deviceName.contains(deviceName))
                {
                    return true;
                }
            }
        }
        else if(Common.mPhoneSetting!=null)
        {
            if(Common.mPhoneSetting.deviceName!=null)
            {
                for(String deviceName:needPersistentDeviceList)
                {
                    if(Common.mPhoneSetting.deviceName.contains(deviceName))
                    {
                        return true;
                    }
                }
            }
            else
            {
                return true;
            }
        }
        else
        {
            return true;
        }
        return false;
    }

    public static boolean isValidHRMDevice(String devicename) {
        if(devicename==null)
            return false;
        for(String deviceName:validHRMDeviceNames)
        {
            if(devicename.contains(deviceName))
                return true;
        }
        return false;
    }

    public static boolean isValidPrimaryDevice(String devicename) {
        if(devicename==null)
            return false;
        for(String deviceName:validPrimaryDeviceNames)
        {
            if(devicename.contains(deviceName))
                return true;
        }
        return false;
    }

    public static boolean isValidAuxDevice(String devicename) {
        if(devicename==null)
            return false;
        for(String deviceName:validAuxDeviceNames)
        {
            if(devicename.contains(deviceName))
                return true;
        }
        return false;
    }

    public static boolean isPersistentConnectDevice(String devicename) {
        if(devicename==null)
            return false;
        for(String deviceName:needPersistentDeviceList)
        {
            if(devicename.contains(deviceName))
                return true;
        }
        return false;
    }

    public static boolean isNonPersistentConnectDevice(String devicename) {
        if(devicename==null)
            return false;
        for(String deviceName:needNotPersistentDeviceList)
        {
            if(devicename.contains(deviceName))
                return true;
        }
        return false;
    }

    /**
     * Name-based versions of the layout checks, for callers that pass a specific device name.
     */
    public static boolean isSpec2Device(String devicename) {
        if(devicename==null)
            return false;
        for(String deviceName:spec2DeviceList)
        {
            if(devicename.contains(deviceName))
                return true;
        }
        return false;
    }

    public static boolean isSpec3Device(String devicename) {
        if(devicename==null)
            return false;
        for(String deviceName:spec3DeviceList)
        {
            if(devicename.contains(deviceName))
                return true;
        }
        return false;
    }

    /**
     * Same test on the current or saved device name. Unlike needPersistentConnect, it returns
     * false when no name is known.
     */
    public static boolean isSpec2Device() {
        if(Common.deviceName!=null)
        {
            for(String deviceName:spec2DeviceList)
            {
                if(Common.deviceName.contains(deviceName))
                {
                    return true;
                }
            }
        }
        else
        {
            if(Common.mPhoneSetting!=null&&Common.mPhoneSetting.deviceName!=null)
            {
                for(String deviceName:spec2DeviceList)
                {
                    if(Common.mPhoneSetting.deviceName.contains(deviceName))
                    {
                        return true;
                    }
                }
            }
            else
            {
                return false;
            }
        }
        return false;
    }

    public static boolean isSpec3Device() {
        if(Common.deviceName!=null)
        {
            for(String deviceName:spec3DeviceList)
            {
                if(Common.deviceName.contains(deviceName))
                {
                    return true;
                }
            }
        }
        else {
            if(Common.mPhoneSetting!=null&&Common.mPhoneSetting.deviceName!=null)
            {
                for(String deviceName:spec3DeviceList)
                {
                    if(Common.mPhoneSetting.deviceName.contains(deviceName))
                    {
                        return true;
                    }
                }
            }
            else
            {
                return false;
            }
        }
        return false;
    }

    /**
     * On the UI thread. With mRssi 0 the session has ended: appMode 1 opens the connected dialog,
     * while other modes save the device and a UTC lastSyncTime and start the cloud. The banner
     * then shows "disconnected on" or "last sync on" with a 24-hour or 12-hour time chosen by
     * hr24. Any other RSSI shows connected or syncing.
     */
    public static void updateRssi() {
        Common.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRssi == 0) {					//disconnected state
                    SimpleDateFormat df=null;
                    if(Common.mSetting.hr24==-128) {
                        df = new SimpleDateFormat("HH:mm dd/MM",Locale.US);
                    }
                    else {
                        df = new SimpleDateFormat("hh:mm aa dd/MM",Locale.US);
                    }
                    Date curDate = Calendar.getInstance().getTime();
                    String curTimeString=df.format(curDate);
                    if (Common.appMode == 1) {
                        Common.setConnectedDialog();
                    }
                    else
                    {
                        Common.mPhoneSetting.macAddress = Common.macAddress;
                        Common.mPhoneSetting.deviceName = Common.deviceName;
                        LocalStorage.savePhoneSetting();
                        Common.oldLastSyncTime=Common.mSetting.lastSyncTime;
                        SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        df2.setTimeZone(TimeZone.getTimeZone("UTC"));//Use UTC here
                        Common.mSetting.lastSyncTime = df2.format(curDate);
                        Common.saveSetting();
                        CloudStorage.initCloud();
                    }
                    if(needPersistentConnect())
                    {
                        drawSyncText(Common.mActivity.getString(R.string.B_DISCONNECTED_ON_) + curTimeString);
                    }
                    else
                    {
                        drawSyncText(Common.mActivity.getString(R.string.B_LAST_SYNC_ON_) + curTimeString);
                    }
                }
                else {
                    if(needPersistentConnect()) {
                        drawSyncText(Common.mActivity.getString(R.string.B_CONNECTED));
                    }
                    else {
                        drawSyncText(Common.mActivity.getString(R.string.B_SYNCING));
                    }
                }
            }
        });
    }

    Runnable CreateNewDeviceDialogRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            CreateNewDeviceDialog();
        }
    };

    /**
     * Asks how to handle a newly connected wristband. It is not cancelable and starts with the
     * first choice selected. The checked index is read from the list when OK is pressed.
     */
    void CreateNewDeviceDialog() {
        new AlertDialog.Builder(Common.mActivity)
                .setTitle(R.string.B_DIALOG_SWITCHING_TO_ANOTHER_WRISTBAND_)
                .setSingleChoiceItems(bleDialogChoices, 0, null)
                .setCancelable(false)
                .setPositiveButton(R.string.DIALOG_OK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                                int selectedWhich=((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                Common.printToast("Before processWristbandChange");
                                processWristbandChange(selectedWhich);
                            }
                        }
                ).show();
    }

    /**
     * Applies the chosen action once Auth.getLid returns. Reload chains cloud settings, then
     * history, then sleep, saving locally after each. Update uploads local data, and reset deletes
     * cloud and local records. Update and reset both send the clear-records command to the band.
     */
    void processWristbandChange(final int selectedWhich) {
        Auth mAuth=Auth.mAuth;
        String lid=Auth.lid;
        if(selectedWhich==0)	//RELOAD
        {
            Common.mPhoneSetting.macAddress = Common.macAddress;
            Common.mPhoneSetting.deviceName = Common.deviceName;
            LocalStorage.savePhoneSetting();
            final Runnable updateSleepAndSaveLocalRunnable=new Runnable() {
                @Override
                public void run() {
                    Common.updateSleepGraphics();
                    LocalStorage.saveMicroActivity();
                }
            };
            final Runnable updateHistoryAndSaveLocalRunnable=new Runnable() {
                @Override
                public void run() {
                    Common.mCloudStorage.loadMicroActivity(updateSleepAndSaveLocalRunnable);
                    Common.updateHistoryGraphics();
                    LocalStorage.saveHistory();
                }
            };
            final Runnable afterLoadSettingRunnable=new Runnable() {
                @Override
                public void run() {
                    Common.printToast("in afterLoadSettingRunnable");
                    LocalStorage.saveSetting();
                    Common.mCloudStorage.loadHistory(updateHistoryAndSaveLocalRunnable);
                }
            };
            Runnable lidRunnable=new Runnable() {
                @Override
                public void run() {
                    Common.mPhoneSetting.lid=Auth.lid;
                    LocalStorage.savePhoneSetting();
                    Common.mCloudStorage.loadSetting(afterLoadSettingRunnable);
                    Common.updateExtraGraphics();
                }
            };
            // Expects the colon-separated 17-character address form. It takes the six
            // two-character groups and drops the five separators, giving a 12-character code. A
            // shorter address would throw.
            String macCode=""+Common.mPhoneSetting.macAddress.substring(0,2)+Common.mPhoneSetting.macAddress.substring(3,5)+Common.mPhoneSetting.macAddress.substring(6,8)+Common.mPhoneSetting.macAddress.substring(9,11)+Common.mPhoneSetting.macAddress.substring(12,14)+Common.mPhoneSetting.macAddress.substring(15,17);
            Auth.mAuth.getLid(macCode,Common.mPhoneSetting.userName,lidRunnable);
        }
        else if(selectedWhich==1)	//UPDATE CLOUD
        {
            Common.mPhoneSetting.macAddress = Common.macAddress;
            LocalStorage.savePhoneSetting();
            Runnable lidRunnable=new Runnable() {
                @Override
                public void run() {
                    Common.mPhoneSetting.lid=Auth.lid;
                    LocalStorage.savePhoneSetting();
                    Common.mCloudStorage.saveSetting();
                    Common.mCloudStorage.saveHistory();
                    Common.mCloudStorage.saveMicroActivity();
                    Common.printToast("Local->Cloud");
                }
            };
            String macCode=""+Common.mPhoneSetting.macAddress.substring(0,2)+Common.mPhoneSetting.macAddress.substring(3,5)+Common.mPhoneSetting.macAddress.substring(6,8)+Common.mPhoneSetting.macAddress.substring(9,11)+Common.mPhoneSetting.macAddress.substring(12,14)+Common.mPhoneSetting.macAddress.substring(15,17);
            Auth.mAuth.getLid(macCode,Common.mPhoneSetting.userName,lidRunnable);
            clearHistoryAndSleepRecord();
        }
        else if(selectedWhich==2)	//RESET
        {
            Common.mPhoneSetting.macAddress = Common.macAddress;
            LocalStorage.savePhoneSetting();
            Runnable lidRunnable=new Runnable() {
                @Override
                public void run() {
                    Common.mPhoneSetting.lid=Auth.lid;
                    LocalStorage.savePhoneSetting();
                    Common.mCloudStorage.saveSetting();
                    Common.mCloudStorage.deleteHistory();
                    Common.mCloudStorage.deleteMicroActivity();
                    Common.history=new ArrayList<>();
                    Common.microActivity=new ArrayList<>();
                    LocalStorage.saveHistory();
                    LocalStorage.saveMicroActivity();
                    Common.updateHistoryGraphics();
                    Common.updateSleepGraphics();
                    Common.printToast("Clear Cloud, Lid: "+Auth.lid);
                    clearHistoryAndSleepRecord();
                }
            };
            String macCode=""+Common.mPhoneSetting.macAddress.substring(0,2)+Common.mPhoneSetting.macAddress.substring(3,5)+Common.mPhoneSetting.macAddress.substring(6,8)+Common.mPhoneSetting.macAddress.substring(9,11)+Common.mPhoneSetting.macAddress.substring(12,14)+Common.mPhoneSetting.macAddress.substring(15,17);
            Auth.mAuth.getLid(macCode,Common.mPhoneSetting.userName,lidRunnable);
        }
    }

    /**
     * Request code 1 is the enable-Bluetooth prompt from initBT and checkBTEnabled. Refusal stops
     * BLE and exits the process; acceptance starts a fresh session.
     */
    public static void onActivityResultBLE(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // User chose not to enable Bluetooth.
            if (resultCode == Activity.RESULT_CANCELED) {
                Common.mBLE.bleStop();
                Common.mActivity.finish();
                System.exit(0);
            }
            else
            {
                Common.mBLE=new BLE();
                Common.mBLE.initBT();
            }
        }
    }

    /**
     * Persistent devices stay connected, so after 2 s a connected link re-reads FED2 with caps set
     * from days since launch. For example, 0 days gives today only, 45 days gives 30 history days
     * and 1 sleep day. Non-persistent devices restart scanning to sync again.
     */
    public static void onResumeBLE() {
        if(Common.mBLE != null&&Common.deviceName!=null)
        {
            if(needPersistentConnect())
            {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Common.printToast("Start Data Exchanging...");

                        if(Common.mBLE != null&&bleState == BLE_CONNECTED)
                        {
                            long daysPassed =  (Calendar.getInstance().getTime().getTime() - Common.launchDateTime.getTime())/(1000*60*60*24);
                            if(daysPassed==0)
                            {
                                maxHistoryReadDay = 0;
                                maxSleepReadDay = 0;
                            }
                            else
                            {
                                maxHistoryReadDay = (int)(daysPassed>30?30:daysPassed);
                                maxSleepReadDay = 1;
                            }
                            Common.mBLE.readCharacteristic(2);
                        }
                    }

                }, 2000);

            }
            else
            {
                Common.mBLE.initBT();
            }
        }
    }


    /**
     * Same as onResumeBLE, but only today's data is requested.
     */
    public static void updateToday() {
        if(Common.mBLE != null&&Common.deviceName!=null)
        {
            if(needPersistentConnect())
            {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Common.printToast("Start Data Exchanging...");

                        if(Common.mBLE != null&&bleState == BLE_CONNECTED)
                        {
                            maxHistoryReadDay = 0;
                            maxSleepReadDay = 0;
                            Common.mBLE.readCharacteristic(2);
                        }
                    }

                }, 2000);

            }
            else
            {
                Common.mBLE.initBT();
            }
        }
    }

    /**
     * Same again, but every reported history day is read and all settings are pushed first.
     */
    public static void updateAll() {

        if(Common.mBLE != null&&Common.deviceName!=null)
        {
            if(needPersistentConnect())
            {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Common.printToast("Start Data Exchanging...");

                        if(Common.mBLE != null&&bleState == BLE_CONNECTED)
                        {
                            maxHistoryReadDay = -1;
                            maxSleepReadDay = 1;
                            updatePedometer2();
                            Common.mBLE.readCharacteristic(2);
                        }
                    }

                }, 2000);

            }
            else
            {
                Common.mBLE.initBT();
            }
        }
    }

    /**
     * Accelerometer listener used while the phone-finder sound plays. A null static instance means
     * it is inactive, and events are then ignored.
     */
    public static class MySensorListener implements SensorEventListener {
        static MySensorListener mySensorListener;

        @Override
        public void onSensorChanged(SensorEvent event) {
            if(mySensorListener==null)
                return;
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                checkShake(event);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    static void unsetAccelerometerListener() {
        sensorMgr.unregisterListener(MySensorListener.mySensorListener,accel);
        MySensorListener.mySensorListener=null;
    }

    static MediaPlayer mPlayer;
    static long lastUpdate = 0L;
    static Sensor accel;
    static SensorManager sensorMgr;

    /**
     * Registers a new listener and resets the debounce clock so the first shake is measured from
     * now.
     */
    void setAccelerometerListener() {
        sensorMgr = (SensorManager)Common.mActivity.getSystemService(Context.SENSOR_SERVICE);
        MySensorListener.mySensorListener=new MySensorListener();
        lastUpdate = System.currentTimeMillis();
        accel = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorMgr.registerListener(MySensorListener.mySensorListener, accel, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Compares squared acceleration with g², so the threshold of 2 means about 1.41 g; a phone at
     * rest reads near 1. Shakes within 500 ms of the last one are ignored. A shake vibrates for
     * one second, stops a playing sound, and releases the player and the listener a second later.
     */
    private static void checkShake(SensorEvent event) {
        float[] values = event.values;
        // Movement
        float x = values[0];
        float y = values[1];
        float z = values[2];

        float gForceSquared = (x * x + y * y + z * z) / (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
        long actualTime = System.currentTimeMillis();
        if (gForceSquared >= 2)
        {
            if (actualTime - lastUpdate < 500) {
                return;
            }
            lastUpdate = actualTime;
            Common.printToast("Device was shuffed" + "_ " + gForceSquared);
            Vibrator v = (Vibrator) Common.mActivity.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 1000 milliseconds
            v.vibrate(1000);
            if(mPlayer!=null)
            {
                if(mPlayer.isPlaying())
                {
                    mPlayer.stop();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPlayer.release();
                            mPlayer=null;
                            unsetAccelerometerListener();
                        }
                    }, 1000);
                    Common.printToast("mPlayer - stopped");
                }
            }
        }
    }

    /**
     * Toggles the phone-finder sound. If it is playing, it stops and is cleaned up after 1 s.
     * Otherwise the shake listener is armed and a looping beep starts after 1 s.
     */
    void playPhoneFinderSound() {
        if(mPlayer==null)
        {
            mPlayer = MediaPlayer.create(Common.mActivity, R.raw.beepbeep);
        }
        if(mPlayer.isPlaying())
        {
            mPlayer.stop();
            mPlayer.release();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPlayer=null;
                    unsetAccelerometerListener();
                }
            }, 1000);
            Common.printToast("mPlayer - stopped");
        }
        else
        {
            setAccelerometerListener();

            // Loop the sound until stopped
            mPlayer.setLooping(true);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPlayer.start();
                }
            }, 1000);
            Common.printToast("mPlayer - started");

        }
    }

    /**
     * Tears down the current session, creates a new one, then stops and restarts scanning at once.
     * This runs in addition to the delayed scan that initBT schedules.
     */
    public static void restartBLE() {
        if(Common.mBLE!=null)
        {
            BLE.stopScan();
            Common.mBLE.bleStop();
            Common.mBLE=null;
        }
        Common.mBLE=new BLE();
        Common.mBLE.initBT();
        BLE.stopScan();
        BLE.startScan();
    }

    /**
     * Sends the single-byte command 0xA0 on FED1 through the queue.
     */
    public void FED1_A0() {
        byte[] byteArray={(byte)0xA0};
        Common.mBLE.writeFED1(byteArray);
    }

    public void FED1_A1() {
        byte[] byteArray={(byte)0xA1};
        Common.mBLE.writeFED1(byteArray);
    }

    public void FED1_DED0() {
        byte[] byteArray={};
        Common.mBLE.writeFED1(byteArray);
    }

    /**
     * Assigned to the dialog's positive button through getButton, replacing the builder's
     * listener. The Rescan button therefore rebuilds the list for whichever picker is open.
     */
    class CustomRescanListener implements View.OnClickListener {
        private final Dialog dialog;
        public  CustomRescanListener(Dialog dialog) {
            this.dialog = dialog;
        }
        @Override
        public void onClick(View v) {
            if (bleDialogState == BLE_DIALOG_PRIMARY) {
                startGenNewDisplayPrimaryDevices();
            }
            else if (bleDialogState == BLE_DIALOG_AUX){
                startGenNewDisplayAuxDevices();
            }
        }
    }

    /**
     * Rebuilds the picker list from bonded devices whose names pass the primary filter. While the
     * dialog stays open, the scan callback adds nearby devices to it.
     */
    private void startGenNewDisplayPrimaryDevices() {
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        Common.printToast("in startGenNewDisplayDevices");
        displayDevices = new ArrayList<BluetoothDevice>();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if (isValidPrimaryDevice(device.getName())) {
                    displayDevices.add(device);
                }
            }
        }
    }

    private void startGenNewDisplayAuxDevices() {
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        Common.printToast("in startGenNewDisplayDevices");
        displayDevices = new ArrayList<BluetoothDevice>();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if (isValidAuxDevice(device.getName())) {
                    displayDevices.add(device);
                }
            }
        }
    }

    /**
     * Builds the numbered device list for the picker and tags it with a new view id, which
     * updateBLEDialogRunnable looks for to refresh it. A primary pick closes the current client,
     * saves the device and connects after 1 s. An auxiliary pick closes the old link and connects
     * with autoConnect after 2 s.
     */
    public View setupBLEDialog() {
        ListView bleListView = new ListView(Common.mActivity);
        LinearLayout bleLinearlayout = new LinearLayout(Common.mActivity);
        bleLinearlayout.setGravity(Gravity.CENTER);
        bleLinearlayout.setOrientation(LinearLayout.VERTICAL);
        int counter = 0;
        ArrayList<String> deviceList = new ArrayList<>();
        if (displayDevices != null) {
            counter = 1;
            for (BluetoothDevice device : displayDevices) {
                deviceList.add(String.valueOf(counter) + ". " + device.getName());
                counter++;
            }
        }
        bleListView.setAdapter(new ArrayAdapter(Common.mActivity, android.R.layout.simple_list_item_1, deviceList));
        bleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                Common.printToast("onItemClick:" + position);
                if (bleDialogState == BLE_DIALOG_PRIMARY) {
                    // Disconnect and close the current gatt before connecting to another device
                    if (mConnectedGatt != null) {
                        Common.printToast("mConnectedGatt disconnect and close triggered: " + mConnectedGatt.getDevice().getName() + "->" + mConnectedGatt.getDevice().getAddress());
                        clearQueue();
                        bleState = BLE_DISCONNECTED;
                        mConnectedGatt.disconnect();
                        mConnectedGatt.close();
                        mCharacteristic_FED1 = null;
                        mCharacteristic_FED2 = null;
                        mCharacteristic_F800 = null;
                        mCharacteristic_FED3 = null;
                        mCharacteristic_HRM_1=null;
                        if(isAuxDeviceConnected())
                        {
                            if(isValidHRMDevice(mAuxDevice.getName()))
                            {
                                currentHRDevice = 2;
                            }
                            else
                            {
                                currentHRDevice = 0;
                            }
                        }
                        else
                        {
                            currentHRDevice = 0;
                        }
                    }
                    else {
                        Common.printToast("mConnectedGatt null");
                    }
                    // The chosen device becomes the saved phone device, with tech 1 and storage
                    // mode 0, and the view is refreshed before reconnecting.
                    mPriDevice = displayDevices.get(position);
                    Common.mPhoneSetting.tech = 1;
                    Common.mPhoneSetting.deviceName=mPriDevice.getName();
                    Common.deviceName = Common.mPhoneSetting.deviceName;
                    Common.mPhoneSetting.macAddress=mPriDevice.getAddress();
                    Common.macAddress = Common.mPhoneSetting.macAddress;
                    Common.mPhoneSetting.storageMode = 0;
                    Common.storageMode=0;
                    LocalStorage.savePhoneSetting();
                    if(Common.appMode==2)
                    {
                        MainActivity.refreshNormalView();
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mDevices = new ArrayList<BluetoothDevice>();
                            mDevices.add(mPriDevice);
                            curDevice = 0;
                            validDeviceFound = true;
                            mRssis = new ArrayList<Integer>();
                            mRssis.add(100);
                            mThreads = new ArrayList<Thread>();
                            bleState = BLE_DISCONNECTED;
                            mThreads.add(runNewThread(mConnectGattRunnable));
                        }
                    }, 1000);

                }
                else if(bleDialogState == BLE_DIALOG_AUX){
                    if(mConnectedAuxGatt!=null)
                    {
                        mConnectedAuxGatt.disconnect();
                        mConnectedAuxGatt.close();
                        currentHRDevice = 0;
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAuxDevice = displayDevices.get(position);
                            mAuxDevice.connectGatt(Common.mActivity, true, mGattCallback);
                        }
                    } , 2000);
                }
                bleDialogState = BLE_DIALOG_NONE;
                handler.removeCallbacks(updateBLEDialogRunnable);
                bleDialog.dismiss();
                MainActivity.bleDialog.dismiss();
            }
        });
        bleLinearlayout.addView(bleListView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        bleDialogID = View.generateViewId();
        bleLinearlayout.setId(bleDialogID);
        return bleLinearlayout;
    }

    /**
     * Lists connected HRM-capable devices. gattList shares positions with the displayed list, so
     * the clicked position selects the matching client to become the heart-rate source.
     */
    public View setupHRMDialog() {
        ListView bleListView = new ListView(Common.mActivity);
        LinearLayout bleLinearlayout = new LinearLayout(Common.mActivity);
        bleLinearlayout.setGravity(Gravity.CENTER);
        bleLinearlayout.setOrientation(LinearLayout.VERTICAL);
        int counter = 0;
        ArrayList<String> deviceList = new ArrayList<>();
        final ArrayList<BluetoothGatt> gattList = new ArrayList<>();
        if (isPrimaryDeviceConnected() && isValidHRMDevice(mPriDevice.getName())) {
            counter++;
            deviceList.add(String.valueOf(counter) + ". " + mPriDevice.getName());
            gattList.add(mConnectedGatt);
        }
        if (isAuxDeviceConnected() && isValidHRMDevice(mAuxDevice.getName())) {
            counter++;
            deviceList.add(String.valueOf(counter) + ". " + mAuxDevice.getName());
            gattList.add(mConnectedAuxGatt);
        }

        bleListView.setAdapter(new ArrayAdapter(Common.mActivity, android.R.layout.simple_list_item_1, deviceList));
        bleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                BluetoothGatt chosenGatt = gattList.get(position);
                if (chosenGatt == null) {
                    return;
                }
                if (chosenGatt.getDevice().getAddress().equals((mPriDevice != null) ? mPriDevice.getAddress() : "")) {
                    currentHRDevice = 1;
                }
                else if (chosenGatt.getDevice().getAddress().equals((mAuxDevice != null) ? mAuxDevice.getAddress() : "")) {
                    currentHRDevice = 2;
                }
                else {
                    currentHRDevice = 0;
                }
                bleDialogState = BLE_DIALOG_NONE;
                handler.removeCallbacks(updateBLEDialogRunnable);
                bleDialog.dismiss();
                MainActivity.bleDialog.dismiss();
            }
        });
        bleLinearlayout.addView(bleListView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        hrmDialogID = View.generateViewId();
        bleLinearlayout.setId(hrmDialogID);
        return bleLinearlayout;
    }

    public static int bleDialogState = BLE_DIALOG_NONE;
    static int bleDialogID;
    static int hrmDialogID;

    /**
     * Every 2 s it replaces the picker's list view with a fresh one, so newly scanned devices
     * appear. It stops rescheduling once neither the BLE nor the HRM view id is found in
     * bleDialog.
     */
    private static Runnable updateBLEDialogRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            View chromaBleDialogView = bleDialog.findViewById(bleDialogID);
            if(chromaBleDialogView != null)
            {
                Common.printToast("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%updateBLEDialog%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
                ViewGroup parent = (ViewGroup)chromaBleDialogView.getParent();
                parent.removeView(chromaBleDialogView);
                parent.addView(Common.mBLE.setupBLEDialog());
                handler.postDelayed(updateBLEDialogRunnable, 2000);
                return;
            }
            else {
                View chromaBleDialogView2 = bleDialog.findViewById(hrmDialogID);
                if(chromaBleDialogView2 != null)
                {
                    Common.printToast("-----------------------------------------------------------------updateBLEDialog---------------------------------------------------------");
                    ViewGroup parent = (ViewGroup)chromaBleDialogView2.getParent();
                    parent.removeView(chromaBleDialogView2);
                    parent.addView(Common.mBLE.setupHRMDialog());
                    handler.postDelayed(updateBLEDialogRunnable, 2000);
                    return;
                }
            }
        }
    };

    /**
     * Shows the HRM picker and starts the 2 s refresh loop. Cancel removes MainActivity's
     * option-dialog refresh and closes the dialog.
     */
    public void genHrmListDialog(View bleConfigDialogView) {
        Common.overrideFonts(bleConfigDialogView);
        bleDialog = new AlertDialog.Builder(Common.mActivity)
                .setView(bleConfigDialogView)
                .setTitle("Select a HRM device below:")
                .setNegativeButton(R.string.DIALOG_CANCEL,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                BLE.handler.removeCallbacks(MainActivity.updateBLEOptionDialogRunnable);
                                dialog.cancel();
                            }
                        }
                )
                .show();
        Button positiveButton = bleDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new CustomRescanListener(bleDialog));
        handler.postDelayed(updateBLEDialogRunnable, 2000);
    }

    /**
     * Shows the primary picker with a Rescan button, which CustomRescanListener rebinds below, and
     * starts the refresh loop.
     */
    public void genPrimaryListDialog(View bleConfigDialogView) {
        Common.overrideFonts(bleConfigDialogView);
        bleDialog = new AlertDialog.Builder(Common.mActivity)
                .setView(bleConfigDialogView)
                .setTitle("Select a primary device below:")
                .setPositiveButton("Rescan",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                startGenNewDisplayPrimaryDevices();
                            }
                        }
                )
                .setNegativeButton(R.string.DIALOG_CANCEL,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                BLE.handler.removeCallbacks(MainActivity.updateBLEOptionDialogRunnable);
                                dialog.cancel();
                            }
                        }
                )
                .show();
        Button positiveButton = bleDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new CustomRescanListener(bleDialog));
        handler.postDelayed(updateBLEDialogRunnable, 2000);
    }

    public void genAuxListDialog(View bleConfigDialogView) {
        Common.overrideFonts(bleConfigDialogView);
        bleDialog = new AlertDialog.Builder(Common.mActivity)
                .setView(bleConfigDialogView)
                .setTitle("Select an auxiliary device below:")
                .setCancelable(false)
                .setPositiveButton("Rescan",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                startGenNewDisplayAuxDevices();
                            }
                        }
                )
                .setNegativeButton(R.string.DIALOG_CANCEL,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                BLE.handler.removeCallbacks(MainActivity.updateBLEOptionDialogRunnable);
                                dialog.cancel();
                            }
                        }
                )
                .show();
        Button positiveButton = bleDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new CustomRescanListener(bleDialog));
        handler.postDelayed(updateBLEDialogRunnable, 2000);
    }

    /**
     * Asks BluetoothManager for the live GATT state instead of trusting bleState, so it also
     * covers links made by autoConnect.
     */
    public boolean isPrimaryDeviceConnected() {
        return mPriDevice != null && mBluetoothManager.getConnectionState(mPriDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean isAuxDeviceConnected() {
        return mAuxDevice != null && mBluetoothManager.getConnectionState(mAuxDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Counts connected devices whose names pass the HRM filter: 0, 1 or 2.
     */
    public int numOfConnectedHRMDevice() {
        int count = 0;
        if(isPrimaryDeviceConnected() && mPriDevice != null && isValidHRMDevice(mPriDevice.getName())) {
            count++;
        }
        if(isAuxDeviceConnected() && mAuxDevice != null && isValidHRMDevice(mAuxDevice.getName())) {
            count++;
        }
        return count;
    }

    public static void drawAuxSyncStatus(String string) {

    }
}
