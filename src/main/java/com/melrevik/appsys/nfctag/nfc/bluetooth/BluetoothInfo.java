package com.melrevik.appsys.nfctag.nfc.bluetooth;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import cn.com.fmsh.util.FM_Bytes;

import com.melrevik.appsys.nfctag.nfc.base.BaseInfo;
import com.melrevik.appsys.nfctag.nfc.base.Const;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * 蓝牙基本信息类
 * 
 */
public class BluetoothInfo extends BaseInfo implements Serializable{
	private static final long serialVersionUID = -7024583271830737755L;
	/*
	 * 0x22 0x00                      //总长度
	 * 0x A8 0xBB 0xCC 0xDD 0xEE 0xFF //mac
	 * 0x0F    //结构体长度
	 * 0x09    //名称(device local name)
	 * 0x 0x 0x 0x 0x 0x	0x 0x 0x 0x 0x 0x 0x 0x   //名称字符
	 */
	
	/**
	 * rtd type
	 */
	private static String BLUETOOTH_RTD="application/vnd.bluetooth.ep.oob";
	
	private static byte EIR_DATA_TYPE_COMPLETE_LOCAL_NAME = 0x09; 
	
	private static byte EIR_DATA_TYPE_SHORTENED_LOCAL_NAME = 0x08;
	/**
	 * 配对
	 */
	public static final int ESTABLISH = 0;
	
	/**
	 * 解除配对
	 */
	public static final int DESTROY = 1;
	
	/**
	 * Porcessor:解析数据，构造BluetoothInfo对象 
	 * */
	public static BaseInfo.Creator<BluetoothInfo> CREATOR =new BaseInfo.Creator<BluetoothInfo>(){
		@Override
		public BluetoothInfo createFromNdefRecord(NdefRecord record) throws UnsupportedEncodingException, FormatException {
			
			if(record!=null){
				
				byte[] payload=record.getPayload();
				if(payload==null||payload.length<2)return null;
				BluetoothInfo bi=new BluetoothInfo();
				// A two-byte payload equal to Const.TAG_BLUETOOTH means destroy pairing, matching
				// what convertToNdefMessage writes for DESTROY. Any other payload of two or more
				// bytes is parsed as length, MAC and structures.
				if(payload.length==2){
				if(Arrays.equals(payload, Const.TAG_BLUETOOTH))
				{
					bi.setOperation(DESTROY);//解除配对
					return bi;
				}
				}
				//解析出长度
				byte[] bLength=Arrays.copyOf(payload, 2);
				//解析出mac
				byte[] bMAC=Arrays.copyOfRange(payload, 2, 8);
				// The MAC is stored in the payload with its byte order reversed. Bytes FF EE DD CC
				// BB AA are read as AA, BB, CC, DD, EE, FF. The substring then drops the last
				// character of the formatted string.
				FM_Bytes.reverse(bMAC);
				String mac=FM_Bytes.bytesToHexString(bMAC,"",":");
				bi.setMacAddr(mac.substring(0,mac.length()-1));
				System.out.println("bluetooth mac address:"+mac);

				//解析出名字
				int totalLength=FM_Bytes.bytesToInt(bLength, false);
				int pos=8;
				if(totalLength>8){
					while(totalLength-pos>0)
					{
						try{
						// Each structure is a length byte that counts the type byte plus the data,
						// then the type byte. For the name "abc" that is 04 09 61 62 63.
						int structLength=payload[pos++]&0xFF;
						byte structType=payload[pos++];
						// A zero length, or a structure running past the payload, rejects the
						// whole record with null.
						if(structLength<1||pos+structLength-1>payload.length)
						{
							return null;
						}
						// Both name type codes are accepted. The first name found is returned, and
						// any other structure type is skipped by its data length.
						if(structType==EIR_DATA_TYPE_COMPLETE_LOCAL_NAME||structType==EIR_DATA_TYPE_SHORTENED_LOCAL_NAME)
						{
							byte[] bName=Arrays.copyOfRange(payload, pos, pos+structLength-1);
							if(bName==null)return bi;
							String name= new String(bName);
							bi.setDevName(name);
							System.out.println("bluetooth device name:"+name);
						    return bi;
						}
						
						pos+=(structLength-1);
					}
						catch(ArrayIndexOutOfBoundsException ex)
						{
							return null;
						}
						
				}
				}

				//该方法中未设置其他值，如指定蓝牙设备的选项等。
				return bi;
			}
			return null;
		}
	};
	
	/**
	 * 操作
	 */
	private int operation;
	
	
	/**
	 * 蓝牙设备名称
	 */
	private String devName;
	
