/*
 * Writes an NDEF message to an NFC tag on a background thread and reports the outcome by posting a
 * Const result code to a Handler. writeTag starts a WriteThread, which picks a path from the tag's
 * technology list. If the tag lists Ndef, it writes into existing NDEF storage after a capacity
 * check and can then lock the tag. Otherwise it formats the tag with the message. The tag, message
 * and handler must all be set, through the constructor or the setters, before writeTag is called.
 */
package com.melrevik.appsys.nfctag.nfc.base;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Handler;
import android.util.Log;

import cn.com.fmsh.util.FM_Bytes;

import java.io.IOException;

public class TagWriter {
	private static final String TAG="TagWriter";
	private Tag tag;
	private NdefMessage msg;
	private Handler mHandler;
	
	public TagWriter(){
	}
	public TagWriter(Tag tag,NdefMessage msg,Handler handler){
		this.tag=tag;
		this.msg=msg;
		Log.d(TAG,"msg to write:"+FM_Bytes.bytesToHexString(msg.toByteArray()));
		mHandler=handler;
	}
	/**
	 * Compares names exactly, one entry at a time; a null or empty list gives false.
	 */
	protected boolean hasTech(String tech,String[] ldTechs) {

		if(ldTechs != null && ldTechs.length > 0)
		{
			for(String ldTech: ldTechs)
			{
				if(ldTech.equals(tech))
				{
					return true;
				}

			}
		}

		return false;
	}
	/**
	 * Returns at once, so the result arrives later as a message on mHandler, not as a return
	 * value.
	 */
	public void writeTag(final boolean readonly){
		
		WriteThread writeThread=new WriteThread();
		writeThread.setReadonly(readonly);
		writeThread.start();
	}
	/**
	 * 将NDEF消息写入未格式化的标签
	 * @param readonly 写入后是否设为只读
	 */
	protected void writeNdefFormatableTag(boolean readonly){
		NdefFormatable ndef=NdefFormatable.get(this.tag);
        try {
        	ndef.connect();
        	// formatReadOnly formats, writes and locks in a single step, so the tag cannot be
        	// rewritten afterwards.
        	if(readonly)ndef.formatReadOnly(msg);
        	else ndef.format(msg);
        } catch (IOException e) {
        	// Any I/O failure, including the tag leaving the field mid-operation, is reported to
        	// the user as the keep-on prompt.
        	mHandler.obtainMessage(Const.RET_PROMPT_TAG_KEEP_ON, null).sendToTarget();//IO异常
        	return;
        } catch (FormatException e) {
        	mHandler.obtainMessage(Const.RET_PROMPT_FORMAT_ERROR, null).sendToTarget();//格式异常
        	return;
        }
        finally
        {
        	// Runs on every exit, including the early returns. A close failure is only printed, so
        	// the result already chosen still stands.
        	try {
        		ndef.close();
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        }
        mHandler.obtainMessage(Const.RET_PROMPT_OK, null).sendToTarget();//写入成功
	}
	/**
     * 将NDEF数据写入Tag
     * @param readonly 写入后是否设为只读
     */
    protected void writeNdefTag(boolean readonly){
    	Ndef ndef=Ndef.get(this.tag);
    	// Checked before connecting, so a read-only tag is rejected without opening a connection.
    	if(!ndef.isWritable()){
    		mHandler.obtainMessage(Const.RET_PROMPT_TAG_NOT_WRITABLE, null).sendToTarget();//标签不可写
    		return;
    	}
    	try{
    		ndef.connect();
    		int size=ndef.getMaxSize();
    		System.out.println("Compare:");
    		System.out.println("Tag Max Size:"+size);
    		System.out.println("msg.toByteArray().length:"+msg.toByteArray().length);
    		// Compares the tag capacity with the serialized message size. For example, a capacity
    		// of 137 and a 150-byte message return EXCEED and write nothing; the finally block
    		// still closes the tag.
    		if(size<msg.toByteArray().length)
    		{
    			mHandler.obtainMessage(Const.RET_PROMPT_EXCEED_MSG_MAX_SIZE, null).sendToTarget();//标签容量不足
    			
    			return;
    		}
       		ndef.writeNdefMessage(msg);
       		Log.d(TAG,"msg to write:"+FM_Bytes.bytesToHexString(msg.toByteArray()));
       		// Locks only if the caller asked for it and the tag supports it; if locking is
       		// unsupported, the write still reports OK.
       		if(ndef.canMakeReadOnly()&&readonly)
       		{
       			ndef.makeReadOnly();
       		}
    	}catch (IOException e) {
    		mHandler.obtainMessage(Const.RET_PROMPT_TAG_KEEP_ON, null).sendToTarget();//IO异常
    		return;
        } catch (FormatException e) {
        	mHandler.obtainMessage(Const.RET_PROMPT_FORMAT_ERROR, null).sendToTarget();//格式异常
        	return;
        } 
    	finally{
    		try {
                 ndef.close();
             } catch (IOException e) {
                 e.printStackTrace();
             }
    	}
    	mHandler.obtainMessage(Const.RET_PROMPT_OK, null).sendToTarget();//写入成功
    }
    public void setTag(Tag tag) {
		this.tag = tag;
	}
	public void setMsg(NdefMessage msg) {
		this.msg = msg;
	}

	public void setHandler(Handler handler){
		this.mHandler=handler;
	}
    /**
	 * @desc 写标签线程
	 */
	private class WriteThread extends Thread{
		private boolean readonly;
		@Override
		public void run() {
			Log.d(TAG,"Thread["+this.getId()+"] is running");
			// Tags that list Ndef go to writeNdefTag; every other tag is sent to the format path.
			if(hasTech(Ndef.class.getName(),tag.getTechList()))//Ndef格式化的标签		
			{			
				writeNdefTag(readonly);								
			}
			else {
				writeNdefFormatableTag(readonly);
			}
		
		}
		public void setReadonly(boolean readonly)
		{
			this.readonly=readonly;
		}
		
	}
}
