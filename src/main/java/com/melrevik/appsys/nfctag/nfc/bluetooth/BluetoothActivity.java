/*
 * Screen for entering Bluetooth pairing data (device name, MAC address, and an establish or
 * destroy choice) that the NFC base activity writes to a tag. onCreate binds the views, wires the
 * submit, write and search buttons, and registers MyHandler with the BluetoothManager from
 * tagExecutor. Search progress and results then come back as Const messages. onResume fills the
 * form from a BluetoothInfo passed in the intent extras and records the tag's NDEF capabilities.
 * Submit runs checkBaseInfo, which validates the form and stores a new baseInfo for the later
 * write.
 */
package com.melrevik.appsys.nfctag.nfc.bluetooth;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.melrevik.appsys.nfctag.nfc.base.Const;
import com.melrevik.appsys.nfctag.nfc.base.NfcBaseActivity;
import com.melrevik.appsys.nfctag.util.RegExpValidator;
import com.brinezo.usaproactive2.R;

import java.lang.ref.WeakReference;

public class BluetoothActivity extends NfcBaseActivity implements View.OnClickListener
{
	private final static String TAG = "BluetoothActivity";
	
	/**
	 * At most one dialog is shown at a time, because showProgressDialog dismisses the previous one
	 * first.
	 */
	private ProgressDialog progressDialog = null;
	
	/**
	 * Built at field initialisation so it can be passed to the BluetoothManager in onCreate.
	 */
	private MyHandler mHandler = new MyHandler(this);
	
	private EditText devName;//bluetooth device name
	
	private EditText macAddr;//bluetooth device mac address
	
	private EditText devPin;//bluetooth device password

	private Button submit;//submit button
	
	private BluetoothManager btMgr;//bluetooth manager object, responsible for operating bluetooth device
	
	private Button writeTag;//write to the tag
	
	private Button search;//The entry to search bluetooth device
	
	private CheckBox showPwd;//switch to choose whether show bluetooth device's password
	
	/**
	 * Layout areas shown for establish and hidden for destroy.
	 */
	private LinearLayout[] widgets;//widgets array, shown or hidden together
	
	private Spinner operation;//choose the type of operation, establish or destroy pairing
	
	private ImageView macAddrError;//mac address error
	
	/**
	 * 显示进度条
	 */
	public void showProgressDialog(String msg)
	{
		// Dismissing first keeps consecutive status messages, such as launching and then
		// searching, from stacking dialogs.
		if(this.progressDialog != null && this.progressDialog.isShowing())
		{
			this.progressDialog.dismiss();
		}
		
		// Indeterminate and not cancelable, so the user cannot close it with back; only
		// dismissProgressDialog or a later show closes it.
		this.progressDialog = ProgressDialog.show(BluetoothActivity.this,msg, 
				"请耐心等待...", true,false);
	}
	
