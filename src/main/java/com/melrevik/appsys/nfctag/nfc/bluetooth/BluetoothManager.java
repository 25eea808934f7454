/*
 * Drives two Bluetooth workflows that report back asynchronously: a name-based device search and
 * an automatic pairing with a known MAC address. For the search, startSearching registers
 * searchReceiver, then either starts discovery or turns the adapter on, and arms a delayed timeout
 * message. The receiver turns broadcasts into messages for the handler, which must be set with
 * setHandler beforehand. For pairing, startBonding registers startBondingReceiver and moves the
 * state field through enabling, clearing an old bond, createBond via reflection and PIN entry,
 * until the target reports bonded and an alert activity is started. destroyBonding removes every
 * bond and shows the result as a tip.
 */
package com.melrevik.appsys.nfctag.nfc.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melrevik.appsys.nfctag.nfc.base.Const;
import com.melrevik.appsys.nfctag.nfc.base.IShowUITips;
import com.brinezo.usaproactive2.R;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Set;

public class BluetoothManager {
	static final String TAG = "FMSH-NFCTag-Bluetooth";
	
	/**
	 * Steps of the pairing state machine kept in state. Only startBonding, autopair,
	 * handleDeviceStateChanged and startBondingReceiver change it; the search workflow never reads
	 * it.
	 */
	private final int STATE_EXCEP = -1;
	private final int STATE_NONE = 0;
	private final int STATE_INIT = 1;
	private final int STATE_ENABLING = 2;
	private final int STATE_ENABLED = 3;
	private final int STATE_CLEARING_BONDED = 4;
	private final int STATE_CLEAR_BONDED = 5;
	private final int STATE_AUTOPAIRING = 6;
	private final int STATE_BOND_SUCCESS = 7;
	private final int STATE_BOND_FAIL = 8;

	/**
	 * The bonding receiver reads this to tell its broadcasts apart. For example, BOND_NONE means
	 * "old bond cleared" in CLEARING_BONDED but "pairing refused" in AUTOPAIRING.
	 */
	private int state = STATE_NONE;	
	private Context context;
	/**
	 * Null on devices without Bluetooth; startSearching, startBonding and destroyBonding check for
	 * this before use.
	 */
	private BluetoothAdapter btAdapter;
	/**
	 * Receives every search, progress and timeout message. The pairing workflow never posts to it.
	 */
	private Handler handler;
	/**
	 * Upper-cased in startBonding and then compared with exact equality against broadcast
	 * addresses.
	 */
	private String targetMac;
	/**
	 * Kept so the adapter-on broadcast can rerun startBonding with the same target.
	 */
	private BluetoothInfo btInfo;
	/**
	 * Compared case-sensitively with discovered device names. It is also reused to restart the
	 * search once the adapter turns on.
	 */
	private String mSearchingName;
	private IShowUITips uiService;
	
	public BluetoothManager(Context context, IShowUITips uiService){
		this.context = context;
		this.uiService = uiService;
		this.btAdapter = BluetoothAdapter.getDefaultAdapter();
		this.state = STATE_INIT;
	}
	
	public void setHandler(Handler handler){
		this.handler = handler;
	}

	/**
	 * The enable and search timeouts share one message code, so a pending timeout of either kind
	 * is removed by either cancel method.
	 */
	protected void presendSearchTimeout(){
		Message msg = createMessage(Const.MSG_BLUETOOTH_OPERATION_TIMEOUT, null);
		long delayMS = Const.BLUETOOTH_SEARCHING_TIMEOUT;
		handler.sendMessageDelayed(msg, delayMS);
	}
	
	protected void presendEnableTimeout(){
		Message msg = createMessage(Const.MSG_BLUETOOTH_OPERATION_TIMEOUT, null);
		long delayMS = Const.BLUETOOTH_ENABLING_TIMEOUT;
		handler.sendMessageDelayed(msg, delayMS);
	}
	
	protected void cancelSearchTimeout(){
		// A null object in removeMessages matches every queued message with this code, whatever
		// its obj.
		handler.removeMessages(Const.MSG_BLUETOOTH_OPERATION_TIMEOUT, null);		
	}
	
	protected void cancelEnableTimeout(){
		handler.removeMessages(Const.MSG_BLUETOOTH_OPERATION_TIMEOUT, null);		
	}
	
    protected Message createMessage(int what, Object obj) {
        // Taken from the shared message pool rather than newly allocated.
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        return msg;
    }
	
