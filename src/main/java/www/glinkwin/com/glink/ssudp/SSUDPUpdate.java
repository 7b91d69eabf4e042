/*
 * Decides whether a device needs an update package by parsing its newline-separated "key:value"
 * info text against a built-in entry, then streams a bundled asset file to the device over an
 * SSUDPClient. Callers set mClient, context and mHandler first. updateStart registers a listener
 * that turns the device's reply tags into Handler messages, and updateEnd removes it. isNeedUpdate
 * stores the matching entry's index in updateIndex, which updateNow then uses to send a 280-byte
 * start header followed by the file in chunks of up to 1024 bytes, each chunk behind a 4-byte
 * tag/length word.
 */
package www.glinkwin.com.glink.ssudp;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import www.glinkwin.com.glink.common.JCType;

public class SSUDPUpdate {
	public static final int MSG_UPDATE_ERR        = 0x72300001;
	public static final int MSG_UPDATE_OK         = 0x72300002;
	public static final int MSG_UPDATE_RECVED_OK  = 0x72300003;

	private static SSUDPUpdate singleton = null;
	public  SSUDPClient    mClient;
	public  Context        context;
	public  Handler        mHandler;
    /**
     * One message object is reused by every updateNow call; its 280-byte buffer is a 4-byte header
     * word, a 4-byte file length, the 16-byte sign16 and the 256-byte msgbuf.
     */
    private UPDATE_APP_MSG appMsg = new UPDATE_APP_MSG();
    /**
     * Holds the single entry built in the constructor; each stored value keeps its "key:" prefix,
     * which the comparisons skip by offset.
     */
    private ArrayList<Map<String, Object>> applist = new ArrayList<Map<String, Object>>();
    /**
     * Written by isNeedUpdate on a match and read by updateNow; it stays 0 if no match was ever
     * found, so updateNow then uses the first entry.
     */
    int updateIndex = 0;
    boolean isGenralName = false;
    FileInputStream fp = null;

    public class UPDATE_APP_MSG {
    	byte tag;
    	int file_lens;
    	byte[] sign16 = new byte[16];
    	byte[] msgbuf = new byte[256];

        byte buffer[] = new byte[280];
        int lens = 0x114;

        byte[] getBytes() {
    	    // Tag in the low 8 bits, payload length from bit 8 up: 0x70 | (276 << 8) = 0x11470.
    	    // The tag field set by updateNow holds the same tag and is not read here.
    	    JCType.int2byte(SSUDPConst.TAGID_UPDATE_APP_START | lens<<8, buffer, 0);
    	    JCType.int2byte(file_lens, buffer, 4);
    	    System.arraycopy(sign16, 0, buffer, 8, sign16.length);
    	    System.arraycopy(msgbuf, 0, buffer, 24, msgbuf.length);
            return buffer;
        }
    }

    /**
     * Creates the shared instance lazily; the constructor is public, so separately built instances
     * have their own list and state.
     */
    public static SSUDPUpdate getInstance() {
    	if(singleton==null) {
    		singleton = new SSUDPUpdate(); 
    	}
    	return singleton;
    }
    
    public SSUDPUpdate() {
        Map<String, Object> map = new HashMap<String, Object>();

        map.put("app_name", "311d216456c6428e271a1216978c9faa.tar.zip");
        map.put("name", "name:[GLINK]YT_3610");
        map.put("app_ver", "app ver:25");
        map.put("hard_ver", "hard ver:1");
        map.put("cpu", "cpu:jzt10");
        map.put("os", "os:linux-3.10.14");
        map.put("os_release", "os release ver:3.2.2");
        applist.add(map);
    }
    
    /**
     * Copies master_lens bytes from offset i and parses the value after "app ver:", so "app
     * ver:25\n" gives 25. It returns 0 for a bad range, a missing key or a non-numeric value.
     */
    public int getVersion(byte[] master, int i, int master_lens) {
		if(!isValidRange(master, i, master_lens))
			return 0;
		byte[] value = new byte[256];
		byte[] info = new byte[master_lens];
	    System.arraycopy(master, i, info, 0, master_lens);
	    memset(value);
    	if(getValueByKey(value, "app ver:".getBytes(), info, master_lens)!=0)
            return 0;
    	else 
    		return atoi(value);
    }