	/**
	 * 隐藏进度条
	 */
	public void dismissProgressDialog()
	{
		if(this.progressDialog != null && this.progressDialog.isShowing())
		{
			this.progressDialog.dismiss();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {  
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  
        }  
	
		setContentView(R.layout.bluetooth_main);
		
		//将各个控件对象初始化
		devName = (EditText)findViewById(R.id.btdeviceName);
		macAddr = (EditText)findViewById(R.id.btdeviceMAC);
		
		submit = (Button)findViewById(R.id.submit);
		writeTag = (Button)findViewById(R.id.write);
		
		macAddrError = (ImageView)findViewById(R.id.macAddrError);
		
		search = (Button)findViewById(R.id.search);
		
		//控件监听器
		submit.setOnClickListener(submitListener);
		writeTag.setOnClickListener(writeListener);
		
		search.setOnClickListener(searchListener);
		
		//初始化控件区域
		this.widgets = new LinearLayout[4];
		this.widgets[0] = (LinearLayout)findViewById(R.id.deviceNameArea);
		this.widgets[1] = (LinearLayout)findViewById(R.id.macArea);
		this.widgets[2] = (LinearLayout)findViewById(R.id.encryptPwdArea);//show the encrypted password
		//operation
		this.operation = (Spinner)findViewById(R.id.operationSpinner);
		this.operation.setOnItemSelectedListener(itemSelectedListener);
		
		//获取BluetoothManager对象并注册Handler消息反馈机制
		this.btMgr = this.tagExecutor.getBluetoothManager();
		// Without a manager no handler is registered, so no search or timeout messages reach this
		// screen.
		if(this.btMgr != null)
		{
			this.btMgr.setHandler(this.mHandler);
		}
		
		ImageView returnImg=(ImageView)findViewById(R.id.return_img11);
		returnImg.setOnClickListener(returnOnClickListener);
		
	}

	/**
	 * 切换是否显示密码
	 */
	@Override
	public void onClick(View arg0) 
	{
		// The visible-password variation shows the characters; text class combined with the
		// password variation masks them.
		if(showPwd.isChecked())
		{
			this.devPin.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
		else
		{
			this.devPin.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}
	
	/**
	 * 显示控件区域并设置打开后控件可见
	 */
	public void showWidget()
	{
		for(LinearLayout ll : this.widgets)
		{
			if(ll != null)
			{
				ll.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * 隐藏控件区域并设置隐藏后控件不可见
	 */
	public void hideWidget()
	{
		for(LinearLayout ll : this.widgets)
		{
			if(ll != null)
			{
				ll.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(TAG, TAG+" onResume()");
		 // Reads the intent that started the activity. Fields are filled only when the extras
		 // carry a BluetoothInfo under "baseinfo".
		 Intent intent = getIntent();				
		 Bundle bl = intent.getExtras();
		 if(bl!=null)
		 {
			BluetoothInfo bi=(BluetoothInfo)bl.getSerializable("baseinfo");
			if(bi!=null)
			{
				Parcelable parcelableTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG); 
				if(parcelableTag != null)
				{
					tag = (Tag)parcelableTag;
					// Stores in the inherited flags whether the tag already holds NDEF data or can
					// be formatted for it.
					isNdef = hasTech(Ndef.class.getName(),tag.getTechList());
					isFormatable = hasTech(NdefFormatable.class.getName(),tag.getTechList());
				
				}
				else
				{
					Log.w(TAG,"getParcelableExtra(NfcAdapter.EXTRA_TAG) is null");
				}
				
			// Fills the form even when the intent carried no tag.
			showInfoInTag(bi);
			}
			
		 }
	}
	
	/**
	 * 读取标签信息后将所得的信息在控件上显示出来
	 * @param bluetoothInfo
	 */
	protected void showInfoInTag(BluetoothInfo bluetoothInfo) 
	{
		devName.setText(bluetoothInfo.getDevName());//device name
		macAddr.setText(bluetoothInfo.getMacAddr());//mac address
		// The stored operation is used directly as the spinner position, so ESTABLISH (0) and
		// DESTROY (1) must match the spinner's item order.
		operation.setSelection(bluetoothInfo.getOperation());
	}

	/**
	 * 检查基本信息
	 * @return 0-经校验后关键数据均合法;1-关键数据不合法;2-设备名称过长
	 */
	@Override
	protected int checkBaseInfo() 
	{
		// Returns Const.SUCCESS, Const.FIELD_TOO_LONG or Const.FIELD_INVALID; baseInfo is replaced
		// only on success or for destroy.
		int ret = Const.SUCCESS;
		
		int operationPos = operation.getSelectedItemPosition();
		if(operationPos == BluetoothInfo.ESTABLISH)//建立配对
		{
			String macAddrValue = macAddr.getText().toString();
			String devNameValue = devName.getText().toString();
			
			// Checked on the untrimmed text, so trailing spaces count toward the 20. It returns
			// before the MAC checks, so the error icon is left as it was.
			if(devNameValue.length()>20)
			{
				Log.d(TAG,"name.length() > 20");
				ret = Const.FIELD_TOO_LONG;//name length exceeds the 20 characters limit
				return ret;
			}
			
			// An empty MAC is also rejected by the regex check below; both checks set the same
			// code and show the same icon.
			if(macAddrValue == null || macAddrValue.trim().length() == 0)
			{
				ret = Const.FIELD_INVALID;
				Log.e(TAG,"Bluetooth mac is required");
				macAddrError.setVisibility(View.VISIBLE);
			}
			
			if(!RegExpValidator.isBluetoothMac(macAddrValue))
			{
				ret = Const.FIELD_INVALID;
				Log.d(TAG,"非合法蓝牙MAC地址");
				macAddrError.setVisibility(View.VISIBLE);
			}
			else
			{
				// The error icon is hidden only when the regex accepts the address.
				macAddrError.setVisibility(View.INVISIBLE);
			}
			// On failure the previous baseInfo is left in place.
			if(ret == Const.SUCCESS)
			{
				this.baseInfo = new BluetoothInfo();
				
				((BluetoothInfo)this.baseInfo).setDevName(devNameValue.trim());
				((BluetoothInfo)this.baseInfo).setMacAddr(macAddrValue.trim());
				((BluetoothInfo)this.baseInfo).setOperation(BluetoothInfo.ESTABLISH);
			}
		}
		else//解除配对
		{
			// Destroy needs no input, so the name and MAC fields are neither read nor validated.
			this.baseInfo = new BluetoothInfo();
			
			((BluetoothInfo)this.baseInfo).setOperation(BluetoothInfo.DESTROY);
		}
		
		return ret;
	}
	
	/**
	 * 解除配对的选项监听器
	 */
	private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener(){

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position,
				long arg3) {
			// Positions are matched against the operation constants; any other position changes
			// nothing.
			switch(position)
			{
				case BluetoothInfo.ESTABLISH:
					showWidget();
					break;
				case BluetoothInfo.DESTROY:
					hideWidget();
					break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
	};
	
	/**
	 * 提交按钮监听器
	 */
	protected View.OnClickListener submitListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) 
		{
			Log.d(TAG,"onClick -> submit");
			int chkRes = checkBaseInfo();
			if(chkRes == Const.SUCCESS)
			{			
				Toast.makeText(BluetoothActivity.this, "Please put a Tag into the detectable area behind the phone, then click the “Write to an NFC Tag” button", Toast.LENGTH_SHORT).show();
			}
			else if(chkRes == Const.FIELD_TOO_LONG)
			{
				Toast.makeText(BluetoothActivity.this,"设备名称过长", Toast.LENGTH_SHORT).show();
			}
			else 
			{
				Toast.makeText(BluetoothActivity.this,"存在不合法属性值", Toast.LENGTH_SHORT).show();
			}
		}
		
	};
	
	
	/**
	 * 搜索对象监听器
	 */
	private View.OnClickListener searchListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) 
		{
			// Trimming first means whitespace-only input counts as empty.
			String deviceName = devName.getText().toString().trim();
			if(deviceName == null || "".equals(deviceName))
			{
				Toast.makeText(BluetoothActivity.this, "Please enter device name before search", Toast.LENGTH_SHORT).show();
				return;
			}
			
			Log.d(TAG,"Searching for DEVICE["+deviceName+"]");
			
			// The result arrives asynchronously through MyHandler, as a MAC string or as a
			// timeout.
			btMgr.startSearching(deviceName);
		}
		
	};
	
	/**
	 * 自定义的消息处理器
	 */
	static class MyHandler extends Handler
	{
		/**
		 * A weak reference, so pending messages do not keep a finished activity alive.
		 */
		WeakReference<BluetoothActivity> mActivity;
		
		MyHandler(BluetoothActivity activity)
		{
			mActivity = new WeakReference<BluetoothActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) 
		{
			final BluetoothActivity activity = mActivity.get();
			// Messages that arrive after the activity has been collected are dropped.
			if(activity == null)
			{
				return;
			}
			switch(msg.what)
			{
				case Const.MSG_BLUETOOTH_START_SEARCHING://正在搜索
				{
					activity.showProgressDialog("Searching for Bluetooth device");//显示进度条
					break;
				}
				
				case Const.MSG_BLUETOOTH_OPERATION_TIMEOUT://操作超时
				{
					activity.dismissProgressDialog();//隐藏进度条
					// On timeout the search receiver is unregistered as well as the dialog being
					// closed.
					activity.btMgr.unregisterSearchReceiver();//取消注册广播消息接收容器
					
					Toast.makeText(activity, "Bluetooth operation is overtime", Toast.LENGTH_SHORT).show();
					break;
				}
				
				case Const.MSG_BLUETOOTH_FINISH_SEARCHING://搜索结束
				{
					activity.dismissProgressDialog();//隐藏进度条
					// The found MAC must arrive as a String in msg.obj; anything else is treated
					// as not found.
					if(msg.obj != null && msg.obj instanceof String)
					{
						String deviceMAC = (String)msg.obj;//蓝牙设备MAC地址
						activity.macAddr.setText(deviceMAC);//显示到控件上
					}
					else
					{
						Toast.makeText(activity, "Can not find the Bluetooth device, please check the device name", Toast.LENGTH_SHORT).show();
					}
					break;
				}
				
				case Const.MSG_BLUETOOTH_TURNING_ON://正在启动蓝牙
				{
					activity.showProgressDialog("launching Bluetooth");//显示进度条
					break;
				}
				
				case Const.MSG_BLUETOOTH_TURNED_ON:
				{
					activity.dismissProgressDialog();//隐藏进度条
					break;
				}
				
				case Const.MSG_BLUETOOTH_DESTROY_ALL_PAIR://解除配对成功
				{
					Toast.makeText(activity, "Succeed to depair", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
	}
	
	
}