	/**
	 * Android throws IllegalArgumentException if the receiver is no longer registered.
	 * searchReceiver unregisters itself when a search ends or a match is found.
	 */
	public void unregisterSearchReceiver(){
		Log.d(TAG, "unregister searchReceiver");
		context.unregisterReceiver(searchReceiver);
	}
	
    /**
     * Bluetooth Auto Searching
     */
	public void startSearching(String searchName){
		// An empty or null name returns without telling the handler, so no timeout or error
		// message follows.
		if(searchName == null || "".equals(searchName)){
			Log.e(TAG, "DeviceName is empty, Searching failed.");
			return;
		}
		this.mSearchingName = searchName;
		// With no adapter, only MSG_BLUETOOTH_ERROR is sent and no receiver is registered.
		if(btAdapter == null){
			Message msg = createMessage(Const.MSG_BLUETOOTH_ERROR, null);
			handler.sendMessage(msg);
			return;
		}
		
		Log.d(TAG, "searching Receiver registered");
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // STATE_CHANGED is needed for the branch that turns the adapter on: its STATE_ON broadcast
        // restarts this method, which then starts discovery.
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        // Registered before discovery or enabling starts, so their first broadcasts are not
        // missed.
        context.registerReceiver(searchReceiver, filter);
        // A running discovery is cancelled first so the 12.5 s timeout covers a fresh scan. The
        // cancelled scan's DISCOVERY_FINISHED arrives while the new one runs and is ignored.
        if(btAdapter.isEnabled()){
        	if(btAdapter.isDiscovering())
        		btAdapter.cancelDiscovery();
        	// On failure only the error message is sent and no timeout is armed, while
        	// searchReceiver stays registered.
        	if(!btAdapter.startDiscovery()){
        		Log.e(TAG, "startDiscovery failed.");
        		Message msg = createMessage(Const.MSG_BLUETOOTH_DISCOVERY_ERROR, null);
        		handler.sendMessage(msg);
        		return;
        	}
            presendSearchTimeout();	        		
        }else{
        	Log.d(TAG, "Turning on bluetooth now...");
        	// enable() only begins the switch-on. The search itself starts later from
        	// searchReceiver's STATE_ON case, and the enable timeout covers the wait.
        	if(!btAdapter.enable()){
        		Log.e(TAG, "can't enable bluetooth");
        		Message msg = createMessage(Const.MSG_BLUETOOTH_ENABLE_ERROR, null);
        		handler.sendMessage(msg);
        		return;
        	}
        	presendEnableTimeout();
        }
	}