    /**
     * An entry matches only if name, hard ver, cpu, os and os release ver all equal the stored
     * values exactly and the device's app ver is lower than the stored one. Any missing key or
     * mismatch moves on to the next entry. With the stored version 25, a device at 24 returns true
     * and at 25 returns false.
     */
    public boolean isNeedUpdate(byte[] master, int i, int master_lens) {
	    if(!isValidRange(master, i, master_lens))
	        return false;
	    byte[] value = new byte[256];
		byte[] info = new byte[master_lens];
	    System.arraycopy(master, i, info, 0, master_lens);

	    for(int index=0;index<applist.size();index++) {
	        Map<String, Object> map = applist.get(index);
        	if(getValueByKey(value, "name:".getBytes(), info, master_lens)!=0)
                continue;
        	else if(strcmp(value, 0, map.get("name").toString().getBytes(), 5)!=0)
                continue;

            // Cleared before each lookup.
            memset(value);
        	if(getValueByKey(value, "hard ver:".getBytes(), info,  master_lens)!=0)
                continue;
        	else if(strcmp(value, 0, map.get("hard_ver").toString().getBytes(), 9)!=0) 
                continue;

            memset(value);
        	if(getValueByKey(value, "cpu:".getBytes(), info,  master_lens)!=0)
                continue;
        	else if(strcmp(value, 0, map.get("cpu").toString().getBytes(), 4)!=0) 
                continue;

            memset(value);
        	if(getValueByKey(value, "os:".getBytes(), info,  master_lens)!=0)
                continue;
        	else if(strcmp(value, 0, map.get("os").toString().getBytes(), 3)!=0) 
                continue;
            
            memset(value);
        	if(getValueByKey(value, "os release ver:".getBytes(), info,  master_lens)!=0)
                continue;
        	else if(strcmp(value, 0, map.get("os_release").toString().getBytes(), 15)!=0) 
                continue;
	            
            memset(value);
        	if(getValueByKey(value, "app ver:".getBytes(), info,  master_lens)!=0)
                continue;
        	else if(atoi(value)<atoi(map.get("app_ver").toString().getBytes(),8)) {
                Log.e("need", "update");
        		updateIndex = index;
        		return true;
        	}
	            
	    }
        return false;
    }

    private static boolean isValidRange(byte[] buf, int offset, int lens) {
        // Written as offset <= length - lens so offset + lens cannot overflow. For a 10-byte
        // buffer, offset 4 with lens 6 passes and lens 7 fails.
        return buf != null && offset >= 0 && lens >= 0 && offset <= buf.length - lens;
    }

    /**
     * Returns available() of a stream that stays in the fp field, or 0 if the file is absent or
     * opening or reading fails.
     */
    private long getFileSize(File file){
    	long size = 0;
    	if (file.exists()){
    		try {
    			fp = new FileInputStream(file);
    			try {
					size = fp.available();
				} catch (IOException e) {
		            return size;
				}
    	    } catch (FileNotFoundException e) {
	            return size;
    		}
    	}
        return size;
    }

//===============================
// ===for socket
//===============================
	private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {
		public void OnStreamRecved(SSUDPClient client) {
	        // Replies from other clients are ignored. Only the three update tags produce a
	        // message, and none is sent while mHandler is null.
	        if (client != mClient )
	            return;
	        int type = client.stream.type;
			switch (type){
			case SSUDPConst.TAGID_UPDATE_APP_ERR:
				 if (null != mHandler)
					 mHandler.sendEmptyMessage(MSG_UPDATE_ERR);
				break;
			case SSUDPConst.TAGID_UPDATE_APP_RECV_OK:
				 if (null != mHandler)
					 mHandler.sendEmptyMessage(MSG_UPDATE_RECVED_OK);
				break;
			case SSUDPConst.TAGID_UPDATE_APP_UPDATE_OK:
				 if (null != mHandler)
					 mHandler.sendEmptyMessage(MSG_UPDATE_OK);
				break;
			}
	    }       
	};
	/**
	 * This must be called before updateNow for the device's replies to reach mHandler.
	 */
	public void updateStart(){
        SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
	}
	public void updateEnd(){
        SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
	}
	