	/**
	 * 蓝牙MAC地址
	 */
	private String macAddr;
	
	/**
	 * 蓝牙密码
	 */
	private String devPin;

	/**
	 * @return the operation
	 */
	public int getOperation() 
	{
		return operation;
	}

	/**
	 * @param operation the operation to set
	 */
	public void setOperation(int operation) 
	{
		this.operation = operation;
	}

	/**
	 * @return the devName
	 */
	public String getDevName() 
	{
		return devName;
	}

	/**
	 * @param devName the devName to set
	 */
	public void setDevName(String devName) 
	{
		this.devName = devName;
	}

	/**
	 * @return the macAddr
	 */
	public String getMacAddr() 
	{
		return macAddr;
	}

	/**
	 * @param macAddr the macAddr to set
	 */
	public void setMacAddr(String macAddr) 
	{
		this.macAddr = macAddr;
	}

	/**
	 * @return the devPin
	 */
	public String getDevPin() 
	{
		return devPin;
	}

	/**
	 * @param devPin the devPin to set
	 */
	public void setDevPin(String devPin) 
	{
		this.devPin = devPin;
	}
	
	/**
	 * 将MAC地址拆解成字节数组
	 * @param macAddr
	 * @return
	 */
	private static byte[] splitMacToBytes(String macAddr)
	{
		byte[] ret = null;
		if(macAddr == null || macAddr.length() == 0)
		{
			ret = new byte[0];
		}
		else
		{
			ret = FM_Bytes.hexStringToBytes(macAddr.replaceAll(":",""));
		}
		return ret;
	}

	@Override
	public NdefMessage convertToNdefMessage() 
	{
		
		byte[] rtdByte=BLUETOOTH_RTD.getBytes();
		NdefRecord rec=null;
		if(this.operation == DESTROY)
		{
			byte[] payload=Const.TAG_BLUETOOTH;
			// The destroy payload is exactly the two-byte marker that the parser checks for.
			rec=new NdefRecord(NdefRecord.TNF_MIME_MEDIA,rtdByte,new byte[0],payload);
			System.out.println("rec payload = "+FM_Bytes.bytesToHexString(rec.getPayload()));
			return new NdefMessage(new NdefRecord[]{rec});
		}
		else if(this.macAddr == null || this.devName == null || this.macAddr.length() == 0
				|| this.devName.length() == 0)
		{
			System.out.println("param is null or len is zero");
			return null;
		}
		else
		{
			//2字节总长度(低字节在前)
			//A8BBCCDDEEFF           //mac
			//1字节结构体长度: 1+name(bytes).length
			//0x09 TAG
			//0x 0x 0x 0x 0x 0x   //名称字符
			byte macBytes[] = this.splitMacToBytes(this.macAddr);
			// Only a MAC that converts to exactly six bytes is accepted.
			if(macBytes.length != 6)
			{
				System.out.println("mac address is invalid");
				return null;
			}
			FM_Bytes.reverse(macBytes);//地址要反着放
			// The platform default charset is used here and by the parser's new String, so both
			// sides must agree.
			byte nameBytes[] = this.devName.getBytes();
			
			//总长度
			int payLoadLen = 2+6+2+nameBytes.length;
			// The name "abc" gives 2+6+2+3 = 13 bytes. The total is written in two bytes, low byte
			// first.
			byte[] payload = new byte[payLoadLen];
			
			int pos = 0;
			//length
			payload[pos++] = (byte)(payLoadLen&0xFF);
			payload[pos++] = (byte)((payLoadLen>>8)&0xFF);
		
			//mac
			System.arraycopy(macBytes, 0, payload, pos, macBytes.length);
			pos += macBytes.length;
			
			//name
			payload[pos++] = (byte) (1+nameBytes.length);
			
			payload[pos++] = EIR_DATA_TYPE_COMPLETE_LOCAL_NAME;
			
			System.arraycopy(nameBytes, 0, payload, pos, nameBytes.length);
			pos += nameBytes.length;
			rec=new NdefRecord(NdefRecord.TNF_MIME_MEDIA,rtdByte,new byte[0],payload);
			
			System.out.println("rec payload = "+FM_Bytes.bytesToHexString(rec.getPayload()));
			return new NdefMessage(new NdefRecord[]{rec});
		}	
	}

	@Override
	public String toString() 
	{
		String ret = null;
		if(this.operation == ESTABLISH)
		{
			ret = "标蓝操作：建立配对\r\n"+"设备名称："+this.devName+"\r\nMAC地址："+this.macAddr;
		}
		else 
		{
			ret = "标蓝操作：拆除配对";
		}
		
		return ret;
	}	
	
}