	/**
	 * Maps broadcasts to handler messages. A search ends in one of two ways. Each cancels the
	 * timeout, sends MSG_BLUETOOTH_FINISH_SEARCHING, stops discovery and unregisters this
	 * receiver.
	 */
	private BroadcastReceiver searchReceiver = new BroadcastReceiver(){
		@Override
	    public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    String deviceName;
		    String address;
		    BluetoothDevice device;
		    Message msg;
		    if(action != null){
		    	if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)){
		    		msg = createMessage(Const.MSG_BLUETOOTH_START_SEARCHING, null);
		    		handler.sendMessage(msg);
		    	}else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED) && !btAdapter.isDiscovering()){
		    		cancelSearchTimeout();
		    		// A null obj tells the handler the scan ended without a match; the found path
		    		// sends the device address instead.
		    		msg = createMessage(Const.MSG_BLUETOOTH_FINISH_SEARCHING, null);
		    		handler.sendMessage(msg);	
		    		btAdapter.cancelDiscovery();
		    		Log.d(TAG, "unregister searchReceiver");
		    		context.unregisterReceiver(searchReceiver);	
		    	}else if(action.equals(BluetoothDevice.ACTION_FOUND)){
		    		device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		    		if (device != null) {
		    			deviceName = device.getName();
		    			// Device names can be null when not yet resolved. The match is exact and
		    			// case-sensitive, and the first match ends the search.
		    			if(deviceName != null && deviceName.equals(mSearchingName)){
		    				cancelSearchTimeout();
		    				address = device.getAddress();
		    				msg = createMessage(Const.MSG_BLUETOOTH_FINISH_SEARCHING, address);
		    				handler.sendMessage(msg);	
		    	    		btAdapter.cancelDiscovery();
		    	    		Log.d(TAG, "unregister searchReceiver");
		    	    		context.unregisterReceiver(searchReceiver);
		    			}
		    		}
		    	}else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
		    		// A missing extra reads as ERROR and falls to the default case.
		    		switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
		    		case BluetoothAdapter.STATE_TURNING_ON:
		    			Log.d(TAG, "STATE_TURNING_ON");
		    			msg = createMessage(Const.MSG_BLUETOOTH_TURNING_ON, null);
		    			handler.sendMessage(msg);		    			
		    			break;
		    		case BluetoothAdapter.STATE_ON:
		    			Log.d(TAG, "STATE_ON");
		    			// The enable timeout is cleared before startSearching arms the search
		    			// timeout under the same code, so the new timeout is not removed.
		    			cancelEnableTimeout();
		    			msg = createMessage(Const.MSG_BLUETOOTH_TURNED_ON, null);
		    			handler.sendMessage(msg);
		    			startSearching(mSearchingName);
		    			Log.d(TAG, "STATE_TURNING_ON");
		    			msg = createMessage(Const.MSG_BLUETOOTH_TURNING_ON, null);
		    			handler.sendMessage(msg);
		    			break;
	    			default:
	    				break;
		    		}
		    	}
		    }
		}
	};	
	
	/**
     * Bluetooth Auto Pairing
     */
	public void startBonding(BluetoothInfo btInfo){
		if(btInfo == null){
			Log.w(TAG, "BluetoothInfo is NULL, can't startBonding()");
			return;
		}
		if(btAdapter != null){
			// BOND_STATE_CHANGED drives handleDeviceStateChanged, PAIRING_REQUEST supplies the
			// PIN, and STATE_CHANGED resumes this method after the adapter is switched on.
			IntentFilter filter = new IntentFilter();
    		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            context.registerReceiver(startBondingReceiver, filter);
    		Log.d(TAG,"registered broadcast receiver");
    		
    		this.btInfo  = btInfo;
    		// Android gives and takes addresses in upper case only.
    		this.targetMac = btInfo.getMacAddr().toUpperCase();
    		
    		// Reset on every call, including the rerun from the adapter-on broadcast.
    		state = STATE_INIT;			
    		if(btAdapter.isEnabled()){
    			state = STATE_ENABLED;
    			if(!checkBondedDeviceByMAC(targetMac)){
    				// CLEAR_BONDED is set straight away, because autopair only proceeds from that
    				// state.
    				state = STATE_CLEAR_BONDED;
    				Log.d(TAG, "NOT YET paired with target, calling autopair()");
    				autopair();    				
    			}else{
    				Log.d(TAG, "ALREADY paired with target");
        			// An existing bond is removed first. The BOND_NONE broadcast then moves
        			// CLEARING_BONDED to CLEAR_BONDED and calls autopair. If this returns false,
        			// bonding fails and the receiver is unregistered.
        			if(clearBondedDevice(targetMac)){
        				state = STATE_CLEARING_BONDED;
        			}else{
        				state = STATE_BOND_FAIL;
        				context.unregisterReceiver(startBondingReceiver);
        			}
    			}				
    		}else{
    			Log.d(TAG, "turning on bluetooth now");
    			btAdapter.enable();
    			// In ENABLING, the receiver calls this method again with the saved btInfo when
    			// STATE_ON arrives. It then takes the enabled branch.
    			state = STATE_ENABLING;
    		}				
		}else{
			Log.e(TAG, "BluetoothAdapter is NULL, can't startBonding()");
			// No receiver is registered on this path.
			state = STATE_EXCEP;
		}
	}	
	
	/**
	 * Reacts only to broadcasts for the target address, and only in the states noted below. Every
	 * failure path here and in autopair unregisters this receiver and ends in STATE_BOND_FAIL.
	 */
	private BroadcastReceiver startBondingReceiver = new BroadcastReceiver(){
		@Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice device = null;
			int bondState;
			int adapterState;
			if(action != null){
				if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
					device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if(device == null){
						return;
					}
					// Guards against a broadcast arriving before startBonding has set a target.
					if(targetMac == null || targetMac.length() == 0){
						return;
					}					
					if(targetMac.equals(device.getAddress())){
						bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
						handleDeviceStateChanged(bondState);			
					}else{
						Log.w(TAG, "UNKNOWN TARGET");
					}
				}else if(action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)){
					Log.d(TAG, "ACTION_PAIRING_REQUEST");
					// PIN requests are answered only after autopair has called createBond.
					if(state == STATE_AUTOPAIRING){
						Log.d(TAG, "STATE_AUTOPAIRING");
						device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						if(device != null){
							if(targetMac.equals(device.getAddress())){
								try {
									Log.d(TAG, "receiving auto pairing request, now set pin");
									// A fixed PIN is set through reflection on the device class.
									BluetoothReflector.setPin(device.getClass(), device, "0000");
								}catch(InvocationTargetException e){
									// Reflection wraps the real failure, so its cause is printed
									// rather than the wrapper.
									e.getTargetException().printStackTrace();
									state = STATE_BOND_FAIL;
									context.unregisterReceiver(startBondingReceiver);
								}catch (Exception e) {
									e.printStackTrace();
									state = STATE_BOND_FAIL;
									context.unregisterReceiver(startBondingReceiver);
								}								
							}else{
								Log.w(TAG, "UNKNOWN TARGET");
							}
						}
					}
				}else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
					adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
					// Adapter changes matter only while waiting for the enable started by
					// startBonding; at other times they are logged.
					if(STATE_ENABLING == state){
						if(adapterState == BluetoothAdapter.STATE_ON){
							uiService.showTips(context.getResources().getString(R.string.bt_tips_enabled));
							startBonding(btInfo);
						}else if(adapterState == BluetoothAdapter.STATE_TURNING_ON){
							Log.d(TAG, "ADAPTER STATE:STATE_TURNING_ON");
						}else{
							Log.w(TAG, "UNKNOWN ADAPTER STATE:"+adapterState);
						}
					}else{
						Log.w(TAG, "UNKNOWN MGR STATE, NOT STATE_ENABLING");
					}
				}
			}
		}
	};
	
	public void openBT(){
		// Skipped while the adapter is on or already turning on, so no second enable request is
		// sent.
		if(!btAdapter.isEnabled() && (btAdapter.getState() != BluetoothAdapter.STATE_TURNING_ON)){
			Log.d(TAG, "turning on bluetooth now");
			btAdapter.enable();
		}
	}
	
	public void closeBT(){
		// Likewise skipped while the adapter is off or already turning off.
		if(btAdapter.isEnabled() && (btAdapter.getState() != BluetoothAdapter.STATE_TURNING_OFF)){
			Log.d(TAG, "turning off bluetooth now");
			btAdapter.disable();
		}
	}
	
	private void autopair(){
		// Reached from startBonding when no bond exists, or from handleDeviceStateChanged once an
		// old bond is cleared. Both set CLEAR_BONDED first.
		if(state == STATE_CLEAR_BONDED){
			Log.d(TAG, "starting autopair()"+targetMac);
			BluetoothDevice remoteDevice = btAdapter.getRemoteDevice(targetMac);
			if(remoteDevice == null){
				Log.d(TAG, "remote device is NULL");
				state = STATE_BOND_FAIL;
				context.unregisterReceiver(startBondingReceiver);
				return;
			}else{
				// Any state other than BOND_NONE, such as BOND_BONDING, is treated as the device
				// being paired elsewhere, and pairing stops.
				if(remoteDevice.getBondState() != BluetoothDevice.BOND_NONE){
					uiService.showTips(context.getResources().getString(R.string.bt_tips_already_paired_with_others));
					state = STATE_BOND_FAIL;
					context.unregisterReceiver(startBondingReceiver);
					return;
				}
			}
			try {
				Log.d(TAG, "now creating bond");
				BluetoothReflector.createBond(remoteDevice.getClass(), remoteDevice);
				// Set only after createBond returns without throwing. The following
				// PAIRING_REQUEST and BOND_BONDED broadcasts then take their AUTOPAIRING branches.
				state = STATE_AUTOPAIRING;
			}catch(InvocationTargetException e){
				e.getTargetException().printStackTrace();
				state = STATE_BOND_FAIL;
				context.unregisterReceiver(startBondingReceiver);
			}catch (Exception e) {
				e.printStackTrace();
				state = STATE_BOND_FAIL;
				context.unregisterReceiver(startBondingReceiver);		
			}
		}
	}

	private void handleDeviceStateChanged(int bondState){
		// Full sequence for an already-paired target: CLEARING_BONDED gets BOND_NONE, moves to
		// CLEAR_BONDED, and autopair moves it to AUTOPAIRING. BOND_BONDING is then only logged,
		// and BOND_BONDED moves it to BOND_SUCCESS.
		switch(bondState){
		case BluetoothDevice.BOND_NONE:
			Log.d(TAG, "BOND STATE ---- BOND_NONE ----");
			if(state == STATE_CLEARING_BONDED){
				Log.d(TAG, "clear bonded SUCCESSFULLY!");
				state = STATE_CLEAR_BONDED;
				autopair();
			}else if(state == STATE_AUTOPAIRING){
				uiService.showTips(context.getResources().getString(R.string.bt_tips_cannot_bond));
				state = STATE_BOND_FAIL;
				Log.d(TAG, "unregisterReceiver startBondingReceiver");
				context.unregisterReceiver(startBondingReceiver);				
			}else{
				Log.w(TAG, "UNKNOWN MGR STATE, NOT STATE_CLEARING_BONDED|STATE_AUTOPAIRING");
			}			
			break;
		case BluetoothDevice.BOND_BONDING:
			Log.d(TAG, "BOND STATE ---- BOND_BONDING ----");
			break;
		case BluetoothDevice.BOND_BONDED:
			Log.d(TAG, "BOND STATE ---- BOND_BONDED ----");		
			if(state==STATE_AUTOPAIRING){
				state = STATE_BOND_SUCCESS;	
				Log.d(TAG, "unregisterReceiver startBondingReceiver");
				context.unregisterReceiver(startBondingReceiver);
				Intent bt_alert =new Intent(context,BluetoothAlert.class);
				// NO_HISTORY keeps the alert out of the back stack once the user leaves it.
				bt_alert.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				context.startActivity(bt_alert);
			}else{
				Log.w(TAG, "UNKNOWN MGR STATE, NOT STATE_AUTOPAIRING");
			}
			break;
		case BluetoothDevice.ERROR:
		default:
			break;
		}
	}
	
	/**
	 * Matches the address case-sensitively, unlike checkBondedDeviceByMAC. Returns true when a
	 * match is found and removeBond succeeds.
	 */
	boolean clearBondedDevice(String macAddr){
		boolean bondedTarget = false;
		BluetoothDevice remoteDevice = null;
		Set<BluetoothDevice> devices = btAdapter.getBondedDevices();
		if(devices != null){
			Iterator<BluetoothDevice> it = devices.iterator();
			while (it.hasNext()) {
				remoteDevice = it.next();
				if(remoteDevice != null){
					if(macAddr.equals(remoteDevice.getAddress())){
						bondedTarget = true;
						break;
					}
				}
			}
		}
		// remoteDevice still holds the match because the loop breaks on it. A reflection exception
		// is printed and the method returns false.
		if(bondedTarget){
			try {
				Log.d(TAG, "removeBond()");
				return BluetoothReflector.removeBond(remoteDevice.getClass(), remoteDevice);
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
		return false;
	}
	
	/**
	 * Returns on the first case-insensitive match. A null or empty bonded set gives false.
	 */
	boolean checkBondedDeviceByMAC(String macAddr){
		BluetoothDevice remoteDevice = null;
		String addr;
		Set<BluetoothDevice> devices = btAdapter.getBondedDevices();
		if(devices != null){
			Iterator<BluetoothDevice> it = devices.iterator();
			while (it.hasNext()) {
				remoteDevice = it.next();
				addr = remoteDevice.getAddress();
				if(addr.equalsIgnoreCase(macAddr)){
					return true;
				}				
			}
		}
		return false;
	}
	
	/**
	 * Bluetooth Depairing
	 */
	public void destroyBonding(BluetoothInfo btInfo){
		// btInfo is only checked for null; every bonded device is removed, not just the one it
		// describes.
		if(btInfo == null){
			Log.e(TAG, "BluetoothInfo is NULL, can't destroyBonding()");
			return;
		}
		if(btAdapter == null){
			return;
		}		
		if(!btAdapter.isEnabled()){
			Log.w(TAG, "Bluetooth is disable, do nothing");
			return;
		}
		
		uiService.showTips(clearAllBondedDevice() ? "Succeed to depair" : "Failed to depair");
	}
	
	/**
	 * Starts at true, so an empty or null bonded set counts as success. For example, with three
	 * bonds where the second removal fails, all three are still tried and the result is false.
	 */
	private boolean clearAllBondedDevice(){
		boolean cleared = true;
		Set<BluetoothDevice> devices = btAdapter.getBondedDevices();
		BluetoothDevice remoteDevice = null;
		if(devices != null){
			Iterator<BluetoothDevice> it = devices.iterator();				
			while (it.hasNext()) {
				remoteDevice = it.next();
				if(remoteDevice != null){
					try {
						Log.d(TAG, "removeBond()");
						// &= does not short-circuit, so each remaining bond is still tried after a
						// failure.
						cleared &= BluetoothReflector.removeBond(remoteDevice.getClass(), remoteDevice);
					} catch (Exception e) {
						e.printStackTrace();
						cleared = false;
					}						
				}
			}
		}
		return cleared;
	}
}