	/**
	 * Any failure to open or send is reported as MSG_UPDATE_ERR and stops the transfer; success is
	 * reported only by the device's replies through the listener.
	 */
	public void updateNow() {
        InputStream localInputStream;
        long com_size = 0;
		try {
			String name = applist.get(updateIndex).get("app_name").toString();
			localInputStream = context.getAssets().open(name);
			// available() is taken as the whole asset size, and an empty asset counts as an error.
			com_size = localInputStream.available();
			if(com_size==0) {
				 if (null != mHandler) 
					 mHandler.sendEmptyMessage(MSG_UPDATE_ERR);
				return;
			}
		} catch (IOException e1) {
		   if (null != mHandler)
			 mHandler.sendEmptyMessage(MSG_UPDATE_ERR);
		   return;
		}

		appMsg.file_lens = (int)com_size;
		appMsg.tag = SSUDPConst.TAGID_UPDATE_APP_START;
		
		byte[] temp = applist.get(updateIndex).get("app_name").toString().getBytes();
		// The first 32 hex characters of app_name become the 16 bytes of sign16.
		asc2bin(appMsg.sign16, temp, 32);
		
		int offset = 0;
		
		Map<String, Object> map = applist.get(updateIndex);
		temp = map.get("name").toString().getBytes();
		System.arraycopy(temp, 0, appMsg.msgbuf, offset, temp.length);
		offset += temp.length;
		// Each line is 0x0a-terminated "key:value" text, the form getValueByKey parses; all six
		// lines must fit in 256 bytes.
		appMsg.msgbuf[offset++] = 0x0a;

		temp = map.get("app_ver").toString().getBytes();
		System.arraycopy(temp, 0, appMsg.msgbuf, offset, temp.length);
		offset += temp.length;
		appMsg.msgbuf[offset++] = 0x0a;

		temp = map.get("cpu").toString().getBytes();
		System.arraycopy(temp, 0, appMsg.msgbuf, offset, temp.length);
		offset += temp.length;
		appMsg.msgbuf[offset++] = 0x0a;

		temp = map.get("hard_ver").toString().getBytes();
		System.arraycopy(temp, 0, appMsg.msgbuf, offset, temp.length);
		offset += temp.length;
		appMsg.msgbuf[offset++] = 0x0a;

		temp = map.get("os").toString().getBytes();
		System.arraycopy(temp, 0, appMsg.msgbuf, offset, temp.length);
		offset += temp.length;
		appMsg.msgbuf[offset++] = 0x0a;

		temp = map.get("os_release").toString().getBytes();
		System.arraycopy(temp, 0, appMsg.msgbuf, offset, temp.length);
		offset += temp.length;
		appMsg.msgbuf[offset++] = 0x0a;
		
		// 1028 bytes: a 4-byte header word plus up to 1024 data bytes.
		temp = new byte[1028];
        if(-1==mClient.send(appMsg.getBytes(), appMsg.buffer.length )) {
			if (null != mHandler) 
				mHandler.sendEmptyMessage(MSG_UPDATE_ERR);
			try {
				localInputStream.close();
			} catch (IOException e) {
			}
			return;
        }

        try {
            while (true) {
            	// Data is read in at offset 4 to leave room for the header. The loop ends when
            	// read returns no bytes or a send fails.
            	int readLen = localInputStream.read(temp, 4, 1024);
            	if (readLen > 0) {
		            // The tag sits in the low byte and the chunk length above it, so a full
		            // 1024-byte chunk adds 0x40000.
		            JCType.int2byte(SSUDPConst.TAGID_UPDATE_APP_DATA | readLen<<8, temp, 0);
		            if(-1==mClient.send(temp, readLen + 4)) {
		            	if (null != mHandler) 
		            		mHandler.sendEmptyMessage(MSG_UPDATE_ERR);
		            	Log.e("send","send err");
		            	break;
		            }
		            continue;
            	}
            	break;
            }
        }catch (IOException e) {
            Log.e("IOException",""+e);
            if (null != mHandler) 
            	mHandler.sendEmptyMessage(MSG_UPDATE_ERR);
        }

        try {
            localInputStream.close();
        }catch (IOException e) {
        }
	}

    /* Hex ASCII string to bytes */
    void asc2bin(byte[] bin, byte[] hexText, int size) {
        int i=0, j=0;
        byte hex, asc;
        
        while (i < size) {
            asc = hexText[i];
            if (asc <= '9')
                hex = (byte) (asc - 0x30);
            else if(asc<'a') hex = 0;
            else {
                hex = (byte) (asc - 'a' + 10);
            }
            hex = (byte) (hex << 4);
            asc = hexText[i+1];
            
            if(asc<='9') asc = (byte) (asc - 0x30);
            else if(asc<'a') asc = 0;
            else {
                asc = (byte) (asc - 'a' + 10);
            }
            hex = (byte) (hex | asc);
            bin[j++] = hex;
            i += 2;
        }
    }

    /**
     * Parses up to the first zero byte and returns 0 if the text is not a number.
     */
    int atoi(byte[] src) {
    	String str = new String(src,0,strlen(src));
    	try {
    		return Integer.parseInt(str);
    	} catch (NumberFormatException e) {
    		return 0;
    	}
    }

    /**
     * Parses from offset up to the first zero byte; this overload throws NumberFormatException on
     * non-numeric text.
     */
    int atoi(byte[] src, int offset) {
    	String str = new String(src,offset,strlen(src)-offset);
    	return Integer.parseInt(str);
    }
    
    int memset(byte[] dst) {
        for(int i=0; i<dst.length; i++)
            dst[i] = 0;
        return 0;
    }
    
    int memcmp(byte[] cs, int offs, byte[] ct, int offt, int n) {
        // Gives 0 only when all n bytes are equal and -1 otherwise, with no ordering.
        for(int i=0; i<n; i++) {
    	    if(cs[i+offs]!=ct[i+offt]) return -1; 
        }
        return 0;
    }
    
    /**
     * Compares cs from offs with ct from offt to ct's end, and returns 0 only if cs also ends
     * there (a zero byte).
     */
    int strcmp(byte[] cs, int offs, byte[] ct, int offt) {
        int i=0;
        while(ct.length>i+offt) {
    	    if(cs[i+offs]!=ct[i+offt]) return -1; 
    	    if((cs[i+offs]==0) || (ct[i+offt]==0)) break;
    	    i++; 
    	}
        // When ct ends without a zero byte, cs must hold a zero right after. A value of "jzt10\0"
        // against "cpu:jzt10" with offset 4 gives 0, while "jzt100" gives -1.
        if(cs[i+offs]==0)
     	    return 0; 
        else 
     	    return -1;
    }

    int strlen(byte[] cs) {
        int i=0;
        while(cs.length>i) {
            if(cs[i]==0) break;
            i++;
    	}
        return i;
    }
    
    /**
     * Finds the first occurrence of key within ct's first offt bytes and copies what follows into
     * cs, zero-terminated, stopping at the first byte <= 0x0d. Because Java bytes are signed,
     * bytes from 0x80 up also stop the copy. It returns 0 on success and -1 if the key is absent,
     * the value runs past offt unterminated or exceeds 60 bytes.
     */
    int getValueByKey(byte[] cs, byte[] key, byte[] ct, int offt) {
        int i = 0, k=0;
        for(i=0; i<offt; i++) {
        	// The key must start early enough to leave at least one byte after it inside offt.
        	if(key.length+i>=offt) return -1;
        	if(memcmp(key, 0, ct, i, key.length)==0) {
        		i += strlen(key);
        		k = 0;
        		while(i<offt) {
        			if(ct[i]<=0x0d) {
            			cs[k]=0;
            			return 0;
        			}
        			cs[k]=ct[i];
        			k++;
        			if(k>60) return -1;
        			i++;
        		}
        	}
    	}
    	return -1;
    }

}
